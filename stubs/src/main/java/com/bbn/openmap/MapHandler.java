/*
 * Stand-in for the OpenMap class com.bbn.openmap.MapHandler, written for this project from its
 * callers' needs. Connects what is added to the MapBean: layers go onto the bean, the ZoomPanel
 * and MouseDelegator are connected to it, anything else is kept and ignored.
 */
package com.bbn.openmap;

import com.bbn.openmap.gui.ZoomPanel;
import com.bbn.openmap.layer.OMGraphicHandlerLayer;

import java.util.ArrayList;
import java.util.List;

public class MapHandler {

    private final List<Object> objects = new ArrayList<Object>();
    private MapBean mapBean;

    public void add(Object obj) {
        objects.add(obj);
        if (obj instanceof MapBean) {
            mapBean = (MapBean) obj;
            for (Object o : objects) {
                connect(o);
            }
        } else if (mapBean != null) {
            connect(obj);
        }
    }

    private void connect(Object obj) {
        if (obj instanceof OMGraphicHandlerLayer) {
            mapBean.addLayer((OMGraphicHandlerLayer) obj);
        } else if (obj instanceof ZoomPanel) {
            ((ZoomPanel) obj).setMapBean(mapBean);
        } else if (obj instanceof MouseDelegator) {
            ((MouseDelegator) obj).setMapBean(mapBean);
        }
    }
}
