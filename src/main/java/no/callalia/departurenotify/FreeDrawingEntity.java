package no.callalia.departurenotify;

import com.bbn.openmap.omGraphics.OMGraphic;
import java.util.HashMap;

/**
 * One object drawn on the map (trase, bay area, bay point, zone) with its graphic, name, type and
 * properties, and the raw lat/lon, property and graphics type strings it was read from.
 */
public class FreeDrawingEntity {

    private final long id;
    private final OMGraphic graphic;
    private final String name;
    private final String type;
    private final HashMap<String, String> properties;
    private String rawLatLon;
    private String rawProperties;
    private String graphicsType;

    public FreeDrawingEntity(long id, OMGraphic graphic, String name, String type, HashMap<String, String> properties) {
        this.id = id;
        this.graphic = graphic;
        this.name = name;
        this.type = type;
        this.properties = properties;
    }

    public long getId() {
        return id;
    }

    public OMGraphic getGraphic() {
        return graphic;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public String getRawLatLon() {
        return rawLatLon;
    }

    public void setRawLatLon(String rawLatLon) {
        this.rawLatLon = rawLatLon;
    }

    public String getRawProperties() {
        return rawProperties;
    }

    public void setRawProperties(String rawProperties) {
        this.rawProperties = rawProperties;
    }

    public String getGraphicsType() {
        return graphicsType;
    }

    public void setGraphicsType(String graphicsType) {
        this.graphicsType = graphicsType;
    }
}
