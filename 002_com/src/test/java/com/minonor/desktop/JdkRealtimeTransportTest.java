package com.minonor.desktop;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.domain.User;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketCreator;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.WebSocketHandshakeException;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JdkRealtimeTransportTest {
	private final ProtocolCodec codec = new ProtocolCodec();
	/**
	 * One queue for both sides, so its order is the order the test asserts: states and server
	 * messages from the listener, decoded client frames, parse errors and send failures from
	 * Endpoint.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private final UUID campaignId = UuidV7.next();
	private final User user = new User(UuidV7.next(), "Ada");
	private final Server server = new Server();
	private final RealtimeTransport.Listener listener = new RealtimeTransport.Listener() {
		@Override
		public void onMessage(RealtimeMessages.ServerMessage message) {
			events.add(message);
		}

		@Override
		public void onStateChanged(RealtimeTransport.ConnectionState state, String detail) {
			events.add(state);
		}
	};
	private ServerProfile profile;

	@BeforeEach
	void startServer() throws Exception {
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebSocketCreator creator = (request, response, callback) -> {
			// session("good") gets through; any other token, such as "expired", is refused before
			// an endpoint exists.
			if (!"Bearer good".equals(request.getHeaders().get("Authorization"))) {
				Response.writeError(request, response, callback, 401);
				// Returning null after writing the error declines the upgrade.
				return null;
			}
			return new Endpoint();
		};
		server.setHandler(WebSocketUpgradeHandler.from(server, container -> {
			container.addMapping("/api/v1/campaigns/" + campaignId + "/realtime", creator);
			container.addMapping("/api/v2/me/social/realtime", creator);
		}));
		server.start();
		// The port is read after start because the connector is given no fixed port.
		profile = new ServerProfile(URI.create("http://127.0.0.1:" + connector.getLocalPort()), true);
	}

	@AfterEach
	void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void campaignSocketExchangesFramesUntilAccessIsRevoked() throws Exception {
		RealtimeTransport.Connection connection = new JdkRealtimeTransport()
				.connect(profile, session("good"), campaignId, listener).get(10, TimeUnit.SECONDS);
		// The expected order is CONNECTING, then CONNECTED, then the SessionReady that Endpoint
		// sends on open.
		assertEquals(RealtimeTransport.ConnectionState.CONNECTING, next());
		assertEquals(RealtimeTransport.ConnectionState.CONNECTED, next());
		assertInstanceOf(RealtimeMessages.SessionReady.class, next());
		assertEquals(RealtimeTransport.ConnectionState.CONNECTED, connection.state());

		RealtimeMessages.DirectTyping typing = new RealtimeMessages.DirectTyping(UuidV7.next(), UuidV7.next(), true);
		connection.send(typing).get(10, TimeUnit.SECONDS);
		// Endpoint decodes the frame it received and queues it, so equality shows the frame
		// crossed the wire unchanged.
		assertEquals(typing, next());
		// The server answers with a fragmented invalidation, then closes with 4403.
		assertInstanceOf(RealtimeMessages.ResourceInvalidated.class, next());
		// The 4403 close from Endpoint is reported as ACCESS_REVOKED, both to the listener and as
		// the connection's state.
		assertEquals(RealtimeTransport.ConnectionState.ACCESS_REVOKED, next());
		assertEquals(RealtimeTransport.ConnectionState.ACCESS_REVOKED, connection.state());
	}

	@Test
	void refusedUpgradeFailsWithTheHandshakeStatus() {
		// The social path goes through the same creator, so the expired token fails the handshake
		// and the future completes exceptionally.
		ExecutionException refused = assertThrows(ExecutionException.class, () -> new JdkRealtimeTransport()
				.connectSocial(profile, session("expired"), listener).get(10, TimeUnit.SECONDS));
		assertEquals(401, assertInstanceOf(WebSocketHandshakeException.class, refused.getCause())
				.getResponse().statusCode());
	}

	private AuthSession session(String token) {
		return new AuthSession(token, user, Instant.now().plusSeconds(900));
	}

	private Object next() throws InterruptedException {
		// Returns null after 10 seconds with no event, which then fails the assertion that called
		// it.
		return events.poll(10, TimeUnit.SECONDS);
	}

	private String frame(RealtimeMessages.ServerMessage message) {
		// Wraps the checked ProtocolException so frame() can be called from the endpoint
		// callbacks.
		try {
			return codec.write(message);
		} catch (ProtocolException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// Jetty only instantiates public endpoint classes.
	public final class Endpoint implements Session.Listener.AutoDemanding {
		/**
		 * Kept from onWebSocketOpen so onWebSocketText can reply and later close.
		 */
		private Session session;

		@Override
		public void onWebSocketOpen(Session session) {
			this.session = session;
			session.sendText(frame(new RealtimeMessages.SessionReady(
					"1", UuidV7.next(), campaignId, user.id(), 20, 60)), Callback.NOOP);
		}

		@Override
		public void onWebSocketText(String text) {
			try {
				// A frame that fails to parse is queued as the exception, so the test sees it in
				// place of the expected message.
				events.add(codec.readClientMessage(text));
			} catch (ProtocolException ex) {
				events.add(ex);
			}
			String invalidated = frame(new RealtimeMessages.ResourceInvalidated(UuidV7.next(),
					RealtimeMessages.ResourceType.CHAPTER, UuidV7.next(), 2, List.of("title"), user.id(),
					UuidV7.next(), Instant.now()));
			// Splits the frame in two, for example 301 characters into 150 and 151, to check that
			// the client joins fragments.
			int half = invalidated.length() / 2;
			// Each step starts only in the previous send's success callback: first half, final
			// half, then the 4403 close. Any failure is queued as an event.
			session.sendPartialText(invalidated.substring(0, half), false, Callback.from(
					() -> session.sendPartialText(invalidated.substring(half), true, Callback.from(
							() -> session.close(4403, "member removed", Callback.NOOP), events::add)),
					events::add));
		}
	}
}
