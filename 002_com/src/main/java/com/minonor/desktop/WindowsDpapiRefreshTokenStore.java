/*
 * Keeps the refresh token and a one-byte pending-logout mark in two separate DPAPI files. Both
 * token conversions zero their temporary plaintext buffers once the value has been written or
 * copied.
 */
package com.minonor.desktop;

import com.minonor.client.core.RefreshTokenStore;
import com.sun.jna.platform.win32.Crypt32Util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

/** Keeps the refresh token and a pending server-logout mark in current-user files protected with Windows DPAPI. */
final class WindowsDpapiRefreshTokenStore implements RefreshTokenStore {
    /**
     * Each value has its own file, so clearing the pending mark leaves the token in place.
     */
    private final DpapiFile token = new DpapiFile("refresh-token.dpapi");
    private final DpapiFile revocation = new DpapiFile("revocation-pending.dpapi");

    WindowsDpapiRefreshTokenStore() {
        // Fails here when current-user DPAPI is unavailable, so that the caller disables production sign-in.
        Crypt32Util.cryptUnprotectData(Crypt32Util.cryptProtectData(new byte[1]));
    }

    @Override
    public void store(char[] refreshToken) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(refreshToken));
        // The encoder's array can be longer than its content, so only the bytes up to limit are
        // kept.
        byte[] plain = Arrays.copyOf(encoded.array(), encoded.limit());
        try {
            token.write(plain);
        } finally {
            // Both the copy and the encoder's array are wiped, even when the write fails.
            Arrays.fill(plain, (byte) 0);
            Arrays.fill(encoded.array(), (byte) 0);
        }
    }

    @Override
    public Optional<char[]> load() {
        return token.read().map(plain -> {
            CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            char[] value = Arrays.copyOf(decoded.array(), decoded.limit());
            Arrays.fill(plain, (byte) 0);
            // The caller gets its own copy; the decoder's buffer is wiped.
            Arrays.fill(decoded.array(), '\0');
            return value;
        });
    }

    @Override
    public void markRevocationPending() {
        // Only the file's existence matters; its content is never read back.
        revocation.write(new byte[] {1});
    }

    @Override
    public boolean revocationPending() {
        return revocation.read().isPresent();
    }

    @Override
    public void clearRevocationPending() {
        revocation.delete();
    }

    @Override
    public void clear() {
        // The token is deleted first, then the pending mark.
        token.delete();
        revocation.delete();
    }
}
