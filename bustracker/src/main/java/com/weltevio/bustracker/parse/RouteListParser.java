/*
 * SAX handler that collects every r element into a SparseArray keyed by its key attribute,
 * recreated at each document start.
 */
package com.weltevio.bustracker.parse;

import android.util.SparseArray;

import com.weltevio.bustracker.models.Route;

import org.xml.sax.Attributes;

public class RouteListParser extends BaseXmlHandler {

    public SparseArray<Route> routes;

    @Override
    public void startDocument() {
        this.routes = new SparseArray<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("r")) {
            String provider = getStringAttr(attributes, "provider", "");
            String md5 = getStringAttr(attributes, "md5", "");
            int key = getIntAttr(attributes, "key", -1);
            String name = getStringAttr(attributes, "name", "");
            // Duplicate keys overwrite, so the last r with a given key is kept; a route missing
            // its key is filed under -1.
            this.routes.put(key, Route.create(provider, md5, key, 0, name, "", "", 0));
        }
    }
}
