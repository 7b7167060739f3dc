/*
 * Runs a fixed sequence of checks on survey layers attached to freshly made map data, each through
 * require, which throws IllegalStateException naming the first failing check. Steps share state
 * and must run in order: two samples go into one column, a bookmark is set, the map is saved,
 * compressed and reopened, then copied locked and scaled, and later steps reuse the saved tag, the
 * reopened layer and the locked copy. Layers are reached by casting map data to SurveyAccess. On
 * success it returns passed, the check group descriptions and the compressed test map size.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Self-test of survey storage, persistence and copy semantics; throws on the first failed check. */
public final class SurveyRuntimeChecks {
    private SurveyRuntimeChecks() {
    }

    public static Map<String, Object> run() throws IOException {
        List<String> checks = new ArrayList<>();
        ResourceLocation plains = new ResourceLocation("minecraft", "plains");
        MapItemSavedData raw = MapItemSavedData.m_164780_(0.0D, 0.0D, (byte) 1, true, false, Level.f_46428_);
        // true is passed here to get a layer; later calls pass false and expect the layer carried
        // over by load, copy or scale, or null.
        SurveyLayer layer = ((SurveyAccess) raw).accurateMaps$getSurvey(true);
        // Clearing the flag with m_77760_(false) lets the next check show that observe sets
        // m_77764_.
        raw.m_77760_(false);

        SurveySample lowerHalf = new SurveySample(8, 40, 8, 48, 8,
                Blocks.f_50404_.m_49966_().m_61124_(BlockStateProperties.f_61397_, SlabType.BOTTOM), plains, new BlockPos(0, 0, 0).m_121878_(), (byte) 1,
                SurveySample.Kind.FLOOR, true, true);
        SurveySample upper = new SurveySample(56, 80, 56, 128, 56,
                Blocks.f_50105_.m_49966_(), plains, new BlockPos(0, 3, 0).m_121878_(), (byte) 2,
                SurveySample.Kind.FLOOR, true, false);
        // Both samples share one column key, so the lookups test two separate height ranges in the
        // same column.
        int key = layer.columnKey(0, 0);
        layer.observe(key, lowerHalf);
        layer.observe(key, upper);
        require(raw.m_77764_(), "observation dirties owner");
        // Heights 7, 40 and 80 sit next to or between the samples yet must miss, while 8 and 56
        // must hit.
        require(layer.lookup(key, 7) == null && layer.lookup(key, 8).floorY16() == 8
                && layer.lookup(key, 40) == null && layer.lookup(key, 56).floorY16() == 56
                && layer.lookup(key, 80) == null, "slab geometry and unobserved height gaps");
        require(layer.lookupWorld(1, 0, 8) == null, "coarse subcolumn remains unknown");
        checks.add("actual-column isolation, fractional slab floor and observation-only lookup");

        // The revision is kept so a repeated identical bookmark can be shown not to bump it.
        long revision = layer.revision();
        raw.m_77760_(false);
        require(layer.rememberView(true, 56) && raw.m_77764_(), "page bookmark dirties owner");
        raw.m_77760_(false);
        require(!layer.rememberView(true, 56) && !raw.m_77764_() && layer.revision() == revision,
                "unchanged page view has no dirty or history churn");
        // Colors are copied before saving so the reopened map can be compared with them.
        byte[] colors = raw.f_77891_.clone();
        CompoundTag tag = raw.m_7176_(new CompoundTag());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // The tag goes through a compressed NBT write and read before loading.
        NbtIo.m_128947_(tag, compressed);
        MapItemSavedData reopenedRaw = MapItemSavedData.m_164807_(
                NbtIo.m_128939_(new ByteArrayInputStream(compressed.toByteArray())));
        SurveyLayer reopened = ((SurveyAccess) reopenedRaw).accurateMaps$getSurvey(false);
        require(reopened != null && reopened.writable()
                && reopened.save().equals(layer.save()), "compressed NBT exact roundtrip");
        require(reopened.contentHash().equals(layer.contentHash()), "stable decoded content digest after compressed reopen");
        require(reopened.projection(56).equals(Map.of(key, upper))
                && reopened.projection(40).isEmpty(), "direct projection includes only observed height");
        require(Arrays.equals(colors, reopenedRaw.f_77891_), "surface colors unchanged");
        require(new SurveyLayer.Bookmark(true, 56, 1L).equals(reopened.bookmark()), "page bookmark saved and reopened");
        // Reads palette entry 0 from the saved tag, list type 10 being compound tags, to check the
        // slab's name and type property.
        CompoundTag block = tag.m_128469_("accurate_maps_survey")
                .m_128437_("state_palette", 10).m_128728_(0);
        require("minecraft:stone_slab".equals(block.m_128461_("Name"))
                && "bottom".equals(block.m_128469_("Properties").m_128461_("type")), "stable block name and slab properties");
        checks.add("compressed map save/reopen retains stable palette, biome, revision, gaps and surface colors");

        // The locked copy is taken before the layer changes below, so those edits must not reach
        // it.
        MapItemSavedData lockedRaw = raw.m_164775_();
        SurveyLayer locked = ((SurveyAccess) lockedRaw).accurateMaps$getSurvey(false);
        require(locked != layer && locked.save().equals(layer.save()), "locked deep copy");
        String lockedDigest = layer.contentHash();
        // Changes only the bookmark, which the content digest must ignore.
        layer.rememberView(false, 1024);
        require(lockedDigest.equals(layer.contentHash()), "bookmark excluded from content digest");
        require(new SurveyLayer.Bookmark(true, 56, 1L).equals(locked.bookmark()), "locked bookmark remains independent");
        // Re-observes the same range with another block: the original layer's digest must change
        // while the locked copy keeps the slab.
        layer.observe(key, new SurveySample(8, 40, 8, 48, 8,
                Blocks.f_50108_.m_49966_(), plains, 0L, (byte) 1, SurveySample.Kind.FLOOR, true, true));
        require(locked.lookup(key, 8).state().m_60713_(Blocks.f_50404_), "locked copy remains independent");
        require(!locked.contentHash().equals(layer.contentHash()),
                "stable block-state content affects digest");

        // The scaled copy must start with an empty layer at scale 2, centred on the new map's
        // centre, with no bookmark.
        MapItemSavedData scaledRaw = raw.m_164787_(1);
        SurveyLayer scaled = ((SurveyAccess) scaledRaw).accurateMaps$getSurvey(false);
        require(scaled != null && scaled.scale() == 2 && scaled.observedColumns() == 0
                && scaled.centerX() == scaledRaw.f_256718_ && scaled.centerZ() == scaledRaw.f_256789_
                && scaled.bookmark() == null, "scaled empty dynamic identity");

        MapItemSavedData ordinary = MapItemSavedData.m_164780_(0.0D, 0.0D, (byte) 0, true, false, Level.f_46428_);
        require(((SurveyAccess) ordinary).accurateMaps$getSurvey(false) == null, "ordinary maps remain ordinary");
        checks.add("independent locked copy, empty scaled dynamic map and unchanged ordinary-map identity");

        MapItemSavedData secondRaw = MapItemSavedData.m_164780_(0.0D, 0.0D, (byte) 1, true, false, Level.f_46428_);
        SurveyLayer second = ((SurveyAccess) secondRaw).accurateMaps$getSurvey(true);
        require(second.bookmark() == null && second.observedColumns() == 0,
                "independent book page has no inherited journal");
        // Dropping the bookmark key gives a tag of the older layout, which must load with no
        // bookmark.
        CompoundTag oldFormat = reopened.save();
        oldFormat.m_128473_("bookmark");
        require(SurveyLayer.load(oldFormat).bookmark() == null,
                "old format-one history needs no bookmark migration");
        checks.add("page-owned last view persists, locks independently and does not populate another book or scaled page");

        // An unknown block name in the palette must give a layer that is not writable yet saves
        // back exactly the tag it read.
        CompoundTag unknown = reopened.save();
        unknown.m_128437_("state_palette", 10).m_128728_(0)
                .m_128359_("Name", "missing_mod:retained_block");
        SurveyLayer preserved = SurveyLayer.loadPreserving(unknown, reopened.metadata(), () -> {});
        require(!preserved.writable() && preserved.save().equals(unknown), "unavailable mod block preserved");

        CompoundTag corrupt = reopened.save();
        CompoundTag corruptColumn = corrupt.m_128437_("columns", 10).m_128728_(0);
        int[] s = corruptColumn.m_128465_("samples");
        // Setting the second stored value above the fourth makes a malformed interval that must
        // leave the loaded layer not writable.
        s[1] = s[3] + 1;
        corruptColumn.m_128385_("samples", s);
        require(!SurveyLayer.loadPreserving(corrupt, reopened.metadata(), () -> {}).writable(), "malformed observation rejected");

        // The full map tag, with its survey entry swapped for the unreadable one, is loaded and
        // saved again; the survey must come back unchanged.
        CompoundTag autosaved = tag.m_6426_();
        autosaved.m_128365_("accurate_maps_survey", unknown);
        MapItemSavedData loadedAutosave = MapItemSavedData.m_164807_(autosaved);
        require(loadedAutosave.m_7176_(new CompoundTag()).m_128469_("accurate_maps_survey").equals(unknown),
                "autosave retains unreadable raw history");
        checks.add("invalid intervals rejected and unavailable mod states survive map load/autosave without history loss");
        return Map.of("passed", true, "checks", checks, "compressedTestMapBytes", compressed.size());
    }

    /**
     * Throws at once, so no later check runs after a failure.
     */
    private static void require(boolean condition, String name) {
        if (!condition) {
            throw new IllegalStateException("Dynamic survey self-test failed: " + name);
        }
    }
}
