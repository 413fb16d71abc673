// Stand-in for the server's Inventory: a titled row of slots.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final Component title;
    protected final ItemStack[] items;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public Component getTitle() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack[] getContents() { return items.clone(); }

    public void setContents(ItemStack[] contents) {
        Arrays.fill(items, null);
        System.arraycopy(contents, 0, items, 0, Math.min(contents.length, items.length));
    }

    /** Each stack goes into the first free storage slot. */
    public void addItem(ItemStack... stacks) {
        // Stacks never merge here, and one with no free slot is dropped silently, while the server
        // merges them and returns the leftovers.
        for (ItemStack stack : stacks) {
            for (int i = 0; i < storageSize(); i++) {
                if (items[i] == null) {
                    items[i] = stack;
                    break;
                }
            }
        }
    }

    protected int storageSize() {
        return items.length;
    }
}
