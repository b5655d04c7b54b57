/*
 * Drives the game through Player, which presses keys and runs frames, and checks the jump panel
 * (BetPanel) and GameScreen through their private fields, read by reflection. Each job reaches the
 * jump screen through play, competition and loaded. jumpOnce then plays one jump frame by frame:
 * nextFrame waits for the fields to settle, and FIRE is pressed from the positions, counters and
 * flags it reads. jumpOnce returns once a state outside the jump appears. points and the flag test
 * call BetPanel's scoring directly on a prepared state, with the game paused so the frame loop
 * does not change the fields meanwhile.
 */
import static org.junit.Assert.*;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;

/**
 * The jobs played on the jump screen (BetPanel): tutorial, practice, single competition, pause,
 * hill records and the demo's jump limit, then the scoring rules they rest on. Every press in a
 * jump is timed from the fields the game's next frame acts on, not from waits.
 */
public class JumpJobsTest {
    /**
     * The take-off choices for jumpOnce: no press, a press once the in-run progress passes 45 per
     * cent, or a press inside the lit zone, which ends where progress reaches 98.
     */
    private static final int NONE = 0;
    private static final int EARLY = 1;
    private static final int LIT = 2;

    @Test
    public void tutorialPassesAWellTimedTakeOffAndRepeatsAMissedOne() throws Exception {
        Player player = Player.atMenu(false);
        player.choose(51);
        assertTrue(player.reaches(51, 100));
        player.choose(57);
        // State 121 with page 0 is the first lesson page; FIRE below leaves it so that the first
        // jump can start.
        BetPanel jump = loaded(player);
        assertEquals(121, jump.state);
        assertEquals(0, get(jump, "page"));
        player.press(Player.FIRE);

        // A lit take-off gives verdict state 122 with text 95, and no take-off gives 123 with text
        // 96. Each time, FIRE goes back to state 121 showing text 98.
        lesson(player, LIT, 122, 95);
        player.press(Player.FIRE);
        lesson(player, NONE, 123, 96);
    }

    @Test
    public void practiceRefusesALockedHillThenJumpsAndLeavesToThePlayMenu() throws Exception {
        Player player = Player.atMenu(false);
        play(player, 59);
        // Row 1 is the second hill. FIRE on it, checked after ten frames, keeps screen 58 and
        // raises the hint instead of opening a jump panel.
        player.press(Player.RIGHT);
        assertEquals(1, player.game.listCursor);
        player.press(Player.FIRE);
        player.frames(10);
        assertEquals(58, player.game.screenId);
        assertEquals(Boolean.TRUE, Player.get(player.game, "showHint"));
        assertNull(player.jump());
        player.press(Player.LEFT);
        assertEquals(Boolean.FALSE, Player.get(player.game, "showHint"));
        assertEquals(0, player.game.listCursor);
        player.press(Player.FIRE);
        BetPanel jump = loaded(player);
        // State 110 is the gate state, where jumpOnce starts watching for the start and the
        // take-off.
        assertEquals(110, jump.state);

        jumpOnce(player, EARLY, false);
        assertEquals(105, jump.state);
        assertTrue(get(jump, "distance") > 0);
        // Every judge mark of a finished practice jump is positive.
        for (int mark : (int[]) Player.get(jump, "judgeScores")) {
            assertTrue(mark > 0);
        }
        // After the jump the list offers strings 118 and 106; choosing action 44 leaves for the
        // play menu (screen 51).
        assertArrayEquals(new String[] { player.game.getString(118), player.game.getString(106) },
                (String[]) Player.get(player.game, "listItems"));
        player.choose(44);
        assertTrue(player.reaches(51, 100));
    }

