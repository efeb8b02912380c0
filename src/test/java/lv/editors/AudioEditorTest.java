package lv.editors;

import static lv.table.TableViewTest.doubleClick;
import static lv.table.TableViewTest.row;
import static lv.table.TableViewTest.showInTable;
import static lv.table.TableViewTest.stored;
import static lv.table.TableViewTest.tableButton;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import lv.LocalDirectory;
import lv.ProgramTest;

/**
 * The audio editor on an entry with a WAV value: it plays through JavaFX (into the ALSA null
 * device of the test run), pauses, restarts and replays, loads, saves, deletes and resets, and
 * its OK goes to the directory with Update.
 */
class AudioEditorTest extends ProgramTest {

    static final String DN = "uid=au,ou=People," + LocalDirectory.BASE;

    @AfterEach
    void removeEntry() throws Exception {
        onEdt(() -> viewer.mainViewer.setSelectedIndex(0));
        server.deleteSubtree(DN);
    }

    /** A short mono WAV file: a tone of the given pitch. */
    static byte[] wav(File f, int hertz) throws Exception {
        byte[] pcm = new byte[8000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (60 * Math.sin(2 * Math.PI * hertz * i / 8000.0));
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, f);
        return Files.readAllBytes(f.toPath());
    }

    @Test
    void playLoadSaveAndOk() throws Exception {
        File first = new File(home, "first.wav"), second = new File(home, "second.wav"), saved = new File(home, "saved.wav");
        byte[] original = wav(first, 440), loaded = wav(second, 880);
        JDialog d = open(original, true);
        AudioEditor editor = (AudioEditor) viewer.getNamedEditor("audio");

        // The stand-in device takes the sound as fast as it comes, so each play reaches the end at once.
        click(d, "Play");
        waitUntil(() -> status(editor) == Status.PLAYING && button(d, "Play").isEnabled());
        List<Status> seen = new CopyOnWriteArrayList<>();
        player(editor).statusProperty().addListener((p, was, now) -> seen.add(now));
        click(d, "Pause");
        waitUntil(() -> button(d, "Restart") != null);
        click(d, "Restart");
        waitUntil(() -> button(d, "Pause") != null);
        click(d, "Play");
        waitUntil(() -> seen.contains(Status.STOPPED));

        click(d, "Delete");
        waitUntil(() -> d.getTitle().endsWith("(empty)") && !button(d, "Play").isEnabled());
        click(d, "Reset");
        waitUntil(() -> d.getTitle().endsWith("(" + original.length + ")"));

        click(d, "Play");
        waitUntil(() -> Arrays.equals(original, played(editor)));
        click(d, "Load");
        chooseFile("Select audio File", second);
        waitUntil(() -> d.getTitle().endsWith("(" + loaded.length + ")"));
        click(d, "Save");
        chooseFile("Save Audio File", saved);
        waitUntil(() -> saved.length() == loaded.length);
        assertArrayEquals(loaded, Files.readAllBytes(saved.toPath()));
        click(d, "Play");
        waitUntil(() -> Arrays.equals(loaded, played(editor)));

        click(d, "OK");
        waitUntil(() -> !d.isShowing());
        assertEquals(null, player(editor));
        tableButton("Update");
        waitUntil(() -> Arrays.equals(loaded, stored(DN).getAttributeValueBytes("audio")));
    }

    /** The value shown is the one that plays, whatever was loaded or refused in the editor before. */
    @Test
    void playsTheValueShown() throws Exception {
        File tone = new File(home, "tone.wav"), empty = new File(home, "empty.wav");
        byte[] value = wav(tone, 660);
        Files.write(empty.toPath(), new byte[0]);
        JDialog d = open(value, true);
        AudioEditor editor = (AudioEditor) viewer.getNamedEditor("audio");
        click(d, "Load");
        chooseFile("Select audio File", empty);
        click(d, "Cancel");
        waitUntil(() -> !d.isShowing());

        JDialog again = open(value, false);
        click(again, "Play");
        waitUntil(() -> Arrays.equals(value, played(editor)));
        click(again, "Cancel");
    }

    /** Opens the editor from the table on the entry's audio value, adding the entry first if asked. */
    static JDialog open(byte[] value, boolean add) throws Exception {
        ensureConnected();
        if (add)
            server.add("dn: " + DN, "objectClass: inetOrgPerson", "uid: au", "cn: Audio", "sn: Test",
                    "audio:: " + Base64.getEncoder().encodeToString(value));
        JTable table = showInTable(DN);
        doubleClick(table, row(table, "audio", null));
        return dialog(t -> t.equals("Audio Editor: audio (" + value.length + ")"));
    }

    static JButton button(JDialog d, String text) {
        return find(d, JButton.class, b -> b.getText().equals(text));
    }

    /** The editor's player: the one thing its buttons drive that the dialog does not show. */
    static MediaPlayer player(AudioEditor editor) {
        try {
            Field f = AudioEditor.class.getDeclaredField("player");
            f.setAccessible(true);
            return (MediaPlayer) f.get(editor);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The bytes of the file the editor's player plays, null while none plays. */
    static byte[] played(AudioEditor editor) {
        MediaPlayer p = player(editor);
        try {
            return p == null ? null : Files.readAllBytes(Path.of(URI.create(p.getMedia().getSource())));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Status status(AudioEditor editor) {
        MediaPlayer p = player(editor);
        return p == null ? null : p.getStatus();
    }
}
