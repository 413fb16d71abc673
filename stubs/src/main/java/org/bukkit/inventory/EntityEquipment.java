// Stand-in for the server's EntityEquipment: what a mob or stand holds.
package org.bukkit.inventory;

public class EntityEquipment {

    private ItemStack mainHand;

    public void setItemInMainHand(ItemStack item) { this.mainHand = item; }
}
