/*
 * Attaches a SurveyLayer to each MapItemSavedData and persists it under "accurate_maps_survey".
 * Every layer is built with Metadata taken from its own map plus a callback bound to that map's
 * m_77762_, and creating or replacing a layer calls m_77762_ once at once. Load restores the layer
 * through loadPreserving and logs a warning when the result is not writable. Save writes it back.
 * A locked copy gets a layer through setSurvey, while a scaled map gets only the result of
 * emptyScaled. The getter, the setter and the save, lock and scale injectors are all synchronized
 * on the map data object.
 */
package org.cysalor.bettermapatlases.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.dynamic.SurveyAccess;
import org.cysalor.bettermapatlases.dynamic.SurveyLayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MapItemSavedData.class)
public abstract class SurveySavedDataMixin implements SurveyAccess {
    @Unique private static final Logger accurateMaps$surveyLogger =
            LoggerFactory.getLogger("accurate_maps/survey");
    /**
     * Null means the map has no survey, and then save writes no survey entry.
     */
    @Unique private SurveyLayer accurateMaps$survey;

    /**
     * With create=false a missing survey is returned as null. A newly built layer is followed by a
     * call to m_77762_.
     */
    @Override
    public synchronized SurveyLayer accurateMaps$getSurvey(boolean create) {
        if (accurateMaps$survey == null && create) {
            MapItemSavedData self = (MapItemSavedData) (Object) this;
            accurateMaps$survey = new SurveyLayer(accurateMaps$metadata(self), self::m_77762_);
            self.m_77762_();
        }
        return accurateMaps$survey;
    }

    /**
     * Stores survey.copy bound to this map's m_77762_, so a layer taken from another map calls
     * back into this one; null clears the survey, and both cases call m_77762_.
     */
    @Override
    public synchronized void accurateMaps$setSurvey(SurveyLayer survey) {
        MapItemSavedData self = (MapItemSavedData) (Object) this;
        accurateMaps$survey = survey == null ? null : survey.copy(self::m_77762_);
        self.m_77762_();
    }

    /**
     * Injected at RETURN because the metadata and callback come from the map that load has just
     * built.
     */
    @Inject(method = "load", at = @At("RETURN"))
    private static void accurateMaps$loadSurvey(CompoundTag tag, CallbackInfoReturnable<MapItemSavedData> callback) {
        // 10 is the compound tag type
        if (!tag.m_128425_("accurate_maps_survey", 10)) return;
        MapItemSavedData self = callback.getReturnValue();
        SurveyLayer survey = SurveyLayer.loadPreserving(tag.m_128469_("accurate_maps_survey"),
                accurateMaps$metadata(self), self::m_77762_);
        ((SurveyAccess) self).accurateMaps$setSurvey(survey);
        // A layer that is not writable is still attached. The warning names the map's f_256718_
        // and f_256789_ fields, the f_77887_ id and preservedReason.
        if (!survey.writable()) {
            accurateMaps$surveyLogger.warn("Preserving unreadable dynamic map history at {}, {} in {}: {}",
                    self.f_256718_, self.f_256789_, self.f_77887_.m_135782_(), survey.preservedReason());
        }
    }

    @Inject(method = "save", at = @At("RETURN"))
    private synchronized void accurateMaps$saveSurvey(CompoundTag tag, CallbackInfoReturnable<CompoundTag> callback) {
        if (accurateMaps$survey != null) {
            callback.getReturnValue().m_128365_("accurate_maps_survey", accurateMaps$survey.save());
        }
    }

    /**
     * setSurvey on the locked map copies this layer with the locked map's own callback.
     */
    @Inject(method = "locked", at = @At("RETURN"))
    private synchronized void accurateMaps$lockSurvey(CallbackInfoReturnable<MapItemSavedData> callback) {
        if (accurateMaps$survey != null) {
            ((SurveyAccess) callback.getReturnValue()).accurateMaps$setSurvey(accurateMaps$survey);
        }
    }

    /**
     * No survey means the scaled map gets none. Otherwise it gets emptyScaled, built from the
     * scaled map's own metadata and m_77762_.
     */
    @Inject(method = "scaled", at = @At("RETURN"))
    private synchronized void accurateMaps$scaleSurvey(int scale, CallbackInfoReturnable<MapItemSavedData> callback) {
        if (accurateMaps$survey == null) return;
        MapItemSavedData scaled = callback.getReturnValue();
        ((SurveyAccess) scaled).accurateMaps$setSurvey(accurateMaps$survey.emptyScaled(
                accurateMaps$metadata(scaled), scaled::m_77762_));
    }

    /**
     * Packs f_77890_, f_256718_, f_256789_ and the f_77887_ id into the Metadata that every layer
     * here is built or scaled with.
     */
    @Unique
    private static SurveyLayer.Metadata accurateMaps$metadata(MapItemSavedData data) {
        return new SurveyLayer.Metadata(data.f_77890_, data.f_256718_, data.f_256789_,
                data.f_77887_.m_135782_());
    }
}
