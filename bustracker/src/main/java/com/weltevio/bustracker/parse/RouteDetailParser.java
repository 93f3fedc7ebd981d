/*
 * SAX handler that builds a three-level tree. Each des element becomes a destination, each dep a
 * station under the latest destination, and each option an entry under the latest station. A stop
 * element fills the stop of the latest option and is ignored until an option has been seen. The
 * current* fields carry each level's parent across calls, so elements must arrive in that order.
 * startDocument resets only the top-level list.
 */
package com.weltevio.bustracker.parse;

import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.models.StopCatalog;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class RouteDetailParser extends BaseXmlHandler {

    public List<StopCatalog.Destination> destinations;

    @Override
    public void startDocument() {
        this.destinations = new ArrayList<>();
    }

    private StopCatalog.Destination currentDestination;
    private StopCatalog.Station currentDeparture;
    private StopCatalog.StopEntry currentOption;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (qName) {
            case "des":
                StopCatalog.Destination destination = new StopCatalog.Destination();
                destination.name = getStringAttr(attributes, "name", "");
                destination.longitude = getDoubleAttr(attributes, "lon", CommonUtils.defaultValue);
                destination.latitude = getDoubleAttr(attributes, "lat", CommonUtils.defaultValue);
                destination.stations = new ArrayList<>();
                currentDestination = destination;
                destinations.add(currentDestination);
                break;

            case "dep":
                StopCatalog.Station departure = new StopCatalog.Station();
                departure.name = getStringAttr(attributes, "name", "");
                departure.latitude = getDoubleAttr(attributes, "lon", CommonUtils.defaultValue);
                departure.longitude = getDoubleAttr(attributes, "lat", CommonUtils.defaultValue);
                departure.entries = new ArrayList<>();
                currentDeparture = departure;
                currentDestination.stations.add(currentDeparture);
                break;

            case "option":
                StopCatalog.StopEntry option = new StopCatalog.StopEntry();
                // The span attribute becomes the entry position, or -1 when it is absent.
                option.position = getIntAttr(attributes, "span", -1);
                currentOption = option;
                currentDeparture.entries.add(currentOption);
                break;

            case "stop":
                // Only the option is checked: a stop before any option is dropped instead of
                // failing.
                if (currentOption != null) {
                    // The stop takes its position from the current station and a sequence of 0.
                    // The stop element itself supplies only identity and names.
                    Stop stop = Stop.create(
                            getStringAttr(attributes, "provider", ""),
                            getIntAttr(attributes, "routeKey", -1),
                            getStringAttr(attributes, "routeName", ""),
                            getIntAttr(attributes, "pathId", -1),
                            getStringAttr(attributes, "pathName", ""),
                            getIntAttr(attributes, "stopId", -1),
                            getStringAttr(attributes, "stopName", ""),
                            0,
                            currentDeparture.latitude,
                            currentDeparture.longitude);
                    // A later stop under the same option replaces the earlier one.
                    currentOption.stop = stop;
                }
                break;
        }
    }
}
