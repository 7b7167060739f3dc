// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    // Stands in for the item registry: every item gets the next raw id when it is made. Id 0 is
    // kept free, so an unknown id reads back as the empty item.
    private static final List<Item> BY_ID = new ArrayList<>(Collections.singletonList(null));

    private final int maxStackSize;
    private final int maxDamage;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        synchronized (BY_ID) {
            BY_ID.add(this);
        }
    }

    public static int m_41393_(Item item) {
        synchronized (BY_ID) {
            return item == null ? 0 : Math.max(0, BY_ID.indexOf(item));
        }
    }

    public static Item m_41445_(int id) {
        synchronized (BY_ID) {
            return id > 0 && id < BY_ID.size() ? BY_ID.get(id) : Items.f_41852_;
        }
    }

    public int m_41459_() {
        return maxStackSize;
    }

    public int m_41462_() {
        return maxDamage;
    }

    public void m_7836_(ItemStack stack, Level level, Player player) {
    }

    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;

        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }
    }
}
