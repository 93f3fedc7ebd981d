/*
 * SAX handler that fills arrival status into ArrivalInfo entries the caller has already placed in
 * a SparseArray keyed by id. An r element supplies md5. Each e element whose id is present updates
 * that entry and makes it current, b elements then append expected buses to it, and the closing e
 * calls markReceived and clears it. An e with an unknown id is skipped along with its b children,
 * because currentStop stays null.
 */
package com.weltevio.bustracker.parse;

import android.util.SparseArray;

import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.BusInfo;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class StopStatusParser extends BaseXmlHandler {

    public String md5;
    protected SparseArray<ArrivalInfo> stops;
    protected ArrivalInfo currentStop;

    public StopStatusParser(SparseArray<ArrivalInfo> stops) {
        this.stops = stops;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("r")) {
            md5 = getStringAttr(attributes, "md5", "");
        } else if (qName.equals("e")) {
            int key = getIntAttr(attributes, "id", -1);
            ArrivalInfo header = stops.get(key);
            if (header != null) {
                Stop stop = header.getStop();
                stop.latitude = getDoubleAttr(attributes, "lon", CommonUtils.defaultValue);
                stop.longitude = getDoubleAttr(attributes, "lat", CommonUtils.defaultValue);
                header.remainingSeconds = getIntAttr(attributes, "sec", -1);
                header.scheduledTime = getStringAttr(attributes, "msg", "");
                header.scheduledLabel = getStringAttr(attributes, "buf", "");
                // The bus list is replaced, not appended to, so each update holds only this
                // element's buses.
                header.stops = new ArrayList<>();
                currentStop = header;
            }
        } else if (qName.equals("b") && currentStop != null) {
            BusInfo expected = new BusInfo();
            expected.number = getStringAttr(attributes, "id", "");
            expected.busType = BusInfo.BusType.fromCode(getIntAttr(attributes, "type", 0));
            expected.petPolicy = BusInfo.PetPolicy.fromCode(getIntAttr(attributes, "note", 0));
            // Only a full value of exactly 1 sets enabled; a missing one counts as 0.
            expected.enabled = getIntAttr(attributes, "full", 0) == 1;
            currentStop.stops.add(expected);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("e") && currentStop != null) {
            // Marking happens at the end tag, after all b children have been added.
            currentStop.markReceived();
            currentStop = null;
        }
    }
}
