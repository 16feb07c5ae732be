/*
 * Builds the OpenMap graphics for each bay area: its rotation point, nested distance rings and
 * notification zones, plus the danger, trase and audio info zone polygons. Positions come from the
 * shared Context lists and the own ship from NMEAHandler. updateScreen rebuilds the whole graphic
 * list in updateContext and then asks the layer to prepare again. prepare only projects the list
 * held in graphicsListPolygons onto the current projection. That field is replaced as a whole on
 * every rebuild, so prepare sees either a complete new list or the previous one, and SettingsFrame
 * toggles decide which optional zones are added.
 */
package no.callalia.departurenotify;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.omGraphics.OMCircle;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMPoint;
import com.bbn.openmap.omGraphics.labeled.LabeledOMPoly;
import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * This layer handles the rendering of bay areas, zones and other area
 * polygons on the map.
 * 
 */
public class ResourceLayer extends OMGraphicHandlerLayer {
    /**
     * The list of area graphics to render
     */
    private OMGraphicList graphicsListPolygons = new OMGraphicList();

    /**
     * Returns the name of this layer
     */
    public String getName() {
        // A fixed identifier is returned, whatever name might be set through layer properties.
        return "RESOURCELAYER";
    }

    /**
     * Called when updating the screen
     */
    public void updateScreen() {
        // The list must be rebuilt before doPrepare, so that the prepare pass projects the fresh
        // graphics instead of the previous set.
        updateContext();
        doPrepare();
        
    }

