/*
 * The only player type there is; PodcastPreferences falls back to it when no setting is stored.
 */
package com.welrerel.Hi1Music;

/**
 * How the player gets its audio; the app only streams (or plays a cached copy) for now.
 */
public enum PlayerType {
    STREAM
}
