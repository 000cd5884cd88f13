/*
 * Adds two right-click entries to the host's library menus and acts on the first selected item.
 * The edit entry fills a form from the file's ID3 tag when the item is an MP3, or from the
 * library's own values otherwise. On OK it writes the tag through a temporary copy, updates the
 * filler or karaoke library record, refreshes the library and reports the outcome. The explore
 * entry launches explorer.exe on the file or its folder. The context and logger saved in init are
 * used by every later action, so init must run before any menu entry fires.
 */
package com.cyvatix.plugins.metadataeditor;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.cyvatix.plugin.LibraryTarget;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.SongInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Metadata Editor plugin.
 *
 * <p>Contributes right-click library menu items —
 * <ul>
 *   <li><b>Edit metadata…</b> — edits the item's tags. For MP3 it writes the file's
 *       ID3 tag <b>and</b> updates QUP's library; for other items the edit updates
 *       the library only.</li>
 *   <li><b>Explore item</b> — opens the file in Windows Explorer.</li>
 * </ul>
 *
 * <p>Tags are read/written with mp3agic; {@code Throwable} (not {@code Exception}) is
 * caught around each tag call.
 */
public class MetadataEditorPlugin implements QUPPlugin {

    private static final String ID = "com.cyvatix.metadataeditor";
    private static final String NAME = "Metadata Editor";
    private static final String VERSION = "1.0.0";

    /**
     * Set only in init; every action method dereferences them without a null check.
     */
    private PluginContext ctx;
    private Logger log;

    @Override public String getId() { return ID; }
    @Override public String getName() { return NAME; }
    @Override public String getVersion() { return VERSION; }
    @Override public String getAuthor() { return "QUP"; }
    @Override public String getDescription() {
        return "Right-click a song in the library to edit its tags or open it in Explorer.";
    }

    @Override
    public void init(PluginContext context) {
        this.ctx = context;
        this.log = context.getLogger();
        // A null or empty selection builds no item; with several songs selected, only items.get(0)
        // is used, and the selection is captured when the menu is built.
        ctx.registerLibraryMenu(LibraryTarget.BOTH, items -> {
            if (items == null || items.isEmpty()) return null;
            JMenuItem m = new JMenuItem("Edit metadata…");
            m.addActionListener(e -> showEditDialog(items.get(0)));
            return m;
        });
        ctx.registerLibraryMenu(LibraryTarget.BOTH, items -> {
            if (items == null || items.isEmpty()) return null;
            JMenuItem m = new JMenuItem("Explore item");
            m.addActionListener(e -> exploreItem(items.get(0)));
            return m;
        });
        log.info("Metadata Editor initialized");
    }

