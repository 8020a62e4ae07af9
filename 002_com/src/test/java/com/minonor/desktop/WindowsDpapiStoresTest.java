/*
 * Checks that the DPAPI-backed stores for the offline workspace snapshot, the offline social
 * snapshot, UI preferences and the refresh token survive a restart. A restart is simulated by
 * building fresh store objects over the same folder. The test also checks that no stored file
 * contains plaintext user ids or tokens, that a tampered file is rejected, and that clear leaves
 * nothing to load. System properties point the stores at the JUnit temporary folder before each
 * test, and the full property set captured earlier is restored afterwards.
 */
package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.OfflineSocialSnapshot;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsDpapiStoresTest {
    /**
     * The protocol's own configured mapper, so snapshots are serialized the same way the client
     * serializes them.
     */
    private final ObjectMapper mapper = new ProtocolCodec().mapper();
    /**
     * Captured when the instance is built, before useTemporaryFolder changes anything; JUnit
     * builds a new instance per test, so each test restores its own copy.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    @TempDir
    Path folder;

    @BeforeEach
    void useTemporaryFolder() {
        System.setProperty(DpapiFile.FOLDER_PROPERTY, folder.toString());
        // The minonor.dpapiStubKey property points at a file inside the temporary folder, so it is
        // removed along with the folder.
        System.setProperty("minonor.dpapiStubKey", folder.resolve("stub.key").toString());
    }

    @AfterEach
    void restoreFolder() {
        System.setProperties(saved);
    }

    @Test
    void offlineDataAndPreferencesSurviveARestartEncryptedUntilCleared() throws IOException {
        UUID user = UuidV7.next();
        UUID campaign = UuidV7.next();
        Instant now = Instant.now();
        // Whole-snapshot equality is asserted after reloading, so every component here must
        // round-trip unchanged.
        var workspace = new OfflineWorkspaceSnapshot(1, user, campaign, now,
                new ApiDtos.CampaignDto(campaign, ApiDtos.CampaignStatusDto.ACTIVE, "Harbor", "", "minonor.freeform",
                        Map.of(), 1, user, now, now),
                List.of(), List.of(),
                new WorkspaceDtos.CampaignHub(campaign, UuidV7.next(),
                        List.of("dashboard", "live", "story", "world", "roster", "studio"), UuidV7.next(), "owner",
                        null, List.of()),
                List.of(), new WorkspaceDtos.StoryTimeline(List.of()), List.of(), List.of(), "draft",
                WorkspaceDtos.AudienceKind.DM_TEAM);
        var social = new OfflineSocialSnapshot(1, user, now,
                new WorkspaceDtos.SocialInbox(true, now, false, List.of(), List.of(), List.of(), List.of(), 0, 0),
                List.of());
        var preferences = new WorkspaceDtos.UiPreferences(WorkspaceDtos.ThemeMode.DARK,
                new WorkspaceDtos.UiAccent(WorkspaceDtos.AccentKind.PRESET, "azure"), WorkspaceDtos.DensityMode.COMPACT,
                150, WorkspaceDtos.ContrastMode.INCREASED, WorkspaceDtos.MotionMode.REDUCED, true,
                new WorkspaceDtos.DesktopLayout(WorkspaceDtos.DesktopLayoutMode.PREPARE, List.of()), 3, now);
        new WindowsDpapiWorkspaceStore(mapper).store(workspace);
        new WindowsDpapiSocialStore(mapper).store(social);
        // Preferences are kept per user, and belongsTo later checks that this user owns them.
        new DesktopAppearanceManager(mapper).acceptAuthorized(user, preferences);

        // Fresh instances act as a restarted app reading the same folder.
        var workspaceStore = new WindowsDpapiWorkspaceStore(mapper);
        var socialStore = new WindowsDpapiSocialStore(mapper);
        var appearance = new DesktopAppearanceManager(mapper);
        assertEquals(Optional.of(workspace), workspaceStore.load());
        assertEquals(Optional.of(social), socialStore.load());
        assertTrue(appearance.belongsTo(user));
        assertEquals(preferences, appearance.current());
        // The user id appears in every snapshot, so finding it in no file shows that nothing was
        // written as plaintext.
        assertNoFileContains(user.toString());

        Path workspaceFile = folder.resolve("offline-workspace.dpapi");
        byte[] tampered = Files.readAllBytes(workspaceFile);
        // Flipping one bit in the middle of the file must make load throw rather than return
        // altered data.
        tampered[tampered.length / 2] ^= 1;
        Files.write(workspaceFile, tampered);
        assertThrows(RuntimeException.class, workspaceStore::load);

        workspaceStore.clear();
        socialStore.clear();
        // After clear, fresh stores find nothing and return empty rather than failing.
        assertEquals(Optional.empty(), new WindowsDpapiWorkspaceStore(mapper).load());
        assertEquals(Optional.empty(), new WindowsDpapiSocialStore(mapper).load());
    }

    @Test
    void refreshTokenAndRevocationMarkSurviveARestartUntilCleared() throws IOException {
        // The non-ASCII characters check that the char[] token round-trips beyond ASCII.
        char[] token = "refresh-tökén".toCharArray();
        var store = new WindowsDpapiRefreshTokenStore();
        store.store(token);
        store.markRevocationPending();

        var restarted = new WindowsDpapiRefreshTokenStore();
        assertArrayEquals(token, restarted.load().orElseThrow());
        assertTrue(restarted.revocationPending());
        // "refresh-t" is the ASCII prefix of the token, so it would show up in the decoded bytes
        // if the token were stored as plain UTF-8.
        assertNoFileContains("refresh-t");
        restarted.clearRevocationPending();
        // Clearing the pending mark must leave the token itself in place.
        assertFalse(new WindowsDpapiRefreshTokenStore().revocationPending());
        assertTrue(new WindowsDpapiRefreshTokenStore().load().isPresent());

        restarted.markRevocationPending();
        // Clear removes both the token and a pending revocation mark set just before.
        restarted.clear();
        var cleared = new WindowsDpapiRefreshTokenStore();
        assertTrue(cleared.load().isEmpty());
        assertFalse(cleared.revocationPending());
    }

    private void assertNoFileContains(String plain) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                // ISO-8859-1 maps each byte to exactly one char, so any file decodes without loss
                // and an ASCII substring can be searched directly.
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                assertFalse(bytes.contains(plain), file::toString);
            }
        }
    }
}
