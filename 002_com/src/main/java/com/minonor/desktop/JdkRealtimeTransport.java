/*
 * Opens campaign and social realtime WebSockets with the session's bearer token and client
 * identification headers. One inner Socket object is both the returned connection and the JDK
 * listener. It joins text fragments, decodes each complete frame, moves from CONNECTING to
 * CONNECTED on the first ready message that carries a positive heartbeat interval, and then sends
 * heartbeats on that interval. Once the state reaches DISCONNECTED or ACCESS_REVOKED it stays
 * there, and the listener hears about the change only once.
 */
package com.minonor.desktop;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * Campaign and social realtime sockets over the JDK WebSocket client.
 */
public final class JdkRealtimeTransport implements RealtimeTransport {
	/**
	 * Covers the WebSocket opening handshake; the client's own 10-second limit covers the TCP
	 * connect.
	 */
	private static final Duration HANDSHAKE_TIMEOUT = Duration.ofSeconds(20);
	private final HttpClient client;
	private final ProtocolCodec codec;

	public JdkRealtimeTransport() {
		this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
		this.codec = new ProtocolCodec();
	}

	@Override
	public CompletableFuture<Connection> connect(
			ServerProfile profile,
			AuthSession session,
			UUID sessionId,
			Listener listener) {
		// The campaign socket is scoped to one session id; the social socket below uses the v2 API
		// and needs no id.
		return open(profile.api("/campaigns/" + sessionId + "/realtime"), session, listener);
	}

	@Override
	public CompletableFuture<Connection> connectSocial(
			ServerProfile profile,
			AuthSession session,
			Listener listener) {
		return open(profile.apiV2("/me/social/realtime"), session, listener);
	}

	private CompletableFuture<Connection> open(URI uri, AuthSession session, Listener listener) {
		Socket socket = new Socket(Objects.requireNonNull(listener, "listener"));
		// CONNECTING is reported before the handshake starts, even if it later fails.
		listener.onStateChanged(ConnectionState.CONNECTING, "Connecting to realtime updates…");
		String scheme = "https".equalsIgnoreCase(uri.getScheme()) ? "wss" : "ws";
		return client.newWebSocketBuilder()
				.connectTimeout(HANDSHAKE_TIMEOUT)
				.header("Authorization", "Bearer " + session.bearerToken())
				.header("X-MinoNor-Client-Platform", "windows")
				.header("X-MinoNor-Client-Version", ClientBuildInfo.VERSION)
				.buildAsync(URI.create(scheme + uri.toString().substring(uri.getScheme().length())), socket)
				.thenApply(webSocket -> {
					// Also set here because onOpen may not have run yet when the caller gets the
					// connection.
					socket.webSocket = webSocket;
					return socket;
				});
	}

	private final class Socket implements Connection, WebSocket.Listener {
		private final Listener listener;
		/**
		 * Holds the fragments of the current text message until the fragment marked last arrives.
		 */
		private final StringBuilder text = new StringBuilder();
		private volatile WebSocket webSocket;
		private volatile ConnectionState state = ConnectionState.CONNECTING;
		/**
		 * Tail of the send chain; it is only read and replaced while holding the socket's lock.
		 */
		private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

		private Socket(Listener listener) {
			this.listener = listener;
		}

		@Override
		public CompletableFuture<Void> send(RealtimeMessages.ClientMessage message) {
			String frame;
			try {
				frame = codec.writeClientMessage(message);
			} catch (ProtocolException ex) {
				return CompletableFuture.failedFuture(ex);
			}
			// The JDK socket allows one outstanding text send, so sends run one after another.
			synchronized (this) {
				// handle drops the previous send's failure, so one failed send does not fail every
				// send queued after it.
				CompletableFuture<Void> sent = sending.handle((ignored, error) -> null)
						.thenCompose(ignored -> webSocket.sendText(frame, true))
						.thenApply(ignored -> null);
				sending = sent;
				return sent;
			}
		}

		@Override
		public ConnectionState state() {
			return state;
		}

		@Override
		public synchronized void close() {
			// Setting DISCONNECTED first makes finish ignore the close that follows, so a local
			// close does not notify the listener.
			state = ConnectionState.DISCONNECTED;
			webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
		}

		@Override
		public void onOpen(WebSocket webSocket) {
			this.webSocket = webSocket;
			// One message is requested at a time; each onText requests the next.
			webSocket.request(1);
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				String frame = text.toString();
				// Cleared before decoding, so the next message starts empty even if this one
				// fails.
				text.setLength(0);
				try {
					receive(codec.readServerMessage(frame));
				} catch (ProtocolException ex) {
					// A frame that cannot be decoded ends the connection rather than being
					// skipped.
					webSocket.abort();
					finish(ConnectionState.DISCONNECTED, "Realtime update could not be read.");
					return null;
				}
			}
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			// Close codes 4401 and 4403 mean access was revoked. Example: 4403 with reason
			// "removed" reports "Realtime updates closed (4403: removed)."
			finish(statusCode == 4401 || statusCode == 4403
					? ConnectionState.ACCESS_REVOKED
					: ConnectionState.DISCONNECTED,
					"Realtime updates closed (" + statusCode + (reason.isEmpty() ? "" : ": " + reason) + ").");
			return null;
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			finish(ConnectionState.DISCONNECTED, "Realtime updates disconnected: " + error.getMessage());
		}

		private void receive(RealtimeMessages.ServerMessage message) {
			// Only the two ready messages carry an interval; any other message gives 0 and never
			// triggers the switch to CONNECTED.
			int heartbeatSeconds = message instanceof RealtimeMessages.SessionReady campaign
					? campaign.heartbeatIntervalSeconds()
					: message instanceof RealtimeMessages.SocialReady social ? social.heartbeatIntervalSeconds() : 0;
			// ready() succeeds only once, so a repeated ready message does not start a second
			// heartbeat loop.
			if (heartbeatSeconds > 0 && ready()) {
				listener.onStateChanged(ConnectionState.CONNECTED, "Realtime updates connected.");
				heartbeat(heartbeatSeconds);
			}
			// Every message, including the ready message, is passed on after any state change.
			listener.onMessage(message);
		}

		private synchronized boolean ready() {
			if (state != ConnectionState.CONNECTING) {
				return false;
			}
			state = ConnectionState.CONNECTED;
			return true;
		}

		private void heartbeat(int seconds) {
			// Each run schedules the next one, and the chain stops at the first tick after the
			// state leaves CONNECTED.
			CompletableFuture.delayedExecutor(seconds, TimeUnit.SECONDS).execute(() -> {
				if (state == ConnectionState.CONNECTED) {
					send(new RealtimeMessages.SessionHeartbeat(UuidV7.next(), Instant.now()));
					heartbeat(seconds);
				}
			});
		}

		/**
		 * The state check and update happen under the lock, but the listener is called outside it.
		 */
		private void finish(ConnectionState next, String detail) {
			synchronized (this) {
				if (state == ConnectionState.DISCONNECTED || state == ConnectionState.ACCESS_REVOKED) {
					return;
				}
				state = next;
			}
			listener.onStateChanged(next, detail);
		}
	}
}
