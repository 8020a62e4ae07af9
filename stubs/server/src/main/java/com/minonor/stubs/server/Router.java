package com.minonor.stubs.server;

import com.minonor.protocol.ProtocolException;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: routes a method and a path
 * template such as {@code /api/v1/campaigns/{c}} to a handler, one request at a time under the
 * store's lock, and turns failures into the protocol's error envelope.
 */
final class Router extends Handler.Abstract {

    /** One API call; reads and answers through the exchange. */
    interface Route {
        void handle(Exchange exchange) throws Exception;
    }

    private record Entry(String method, String[] segments, Route route) {
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Store store;
    private final Realtime realtime;

    Router(Store store, Realtime realtime) {
        this.store = store;
        this.realtime = realtime;
    }

    void add(String method, String template, Route route) {
        entries.add(new Entry(method, template.split("/"), route));
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        Exchange exchange = new Exchange(request, response, callback, store, realtime);
        String[] path = request.getHttpURI().getPath().split("/");
        boolean pathFound = false;
        try {
            for (Entry entry : entries) {
                Map<String, String> params = match(entry.segments(), path);
                if (params == null) {
                    continue;
                }
                pathFound = true;
                if (entry.method().equals(request.getMethod())) {
                    exchange.params = params;
                    synchronized (store) {
                        entry.route().handle(exchange);
                    }
                    return true;
                }
            }
            throw pathFound
                    ? Exchange.fail(405, "method_not_allowed", "This method is not allowed here")
                    : Exchange.fail(404, "not_found", "No such API path");
        } catch (Exchange.Failure failure) {
            exchange.error(failure.status, failure.code, failure.getMessage());
        } catch (ProtocolException | IllegalArgumentException exception) {
            Throwable cause = exception;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            String message = cause.getMessage() == null ? "Invalid request" : cause.getMessage();
            exchange.error(400, "validation_failed", message.substring(0, Math.min(1000, message.length())));
        } catch (Exception exception) {
            exception.printStackTrace();
            exchange.error(500, "internal_error", "The stand-in server failed: " + exception);
        }
        return true;
    }

    private static Map<String, String> match(String[] template, String[] path) {
        if (template.length != path.length) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < template.length; i++) {
            if (template[i].startsWith("{")) {
                params.put(template[i].substring(1, template[i].length() - 1), path[i]);
            } else if (!template[i].equals(path[i])) {
                return null;
            }
        }
        return params;
    }
}
