package com.minonor.stubs.server;

import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: one HTTP call, with the
 * helpers every route uses (path and query values, strict JSON bodies, Bearer user, campaign
 * membership, If-Match, paging, answers, error envelopes and realtime invalidations).
 */
final class Exchange {

    static final ProtocolCodec CODEC = new ProtocolCodec();

    final Request request;
    final Response response;
    final Callback callback;
    final Store store;
    final Realtime realtime;
    final UUID requestId = UuidV7.next();
    Map<String, String> params = Map.of();
    private Fields query;
    private ApiDtos.UserDto user;

    Exchange(Request request, Response response, Callback callback, Store store, Realtime realtime) {
        this.request = request;
        this.response = response;
        this.callback = callback;
        this.store = store;
        this.realtime = realtime;
    }

    /** An API failure answered with the error envelope. */
    static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static Failure fail(int status, String code, String message) {
        return new Failure(status, code, message);
    }

    /** A path value given as a lowercase UUID; anything else names nothing (404). */
    UUID id(String name) {
        String value = params.get(name);
        try {
            UUID id = UUID.fromString(value);
            if (id.toString().equals(value)) {
                return id;
            }
        } catch (IllegalArgumentException ignored) {
            // Falls through to not found.
        }
        throw fail(404, "not_found", "No resource has the id " + value);
    }

    /** A form-decoded query value, or null. */
    String query(String name) {
        if (query == null) {
            query = Request.extractQueryParameters(request, StandardCharsets.UTF_8);
        }
        return query.getValue(name);
    }

    int limit() {
        String value = query("limit");
        try {
            int limit = value == null ? 100 : Integer.parseInt(value);
            if (limit >= 1 && limit <= 100) {
                return limit;
            }
        } catch (NumberFormatException ignored) {
            // Falls through to the validation failure.
        }
        throw fail(400, "validation_failed", "limit must be between 1 and 100");
    }

    /** A v1 page: the cursor is the offset of the next item. */
    <T> ApiDtos.Page<T> page(List<T> all) {
        String cursor = query("cursor");
        int from;
        try {
            from = cursor == null ? 0 : Integer.parseInt(cursor);
        } catch (NumberFormatException exception) {
            throw fail(400, "validation_failed", "cursor is not valid");
        }
        if (from < 0 || from > all.size()) {
            throw fail(400, "validation_failed", "cursor is not valid");
        }
        int to = Math.min(all.size(), from + limit());
        return new ApiDtos.Page<>(List.copyOf(all.subList(from, to)), to < all.size() ? Integer.toString(to) : null);
    }

    /** The last {@code limit} items, for v2 lists fetched once. */
    <T> List<T> latest(List<T> all) {
        return List.copyOf(all.subList(Math.max(0, all.size() - limit()), all.size()));
    }

    <T> T body(Class<T> type) throws ProtocolException {
        try {
            return CODEC.read(Content.Source.asString(request, StandardCharsets.UTF_8), type);
        } catch (IOException exception) {
            throw fail(400, "invalid_request", "The request body could not be read");
        }
    }

    /** The signed-in user from the Bearer token (401 otherwise). */
    ApiDtos.UserDto user() {
        if (user == null) {
            user = store.bearer(request.getHeaders().get(HttpHeader.AUTHORIZATION));
            if (user == null) {
                throw fail(401, "unauthorized", "A valid Bearer access token is required");
            }
        }
        return user;
    }

    /** The caller's active membership in campaign {c}; non-members see no campaign (404). */
    ApiDtos.CampaignMemberDto member() {
        UUID campaignId = id("c");
        ApiDtos.CampaignMemberDto member = store.member(campaignId, user().id());
        if (member == null) {
            throw fail(404, "campaign_not_found", "No campaign " + campaignId + " is visible to you");
        }
        return member;
    }

    /** The caller's membership in an active campaign {c}, holding one of the given roles. */
    ApiDtos.CampaignMemberDto writer(ApiDtos.MemberRoleDto... roles) {
        ApiDtos.CampaignMemberDto member = member();
        if (store.campaigns.get(member.campaignId()).status() == ApiDtos.CampaignStatusDto.ARCHIVED) {
            throw fail(409, "campaign_archived", "An archived campaign is read-only");
        }
        if (!Arrays.asList(roles).contains(member.role())) {
            throw fail(403, "forbidden", "Your campaign role may not do this");
        }
        return member;
    }

    /** Checks {@code If-Match: "v<N>"} when sent: a stale version answers 412 version_conflict. */
    void ifMatch(long currentVersion) {
        String value = request.getHeaders().get(HttpHeader.IF_MATCH);
        if (value != null && !value.equals("\"v" + currentVersion + "\"")) {
            throw fail(412, "version_conflict", "The resource changed; its current version is v" + currentVersion);
        }
    }

    /** Tells every connection of the campaign that a durable resource changed. */
    void changed(UUID campaignId, RealtimeMessages.ResourceType type, UUID resourceId, long version,
            List<String> changedFields) {
        realtime.toCampaign(campaignId, new RealtimeMessages.ResourceInvalidated(UuidV7.next(), type, resourceId,
                version, changedFields, user().id(), requestId, Instant.now()));
    }

    void send(Object dto) throws ProtocolException {
        send(200, dto);
    }

    void send(int status, Object dto) throws ProtocolException {
        write(response, callback, status, CODEC.write(dto));
    }

    void noContent() {
        response.setStatus(204);
        callback.succeeded();
    }

    void error(int status, String code, String message) {
        error(response, callback, status, code, message, requestId);
    }

    static void error(Response response, Callback callback, int status, String code, String message, UUID requestId) {
        try {
            write(response, callback, status, CODEC.write(new ApiDtos.ErrorEnvelope(
                    new ApiDtos.ErrorBody(code, message, null), requestId)));
        } catch (ProtocolException exception) {
            callback.failed(exception);
        }
    }

    private static void write(Response response, Callback callback, int status, String json) {
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        response.write(true, ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8)), callback);
    }
}
