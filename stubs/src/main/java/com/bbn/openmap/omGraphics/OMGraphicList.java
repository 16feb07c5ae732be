/*
 * Stand-in for the OpenMap class com.bbn.openmap.omGraphics.OMGraphicList, written for this
 * project from its callers' needs. A list of graphics generated and rendered in order.
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collection;

public class OMGraphicList extends ArrayList<OMGraphic> {

    public OMGraphicList() {
    }

    public OMGraphicList(Collection<OMGraphic> graphics) {
        super(graphics);
    }

    public void generate(Projection proj) {
        for (OMGraphic graphic : this) {
            graphic.generate(proj);
        }
    }

    public void render(Graphics g) {
        for (OMGraphic graphic : this) {
            graphic.render(g);
        }
    }
}
