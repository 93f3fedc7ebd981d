/*
 * SAX handler that builds a list of regions, each holding the line elements that follow it. Every
 * attr element adds a key and value to the most recent line's extras. currentRegion and
 * currentLine carry the parent between calls, so a line must follow a region and an attr must
 * follow a line.
 */
package com.weltevio.bustracker.parse;

import com.weltevio.bustracker.models.RouteCollection;
import com.weltevio.bustracker.models.RouteRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.xml.sax.Attributes;

public class RegionParser extends BaseXmlHandler {

    public List<RouteCollection> regions;

    @Override
    public void startDocument() {
        this.regions = new ArrayList<>();
    }

    private RouteCollection currentRegion;
    private RouteRecord currentLine;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("region")) {
            RouteCollection region = new RouteCollection();
            region.id = getStringAttr(attributes, "id", "");
            region.name = getStringAttr(attributes, "nm", "");
            region.routes = new ArrayList<>();
            regions.add(region);
            currentRegion = region;
        } else if (qName.equals("line")) {
            RouteRecord line = new RouteRecord();
            line.id = getStringAttr(attributes, "id", "");
            line.name = getStringAttr(attributes, "nm", "");
            line.description = getStringAttr(attributes, "desc", "");
            // ct is a comma-separated list: "12,15,20" gives three entries. A missing ct gives a
            // one-element array holding an empty string.
            line.stopIds = getStringAttr(attributes, "ct", "").split(",");
            // LinkedHashMap keeps attr pairs in document order; a repeated key keeps its first
            // position but takes the last value.
            line.extras = new LinkedHashMap<>();
            // A missing rk leaves count at -1.
            line.count = getIntAttr(attributes, "rk", -1);
            line.origin = getStringAttr(attributes, "ticket", "");
            line.destination = getStringAttr(attributes, "time", "");
            line.version = getStringAttr(attributes, "web", "");
            currentRegion.routes.add(line);
            currentLine = line;
        } else if (qName.equals("attr")) {
            String key = getStringAttr(attributes, "key", "");
            String value = getStringAttr(attributes, "value", "");
            currentLine.extras.put(key, value);
        }
    }
}
