/*
 * Tests the metadata editor plugin as loaded by StandInHost. Each test gets a menu entry through
 * host.menuFor, clicks it on the Swing event thread, and waits for the modal dialog with open. It
 * then fills fields with set and closes the dialog with press. Finally it checks the file's ID3
 * tags through mp3agic, the host's Song fields and the status label. The dialog field is shared
 * between open and press, so every open must be followed by a press before the next open.
 */
package com.cyvatix.plugins.metadataeditor;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvatix.host.StandInHost;
import com.cyvatix.host.StandInHost.Song;
import com.cyvatix.plugin.LibraryTarget;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plugin as the stand-in host loads it: its menus, the real edit dialog, its PluginContext. */
class MetadataEditorPluginTest {

    /**
     * JUnit gives each test a fresh temporary folder, and every generated media file is written
     * there.
     */
    @TempDir Path dir;
    /**
     * The edit dialog now showing: open sets it and press resets it to null. open only searches
     * while this is null, so a dialog left set would hand the next open the old dialog's fields.
     */
    private JDialog dialog;

    @Test
    void loadRegistersBothEntriesForBothLibraries() {
        StandInHost host = new StandInHost("a.mp3", "--filler", "b.mp3");
        for (LibraryTarget library : List.of(LibraryTarget.KARAOKE, LibraryTarget.FILLER)) {
            Song song = (library == LibraryTarget.KARAOKE ? host.karaoke : host.filler).get(0);
            // Each library's menu for one selected song holds exactly these two entries, in this
            // order.
            assertEquals(List.of("Edit metadata…", "Explore item"),
                    host.menuFor(library, List.of(song)).stream().map(JMenuItem::getText).toList());
            // With nothing selected, menuFor returns an empty list because it leaves out null
            // items.
            assertEquals(List.of(), host.menuFor(library, List.of()));
        }
        // The config panel's first component must be a JLabel, or this cast throws
        // ClassCastException.
        String help = ((JLabel) host.plugin.getConfigPanel().getComponent(0)).getText();
        assertTrue(help.contains("Edit metadata…") && help.contains("There are no settings to configure."));
    }

    @Test
    void editMp3WritesTheTagAndTheLibrary() throws Exception {
        ID3v2 v2 = new ID3v24Tag();
        v2.setTitle("V2 Title"); v2.setYear("1999"); v2.setTrack("3"); v2.setComment("old");
        ID3v1 v1 = new ID3v1Tag();
        v1.setTitle("V1 Title"); v1.setArtist("V1 Artist");
        Path song = mp3("song.mp3", v2, v1), bgm = mp3("bgm.mp3", null, null);
        StandInHost host = new StandInHost(song.toString(), "--filler", bgm.toString());
        Song k = host.karaoke.get(0), f = host.filler.get(0);
        // The v2 tag has no artist, and the expected dialog shows this library value rather than
        // the v1 artist.
        k.artist = "Lib Artist";

        // open keys the fields in a LinkedHashMap, so values come out in the dialog's
        // top-to-bottom order.
        Map<String, JTextField> fields = open(entry(host, k, "Edit metadata…"));
        // The v2 tag wins over v1, the library fills what it leaves empty; year, track and comment are the file's.
        assertEquals(List.of("V2 Title", "Lib Artist", "", "", "1999", "3", "old"),
                fields.values().stream().map(JTextField::getText).toList());
        set(fields, "Title:", "New Title", "Artist:", "New Artist", "Genre:", "Rock", "Year:", "2001");
        press("OK");
        // The file is read again from disk, so the check covers what was written rather than
        // anything held in memory.
        ID3v2 tag = new Mp3File(song.toString()).getId3v2Tag();
        assertEquals(List.of("New Title", "New Artist", "Rock", "2001"),
                List.of(tag.getTitle(), tag.getArtist(), tag.getGenreDescription(), tag.getYear()));
        // The host matched k by its path hash in updateSongMetadata and stored these values.
        assertEquals(List.of("New Title", "New Artist", "Rock", "2001"), List.of(k.title, k.artist, k.genre, k.year));
        // showNotification was called with error false, so the text has no ERROR prefix.
        assertEquals("Metadata updated: New Title", host.status.getText());

        set(open(entry(host, f, "Edit metadata…")), "Title:", "Calm", "Album:", "Lounge");
        press("OK");
        // bgm.mp3 was built with no tags at all, yet after OK it must carry a v2 tag.
        tag = new Mp3File(bgm.toString()).getId3v2Tag();
        assertEquals(List.of("Calm", "Lounge"), List.of(tag.getTitle(), tag.getAlbum()));
        assertEquals(List.of("Calm", "Lounge"), List.of(f.title, f.album));
        assertEquals("Metadata updated: Calm", host.status.getText());
    }

