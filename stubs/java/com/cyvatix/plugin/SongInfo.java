// Stand-in for the player's plugin API, which can't be had here: only the members the plugin calls.
package com.cyvatix.plugin;

/** An item of a media library. */
public interface SongInfo {
    String getFullPath();
    String getExtension();
    String getTitle();
    String getArtist();
    String getAlbum();
    String getGenre();
    String getHash();
    boolean isFiller();
}
