package io.qualetor.otgcamera;

import io.qualetor.otgcamera.announcements.AnnouncementChannel;

/**
 * Keeps this install subscribed to the product's announcement channel.
 */
public class AnnouncementService {

    public static final String ANNOUNCEMENTS_TOPIC = "announcements";

    public static void subscribeToAnnouncements() {
        AnnouncementChannel.subscribe(ANNOUNCEMENTS_TOPIC);
    }
}
