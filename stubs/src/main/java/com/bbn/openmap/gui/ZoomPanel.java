/*
 * Stand-in for the OpenMap class com.bbn.openmap.gui.ZoomPanel, written for this project from its
 * callers' needs. Holds one panel with a zoom-in (component 0) and a zoom-out (component 1)
 * button; once connected to a MapBean they change its scale by one OSM zoom level (0..20).
 */
package com.bbn.openmap.gui;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.dataAccess.mapTile.OSMMapTileCoordinateTransform;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ZoomPanel extends JPanel {

    private final OSMMapTileCoordinateTransform trans = new OSMMapTileCoordinateTransform();
    private volatile MapBean mapBean;

    public ZoomPanel() {
        JPanel buttons = new JPanel(new GridLayout(2, 1));
        JButton zoomIn = new JButton("+");
        JButton zoomOut = new JButton("-");
        zoomIn.addActionListener(e -> zoom(1));
        zoomOut.addActionListener(e -> zoom(-1));
        buttons.add(zoomIn);
        buttons.add(zoomOut);
        add(buttons);
    }

    public void setMapBean(MapBean bean) {
        this.mapBean = bean;
    }

    private void zoom(int step) {
        MapBean bean = mapBean;
        if (bean == null) {
            return;
        }
        int level = trans.getZoomLevelForProj(bean.getProjection()) + step;
        if (level >= 0 && level <= 20) {
            bean.setScale(trans.getScaleForZoom(level));
        }
    }
}
