/*
 * Stand-in for the OpenMap class com.bbn.openmap.gui.BasicMapPanel, written for this project from
 * its callers' needs. A panel with a MapBean filling its centre and the MapHandler that connects
 * things to that bean.
 */
package com.bbn.openmap.gui;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.MapHandler;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class BasicMapPanel extends JPanel {

    private final MapBean mapBean = new MapBean();
    private final MapHandler mapHandler = new MapHandler();

    public BasicMapPanel() {
        super(new BorderLayout());
        add(mapBean, BorderLayout.CENTER);
        mapHandler.add(mapBean);
    }

    public MapBean getMapBean() {
        return mapBean;
    }

    public MapHandler getMapHandler() {
        return mapHandler;
    }
}
