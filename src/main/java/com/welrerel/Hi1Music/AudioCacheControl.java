package com.welrerel.Hi1Music;

/**
 * The type AudioCacheService implements; its callers use the service directly, so it declares
 * nothing.
 */
public interface AudioCacheControl {
}