    @Test
    public void competitionRanksEveryJumperAfterRoundOneAndGoesOnToTheFinal() throws Exception {
        Player player = Player.atMenu(false);
        // Roster row 4 makes the player jumperNames[3]; FIRE leaves the start list (state 125) for
        // the gate.
        BetPanel jump = competition(player, 4);
        player.press(Player.FIRE);

        jumpOnce(player, LIT, false);
        // Three more frames let the panel move from the landing to the standings (state 126).
        player.frames(3);
        assertEquals(126, jump.state);
        String[] rows = ((String[][]) Player.get(jump, "table"))[1];
        // Row 0 is not a jumper, so there is one row per name plus one, and each name must start
        // exactly one row.
        assertEquals(player.game.jumperNames.length + 1, rows.length);
        for (String name : player.game.jumperNames) {
            int found = 0;
            for (int i = 1; i < rows.length; i++) {
                if (rows[i].startsWith(name + " + ")) {
                    found++;
                }
            }
            assertEquals(name, 1, found);
        }
        int distance = get(jump, "distance");
        String own = rows[get(jump, "playerRank")];
        assertTrue(own, own.startsWith(player.game.jumperNames[3] + " + "));
        // Distance is in half metres: 247 gives 247 >> 1 = 123 and (247 & 1) * 5 = 5, so the row
        // must end "\N123.5 M   -".
        assertTrue(own, own.endsWith("\\N" + (distance >> 1) + "." + ((distance & 1) * 5) + " M   -"));
        // FIRE from the standings starts the final round at the gate.
        player.press(Player.FIRE);
        assertEquals(110, jump.state);
        assertEquals(Boolean.TRUE, Player.get(jump, "finalRound"));
    }

    @Test
    public void pauseResumesTogglesSoundAndQuitsToTheMainMenu() throws Exception {
        Player player = Player.atMenu(false);
        play(player, 59);
        player.press(Player.FIRE);
        BetPanel jump = loaded(player);
        player.press(Player.SOFT_RIGHT);
        assertTrue(player.reaches(19, 20));
        // Pause menu (screen 19) rows carry actions 43 (resume), 6 (sound) and 44 (quit). While it
        // shows, frameCounter must not move.
        assertArrayEquals(new int[] { 43, 6, 44 }, Arrays.copyOf(player.game.menuActions, 3));
        int frozen = player.game.frameCounter;
        player.frames(2);
        assertEquals(frozen, player.game.frameCounter);
        player.choose(43);
        assertEquals(11, player.game.screenId);
        assertEquals(110, jump.state);

        player.press(Player.SOFT_RIGHT);
        assertTrue(player.reaches(19, 20));
        // The session started with sound off, so action 6 turns it on and row 1 then reads string
        // 11.
        player.choose(6);
        assertTrue(player.game.soundOn);
        assertEquals(player.game.getString(11), ((String[]) Player.get(player.game, "listItems"))[1]);
        // Quit first raises a hint on the pause screen; only the FIRE after it leads to the main
        // menu (screen 8).
        player.choose(44);
        assertEquals(Boolean.TRUE, Player.get(player.game, "showHint"));
        assertEquals(19, player.game.screenId);
        player.press(Player.FIRE);
        assertTrue(player.reaches(8, 100));
    }

    @Test
    public void aJumpBeyondKIsTheHillRecordOnTheRecordsScreen() throws Exception {
        Player player = Player.atMenu(false);
        BetPanel jump = competition(player, 1);
        // No rating yet for the first hill before the jump.
        assertEquals(-1, player.game.ratings[0]);
        player.press(Player.FIRE);

        jumpOnce(player, LIT, true);
        assertEquals(105, jump.state);
        int record = get(jump, "distance");
        // hillStats[0][0], doubled, is compared in half metres; the record is then kept in saved
        // value 13.
        assertTrue(record + " half metres", record > player.game.hillStats[0][0] * 2);
        assertEquals(record, player.game.loadValue(13));
        String note = (String) Player.get(jump, "recordNote");
        assertTrue(note, note.startsWith(player.game.hillNames[0] + " " + player.game.getString(155)));

        // A new session on the same record store, so the record shown below can only come from the
        // saved values.
        Player again = new Player(player.store);
        assertTrue(again.reaches(6, 400));
        // Action 2 answers NO to the sound prompt, which leads to the main menu.
        again.choose(2);
        assertTrue(again.reaches(8, 400));
        again.choose(50);
        assertTrue(again.reaches(50, 100));
        again.choose(54);
        assertTrue(again.reaches(54, 100));
        String[] hills = again.game.tableData[0];
        assertTrue(hills[0], hills[0].startsWith(again.game.hillNames[0]));
        // The first hill row ends with the record in metres, e.g. "+ 123.5 M"; a hill without one,
        // like row 2, ends "+ -  M".
        assertTrue(hills[0], hills[0].endsWith("+ " + (record >> 1) + "." + ((record & 1) * 5) + " M"));
        assertTrue(hills[2], hills[2].endsWith("+ -  M"));
        again.press(Player.SOFT_RIGHT);
        assertTrue(again.reaches(50, 100));
        again.press(Player.UP);
        again.press(Player.UP);
        again.choose(52);
        assertTrue(again.reaches(52, 100));
        assertArrayEquals(new String[] { again.game.getString(129), again.game.getString(131) },
                (String[]) Player.get(again.game, "listItems"));
        again.press(Player.SOFT_RIGHT);
        assertTrue(again.reaches(50, 100));
        again.press(Player.UP);
        again.choose(53);
        assertTrue(again.reaches(53, 100));
        String[] achievements = (String[]) Player.get(again.game, "listItems");
        assertEquals(10, achievements.length);
        for (int i = 0; i < achievements.length; i++) {
            // Ten achievement rows, strings 74, 76, and so on up to 92.
            assertEquals(again.game.getString(74 + 2 * i), achievements[i]);
        }
    }

