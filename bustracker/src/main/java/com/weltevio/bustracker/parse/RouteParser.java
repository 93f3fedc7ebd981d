/*
 * SAX handler that builds one Route from a root, r, p, s hierarchy. root supplies an md5 that is
 * stored on the route, and r creates the route. Each p adds a branch to the route, and each s adds
 * a stop to the latest branch. The handler depends on that order: md5 must be read before r, and
 * the route and current branch must exist before p and s.
 */
package com.weltevio.bustracker.parse;

import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.RouteBranch;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class RouteParser extends BaseXmlHandler {

    public Route route;
    private String md5;
    private RouteBranch currentPath;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (qName) {
            case "root":
                // Held until the r element so it can be passed into Route.create; an r with no
                // preceding root gets null.
                md5 = getStringAttr(attributes, "md5", "");
                break;

            case "r":
                route = Route.create(
                        getStringAttr(attributes, "prov", ""),
                        md5,
                        getIntAttr(attributes, "key", -1),
                        getIntAttr(attributes, "id", -1),
                        getStringAttr(attributes, "nm", ""),
                        getStringAttr(attributes, "desc", ""),
                        getStringAttr(attributes, "cate", ""),
                        getIntAttr(attributes, "seq", -1)
                );
                // The route's branch list starts empty here; p elements fill it in document order.
                route.messages = new ArrayList<>();
                break;

            case "p":
                currentPath = RouteBranch.create(
                        route.type,
                        getIntAttr(attributes, "id", -1),
                        getStringAttr(attributes, "nm", "")
                );
                // Each branch gets its own empty stop list for the s elements that follow.
                currentPath.stops = new ArrayList<>();
                route.messages.add(currentPath);
                break;

            case "s":
                // Each stop copies identity fields from the route and branch, so it can be used
                // without walking back to them. Only id, name, seq and coordinates come from the s
                // element.
                Stop stop = Stop.create(
                        route.id,
                        route.type,
                        route.destination,
                        currentPath.direction,
                        currentPath.name,
                        getIntAttr(attributes, "id", -1),
                        getStringAttr(attributes, "nm", ""),
                        getIntAttr(attributes, "seq", -1),
                        getDoubleAttr(attributes, "lon", CommonUtils.defaultValue),
                        getDoubleAttr(attributes, "lat", CommonUtils.defaultValue)
                );
                currentPath.stops.add(stop);
                break;
        }
    }
}
