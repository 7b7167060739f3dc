package org.cysalor.bettermapatlases.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.simple.SimpleChannel;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.cysalor.bettermapatlases.dynamic.SurveyLayer;
import org.cysalor.bettermapatlases.dynamic.SurveyNetwork;
import org.cysalor.bettermapatlases.dynamic.SurveySample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientSurveyTest {
    private static final ResourceLocation OVERWORLD = Level.f_46428_.m_135782_();
    private static final ResourceLocation PLAINS = new ResourceLocation("plains");
    private static final SurveyLayer.Metadata METADATA = new SurveyLayer.Metadata(0, 0, 0, OVERWORLD);

    @AfterEach
    void forget() {
        ClientSurvey.reset();
        LocalConnection.flush();
    }

    private static SurveySample floor(int floorY16) {
        return new SurveySample(floorY16, floorY16 + 64, floorY16, floorY16 + 160, floorY16,
                Blocks.f_50069_.m_49966_(), PLAINS, 0L, (byte) 2, SurveySample.Kind.FLOOR, true, true);
    }

    /** A part as the server sends it: encoded, then decoded as the client reads it. */
    private static SurveyNetwork.Part part(int id, long transfer, int index, boolean last, long base, long revision,
            boolean reset, List<SurveyNetwork.Fragment> fragments) {
        var sent = new SurveyNetwork.Part(id, transfer, index, last, METADATA, base, revision, reset, fragments);
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(buffer);
        return SurveyNetwork.Part.decode(buffer);
    }

    /** The requests the client sent since the last flush, as (id, known revision, full). */
    private static List<List<Object>> requests() {
        List<List<Object>> found = new ArrayList<>();
        for (SimpleChannel.Outgoing sent : LocalConnection.flush()) {
            FriendlyByteBuf payload = sent.payload();
            payload.readerIndex(0);
            if (payload.m_130242_() != 3) continue;
            found.add(List.of(payload.m_130242_(), payload.readLong(), payload.readBoolean()));
        }
        return found;
    }

    @Test
    void encodedPartsAreAppliedAndPaintedIntoTheMapTexture() throws InterruptedException {
        var biomes = new MappedRegistry<Biome>(Registries.f_256952_);
        biomes.m_255290_(ResourceKey.m_135785_(Registries.f_256952_, PLAINS), new Biome());
        new Minecraft(new Window(854, 480)).f_91073_ = new ClientLevel(Level.f_46428_,
                new DimensionType(false, -64, 384), new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)));
        var map = MapItemSavedData.m_164780_(0, 0, (byte) 0, false, false, Level.f_46428_);
        SurveyAtlas.markDynamic(map);

        // Column (x, z) of the footprint is key x + 128 z; the part carries a 3 x 3 floor at y 64.
        var fragments = new ArrayList<SurveyNetwork.Fragment>();
        for (int z = 10; z < 13; z++)
            for (int x = 20; x < 23; x++)
                fragments.add(new SurveyNetwork.Fragment(x + 128 * z, true, List.of(floor(1024))));
        ClientSurvey.header(new SurveyNetwork.Header(5, METADATA, new SurveyLayer.Bookmark(true, 1040, 1)));
        assertEquals(List.of(List.of(5, -1L, false)), requests());
        ClientSurvey.accept(part(5, 1, 0, true, -1, 3, true, fragments));
        ClientSurvey.view(new SurveyNetwork.View(OVERWORLD, true, 1040, 1));
        assertEquals(65.0, ClientSurvey.viewY(Level.f_46428_));

        // The floor index is built off the render thread; the epoch moves once it is in.
        long epoch = ClientSurvey.renderEpoch(5, map);
        for (int wait = 0; wait < 3000 && ClientSurvey.renderEpoch(5, map) == epoch; wait++) Thread.sleep(10);
        var image = new NativeImage(128, 128, true);
        ClientSurvey.overlay(5, map, image);
        assertNotEquals(0, image.m_84985_(21, 11));
        assertEquals(0, image.m_84985_(23, 11));
        assertEquals(0, image.m_84985_(21, 13));
    }

    @Test
    void brokenTransfersAskForEverythingAndResetsStartOver() {
        ClientSurvey.header(new SurveyNetwork.Header(6, METADATA, null));
        requests();
        var one = List.of(new SurveyNetwork.Fragment(1, true, List.of(floor(0))));
        ClientSurvey.accept(part(6, 1, 0, true, -1, 2, true, one));
        ClientSurvey.header(new SurveyNetwork.Header(6, METADATA, null));
        assertEquals(List.of(List.of(6, 2L, false)), requests());

        // A delta on a base the client lacks is refused, and the whole layer is asked for.
        ClientSurvey.accept(part(6, 2, 0, true, 1, 4, false, one));
        assertEquals(List.of(List.of(6, -1L, true)), requests());
        // So is a transfer whose first part never came, or a continuation without its start.
        ClientSurvey.accept(part(6, 3, 1, true, 2, 4, false, one));
        assertEquals(List.of(List.of(6, -1L, true)), requests());
        ClientSurvey.accept(part(6, 4, 0, false, 2, 4, false, one));
        ClientSurvey.accept(part(6, 4, 1, true, 2, 4, false,
                List.of(new SurveyNetwork.Fragment(2, false, List.of(floor(0))))));
        assertEquals(List.of(List.of(6, -1L, true)), requests());

        // A reset replaces what was there: column 1 goes, column 2 comes; the header then asks on
        // from the reset's revision.
        ClientSurvey.accept(part(6, 5, 0, true, -1, 1, true,
                List.of(new SurveyNetwork.Fragment(2, true, List.of(floor(32))))));
        ClientSurvey.header(new SurveyNetwork.Header(6, METADATA, null));
        assertEquals(List.of(List.of(6, 1L, false)), requests());
        // A header for another footprint starts a fresh layer that knows nothing.
        var moved = new SurveyLayer.Metadata(0, 128, 0, OVERWORLD);
        ClientSurvey.header(new SurveyNetwork.Header(6, moved, null));
        assertEquals(List.of(List.of(6, -1L, false)), requests());
    }

    @Test
    void viewHeightIsUnknownSurfaceOrTheShownCaveHeight() {
        ResourceKey<Level> nether = Level.f_46429_;
        assertTrue(Double.isNaN(ClientSurvey.viewY(nether)));
        ClientSurvey.view(new SurveyNetwork.View(nether.m_135782_(), false, 0, 4));
        assertEquals(Double.POSITIVE_INFINITY, ClientSurvey.viewY(nether));
        // An older view never replaces a newer one.
        ClientSurvey.view(new SurveyNetwork.View(nether.m_135782_(), true, 800, 3));
        assertEquals(Double.POSITIVE_INFINITY, ClientSurvey.viewY(nether));
        assertEquals(null, ClientSurvey.liveY16(nether));

        // The atlas screen's choice wins over the live view until it follows the player again.
        ClientSurvey.showHistory(nether, new int[] {7}, -8);
        assertEquals(-0.5, ClientSurvey.viewY(nether));
        ClientSurvey.showSurface(nether, new int[] {7});
        assertEquals(Double.POSITIVE_INFINITY, ClientSurvey.viewY(nether));
        ClientSurvey.view(new SurveyNetwork.View(nether.m_135782_(), true, 800, 5));
        ClientSurvey.followPlayer();
        assertEquals(50.0, ClientSurvey.viewY(nether));
        assertEquals(800, ClientSurvey.liveY16(nether));
    }
}