    @Test
    public void afterTwoFinishedJumpsTheDemoPageFollows() throws Exception {
        Player player = Player.atMenu(false);
        play(player, 59);
        player.press(Player.FIRE);
        BetPanel jump = loaded(player);
        // Two finished practice jumps, with action 46 between them returning to the gate; after
        // the second, the demo page (screen 77) appears instead of a third.
        jumpOnce(player, EARLY, false);
        assertEquals(105, jump.state);
        player.choose(46);
        assertEquals(110, jump.state);
        jumpOnce(player, EARLY, false);
        assertTrue(player.reaches(77, 100));
    }

    // Rules the jobs rest on: BetPanel's scoring.

    @Test
    public void pointsGrowWithDistanceAndAFallScoresLessThanALanding() throws Exception {
        Player player = Player.atMenu(false);
        BetPanel jump = competition(player, 1);
        // Pausing stops the frame loop from acting on the fields that points sets and reads.
        player.press(Player.SOFT_RIGHT);
        assertTrue(player.reaches(19, 20));
        // K in half metres, so k + 20 is ten metres past it; 115 is a landing and 114 a fall.
        int k = get(jump, "kPoint") << 1;
        int atK = points(jump, 115, k);
        int beyond = points(jump, 115, k + 20);
        int fallen = points(jump, 114, k + 20);
        assertTrue(atK + " " + beyond, beyond > atK);
        // Points are in tenths; the judges' random spread between two rolls stays under 5 points.
        assertTrue(fallen + " " + beyond, fallen < beyond - 50);
        // Puts the panel back in the start-list state it had before points changed it.
        jump.state = 125;
    }

    @Test
    public void theFirstJudgesFlagIsTheJumpersNationInTheFlagFrames() throws Exception {
        // Rows 1 and 48 of the roster; each makes the player jumper row - 1.
        for (int row : new int[] { 1, 48 }) {
            Player player = Player.atMenu(false);
            BetPanel jump = competition(player, row);
            assertEquals(row - 1, get(jump, "playerJumper"));
            int nation = player.game.jumperStats[row - 1][1];
            // The first judge flag must be the flag frame of that jumper's nation, taken from
            // column 1 of jumperStats.
            assertEquals("jumper " + row, GameScreen.flagFrames[nation], ((byte[]) Player.get(jump, "judgeFlags"))[0]);
        }
    }

    /** The player's points for a round-one jump of this length, landed (115) or fallen (114). */
    private static int points(BetPanel jump, int state, int distance) throws Exception {
        // Every result column but the first, which holds the jumper index, is set to -1 so that no
        // earlier round adds to the score.
        for (int[] row : (int[][]) Player.get(jump, "results")) {
            Arrays.fill(row, 1, row.length, -1);
        }
        jump.state = state;
        set(jump, "distance", distance);
        set(jump, "perfect", true);
        // Zeroed counters; then rollScores sets the judges' marks and scoreRound totals them into
        // column 4 of each row.
        Arrays.fill((int[]) Player.get(jump, "counters"), 0);
        call(jump, "rollScores");
        call(jump, "scoreRound");
        for (int[] row : (int[][]) Player.get(jump, "results")) {
            if (row[0] == get(jump, "playerJumper")) {
                return row[4];
            }
        }
        throw new AssertionError("no row for the player");
    }

