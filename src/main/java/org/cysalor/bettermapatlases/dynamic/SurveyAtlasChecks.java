/*
 * Runs in-game self-checks of the dynamic (Auto) atlas page adapter and returns a summary map.
 * run() builds throwaway map data with fresh() and walks it through SurveyAtlas classification,
 * Slice persistence, item extraction, packet tagging, KindData reindexing and surface marking. The
 * Better Nether Map checks are added only when the betternethermap mod is loaded.
 * migration(player) stores a dynamic cave page in the player's level, puts it in a new atlas and
 * calls SurveyAtlas.migratePages repeatedly. Every condition goes through require, so the first
 * failure throws IllegalStateException and a returned map always says passed.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.core.misc.IMapDataPacketExtension;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.fml.ModList;

import org.cysalor.bettermapatlases.compat.NetherMapCompat;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

/**
 * Static-only holder; the private constructor blocks instantiation.
 */
public final class SurveyAtlasChecks {
    private SurveyAtlasChecks() {
    }

    /**
     * The steps share state: the legacy map marked dynamic here is reused by the packet,
     * derived-copy and Better Nether Map checks, so markDynamic must stay before them. Each passed
     * group appends one summary string, giving three entries, or four when betternethermap is
     * loaded.
     */
    public static Map<String, Object> run() {
        List<String> checks = new ArrayList<>();
        // AUTO_HEIGHT is used below as the Auto height and reported in the result; this fails
        // fast if it is not above f_156653_.
        require(SurveyAtlas.AUTO_HEIGHT < DimensionType.f_156653_,
                "Auto is neither world height nor Atlas surface");

        MapItemSavedData legacy = fresh();
        Arrays.fill(legacy.f_77891_, (byte) 24);
        // The clone is taken before markDynamic so Arrays.equals can later prove marking left the
        // f_77891_ contents unchanged; comparing against the live array would prove nothing.
        byte[] before = legacy.f_77891_.clone();
        // This is checked before marking so the later isDynamic result is known to come from
        // markDynamic.
        require(!SurveyAtlas.isDynamic(legacy), "ordinary map stays ordinary");
        SurveyAtlas.markDynamic(legacy);
        require(SurveyAtlas.isDynamic(legacy)
                        && SurveyAtlas.isAutoHeight(MapType.VANILLA.getHeight(legacy)),
                "dynamic classification");
        require(Arrays.equals(before, legacy.f_77891_),
                "kind does not change surface history");

        Slice auto = Slice.of(MapType.VANILLA, SurveyAtlas.AUTO_HEIGHT, Level.f_46428_);
        // Saving and parsing back tests the written NBT rather than the in-memory Slice.
        Slice reloaded = Slice.parse(auto.save(), Level.f_46428_);
        require(SurveyAtlas.isAutoSlice(reloaded), "Auto selection NBT roundtrip");
        require(auto.getDiscoveryReach() == SurveyAtlas.DISCOVERY_REACH, "bounded discovery reach");

        // ID 123 is arbitrary; with the Auto height, the extracted item must carry only its map id
        // and neither yLevel nor forceCave.
        ItemStack copied = MapType.VANILLA.createExistingMapItem(123, SurveyAtlas.AUTO_HEIGHT);
        require(copied.m_150930_(Items.f_42573_)
                        && copied.m_41783_().m_128451_("map") == 123
                        && !copied.m_41783_().m_128441_("yLevel")
                        && !copied.m_41783_().m_128441_("forceCave"),
                "ordinary ID-preserving extraction");
        checks.add("Auto classification, selection persistence, bounded reach and extracted ID without BNM coordinates");

        ClientboundMapItemDataPacket packet = new ClientboundMapItemDataPacket(
                123, legacy.f_77890_, false, null, null);
        // A custom tag from another source is attached first, so includeKindInPacket must merge
        // its page_kind entry into it instead of replacing the whole tag.
        CompoundTag previous = new CompoundTag();
        previous.m_128359_("other_mod", "preserved");
        ((IMapDataPacketExtension) packet).moonlight$sendCustomMapDataTag(previous);
        SurveyAtlas.includeKindInPacket(legacy, packet);
        CompoundTag packetTag = ((IMapDataPacketExtension) packet).moonlight$getCustomMapDataTag();
        require("preserved".equals(packetTag.m_128461_("other_mod"))
                        && packetTag.m_128469_("accurate_maps:page_kind").m_128471_("dynamic"),
                "kind metadata merges other custom tags");
        require(!packetTag.m_128441_("accurate_maps_survey"), "no rich history in page-kind packet");

        MapItemSavedData received = fresh();
        // A fresh map gets an empty KindData under accurate_maps:page_kind, as a receiving side
        // would hold it, and is then fed the packet tag.
        SurveyAtlas.KindData kindData = new SurveyAtlas.KindData();
        ((ExpandedMapData) received).getCustomData()
                .put(new ResourceLocation("accurate_maps", "page_kind"), kindData);
        // Revision is read before and after the first load, then compared again after an identical
        // second load: the first must raise it, the second must leave it at afterReindex.
        long beforeReindex = SurveyAtlas.kindRevision();
        kindData.loadUpdateTag(packetTag);
        long afterReindex = SurveyAtlas.kindRevision();
        kindData.loadUpdateTag(packetTag);
        require(afterReindex > beforeReindex && afterReindex == SurveyAtlas.kindRevision(),
                "only a kind change triggers reindex");
        // received only got the page_kind tag, so it must already report dynamic with Auto height
        // while the survey accessor (called with false) still returns null.
        require(SurveyAtlas.isDynamic(received)
                        && ((SurveyAccess) received).accurateMaps$getSurvey(false) == null
                        && SurveyAtlas.isAutoHeight(MapType.VANILLA.getHeight(received)),
                "classifies before rich snapshot");
        // The maps returned by m_164775_() and m_164787_(1) must keep the dynamic kind of legacy.
        require(SurveyAtlas.isDynamic(legacy.m_164775_())
                        && SurveyAtlas.isDynamic(legacy.m_164787_(1)),
                "locked and scaled identity");
        checks.add("small merged metadata, history-free packet, idempotent reindex and kind-before-history classification");

        MapItemSavedData horizontal = fresh();
        horizontal.m_164803_(64, 64, (byte) 24);
        SurveyAtlas.markSurface(horizontal);
        // Writing through m_7176_ and reading back with m_164807_ checks the surface marker after
        // an NBT round trip, not just in memory.
        MapItemSavedData restored = MapItemSavedData.m_164807_(horizontal.m_7176_(new CompoundTag()));
        // A surface page is managed but not dynamic and reports a null height, which separates it
        // from an Auto page.
        require(SurveyAtlas.isManaged(restored)
                        && !SurveyAtlas.isDynamic(restored)
                        && MapType.VANILLA.getHeight(restored) == null,
                "surface identity survives save");
        // The pixel value written before saving must come back at index 8256 while no survey
        // exists.
        require(((SurveyAccess) restored).accurateMaps$getSurvey(false) == null
                        && restored.f_77891_[8256] == (byte) 24,
                "surface has pixels but no cave exploration");
        require(!SurveyAtlas.isDynamic(horizontal.m_164775_())
                        && SurveyAtlas.isManaged(horizontal.m_164775_()),
                "locked surface remains surface");
        checks.add("independent surface identity, no cave history, pixel save/load and lock");

        // The whole block is skipped when the mod is absent, so those checks are never enforced in
        // that case.
        if (ModList.get().isLoaded("betternethermap")) {
            MapItemSavedData fixed = fresh();
            NetherMapCompat.HeightData height = new NetherMapCompat.HeightData();
            // A format-1 tag with height 70 is loaded through HeightData.load, giving a
            // fixed-height page to compare with Auto.
            CompoundTag heightTag = new CompoundTag();
            heightTag.m_128405_("format", 1);
            heightTag.m_128405_("height", 70);
            heightTag.m_128379_("ceiling_dimension", true);
            CompoundTag customTag = new CompoundTag();
            customTag.m_128365_("accurate_maps:nether_height", heightTag);
            height.load(customTag);
            ((ExpandedMapData) fixed).getCustomData()
                    .put(new ResourceLocation("accurate_maps", "nether_height"), height);
            require(MapType.VANILLA.getHeight(fixed) == 70 && !SurveyAtlas.isDynamic(fixed),
                    "fixed BNM identity unchanged");
            // Unlike the Auto case, fixed height 70 must still be written as yLevel 70 on
            // extraction.
            ItemStack oldCopy = MapType.VANILLA.createExistingMapItem(124, 70);
            require(oldCopy.m_41783_().m_128451_("yLevel") == 70,
                    "fixed BNM extraction unchanged");
            // legacy is the Auto page marked earlier; NetherMapCompat must give it no height.
            require(NetherMapCompat.getHeight(legacy) == null,
                    "Auto never enters fixed BNM sampling");
            checks.add("legacy fixed page and extraction unchanged; Auto excluded from BNM height");
        }

        // passed is a constant true because any failure has already thrown.
        return Map.of(
                "passed", true,
                "checks", checks,
                "autoHeight", SurveyAtlas.AUTO_HEIGHT);
    }

