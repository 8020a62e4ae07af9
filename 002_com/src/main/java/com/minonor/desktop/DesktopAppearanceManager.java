/*
 * Holds the user's appearance preferences, seeded at construction from a local preferences store,
 * and turns them into style classes and an inline style on a scene root. acceptAuthorized replaces
 * the preferences and the owning user id and writes both back to the store. belongsTo tells
 * callers whether the loaded preferences belong to a given user. apply resolves the SYSTEM theme
 * and motion settings against the OS each time it runs, so it must be called again on a scene
 * whose appearance should change.
 */
package com.minonor.desktop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.protocol.WorkspaceDtos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javafx.scene.Parent;
import javafx.scene.Scene;

/** Applies local-only appearance and keeps the last signed-in encrypted offline cache. */
final class DesktopAppearanceManager {
    private final WindowsDpapiUiPreferencesStore store;
    private WorkspaceDtos.UiPreferences current;
    /**
     * Stays null until a cache loads or acceptAuthorized runs; while null, belongsTo is false for
     * every user.
     */
    private UUID cachedUserId;

    DesktopAppearanceManager(ObjectMapper mapper) {
        store = new WindowsDpapiUiPreferencesStore(mapper);
        // An unavailable or unsupported cache must never prevent launching; defaults are safe.
        WorkspaceDtos.UiPreferences loaded = WorkspaceDtos.UiPreferences.defaults();
        // A RuntimeException from load leaves the defaults in place and no user id.
        try {
            Optional<WindowsDpapiUiPreferencesStore.Cached> cached = store.load();
            if (cached.isPresent()) {
                cachedUserId = cached.orElseThrow().userId();
                loaded = cached.orElseThrow().preferences();
            }
        } catch (RuntimeException ignored) {
            // Keep first-run/offline defaults.
        }
        current = loaded;
    }

    WorkspaceDtos.UiPreferences current() {
        return current;
    }

    void acceptAuthorized(UUID userId, WorkspaceDtos.UiPreferences preferences) {
        cachedUserId = Objects.requireNonNull(userId, "userId");
        current = Objects.requireNonNull(preferences, "preferences");
        // current is set before the write, so if store throws, the new preferences still apply for
        // the rest of the session.
        store.store(new WindowsDpapiUiPreferencesStore.Cached(userId, current));
    }

    boolean belongsTo(UUID userId) {
        return cachedUserId != null && cachedUserId.equals(userId);
    }

    void apply(Scene scene) {
        Parent root = scene.getRoot();
        // Removes every class this method can add, so repeated calls leave exactly one class from
        // each pair.
        root.getStyleClass().removeAll("theme-light", "theme-dark", "density-comfortable", "density-compact",
                "contrast-standard", "contrast-increased", "motion-full", "motion-reduced");
        // Stored preferences keep SYSTEM; it is resolved to the OS theme each time appearance is applied.
        WorkspaceDtos.ThemeMode effectiveTheme = current.themeMode();
        if (effectiveTheme == WorkspaceDtos.ThemeMode.SYSTEM) {
            effectiveTheme = isSystemDark() ? WorkspaceDtos.ThemeMode.DARK : WorkspaceDtos.ThemeMode.LIGHT;
        }
        root.getStyleClass().add(effectiveTheme == WorkspaceDtos.ThemeMode.DARK ? "theme-dark" : "theme-light");
        root.getStyleClass().add(current.density() == WorkspaceDtos.DensityMode.COMPACT
                ? "density-compact" : "density-comfortable");
        root.getStyleClass().add(current.contrast() == WorkspaceDtos.ContrastMode.INCREASED
                ? "contrast-increased" : "contrast-standard");
        boolean reduceMotion = current.motion() == WorkspaceDtos.MotionMode.REDUCED
                || (current.motion() == WorkspaceDtos.MotionMode.SYSTEM && systemReducedMotion());
        root.getStyleClass().add(reduceMotion ? "motion-reduced" : "motion-full");
        // textScale is a percentage of 14px: 100 gives 14.0 and 125 gives 17.5.
        double size = 14d * current.textScale() / 100d;
        root.setStyle("-fx-font-size: " + size + "px; -ql-accent: " + accentColor(current.accent()) + ";");
    }

    private static String accentColor(WorkspaceDtos.UiAccent accent) {
        // A custom accent is passed into the style unchanged; a named accent not listed below gets
        // the default colour.
        if (accent.kind() == WorkspaceDtos.AccentKind.CUSTOM) return accent.value();
        return switch (accent.value()) {
            case "emerald" -> "#18794E";
            case "azure" -> "#1769AA";
            case "violet" -> "#7557A6";
            case "antique-gold" -> "#A96F16";
            case "rose" -> "#A83F67";
            case "coral" -> "#B24A38";
            case "slate" -> "#53657A";
            default -> "#087D73";
        };
    }

    private static boolean isSystemDark() {
        // The minonor.systemTheme property, in any letter case, overrides the OS check; any value
        // other than dark or light falls through to the registry query.
        String override = System.getProperty("minonor.systemTheme", "").toLowerCase(Locale.ROOT);
        if ("dark".equals(override)) return true;
        if ("light".equals(override)) return false;
        try {
            Process personalize = new ProcessBuilder("reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "AppsUseLightTheme").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Returns dark only when the reg output shows AppsUseLightTheme as REG_DWORD 0x0
            // followed by whitespace; (?s) lets .* span lines. A missing value, any other value,
            // or a reg command that fails to start gives light.
            return new String(personalize.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                    .matches("(?s).*AppsUseLightTheme\\s+REG_DWORD\\s+0x0\\s.*");
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean systemReducedMotion() {
        // Only the minonor.reducedMotion system property is consulted.
        return Boolean.getBoolean("minonor.reducedMotion");
    }
}
