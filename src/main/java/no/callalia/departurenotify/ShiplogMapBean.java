/*
 * Builds and drives an OpenMap chart panel. The constructor lays out a BasicMapPanel and, when
 * Context.SHOW_MAP is set, queues createMapBean on the Swing event thread. createMapBean wires the
 * mouse delegator, zoom and mouse-mode panels, a cached web tile layer and the resource and vessel
 * layers into the panel's MapHandler, then sets a Mercator projection.
 * OSMMapTileCoordinateTransform turns any scale into a tile zoom level and back, so every scale
 * change (initial, recentring or wheel) lands on a whole zoom level. The layer and zoom-button
 * getters return null until createMapBean has run.
 */
package no.callalia.departurenotify;

import com.bbn.openmap.LayerHandler;
import com.bbn.openmap.MapBean;
import com.bbn.openmap.MapHandler;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.dataAccess.mapTile.OSMMapTileCoordinateTransform;
import com.bbn.openmap.event.OMMouseMode;
import com.bbn.openmap.gui.MouseModeButtonPanel;
import com.bbn.openmap.gui.ZoomPanel;
import com.bbn.openmap.layer.imageTile.MapTileLayer;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ShiplogMapBean extends javax.swing.JPanel implements Runnable {

    private JButton zoomInButton;
    private JButton zoomOutButton;
 
    private VesselLayer vesselLayer;
    private ResourceLayer resLayer;

    /**
     * Shared by the recentring methods and the wheel handler to map scales to tile zoom levels and
     * back.
     */
    private final OSMMapTileCoordinateTransform trans = new OSMMapTileCoordinateTransform();

    private MapBean mapBean;

    private com.bbn.openmap.gui.BasicMapPanel basicMapPanel1;

    public ShiplogMapBean() {
        // When SHOW_MAP is false nothing is built, and every field stays null.
        if (Context.SHOW_MAP) {
            initComponents();
            // Deferred rather than called here, so the map wiring runs on the event thread after
            // the constructor returns and the panel exists.
            SwingUtilities.invokeLater(this);
        }
    }

    @Override
    public void run() {
        createMapBean();
    }

    public MapBean getMapBean() {
        return basicMapPanel1.getMapBean();
    }

    /**
     * Recenter map
     *
     * @param newCenter
     * @param scale
     */
    public void centerAndScaleProjection(LatLonPoint newCenter, float scale) {
        basicMapPanel1.getMapBean().setCenter(newCenter);
        basicMapPanel1.getMapBean().setScale(scale);
        int zoomLevel = trans.getZoomLevelForProj(basicMapPanel1.getMapBean().getProjection());
        basicMapPanel1.getMapBean().setScale(trans.getScaleForZoom(zoomLevel));
    }

    /**
     * Acts only once createMapBean has set mapBean; before that the call does nothing.
     */
    public void setCenterAndScale(float latitude, float longitude, float scale) {
        if (mapBean != null) {
            // An exact float comparison: any scale change rescales and recentres at once.
            if (mapBean.getScale() != scale) {
                mapBean.setScale(scale);
                mapBean.setCenter(latitude, longitude);
            } else {
                // Same scale: recentre only when the point leaves the middle box left after
                // cutting 30% off each side, which stops the chart jumping on every small move.
                float percentage = 0.30f;
                int indent_w = (int) (mapBean.getProjection().getWidth() * percentage);
                int indent_h = (int) (mapBean.getProjection().getHeight() * percentage);
                // Example: a 1000x600 view gives indents 300 and 180, so the box spans x 300 to
                // 700 and y 180 to 420.
                Rectangle bounds = new Rectangle(indent_w, indent_h, mapBean.getProjection().getWidth() - (2 * indent_w),
                        mapBean.getProjection().getHeight() - (2 * indent_h));
                if (!bounds.contains(mapBean.getProjection().forward(latitude, longitude))) {
                    mapBean.setCenter(latitude, longitude);
                }
            }
        }
    }

    private void createMapBean() {
        try {
            vesselLayer = new VesselLayer();
            resLayer = new ResourceLayer();

            MapHandler mapHandler = basicMapPanel1.getMapHandler();
            mapBean = basicMapPanel1.getMapBean();
            mapBean.setBorder(new EmptyBorder(0, 0, 0, 0));

            // Pointer should be there always.
            MouseDelegator mouseDelegator = new MouseDelegator();

            LayerHandler layerHandler = new LayerHandler();
            mapHandler.add(layerHandler);

            // Pointer should always be there in the handler
            mapHandler.add(mouseDelegator);

            ZoomPanel zp = new ZoomPanel();

            // Takes the zoom-in and zoom-out buttons from the first and second children of
            // ZoomPanel's first child panel; if that layout differs, the cast throws and the outer
            // catch stops the rest of the setup.
            JPanel zpan = (JPanel) zp.getComponent(0);
            zoomInButton = (JButton) zpan.getComponent(0);
            zoomOutButton = (JButton) zpan.getComponent(1);
            zp.setOpaque(true);

            mapHandler.add(zp);
            
            // Zoom with mouse wheel...
            OMMouseMode mouse = new OMMouseMode() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    Object src = e.getSource();
                    int rot = e.getWheelRotation();
                    if (src instanceof MapBean) {
                        MapBean mb = (MapBean) src;
                        int zoomLevel;
                        if (rot < 0) {
                            zoomLevel = trans.getZoomLevelForProj(mb.getProjection());
                            if (zoomLevel != 19) {
                                zoomLevel++;
                                mb.setScale(trans.getScaleForZoom(zoomLevel));
                            }
                        } else {
                            zoomLevel = trans.getZoomLevelForProj(mb.getProjection());
                            if (zoomLevel != 0) {
                                zoomLevel--;
                                mb.setScale(trans.getScaleForZoom(zoomLevel));
                            }
                        }
                    }
                }
            };

            mapHandler.add(mouse);
            // Makes the wheel-zoom mode the active one, so it receives the map's mouse events.
            mouseDelegator.setActive(mouse);

            // add mouse mode
            MouseModeButtonPanel mmbp = new MouseModeButtonPanel();
            mmbp.setOpaque(true);

            mapHandler.add(mmbp);

            Properties properties = new Properties();
            // Downloaded tiles are cached under the user's home directory.
            String localCahceRootDir = System.getProperty("user.home") + "/shiplog/cache/WMTS Shiplog C-Map";
            properties.setProperty("localCacheRootDir", localCahceRootDir);
            // Tile URL template that MapTileLayer fills with zoom, row and column.
            properties.setProperty("rootDir", "https://maps.tileserver.example/MapService/wmts.axd/Day/tile/default/CMap/Default.256.3857/{z}/{y}/{x}.png");

            MapTileLayer mapTileLayer = new MapTileLayer();
            mapTileLayer.setProperties(properties);
            mapTileLayer.setName("WMTS Shiplog C-Map");

            mapHandler.add(mapTileLayer);
            mapHandler.add(resLayer);
            mapHandler.add(vesselLayer);

            Projection mapProjection
                    = new Mercator(new LatLonPoint.Double(63.0, 7.0), 100000000, mapBean.getWidth(), mapBean.getHeight());
            mapBean.setProjection(mapProjection);

            int zoomLevel = trans.getZoomLevelForProj(mapBean.getProjection());
            mapBean.setScale(trans.getScaleForZoom(zoomLevel));

            resLayer.updateScreen();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public VesselLayer getVesselLayer() {
        return vesselLayer;
    }

    public ResourceLayer getResourceLayer() {
        return resLayer;
    }

    public JButton getZoomInButton() {
        return zoomInButton;
    }

    public JButton getZoomOutButton() {
        return zoomOutButton;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        basicMapPanel1 = new com.bbn.openmap.gui.BasicMapPanel();

        basicMapPanel1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(102, 102, 102)));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(basicMapPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(basicMapPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

}
