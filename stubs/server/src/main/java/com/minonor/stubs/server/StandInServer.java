package com.minonor.stubs.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.time.Duration;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it. An in-memory HTTP/1.1 and
 * WebSocket server on 127.0.0.1 speaking the API of /work/shared/server-api.md with the
 * protocol's own records. Arguments: port, development bootstrap secret (at least 16 characters).
 * Each API area registers its routes from its own class.
 */
public final class StandInServer {

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || args[1].length() < 16) {
            System.err.println("usage: StandInServer <port> <bootstrap secret of at least 16 characters>");
            System.exit(2);
        }
        Server server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("MinoNor stand-in server on " + server.getURI());
        server.join();
    }

    /** Starts the stand-in on 127.0.0.1 at the port (0 picks a free one); tests start it this way. */
    public static Server start(int port, String secret) throws Exception {
        Store store = new Store(secret);
        Realtime realtime = new Realtime(store);
        Router router = new Router(store, realtime);
        DevAuthRoutes.register(router);
        MeRoutes.register(router);
        CampaignRoutes.register(router);
        WorkspaceRoutes.register(router);
        LiveRoutes.register(router);
        CommunityRoutes.register(router);
        SocialRoutes.register(router);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        WebSocketUpgradeHandler sockets = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ofSeconds(60));
            container.addMapping("^/api/v1/campaigns/[^/]+/realtime$", realtime::campaignSocket);
            container.addMapping("/api/v2/me/social/realtime", realtime::socialSocket);
        });
        sockets.setHandler(router);
        server.setHandler(sockets);
        server.start();
        return server;
    }
}
