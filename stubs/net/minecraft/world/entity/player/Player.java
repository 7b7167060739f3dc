// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final Inventory f_36093_ = new Inventory(this);
    private final Abilities f_36077_ = new Abilities();
    public final InventoryMenu f_36095_ = new InventoryMenu(f_36093_);
    public AbstractContainerMenu f_36096_ = f_36095_;

    protected Player(Level level) {
        super(level, 0.6F, 1.8F);
    }

    public Inventory m_150109_() {
        return f_36093_;
    }

    public Abilities m_150110_() {
        return f_36077_;
    }

    public ItemStack m_21205_() {
        return f_36093_.m_36056_();
    }

    public ItemStack m_21206_() {
        return f_36093_.f_35976_.get(0);
    }

    @Override
    public float m_20192_() {
        return 1.62F;
    }

    public boolean m_7500_() {
        return f_36077_.f_35937_;
    }

    // Spectators are the only players that cannot be hurt and may not build.
    public boolean m_5833_() {
        return f_36077_.f_35934_ && !f_36077_.f_35938_;
    }

    // Shown on the player's screen; nothing is shown here.
    public void m_5661_(Component message, boolean actionBar) {
    }

    // The dropped item starts just below the player's eyes.
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_146892_().f_82480_ - 0.3, m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }
}
