/*
 * Stand-in for the OpenMap class com.bbn.openmap.omGraphics.labeled.LabeledOMPoly, written for
 * this project from its callers' needs. An OMPoly that also draws its text, in black, at its
 * first point.
 */
package com.bbn.openmap.omGraphics.labeled;

import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Point2D;

public class LabeledOMPoly extends OMPoly {

    private String text;
    private Font font;
    private volatile Point2D labelPoint;

    public LabeledOMPoly(double[] latLon, int units, int lineType) {
        super(latLon, units, lineType);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    @Override
    public void generate(Projection proj) {
        super.generate(proj);
        double[] ll = getLatLonArray();
        labelPoint = proj == null || ll.length < 2 ? null
                : proj.forward(Math.toDegrees(ll[0]), Math.toDegrees(ll[1]));
    }

    @Override
    public void render(Graphics g) {
        super.render(g);
        Point2D p = labelPoint;
        if (text != null && p != null) {
            if (font != null) {
                g.setFont(font);
            }
            g.setColor(Color.BLACK);
            g.drawString(text, (int) p.getX(), (int) p.getY());
        }
    }
}
