package org.cysalor.bettermapatlases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own, booted without Moonlight (see the pom's surefire executions). */
class OptionalModsAbsentTest {
    @Test
    void integrationsStayUnwiredWithoutMoonlight() {
        assertFalse(ModList.get().isLoaded("moonlight"));
        assertEquals(1, ModLoader.mods().size());
        assertTrue(ModList.get().isLoaded("betternethermap"));
        assertEquals(Set.of(), ModLoadTest.customDataTypes());
    }
}