    @Override
    public JPanel getConfigPanel() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        p.add(new JLabel("<html><b>Metadata Editor</b><br><br>"
                + "Right-click a song in the Karaoke or Filler library and choose:<br>"
                + "&nbsp;&nbsp;• <b>Edit metadata…</b> — edit tags (MP3 writes the file's ID3 + the<br>"
                + "&nbsp;&nbsp;&nbsp;&nbsp;library; MP4/ZIP karaoke edits the library only)<br>"
                + "&nbsp;&nbsp;• <b>Explore item</b> — open the file in Explorer<br><br>"
                + "There are no settings to configure.</html>"), BorderLayout.NORTH);
        return p;
    }

    @Override
    public void shutdown() { /* nothing to clean up */ }

    // ── edit dialog ────────────────────────────────────────────────────────

    private void showEditDialog(SongInfo info) {
        // This flag decides which fields appear, where initial values come from, and whether the
        // file itself is rewritten.
        boolean mp3 = isMp3(info);
        String fullPath = info.getFullPath();
        String fileName = new File(fullPath).getName();

        // For non-MP3 items year, track and comment stay empty, but their fields are never shown
        // anyway.
        String t = "", a = "", al = "", g = "", y = "", tr = "", cm = "";
        if (mp3) {
            // ID3 text wins when non-empty, else the library value; e.g. an empty ID3 title and
            // library title "Intro" gives "Intro"; year, track and comment come only from the tag.
            String[] id3 = readId3All(fullPath);
            t  = orElse(id3[0], info.getTitle());
            a  = orElse(id3[1], info.getArtist());
            al = orElse(id3[2], info.getAlbum());
            g  = orElse(id3[3], info.getGenre());
            y  = id3[4];
            tr = id3[5];
            cm = id3[6];
        } else {
            t  = nz(info.getTitle());
            a  = nz(info.getArtist());
            al = nz(info.getAlbum());
            g  = nz(info.getGenre());
        }

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 4, 3, 4);
        // A one-slot array lets addField advance a row counter shared with this method, so the
        // scope note lands on the row after the last field added.
        int row[] = {0};

        JTextField fTitle  = addField(panel, c, row, "Title",  t,  28);
        JTextField fArtist = addField(panel, c, row, "Artist", a,  28);
        // Album is shown only for MP3 and filler items; otherwise it is left out.
        JTextField fAlbum  = (mp3 || info.isFiller()) ? addField(panel, c, row, "Album", al, 28) : null;
        JTextField fGenre  = addField(panel, c, row, "Genre",  g,  28);
        JTextField fYear   = mp3 ? addField(panel, c, row, "Year",     y,  8)  : null;
        JTextField fTrack  = mp3 ? addField(panel, c, row, "Track #",  tr, 8)  : null;
        JTextField fComment = mp3 ? addField(panel, c, row, "Comment", cm, 28) : null;

        String scope = mp3 ? "MP3 — edits file tag + library"
                     : (info.isFiller() ? "edits filler library" : "edits karaoke library");
        // Resets the constraints addField left behind; fill and weightx keep the last field's
        // HORIZONTAL and 1.0.
        c.gridx = 0; c.gridy = row[0]; c.gridwidth = 2; c.anchor = GridBagConstraints.WEST;
        JLabel scopeNote = new JLabel(scope);
        scopeNote.setForeground(Color.GRAY);
        scopeNote.setFont(scopeNote.getFont().deriveFont(Font.ITALIC, 11f));
        panel.add(scopeNote, c);

        int choice = JOptionPane.showConfirmDialog(null, panel,
                "Edit Metadata — " + fileName, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the window both return without changing anything.
        if (choice != JOptionPane.OK_OPTION) return;

        // Values are trimmed; fields that were not shown yield null, which the library calls
        // receive as-is.
        String nT  = txt(fTitle), nA = txt(fArtist), nAl = (fAlbum != null) ? txt(fAlbum) : null;
        String nG  = txt(fGenre);
        String nY  = (fYear != null) ? txt(fYear) : null;
        String nTr = (fTrack != null) ? txt(fTrack) : null;
        String nC  = (fComment != null) ? txt(fComment) : null;

        boolean id3ok = true;
        // Starts true so a non-MP3 item is judged by the library result alone.
        if (mp3) id3ok = writeId3All(fullPath, nT, nA, nAl, nG, nY, nTr, nC);
        boolean libOk;
        if (info.isFiller()) {
            // The filler update is keyed by path and takes album but not year; the karaoke update
            // is keyed by hash and takes year but not album, so an MP3 karaoke album edit reaches
            // only the file.
            libOk = ctx.updateFillerMetadata(fullPath, nA, nT, nAl, nG);
        } else {
            libOk = ctx.updateSongMetadata(info.getHash(), nA, nT, nG, nY);
        }

        // Runs whatever the outcome, so the view reflects any partial write.
        ctx.refreshMediaLibrary();

        // An ID3 failure is reported this way only when the library call worked. An MP3 whose file
        // write worked counts as updated even when the library returned false.
        if (mp3 && !id3ok && libOk) {
            ctx.showNotification("Library updated, but writing the file's ID3 failed (locked/read-only?)", true);
        } else if (!libOk && (!mp3 || !id3ok)) {
            ctx.showNotification("Nothing was updated", true);
        } else {
            // A blank title falls back to the file name in the message.
            ctx.showNotification("Metadata updated: " + (nT.isEmpty() ? fileName : nT), false);
        }
    }

    /**
     * Puts a right-aligned, non-stretching label in column 0 and a horizontally stretching field
     * in column 1 of the current row, mutating the shared constraints, then moves to the next row.
     */
    private JTextField addField(JPanel p, GridBagConstraints c, int[] row, String label, String value, int cols) {
        c.gridx = 0; c.gridy = row[0]; c.gridwidth = 1; c.anchor = GridBagConstraints.EAST; c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        p.add(new JLabel(label + ":"), c);
        c.gridx = 1; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
        JTextField f = new JTextField(value != null ? value : "", cols);
        p.add(f, c);
        row[0]++;
        return f;
    }

    // ── Explore item ───────────────────────────────────────────────────────

    private void exploreItem(SongInfo info) {
        String path = info.getFullPath();
        File f = new File(path);
        try {
            // An existing file opens Explorer with it selected; a missing file whose folder exists
            // opens that folder; otherwise the user is told it was not found.
            if (f.isFile()) {
                new ProcessBuilder("explorer.exe", "/select," + f.getAbsolutePath()).start();
            } else if (f.getParentFile() != null && f.getParentFile().isDirectory()) {
                new ProcessBuilder("explorer.exe", f.getParentFile().getAbsolutePath()).start();
            } else {
                ctx.showNotification("File not found: " + path, true);
            }
        } catch (Exception ex) {
            log.warning("Explore failed: " + ex.getMessage());
            ctx.showNotification("Could not open Explorer: " + ex.getMessage(), true);
        }
    }

    // ── ID3 read/write (mp3agic, Throwable-guarded) ────────────────────────
    // Index: 0=title 1=artist 2=album 3=genre 4=year 5=track 6=comment

    private String[] readId3All(String filePath) {
        // Seven blanks, so a tagless file or any read failure still gives the caller indexes 0–6
        // with no nulls.
        String[] out = {"", "", "", "", "", "", ""};
        try {
            Mp3File mp3 = new Mp3File(filePath);
            // A v2 tag is preferred; v1 is read only when no v2 tag exists.
            if (mp3.hasId3v2Tag()) {
                ID3v2 t = mp3.getId3v2Tag();
                out[0] = nz(t.getTitle()); out[1] = nz(t.getArtist()); out[2] = nz(t.getAlbum());
                out[3] = nz(t.getGenreDescription()); out[4] = nz(t.getYear());
                out[5] = nz(t.getTrack()); out[6] = nz(t.getComment());
            } else if (mp3.hasId3v1Tag()) {
                ID3v1 t = mp3.getId3v1Tag();
                out[0] = nz(t.getTitle()); out[1] = nz(t.getArtist()); out[2] = nz(t.getAlbum());
                out[3] = nz(t.getGenreDescription()); out[4] = nz(t.getYear());
                out[5] = nz(t.getTrack()); out[6] = nz(t.getComment());
            }
        } catch (Throwable e) { /* keep blanks */ }
        return out;
    }

    private boolean writeId3All(String filePath, String title, String artist, String album,
                                 String genre, String year, String track, String comment) {
        File src = new File(filePath);
        // Returns false without creating the temp file when the path is not a regular, writable
        // file.
        if (!src.isFile() || !src.canWrite()) return false;
        // The temp copy sits next to the source, named by appending ".metmp" to the path.
        File tmp = new File(filePath + ".metmp");
        try {
            Mp3File mp3 = new Mp3File(filePath);
            // An existing v2 tag is edited in place, so frames not touched here are kept;
            // otherwise a new v2.4 tag is built, and any v1 tag is left as it was.
            ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag()
                    : new ID3v24Tag();
            tag.setTitle(title);
            tag.setArtist(artist);
            if (album != null) tag.setAlbum(album);
            // Year, track and comment are set unconditionally; for MP3 items they are never null,
            // since their fields were shown.
            tag.setYear(year);
            tag.setTrack(track);
            tag.setComment(comment);
            try {
                // A blank genre leaves the stored genre alone; if setting it throws, the failure
                // is logged and the rest of the tag is still saved.
                if (genre != null && !genre.isEmpty()) tag.setGenreDescription(genre);
            } catch (Throwable ge) {
                log.fine("genre set skipped: " + ge);
            }
            // Only a newly built tag needs attaching; an existing one was changed in place.
            if (!mp3.hasId3v2Tag()) mp3.setId3v2Tag(tag);
            mp3.save(tmp.getAbsolutePath());
            // The temp file replaces the original in one move, so the original is never missing. If
            // the move fails, the catch below removes the temp copy and the file keeps its old tag.
            Files.move(tmp.toPath(), src.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Throwable e) {
            log.warning("ID3 write failed for " + filePath + ": " + e);
            if (tmp.exists()) tmp.delete();
            return false;
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private static boolean isMp3(SongInfo info) {
        // Extension is checked first, then the path suffix, both ignoring case; e.g. a path ending
        // "SONG.MP3" with no extension still counts.
        String ext = info.getExtension();
        if (ext != null && ext.equalsIgnoreCase("mp3")) return true;
        String p = info.getFullPath();
        return p != null && p.toLowerCase().endsWith(".mp3");
    }

    private static String nz(String s) { return s != null ? s : ""; }
    private static String txt(JTextField f) { return f.getText().trim(); }
    /**
     * Treats an empty string like null; e.g. orElse("", null) gives "".
     */
    private static String orElse(String v, String d) { return (v != null && !v.isEmpty()) ? v : nz(d); }
}
