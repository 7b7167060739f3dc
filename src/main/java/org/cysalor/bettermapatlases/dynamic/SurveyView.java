package org.cysalor.bettermapatlases.dynamic;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * View of an explored map.
 *
 * @param dimension dimension the map belongs to
 * @param anchorY16 center height of the view in sixteenths of a block
 */
public record SurveyView(ResourceLocation dimension, boolean cave, int anchorY16, long revision) {
    public SurveyView {
        Objects.requireNonNull(dimension, "dimension");
    }

    /**
     * For example, -8 gives -0.5.
     */
    public double anchorY() {
        return anchorY16 / 16.0;
    }
}
