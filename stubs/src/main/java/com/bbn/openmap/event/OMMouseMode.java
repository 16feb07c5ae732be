/*
 * Stand-in for the OpenMap class com.bbn.openmap.event.OMMouseMode, written for this project from
 * its callers' needs. A mouse mode; only mouse-wheel events reach it, and by default it ignores
 * them.
 */
package com.bbn.openmap.event;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class OMMouseMode implements MouseWheelListener {

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
    }
}
