/*
 * Runs the menu jobs through Player in the emulator: the language list on a first start, the sound
 * prompt and the loading bar, options, help and about, exit, and the demo's reduced menus. Checks
 * come from GameScreen's private fields: list labels, menu action numbers, text panel lines, saved
 * values and the music player's state. Titles are checked on painted pixels through titleShows.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuJobsTest {
    @Test
    public void firstStartOffersTheLanguagesAndTheNextStartSkipsTheList() throws Exception {
        Player player = new Player();
        assertTrue(player.reaches(2, 400));
        // On a first start the language list (screen 2) opens. DOWN then FIRE picks the second
        // row, which makes string 0 French.
        assertArrayEquals(new int[] { 0, 1, 2, 3, 5 }, java.util.Arrays.copyOf(player.game.menuActions, 5));
        player.press(Player.DOWN);
        player.press(Player.FIRE);
        assertTrue(player.reaches(6, 100));
        assertEquals("VOULEZ-VOUS ACTIVER LE SON?", player.game.getString(0));

        // A new session on the same store skips the list, going straight to the sound prompt
        // (screen 6) in French.
        Player again = new Player(player.store);
        assertTrue(again.reaches(6, 400));
        assertEquals("VOULEZ-VOUS ACTIVER LE SON?", again.game.getString(0));
    }

    @Test
    public void aSessionAsksForSoundLoadsInStepsAndOpensTheDemoMenu() throws Exception {
        Player player = new Player();
        GameScreen game = player.game;
        assertTrue(player.reaches(2, 400));
        // FIRE on the first row gives English.
        player.press(Player.FIRE);
        assertTrue(player.reaches(6, 100));
        assertEquals("DO YOU WANT TO ENABLE SOUND?", text(game));
        assertArrayEquals(new String[] { "YES", "NO" }, rows(game));
        assertArrayEquals(new int[] { 1, 2 }, Arrays.copyOf(game.menuActions, 2));

        // NO (action 2) opens the loading screen (screen 1).
        player.choose(2);
        assertEquals(1, game.screenId);
        int steps = 0;
        // Each pass checks loadStep and then runs a frame; the count is taken of distinct values,
        // each larger than the one before.
        for (int last = -1, i = 0; i < 300 && game.screenId == 1; i++, player.frames(1)) {
            int step = ((Integer) Player.get(game, "loadStep")).intValue();
            if (step != last) {
                assertTrue("the bar only grows", step > last);
                steps++;
                last = step;
            }
        }
        assertTrue("the bar fills in steps, saw " + steps, steps >= 10);
        assertTrue(player.reaches(8, 100));
        assertTrue(titleShows(game, "SKI JUMP DEMO"));
        // The plain title would be drawn at a different right-aligned x, so it shows as absent
        // even though its words are in the demo title.
        assertFalse(titleShows(game, "SKI JUMP"));
        assertArrayEquals(new String[] { "PLAY", "RECORDS", "OPTIONS", "HELP", "ABOUT", "EXIT" }, rows(game));
        assertArrayEquals(new int[] { 51, 50, 9, 14, 13, 22 }, Arrays.copyOf(game.menuActions, 6));
        assertFalse(game.soundOn);
        assertFalse(menuTrackPlays(game));
    }

    @Test
    public void optionsToggleTheSoundAndRedrawTheMenusInAnotherLanguage() throws Exception {
        // true starts with sound on, so the menu track already plays.
        Player player = Player.atMenu(true);
        GameScreen game = player.game;
        assertTrue(menuTrackPlays(game));
        player.choose(9);
        assertTrue(player.reaches(9, 100));
        assertEquals("SOUND ON", rows(game)[0]);
        player.press(Player.FIRE);
        assertFalse(game.soundOn);
        assertEquals("SOUND OFF", rows(game)[0]);
        assertFalse(menuTrackPlays(game));
        player.press(Player.FIRE);
        assertTrue(game.soundOn);
        assertEquals("SOUND ON", rows(game)[0]);
        assertTrue(menuTrackPlays(game));

        player.choose(2);
        assertTrue(player.reaches(2, 100));
        // Action 1 on the language list is French, saved as value 2 = 1, and it changes the labels
        // of the options and main menus.
        player.choose(1);
        assertTrue(player.reaches(9, 100));
        assertArrayEquals(new String[] { "SON ACTIV\u00c9", "FRAN\u00c7AIS" }, rows(game));
        assertEquals(1, game.loadValue(2));
        player.press(Player.SOFT_RIGHT);
        assertTrue(player.reaches(8, 100));
        assertArrayEquals(new String[] { "JOUER", "PALMAR\u00c8S", "OPTIONS", "AIDE", "\u00c0 PROPOS", "QUITTER" }, rows(game));
        assertTrue(titleShows(game, "SAUT \u00c0 SKI - D\u00c9MO"));
    }

    @Test
    public void helpOpensEachTopicAndAboutNamesTheMidletFromTheJad() throws Exception {
        Player player = Player.atMenu(false);
        GameScreen game = player.game;
        player.choose(14);
        assertTrue(player.reaches(14, 100));
        assertArrayEquals(new String[] { "CONTROLS", "GAME MODES", "HOW TO JUMP", "SCORING" }, rows(game));
        // Topic 38 is built from strings 201 to 204, with the * and + marks removed from 203.
        String[] texts = { game.getString(36), game.getString(38),
                game.getString(201) + game.getString(202) + game.getString(203).replace("*", "").replace("+", "") + game.getString(204),
                game.getString(212) };
        for (int page = 36; page <= 39; page++) {
            player.choose(page);
            assertTrue(player.reaches(page, 100));
            // Compared without spaces or line breaks, since the panel wraps the text in its own
            // way.
            assertEquals(squeeze(texts[page - 36]), squeeze(text(game)));
            if (page == 38) {
                // A topic longer than its box: held DOWN scrolls on, held UP goes back to the top.
                player.hold(Player.DOWN, 20);
                assertTrue(((Integer) Player.get(game.textPanel, "firstVisibleLine")).intValue() > 0);
                player.hold(Player.UP, 20);
                assertEquals(0, ((Integer) Player.get(game.textPanel, "firstVisibleLine")).intValue());
            }
            player.press(Player.SOFT_RIGHT);
            assertTrue(player.reaches(14, 100));
        }
        player.press(Player.SOFT_RIGHT);
        assertTrue(player.reaches(8, 100));

        player.choose(13);
        assertTrue(player.reaches(13, 100));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        String about = text(game);
        // The about text must begin with the JAD's MIDlet-Name and MIDlet-Version, upper-cased.
        assertTrue(about, about.startsWith(midlet.getAppProperty("MIDlet-Name").toUpperCase() + " VERSION "
                + midlet.getAppProperty("MIDlet-Version").toUpperCase() + " "));
        assertTrue(about, about.indexOf("A GAME BY " + midlet.getAppProperty("MIDlet-Vendor").toUpperCase()) > 0);
        player.press(Player.SOFT_RIGHT);
        assertTrue(player.reaches(8, 100));
    }

    @Test
    public void exitAsksFirstThenShowsTheDemoPageAndTheCreditsAndEnds() throws Exception {
        Player player = Player.atMenu(false);
        GameScreen game = player.game;
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Exit (action 22) opens the question screen 30, with actions 77 for yes and 8 for no.
        player.choose(22);
        assertEquals(30, game.screenId);
        assertArrayEquals(new String[] { "YES", "NO" }, rows(game));
        assertArrayEquals(new int[] { 77, 8 }, Arrays.copyOf(game.menuActions, 2));
        player.choose(8);
        assertTrue(player.reaches(8, 100));

        // The right soft key on the main menu opens the same question.
        player.press(Player.SOFT_RIGHT);
        assertEquals(30, game.screenId);
        assertArrayEquals(new int[] { 77, 8 }, Arrays.copyOf(game.menuActions, 2));
        player.choose(77);
        assertTrue(player.reaches(77, 100));
        assertTrue(text(game).startsWith("THANK YOU FOR PLAYING THE DEMO. THE FULL VERSION HAS"));
        // After the demo page, the credits (screen 76) show; until they end, the same MIDlet is
        // still current.
        assertTrue(player.reaches(76, 200));
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        // Waits up to 15 seconds, 300 times 50 ms, for the MIDlet to be replaced; the frame
        // counter then must not move for 500 ms, since exitGame stops the frame loop.
        for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        int frame = game.frameCounter;
        Thread.sleep(500);
        assertEquals("the frame loop has stopped", frame, game.frameCounter);
        assertTrue(frame > 80);
    }

    @Test
    public void theDemoOffersThreeModesAndNoResets() throws Exception {
        Player player = Player.atMenu(false);
        GameScreen game = player.game;
        player.choose(51);
        assertTrue(player.reaches(51, 100));
        assertArrayEquals(new String[] { "COMPETITION", "PRACTICE", "TUTORIAL" }, rows(game));
        assertArrayEquals(new int[] { 60, 59, 57 }, Arrays.copyOf(game.menuActions, 3));
        player.press(Player.SOFT_RIGHT);
        assertTrue(player.reaches(8, 100));
        player.choose(9);
        assertTrue(player.reaches(9, 100));
        // The demo's options keep only the sound (6) and language (2) rows.
        assertEquals(2, rows(game).length);
        assertArrayEquals(new int[] { 6, 2 }, Arrays.copyOf(game.menuActions, 2));
    }

    /** The labels of the open list. */
    private static String[] rows(GameScreen game) throws Exception {
        return (String[]) Player.get(game, "listItems");
    }

    /** The lines of the text panel, joined by single spaces. */
    private static String text(GameScreen game) throws Exception {
        String[] lines = (String[]) Player.get(game.textPanel, "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Empty lines are skipped, so padding lines add no extra spaces.
            if (lines[i].length() > 0) {
                text.append(text.length() > 0 ? " " : "").append(lines[i]);
            }
        }
        return text.toString();
    }

    /** A text without its line-break markers and spaces. */
    private static String squeeze(String text) {
        return text.replace("\\N", "").replace(" ", "");
    }

    /** Whether the music track of the menus is playing. */
    private static boolean menuTrackPlays(GameScreen game) throws Exception {
        Object track = ((Object[]) Player.get(game, "musicTracks"))[0];
        // The player field of the first music track stays null until that track is first
        // activated.
        javax.microedition.media.Player player = (javax.microedition.media.Player) Player.get(track, "player");
        return player != null && player.getState() == javax.microedition.media.Player.STARTED;
    }

    /**
     * Whether the painted screen carries this title where menu titles go: drawing the title again
     * over the painted screen changes no pixel.
     */
    private static boolean titleShows(GameScreen game, String title) throws Exception {
        // Paints the screen into an image, draws the title right-aligned at the header height over
        // it, and compares the pixels before and after.
        int w = game.width;
        int h = game.height;
        Image shot = Image.createImage(w, h);
        game.paint(shot.getGraphics());
        int[] painted = new int[w * h];
        shot.getRGB(painted, 0, w, 0, 0, w, h);
        int top = ((Integer) Player.get(game, "headerHeight")).intValue();
        game.drawText(shot.getGraphics(), title, w - game.margin - game.measureText(title, -1), top, -1, 4, 0, 0);
        int[] again = new int[w * h];
        shot.getRGB(again, 0, w, 0, 0, w, h);
        return Arrays.equals(painted, again);
    }
}
