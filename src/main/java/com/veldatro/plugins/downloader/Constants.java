package com.veldatro.plugins.downloader;

/**
 * Marks the downloader's front end and service.
 */
interface Constants {
}
