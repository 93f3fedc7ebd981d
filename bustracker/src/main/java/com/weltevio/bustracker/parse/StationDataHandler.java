/*
 * Collects providers, transport types, regions and stations from SAX start tags into public
 * collections. When the document ends, it fills each region's stop list by matching its
 * '@'-separated station ids against the parsed stations. Because this linking waits for
 * endDocument, regions and stations may come in any order in the file. Element names not handled
 * here are ignored.
 */
package com.weltevio.bustracker.parse;

import android.graphics.Color;

import com.weltevio.bustracker.models.KeyValue;
import com.weltevio.bustracker.models.RouteGroup;
import com.weltevio.bustracker.models.RouteRef;
import com.weltevio.bustracker.models.StopPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

public class StationDataHandler extends BaseXmlHandler {

    public HashMap<String, KeyValue> providers = new HashMap<>();
    public HashMap<String, RouteRef> transportTypes = new HashMap<>();
    public List<RouteGroup> regions = new ArrayList<>();
    public List<StopPoint> stations = new ArrayList<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (qName) {
            case "provider": {
                KeyValue provider = new KeyValue();
                provider.key = getStringAttr(attributes, "providerId", "");
                provider.value = getStringAttr(attributes, "name", "");
                // Providers are keyed by providerId, so a duplicate id replaces the earlier entry.
                providers.put(provider.key, provider);
                break;
            }
            case "type": {
                RouteRef transportType = new RouteRef();
                transportType.routeId = getStringAttr(attributes, "typeId", "");
                transportType.name = getStringAttr(attributes, "name", "");
                // The type's color is stored as a parsed color int in sequence. An empty or
                // missing color makes Color.parseColor throw, which ends the parse.
                transportType.sequence = Color.parseColor(getStringAttr(attributes, "color", ""));
                transportTypes.put(transportType.routeId, transportType);
                break;
            }
            case "region": {
                RouteGroup region = new RouteGroup();
                region.id = getStringAttr(attributes, "regionId", "");
                region.name = getStringAttr(attributes, "name", "");
                // Holds the raw '@'-joined station id list until endDocument resolves it.
                region.description = getStringAttr(attributes, "stations", "");
                regions.add(region);
                break;
            }
            case "station": {
                StopPoint station = new StopPoint();
                station.id = getStringAttr(attributes, "stationId", "");
                station.name = getStringAttr(attributes, "name", "");
                station.sequence = getIntAttr(attributes, "level", 0);
                station.latitude = getDoubleAttr(attributes, "longitude", 0);
                station.longitude = getDoubleAttr(attributes, "latitude", 0);
                // These two default to null, unlike the other string fields, which default to "".
                station.code = getStringAttr(attributes, "dir0", null);
                station.address = getStringAttr(attributes, "dir1", null);
                stations.add(station);
                break;
            }
        }
    }

    @Override
    public void endDocument() {
        for (RouteGroup region : regions) {
            region.stops = new ArrayList<>();
            // Example: "S1@S3" gives stops [S1, S3] in that order, and unknown ids are skipped. An
            // empty list gives [""], which matches only a station parsed without a stationId.
            String[] stationIds = region.description.split("@");
            for (String stationId : stationIds) {
                // Linear search; with duplicate station ids the first parsed station wins.
                for (StopPoint station : stations) {
                    if (station.id.equals(stationId)) {
                        region.stops.add(station);
                        break;
                    }
                }
            }
        }
    }
}
