/*
 * Tests the game's rules in three ways. Byte reading is checked on DataReader objects built
 * straight from arrays. Saving, keys, text wrapping, high scores and hill locks are checked on a
 * live game that Player opens in a headless MicroEmulator. Screen's private fields are read by
 * reflection through screenField. Each new Player stops the frame loop of the game opened before
 * it, so every test works only on its own latest game.
 */
import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;

public class RulesTest {
    // DataReader

    @Test
    public void readerNumbersAreBigEndianAndSigned() {
        // Big-endian reads: 12 34 gives 0x1234, FF FE gives -2 as a signed short, 00 01 80 00
        // gives 0x18000, and 0x80 reads as -128 signed or 128 unsigned. The reads use 2+2+4+4+1+1
        // = 14 bytes, the pos checked at the end.
        DataReader reader = reader(new byte[] { 0x12, 0x34, (byte) 0xFF, (byte) 0xFE, 0x00, 0x01, (byte) 0x80, 0x00,
                (byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) 0x98, (byte) 0x80, (byte) 0x80 });
        assertEquals(0x1234, reader.readShort());
        assertEquals(-2, reader.readShort());
        assertEquals(0x18000, reader.readInt());
        assertEquals(0xFEDCBA98, reader.readInt());
        assertEquals(-128, reader.readByte());
        assertEquals(128, reader.readUnsignedByte());
        assertEquals(14, reader.pos);
    }

    @Test
    public void readStringStopsAtTheZeroAndLeavesThePositionAfterIt() {
        // Each byte becomes one char, so 0xC9 reads as U+00C9. The first string uses three bytes
        // plus its zero, leaving pos at 4. The next zero alone gives an empty string, and 01 02
        // remain for the short.
        DataReader reader = reader(new byte[] { 'S', 'K', (byte) 0xC9, 0, 0, 'K', 0, 0x01, 0x02 });
        assertEquals("SK\u00c9", reader.readString());
        assertEquals(4, reader.pos);
        assertEquals("", reader.readString());
        assertEquals("K", reader.readString());
        assertEquals(0x0102, reader.readShort());
    }

    // Saved values

    @Test
    public void aFirstStartReadsZerosAndSavedValuesSurviveARestart() throws Exception {
        // A plain Player has no kept store, so the game starts on an empty in-memory record store;
        // reaching screen 2 means loading has already run.
        Player first = new Player();
        assertTrue(first.reaches(2, 400));
        for (int i = 0; i < 131; i++) {
            assertEquals("value " + i, 0, first.game.loadValue(i));
        }
        first.game.setValue(46, 12345);
        first.game.setValue(130, -7);
        first.game.setValue(0, 1);
        first.game.setValue(45, 1);
        first.game.saveScore(500, "ZED", 1);
        first.game.saveState();

        // Loading reads the stored values back into the game.
        Player again = Player.atMenu(false, first.store);
        assertEquals(12345, again.game.loadValue(46));
        assertEquals(-7, again.game.loadValue(130));
        assertEquals(500, ((int[][]) screenField(again.game, "scores"))[1][0]);
        assertEquals("ZED", ((String[][]) screenField(again.game, "scoreNames"))[1][0]);
        assertTrue(again.game.unlocked);
    }

    // Keys

    @Test
    public void screenMapsTheKeysAndTapsToTheGameFlags() throws Exception {
        Player player = new Player();
        GameScreen game = player.game;
        player.frames(2);
        assertEquals(3, game.screenId);
        // Key codes and flags are paired by index. Releasing a key does not clear its flag, so
        // after key i the flags 0 to i all read true.
        int[] keys = { Player.SOFT_LEFT, Player.SOFT_RIGHT, Player.FIRE, '5', Player.LEFT, Player.RIGHT, Player.UP, Player.DOWN,
                '4', '6', '2', '8' };
        String[] flags = { "selectKey", "cancelPending", "okKey", "actionKey", "leftKey", "rightKey", "upKey", "downKey",
                "leftAltKey", "rightAltKey", "upAltKey", "downAltKey" };
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
            game.keyReleased(keys[i]);
            for (int j = 0; j < flags.length; j++) {
                assertEquals("after key " + keys[i] + ": " + flags[j], j <= i, screenField(game, flags[j]));
            }
        }
        // Arrow keys and the digits 4, 6, 2 and 8 share four held flags, so direction i maps to
        // flag i % 4.
        String[] held = { "leftHeld", "rightHeld", "upHeld", "downHeld", "leftHeld", "rightHeld", "upHeld", "downHeld" };
        int[] directions = { Player.LEFT, Player.RIGHT, Player.UP, Player.DOWN, '4', '6', '2', '8' };
        for (int i = 0; i < directions.length; i++) {
            game.keyPressed(directions[i]);
            for (int j = 0; j < 4; j++) {
                assertEquals("while key " + directions[i] + " is down: " + held[j], j == i % 4, screenField(game, held[j]));
            }
            game.keyReleased(directions[i]);
            assertEquals(Boolean.FALSE, screenField(game, held[i]));
        }
        // Every direction is already released, so this only shows that FIRE and SOFT_LEFT set no
        // held flag.
        game.keyPressed(Player.FIRE);
        game.keyPressed(Player.SOFT_LEFT);
        for (int j = 0; j < 4; j++) {
            assertEquals(Boolean.FALSE, screenField(game, held[j]));
        }

