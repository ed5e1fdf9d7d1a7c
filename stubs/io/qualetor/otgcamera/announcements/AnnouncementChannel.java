/*
 * STAND-IN for the push service of the product's announcements server, which can't be had here.
 * It takes subscriptions and keeps them for this process; nothing is sent anywhere.
 */

package io.qualetor.otgcamera.announcements;

import java.util.HashSet;
import java.util.Set;

public class AnnouncementChannel {

    private static final Set<String> sTopics = new HashSet<>();

    public static synchronized void subscribe(String topic) {
        sTopics.add(topic);
    }

    public static synchronized boolean isSubscribed(String topic) {
        return sTopics.contains(topic);
    }
}
