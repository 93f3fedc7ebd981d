/*
 * Wraps the server calls that give route lists, single routes, route shapes, stop status, vehicle
 * details and location lookups. Each method builds its URL through AppConfig, passes a parser to a
 * DownloadUtils fetch (inflated or gzip, per endpoint) and returns the field that parser filled.
 * Most methods also store two values from the response in totalMillis and parseMillis, overwriting
 * those from the previous call, and getNetworkTime reports their difference.
 */
package com.weltevio.bustracker.data;

import android.util.SparseArray;

import com.weltevio.bustracker.models.BusInfo;
import com.weltevio.bustracker.models.GeoArea;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.StopCatalog;
import com.weltevio.bustracker.parse.BusParser;
import com.weltevio.bustracker.parse.LocationRouteParser;
import com.weltevio.bustracker.parse.LocationStopParser;
import com.weltevio.bustracker.parse.RouteDetailParser;
import com.weltevio.bustracker.parse.RouteListParser;
import com.weltevio.bustracker.parse.RouteParser;
import com.weltevio.bustracker.parse.ShapeParser;
import com.weltevio.bustracker.parse.StopStatusParser;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BusService {
    /**
     * Public and overwritten by most fetch methods, so after calls that overlap these hold
     * whichever response finished last.
     */
    public long totalMillis = 0;
    public long parseMillis = 0;

    /**
     * Returns totalMillis minus parseMillis as stored by the most recent fetch that recorded them.
     */
    public long getNetworkTime() {
        return totalMillis - parseMillis;
    }

    /**
     * Fetch the complete route definition
     * @return The list of routes
     */
    public SparseArray<Route> fetchRoutes() throws IOException, ParserConfigurationException, SAXException {
        String apiUrl = AppConfig.getMd5Url();

        RouteListParser parser = new RouteListParser();
        // The response's date goes to totalMillis and its lastModified goes to parseMillis.
        DownloadUtils.ResponseInfo resp = DownloadUtils.fetchInflatedXml(parser, apiUrl);
        totalMillis = resp.date;
        parseMillis = resp.lastModified;
        return parser.routes;
    }

    /**
     * Fetch the specific route content
     * @param id The route id
     * @return The route information
     */
    public Route fetchRoute(int id) throws IOException, ParserConfigurationException, SAXException {
        String apiUrl = AppConfig.getRouteUrl(id);

        RouteParser parser = new RouteParser();
        DownloadUtils.ResponseInfo resp = DownloadUtils.fetchInflatedXml(parser, apiUrl);
        totalMillis = resp.date;
        parseMillis = resp.lastModified;
        return parser.route;
    }

    /**
     * 擷取指定路線的幾何資料
     * @param id 路線 ID
     * @return 幾何資料集合
     */
    public List<ShapeParser.ShapeLine> fetchPaths(int id) throws IOException, ParserConfigurationException, SAXException {
        String apiUrl = AppConfig.getLineUrl(id);

        ShapeParser parser = new ShapeParser();
        // The response info is discarded here, so this call leaves totalMillis and parseMillis
        // unchanged.
        DownloadUtils.fetchInflatedXml(parser, apiUrl);
        return parser.lines;
    }

    /**
     * Returns nothing; the results stay in the parser the caller passes in and reads afterwards.
     */
    public void fetchStops(int id, StopStatusParser parser) throws IOException, ParserConfigurationException, SAXException {
        String apiUrl = AppConfig.getRouteApiUrl(id);
        DownloadUtils.ResponseInfo resp = DownloadUtils.fetchInflatedXml(parser, apiUrl);
        totalMillis = resp.date;
        parseMillis = resp.lastModified;
    }

    public BusInfo fetchStopDetail(String id) throws IOException, ParserConfigurationException, SAXException {
        // The id is URL-encoded before it becomes part of the address.
        String apiUrl = AppConfig.getBusApiUrl(CommonUtils.urlEncode(id));

        BusParser parser = new BusParser();
        DownloadUtils.ResponseInfo resp = DownloadUtils.fetchInflatedXml(parser, apiUrl);
        totalMillis = resp.date;
        parseMillis = resp.lastModified;
        return parser.bus;
    }

    public List<GeoArea> fetchNearbyStops(double lat, double lon) throws IOException, ParserConfigurationException, SAXException {
        String apiUrl = AppConfig.getNearbyUrl(cacheKey(lat, lon), lat, lon);

        LocationRouteParser parser = new LocationRouteParser();
        // The location endpoints are read with the gzip variant, not the inflated one used for the
        // route data above.
        DownloadUtils.ResponseInfo resp = DownloadUtils.fetchGzipXml(parser, apiUrl);
        totalMillis = resp.date;
        parseMillis = resp.lastModified;
        return parser.locations;
    }

    public List<GeoArea> fetchStopsByName(String stopName, double lat, double lon) throws IOException, ParserConfigurationException, SAXException {
        String apiUrl = AppConfig.getPassbyUrl(cacheKey(lat, lon), stopName, lat, lon);

        LocationStopParser parser = new LocationStopParser();
        DownloadUtils.ResponseInfo resp = DownloadUtils.fetchGzipXml(parser, apiUrl);
        totalMillis = resp.date;
        parseMillis = resp.lastModified;
        return parser.locations;
    }

    public List<StopCatalog.Destination> fetchVehicles(double lat, double lon, double dlat, double dlon) throws IOException, ParserConfigurationException, SAXException {
        // The key is built from the offset point, lat + dlat and lon + dlon, while the raw values
        // are also passed to the URL.
        String apiUrl = AppConfig.getDirectionsUrl(cacheKey(lat + dlat, lon + dlon), lat, lon, dlat, dlon);

        RouteDetailParser parser = new RouteDetailParser();
        DownloadUtils.ResponseInfo resp = DownloadUtils.fetchGzipXml(parser, apiUrl);
        totalMillis = resp.date;
        parseMillis = resp.lastModified;
        return parser.destinations;
    }

    private long cacheKey(double lat, double lon) {
        // Latitude is rounded to thousandths but longitude to whole degrees, then their product is
        // XORed with the API key; for lat 25.0478 and lon 121.517 the product is 25048 × 122 =
        // 3055856.
        return (Math.round(lat * 1000) * Math.round(lon)) ^ AppConfig.getApiKey();
    }
}
