/*
 * Stores one value per file, encrypted for the current Windows user through DPAPI. The file lives
 * in the folder named by a system property, else in the user's local app data, else in the home
 * folder. read, write and delete use only the file path and hold no other state. JsonStore adds
 * JSON mapping on top, and the desktop's snapshot and preference stores subclass it with fixed
 * file names.
 */
package com.minonor.desktop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.SecureStorageException;
import com.sun.jna.platform.win32.Crypt32Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;

/** One file of the current user, protected with Windows DPAPI; the shared body of the desktop's stores. */
class DpapiFile {
    /** Names the folder that holds the files instead of the user's local app data (or home) folder. */
    static final String FOLDER_PROPERTY = "minonor.storageDir";

    /**
     * Fixed when the object is built; later changes to the environment or properties do not move
     * it.
     */
    private final Path path;

    DpapiFile(String name) {
        String localAppData = System.getenv("LOCALAPPDATA");
        Path folder = localAppData != null
                ? Path.of(localAppData, "MinoNor")
                : Path.of(System.getProperty("user.home"), ".minonor");
        // The property wins, then LOCALAPPDATA\MinoNor, then ~/.minonor. The name is always
        // appended as the last path element.
        path = Path.of(System.getProperty(FOLDER_PROPERTY, folder.toString()), name);
    }

    /**
     * Returns empty only when the file does not exist. Other read failures become
     * SecureStorageException.
     */
    Optional<byte[]> read() {
        final byte[] sealed;
        try {
            sealed = Files.readAllBytes(path);
        } catch (NoSuchFileException missing) {
            return Optional.empty();
        } catch (IOException failure) {
            throw new SecureStorageException("Protected data could not be read", failure);
        }
        return Optional.of(Crypt32Util.cryptUnprotectData(sealed));
    }

    void write(byte[] plain) {
        // Data is encrypted before any file is touched, so the plaintext is never written to disk.
        byte[] sealed = Crypt32Util.cryptProtectData(plain);
        try {
            Files.createDirectories(path.getParent());
            // Snapshots are written from several threads at once: each write has its own temporary file.
            Path temporary = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
            Files.write(temporary, sealed);
            // The atomic rename means readers see either the old sealed file or the complete new
            // one, never a partial write.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            throw new SecureStorageException("Protected data could not be written", failure);
        }
    }

    void delete() {
        try {
            // Deleting a file that is already gone is not an error.
            Files.deleteIfExists(path);
        } catch (IOException failure) {
            throw new SecureStorageException("Protected data could not be deleted", failure);
        }
    }

    /** A DPAPI-protected file holding one value as JSON through the caller's mapper. */
    static class JsonStore<T> extends DpapiFile {
        private final ObjectMapper mapper;
        private final Class<T> type;

        JsonStore(String name, ObjectMapper mapper, Class<T> type) {
            super(name);
            // The mapper is required up front. The type is passed through to readValue when
            // loading.
            this.mapper = Objects.requireNonNull(mapper, "mapper");
            this.type = type;
        }

        public void store(T value) {
            try {
                write(mapper.writeValueAsBytes(value));
            } catch (IOException failure) {
                throw new SecureStorageException("Data could not be prepared for protection", failure);
            }
        }

        /**
         * A missing file loads as empty. A file that decrypts but does not map to the type throws
         * instead.
         */
        public Optional<T> load() {
            Optional<byte[]> plain = read();
            if (plain.isEmpty()) {
                return Optional.empty();
            }
            try {
                return Optional.of(mapper.readValue(plain.get(), type));
            } catch (IOException failure) {
                throw new SecureStorageException("Protected data is not valid", failure);
            }
        }

        public void clear() {
            delete();
        }
    }
}
