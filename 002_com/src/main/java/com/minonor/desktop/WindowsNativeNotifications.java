package com.minonor.desktop;

import com.minonor.protocol.WorkspaceDtos;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.net.URL;

/** Shows one native desktop notification (a Windows toast) per server notification through the system tray. */
final class WindowsNativeNotifications {
    private TrayIcon trayIcon;

    /** Shows the notification; without a system tray, or on failure, nothing is shown. */
    void show(WorkspaceDtos.NotificationItem notification) {
        String text = switch (notification.kind()) {
            case INVITATION -> "You were invited to a campaign.";
            case MENTION -> "You were mentioned in a campaign.";
            case ROLL_REQUEST -> "A roll was requested from you.";
            case SESSION_START -> "A campaign session has started.";
            case ASSIGNMENT -> "Something was assigned to you.";
            case DIRECT_MESSAGE -> "You have a new direct message.";
        };
        try {
            if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
                return;
            }
            if (trayIcon == null) {
                TrayIcon icon = new TrayIcon(iconImage(), "MinoNor");
                icon.setImageAutoSize(true);
                SystemTray.getSystemTray().add(icon);
                trayIcon = icon;
            }
            trayIcon.displayMessage("MinoNor", text, TrayIcon.MessageType.INFO);
        } catch (AWTException | RuntimeException ignored) {
            // A notification that cannot be shown is skipped; the caller does not expect failures.
        }
    }

    /** Removes the tray icon, if one was added. */
    void close() {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            trayIcon = null;
        }
    }

    private static Image iconImage() {
        URL url = WindowsNativeNotifications.class.getResource("minonor-icon.png");
        if (url != null) {
            return Toolkit.getDefaultToolkit().getImage(url);
        }
        BufferedImage plain = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        var graphics = plain.createGraphics();
        graphics.setColor(new Color(0x087D73));
        graphics.fillRect(0, 0, 16, 16);
        graphics.dispose();
        return plain;
    }
}
