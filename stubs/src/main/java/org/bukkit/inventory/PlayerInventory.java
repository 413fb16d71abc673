// Stand-in for the server's PlayerInventory: 36 storage slots (0-8 the hotbar), 4 armour and the off hand.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {

    private int heldItemSlot;

    public PlayerInventory() {
        super(41, null);
    }

    public void setHeldItemSlot(int slot) { this.heldItemSlot = slot; }
    public ItemStack getItemInMainHand() { return items[heldItemSlot]; }

    @Override
    protected int storageSize() {
        return 36;
    }
}
