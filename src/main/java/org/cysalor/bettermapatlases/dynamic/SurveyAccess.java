/*
 * Accessor pair for a map's survey layer: fetch it, optionally creating it, or replace it.
 */
package org.cysalor.bettermapatlases.dynamic;

public interface SurveyAccess {

    SurveyLayer accurateMaps$getSurvey(boolean create);

    void accurateMaps$setSurvey(SurveyLayer survey);
}
