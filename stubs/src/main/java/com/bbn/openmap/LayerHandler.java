/*
 * Stand-in for the OpenMap class com.bbn.openmap.LayerHandler, written for this project from its
 * callers' needs. Nothing to do: layers reach the MapBean through the MapHandler.
 */
package com.bbn.openmap;

public class LayerHandler {
}
