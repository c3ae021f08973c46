// Stand-in for the Bukkit API (not the real library): only what FoxTitle and the stand-in server call.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /**
     * A copy: changes show only after setItemMeta.
     */
    public ItemMeta getItemMeta() {
        Meta copy = new Meta();
        copy.setDisplayName(meta.name);
        copy.setLore(meta.lore);
        return copy;
    }

    /**
     * Only this class's own Meta is accepted: another ItemMeta throws at the cast, and null makes
     * getItemMeta throw later, whereas Bukkit clears the meta on null.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = (Meta) meta;
        return true;
    }

    private static final class Meta implements ItemMeta {
        private String name;
        private List<String> lore = List.of();

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public void setDisplayName(String name) {
            this.name = name;
        }

        @Override
        public List<String> getLore() {
            return lore;
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? List.of() : List.copyOf(lore);
        }
    }
}
