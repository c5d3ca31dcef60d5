package com.welrerel.Hi1Music;

/** Type of the screen's playlistAdapterHolder field, which is only ever cleared. */
final class PlaylistTaskHolder {
}
