/*
 * A stand-in for Windows DPAPI (JNA's Crypt32Util), for machines without DPAPI. It seals data with
 * AES-GCM under a random key kept in an owner-only file of the user's home, created on first use.
 * The system property minonor.dpapiStubKey names another key file.
 */
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypt32Util {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int NONCE_BYTES = 12;
    private static final Set<PosixFilePermission> OWNER_ONLY = PosixFilePermissions.fromString("rw-------");

    private Crypt32Util() {
    }

    /**
     * Returns a 12-byte nonce followed by AES-GCM output, readable only with this key file. JNA's
     * version returns a Windows DPAPI blob bound to the user account instead.
     */
    public static byte[] cryptProtectData(byte[] data) {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, nonce, data, 0);
        byte[] blob = Arrays.copyOf(nonce, NONCE_BYTES + sealed.length);
        System.arraycopy(sealed, 0, blob, NONCE_BYTES, sealed.length);
        return blob;
    }

    /**
     * Failures throw IllegalStateException or UncheckedIOException here, whereas JNA's version
     * throws Win32Exception.
     */
    public static byte[] cryptUnprotectData(byte[] data) {
        if (data.length < NONCE_BYTES) {
            throw new IllegalStateException("Protected data is truncated");
        }
        return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(data, NONCE_BYTES), data, NONCE_BYTES);
    }

    private static byte[] crypt(int mode, byte[] nonce, byte[] data, int offset) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key(), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (GeneralSecurityException failure) {
            throw new IllegalStateException("Data could not be protected or unprotected", failure);
        }
    }

    private static synchronized SecretKeySpec key() {
        Path file = Path.of(System.getProperty("minonor.dpapiStubKey",
                Path.of(System.getProperty("user.home"), ".minonor-dpapi-stub.key").toString()));
        try {
            if (Files.notExists(file)) {
                byte[] fresh = new byte[32];
                RANDOM.nextBytes(fresh);
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.createFile(file, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
                Files.write(file, fresh);
            }
            return new SecretKeySpec(Files.readAllBytes(file), "AES");
        } catch (IOException failure) {
            throw new UncheckedIOException("The stand-in DPAPI key is unavailable", failure);
        }
    }
}
