/*
 * Declares one prefixed int accessor for implementing classes to supply.
 */
package org.cysalor.bettermapatlases.client;

public interface AtlasOverviewHeight {

    int betterMapAtlases$heightY16();
}
