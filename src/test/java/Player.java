import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: opens the built JAD in MicroEmulator without a display, as a player opens the
 * game, then presses keys on its canvas and lets frames pass.
 */
final class Player {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static final String JAD = "src/main/jad/skijump.jad";
    private static Player last;

    final GameScreen game;
    final RecordStoreManager store;

    /** Opens the game with an empty store, as on a first start. */
    Player() throws Exception {
        this(null);
    }

    /** Opens the game again over the store an earlier start left. */
    Player(RecordStoreManager keep) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (last != null) {
            // The game opened before this one stops its frame loop, as when the emulator closes.
            Field stopped = Screen.class.getDeclaredField("stopped");
            stopped.setAccessible(true);
            stopped.setBoolean(last.game, true);
        }
        last = this;
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", JAD, midletClass() })),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (keep != null) {
            emulator.setRecordStoreManager(keep);
        }
        store = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
        Object current = null;
        for (int i = 0; i < 500 && current == null; i++) {
            Thread.sleep(10);
            current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        game = (GameScreen) current;
    }

    /** The class that the JAD's MIDlet-1 names. */
    static String midletClass() throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(JAD));
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("MIDlet-1:")) {
                in.close();
                return line.substring(line.lastIndexOf(',') + 1).trim();
            }
        }
        throw new IllegalStateException("no MIDlet-1 in " + JAD);
    }

    /** Waits until n frames have passed (at most four frame times each). */
    void frames(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + n * 264L;
        int last = game.frameCounter;
        int screen = game.screenId;
        for (int seen = 0; seen < n && System.currentTimeMillis() < end;) {
            Thread.sleep(5);
            if (game.frameCounter != last || game.screenId != screen) {
                seen++;
                last = game.frameCounter;
                screen = game.screenId;
            }
        }
    }

    /** Presses and releases one key, a frame apart, then lets two frames pass. */
    void press(int keyCode) throws InterruptedException {
        hold(keyCode, 1);
    }

    /** Holds one key down for n frames, releases it, then lets two frames pass. */
    void hold(int keyCode, int n) throws InterruptedException {
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
        frames(2);
    }

    /** Waits up to the given number of frames for a screen. */
    boolean reaches(int screenId, int limit) throws InterruptedException {
        for (int i = 0; i < limit && !(game.screenId == screenId && game.ready); i++) {
            frames(1);
        }
        frames(1);
        return game.screenId == screenId;
    }

    /** Moves down the open list to the row with this action and selects it. */
    void choose(int action) throws InterruptedException {
        for (int i = 0; i < 12 && game.menuActions[game.listCursor] != action; i++) {
            press(DOWN);
        }
        if (game.menuActions[game.listCursor] != action) {
            throw new AssertionError("no row with action " + action);
        }
        press(FIRE);
    }

    /** From a first start: English, sound on or off, up to the main menu. */
    static Player atMenu(boolean sound) throws Exception {
        return atMenu(sound, null);
    }

    /** As atMenu(sound), over the store an earlier start left. */
    static Player atMenu(boolean sound, RecordStoreManager keep) throws Exception {
        Player player = new Player(keep);
        if (!player.reaches(2, 400)) {
            throw new AssertionError("no language list");
        }
        player.press(FIRE);
        if (!player.reaches(6, 100)) {
            throw new AssertionError("no sound question");
        }
        player.choose(sound ? 1 : 2);
        if (!player.reaches(8, 400)) {
            throw new AssertionError("no main menu");
        }
        return player;
    }

    /** A field of the game's objects that no public member shows. */
    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    BetPanel jump() throws Exception {
        return (BetPanel) get(game, "jumpView");
    }
}
