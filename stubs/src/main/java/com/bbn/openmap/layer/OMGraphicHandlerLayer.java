/*
 * Stand-in for the OpenMap class com.bbn.openmap.layer.OMGraphicHandlerLayer, written for this
 * project from its callers' needs. A map layer: the MapBean it is on hands it each new projection
 * and calls doPrepare, which keeps the list prepare returns and repaints the bean. The bean paints
 * the kept list. doPrepare runs prepare on the calling thread.
 */
package com.bbn.openmap.layer;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.Projection;

public class OMGraphicHandlerLayer {

    private String name;
    private volatile MapBean mapBean;
    private volatile Projection projection;
    private volatile OMGraphicList list = new OMGraphicList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The projection last handed over by the bean, or null before the layer is on a bean. */
    public Projection getProjection() {
        return projection;
    }

    /** Called by the bean when the layer is added and whenever its projection changes. */
    public void projectionChanged(MapBean bean) {
        this.mapBean = bean;
        this.projection = bean.getProjection();
        doPrepare();
    }

    /** The list to paint for the current projection; by default the list kept last time. */
    public OMGraphicList prepare() {
        return list;
    }

    public void doPrepare() {
        OMGraphicList prepared = prepare();
        list = prepared == null ? new OMGraphicList() : prepared;
        MapBean bean = mapBean;
        if (bean != null) {
            bean.repaint();
        }
    }

    /** The list kept by the last doPrepare. */
    public OMGraphicList getList() {
        return list;
    }
}
