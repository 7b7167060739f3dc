// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.phys.shapes;

// The context of a collision query; without an entity every block uses its plain collision shape.
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext m_82749_() {
        return EMPTY;
    }
}