    /**
     * Stores the cave page in the player's level under the ID from m_7354_(), so the atlas pages
     * refer to real saved data in that level.
     */
    public static Map<String, Object> migration(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        MapItemSavedData cave = fresh();
        cave.f_77891_[8256] = (byte) 24;
        SurveyAtlas.markDynamic(cave);
        // get(...).load relies on markDynamic having registered a page_kind entry; without it get
        // returns null and the call throws.
        CompoundTag kind = new CompoundTag();
        kind.m_128405_("format", 1);
        kind.m_128379_("dynamic", true);
        CompoundTag custom = new CompoundTag();
        custom.m_128365_("accurate_maps:page_kind", kind);
        ((ExpandedMapData) cave).getCustomData()
                .get(new ResourceLocation("accurate_maps", "page_kind")).load(custom);
        int caveId = level.m_7354_();
        level.m_142325_(MapType.VANILLA.makeStringKey(caveId), cave);

        // The atlas starts with 5 empty maps and the cave page; migration must leave the 5
        // untouched.
        ItemStack firstStack = new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
        MapAtlasItem.setEmptyMaps(firstStack, 5);
        IMapCollection firstCollection = MapAtlasItem.getMaps(firstStack, level);
        firstCollection.add(caveId, level);
        // Copied before migration, so duplicate still holds the unmigrated page list and tests a
        // second book migrated on its own.
        ItemStack duplicate = firstStack.m_41777_();

        SurveyAtlas.migratePages(player, firstStack, firstCollection);
        // select at 0, 0 with a null height picks the surface slice; it must have a new ID yet
        // carry the cave's pixel value at index 8256.
        MapDataHolder surface = firstCollection.select(0, 0, Slice.of(MapType.VANILLA, null, Level.f_46428_));
        require(surface != null && surface.id != caveId && surface.data.f_77891_[8256] == (byte) 24,
                "legacy surface detached from cave");
        require(!SurveyAtlas.isDynamic(surface.data) && SurveyAtlas.isDynamic(cave),
                "independent migrated identities");
        // Reference comparison: the two arrays must be distinct objects, so writing one cannot
        // change the other.
        require(surface.data.f_77891_ != cave.f_77891_,
                "migrated pixel arrays are independently owned");
        // Count 2 is the original cave page plus the new surface page.
        require(firstCollection.getCount() == 2 && MapAtlasItem.getEmptyMaps(firstStack) == 5,
                "migration never consumes blank maps");

        // A second migration of the same book must add no page.
        SurveyAtlas.migratePages(player, firstStack, firstCollection);
        require(firstCollection.getCount() == 2, "migration idempotent");

        // The copied book must reuse surface.id rather than create another surface, still ending
        // at 2 pages.
        IMapCollection duplicateCollection = MapAtlasItem.getMaps(duplicate, level);
        SurveyAtlas.migratePages(player, duplicate, duplicateCollection);
        require(duplicateCollection.hasId(surface.id) && duplicateCollection.getCount() == 2,
                "copied old books share the same detached surface ID");
        // After the surface page is removed, migrating again must not bring it back, so the count
        // stays at 1.
        firstCollection.remove(surface);
        SurveyAtlas.migratePages(player, firstStack, firstCollection);
        require(firstCollection.getCount() == 1,
                "cut migrated surface stays removed");
        require(cave.f_77891_[8256] == (byte) 24,
                "old payload retained for recovery");

        // Saving with m_41739_ and rebuilding with m_41712_ checks that the removal survives NBT
        // persistence.
        ItemStack loadedFirst = ItemStack.m_41712_(firstStack.m_41739_(new CompoundTag()));
        require(MapAtlasItem.getMaps(loadedFirst, level).getCount() == 1,
                "book capability and migration marker persist");

        // sharedCopy, chargedBlankMaps and cutPageNotResurrected are fixed values summing up
        // conditions already enforced above.
        return Map.of(
                "passed", true,
                "oldCaveId", caveId,
                "surfaceId", surface.id,
                "sharedCopy", true,
                "chargedBlankMaps", 0,
                "cutPageNotResurrected", true);
    }

    /**
     * Called once per scenario so each check starts from its own map data.
     */
    private static MapItemSavedData fresh() {
        return MapItemSavedData.m_164780_(0.0, 0.0, (byte) 0, true, false, Level.f_46428_);
    }

    /**
     * Throws with the label appended, stopping the whole run at the first failed condition.
     */
    private static void require(boolean condition, String label) {
        if (!condition) {
            throw new IllegalStateException("Dynamic Atlas adapter self-test failed: " + label);
        }
    }
}
