/*
 * SAX handler that indexes every station element twice, by id and by name. Both maps hold the same
 * StopTimes objects.
 */
package com.weltevio.bustracker.parse;

import com.weltevio.bustracker.models.StopTimes;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class StationIndexParser extends BaseXmlHandler {

    public HashMap<String, StopTimes> stationsById;
    public HashMap<String, StopTimes> stationsByName;

    @Override
    public void startDocument() {
        this.stationsById = new HashMap<>();
        this.stationsByName = new HashMap<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("station")) {
            StopTimes station = new StopTimes();
            station.id = getStringAttr(attributes, "id", "");
            station.name = getStringAttr(attributes, "zh", "");
            station.label = getStringAttr(attributes, "en", "");
            station.latitude = getDoubleAttr(attributes, "lon", 0.0);
            station.longitude = getDoubleAttr(attributes, "lat", 0.0);
            station.routes = getStringAttr(attributes, "datas", "");
            // Duplicates overwrite: a later station with the same id or name replaces the earlier
            // entry in that map only, so the two maps can differ in size.
            stationsById.put(station.id, station);
            stationsByName.put(station.name, station);
        }
    }
}
