/*
 * SAX handler that reads a bus from each element named b into a BusInfo. A missing attribute falls
 * back to an empty string, -1 or 0.0. If several b elements appear, the last one wins, since each
 * replaces the bus field.
 */
package com.weltevio.bustracker.parse;

import com.weltevio.bustracker.models.BusInfo;

import org.xml.sax.Attributes;

public class BusParser extends BaseXmlHandler {

    public BusInfo bus;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("b")) {
            // The local object is filled completely before it is assigned to the field.
            BusInfo bus = new BusInfo();
            bus.update(
                    getStringAttr(attributes, "bid", ""),
                    getIntAttr(attributes, "key", -1),
                    getIntAttr(attributes, "rid", -1),
                    getStringAttr(attributes, "rzh", ""),
                    getIntAttr(attributes, "pid", -1),
                    getStringAttr(attributes, "pzh", ""),
                    getIntAttr(attributes, "sid", -1),
                    getStringAttr(attributes, "szh", "")
            );
            bus.latitude = getDoubleAttr(attributes, "lon", 0.0);
            bus.longitude = getDoubleAttr(attributes, "lat", 0.0);
            this.bus = bus;
        }
    }
}
