// Stand-in for the player's plugin API, which can't be had here: only the members the plugin calls.
package com.cyvatix.plugin;

import java.util.List;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.JMenuItem;

/** What the player hands a plugin in init. */
public interface PluginContext {
    Logger getLogger();

    /** The factory gets the selected items and gives a menu item, or null for none. */
    void registerLibraryMenu(LibraryTarget target, Function<List<SongInfo>, JMenuItem> factory);

    /** Updates the karaoke entry with this hash; false when there is none. */
    boolean updateSongMetadata(String hash, String artist, String title, String genre, String year);

    /** Updates the filler entry with this path; false when there is none. */
    boolean updateFillerMetadata(String path, String artist, String title, String album, String genre);

    void refreshMediaLibrary();

    void showNotification(String message, boolean error);
}
