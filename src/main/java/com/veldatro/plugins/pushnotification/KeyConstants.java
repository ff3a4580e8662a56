package com.veldatro.plugins.pushnotification;

/**
 * Marks the push notification classes.
 */
public interface KeyConstants {
}
