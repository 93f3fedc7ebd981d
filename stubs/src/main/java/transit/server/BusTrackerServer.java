/*
 * The bus server stand-in for the bustracker app (see TransitServer): the hosts it fetches from,
 * files.transit.example, busserver.transit.example, busapi.transit.example and the others it
 * names, each answered by a handler below from BusData and the other data this stand-in holds.
 */
package transit.server;

public final class BusTrackerServer {
    private BusTrackerServer() {
    }

    public static TransitServer create() {
        BusData data = BusData.load();
        TransitServer server = new TransitServer();
        // One line per handler group; each group registers its own hosts and paths.
        EstimateHandlers.register(server, data);
        TripHandlers.register(server, data);
        TrainHandlers.register(server, data);
        GoogleHandlers.register(server, data);
        BusHandlers.register(server, data);
        LineHandlers.register(server, data);
        UpdateHandlers.register(server, data);
        MetroHandlers.register(server, data);
        PriceHandlers.register(server, data);
        BikeHandlers.register(server, data);
        RouteInfoHandlers.register(server, data);
        NearbyHandlers.register(server, data);
        return server;
    }
}