    /** The lesson text on the jump screen, its lines joined. */
    private static String shown(Player player) throws Exception {
        return plain(String.join(" ", (String[]) Player.get(player.game.textPanel, "lines")));
    }

    /** A text without its line-break markers and repeated spaces. */
    private static String plain(String text) {
        // For example "A\NB  C" becomes "A B C".
        return text.replace("\\N", " ").replaceAll(" +", " ").trim();
    }

    /** From the main menu into the play menu, then the row with this action, up to the hill list. */
    private static void play(Player player, int action) throws Exception {
        player.choose(51);
        assertTrue(player.reaches(51, 100));
        player.choose(action);
        assertTrue(player.reaches(58, 100));
    }

    /** A single competition on the first hill as the jumper in this row of the roster, at its start list. */
    private static BetPanel competition(Player player, int row) throws Exception {
        // Action 60 is the competition row of the play menu; FIRE picks the first hill and leads
        // to the roster (screen 62).
        play(player, 60);
        player.press(Player.FIRE);
        assertTrue(player.reaches(62, 100));
        // DOWN row - 1 times: row 4 takes three presses and lands on index 3.
        for (int i = 1; i < row; i++) {
            player.press(Player.DOWN);
        }
        player.press(Player.FIRE);
        BetPanel jump = loaded(player);
        assertEquals(125, jump.state);
        return jump;
    }

    /** Waits for the jump screen and its ten loading steps. */
    private static BetPanel loaded(Player player) throws Exception {
        assertTrue(player.reaches(11, 100));
        // Up to 50 frames for loadStep to reach 10, then two more frames before the panel is read.
        for (int i = 0; i < 50 && get(player.game, "loadStep") < 10; i++) {
            player.frames(1);
        }
        player.frames(2);
        return player.jump();
    }

    /** One tutorial jump: its verdict (state and text), then the lesson page that FIRE goes back to. */
    private static void lesson(Player player, int takeOff, int state, int text) throws Exception {
        BetPanel jump = player.jump();
        jumpOnce(player, takeOff, false);
        assertEquals(state, jump.state);
        assertEquals(1, get(jump, "page"));
        assertEquals(plain(player.game.getString(text)), shown(player));
        player.press(Player.FIRE);
        assertEquals(121, jump.state);
        assertEquals(plain(player.game.getString(98)), shown(player));
    }

    /**
     * Plays one jump from the gate: starts on green; takes off in the lit zone (LIT), just past the
     * point where a press counts (EARLY) or not at all (NONE); keeps the balance marker in its arc;
     * lands in the perfect band but before the landing would pass K, or (beyondK) once it passes K;
     * lets the out-run end by itself, so that no press is left over for the screen after it.
     * Returns at the first state that is not part of the jump.
     */
    private static void jumpOnce(Player player, int takeOff, boolean beyondK) throws Exception {
        BetPanel jump = player.jump();
        // Lit zone width in per cent: with playerMoney[0] = 2 it is 30, so a LIT press comes once
        // progress passes 65 and before it reaches 98.
        int zone = 20 + 5 * ((int[]) Player.get(player.game, "playerMoney"))[0];
        int height = -1;
        int distance = -1;
        // At most 1500 frames, and only while the jump screen (11) is open.
        for (int i = 0; i < 1500 && player.game.screenId == 11; i++) {
            nextFrame(player);
            int state = jump.state;
            // Gate state: before stepFlags[1] is set, FIRE goes only when pending[1] shows the
            // start light is on. After that, the take-off press waits for stepFlags[2] and the
            // progress window of the chosen take-off.
            if (state == 110) {
                boolean[] flags = (boolean[]) Player.get(jump, "stepFlags");
                int[] range = (int[]) Player.get(jump, "slopeRange");
                // Per cent of the in-run covered: with range {100, 400} and pos[0] = 340, it gives
                // 60.
                int progress = (((int[]) Player.get(jump, "pos"))[0] - range[0]) * 100 / range[1];
                if (!flags[1] ? ((boolean[]) Player.get(jump, "pending"))[1]
                        : takeOff != NONE && flags[2] && progress > (takeOff == EARLY ? 45 : 95 - zone) && progress < 98) {
                    fire(player);
                }
            } else if (state == 112) {
                // Balance state. step is the marker's speed, halved when kind is 1, and later is
                // where the marker will be two steps on. FIRE goes when stepFlags[4] allows it,
                // marker[2] is at least 10, and later passes 700 moving up or drops under 320
                // moving down, e.g. 680 + 2 * 15 = 710.
                int[] marker = (int[]) Player.get(jump, "counters");
                int step = marker[1] - (get(jump, "kind") == 1 ? marker[1] >> 1 : 0);
                int later = marker[0] + 2 * step;
                if (((boolean[]) Player.get(jump, "stepFlags"))[4] && marker[2] >= 10 && (step > 0 ? later > 700 : later < 320)) {
                    fire(player);
                }
            } else if (state == 113) {
                // Landing state; k and landing are in half metres.
                int k = get(jump, "kPoint") << 1;
                int now = get(jump, "heightDiffValue");
                int landing = landing(jump);
                // last: the next drop as big as the last one reaches 0, e.g. height 6 then now 3
                // gives 3 - 3 = 0 < 1.
                boolean last = height >= 0 && now - (height - now) < 1;
                // passing: the distance grows by the same amount again next frame and would pass
                // K.
                boolean passing = distance >= 0 && landing + landing - distance > k;
                // band: the share of height already lost passes 52 - zone / 2. With zone 30 the
                // threshold is 37, and now = 40 gives 25 * 100 / 65 = 38.
                boolean band = (65 - now) * 100 / 65 > 52 - zone / 2;
                height = now;
                distance = landing;
                // Past K only fires once landing passes K or at the last moment; otherwise the
                // first of K, passing, band or last fires.
                if (beyondK ? landing > k || last : landing > k || passing || band || last) {
                    fire(player);
                }
            } else if (state != 114 && state != 115) {
                return;
            }
        }
        fail("the jump did not end");
    }

