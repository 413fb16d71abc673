// Stand-in for the server's ShapedRecipe: rows of symbols, each symbol a material.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe {

    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, Material> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result;
    }

    public ShapedRecipe shape(String... rows) {
        this.rows = rows;
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material material) {
        ingredients.put(symbol, material);
        return this;
    }

    public NamespacedKey getKey() { return key; }
    public ItemStack getResult() { return result.clone(); }

    /** The material at row r, column c of a 3×3 grid; AIR where the shape leaves it empty. */
    public Material at(int r, int c) {
        if (r >= rows.length || c >= rows[r].length()) return Material.AIR;
        return ingredients.getOrDefault(rows[r].charAt(c), Material.AIR);
    }
}
