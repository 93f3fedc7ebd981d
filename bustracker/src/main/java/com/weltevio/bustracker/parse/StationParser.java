/*
 * SAX handler that merges station elements into a SparseArray supplied by the caller, keyed by id.
 * An unknown id gets a new BusArrival with identity and position. A known one keeps those. Both
 * then get their status fields refreshed, and the time attribute is reformatted for display when
 * it parses.
 */
package com.weltevio.bustracker.parse;

import android.util.SparseArray;

import com.weltevio.bustracker.models.BusArrival;
import com.weltevio.bustracker.util.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;

public class StationParser extends BaseXmlHandler {

    public SparseArray<BusArrival> stations;

    public StationParser(SparseArray<BusArrival> stations) {
        this.stations = stations;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("station")) {
            int key = getIntAttr(attributes, "id", -1);
            // Looking up first lets repeated parses update existing entries instead of replacing
            // them.
            BusArrival info = stations.get(key);
            if (info == null) {
                info = new BusArrival();
                info.busId = getIntAttr(attributes, "id", -1);
                info.plate = getStringAttr(attributes, "name", "");
                info.latitude = getDoubleAttr(attributes, "lon", CommonUtils.defaultValue);
                info.longitude = getDoubleAttr(attributes, "lat", CommonUtils.defaultValue);
                stations.put(info.busId, info);
            }

            // A missing open attribute counts as visible, because its default is "1".
            info.visible = getStringAttr(attributes, "open", "1").equals("1");
            info.rank = getIntAttr(attributes, "total", -1);
            info.index = getIntAttr(attributes, "occupied", -1);
            // level is total minus occupied: total 20 and occupied 15 give 5; with both missing it
            // is -1 - -1 = 0.
            info.level = info.rank - info.index;

            String value = getStringAttr(attributes, "time", "");
            info.label = value;
            // A 14-digit year-to-second value is cut down to hour and minute. A value that fails
            // to parse, including an empty one, leaves label as the raw string set above.
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                info.label = displayFormat.format(sourceFormat.parse(value));
            } catch (ParseException e) {
                // keep the raw value when it cannot be parsed
            }
        }
    }
}