        game.pointerPressed(88, 110);
        assertTrue(game.pointerPressed && game.wasHeld && game.pointerX == 88 && game.pointerY == 110);
        game.pointerReleased(88, 110);
        assertTrue(game.tapped && !game.pointerPressed && !game.wasHeld);
        // okKey is still latched from the FIRE press above, so it is cleared first to prove the
        // tap sets it.
        game.okKey = false;
        game.handleTouchSelect();
        assertTrue("a tap acts as the fire key", game.okKey && !game.tapped);
        assertEquals(3, game.screenId);
    }

    // Text

    @Test
    public void wrapTextBreaksAtTheMarkerAndAtTheWidth() throws Exception {
        Player player = new Player();
        assertTrue(player.reaches(2, 400));
        GameScreen game = player.game;
        // The width fits exactly "AB AB" in font 0, so one pixel less forces each word onto its
        // own line.
        int width = game.measureText("AB AB", 0);
        assertArrayEquals(new String[] { "AB AB", "AB" }, game.wrapText("AB AB AB", width, 0));
        assertArrayEquals(new String[] { "AB", "AB", "AB" }, game.wrapText("AB AB AB", width - 1, 0));
        // The Java string holds a backslash and N, the line-break marker. Two markers in a row
        // give an empty line, and wrapping by width then applies within each part.
        assertArrayEquals(new String[] { "AB", "", "CD EF" }, game.wrapText("AB\\N\\NCD EF", 1000, 0));
        assertArrayEquals(new String[] { "AB", "AB", "CD" }, game.wrapText("AB AB\\NCD", width - 1, 0));
        assertArrayEquals(new String[] { "CD", "AB", "AB", "AB" }, game.wrapText("CD\\NAB AB AB", width - 1, 0));
    }

    // High scores

    @Test
    public void highScoresSortHighestFirstAndTiesKeepTheEarlierEntryFirst() throws Exception {
        Player player = Player.atMenu(false);
        GameScreen game = player.game;
        // Slot 49 is shown under playerName. The three 500s keep index order 3, 7, 49, so the
        // player lands on table row 4, after the header row.
        Arrays.fill(game.tableScores, 0);
        game.tableScores[3] = 500;
        game.tableScores[10] = 700;
        game.tableScores[49] = 500;
        game.tableScores[7] = 500;
        game.buildHighScoreList();
        assertArrayEquals(new String[] { "ID", "1", "2", "3", "4", "5" }, Arrays.copyOf(game.tableData[0], 6));
        assertArrayEquals(new String[] { game.getString(113), game.jumperNames[10], game.jumperNames[3], game.jumperNames[7], game.playerName,
                game.jumperNames[0] }, Arrays.copyOf(game.tableData[1], 6));
        assertArrayEquals(new String[] { game.getString(117), "700", "500", "500", "500", "0" }, Arrays.copyOf(game.tableData[2], 6));
        assertEquals(4, game.currentRow);
        assertEquals(51, game.tableData[1].length);

        int[][] scores = (int[][]) screenField(game, "scores");
        String[][] names = (String[][]) screenField(game, "scoreNames");
        assertArrayEquals(new int[] { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000 }, scores[0]);
        // 9000 ties with the existing 9000 and goes after it, pushing 3000 off the end. 2000 is
        // below every entry of table 1, so that table stays the same.
        game.saveScore(9000, "NEW", 0);
        game.saveScore(2000, "LOW", 1);
        assertArrayEquals(new int[] { 10000, 9000, 9000, 8000, 7000, 6000, 5000, 4000 }, scores[0]);
        assertArrayEquals(new String[] { "MIKE ", "ANNE ", "NEW", "TIM  ", "TERRY", "KATE ", "PAUL ", "PETER" }, names[0]);
        assertArrayEquals(new int[] { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000 }, scores[1]);
        assertEquals("LUCY ", names[1][7]);
    }

    // Hills

    @Test
    public void worldCupHillsStartLockedAndTheOthersUnlocked() throws Exception {
        Player player = Player.atMenu(false);
        GameScreen game = player.game;
        DataReader cup = game.openData("WCI");
        boolean[] inCup = new boolean[game.hillNames.length];
        // WCI holds a short event count, then per event a short hill index followed by three bytes
        // that are skipped.
        for (int events = cup.readShort(), i = 0; i < events; i++) {
            inCup[cup.readShort()] = true;
            cup.skip(3);
        }
        // Value 46 is a bit mask where bit h set means hill h is open; it must match exactly the
        // hills outside the cup.
        int mask = game.loadValue(46);
        int locked = 0;
        for (int hill = 0; hill < inCup.length; hill++) {
            assertEquals("hill " + hill, !inCup[hill], (mask & 1 << hill) != 0);
            locked += inCup[hill] ? 1 : 0;
        }
        assertTrue(locked > 0 && locked < inCup.length);
    }

    /**
     * pos is left at its initial value of zero, as the reads in the first test expect.
     */
    private static DataReader reader(byte[] data) {
        DataReader reader = new DataReader();
        reader.data = data;
        return reader;
    }

    /** A field that Screen declares, read on the game. */
    private static Object screenField(GameScreen game, String name) throws Exception {
        // Screen.class is used because getDeclaredField on GameScreen would not find fields
        // declared by its superclass.
        Field field = Screen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }
}