    /** The distance, in half metres, that a landing press now gives (BetPanel's updateDistance). */
    private static int landing(BetPanel jump) throws Exception {
        int[] pos = (int[]) Player.get(jump, "pos");
        int[] point = (int[]) Player.get(jump, "kPointPos");
        short[][] track = (short[][]) Player.get(jump, "track");
        int edge = track[((int[]) Player.get(jump, "marks"))[0]][0];
        int k = get(jump, "kPoint") << 1;
        // Integer division truncates toward zero: k = 240, pos[0] = 300, height 40 (adds 10),
        // point 400 and edge 100 give 240 + 240 * -90 / 300 = 168.
        return k + k * (pos[0] + (get(jump, "heightDiffValue") >> 2) - point[0]) / (point[0] - edge);
    }

    /** Presses FIRE for the next frame, unless a press is still waiting for it. */
    private static void fire(Player player) {
        // A set okKey means the game has not yet taken the last press. Pressing and then releasing
        // at once leaves no direction held.
        if (!player.game.okKey) {
            player.game.keyPressed(Player.FIRE);
            player.game.keyReleased(Player.FIRE);
        }
    }

    /** Waits until the game has moved on by a frame and its fields have settled. */
    private static void nextFrame(Player player) throws Exception {
        // First waits up to 300 ms for any tracked field to change, then reads every 8 ms, at most
        // 50 times, until two reads agree.
        int[] before = frame(player);
        long end = System.currentTimeMillis() + 300;
        while (Arrays.equals(before, frame(player)) && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        int[] now = frame(player);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(8);
            int[] again = frame(player);
            if (Arrays.equals(now, again)) {
                return;
            }
            now = again;
        }
    }

    private static int[] frame(Player player) throws Exception {
        BetPanel jump = player.jump();
        int[] pos = (int[]) Player.get(jump, "pos");
        int[] marker = (int[]) Player.get(jump, "counters");
        // The fields whose change marks a new frame: counters, screen, state, position, marker,
        // timer, height and judging.
        return new int[] { player.game.frameCounter, player.game.screenId, jump.state, pos[0], pos[1], marker[0], marker[2],
                ((int[]) Player.get(jump, "pendingTimer"))[0], get(jump, "heightDiffValue"),
                Boolean.TRUE.equals(Player.get(jump, "judging")) ? 1 : 0 };
    }

    private static int get(Object owner, String name) throws Exception {
        return ((Integer) Player.get(owner, name)).intValue();
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField looks only at fields declared in the object's own class, not in its
        // superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static void call(Object owner, String name) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(owner);
    }
}
