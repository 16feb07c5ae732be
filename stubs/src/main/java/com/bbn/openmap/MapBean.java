/*
 * Stand-in for the OpenMap class com.bbn.openmap.MapBean, written for this project from its
 * callers' needs. A panel showing a Mercator projection exactly as large as itself. Every change
 * of center, scale, size or projection makes a new projection, hands it to each layer (which
 * prepares again) and repaints; the layers are painted in the order they were added.
 */
package com.bbn.openmap;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Graphics;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

public class MapBean extends JPanel {

    private volatile Projection projection = new Mercator(new LatLonPoint.Double(0, 0), 5.0E7f, 0, 0);
    private final List<OMGraphicHandlerLayer> layers = new CopyOnWriteArrayList<OMGraphicHandlerLayer>();

    public void addLayer(OMGraphicHandlerLayer layer) {
        layers.add(layer);
        layer.projectionChanged(this);
        repaint();
    }

    public Projection getProjection() {
        return projection;
    }

    /** Takes the center and scale of the given projection, at this bean's size. */
    public void setProjection(Projection proj) {
        update(proj.getCenter(), proj.getScale());
    }

    public void setCenter(LatLonPoint center) {
        update(center, getScale());
    }

    public void setCenter(double lat, double lon) {
        setCenter(new LatLonPoint.Double(lat, lon));
    }

    public void setScale(float scale) {
        update(projection.getCenter(), scale);
    }

    public float getScale() {
        return projection.getScale();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        Projection proj = projection;
        if (proj != null && (proj.getWidth() != width || proj.getHeight() != height)) {
            update(proj.getCenter(), proj.getScale());
        }
    }

    private void update(LatLonPoint center, float scale) {
        projection = new Mercator(center, scale, getWidth(), getHeight());
        for (OMGraphicHandlerLayer layer : layers) {
            layer.projectionChanged(this);
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        for (OMGraphicHandlerLayer layer : layers) {
            Graphics lg = g.create();
            try {
                layer.getList().render(lg);
            } finally {
                lg.dispose();
            }
        }
    }
}
