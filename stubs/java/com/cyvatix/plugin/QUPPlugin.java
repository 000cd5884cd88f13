// Stand-in for the player's plugin API, which can't be had here: only the members the plugin calls.
package com.cyvatix.plugin;

import javax.swing.JPanel;

/** What the player calls on a plugin it loads. */
public interface QUPPlugin {
    String getId();
    String getName();
    String getVersion();
    String getAuthor();
    String getDescription();
    void init(PluginContext context);
    JPanel getConfigPanel();
    void shutdown();
}
