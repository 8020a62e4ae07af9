package com.minonor.stubs.server;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.nio.file.Path;
import java.time.Duration;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it. An in-memory HTTP/1.1 and
 * WebSocket server on 127.0.0.1 speaking the client's API with the protocol's own records; the
 * README's "Stand-in MinoNor server" section says how to start and use it. Arguments: port,
 * development bootstrap secret (at least 16 characters), optionally a PKCS12 keystore (password
 * {@value #KEYSTORE_PASSWORD}) for TLS on 127.0.0.1:443, where the production sign-in reaches it,
 * and the display name of the production user that sign-in approves (default
 * {@value #PRODUCTION_USER}). Each API area registers its routes from its own class.
 */
public final class StandInServer {

    public static final String KEYSTORE_PASSWORD = "minonor-stand-in";
    public static final String PRODUCTION_USER = "Dara Quill";

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 4 || args[1].length() < 16) {
            System.err.println("usage: StandInServer <port> <bootstrap secret of at least 16 characters>"
                    + " [<TLS keystore.p12> [<production user>]]");
            System.exit(2);
        }
        Server server = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? Path.of(args[2]) : null,
                args.length > 3 ? args[3] : PRODUCTION_USER);
        System.out.println("MinoNor stand-in server on " + server.getURI());
        server.join();
    }

    /** Starts the stand-in on 127.0.0.1 at the port (0 picks a free one); tests start it this way. */
    public static Server start(int port, String secret) throws Exception {
        return start(port, secret, null, PRODUCTION_USER);
    }

    /** Starts the stand-in; with a keystore it also serves TLS on 127.0.0.1:443. */
    public static Server start(int port, String secret, Path keystore, String productionUser) throws Exception {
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
        store.auth = AuthRoutes.register(router, productionUser);
        GovernanceRoutes.register(router);
        WorldRoutes.register(router);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        if (keystore != null) {
            SslContextFactory.Server tls = new SslContextFactory.Server();
            tls.setKeyStorePath(keystore.toString());
            tls.setKeyStorePassword(KEYSTORE_PASSWORD);
            HttpConfiguration https = new HttpConfiguration();
            https.addCustomizer(new SecureRequestCustomizer());
            ServerConnector secure = new ServerConnector(server, tls, new HttpConnectionFactory(https));
            secure.setHost("127.0.0.1");
            secure.setPort(443);
            server.addConnector(secure);
        }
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
