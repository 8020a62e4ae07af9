package com.minonor.development.auth;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ServerProfile;
import com.minonor.domain.User;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Transport for development authentication. */
public interface DevelopmentAuthTransport {

    /** Retrieves development users using a caller-supplied bootstrap secret. */
    CompletableFuture<List<User>> listDevelopmentUsers(ServerProfile profile, char[] bootstrapSecret);

    /** Creates a development-token session using a caller-supplied bootstrap secret. */
    CompletableFuture<AuthSession> createDevelopmentSession(
            ServerProfile profile, User user, char[] bootstrapSecret);
}
