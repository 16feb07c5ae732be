/*
 * Stand-in for the OpenMap class com.bbn.openmap.layer.imageTile.MapTileLayer, written for this
 * project from its callers' needs. No tiles are loaded: the layer draws nothing and its
 * properties are ignored.
 */
package com.bbn.openmap.layer.imageTile;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;

import java.util.Properties;

public class MapTileLayer extends OMGraphicHandlerLayer {

    public void setProperties(Properties properties) {
    }
}
