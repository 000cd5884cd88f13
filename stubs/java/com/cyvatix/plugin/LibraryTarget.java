// Stand-in for the player's plugin API, which can't be had here: only the members the plugin calls.
package com.cyvatix.plugin;

/** The media library a menu entry is registered for. */
public enum LibraryTarget { KARAOKE, FILLER, BOTH }
