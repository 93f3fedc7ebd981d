/*
 * The server stand-in for the bus app (com.quatador.mobile.client.android.abu.bus; see
 * TransitServer): the hosts it fetches from, each answered by a handler group from BusData. The app's
 * setting bus.update.base points its bus data server at base() + "/update.bus.example", and
 * bus.api.base its API server (estimates; places; trains, metro, bikes, trip lines) at
 * base() + "/api.bus.example"; the libraries get theirs as their own handler files say.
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
        BusAppPlaceHandlers.register(server, data);
        BusAppTransitHandlers.register(server, data);
        CrashHandlers.register(server);
        PushHandlers.register(server);
        PrivacyHandlers.register(server);
        ConfigHandlers.register(server);
        BusAppTrackerHandlers.register(server, data);
        AdHandlers.register(server);
        PodcastHandlers.register(server);
        LoginHandlers.register(server);
        LoyaltyHandlers.register(server);
        AnalyticsHandlers.register(server);
        return server;
    }
}
