// Stand-in for the server's ItemDisplay: a display that shows one item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {

    public enum ItemDisplayTransform { NONE, GROUND }

    public void setItemStack(ItemStack item) { props.put("item", item); }
    public void setItemDisplayTransform(ItemDisplayTransform transform) { props.put("transform", transform); }
}
