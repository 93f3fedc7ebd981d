/*
 * The server stand-in for the bus app (com.quatador.mobile.client.android.abu.bus; see
 * TransitServer): the hosts it fetches from, each answered by a handler group from BusData. The app's
 * setting bus.update.base points its bus data server at base() + "/update.bus.example", and
 * bus.api.base its API server (estimates) at base() + "/api.bus.example".
 */
package transit.server;

public final class BusAppServer {
    private BusAppServer() {
    }

    public static TransitServer create() {
        BusData data = BusData.load();
        TransitServer server = new TransitServer();
        BusAppDataHandlers.register(server, data);
        BusAppApiHandlers.register(server, data);
        BusAppTrackerHandlers.register(server, data);
        return server;
    }
}
