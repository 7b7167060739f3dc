// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