    /**
     * Method that builds the graphics for areas, zones and bay points
     */
    private void updateContext() {
        // Without a projection nothing can be shown yet; returning here keeps the previous list as
        // it is instead of clearing it.
        if (getProjection() == null) {
            return;
        }
        // One dashed stroke, with a 10 px dash, a 5 px gap and bevel joins, is shared by every
        // polygon and ring built below.
        BasicStroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_BEVEL, 5.0f, new float[] { 10.0f, 5.0f }, 0.0f);
        // Graphics are collected in a plain list first and only wrapped into graphicsListPolygons
        // at the end, so a failure halfway never leaves a half-built list on screen.
        ArrayList<OMGraphic> list = new ArrayList<OMGraphic>();
        AISEntity current = null;
        try {
            // The own ship is needed both to pick the nearest bay and to size the rings from its A
            // and B values, so every area depends on it.
            current = NMEAHandler.getInstance().getOwnShip();
            for (int i = 0; i < Context.AREA_LIST.size(); i++) {
                final AISAreaEntity currentArea = Context.AREA_LIST.get(i);
                // For single-bay areas the rings and the rotation point are centred on the bay
                // center point.
                LatLonPoint areaPoint =currentArea.getBayCenterPoint(); 
                if(currentArea.isIsMultipleBay()){
                    // For multi-bay areas the rings move to the bay nearest the own ship; the
                    // own-ship position is divided by 600000 to give the degrees LatLonPoint
                    // takes.
                    areaPoint = currentArea.getNearestBayPoint(new LatLonPoint.Double(current.getLatitude()/600000f, current.getLongitude()/600000f));
                    // The other bays of the area are each marked with a small yellow dot, so only
                    // the chosen bay gets the cyan marker and the rings.
                    for(int j = 0; j < currentArea.getAllMultipleBays().size();j++){
                        LatLonPoint point = currentArea.getAllMultipleBays().get(j);
                        if(point.getLatitude()==areaPoint.getLatitude() && point.getLongitude()== areaPoint.getLongitude()){
                            continue;
                        }
                        OMPoint omp2 = new OMPoint(point.getLatitude(),point.getLongitude(), 4) {
                            // Turns on antialiasing on the Graphics2D before handing over to the
                            // normal OMPoint rendering; every graphic in this method repeats the
                            // same override.
                            public void render(java.awt.Graphics g) {
                                Map qualityHints = new HashMap();
                                qualityHints.put(
                                        RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                                ((Graphics2D) g).addRenderingHints(qualityHints);
                                super.render(g);
                            }
                        };
                        omp2.setFillPaint(Color.YELLOW);
                        omp2.setOval(true);
                        list.add(omp2);
                    }
                        
                }
                
                // -- Area center of rotation --
                // Render bay area rotation point
                OMPoint omp = new OMPoint(areaPoint.getLatitude(),
                        areaPoint.getLongitude(), 4) {

                    public void render(java.awt.Graphics g) {
                        Map qualityHints = new HashMap();
                        qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        ((Graphics2D) g).addRenderingHints(qualityHints);
                        super.render(g);
                    }
                };
                // The cyan dot marks the point on which all the rings below are centred.
                omp.setOval(true);
                omp.setFillPaint(Color.CYAN);
                list.add(omp);

                // -- Area polygons --
                // Render bay area polygon
                LabeledOMPoly areaPoly = new LabeledOMPoly(currentArea
                        .getCoordinates(), 0, 1) {

                    public void render(java.awt.Graphics g) {
                        Map qualityHints = new HashMap();
                        qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        ((Graphics2D) g).addRenderingHints(qualityHints);
                        super.render(g);
                    }
                };
                // The bay polygon is built for every area, but it is only added to the list at the
                // end, and only when passenger departure is enabled in settings.
                areaPoly.setText(currentArea.getName() + " - Bay Area");
                areaPoly.setFont(new Font("Arial", Font.BOLD, 11));
                areaPoly.setFillPaint(currentArea.getColor());
                areaPoly.setLinePaint(Color.BLACK);
                areaPoly.setStroke(stroke);

                // --Pre defined area zones --
                // - Inner zone - red
                // - Outer zone - orange
                // - Area zone - green

                Length length = Length.METER;
                // Ring radii are in metres and come from the own ship's A plus B. For example,
                // with A+B = 100 and INNER_SONE_MULTIPLIER = 3, inner = 100*3/2 = 150, outer =
                // 150+50 = 200, and area = 150+100+50 = 300.
                float length_a_b = current.getA() + current.getB();
                float innerSone = length_a_b * Context.INNER_SONE_MULTIPLIER/2f;
                float outerZone = innerSone + length_a_b/2f;
                // areaZone always equals outerZone plus length_a_b, so for a positive ship length
                // the three rings are nested with the area ring outermost.
                float areaZone = innerSone + length_a_b + length_a_b/2f;

                OMCircle circle1 = new OMCircle(areaPoint.getLatitude(),
                        areaPoint.getLongitude(), innerSone, length) {

                    public void render(java.awt.Graphics g) {
                        Map qualityHints = new HashMap();
                        qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        ((Graphics2D) g).addRenderingHints(qualityHints);
                        super.render(g);
                    }
                };
                // Fills use an alpha of 80 out of 255, so the overlapping rings and the map
                // beneath them stay visible.
                circle1.setFillPaint(new Color(255, 0, 0, 80));
                circle1.setLinePaint(Color.BLACK);
                circle1.setStroke(stroke);

                OMCircle circle2 = new OMCircle(areaPoint.getLatitude(),
                        areaPoint.getLongitude(), outerZone, length) {

                    public void render(java.awt.Graphics g) {
                        Map qualityHints = new HashMap();
                        qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        ((Graphics2D) g).addRenderingHints(qualityHints);
                        super.render(g);
                    }
                };
                circle2.setFillPaint(new Color(255, 128, 0, 80));
                circle2.setLinePaint(Color.BLACK);
                circle2.setStroke(stroke);

                OMCircle circle3 = new OMCircle(areaPoint.getLatitude(),
                        areaPoint.getLongitude(), areaZone, length) {

                    public void render(java.awt.Graphics g) {
                        Map qualityHints = new HashMap();
                        qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        ((Graphics2D) g).addRenderingHints(qualityHints);
                        super.render(g);
                    }
                };
                circle3.setFillPaint(new Color(0, 255, 0, 80));
                circle3.setLinePaint(Color.BLACK);
                circle3.setStroke(stroke);

                // - Notification limit zones for passengers (green) and crew (purple)
                Length p_length = Length.NM;
                // Per-bay overrides in bayDevMap are looked up by the lower-cased name, while the
                // zone maps below are keyed by the exact area name.
                String key = currentArea.getName().toLowerCase();
                // These defaults apply when the bay has no deviation entry; the limits are in
                // nautical miles, unlike the metre-based rings above.
                float crew_limit =  Context.NOTIFICATION_LIMIT_CREW;
                float pass_limit = Context.NOTIFICATION_LIMIT_AUDIENCE;
                if (Context.bayDevMap.containsKey(key)) {
                    BayDeviationObject dObj = Context.bayDevMap.get(key);
                    crew_limit = dObj.getCrewWarning();
                    pass_limit = dObj.getPassWarning();

                }
                // The three distance rings are always added, whatever the settings toggles say.
                list.add(circle1);
                list.add(circle2);
                list.add(circle3);

                // When PASSENGERZONE_MAP has a polygon for this area, that polygon is drawn;
                // otherwise a green circle of pass_limit nautical miles is drawn instead.
                if (SettingsFrame.getInstance().isPassArrival()) {
                    if (Context.PASSENGERZONE_MAP.containsKey(currentArea
                            .getName())) {
                        LabeledOMPoly passZonePoly = new LabeledOMPoly(
                                Context.PASSENGERZONE_MAP.get(
                                        currentArea.getName()).getCoordinates(),
                                0, 1) {

                            public void render(java.awt.Graphics g) {
                                Map qualityHints = new HashMap();
                                qualityHints.put(
                                        RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                                ((Graphics2D) g).addRenderingHints(qualityHints);
                                super.render(g);
                            }
                        };
                        passZonePoly.setText(currentArea.getName()
                                + " - Passenger Zone");
                        passZonePoly.setFont(new Font("Arial", Font.BOLD, 11));
                        passZonePoly.setFillPaint(Context.PASSENGERZONE_MAP.get(
                                currentArea.getName()).getColor());
                        passZonePoly.setLinePaint(Color.BLACK);
                        passZonePoly.setStroke(stroke);
                        list.add(passZonePoly);
                    }
                    else{
                        OMCircle circle4 = new OMCircle(areaPoint
                                .getLatitude(), areaPoint.getLongitude(),
                                pass_limit, p_length) {

                            public void render(java.awt.Graphics g) {
                                Map qualityHints = new HashMap();
                                qualityHints.put(
                                        RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                                ((Graphics2D) g).addRenderingHints(qualityHints);
                                super.render(g);
                            }
                        };
                        circle4.setFillPaint(new Color(0, 128, 0, 80));
                        circle4.setLinePaint(Color.BLACK);
                        circle4.setStroke(stroke);
                        list.add(circle4);
                    }
                }

                // Crew zones follow the same choice: a maneuver zone polygon if MANEUVERZONE_MAP
                // has the area, else a purple circle of crew_limit nautical miles.
                if (SettingsFrame.getInstance().isCrewArrival()) {
                    if (Context.MANUEVERZONE_MAP.containsKey(currentArea
                            .getName())) {
                        LabeledOMPoly manuevePoly = new LabeledOMPoly(
                                Context.MANUEVERZONE_MAP.get(
                                        currentArea.getName()).getCoordinates(),
                                0, 1) {

                            public void render(java.awt.Graphics g) {
                                Map qualityHints = new HashMap();
                                qualityHints.put(
                                        RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                                ((Graphics2D) g).addRenderingHints(qualityHints);
                                super.render(g);
                            }
                        };
                        manuevePoly.setText(currentArea.getName()
                                + " - Maneuever Zone");
                        manuevePoly.setFont(new Font("Arial", Font.BOLD, 11));
                        manuevePoly.setFillPaint(Context.MANUEVERZONE_MAP.get(
                                currentArea.getName()).getColor());
                        manuevePoly.setLinePaint(Color.BLACK);
                        manuevePoly.setStroke(stroke);
                        list.add(manuevePoly);
                    }
                    else{
                        OMCircle circle5 = new OMCircle(areaPoint
                                .getLatitude(), areaPoint.getLongitude(),
                                crew_limit, p_length) {

                            public void render(java.awt.Graphics g) {
                                Map qualityHints = new HashMap();
                                qualityHints.put(
                                        RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                                ((Graphics2D) g).addRenderingHints(qualityHints);
                                super.render(g);
                            }
                        };
                        circle5.setFillPaint(new Color(128, 0, 128, 80));
                        circle5.setLinePaint(Color.BLACK);
                        circle5.setStroke(stroke);
                        list.add(circle5);
                    }
                   
                }
                // The bay polygon is added last for its area, after the area's rings and zones.
                if(SettingsFrame.getInstance().isPassDeparture()){
                    list.add(areaPoly);
                }
            }

            // Danger areas are always drawn, with no label text and no settings toggle.
            for (int i = 0; i < Context.DANGER_LIST.size(); i++) {
                final AISAreaEntity currentArea = Context.DANGER_LIST.get(i);
                LabeledOMPoly areaPoly = new LabeledOMPoly(currentArea
                        .getCoordinates(), 0, 1) {

                    public void render(java.awt.Graphics g) {
                        Map qualityHints = new HashMap();
                        qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        ((Graphics2D) g).addRenderingHints(qualityHints);
                        super.render(g);
                    }
                };
                areaPoly.setFont(new Font("Arial", Font.BOLD, 11));
                areaPoly.setFillPaint(currentArea.getColor());
                areaPoly.setLinePaint(Color.BLACK);
                areaPoly.setStroke(stroke);
                list.add(areaPoly);
            }

            // Trase areas are handled the same way as danger areas.
            for (int i = 0; i < Context.TRASE_LIST.size(); i++) {
                final AISAreaEntity currentArea = Context.TRASE_LIST.get(i);
                LabeledOMPoly areaPoly = new LabeledOMPoly(currentArea
                        .getCoordinates(), 0, 1) {

                    public void render(java.awt.Graphics g) {
                        Map qualityHints = new HashMap();
                        qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        ((Graphics2D) g).addRenderingHints(qualityHints);
                        super.render(g);
                    }
                };
                areaPoly.setFont(new Font("Arial", Font.BOLD, 11));
                areaPoly.setFillPaint(currentArea.getColor());
                areaPoly.setLinePaint(Color.BLACK);
                areaPoly.setStroke(stroke);
                list.add(areaPoly);
            }

            
            // Audio info zones are drawn only when enabled in settings; AUDIO_INFO_ZONE_LIST is a
            // map, so they are added in the order its values() iteration gives.
            if (SettingsFrame.getInstance().isInfoZone()) {
                Collection<AISAreaEntity> currentAreaList = Context.AUDIO_INFO_ZONE_LIST
                        .values();
                Iterator<AISAreaEntity> itt = currentAreaList.iterator();
                while (itt.hasNext()) {
                    final AISAreaEntity currentArea = itt.next();
                    LabeledOMPoly areaPoly = new LabeledOMPoly(currentArea
                            .getCoordinates(), 0, 1) {

                        public void render(java.awt.Graphics g) {
                            Map qualityHints = new HashMap();
                            qualityHints.put(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
                            ((Graphics2D) g).addRenderingHints(qualityHints);
                            super.render(g);
                        }
                    };
                    areaPoly.setFont(new Font("Arial", Font.BOLD, 11));
                    areaPoly.setText(currentArea.getName() + "[AUDIOINFOZONE]");
                    areaPoly.setFillPaint(currentArea.getColor());
                    areaPoly.setLinePaint(Color.BLACK);
                    areaPoly.setStroke(stroke);
                    list.add(areaPoly);
                }
            }

            // This line is reached only when every area was built without error; the new list is
            // then published in one assignment.
            graphicsListPolygons = new OMGraphicList(list);
        } catch (Exception ex) {
            // Any exception, for example from a null own ship or an area that cannot be built,
            // throws away all graphics built so far. The layer then shows nothing until the next
            // rebuild that completes.
            System.err.println("[Vessellayer]: Error during prepare");
            ex.printStackTrace();
            graphicsListPolygons = new OMGraphicList();
        }
    }

    /**
     * Called to prepare the graphics for rendering
     * 
     */
    public OMGraphicList prepare() {
        // generate turns each graphic's lat/lon geometry into screen shapes for the current
        // projection. It works on whatever list updateContext last published, so calling it
        // without a rebuild just projects the old graphics again.
        // Read once, so that the list projected is the list returned even if a rebuild replaces it.
        OMGraphicList list = graphicsListPolygons;
        list.generate(getProjection());
        return list;
    }

    /**
     * Check if the given position is inside the visible map area
     * 
     * @param lat
     * @param lon
     * @return true if the position is visible
     */
    public boolean isInCurrentMapProjection(float lat, float lon) {
        // forward turns the position into screen coordinates. These are then tested against the
        // view's rectangle in pixels, from its upper-left pixel (0, 0) to its width and height.
        Point2D point = getProjection().forward(lat, lon);
        Rectangle rect = new Rectangle(0, 0,
                getProjection().getWidth(), getProjection().getHeight());
        return rect.contains(point);
    }
}