    @Test
    void editNonMp3UpdatesTheLibraryOnly() throws Exception {
        // These files are not MP3s, and their bytes are checked unchanged at the end.
        Path clip = Files.write(dir.resolve("clip.mp4"), new byte[] {1, 2, 3});
        Path loop = Files.write(dir.resolve("loop.ogg"), new byte[] {4, 5});
        StandInHost host = new StandInHost(clip.toString(), "--filler", loop.toString());
        Song k = host.karaoke.get(0), f = host.filler.get(0);
        k.artist = "Old Band"; k.year = "1990"; f.album = "Chill";

        Map<String, JTextField> fields = open(entry(host, k, "Edit metadata…"));
        // A non-MP3 karaoke song gets only these three fields.
        assertEquals(List.of("Title:", "Artist:", "Genre:"), List.copyOf(fields.keySet()));
        assertEquals("Old Band", fields.get("Artist:").getText());
        set(fields, "Artist:", "Band");
        press("OK");
        assertEquals(List.of("clip", "Band"), List.of(k.title, k.artist));
        // There is no Year field, so the update passes null for the year and replaces the "1990"
        // set above.
        assertNull(k.year);

        fields = open(entry(host, f, "Edit metadata…"));
        // A non-MP3 filler item also gets an Album field.
        assertEquals(List.of("Title:", "Artist:", "Album:", "Genre:"), List.copyOf(fields.keySet()));
        assertEquals("Chill", fields.get("Album:").getText());
        set(fields, "Album:", "Ambient");
        press("OK");
        assertEquals("Ambient", f.album);
        assertEquals("Metadata updated: loop", host.status.getText());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(clip));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(loop));
    }

    @Test
    void cancelFailedWritesAndMissingEntries() throws Exception {
        Path song = mp3("song.mp3", null, null);
        // The name ends in .mp3 but the content is not MPEG data, so rewriting its tag fails.
        Path noise = Files.write(dir.resolve("noise.mp3"), "not mpeg".getBytes());
        Path clip = Files.write(dir.resolve("clip.mp4"), new byte[] {1});
        StandInHost host = new StandInHost(song.toString(), noise.toString(), clip.toString());
        Song s = host.karaoke.get(0), n = host.karaoke.get(1), c = host.karaoke.get(2);
        // This snapshot proves that Cancel leaves the file byte-for-byte unchanged.
        byte[] before = Files.readAllBytes(song);

        set(open(entry(host, s, "Edit metadata…")), "Title:", "Changed");
        press("Cancel");
        assertArrayEquals(before, Files.readAllBytes(song));
        assertEquals("song", s.title);
        // The status still holds the single space set by the host, so Cancel sent no notification.
        assertEquals(" ", host.status.getText());

        set(open(entry(host, n, "Edit metadata…")), "Title:", "Noise");
        press("OK");
        assertEquals("ERROR: Library updated, but writing the file's ID3 failed (locked/read-only?)",
                host.status.getText());
        // The library was updated even though the file write failed.
        assertEquals("Noise", n.title);
        // No temporary file with the .metmp suffix is left beside the file after the failure.
        assertFalse(Files.exists(dir.resolve("noise.mp3.metmp")));

        set(open(entry(host, s, "Edit metadata…")), "Title:", "");
        press("OK");
        // With the title blanked, the message names the file instead.
        assertEquals("Metadata updated: song.mp3", host.status.getText());

        // The item is made while c is still in the library. After removal, updateSongMetadata
        // finds no matching hash and returns false.
        JMenuItem edit = entry(host, c, "Edit metadata…");
        host.karaoke.remove(c);
        open(edit);
        press("OK");
        assertEquals("ERROR: Nothing was updated", host.status.getText());
    }

    @Test
    void exploreSelectsTheFileOrOpensItsFolder() throws Exception {
        // The test reads the lines appended to the file named by EXPLORER_LOG, one per launch. If
        // the variable is unset, getenv gives null and Path.of throws NullPointerException.
        Path log = Path.of(System.getenv("EXPLORER_LOG"));
        // Deleting the log first makes the line count start at zero, matching calls.
        Files.deleteIfExists(log);
        Path song = Files.write(dir.resolve("song.mp3"), new byte[] {1});
        // The three cases are a missing file in a missing folder, an existing file, and a missing
        // file in an existing folder.
        StandInHost host = new StandInHost("/no/such/folder/gone.mp3", song.toString(), dir.resolve("moved.mp3").toString());
        SwingUtilities.invokeAndWait(entry(host, host.karaoke.get(0), "Explore item")::doClick);
        // The missing folder gives an error, and nothing is logged.
        assertEquals("ERROR: File not found: /no/such/folder/gone.mp3", host.status.getText());
        int calls = 0;
        for (Song s : host.karaoke.subList(1, 3)) {
            SwingUtilities.invokeAndWait(entry(host, s, "Explore item")::doClick);
            calls++;
            // Launches finish after doClick returns, so this polls up to 250 × 20 ms = 5 s until
            // the log has one line per call.
            for (int i = 0; i < 250 && (!Files.exists(log) || Files.readAllLines(log).size() < calls); i++) Thread.sleep(20);
        }
        // The existing file is logged as "/select," plus its path, and the missing file as its
        // folder.
        assertEquals(List.of("/select," + song, dir.toString()), Files.readAllLines(log));
    }

    /** A file of a few silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), with the tags given. */
    private Path mp3(String name, ID3v2 v2, ID3v1 v1) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ID3v2 tag goes before the audio frames and the ID3v1 tag after them.
        if (v2 != null) out.write(v2.toBytes());
        for (int i = 0; i < 8; i++) {
            // An MPEG-1 Layer III frame without padding is 144 × 128000 / 44100 = 417.96 bytes,
            // truncated to 417.
            byte[] frame = new byte[417];
            // 0xFF 0xFB is frame sync, MPEG-1, Layer III, no CRC. 0x90 means bitrate index 9 (128
            // kbit/s), sample-rate index 0 (44.1 kHz), no padding. The remaining bytes stay zero.
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90;
            out.write(frame);
        }
        if (v1 != null) out.write(v1.toBytes());
        return Files.write(dir.resolve(name), out.toByteArray());
    }

    /** The song's right-click entry with this text, from its library's menu. */
    private static JMenuItem entry(StandInHost host, Song s, String text) {
        // The library comes from s.filler. orElseThrow fails the test with NoSuchElementException
        // when no entry has this text.
        return host.menuFor(s.filler ? LibraryTarget.FILLER : LibraryTarget.KARAOKE, List.of(s)).stream()
                .filter(m -> m.getText().equals(text)).findFirst().orElseThrow();
    }

    /** Clicks the entry and waits for the modal edit dialog; gives its fields by label, in order. */
    private Map<String, JTextField> open(JMenuItem item) throws Exception {
        // invokeLater is used because the click opens a modal dialog that blocks until closed, so
        // invokeAndWait would hang here.
        SwingUtilities.invokeLater(item::doClick);
        // This polls up to 500 × 20 ms = 10 s. If several dialogs are showing, the last one found
        // wins.
        for (int i = 0; dialog == null; i++) {
            assertTrue(i < 500, "no dialog showed");
            Thread.sleep(20);
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
        }
        Map<String, JTextField> fields = new LinkedHashMap<>();
        String label = null;
        for (Component c : components(dialog)) {
            // Each text field is keyed by the nearest label before it in depth-first order. A
            // field with no earlier label gets a null key, and a second field under the same label
            // replaces the first.
            if (c instanceof JLabel) label = ((JLabel) c).getText();
            if (c instanceof JTextField) fields.put(label, (JTextField) c);
        }
        return fields;
    }

    /**
     * The arguments alternate label, value. An odd count throws ArrayIndexOutOfBoundsException,
     * and an unknown label throws NullPointerException.
     */
    private static void set(Map<String, JTextField> fields, String... labelsAndValues) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < labelsAndValues.length; i += 2) fields.get(labelsAndValues[i]).setText(labelsAndValues[i + 1]);
        });
    }

    /** Presses the dialog's button and waits until the plugin has acted on it. */
    private void press(String button) throws Exception {
        for (Component c : components(dialog)) {
            if (c instanceof JButton && button.equals(((JButton) c).getText())) SwingUtilities.invokeAndWait(((JButton) c)::doClick);
        }
        // This empty task runs after everything the click queued, so returning means those events
        // have been handled.
        SwingUtilities.invokeAndWait(() -> { });
        // Both OK and Cancel must close the dialog.
        assertFalse(dialog.isShowing());
        dialog = null;
    }

    /**
     * Collects components depth-first, each parent before its children.
     */
    private static List<Component> components(Container parent) {
        List<Component> all = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            all.add(c);
            if (c instanceof Container) all.addAll(components((Container) c));
        }
        return all;
    }
}
