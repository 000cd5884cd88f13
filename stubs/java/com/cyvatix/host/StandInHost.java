// Stand-in for the karaoke player that loads plugins, which can't be had here: it creates
// MetadataEditorPlugin, hands it a working PluginContext and shows the Karaoke and Filler libraries
// with their right-click menus. Its arguments are song files; those after --filler are filler.
package com.cyvatix.host;

import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.SongInfo;
import com.cyvatix.plugins.metadataeditor.MetadataEditorPlugin;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class StandInHost implements PluginContext {

    /** A library entry: title from the file name, empty tags, and for karaoke a hash of the path. */
    public static class Song implements SongInfo {
        public final String path, extension, hash;
        public final boolean filler;
        public String title, artist = "", album = "", genre = "", year;

        Song(String file, boolean filler) {
            path = new File(file).getAbsolutePath();
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            extension = dot < 0 ? "" : name.substring(dot + 1);
            title = dot < 0 ? name : name.substring(0, dot);
            this.filler = filler;
            hash = filler ? null : Integer.toHexString(path.hashCode());
        }

        @Override public String getFullPath() { return path; }
        @Override public String getExtension() { return extension; }
        @Override public String getTitle() { return title; }
        @Override public String getArtist() { return artist; }
        @Override public String getAlbum() { return album; }
        @Override public String getGenre() { return genre; }
        @Override public String getHash() { return hash; }
        @Override public boolean isFiller() { return filler; }
        @Override public String toString() {
            return String.join(" | ", title, artist, album, genre, year == null ? "" : year);
        }
    }

    public final List<Song> karaoke = new ArrayList<>(), filler = new ArrayList<>();
    public final QUPPlugin plugin = new MetadataEditorPlugin();
    public final JLabel status = new JLabel(" ");
    private final List<Map.Entry<LibraryTarget, Function<List<SongInfo>, JMenuItem>>> menus = new ArrayList<>();
    private final JList<Song> karaokeList = new JList<>(), fillerList = new JList<>();
    private final Logger logger = Logger.getLogger("com.cyvatix.host");

    public StandInHost(String... files) {
        boolean isFiller = false;
        for (String f : files) {
            if (f.equals("--filler")) isFiller = true;
            else (isFiller ? filler : karaoke).add(new Song(f, isFiller));
        }
        refreshMediaLibrary();
        plugin.init(this);
    }

    /** The right-click menu of a library: what each factory registered for it gives, nulls left out. */
    public List<JMenuItem> menuFor(LibraryTarget library, List<? extends SongInfo> selected) {
        List<SongInfo> songs = new ArrayList<>(selected);
        List<JMenuItem> items = new ArrayList<>();
        for (Map.Entry<LibraryTarget, Function<List<SongInfo>, JMenuItem>> m : menus) {
            if (m.getKey() != library && m.getKey() != LibraryTarget.BOTH) continue;
            JMenuItem item = m.getValue().apply(songs);
            if (item != null) items.add(item);
        }
        return items;
    }

    @Override public Logger getLogger() { return logger; }

    @Override
    public void registerLibraryMenu(LibraryTarget target, Function<List<SongInfo>, JMenuItem> factory) {
        menus.add(Map.entry(target, factory));
    }

    @Override
    public boolean updateSongMetadata(String hash, String artist, String title, String genre, String year) {
        return update(karaoke, s -> s.hash.equals(hash), s -> {
            s.artist = artist; s.title = title; s.genre = genre; s.year = year;
        });
    }

    @Override
    public boolean updateFillerMetadata(String path, String artist, String title, String album, String genre) {
        return update(filler, s -> s.path.equals(path), s -> {
            s.artist = artist; s.title = title; s.album = album; s.genre = genre;
        });
    }

    /** Changes the library's first entry that matches; false when none does. */
    private static boolean update(List<Song> library, Predicate<Song> match, Consumer<Song> change) {
        for (Song s : library) {
            if (!match.test(s)) continue;
            change.accept(s);
            return true;
        }
        return false;
    }

    @Override
    public void refreshMediaLibrary() {
        karaokeList.setListData(karaoke.toArray(new Song[0]));
        fillerList.setListData(filler.toArray(new Song[0]));
    }

    @Override
    public void showNotification(String message, boolean error) {
        String line = (error ? "ERROR: " : "") + message;
        System.out.println(line);
        status.setText(line);
    }

    /** The window: both libraries, a settings button and the status line. Closing it shuts the plugin down. */
    public void show() {
        JFrame frame = new JFrame("Media library");
        JPanel lists = new JPanel(new GridLayout(2, 1));
        addLibrary(lists, "Karaoke", karaokeList, LibraryTarget.KARAOKE);
        addLibrary(lists, "Filler", fillerList, LibraryTarget.FILLER);
        JButton settings = new JButton("Plugin settings…");
        settings.addActionListener(e -> showSettings(frame));
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(status, BorderLayout.CENTER);
        bottom.add(settings, BorderLayout.EAST);
        frame.add(lists, BorderLayout.CENTER);
        frame.add(bottom, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { plugin.shutdown(); }
        });
        frame.setSize(720, 420);
        frame.setVisible(true);
    }

    private void addLibrary(JPanel to, String name, JList<Song> list, LibraryTarget library) {
        list.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { popup(e); }
            @Override public void mouseReleased(MouseEvent e) { popup(e); }

            private void popup(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                // A right-click on a row selects it (keeping a selection it belongs to); elsewhere it clears.
                int row = list.locationToIndex(e.getPoint());
                Rectangle cell = row < 0 ? null : list.getCellBounds(row, row);
                if (cell == null || !cell.contains(e.getPoint())) list.clearSelection();
                else if (!list.isSelectedIndex(row)) list.setSelectedIndex(row);
                JPopupMenu menu = new JPopupMenu();
                menuFor(library, list.getSelectedValuesList()).forEach(menu::add);
                if (menu.getComponentCount() > 0) menu.show(list, e.getX(), e.getY());
            }
        });
        JScrollPane pane = new JScrollPane(list);
        pane.setBorder(BorderFactory.createTitledBorder(name + " (title | artist | album | genre | year)"));
        to.add(pane);
    }

    private void showSettings(JFrame frame) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel("<html><b>" + plugin.getName() + "</b> " + plugin.getVersion() + " by "
                + plugin.getAuthor() + "<br>" + plugin.getDescription() + "</html>"), BorderLayout.NORTH);
        p.add(plugin.getConfigPanel(), BorderLayout.CENTER);
        JOptionPane.showMessageDialog(frame, p, "Plugin settings", JOptionPane.PLAIN_MESSAGE);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new StandInHost(args).show());
    }
}
