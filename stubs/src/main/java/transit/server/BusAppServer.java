/*
 * The server stand-in for the bus app (com.quatador.mobile.client.android.abu.bus; see
 * TransitServer): the hosts it fetches from, each answered by a handler group from BusData. The app's
 * setting bus.update.base points its bus data server at base() + "/update.bus.example"; the libraries
 * get theirs as their own handler files say.
 */
package transit.server;

public final class BusAppServer {
    private BusAppServer() {
    }

    public static TransitServer create() {
        BusData data = BusData.load();
        TransitServer server = new TransitServer();
        BusAppDataHandlers.register(server, data);
        CrashHandlers.register(server);
        LoginHandlers.register(server);
        return server;
    }
}
