/*
 * Stand-in for the OpenMap class com.bbn.openmap.omGraphics.OMGraphic, written for this project
 * from its callers' needs. generate turns the lat/lon geometry into a screen shape with the
 * projection; render fills that shape with the fill paint (clear by default) and draws its outline
 * with the line paint (black by default) and stroke.
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

public abstract class OMGraphic {

    private Paint fillPaint = new Color(0, 0, 0, 0);
    private Paint linePaint = Color.BLACK;
    private Stroke stroke = new BasicStroke(1);
    /** The screen shape from the last generate, or null when there is none. */
    protected volatile Shape shape;

    public void setFillPaint(Paint paint) {
        this.fillPaint = paint;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setLinePaint(Paint paint) {
        this.linePaint = paint;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    /** Makes the screen shape for the projection; a null projection leaves no shape. */
    public void generate(Projection proj) {
        shape = proj == null ? null : createShape(proj);
    }

    /** The graphic's shape in the projection's pixels. */
    protected abstract Shape createShape(Projection proj);

    public void render(Graphics g) {
        Shape s = shape;
        if (s == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        if (fillPaint != null) {
            g2.setPaint(fillPaint);
            g2.fill(s);
        }
        if (linePaint != null) {
            g2.setPaint(linePaint);
            g2.setStroke(stroke);
            g2.draw(s);
        }
    }
}
