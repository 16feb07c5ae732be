/*
 * Stand-in for the OpenMap class com.bbn.openmap.MouseDelegator, written for this project from its
 * callers' needs. Passes the MapBean's mouse-wheel events to the active mouse mode.
 */
package com.bbn.openmap;

import com.bbn.openmap.event.OMMouseMode;

public class MouseDelegator {

    private volatile OMMouseMode active;

    public void setMapBean(MapBean bean) {
        bean.addMouseWheelListener(e -> {
            OMMouseMode mode = active;
            if (mode != null) {
                mode.mouseWheelMoved(e);
            }
        });
    }

    public void setActive(OMMouseMode mode) {
        this.active = mode;
    }
}
