/*
 * Client-side HTTP adapter that maps the desktop app's transport interfaces onto JSON calls
 * against a server's v1 and v2 APIs, sharing one java.net.http client and one protocol codec. Most
 * public methods check their arguments and build a request through base, authenticated,
 * authenticatedV2 or one of the json* builders, which add the bearer token, client headers, an
 * If-Match version and a JSON body. They then hand the request to dto, send or noContent, which
 * turn any non-2xx status into a TransportException and decode the body. Paged v1 lists are walked
 * to the end by following cursors, and the walk stops on a repeated cursor. Downloads stream to a
 * file under a byte cap and delete it on failure. Secrets arrive as char arrays, and consume turns
 * each into a String and zeroes the array before the request is built.
 */
package com.minonor.desktop;

import com.fasterxml.jackson.core.type.TypeReference;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.CampaignGovernance;
import com.minonor.client.core.CampaignGovernanceTransport;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.TransportException;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.development.auth.DevelopmentAuthDtos;
import com.minonor.development.auth.DevelopmentAuthTransport;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.AuthDtos;
import com.minonor.protocol.LifecycleDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.WorkspaceDtos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

/**
 * One instance serves all five transport roles, and its only state is the final client and codec,
 * so calls share nothing else between them.
 */
public final class JdkDurableTransport implements
		DurableTransport,
		DevelopmentAuthTransport,
		ProductionAuthTransport,
		CampaignGovernanceTransport,
		WorkspaceTransport {
	/**
	 * Set on every request built by base, authenticatedV2 and the public community call. Transfers
	 * and downloads call timeout() again on their builders, and that later call replaces this
	 * value.
	 */
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
	/**
	 * Content-Type values accepted from downloadAudio responses, compared after any parameters are
	 * cut off and the value is lowercased.
	 */
	private static final Set<String> AUDIO_CONTENT_TYPES = Set.of(
			"audio/mpeg",
			"audio/ogg",
			"audio/wav");
	/**
	 * Content-Type values accepted from downloadImage responses, matched after the same
	 * normalization as the audio set.
	 */
	private static final Set<String> IMAGE_CONTENT_TYPES = Set.of(
			"image/png",
			"image/jpeg",
			"image/webp");
	/**
	 * Media, PDF and plain or markdown text types allowed for private attachments.
	 * downloadDirectAttachment joins this set into its Accept header, in whatever order Set.of
	 * iterates, and the response type must match one entry.
	 */
	private static final Set<String> DIRECT_ATTACHMENT_CONTENT_TYPES = Set.of(
			"image/png",
			"image/jpeg",
			"image/webp",
			"audio/mpeg",
			"audio/ogg",
			"audio/wav",
			"application/pdf",
			"text/plain",
			"text/markdown");
	/**
	 * Every request in this class goes through this client.
	 */
	private final HttpClient client;
	/**
	 * Encodes request bodies in write and decodes responses and error envelopes; write and read
	 * wrap its ProtocolException in a CompletionException.
	 */
	private final ProtocolCodec codec;

	/**
	 * Connection attempts give up after 10 seconds, while each request's whole exchange is capped
	 * separately by REQUEST_TIMEOUT.
	 */
	public JdkDurableTransport() {
		this(HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(), new ProtocolCodec());
	}

	/**
	 * Package-private so code in this package can supply its own client and codec; both must be
	 * non-null.
	 */
	JdkDurableTransport(HttpClient client, ProtocolCodec codec) {
		this.client = Objects.requireNonNull(client, "client");
		this.codec = Objects.requireNonNull(codec, "codec");
	}

	@Override
	public CompletableFuture<List<User>> listDevelopmentUsers(ServerProfile profile, char[] bootstrapSecret) {
		// The secret becomes a String and the caller's array is zeroed before any request goes
		// out, so the array cannot be reused after this call. That same String goes into the
		// header of every page request.
		return nextDevelopmentUserPage(profile, consume(bootstrapSecret), null, new ArrayList<>(), new HashSet<>())
				.thenApply(list -> list.stream().map(ApiDtos.UserDto::toDomain).toList());
	}

	@Override
	public CompletableFuture<AuthSession> createDevelopmentSession(
			ServerProfile profile,
			User user,
			char[] bootstrapSecret) {
		// The token request carries the user's id and the consumed secret, with no bearer header
		// because the session is null. Expiry is counted from the moment the response is handled:
		// an expiresIn of 3600 gives an AuthSession that expires one hour later.
		return send(jsonRequest(
				profile,
				"/dev/token",
				null,
				"POST",
				new DevelopmentAuthDtos.DevTokenRequest(user.id(), consume(bootstrapSecret)),
				0),
				body -> read(body, DevelopmentAuthDtos.DevTokenResponse.class))
				.thenApply(response -> new AuthSession(
						response.accessToken(),
						user,
						Instant.now().plusSeconds(response.expiresIn())));
	}

	@Override
	public CompletableFuture<List<Campaign>> listCampaigns(ServerProfile profile, AuthSession session) {
		// Fetches every campaign page, 100 at a time, before mapping them; one failing page fails
		// the whole list, and no partial result is returned.
		return pages(profile, session, "/campaigns", new TypeReference<ApiDtos.Page<ApiDtos.CampaignDto>>() {})
				.thenApply(list -> list.stream().map(ApiDtos.CampaignDto::toDomain).toList());
	}

	@Override
	public CompletableFuture<Campaign> createCampaign(
			ServerProfile profile,
			AuthSession session,
			ApiDtos.CreateCampaignRequest request) {
		// A version of 0 makes jsonRequest leave out If-Match, so the create carries no version
		// condition.
		return dto(jsonRequest(profile, "/campaigns", session, "POST", request, 0), ApiDtos.CampaignDto.class)
				.thenApply(ApiDtos.CampaignDto::toDomain);
	}

	@Override
	public CompletableFuture<Campaign> getCampaign(ServerProfile profile, AuthSession session, UUID campaignId) {
		// Plain v1 GET with the session's bearer token; an error status becomes a
		// TransportException inside the future.
		return dto(authenticated(profile, "/campaigns/" + campaignId, session).GET().build(),
				ApiDtos.CampaignDto.class).thenApply(ApiDtos.CampaignDto::toDomain);
	}

	@Override
	public CompletableFuture<Campaign> updateCampaign(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			long expectedVersion,
			ApiDtos.PatchCampaignRequest request) {
		// expectedVersion becomes an If-Match value such as "v3" only when it is above 0; passing
		// 0 sends the patch without any version header.
		return dto(jsonRequest(profile, "/campaigns/" + campaignId, session, "PATCH", request, expectedVersion),
				ApiDtos.CampaignDto.class).thenApply(ApiDtos.CampaignDto::toDomain);
	}

	@Override
	public CompletableFuture<List<CampaignMember>> listMembers(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId) {
		// The member path must carry no query string, because nextPage adds ?limit=100 itself.
		return pages(profile, session, "/campaigns/" + campaignId + "/members",
				new TypeReference<ApiDtos.Page<ApiDtos.CampaignMemberDto>>() {})
				.thenApply(list -> list.stream().map(ApiDtos.CampaignMemberDto::toDomain).toList());
	}

	@Override
	public CompletableFuture<CampaignMember> addMember(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			ApiDtos.AddMemberRequest request) {
		return dto(jsonRequest(profile, "/campaigns/" + campaignId + "/members", session, "POST", request, 0),
				ApiDtos.CampaignMemberDto.class).thenApply(ApiDtos.CampaignMemberDto::toDomain);
	}

	@Override
	public CompletableFuture<CampaignMember> updateMember(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID memberId,
			long expectedVersion,
			ApiDtos.ChangeMemberRoleRequest request) {
		return dto(jsonRequest(profile, "/campaigns/" + campaignId + "/members/" + memberId, session, "PATCH",
				request, expectedVersion), ApiDtos.CampaignMemberDto.class).thenApply(ApiDtos.CampaignMemberDto::toDomain);
	}

	@Override
	public CompletableFuture<Void> removeMember(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID memberId,
			long expectedVersion) {
		// The DELETE has no body and carries If-Match only for a positive version. Any 2xx counts
		// as success and the response body is ignored.
		return noContent(jsonRequest(profile, "/campaigns/" + campaignId + "/members/" + memberId, session,
				"DELETE", null, expectedVersion));
	}

	@Override
	public CompletableFuture<List<CampaignCharacter>> listCharacters(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId) {
		return pages(profile, session, "/campaigns/" + campaignId + "/characters",
				new TypeReference<ApiDtos.Page<ApiDtos.CharacterDto>>() {})
				.thenApply(list -> list.stream().map(ApiDtos.CharacterDto::toDomain).toList());
	}

	@Override
	public CompletableFuture<CampaignCharacter> createCharacter(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			ApiDtos.CreateCharacterRequest request) {
		return dto(jsonRequest(profile, "/campaigns/" + campaignId + "/characters", session, "POST", request, 0),
				ApiDtos.CharacterDto.class).thenApply(ApiDtos.CharacterDto::toDomain);
	}

	@Override
	public CompletableFuture<CampaignCharacter> getCharacter(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID characterId) {
		// The character GET goes through v1 with a path built from both ids; it carries no version
		// header because nothing is changed.
		return dto(authenticated(profile, "/campaigns/" + campaignId + "/characters/" + characterId, session)
				.GET().build(), ApiDtos.CharacterDto.class).thenApply(ApiDtos.CharacterDto::toDomain);
	}

	@Override
	public CompletableFuture<CampaignCharacter> updateCharacter(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID characterId,
			long expectedVersion,
			ApiDtos.PatchCharacterRequest request) {
		return dto(jsonRequest(profile, "/campaigns/" + campaignId + "/characters/" + characterId, session,
				"PATCH", request, expectedVersion), ApiDtos.CharacterDto.class)
				.thenApply(ApiDtos.CharacterDto::toDomain);
	}

	@Override
	public CompletableFuture<Void> deleteCharacter(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID characterId,
			long expectedVersion) {
		return noContent(jsonRequest(profile, "/campaigns/" + campaignId + "/characters/" + characterId,
				session, "DELETE", null, expectedVersion));
	}

	@Override
	public CompletableFuture<ApiDtos.IceServersResponse> getIceServers(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId) {
		// ICE servers are fetched with an empty-bodied POST rather than a GET; version 0 means no
		// If-Match is sent.
		return dto(jsonRequest(profile, "/campaigns/" + campaignId + "/realtime/ice-servers", session,
				"POST", null, 0), ApiDtos.IceServersResponse.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.SocialSnapshot> getSocialSnapshot(
			ServerProfile profile,
			AuthSession session) {
		// Workspace calls go to the v2 base from profile.apiV2, with the same client headers and
		// bearer token as v1.
		return dto(authenticatedV2(profile, "/me/social", session).GET().build(),
				WorkspaceDtos.SocialSnapshot.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.SocialInbox> getSocialInbox(
			ServerProfile profile,
			AuthSession session) {
		return dto(authenticatedV2(profile, "/me/social/inbox", session).GET().build(),
				WorkspaceDtos.SocialInbox.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectConversationList> listDirectConversations(
			ServerProfile profile,
			AuthSession session,
			String search,
			String cursor,
			int limit) {
		// The limit is checked before anything is built, so 0 or 101 fails the returned future and
		// sends no request.
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid direct limit"));
		}
		// optionalDirectQuery runs while the URL is built, so a bad search or cursor throws
		// IllegalArgumentException from this call rather than failing the future. Example: limit
		// 20 and search " dragon " give ?limit=20&search=dragon.
		return dto(authenticatedV2(profile,
				"/me/direct-conversations?limit=" + limit
						+ optionalDirectQuery("search", search, 100)
						+ optionalDirectQuery("cursor", cursor, 500),
				session).GET().build(), WorkspaceDtos.DirectConversationList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectConversation> createDirectConversation(
			ServerProfile profile,
			AuthSession session,
			String idempotencyKey,
			WorkspaceDtos.DirectConversationCreate create) {
		// The key must pass validIdempotencyKey; a bad key gives a failed future and no request is
		// sent.
		if (!validIdempotencyKey(idempotencyKey)) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid idempotency key"));
		}
		// write encodes the body before the request exists, so a codec failure escapes as a
		// CompletionException thrown from this method.
		return dto(authenticatedV2(profile, "/me/direct-conversations", session)
				.header("Content-Type", "application/json")
				.header("Idempotency-Key", idempotencyKey)
				.POST(HttpRequest.BodyPublishers.ofString(write(create))).build(),
				WorkspaceDtos.DirectConversation.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectMessageList> listDirectMessages(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			String search,
			String cursor,
			int limit) {
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid direct limit"));
		}
		return dto(authenticatedV2(profile,
				"/me/direct-conversations/" + conversationId + "/messages?limit=" + limit
						+ optionalDirectQuery("search", search, 100)
						+ optionalDirectQuery("cursor", cursor, 500),
				session).GET().build(), WorkspaceDtos.DirectMessageList.class);
	}

	/**
	 * Returns an extra &name=value pair, or nothing for null. The value is stripped first, so a
	 * value of only spaces is rejected like an empty one, and the length is measured after
	 * stripping. The pair is UTF-8 form-encoded, so inner spaces become +.
	 */
	private static String optionalDirectQuery(String name, String value, int maxLength) {
		if (value == null) {
			return "";
		}
		String stripped = value.strip();
		if (stripped.isEmpty() || stripped.length() > maxLength) {
			throw new IllegalArgumentException("invalid direct query parameter");
		}
		return "&" + name + "=" + URLEncoder.encode(stripped, StandardCharsets.UTF_8);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectMessage> createDirectMessage(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			String idempotencyKey,
			WorkspaceDtos.DirectMessageCreate create) {
		if (!validIdempotencyKey(idempotencyKey)) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid idempotency key"));
		}
		// Message creation needs the same strict idempotency key as conversation creation and
		// posts to the conversation's messages collection.
		return dto(authenticatedV2(profile,
				"/me/direct-conversations/" + conversationId + "/messages", session)
				.header("Content-Type", "application/json")
				.header("Idempotency-Key", idempotencyKey)
				.POST(HttpRequest.BodyPublishers.ofString(write(create))).build(),
				WorkspaceDtos.DirectMessage.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectMessage> updateDirectMessage(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			UUID messageId,
			long expectedVersion,
			WorkspaceDtos.DirectMessagePatch patch) {
		// The versioned v2 builder always sends If-Match, even "v0" for 0, and throws
		// IllegalArgumentException at once for a negative version.
		return dto(jsonRequestV2Versioned(profile,
				"/me/direct-conversations/" + conversationId + "/messages/" + messageId,
				session, "PATCH", patch, expectedVersion), WorkspaceDtos.DirectMessage.class);
	}

	@Override
	public CompletableFuture<Void> deleteDirectMessage(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			UUID messageId,
			long expectedVersion) {
		// The delete uses the same versioned builder with no body, so no Content-Type is sent, and
		// any 2xx counts as success.
		return noContent(jsonRequestV2Versioned(profile,
				"/me/direct-conversations/" + conversationId + "/messages/" + messageId,
				session, "DELETE", null, expectedVersion));
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectMessage> updateDirectReaction(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			UUID messageId,
			WorkspaceDtos.DirectReactionPut put) {
		// Reaction, read, mute and block updates are PUTs that send no version header.
		return dto(jsonRequestV2(profile,
				"/me/direct-conversations/" + conversationId + "/messages/" + messageId + "/reaction",
				session, "PUT", put), WorkspaceDtos.DirectMessage.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectConversation> updateDirectReadState(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			WorkspaceDtos.DirectReadPut put) {
		return dto(jsonRequestV2(profile,
				"/me/direct-conversations/" + conversationId + "/read", session, "PUT", put),
				WorkspaceDtos.DirectConversation.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectConversation> updateDirectMute(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			WorkspaceDtos.DirectMutePut put) {
		return dto(jsonRequestV2(profile,
				"/me/direct-conversations/" + conversationId + "/mute", session, "PUT", put),
				WorkspaceDtos.DirectConversation.class);
	}

	@Override
	public CompletableFuture<Void> updateDirectBlock(
			ServerProfile profile,
			AuthSession session,
			WorkspaceDtos.DirectBlockPut put) {
		// A block change returns no content, so only the status is checked.
		return noContent(jsonRequestV2(profile, "/me/direct-contacts/block", session, "PUT", put));
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectAttachment> initiateDirectAttachment(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			String idempotencyKey,
			WorkspaceDtos.DirectAttachmentInitiate initiate) {
		if (!validIdempotencyKey(idempotencyKey)) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid idempotency key"));
		}
		return dto(authenticatedV2(profile,
				"/me/direct-conversations/" + conversationId + "/attachments", session)
				.header("Content-Type", "application/json")
				.header("Idempotency-Key", idempotencyKey)
				.POST(HttpRequest.BodyPublishers.ofString(write(initiate))).build(),
				WorkspaceDtos.DirectAttachment.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectAttachment> transferDirectAttachment(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			UUID attachmentId,
			WorkspaceTransport.UploadContent content) {
		// The client calls this supplier when it subscribes to the body, which is when the stream
		// is opened. A Supplier cannot throw checked exceptions, so an IOException from openStream
		// is rethrown unchecked and fails the upload.
		HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.ofInputStream(() -> {
			try {
				return content.openStream();
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		});
		// fromPublisher with content.size() sends a fixed length, and the JDK rejects a size of 0
		// or less with IllegalArgumentException while the request is built. The five-minute
		// timeout replaces REQUEST_TIMEOUT for this transfer.
		return dto(authenticatedV2(profile,
				"/me/direct-conversations/" + conversationId + "/attachments/" + attachmentId + "/content",
				session).timeout(Duration.ofMinutes(5))
				.header("Content-Type", "application/octet-stream")
				.PUT(HttpRequest.BodyPublishers.fromPublisher(publisher, content.size())).build(),
				WorkspaceDtos.DirectAttachment.class);
	}

	/**
	 * Streams a private attachment into path and resolves to the file, its normalized type and its
	 * byte count. Null ids throw at once, while a null path or a maxBytes outside 1 to 25 MiB
	 * (26,214,400 bytes) fails the future instead. The file at path is created or truncated, and
	 * it is deleted again on any I/O failure once the response has arrived.
	 */
	public CompletableFuture<DownloadedAttachment> downloadDirectAttachment(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			UUID attachmentId,
			Path path,
			long maxBytes) {
		Objects.requireNonNull(profile, "server");
		Objects.requireNonNull(session, "session");
		Objects.requireNonNull(conversationId, "conversationId");
		Objects.requireNonNull(attachmentId, "attachmentId");
		if (path == null || maxBytes < 1 || maxBytes > 25L * 1024 * 1024) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid private attachment download"));
		}
		HttpRequest request = authenticatedV2(profile,
				"/me/direct-conversations/" + conversationId + "/attachments/" + attachmentId + "/content",
				session).timeout(Duration.ofMinutes(2))
				.setHeader("Accept", String.join(", ", DIRECT_ATTACHMENT_CONTENT_TYPES))
				.GET().build();
		// The body arrives as a stream so it can be copied to disk in chunks instead of being held
		// in memory.
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
				.thenApply(response -> persistDirectAttachmentResponse(response, path, maxBytes));
	}

	/**
	 * Runs in the response stage. Every IOException deletes path and is then rethrown inside a
	 * CompletionException, so the future fails with the original cause.
	 */
	private DownloadedAttachment persistDirectAttachmentResponse(
			HttpResponse<InputStream> response,
			Path path,
			long maxBytes) {
		// try-with-resources closes the response stream on every branch, including the error
		// branch.
		try (InputStream body = response.body()) {
			// For an error status, up to 65,537 bytes are read. If all of them arrive, the body is
			// longer than 64 KiB and an empty string is passed in its place, so a truncated
			// envelope is never parsed. requireSuccess always throws on this branch.
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				byte[] error = body.readNBytes(65537);
				requireSuccess(response.statusCode(), error.length <= 65536
						? new String(error, StandardCharsets.UTF_8) : "");
			}
			// Example: "Image/PNG; charset=binary" becomes "image/png". A missing header becomes
			// an empty string, which matches no entry and is rejected.
			String contentType = response.headers().firstValue("Content-Type").orElse("")
					.split(";", 2)[0].strip().toLowerCase(Locale.ROOT);
			if (!DIRECT_ATTACHMENT_CONTENT_TYPES.contains(contentType)) {
				throw new IOException("Server returned an unsupported private attachment type");
			}
			// A declared length above the cap is rejected before any file is opened. An absent
			// header gives -1, which leaves only the checks made while streaming.
			long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1);
			if (declared > maxBytes) {
				throw new IOException("Private attachment exceeds the download limit");
			}
			// persistBounded deletes the file on its own failures, and the catch below deletes it
			// again, which does no harm because deleteIfExists accepts a missing file.
			long total = persistBounded(body, path, maxBytes, declared, "Private attachment");
			return new DownloadedAttachment(path, contentType, total);
		} catch (IOException ex) {
			// A failed deletion is ignored so that the original IOException stays the reported
			// cause.
			try {
				Files.deleteIfExists(path);
			} catch (IOException ignored) {
			}
			throw new CompletionException(ex);
		}
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectReport> createDirectReport(
			ServerProfile profile,
			AuthSession session,
			UUID conversationId,
			String idempotencyKey,
			WorkspaceDtos.DirectReportCreate create) {
		if (!validIdempotencyKey(idempotencyKey)) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid idempotency key"));
		}
		return dto(authenticatedV2(profile,
				"/me/direct-conversations/" + conversationId + "/reports", session)
				.header("Content-Type", "application/json")
				.header("Idempotency-Key", idempotencyKey)
				.POST(HttpRequest.BodyPublishers.ofString(write(create))).build(),
				WorkspaceDtos.DirectReport.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectReportList> listDirectReports(
			ServerProfile profile,
			AuthSession session,
			int limit) {
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid direct report limit"));
		}
		// The admin report list sends only a limit, with no cursor or filter.
		return dto(authenticatedV2(profile, "/admin/direct-message-reports?limit=" + limit, session)
				.GET().build(), WorkspaceDtos.DirectReportList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.DirectReport> decideDirectReport(
			ServerProfile profile,
			AuthSession session,
			UUID reportId,
			long expectedVersion,
			WorkspaceDtos.DirectReportDecision decision) {
		// The decision carries the report's version as If-Match through the versioned v2 builder.
		return dto(jsonRequestV2Versioned(profile, "/admin/direct-message-reports/" + reportId,
				session, "PATCH", decision, expectedVersion), WorkspaceDtos.DirectReport.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.UiPreferences> getUiPreferences(
			ServerProfile profile,
			AuthSession session) {
		return dto(authenticatedV2(profile, "/me/ui-preferences", session).GET().build(),
				WorkspaceDtos.UiPreferences.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.UiPreferences> updateUiPreferences(
			ServerProfile profile,
			AuthSession session,
			long expectedVersion,
			WorkspaceDtos.UiPreferencesUpdate update) {
		return dto(jsonRequestV2Versioned(profile, "/me/ui-preferences", session,
				"PATCH", update, expectedVersion), WorkspaceDtos.UiPreferences.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.UiPreferences> resetUiPreferences(
			ServerProfile profile,
			AuthSession session,
			long expectedVersion) {
		// Reset is an empty-bodied POST that carries the same If-Match version header as a
		// preferences update.
		return dto(jsonRequestV2Versioned(profile, "/me/ui-preferences/reset", session,
				"POST", null, expectedVersion), WorkspaceDtos.UiPreferences.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CampaignInvitationList> listCampaignInvitations(
			ServerProfile profile,
			AuthSession session) {
		return dto(authenticatedV2(profile, "/me/invitations", session).GET().build(),
				WorkspaceDtos.CampaignInvitationList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CampaignInvitation> decideCampaignInvitation(
			ServerProfile profile,
			AuthSession session,
			UUID invitationId,
			WorkspaceDtos.CampaignInvitationDecision decision) {
		// An invitation decision is a plain v2 POST with no version header or idempotency key.
		return dto(jsonRequestV2(profile, "/me/invitations/" + invitationId, session, "POST", decision),
				WorkspaceDtos.CampaignInvitation.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CampaignInvitation> createCampaignInvitation(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			WorkspaceDtos.CampaignInvitationCreate create) {
		return dto(jsonRequestV2(profile, "/campaigns/" + campaignId + "/invitations", session, "POST", create),
				WorkspaceDtos.CampaignInvitation.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CampaignHub> getCampaignHub(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId) {
		return dto(authenticatedV2(profile, "/campaigns/" + campaignId + "/hub", session).GET().build(),
				WorkspaceDtos.CampaignHub.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.ChatItemList> listChatItems(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID channelId,
			int limit) {
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid chat limit"));
		}
		// channelId and limit go straight into the query, since UUID text and digits need no
		// encoding.
		return dto(authenticatedV2(profile,
				"/campaigns/" + campaignId + "/chat/items?channel_id=" + channelId + "&limit=" + limit, session)
				.GET().build(), WorkspaceDtos.ChatItemList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.StoryTimeline> getStoryTimeline(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			int limit) {
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(new IllegalArgumentException(
					"invalid story timeline limit"));
		}
		return dto(authenticatedV2(profile,
				"/campaigns/" + campaignId + "/story/timeline?limit=" + limit, session).GET().build(),
				WorkspaceDtos.StoryTimeline.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.WorkspaceResourceList> listResources(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			int limit) {
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid resource limit"));
		}
		return dto(authenticatedV2(profile,
				"/campaigns/" + campaignId + "/resources?limit=" + limit, session).GET().build(),
				WorkspaceDtos.WorkspaceResourceList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.WorkspaceResource> createResource(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			String idempotencyKey,
			WorkspaceDtos.WorkspaceResourceCreate create) {
		// These campaign-scoped endpoints use a looser key rule than validIdempotencyKey: any
		// non-blank string of at most 200 characters, with no minimum length and no character set.
		if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 200) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid idempotency key"));
		}
		return dto(
				authenticatedV2(profile, "/campaigns/" + campaignId + "/resources", session)
						.header("Content-Type", "application/json")
						.header("Idempotency-Key", idempotencyKey)
						.POST(HttpRequest.BodyPublishers.ofString(write(create))).build(),
				WorkspaceDtos.WorkspaceResource.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.WorkspaceResource> updateResource(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID resourceId,
			long expectedVersion,
			WorkspaceDtos.WorkspaceResourcePatch patch) {
		// The version must be at least 1 here, so If-Match always carries a positive version; for
		// example, 4 becomes "v4".
		if (expectedVersion < 1) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid resource version"));
		}
		return dto(
				authenticatedV2(profile, "/campaigns/" + campaignId + "/resources/" + resourceId, session)
						.header("Content-Type", "application/json")
						.header("If-Match", "\"v" + expectedVersion + "\"")
						.method("PATCH", HttpRequest.BodyPublishers.ofString(write(patch))).build(),
				WorkspaceDtos.WorkspaceResource.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.WorkspaceResource> updateAudioPlayback(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID cueId,
			String idempotencyKey,
			long expectedVersion,
			WorkspaceDtos.AudioPlaybackCommand command) {
		if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 200) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid idempotency key"));
		}
		if (expectedVersion < 1) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid resource version"));
		}
		// The playback command carries both the idempotency key and the cue's version, which are
		// checked in that order above; either failing gives a failed future before any request.
		return dto(
				authenticatedV2(profile, "/campaigns/" + campaignId + "/audio-cues/" + cueId + "/playback", session)
						.header("Content-Type", "application/json")
						.header("Idempotency-Key", idempotencyKey)
						.header("If-Match", "\"v" + expectedVersion + "\"")
						.POST(HttpRequest.BodyPublishers.ofString(write(command))).build(),
				WorkspaceDtos.WorkspaceResource.class);
	}

	/**
	 * Same flow as the attachment download, but for a campaign upload capped at 100 MiB
	 * (104,857,600 bytes) and limited to the three audio types; persistAudioResponse handles the
	 * file.
	 */
	public CompletableFuture<DownloadedAudio> downloadAudio(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID uploadId,
			Path path,
			long maxBytes) {
		Objects.requireNonNull(profile, "server");
		Objects.requireNonNull(session, "session");
		Objects.requireNonNull(campaignId, "campaignId");
		Objects.requireNonNull(uploadId, "uploadId");
		if (path == null || maxBytes < 1 || maxBytes > 100L * 1024 * 1024) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid audio download target or limit"));
		}
		// setHeader replaces the JSON Accept value added by authenticatedV2, because this body is
		// raw audio.
		HttpRequest request = authenticatedV2(
				profile,
				"/campaigns/" + campaignId + "/uploads/" + uploadId + "/content",
				session)
				.timeout(Duration.ofMinutes(2))
				.setHeader("Accept", "audio/mpeg, audio/ogg, audio/wav")
				.GET()
				.build();
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
				.thenApply(response -> persistAudioResponse(response, path, maxBytes));
	}

	/**
	 * Same flow as downloadAudio but restricted to image types, with persistImageResponse writing
	 * the file.
	 */
	public CompletableFuture<DownloadedImage> downloadImage(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID uploadId,
			Path path,
			long maxBytes) {
		Objects.requireNonNull(profile, "server");
		Objects.requireNonNull(session, "session");
		Objects.requireNonNull(campaignId, "campaignId");
		Objects.requireNonNull(uploadId, "uploadId");
		if (path == null || maxBytes < 1 || maxBytes > 100L * 1024 * 1024) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid image download target or limit"));
		}
		HttpRequest request = authenticatedV2(
				profile,
				"/campaigns/" + campaignId + "/uploads/" + uploadId + "/content",
				session)
				.timeout(Duration.ofMinutes(2))
				.setHeader("Accept", "image/png, image/jpeg, image/webp")
				.GET()
				.build();
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
				.thenApply(response -> persistImageResponse(response, path, maxBytes));
	}

	/**
	 * Uses the same status, type and length checks as persistDirectAttachmentResponse, with
	 * IMAGE_CONTENT_TYPES and image wording; persistBounded writes the file.
	 */
	private DownloadedImage persistImageResponse(
			HttpResponse<InputStream> response,
			Path path,
			long maxBytes) {
		try (InputStream body = response.body()) {
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				byte[] error = body.readNBytes(65537);
				requireSuccess(response.statusCode(), error.length <= 65536
						? new String(error, StandardCharsets.UTF_8) : "");
			}
			String contentType = response.headers().firstValue("Content-Type").orElse("")
					.split(";", 2)[0].strip().toLowerCase(Locale.ROOT);
			if (!IMAGE_CONTENT_TYPES.contains(contentType)) {
				throw new IOException("Server returned an unsupported image type");
			}
			long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1);
			if (declared > maxBytes) {
				throw new IOException("Image exceeds the download limit");
			}
			long total = persistBounded(body, path, maxBytes, declared, "Image");
			return new DownloadedImage(path, contentType, total);
		} catch (IOException ex) {
			try {
				Files.deleteIfExists(path);
			} catch (IOException ignored) {}
			throw new CompletionException(ex);
		}
	}

	/**
	 * Copies body into path in 64 KiB chunks and returns the byte count. Rules: the running total
	 * may never pass maxBytes, at least one byte must arrive, and a declared length (declared >=
	 * 0) must equal the total. Any breach or I/O error deletes path and throws IOException.
	 */
	private static long persistBounded(
			InputStream body,
			Path path,
			long maxBytes,
			long declared,
			String label) throws IOException {
		long total = 0;
		// CREATE together with TRUNCATE_EXISTING overwrites an existing file at path from the
		// start instead of appending to it.
		try (FileChannel channel = FileChannel.open(
				path,
				StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE)) {
			byte[] buffer = new byte[65536];
			for (int read; (read = body.read(buffer)) != -1;) {
				total += read;
				// The limit is checked before the chunk is written, so the file never holds more
				// than maxBytes. Example: with maxBytes 100,000 and two full reads of 65,536
				// bytes, the total reaches 131,072 on the second read and none of that chunk is
				// written.
				if (total > maxBytes) {
					throw new IOException(label + " exceeds the download limit");
				}
				ByteBuffer chunk = ByteBuffer.wrap(buffer, 0, read);
				// FileChannel.write may write fewer bytes than remain in the buffer, so it repeats
				// until the chunk is drained.
				while (chunk.hasRemaining()) {
					channel.write(chunk);
				}
			}
			// force(true) pushes the data and the file metadata to the storage device before
			// success is reported.
			channel.force(true);
		} catch (Exception ex) {
			Files.deleteIfExists(path);
			throw ex;
		}
		// Runs after the channel is closed and reads as total < 1 || (declared >= 0 && declared !=
		// total). An empty body always fails, and a declared 5,000 with 4,000 received fails,
		// while an undeclared length only needs a non-empty body.
		if (total < 1 || declared >= 0 && declared != total) {
			Files.deleteIfExists(path);
			throw new IOException(label + " download size did not match");
		}
		return total;
	}

	/**
	 * Performs the persistBounded steps inline with audio wording and AUDIO_CONTENT_TYPES. The
	 * inner catch deletes the partial file, and the outer catch deletes again and wraps the error.
	 */
	private DownloadedAudio persistAudioResponse(
			HttpResponse<InputStream> response,
			Path path,
			long maxBytes) {
		try (InputStream body = response.body()) {
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				byte[] error = body.readNBytes(65537);
				requireSuccess(response.statusCode(), error.length <= 65536
						? new String(error, StandardCharsets.UTF_8) : "");
			}
			String contentType = response.headers().firstValue("Content-Type").orElse("")
					.split(";", 2)[0].strip().toLowerCase(Locale.ROOT);
			if (!AUDIO_CONTENT_TYPES.contains(contentType)) {
				throw new IOException("Server returned an unsupported audio type");
			}
			long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1);
			if (declared > maxBytes) {
				throw new IOException("Audio exceeds the download limit");
			}
			long total = 0;
			try (FileChannel channel = FileChannel.open(
					path,
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.WRITE)) {
				byte[] buffer = new byte[65536];
				for (int read; (read = body.read(buffer)) != -1;) {
					total += read;
					if (total > maxBytes) {
						throw new IOException("Audio exceeds the download limit");
					}
					ByteBuffer chunk = ByteBuffer.wrap(buffer, 0, read);
					while (chunk.hasRemaining()) {
						channel.write(chunk);
					}
				}
				channel.force(true);
			} catch (Exception ex) {
				Files.deleteIfExists(path);
				throw ex;
			}
			if (total < 1 || declared >= 0 && declared != total) {
				Files.deleteIfExists(path);
				throw new IOException("Audio download size did not match");
			}
			return new DownloadedAudio(path, contentType, total);
		} catch (IOException ex) {
			try {
				Files.deleteIfExists(path);
			} catch (IOException ignored) {}
			throw new CompletionException(ex);
		}
	}

	/**
	 * Opens an upload session; transferUpload later sends the bytes to a path under the same
	 * /uploads collection.
	 */
	@Override
	public CompletableFuture<WorkspaceDtos.UploadSession> initiateUpload(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			String idempotencyKey,
			WorkspaceDtos.UploadInitiate initiate) {
		if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 200) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid idempotency key"));
		}
		return dto(
				authenticatedV2(profile, "/campaigns/" + campaignId + "/uploads", session)
						.header("Content-Type", "application/json")
						.header("Idempotency-Key", idempotencyKey)
						.POST(HttpRequest.BodyPublishers.ofString(write(initiate))).build(),
				WorkspaceDtos.UploadSession.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.UploadSession> transferUpload(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID uploadId,
			UploadContent content) {
		// Uses the same lazily opened stream and fixed length as transferDirectAttachment, but
		// builds the publisher first, so a non-positive content.size() throws from this call.
		HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.fromPublisher(
				HttpRequest.BodyPublishers.ofInputStream(() -> {
					try {
						return content.openStream();
					} catch (IOException ex) {
						throw new UncheckedIOException(ex);
					}
				}),
				content.size());
		return dto(
				authenticatedV2(
						profile,
						"/campaigns/" + campaignId + "/uploads/" + uploadId + "/content",
						session)
						.timeout(Duration.ofMinutes(5))
						.header("Content-Type", "application/octet-stream")
						.PUT(publisher)
						.build(),
				WorkspaceDtos.UploadSession.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.InventoryTransactionList> listInventoryTransactions(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			String status,
			int limit) {
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid inventory limit"));
		}
		// status is optional, but when present it must be one of three exact lowercase words, so
		// it is appended without URL encoding; "Pending" is rejected.
		if (status != null && !Set.of("pending", "applied", "rejected").contains(status)) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid inventory status"));
		}
		return dto(
				authenticatedV2(
						profile,
						"/campaigns/" + campaignId + "/inventory-transactions?limit=" + limit
								+ (status == null ? "" : "&status=" + status),
						session)
						.GET()
						.build(),
				WorkspaceDtos.InventoryTransactionList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.InventoryTransaction> requestInventoryTransaction(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			String idempotencyKey,
			WorkspaceDtos.InventoryTransactionCreate create) {
		if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 200) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("invalid idempotency key"));
		}
		return dto(
				authenticatedV2(
						profile,
						"/campaigns/" + campaignId + "/inventory-transactions",
						session)
						.header("Content-Type", "application/json")
						.header("Idempotency-Key", idempotencyKey)
						.POST(HttpRequest.BodyPublishers.ofString(write(create)))
						.build(),
				WorkspaceDtos.InventoryTransaction.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.InventoryTransaction> decideInventoryTransaction(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID transactionId,
			WorkspaceDtos.InventoryTransactionDecision decision) {
		return dto(
				jsonRequestV2(
						profile,
						"/campaigns/" + campaignId + "/inventory-transactions/" + transactionId + "/decision",
						session,
						"POST",
						decision),
				WorkspaceDtos.InventoryTransaction.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.ChatItem> postChatItem(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			String idempotencyKey,
			WorkspaceDtos.ChatItemCreate create) {
		if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 200) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid idempotency key"));
		}
		return dto(
				authenticatedV2(profile, "/campaigns/" + campaignId + "/chat/items", session)
						.header("Content-Type", "application/json")
						.header("Idempotency-Key", idempotencyKey)
						.POST(HttpRequest.BodyPublishers.ofString(write(create)))
						.build(),
				WorkspaceDtos.ChatItem.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.ChatItem> executeChatCommand(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			String idempotencyKey,
			WorkspaceDtos.ChatCommand command) {
		if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 200) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid idempotency key"));
		}
		return dto(
				authenticatedV2(profile, "/campaigns/" + campaignId + "/chat/commands", session)
						.header("Content-Type", "application/json")
						.header("Idempotency-Key", idempotencyKey)
						.POST(HttpRequest.BodyPublishers.ofString(write(command)))
						.build(),
				WorkspaceDtos.ChatItem.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.FormulaEvaluationResponse> evaluateFormulas(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			WorkspaceDtos.FormulaEvaluationRequest request) {
		// A formula evaluation is a plain v2 POST with no idempotency key or version.
		return dto(
				jsonRequestV2(profile, "/campaigns/" + campaignId + "/formulas/evaluate", session, "POST", request),
				WorkspaceDtos.FormulaEvaluationResponse.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.NotificationList> listNotifications(
			ServerProfile profile,
			AuthSession session,
			boolean unreadOnly) {
		// unreadOnly is written into the query as true or false.
		return dto(
				authenticatedV2(profile, "/me/notifications?unread_only=" + unreadOnly, session).GET().build(),
				WorkspaceDtos.NotificationList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.NotificationItem> markNotificationRead(
			ServerProfile profile,
			AuthSession session,
			UUID notificationId) {
		// An empty-bodied POST marks the notification read; no version header is sent.
		return dto(
				authenticatedV2(profile, "/me/notifications/" + notificationId + "/read", session)
						.POST(HttpRequest.BodyPublishers.noBody())
						.build(),
				WorkspaceDtos.NotificationItem.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.PublicCommunityEntryList> listPublicCommunity(
			ServerProfile profile,
			String search,
			String contentType,
			int limit) {
		// The public listing allows at most 50 items, fewer than the 100 used by the other list
		// calls.
		if (limit < 1 || limit > 50) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid community limit"));
		}
		String path = "/public/community?limit=" + limit;
		// A blank search is left out; a non-blank one is stripped and then encoded, whereas
		// contentType below is encoded without stripping.
		if (search != null && !search.isBlank()) {
			path += "&search=" + URLEncoder.encode(search.strip(), StandardCharsets.UTF_8);
		}
		if (contentType != null && !contentType.isBlank()) {
			path += "&content_type=" + URLEncoder.encode(contentType, StandardCharsets.UTF_8);
		}
		// Built straight from profile.apiV2 with no Authorization or client headers, so the call
		// needs no session.
		return dto(
				HttpRequest.newBuilder(profile.apiV2(path))
						.timeout(REQUEST_TIMEOUT)
						.header("Accept", "application/json")
						.GET()
						.build(),
				WorkspaceDtos.PublicCommunityEntryList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CommunityEntryList> listMyCommunitySubmissions(
			ServerProfile profile,
			AuthSession session,
			int limit) {
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid community limit"));
		}
		// Lists the caller's own submissions, with no search or status filter.
		return dto(
				authenticatedV2(profile, "/community/mine?limit=" + limit, session).GET().build(),
				WorkspaceDtos.CommunityEntryList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CommunityEntryList> listCommunityReviewQueue(
			ServerProfile profile,
			AuthSession session,
			int limit) {
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid community limit"));
		}
		return dto(
				authenticatedV2(profile, "/community/submissions?limit=" + limit, session).GET().build(),
				WorkspaceDtos.CommunityEntryList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CommunityEntry> submitCommunityEntry(
			ServerProfile profile,
			AuthSession session,
			WorkspaceDtos.CommunitySubmission submission) {
		return dto(
				jsonRequestV2(profile, "/community/submissions", session, "POST", submission),
				WorkspaceDtos.CommunityEntry.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CommunityEntry> reviseCommunityEntry(
			ServerProfile profile,
			AuthSession session,
			UUID entryId,
			WorkspaceDtos.CommunitySubmission submission) {
		return dto(
				jsonRequestV2(profile, "/community/" + entryId + "/revisions", session, "POST", submission),
				WorkspaceDtos.CommunityEntry.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CommunityEntry> curateCommunityEntry(
			ServerProfile profile,
			AuthSession session,
			UUID entryId,
			WorkspaceDtos.CommunityCuration curation) {
		return dto(
				jsonRequestV2(profile, "/community/" + entryId + "/curation", session, "POST", curation),
				WorkspaceDtos.CommunityEntry.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CommunityReport> reportCommunityEntry(
			ServerProfile profile,
			AuthSession session,
			UUID entryId,
			WorkspaceDtos.CommunityReportCreate create) {
		return dto(
				jsonRequestV2(profile, "/community/" + entryId + "/reports", session, "POST", create),
				WorkspaceDtos.CommunityReport.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CommunityReportList> listCommunityReports(
			ServerProfile profile,
			AuthSession session,
			String status,
			int limit) {
		if (limit < 1 || limit > 100) {
			return CompletableFuture.failedFuture(
					new IllegalArgumentException("invalid report limit"));
		}
		String path = "/community/reports?limit=" + limit;
		// A blank status is left out; otherwise it is stripped and URL-encoded, and any value is
		// accepted here.
		if (status != null && !status.isBlank()) {
			path += "&status=" + URLEncoder.encode(status.strip(), StandardCharsets.UTF_8);
		}
		return dto(
				authenticatedV2(profile, path, session).GET().build(),
				WorkspaceDtos.CommunityReportList.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.CommunityReportAdmin> decideCommunityReport(
			ServerProfile profile,
			AuthSession session,
			UUID reportId,
			WorkspaceDtos.CommunityReportDecision decision) {
		return dto(
				jsonRequestV2(
						profile,
						"/community/reports/" + reportId + "/decision",
						session,
						"POST",
						decision),
				WorkspaceDtos.CommunityReportAdmin.class);
	}

	@Override
	public CompletableFuture<WorkspaceDtos.AdvancedStatus> getAdvancedStatus(
			ServerProfile profile,
			AuthSession session) {
		return dto(authenticatedV2(profile, "/me/advanced", session).GET().build(),
				WorkspaceDtos.AdvancedStatus.class);
	}

	@Override
	public CompletableFuture<ProductionAuth.Handoff> startAuthentication(
			ServerProfile profile,
			ProductionAuth.ClientKind kind,
			ProductionAuth.Assurance assurance) {
		// Passes no return context, so the 422 resend below never happens on this path.
		return startAuthentication(profile, kind, assurance, null);
	}

	@Override
	public CompletableFuture<ProductionAuth.Handoff> startAuthentication(
			ServerProfile profile,
			ProductionAuth.ClientKind kind,
			ProductionAuth.Assurance assurance,
			ProductionAuth.DesktopReturnContext returnContext) {
		// The loopback context is sent with a fixed kind string plus the caller's port and nonce.
		// Enum values cross to wire enums by name, so a name with no wire counterpart throws
		// IllegalArgumentException from this call.
		AuthDtos.DesktopReturnContext wireReturnContext = returnContext == null ? null
				: new AuthDtos.DesktopReturnContext("desktopLoopback",
						returnContext.port(), returnContext.wakeNonce());
		HttpRequest request = jsonRequest(profile, "/auth/amz/start", null, "POST",
				new AuthDtos.AuthStartRequest(AuthDtos.ClientKind.valueOf(kind.name()),
						AuthDtos.Assurance.valueOf(assurance.name()), wireReturnContext), 0);
		// Takes the raw string response instead of using dto, so the status can be inspected
		// before requireSuccess runs.
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenCompose(response -> {
			// Only a 422 with a context set triggers the resend; a 422 without a context, or a
			// failed resend, ends as a TransportException.
			if (response.statusCode() == 422 && returnContext != null) {
				// Retry without the optional return context when the server rejects it.
				return dto(jsonRequest(profile, "/auth/amz/start", null, "POST",
						new AuthDtos.AuthStartRequest(AuthDtos.ClientKind.valueOf(kind.name()),
								AuthDtos.Assurance.valueOf(assurance.name())), 0),
						AuthDtos.AuthStartResponse.class).thenApply(this::authHandoff);
			}
			// Any other non-2xx status throws inside the stage; a 2xx body is parsed as the start
			// response.
			requireSuccess(response);
			return CompletableFuture.completedFuture(authHandoff(
					read(response.body(), AuthDtos.AuthStartResponse.class)));
		});
	}

	// Copies the poll secret into a char array that is erased once the handoff is built.
	private ProductionAuth.Handoff authHandoff(AuthDtos.AuthStartResponse response) {
		char[] pollSecret = response.pollSecret().toCharArray();
		try {
			return new ProductionAuth.Handoff(response.sessionId(), response.authorizationUrl(), pollSecret,
					response.expiresAt());
		} finally {
			// This finally runs after the Handoff constructor returns, so a Handoff that kept this
			// array without copying it would hold only zeros.
			java.util.Arrays.fill(pollSecret, '\0');
		}
	}

	@Override
	public CompletableFuture<ProductionAuth.Handoff> startSocialReauthorization(
			ServerProfile profile,
			AuthSession session,
			ProductionAuth.ClientKind kind,
			ProductionAuth.SocialAction action,
			String token) {
		// Reauthorization needs an existing session and goes to v2. The token and both wire values
		// travel in the JSON body, and the response is read in the same shape as a fresh start.
		return dto(jsonRequestV2(
				profile,
				"/me/social/reauthorize",
				session,
				"POST",
				new WorkspaceDtos.SocialReauthorization(kind.wireValue(), action.wireValue(), token)
		), AuthDtos.AuthStartResponse.class).thenApply(response -> {
			// The poll secret gets the same copy-then-zero handling as in authHandoff.
			char[] pollSecret = response.pollSecret().toCharArray();
			try {
				return new ProductionAuth.Handoff(
						response.sessionId(),
						response.authorizationUrl(),
						pollSecret,
						response.expiresAt());
			} finally {
				java.util.Arrays.fill(pollSecret, '\0');
			}
		});
	}

	@Override
	public CompletableFuture<ProductionAuth.PollResult> pollAuthentication(
			ServerProfile profile,
			UUID sessionId,
			char[] pollSecret) {
		// The poll secret is consumed, so each poll needs a fresh char array from the caller.
		AuthDtos.AuthPollRequest request = new AuthDtos.AuthPollRequest(consume(pollSecret));
		HttpRequest http = jsonRequest(profile, "/auth/amz/poll/" + sessionId, null, "POST", request, 0);
		return client.sendAsync(http, HttpResponse.BodyHandlers.ofString()).thenCompose(response -> {
			// Error statuses throw first, and the remaining 2xx codes split: 202 means still
			// pending, 200 carries tokens, and any other success code such as 204 fails with a
			// ProtocolException.
			requireSuccess(response);
			if (response.statusCode() == 202) {
				AuthDtos.AuthPollPendingResponse pending = read(response.body(), AuthDtos.AuthPollPendingResponse.class);
				return CompletableFuture.completedFuture(new ProductionAuth.Pending(pending.retryAfterSeconds()));
			}
			if (response.statusCode() != 200) {
				return CompletableFuture.failedFuture(new ProtocolException("Unexpected authentication poll response", null));
			}
			// A 200 starts a second request to /me through authenticated, so the poll completes
			// only after the profile arrives; the cast widens Authenticated to PollResult.
			return authenticated(profile, read(response.body(), AuthDtos.TokenPairResponse.class))
					.<ProductionAuth.PollResult>thenApply(authenticated -> authenticated);
		});
	}

	@Override
	public CompletableFuture<ProductionAuth.DeletionCancellationPollResult> pollAuthenticationForDeletionCancellation(
			ServerProfile profile,
			UUID sessionId,
			char[] pollSecret) {
		// Polls the same way as pollAuthentication, but a 200 returns the raw token pair without
		// calling /me, in the form that completeDeletionCancellation accepts.
		AuthDtos.AuthPollRequest request = new AuthDtos.AuthPollRequest(consume(pollSecret));
		HttpRequest http = jsonRequest(profile, "/auth/amz/poll/" + sessionId, null, "POST", request, 0);
		return client.sendAsync(http, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
			requireSuccess(response);
			if (response.statusCode() == 202) {
				AuthDtos.AuthPollPendingResponse pending = read(response.body(), AuthDtos.AuthPollPendingResponse.class);
				return new ProductionAuth.DeletionCancellationPending(pending.retryAfterSeconds());
			}
			if (response.statusCode() != 200) {
				throw new CompletionException(new ProtocolException("Unexpected authentication poll response", null));
			}
			// Hand the token pair over as char arrays and erase the local copies afterwards.
			AuthDtos.TokenPairResponse tokens = read(response.body(), AuthDtos.TokenPairResponse.class);
			char[] accessToken = tokens.accessToken().toCharArray();
			char[] refreshToken = tokens.refreshToken().toCharArray();
			try {
				// Math.toIntExact throws ArithmeticException when expiresIn does not fit in an
				// int, which fails the future.
				return new ProductionAuth.DeletionCancellationAuthenticated(
						accessToken, refreshToken, Math.toIntExact(tokens.expiresIn()));
			} finally {
				java.util.Arrays.fill(accessToken, '\0');
				java.util.Arrays.fill(refreshToken, '\0');
			}
		});
	}

	@Override
	public CompletableFuture<ProductionAuth.Authenticated> completeDeletionCancellation(
			ServerProfile profile,
			char[] accessToken,
			char[] refreshToken,
			int expiresIn) {
		// Both arrays are zeroed here, before the request is sent.
		String access = consume(accessToken);
		String refresh = consume(refreshToken);
		// The DELETE uses the v1 base with a hand-built Authorization header because no
		// AuthSession exists yet. Only after a 2xx is the token pair rebuilt with type Bearer and
		// turned into a session through /me.
		return noContent(base(profile, "/account/deletion")
				.header("Authorization", "Bearer " + access)
				.DELETE()
				.build()).thenCompose(v -> authenticated(
						profile,
						new AuthDtos.TokenPairResponse(access, refresh, "Bearer", expiresIn)));
	}

	@Override
	public CompletableFuture<ProductionAuth.Authenticated> refreshAuthentication(
			ServerProfile profile,
			char[] refreshToken) {
		// Refresh sends no bearer header and puts the refresh token in the body; a successful
		// response becomes a session through another /me request.
		return dto(jsonRequest(profile, "/auth/refresh", null, "POST",
				new AuthDtos.RefreshTokenRequest(consume(refreshToken)), 0),
				AuthDtos.TokenPairResponse.class).thenCompose(response -> authenticated(profile, response));
	}

	@Override
	public CompletableFuture<Void> logout(
			ServerProfile profile,
			AuthSession session,
			char[] refreshToken) {
		// Logout sends both the current bearer token and the consumed refresh token, and any 2xx
		// counts as success.
		return noContent(jsonRequest(profile, "/auth/logout", session, "POST",
				new AuthDtos.LogoutRequest(consume(refreshToken)), 0));
	}

	@Override
	public CompletableFuture<CampaignMember> addMemberByHandle(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			String amazonHandle,
			MemberRole role) {
		// Checked before the request is built, so OWNER throws IllegalArgumentException from the
		// call rather than failing the future.
		requireAssignableRole(role);
		LifecycleDtos.MemberByHandleRequest request = new LifecycleDtos.MemberByHandleRequest(
				amazonHandle, ApiDtos.MemberRoleDto.valueOf(role.name()));
		// Domain and wire roles are matched by identical enum names when the request is built.
		return dto(jsonRequest(profile, "/campaigns/" + campaignId + "/members/by-handle", session,
				"POST", request, 0), ApiDtos.CampaignMemberDto.class)
				.thenApply(ApiDtos.CampaignMemberDto::toDomain);
	}

	@Override
	public CompletableFuture<CampaignGovernance.OwnerInvitation> inviteOwner(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID candidateMemberId) {
		// The response status is mapped to the domain enum by name in ownerInvitation.
		return dto(jsonRequest(profile, "/campaigns/" + campaignId + "/owner-invitations", session,
				"POST", new LifecycleDtos.OwnerInvitationRequest(candidateMemberId), 0),
				LifecycleDtos.OwnerInvitationResponse.class).thenApply(JdkDurableTransport::ownerInvitation);
	}

	@Override
	public CompletableFuture<CampaignMember> acceptOwnerInvitation(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID invitationId) {
		return dto(jsonRequest(profile,
				"/campaigns/" + campaignId + "/owner-invitations/" + invitationId + "/accept", session,
				"POST", null, 0), ApiDtos.CampaignMemberDto.class)
				.thenApply(ApiDtos.CampaignMemberDto::toDomain);
	}

	@Override
	public CompletableFuture<CampaignMember> selfDemoteOwner(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			long expectedVersion,
			MemberRole replacementRole) {
		// A demoting owner may not name OWNER as the replacement role, and the version header is
		// added only when expectedVersion is above 0.
		requireAssignableRole(replacementRole);
		return dto(jsonRequest(profile, "/campaigns/" + campaignId + "/owner-self-demotion", session,
				"POST", new LifecycleDtos.OwnerSelfDemoteRequest(
						ApiDtos.MemberRoleDto.valueOf(replacementRole.name())), expectedVersion),
				ApiDtos.CampaignMemberDto.class).thenApply(ApiDtos.CampaignMemberDto::toDomain);
	}

	@Override
	public CompletableFuture<CampaignGovernance.CampaignDeletion> requestCampaignDeletion(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId) {
		// The three deletion calls differ only in their path; each one POSTs with no body through
		// deletion.
		return deletion(profile, session, "/campaigns/" + campaignId + "/deletion-requests");
	}

	@Override
	public CompletableFuture<CampaignGovernance.CampaignDeletion> approveCampaignDeletion(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID deletionId) {
		return deletion(profile, session, "/campaigns/" + campaignId + "/deletion-requests/"
				+ deletionId + "/approve");
	}

	@Override
	public CompletableFuture<CampaignGovernance.CampaignDeletion> cancelCampaignDeletion(
			ServerProfile profile,
			AuthSession session,
			UUID campaignId,
			UUID deletionId) {
		return deletion(profile, session, "/campaigns/" + campaignId + "/deletion-requests/"
				+ deletionId + "/cancel");
	}

	@Override
	public CompletableFuture<Void> exportAccount(
			ServerProfile profile,
			AuthSession session,
			OutputStream destination) {
		// destination is flushed at the end but never closed, so the caller keeps ownership of it.
		Objects.requireNonNull(destination, "destination");
		HttpRequest request = authenticated(profile, "/account/export", session).GET().build();
		// The export is streamed instead of buffered as a string, so a large archive goes straight
		// into destination.
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).thenApply(response -> {
			try (InputStream body = response.body()) {
				if (response.statusCode() < 200 || response.statusCode() >= 300) {
					// Error bodies are read up to 64 KiB and decoded as UTF-8; unlike the download
					// paths, a longer body is cut off and still passed on.
					String failure = new String(body.readNBytes(64 * 1024), StandardCharsets.UTF_8);
					requireSuccess(response.statusCode(), failure);
				}
				// transferTo copies until the end of the stream, and a failure partway leaves what
				// was already written in destination.
				body.transferTo(destination);
				destination.flush();
				return null;
			} catch (IOException ex) {
				throw new CompletionException(ex);
			}
		});
	}

	@Override
	public CompletableFuture<CampaignGovernance.AccountDeletion> requestAccountDeletion(
			ServerProfile profile,
			AuthSession session) {
		return dto(jsonRequest(profile, "/account/deletion", session, "POST", null, 0),
				LifecycleDtos.AccountDeletionResponse.class).thenApply(JdkDurableTransport::accountDeletion);
	}

	/**
	 * Last step of every login path: fetch /me with the new access token, then build a session
	 * whose expiry counts from when /me answered. Example: an expiresIn of 900 gives a session
	 * that expires 15 minutes after that point.
	 */
	private CompletableFuture<ProductionAuth.Authenticated> authenticated(
			ServerProfile profile,
			AuthDtos.TokenPairResponse tokens) {
		return dto(base(profile, "/me").header("Authorization", "Bearer " + tokens.accessToken()).GET().build(),
				ApiDtos.MeDto.class).<ProductionAuth.Authenticated>thenApply(me -> {
					// The refresh token is handed over as a char array and zeroed after
					// construction, while the access token stays a String inside AuthSession.
					char[] refreshToken = tokens.refreshToken().toCharArray();
					try {
						return new ProductionAuth.Authenticated(
								new AuthSession(tokens.accessToken(), new User(me.id(), me.displayName()),
										Instant.now().plusSeconds(tokens.expiresIn())),
								refreshToken);
					} finally {
						java.util.Arrays.fill(refreshToken, '\0');
					}
				});
	}

	private CompletableFuture<CampaignGovernance.CampaignDeletion> deletion(ServerProfile profile,
			AuthSession session, String path) {
		return dto(jsonRequest(profile, path, session, "POST", null, 0),
				LifecycleDtos.CampaignDeletionResponse.class)
				.thenApply(JdkDurableTransport::campaignDeletion);
	}

	/**
	 * One GET of a v1 page, decoded with the generic type reference; path already contains its
	 * query.
	 */
	private <T> CompletableFuture<ApiDtos.Page<T>> page(
			ServerProfile profile,
			AuthSession session,
			String path,
			TypeReference<ApiDtos.Page<T>> type) {
		return send(authenticated(profile, path, session).GET().build(), body -> read(body, type));
	}

	/**
	 * Starts the cursor walk with an empty result list and an empty set of seen cursors.
	 */
	private <T> CompletableFuture<List<T>> pages(
			ServerProfile profile,
			AuthSession session,
			String path,
			TypeReference<ApiDtos.Page<T>> type) {
		return nextPage(profile, session, path, type, null, new ArrayList<>(), new HashSet<>());
	}

	/**
	 * Development users are paged with the bootstrap secret header instead of a bearer token.
	 * results and seen are shared across the recursive calls, which run one after another through
	 * thenCompose.
	 */
	private CompletableFuture<List<ApiDtos.UserDto>> nextDevelopmentUserPage(
			ServerProfile profile,
			String bootstrapSecret,
			String cursor,
			List<ApiDtos.UserDto> results,
			Set<String> seen) {
		String path = "/dev/users?limit=100";
		if (cursor != null) {
			path += "&cursor=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
		}
		return send(
				base(profile, path)
						.header("X-MinoNor-Bootstrap-Secret", bootstrapSecret)
						.GET().build(),
				body -> read(body, new TypeReference<ApiDtos.Page<ApiDtos.UserDto>>() {}))
				.thenCompose(page -> {
					results.addAll(page.items());
					String nextCursor = page.nextCursor();
					if (nextCursor == null) {
						return CompletableFuture.completedFuture(List.copyOf(results));
					}
					// A cursor seen before would make the walk loop forever, so it stops with a
					// ProtocolException. For example, cursors a, b and then a fail after the third
					// page.
					if (!seen.add(nextCursor)) {
						return CompletableFuture.failedFuture(
								new ProtocolException("Server repeated a pagination cursor", null));
					}
					return nextDevelopmentUserPage(profile, bootstrapSecret, nextCursor, results, seen);
				});
	}

	private <T> CompletableFuture<List<T>> nextPage(
			ServerProfile profile,
			AuthSession session,
			String path,
			TypeReference<ApiDtos.Page<T>> type,
			String cursor,
			List<T> results,
			Set<String> seen) {
		// Limit 100 and the encoded cursor are added on every call, giving for example
		// /campaigns?limit=100&cursor=x.
		String nextPath = path + "?limit=100";
		if (cursor != null) {
			nextPath += "&cursor=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8);
		}
		return page(profile, session, nextPath, type).thenCompose(page -> {
			results.addAll(page.items());
			String nextCursor = page.nextCursor();
			if (nextCursor == null) {
				// List.copyOf returns an unmodifiable copy, so callers never reach the shared
				// accumulator; it throws NullPointerException if a page held a null item.
				return CompletableFuture.completedFuture(List.copyOf(results));
			}
			if (!seen.add(nextCursor)) {
				return CompletableFuture.failedFuture(
						new ProtocolException("Server repeated a pagination cursor", null));
			}
			return nextPage(profile, session, path, type, nextCursor, results, seen);
		});
	}

	/**
	 * Parses a 2xx body into type; parse errors come out as a CompletionException that wraps a
	 * ProtocolException.
	 */
	private <T> CompletableFuture<T> dto(HttpRequest request, Class<T> type) {
		return send(request, body -> read(body, type));
	}

	/**
	 * For calls whose success has no body. The body is still read as a string so that
	 * requireSuccess can decode an error envelope.
	 */
	private CompletableFuture<Void> noContent(HttpRequest request) {
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
			requireSuccess(response);
			return null;
		});
	}

	/**
	 * Common path for JSON calls: the status check runs first and the parser second, both inside
	 * the stage, so their exceptions fail the future.
	 */
	private <T> CompletableFuture<T> send(
			HttpRequest request,
			Function<String, T> parser) {
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
			requireSuccess(response);
			return parser.apply(response.body());
		});
	}

	private void requireSuccess(HttpResponse<String> response) {
		requireSuccess(response.statusCode(), response.body());
	}

	/**
	 * Throws for every non-2xx status. When the body reads as an error envelope, its code, message
	 * and request id replace the defaults; a body the codec cannot read keeps transport_error and
	 * a message naming the status.
	 */
	private void requireSuccess(int status, String body) {
		if (status >= 200 && status < 300) {
			return;
		}
		String code = "transport_error";
		String message = "MinoNor server returned HTTP " + status;
		java.util.UUID requestId = null;
		try {
			ApiDtos.ErrorEnvelope error = codec.read(body, ApiDtos.ErrorEnvelope.class);
			code = error.error().code();
			message = error.error().message();
			requestId = error.requestId();
		} catch (ProtocolException ignored) {
			// Keep the generic code and message when the body is not an error envelope.
		}
		throw new TransportException(status, code, message, requestId);
	}

	/**
	 * v1 builder: base URL from profile.api, the default timeout, a JSON Accept, and fixed
	 * platform and build-version headers on every call.
	 */
	private HttpRequest.Builder base(ServerProfile profile, String path) {
		return HttpRequest.newBuilder(profile.api(path))
				.timeout(REQUEST_TIMEOUT)
				.header("Accept", "application/json")
				.header("X-MinoNor-Client-Platform", "windows")
				.header("X-MinoNor-Client-Version", ClientBuildInfo.VERSION);
	}

	/**
	 * Adds the session's bearer token to the v1 base; calls that hold only a raw access token add
	 * this header themselves.
	 */
	private HttpRequest.Builder authenticated(ServerProfile profile, String path, AuthSession session) {
		return base(profile, path).header("Authorization", "Bearer " + session.bearerToken());
	}

	/**
	 * v2 counterpart of authenticated, with the same headers but resolved through profile.apiV2.
	 */
	private HttpRequest.Builder authenticatedV2(
			ServerProfile profile,
			String path,
			AuthSession session) {
		return HttpRequest.newBuilder(profile.apiV2(path))
				.timeout(REQUEST_TIMEOUT)
				.header("Accept", "application/json")
				.header("X-MinoNor-Client-Platform", "windows")
				.header("X-MinoNor-Client-Version", ClientBuildInfo.VERSION)
				.header("Authorization", "Bearer " + session.bearerToken());
	}

	/**
	 * v2 JSON request with no version header. A null body sends no Content-Type and an empty
	 * payload, which is how the empty-bodied POSTs are made.
	 */
	private HttpRequest jsonRequestV2(
			ServerProfile profile,
			String path,
			AuthSession session,
			String method,
			Object body) {
		HttpRequest.Builder builder = authenticatedV2(profile, path, session);
		String encoded = body == null ? "" : write(body);
		if (body != null) {
			builder.header("Content-Type", "application/json");
		}
		return builder.method(
				method,
				body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(encoded)).build();
	}

	private HttpRequest jsonRequestV2Versioned(ServerProfile profile, String path,
			AuthSession session, String method, Object body, long expectedVersion) {
		if (expectedVersion < 0) {
			throw new IllegalArgumentException("expectedVersion cannot be negative");
		}
		HttpRequest.Builder builder = authenticatedV2(profile, path, session)
				.header("If-Match", "\"v" + expectedVersion + "\"");
		String encoded = body == null ? "" : write(body);
		if (body != null) {
			builder.header("Content-Type", "application/json");
		}
		return builder.method(method,
				body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(encoded)).build();
	}

	/**
	 * Shared v1 builder: a null session leaves out Authorization, an expectedVersion of 0 or less
	 * leaves out If-Match, and a null body leaves out Content-Type.
	 */
	private HttpRequest jsonRequest(
			ServerProfile profile,
			String path,
			AuthSession session,
			String method,
			Object body,
			long expectedVersion) {
		HttpRequest.Builder builder = session == null ? base(profile, path) : authenticated(profile, path, session);
		if (expectedVersion > 0) {
			builder.header("If-Match", "\"v" + expectedVersion + "\"");
		}
		String encoded = body == null ? "" : write(body);
		if (body != null) {
			builder.header("Content-Type", "application/json");
		}
		return builder.method(method, body == null
				? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(encoded)).build();
	}

	/**
	 * Wraps codec failures as unchecked so write can be used inside lambdas; outside a future
	 * stage the CompletionException reaches the caller directly.
	 */
	private String write(Object value) {
		try {
			return codec.write(value);
		} catch (ProtocolException ex) {
			throw new CompletionException(ex);
		}
	}

	/**
	 * Whole-string match of 16 to 200 URL-unreserved characters. For example, a 36-character UUID
	 * string passes, while "abc" or any key containing a space fails.
	 */
	private static boolean validIdempotencyKey(String key) {
		return key != null && key.matches("^[A-Za-z0-9._~-]{16,200}$");
	}

	private <T> T read(String body, Class<T> type) {
		try {
			return codec.read(body, type);
		} catch (ProtocolException ex) {
			throw new CompletionException(ex);
		}
	}

	/**
	 * Same wrapping as the Class overload, for generic types such as Page<T> that a Class object
	 * cannot express.
	 */
	private <T> T read(String body, TypeReference<T> type) {
		try {
			return codec.read(body, type);
		} catch (ProtocolException ex) {
			throw new CompletionException(ex);
		}
	}

	/**
	 * Returns the secret as a String and fills the caller's array with zero chars, even if
	 * building the String fails, so the same array cannot be sent twice. A null array throws
	 * NullPointerException.
	 */
	private static String consume(char[] secret) {
		Objects.requireNonNull(secret, "bootstrapSecret");
		try {
			return new String(secret);
		} finally {
			Arrays.fill(secret, '\0');
		}
	}

	/**
	 * Only OWNER is rejected; every other role passes this check.
	 */
	private static void requireAssignableRole(MemberRole role) {
		if (role == MemberRole.OWNER) {
			throw new IllegalArgumentException("role must be subordinate to owner");
		}
	}

	/**
	 * Copies the response field by field. The status maps by enum name, so a wire status with no
	 * domain counterpart throws IllegalArgumentException inside the stage.
	 */
	private static CampaignGovernance.OwnerInvitation ownerInvitation(
			LifecycleDtos.OwnerInvitationResponse response) {
		return new CampaignGovernance.OwnerInvitation(
				response.id(),
				response.campaignId(),
				response.candidateMemberId(),
				response.invitedByUserId(),
				CampaignGovernance.InvitationStatus.valueOf(response.status().name()),
				response.createdAt(),
				response.expiresAt(),
				response.acceptedAt(),
				response.cancelledAt());
	}

	/**
	 * Same field copy for a deletion request, with the status mapped by enum name.
	 */
	private static CampaignGovernance.CampaignDeletion campaignDeletion(
			LifecycleDtos.CampaignDeletionResponse response) {
		return new CampaignGovernance.CampaignDeletion(
				response.id(),
				response.campaignId(),
				CampaignGovernance.DeletionStatus.valueOf(response.status().name()),
				response.requiredApprovals(),
				response.receivedApprovals(),
				response.purgeAfter(),
				response.createdAt());
	}

	/**
	 * Maps the account deletion state by enum name and keeps the purge time.
	 */
	private static CampaignGovernance.AccountDeletion accountDeletion(
			LifecycleDtos.AccountDeletionResponse response) {
		return new CampaignGovernance.AccountDeletion(
				CampaignGovernance.AccountDeletionState.valueOf(response.status().name()),
				response.purgeAfter());
	}

	/**
	 * Result of downloadAudio: the written file, its normalized content type, and the number of
	 * bytes stored.
	 */
	public record DownloadedAudio(Path file, String contentType, long size) {
	}

	/**
	 * Result of downloadImage, with the same meaning for each component as DownloadedAudio.
	 */
	public record DownloadedImage(Path file, String contentType, long size) {
	}

	/**
	 * Result of downloadDirectAttachment: the file, its normalized content type, and the byte
	 * count checked against the declared length.
	 */
	public record DownloadedAttachment(Path file, String contentType, long size) {
	}
}
