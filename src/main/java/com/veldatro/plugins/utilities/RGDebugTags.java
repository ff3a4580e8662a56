package com.veldatro.plugins.utilities;

/**
 * Marks the classes that log through RGPluginsLog.
 */
public interface RGDebugTags {
}
