/*
 * Gates this mod's compatibility mixins on the presence of three other mods, and patches the
 * handler method that the Better Nether Map mixin merges into the map item. onLoad runs first and
 * sets the shared enabled flag, which shouldApplyMixin then returns for every mixin. After
 * BnmMapItemMixin is applied, postApply finds the merged height handler by its descriptor and
 * merge annotation and puts a guard in front of its body. The guard returns
 * NetherMapCompat.sampleHeight when that gives a value and otherwise falls through to the original
 * code.
 */
package org.cysalor.bettermapatlases.compat;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class NetherCompatMixinPlugin implements IMixinConfigPlugin {
    /**
     * Stays false when no loading list is available, so every mixin is then skipped.
     */
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        LoadingModList loading = FMLLoader.getLoadingModList();
        if (loading == null) {
            return;
        }
        Set<String> ids = loading.getMods().stream()
                .map(ModInfo::getModId)
                .collect(Collectors.toSet());
        // All three ids must be present; if any one is missing, the flag stays false.
        enabled = ids.containsAll(Set.of("betternethermap", "map_atlases", "moonlight"));
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The same answer is given for every target and mixin pair.
        return enabled;
    }

    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
                                   String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {
        // Only this one mixin triggers the patch; other mixins return with the class unchanged.
        if (!mixinClassName.endsWith(".mixin.BnmMapItemMixin")) {
            return;
        }

        int matched = 0;
        for (MethodNode method : targetClass.methods) {
            // Both the descriptor and the merge annotation must match, so other methods with the
            // same signature are left alone.
            if (!HEIGHT_DESCRIPTOR.equals(method.desc) || !isBnmHandler(method.visibleAnnotations)) {
                continue;
            }

            LabelNode fallback = new LabelNode();
            InsnList guard = new InsnList();
            // For an instance method with this descriptor, slot 0 holds this, then LevelChunk 1,
            // Types 2, the two ints 3 and 4, Level 5, Entity 6 and MapItemSavedData 7, so slots 5
            // and 7 pass the level and the map.
            guard.add(new VarInsnNode(Opcodes.ALOAD, 5));
            guard.add(new VarInsnNode(Opcodes.ALOAD, 7));
            guard.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "org/cysalor/bettermapatlases/compat/NetherMapCompat",
                    "sampleHeight",
                    "(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/saveddata/maps/MapItemSavedData;)Ljava/lang/Integer;",
                    false));
            // The duplicate lets IFNULL consume one copy while the other stays for intValue or for
            // the POP at the fallback label.
            guard.add(new InsnNode(Opcodes.DUP));
            guard.add(new JumpInsnNode(Opcodes.IFNULL, fallback));
            guard.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL, "java/lang/Integer", "intValue", "()I", false));
            guard.add(new InsnNode(Opcodes.IRETURN));
            guard.add(fallback);
            // At the fallback the stack holds the one null Integer on top of the method's entry
            // locals, which this frame declares for the verifier.
            guard.add(new FrameNode(
                    Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Integer"}));
            guard.add(new InsnNode(Opcodes.POP));
            // Inserting at the head makes the guard run before any of the handler's own
            // instructions.
            method.instructions.insert(guard);
            // The two ALOADs, and later the DUP, put two values on the stack at once.
            method.maxStack = Math.max(method.maxStack, 2);
            matched++;
        }

        // Zero matches, or more than one, stops loading with an error rather than leaving the
        // height unpatched or patched twice.
        if (matched != 1) {
            throw new IllegalStateException(
                    "Accurate Maps expected one Better Nether Map 1.2 height handler; found " + matched);
        }
    }

    private static final String HEIGHT_DESCRIPTOR =
            "(Lnet/minecraft/world/level/chunk/LevelChunk;"
                    + "Lnet/minecraft/world/level/levelgen/Heightmap$Types;" + "IILnet/minecraft/world/level/Level;"
                    + "Lnet/minecraft/world/entity/Entity;"
                    + "Lnet/minecraft/world/level/saveddata/maps/MapItemSavedData;)I";

    /** Matches methods merged from Better Nether Map's own map item mixin. */
    private static boolean isBnmHandler(List<AnnotationNode> annotations) {
        if (annotations == null) {
            return false;
        }
        for (AnnotationNode annotation : annotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")
                    || annotation.values == null) {
                continue;
            }
            // ASM stores annotation values as alternating name and value entries; the i + 1 bound
            // skips a trailing unpaired entry.
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                if ("mixin".equals(annotation.values.get(i))
                        && "com.syric.betternethermap.mixin.MixinMapItem".equals(annotation.values.get(i + 1))) {
                    return true;
                }
            }
        }
        return false;
    }
}
