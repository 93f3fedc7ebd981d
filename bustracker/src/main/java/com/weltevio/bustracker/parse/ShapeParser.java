/*
 * SAX handler that turns each line element into a ShapeLine. Each ShapeLine holds the line's path
 * index and the points decoded from the coords attribute by PolyUtil.
 */
package com.weltevio.bustracker.parse;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ShapeParser extends BaseXmlHandler {

    public static class ShapeLine {
        public int pathIndex;
        public List<LatLng> points;
    }

    public List<ShapeLine> lines;

    @Override
    public void startDocument() {
        this.lines = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("line")) {
            ShapeLine line = new ShapeLine();
            // A missing path attribute defaults to 0, so such lines join path 0.
            line.pathIndex = getIntAttr(attributes, "path", 0);
            // coordinates come as an encoded polyline
            line.points = PolyUtil.decode(getStringAttr(attributes, "coords", ""));
            lines.add(line);
        }
    }
}
