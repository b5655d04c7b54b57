/*
 * Runs every numbered screen of the program: menus, text pages, name and flag editors, an upgrade
 * shop, score tables and the BetPanel screen 11, all driven through the inherited screenId.
 * setScreen frees the last screen's images and builds the new one's list, table, text panel and
 * soft keys. onTick then reads the key flags each frame and picks the next screen, and paint draws
 * whatever setScreen and onTick left in the shared fields. A bitmap font loaded by loadFonts is
 * used for all text through drawText, measureText and wrapText. Progress is kept in numbered
 * stored values (loadValue, setValue, saveState). The usual order is start, splash 3, screen 4,
 * language 2 or sound 6, loading 1, then main menu 8. Setting switchPending before setScreen
 * inserts transition screen 7.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.util.Random;

/**
 * The inherited key flags (selectKey, okKey, actionKey, the arrow keys and their Alt twins,
 * cancelPending) are cleared by whichever handler acts on them, so one press triggers one action.
 * A handler that leaves a flag set lets a later step in the same tick see it too.
 */
public final class GameScreen extends Screen {
    /**
     * Set by the choice on screen 6 and flipped by menu action 6. playMusic starts a track only
     * while this is true.
     */
    boolean soundOn;
    // Sound / menu state
    int musicMode;

    /**
     * Index into musicTracks of the track now active, or -1 when none is. playMusic compares
     * against it to avoid restarting a track.
     */
    private int currentMusicId;
    /**
     * Four slots filled in loading step 5. Only indices 0 and 3 get an item.
     */
    private MenuItem[] musicTracks;
    /**
     * Loaded in loading step 5 from SBEEP, SJUMP, SPUBLIC and SLAND, together with the two music
     * tracks.
     */
    public MenuItem beepSound;
    public MenuItem jumpSound;
    public MenuItem publicSound;
    public MenuItem landingSound;

    // Screen flow / state machine
    private int nextScreenId;
    /**
     * When true, the next setScreen call shows screen 7 instead and stores the requested id in
     * nextScreenId. Screen 7 calls setScreen with that id after a few frames, and by then the flag
     * has been cleared, so the real screen is built.
     */
    public boolean switchPending;

    /**
     * Glyph sheet FS1. Glyphs are stacked in columns; charOffsetX and charOffsetY locate each one
     * in it.
     */
    private Image fontImage;
    // Font image used for highlighted text
    private Image fontImageBold;
    /**
     * Horizontal advance in pixels for each byte code. It stays 0 for codes that the FS data does
     * not list, so those characters take no width.
     */
    private byte[] charAdvance;
    /**
     * X of the column in the font image that holds each code's glyph.
     */
    private short[] charOffsetX;
    /**
     * Column width of the font image, also used as the clip width of every glyph cell in drawText.
     */
    private byte charWidth;
    /**
     * Advance given to code 32, read first from FS.
     */
    private byte spaceWidth;

    /**
     * Glyph height and vertical pitch of the font columns. Nearly every layout on every screen is
     * a multiple or fraction of it.
     */
    public byte lineHeight;
    /**
     * Y of each glyph inside its column. The space gets 8000, which pushes the sheet far outside
     * the clip so a blank is drawn.
     */
    private short[] charOffsetY;
    /**
     * 28 strings from L, four per languageCodes slot. Entry 4*slot is the language's name in the
     * list, and 4*slot+1 is the prompt shown on the first-run language screen.
     */
    private String[] menuLabels;

    // Localization / strings
    private int previousLang;
    /**
     * Slot in languageCodes of the language in use, stored as value 2. previousLang is -1 while no
     * language has ever been chosen, which selects the first-run layout of screen 2.
     */
    private int langIndex;
    /**
     * Start offset in stringTable.data of each of the 213 zero-terminated strings. Filled by
     * loadStrings and read by getString.
     */
    private int[] stringOffsets;
    /**
     * Reader over the current language's table. getString moves its pos before each read, so
     * strings are decoded fresh on every call.
     */
    private DataReader stringTable;

    // Images
    private Image logoImage;
    /**
     * BG image drawn bottom-aligned behind most screens. It survives screen changes and is
     * reloaded only when null, except that screen 11 drops it.
     */
    private Image backgroundImage;
    /**
     * BGP image, loaded only for loading screen 1 and drawn bottom-right.
     */
    private Image titleImage;
    /**
     * P image tiled along the footer strip. Without it the strip is filled with palette[1].
     */
    private Image tileImage;
    /**
     * BGL image centred at the top. On screen 1 its height plus 5 becomes headerHeight.
     */
    private Image headerImage;
    /**
     * Per-screen picture: jumper (MJUM), lock (MLOCK), achievements (MACH) or trophy (MTRO).
     * Several of these are strips of two halves, and paint clips to one half.
     */
    private Image overlayImage;
    /**
     * MJS strip of four stacked frames on the upgrade shop. Each frame is a quarter of the image
     * height.
     */
    private Image sliderImage;

    // Effects / UI widgets
    private SpriteSheet flagSheet;
    /**
     * Six colours read from C in loading step 3. paint uses 0 for the background, 1 for the footer
     * fill, 3 for borders and table lines, and 4 for hatching and dialog fill.
     */
    private int[] palette = {0, 0, 0, 0, 0, 0};
    /**
     * Counts ticks on every screen except 19. (frameCounter & 7) > 3 is the blink test used
     * everywhere: four frames on, four frames off.
     */
    public int frameCounter;

    /**
     * Progress of loading screen 1 (steps 0 to 12) and of screen 11, where values 0 to 9 are
     * BetPanel load steps and 10 means it is running.
     */
    private int loadStep;

    /**
     * Set to lineHeight + 4 on screen 4. This is the height of the soft key strip at the bottom.
     */
    public int footerHeight;
    /**
     * Side margin in pixels, set to 8 on screen 4. Many lists use margin or half of it as their x.
     */
    public int margin;
    /**
     * paint compares the three soft key texts with "" by reference. An empty slot must hold the
     * literal "" that setSoftKeys stores.
     */
    private String leftText;
    private String rightText;
    private String centerText;
    private boolean showFooter;
    /**
     * Help text lines for screen 30, rewrapped in every paint call.
     */
    private String[] wrappedLines;
    /**
     * Action id for each row of the current list, in the same order as listItems. Allocated with
     * 16 slots on screen 4. Most handlers pass the action straight to setScreen, so for those the
     * action is a screen id.
     */
    public int[] menuActions;
    /**
     * Remembered action id, not a row. Menus set it to their own screen id before leaving, and
     * findItemIndex turns it back into the row to put the cursor on.
     */
    private int selectedIndex;
    public ScrollingText textPanel;
    private boolean footerFill;
    /**
     * BetPanel created once on the first entry to screen 11. It is started there and painted under
     * the menu of screen 19.
     */
    private BetPanel jumpView;
    /**
     * Text drawn by screen 30 and set by showOptionsMenu. Screen 77 also stores its page text
     * here.
     */
    private String helpText;
    private String nameTemplate;
    // Core references
    private Random random = new Random();

    private boolean listDirty;
    /**
     * Play mode passed to BetPanel.start. Action 57 sets 1, 59 sets 2, 60 sets 3, 70 sets 5 and 72
     * sets 6. Screen 67 sets 4, or 1 on its first use.
     */
    private int gameMode;
    /**
     * Top offset below the header image, computed on screen 1 and used by most list and text
     * layouts.
     */
    private int headerHeight;
    /**
     * Shows a dialog: the exit confirmation (string 33) on screen 19, or the locked-hill note
     * (string 159) on screen 58.
     */
    private boolean showHint;
    public String[] hillNames;
    /**
     * Four shorts per hill, in the same order as hillNames. [0] to [2] go to BetPanel.start. [0]
     * and [1] are shown in metres with strings 65 and 66, [1] again on screen 54, and [3] picks a
     * line of string 68 through getCountryName.
     */
    public short[][] hillStats;
    public String[] jumperNames;
    /**
     * Two shorts per jumper. [1] is a nation index: it picks a line of string 69 and is what rank
     * groups and the ranking podium compare.
     */
    public short[][] jumperStats;
    /**
     * Hill index handed to BetPanel when screen 11 starts. It is set from the list cursor on
     * screens 58, 67 and 74.
     */
    public int selectedHill;
    /**
     * Two flags packed into value 44, bit i for entry i. [0] is set when the player is first on
     * screen 68, [1] when the player's nation is first on screen 75.
     */
    private boolean[] flagsWon = new boolean[2];
    /**
     * Ten flags packed into value 12. Entry i is labelled by string 74+2i and described by string
     * 75+2i on screen 53.
     */
    public boolean[] achievementFlags = new boolean[10];
    /**
     * Kept in values 13 to 38, with -1 meaning none. Units are half metres: screen 54 shows value
     * v as v>>1 followed by ".5" or ".0".
     */
    public short[] ratings = new short[26];
    /**
     * -1 makes screen 53 list all ten achievements. Any other value shows only that entry.
     */
    private int selectedStatIndex;
    /**
     * Turns on a dialog with alertText. It is drawn on every screen except 19, and setScreen
     * clears it except on 19.
     */
    public boolean showAlert;
    public String alertText;
    /**
     * Mirrors stored value 45.
     */
    public boolean unlocked;
    /**
     * Bit n set means hill n can be chosen; stored in value 46.
     */
    private int unlockMask;
    /**
     * 50 cup scores kept in values 70 to 119. buildHighScoreList treats entry 49 as the player and
     * names the others from jumperNames.
     */
    public int[] tableScores;
    /**
     * Hill index of each cup step, read from WCI. Value 69 counts finished steps, so
     * cupHills[value 69] is the next hill.
     */
    public short[] cupHills;
    private short[] cupRanks;
    /**
     * Per cup step flag from WCI. It reaches BetPanel as unlockedNow in mode 4.
     */
    private boolean[] cupUnlocked;
    /**
     * Copied from cupUnlocked or teamCupUnlocked on screens 67 and 74, and passed to BetPanel in
     * modes 4 and 6.
     */
    private boolean unlockedNow;
    /**
     * Podium row 1 to 3 that holds the player (screen 68) or the player's nation (screen 75), or 0
     * for none. Row 1 also shows the trophy.
     */
    private int highlightRow;
    /**
     * Animation step 1 to 5 of the shop slider, advanced every fourth tick.
     */
    private int flagAnimStep;
    /**
     * On shop screen 63, true while the first upgrade (playerMoney[0]) is selected and false for
     * the second (playerMoney[1]).
     */
    private boolean pickingFirst;
    /**
     * [0] and [1] are the two upgrade levels 0 to 3 (values 40 and 41). [2] is money (value 42).
     * [3] is value 43, which starts at 85 and is shown with string 141.
     */
    public int[] playerMoney = {0, 0, 0, 0};
    /**
     * Price of moving to the level under the shop cursor. It is recomputed on every tick of screen
     * 63.
     */
    private int stepCost;
    /**
     * Level currently owned for the selected upgrade. The shop cursor is kept above it.
     */
    private int baseLevel;
    // Ranking / progression
    public int[][] rankTable;
    /**
     * Starts as the step count from TCI. Once TCP is read it becomes the number of ranked groups,
     * at most rankTable.length.
     */
    public int rankCount;
    /**
     * Only column 1 is filled, with group nations. Its row count sets the size of the sort on
     * screen 75.
     */
    public int[][] rankScores;
    /**
     * Jumper indices read from TCP, four per group. An entry picked on screen 72 becomes the
     * player's ranked jumper.
     */
    public short[] rankOrder;
    public short[] teamCupHills;
    private short[] teamCupWeights;
    /**
     * Per ranking step flag read from TCI, handed to BetPanel through unlockedNow in mode 6.
     */
    private boolean[] teamCupUnlocked;
    /**
     * Row chosen on screen 72 minus one, stored as value 122. -1 means no jumper has been picked,
     * which sends action 72 to screen 72 first.
     */
    private int selectedRank;
    /**
     * True until the first up or down press in a name editor. That first press blanks all ten
     * characters instead of changing one.
     */
    private boolean editingName;
    /**
     * Ten-character edit buffer for names, where ' ' marks an empty slot. Allocated on screen 1
     * and used by screens 56 and 71 and loading step 4.
     */
    private char[] nameChars;
    public String playerName;
    /**
     * Edited slot 0 to 9. The editors clamp it after every left or right press.
     */
    private int cursorPos;
    /**
     * Character code under the cursor. Up and down cycle '0'..'9', then 64 standing for a blank,
     * then 'A'..'Z', wrapping at both ends.
     */
    private int currentChar;
    /**
     * Step of the name editor on screen 56 ([0]: 0 name, 1 flag, 2 jumper image), jumper image 0
     * to 4 ([1], stored as value 61) and flag 1 to 12 ([2], stored as value 62).
     */
    private int[] editState = {0, 0, 0};
    /**
     * Entry 0 is never read, because editState[2] stays between 1 and 12.
     */
    static final int[] flagFrames = {0, 4, 6, 7, 9, 5, 3, 1, 0, 10, 11, 8, 2};
    /**
     * 1-based row of the table highlight or cursor. Screens 62 and 72 move it, and screen 11
     * passes currentRow - 1 to BetPanel.
     */
    public int currentRow;
    /**
     * Column-major table: tableData[column][row], with row 0 as the header. drawTable reads every
     * cell, so none may be null.
     */
    public String[][] tableData;
    /**
     * Per cell flag telling drawTable to split the cell at "\N". Built by setTableData from the
     * same array.
     */
    private boolean[][] wrapFlags;
    /**
     * Table scroll state: [0] is the last row index drawn in the latest paint, [1] the first
     * column shown, [2] the first data row offset.
     */
    public int[] tableScroll = {0, 0, 0};
    /**
     * Set by drawTable when a column did not fit. updateTableScroll only allows a right scroll
     * while it is true.
     */
    private boolean canScrollRight;
    /**
     * 0 while screen 71 asks for the player count. After that it is the 1-based number of the
     * player whose name is being entered.
     */
    private int flagsEntered;
    /**
     * Four names from screen 71. A slot stays null until that player confirms a name.
     */
    public String[] flagNames;
    /**
     * Player count chosen on screen 71, kept between 2 and 4.
     */
    public int flagSelection;

    /**
     * Slot index equals langIndex and the menuLabels group. Screen 4 nulls codes that are not
     * offered and always nulls slots 4 and 6; slot 0 may be rewritten to "en-US".
     */
    private static String[] languageCodes = {
            "en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"
    };

    /**
     * Set in loading step 0. It is true unless the C2M-Demo property equals the fixed key exactly.
     * Demo builds show shorter menus and a different exit path.
     */
    protected boolean isDemo;
    public int demoPhase;
    /**
     * 22 when the exit confirmation came from the main menu. Screen 77 goes back to menu 8 only
     * when this is 8, and otherwise continues to screen 76.
     */
    public int backScreen;
    // List widget state
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Number of rows drawn at once, computed in setList.
     */
    private int visibleRows;
    /**
     * Selected row of the current list. Handlers index menuActions with it, and several screens
     * also reuse it as a hill index or upgrade level.
     */
    public int listCursor;
    /**
     * First row drawn. updateMenuInput shifts it one row at a time to keep listCursor visible.
     */
    private int topIndex;
    /**
     * Y of the first drawn row, centring the visible rows inside the list box.
     */
    private int listTop;
    /**
     * Row pitch: rowHeight plus rowPadding.
     */
    private int rowStride;
    /**
     * Character spacing passed to every text call of the list. setList always sets it to -1.
     */
    private int wrapWidth;
    /**
     * Text style of the selected row, taken from setList's selectedStyle argument.
     */
    private int itemAnchor;
    /**
     * Text style of unselected rows and arrows. It is always 0, which drawText turns into style
     * 16.
     */
    private int itemOffset;
    private int rowPadding;
    private int alignMode;
    private int rowHeight;
    /**
     * Full pixel width of each label. Labels wider than listWidth are ellipsised or scrolled.
     */
    private int[] listItemWidths;
    /**
     * Left x of each label after alignment and any ellipsis.
     */
    private int[] listItemX;
    private String[] listItems;
    /**
     * Frames counted on the selected wide label. Scrolling starts once it passes scrollDelay.
     */
    private int scrollTimer;
    private int dragOffset;
    /**
     * Pixels per tick of label scrolling. Its sign flips at each end.
     */
    private int scrollSpeed;
    /**
     * Current pixel scroll of the selected label, 0 or negative.
     */
    private int scrollPos;
    private int scrollSpeedDefault = 2;
    /**
     * Ticks the selected wide label waits before it moves, and waits again after each reversal.
     */
    private int scrollDelay = 50;
    /**
     * 0 for a one-row left/right selector, otherwise a vertical up/down list.
     */
    private int listMode;
    /**
     * Widest label from computeMaxWidth, or -1. When set, drawMenu centres its scroll arrows over
     * a right-aligned block of that width instead of the list centre.
     */
    private int maxLabelWidth = -1;

    /**
     * No music is playing yet, and the flow starts at the splash screen 3.
     */
    public final void start() {
        // playMusic ignores a request for the id already recorded here. Setting -1 first makes the
        // first playMusic(0) start the track; the default 0 would block it.
        currentMusicId = -1;
        // Screen 3 shows the LC2P logo. When that image is missing, setScreen goes straight on to
        // screen 4.
        setScreen(3);
    }

    /**
     * The app properties read on screens 4 and 13 and in loading step 0 come from this midlet, so
     * it must be set before start.
     */
    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * A pseudo-random int in [0, |n|), 0 for n = 0.
     */
    public final int randomInt(int n) {
        // Random.nextInt needs a positive bound, so the sign is dropped first. For example,
        // randomInt(-5) returns a value from 0 to 4.
        return n == 0 ? 0 : random.nextInt(n < 0 ? -n : n);
    }

    /**
     * Sets the soft key labels from string ids (-1 for none).
     */
    private void setSoftKeys(int left, int right, int center, boolean fill) {
        // The fill flag is stored even when no footer ends up shown.
        footerFill = fill;
        showFooter = false;

        // Without a centre label, the footer appears only if a left or right label is given. With
        // all three at -1, the old texts are left in place but hidden.
        if (center == -1) {
            // Example: (3, -1, -1) gives left string 3, right "" and centre "".
            if (left != -1 || right != -1) {
                centerText = "";
                showFooter = true;
                if (left == -1) {
                    leftText = "";
                } else {
                    leftText = getString(left);
                }
                if (right == -1) {
                    rightText = "";
                } else {
                    rightText = getString(right);
                }
            }
        } else {
            // A centre label always shows the footer, and a missing side is blanked to "".
            centerText = getString(center);
            if (left == -1) {
                leftText = "";
            } else {
                leftText = getString(left);
            }
            if (right == -1) {
                rightText = "";
            } else {
                rightText = getString(right);
            }
            showFooter = true;
        }
    }

    /**
     * Opens confirmation screen 30 with one or two rows. Choosing a row runs
     * setScreen(menuActions[row]) from onTick. Labels are compared with "" by reference, so only
     * the literal "" drops a row. The last argument is not read.
     */
    private void showOptionsMenu(String helpText, String label1, String label2, int action1, int action2, boolean loadImages) {
        // The cursor always starts on the first row.
        listCursor = 0;

        int itemCount = 0;
        if (label1 != "") {
            ++itemCount;
        }
        if (label2 != "") {
            ++itemCount;
        }

        String[] options = new String[itemCount];
        int i = 0;
        if (label1 != "") {
            options[0] = label1;
            // i counts rows placed so far. When label1 is dropped, action2 lands in row 0 next to
            // its label.
            menuActions[i++] = action1;
        }
        if (label2 != "") {
            options[i] = label2;
            menuActions[i] = action2;
        }

        // Both images are reloaded and the title image is dropped. screenId is then set directly,
        // without setScreen, so nothing else from the previous screen is released.
        backgroundImage = loadImage("BG");
        tileImage = loadImage("P");
        titleImage = null;

        // Four line heights tall and centred around mid-screen, with centre alignment (align 1) in
        // list mode 1.
        setList(margin, height >> 1, width - (margin << 1), lineHeight << 2, options, 4, -1, 0, 4, 1, 0, 1);
        this.helpText = helpText;

        setSoftKeys(3, -1, -1, false);
        frameCounter = 0;
        // Set directly, so no transition screen and no resource release happen. frameCounter was
        // reset just above.
        screenId = 30;
    }

    /**
     * Reads the FS header (space width, line height, column width), then (code, advance) byte
     * pairs until a 0xFF byte. Because of that terminator, code 255 can never be defined.
     */
    private void loadFonts() {
        fontImage = loadImage("FS1");
        // Second sheet used for styles 12 and 20. It is built from the FS1 and FS2 pair.
        fontImageBold = loadImagePair("FS1", "FS2");

        DataReader data = openData("FS");
        spaceWidth = data.readByte();
        lineHeight = data.readByte();
        charAdvance = new byte[256];
        int column = 0;
        charWidth = data.readByte();
        charOffsetX = new short[256];
        charOffsetY = new short[256];

        // Codes missing from the data keep advance 0 and draw nothing useful.
        for (int i = 0; i < 256; ++i) {
            charAdvance[i] = 0;
        }

        // Glyphs are laid out in columns of the font image
        int ch = 0;
        int row = 0;
        byte code;
        // Glyphs go down a column one lineHeight at a time and wrap to the next column when the
        // image height is reached. Example: with lineHeight 10 and a 100 px tall image, the 11th
        // glyph goes to x = charWidth, y = 0.
        while (ch != -1 && (code = data.readByte()) != -1) {
            ch = code & 255;
            charAdvance[ch] = data.readByte();
            charOffsetY[ch] = (short) row;
            row += lineHeight;
            charOffsetX[ch] = (short) column;
            if (row >= fontImage.getHeight()) {
                row = 0;
                column += charWidth;
            }
        }

        // The space is defined here rather than in the data. Offset 8000 draws the sheet far above
        // its cell, so only a gap of spaceWidth appears.
        charAdvance[32] = spaceWidth;
        charOffsetY[32] = 8000;
    }

    /**
     * Loads the string table for the current langIndex; on the first call also reads the language labels.
     */
    private void loadStrings(boolean first) {
        // The 28 labels hold the language names and prompts for all seven slots. They are read
        // only on the first call, because screen 2 needs them before any table is chosen.
        if (first) {
            stringOffsets = new int[256];
            menuLabels = new String[28];
            DataReader data = openData("L");

            for (int i = 0; i < 28; ++i) {
                menuLabels[i] = data.readString();
            }
        }

        // The chained tests map slot 0, 1, 2, 3 and 5 to T_EN, T_FR, T_DE, T_ES and T_IT.
        if (langIndex == 0) {
            stringTable = openData("T_EN");
        }

        if (langIndex == 1) {
            stringTable = openData("T_FR");
        }

        if (langIndex == 2) {
            stringTable = openData("T_DE");
        }

        if (langIndex == 3) {
            stringTable = openData("T_ES");
        }

        if (langIndex == 5) {
            stringTable = openData("T_IT");
        }

        byte[] bytes = stringTable.data;
        int offset = 0;

        // Each offset is the byte just after the previous zero. Example: data "AB\0C\0" gives
        // offsets 0 and 3. Exactly 213 strings are indexed, and slots 213 to 255 stay 0.
        for (int i = 0; i < 213; ++i) {
            stringOffsets[i] = offset;

            while (bytes[offset++] != 0) {
            }
        }
    }

    /**
     * Valid indices are 0 to 212. Higher indices up to 255 read offset 0 and return the first
     * string.
     */
    public final String getString(int index) {
        int offset = stringOffsets[index];
        stringTable.pos = offset;
        return stringTable.readString();
    }

    /**
     * Each glyph is drawn by clipping to a charWidth x lineHeight cell at the pen position and
     * drawing the whole font sheet shifted so that glyph falls inside the cell. The spacing
     * argument is not read here; the gap comes from step.
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int spacing, int style, int align, int alignWidth) {
        Image font = fontImage;
        byte glyphHeight = lineHeight;
        int length = text.length();
        if (length <= 0) {
            return;
        }

        byte glyphWidth = charWidth;

        // Styles 0 to 4 map to 16 to 20, so style 4 and style 20 both end up bold and style 0
        // equals 16.
        if (style <= 4) {
            style += 16;
        }

        if (style == 12 || style == 20) {
            font = fontImageBold;
        }

        // Extra advance per glyph in 4.12 fixed point
        int step = -4096;
        // Align 1 moves x by half of alignWidth and align 2 by all of it. The footer uses align 2
        // with x = -4 and alignWidth = width minus the text width, which right-aligns the text 4
        // px from the edge.
        if (align == 1) {
            x += alignWidth >> 1;
        } else if (align == 2) {
            x += alignWidth;
        } else if (align == 3 && length > 1 && (step = -4096 + (alignWidth << 12) / (length - 1)) < 0) {
            step = 0;
        }

        // The pen runs in 4.12 fixed point, so fractional justify steps add up without drift.
        int position = x << 12;

        for (int i = 0; i < length; ++i) {
            int ch = text.charAt(i) & 255;
            int drawX = position >> 12;
            graphics.setClip(drawX, y, glyphWidth, glyphHeight);
            graphics.drawImage(font, drawX - charOffsetX[ch], y - charOffsetY[ch], Graphics.LEFT | Graphics.TOP);
            // With the default step of -4096, each glyph advances one pixel less than its
            // charAdvance.
            position += (charAdvance[ch] << 12) + step;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth; "\N" forces a line break.
     */
    public final String[] wrapText(String text, int maxWidth, int spacing) {
        // Both passes must make identical decisions: the first only counts lines to size the
        // array, and the second builds them. Any change to one pass must be copied to the other.
        int length = text.length();
        int lineWidth = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        boolean breakLine = false;

        // A line breaks at the last space when the width measured at the next space, or at the
        // last character, exceeds maxWidth. A word with no space before it therefore never breaks,
        // even if it is wider than maxWidth.
        for (int index = 0; index < length; ++index) {
            char ch = text.charAt(index);
            byte advance = charAdvance[ch & 255];
            if (ch == ' ') {
                // An overflowing line is caught only when the next space arrives. The index is
                // then rewound to the remembered space, and the text after it starts the next
                // line.
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakLine = true;
                        index = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = index;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = index;
                    widthAtSpace = lineWidth;
                }
            } else if (index == length - 1) {
                if (lastSpace != -1 && lineWidth + advance > maxWidth) {
                    breakLine = true;
                    index = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && index < length - 1 && text.charAt(index + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakLine = true;
                    index = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakLine = true;
                    ++index;
                    lastSpace = -1;
                }
            }

            int next;
            // Width grows by advance plus spacing per character. Whenever a line is closed,
            // counting restarts at 0.
            if (!breakLine && index != length - 1) {
                next = lineWidth + advance;
            } else {
                ++lineCount;
                next = 0;
                breakLine = false;
            }

            // Example with 4 px glyphs, spacing 0 and maxWidth 20: "ab cd ef" counts 2 lines, "ab
            // cd" and "ef". The overflow is found at the final 'f' and rewinds to the second
            // space.
            lineWidth = next + spacing;
        }

        String[] lines = new String[lineCount];
        lineWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        lastSpace = -1;
        widthAtSpace = 0;
        int lineIndex = 0;
        String line = "";
        breakLine = false;

        // The second pass repeats the same decisions, appending each kept character to line.
        for (int index = 0; index < length; ++index) {
            char ch = text.charAt(index);
            byte advance = charAdvance[ch & 255];
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakLine = true;
                        int cutEnd = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        index = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                        // line holds text up to the character just read, so it is cut back to the
                        // character before the space. nextStart then skips the space.
                        line = line.substring(0, cutEnd - lineStart + 1);
                    } else {
                        lastSpace = index;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = index;
                    widthAtSpace = lineWidth;
                }
            } else if (index == length - 1) {
                if (lastSpace != -1 && lineWidth + advance > maxWidth) {
                    breakLine = true;
                    int cutEnd = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    index = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, cutEnd - lineStart + 1);
                }
            } else if (ch == '\\' && index < length - 1 && text.charAt(index + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakLine = true;
                    int cutEnd = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    index = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, cutEnd - lineStart + 1);
                } else {
                    breakLine = true;
                    // After a break at backslash-N, the next line starts two characters on, past
                    // the N.
                    nextStart = index + 2;
                    ++index;
                    lastSpace = -1;
                }
            }

            int next;
            if (!breakLine && index != length - 1) {
                line = line + ch;
                next = lineWidth + advance;
            } else {
                // A line closed by reaching the end of the text keeps its last character. A line
                // closed by a break does not.
                if (!breakLine) {
                    line = line + ch;
                }

                lines[lineIndex] = line;
                ++lineIndex;
                next = 0;
                breakLine = false;
                lineStart = nextStart;
                line = "";
            }

            lineWidth = next + spacing;
        }

        return lines;
    }

    /**
     * Adds each advance plus charSpacing for every gap between characters. Example: advances 6 and
     * 7 with spacing -1 give 12. An empty string returns -charSpacing.
     */
    public final int measureText(String source, int charSpacing) {
        byte[] advance = charAdvance;
        int length = source.length();
        int width = charSpacing * (length - 1);

        for (int i = 0; i < length; ++i) {
            width += advance[source.charAt(i) & 255];
        }

        return width;
    }

    /**
     * Returns the visible part of text starting at a pixel offset and fitting in maxWidth.
     */
    public final String truncateText(String text, int offset, int spacing, int style, int maxWidth) {
        int length = text.length();
        if (length <= 0) {
            return "";
        }

        String result = "";
        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            int advance = charAdvance[ch & 255] + spacing;
            if (offset >= 0) {
                maxWidth -= advance;
                if (maxWidth < 0) {
                    return result;
                }

                result = result + ch;
            }

            offset += advance;
        }

        return result;
    }

    /**
     * Returns the left x of the first character whose start is at or past 0 under the same scroll
     * as truncateText, or 0 if none is. In the example above that is 2. drawMenu adds it so a
     * scrolled label moves by single pixels, not by whole characters.
     */
    public final int findLineBreak(String text, int offset, int spacing, int style) {
        int length = text.length();
        if (length <= 0) {
            return 0;
        }

        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            int advance = charAdvance[ch & 255] + spacing;
            if (offset >= 0) {
                return offset;
            }

            offset += advance;
        }

        return 0;
    }

    /**
     * Returns the index-th (1-based) line of string 68 or 69.
     */
    public final String getCountryName(int index, boolean alternate) {
        String[] lines = wrapText(alternate ? getString(69) : getString(68), width, 0);
        if (index - 1 < lines.length) {
            return lines[index - 1];
        }
        return "";
    }

    /**
     * Sets the current screen id, releases per-screen resources and builds the new screen.
     */
    public final void setScreen(int screen) {
        // ready stays false until the new screen is built. Nested setScreen calls from inside this
        // method set it themselves.
        ready = false;
        screenId = screen;
        // Per-screen images are dropped before the next screen loads its own.
        logoImage = null;
        wrappedLines = null;
        overlayImage = null;
        sliderImage = null;
        // The flag sprites are released and the field is cleared, because only screens 56, 68 and
        // 75 rebuild it.
        if (flagSheet != null) {
            flagSheet.release();
            flagSheet = null;
        }

        // Only screen 11 also drops the background and tile images. Other screens keep them and
        // reload them only when they are null.
        if (screenId == 11) {
            backgroundImage = null;
            tileImage = null;
        }

        titleImage = null;
        headerImage = null;
        clearKeys();
        // Collecting garbage twice around a 100 ms sleep makes every screen change block the
        // caller for at least that long.
        System.gc();

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        System.gc();
        // Screens 19 and 11 keep frameCounter, so going between them does not restart its blink
        // phase.
        if (screenId != 19 && screenId != 11) {
            frameCounter = 0;
        }

        loadStep = 0;
        // All soft keys are hidden first. Each branch below sets the keys its screen needs.
        setSoftKeys(-1, -1, -1, false);
        // The transition replaces screenId with 7 and returns early, so none of the code below
        // runs until screen 7 calls setScreen again with the stored id.
        if (switchPending) {
            // Show a short transition screen before the requested one
            tileImage = loadImage("P");
            switchPending = false;
            nextScreenId = screen;
            screenId = 7;
            setSoftKeys(-1, -1, 8, true);
            ready = true;
            return;
        }

        // Header text of the first table column on screens 62, 72 and 75.
        String idHeader = "ID";
        // These menu, text and table screens share the background, tile and header images.
        // tableData and wrapFlags are cleared so an old table never reaches drawTable; screen 64
        // gets no header image.
        if (screenId == 2 || screenId == 56 || screenId == 8 || screenId == 9 || screenId == 55 || screenId == 69 || screenId == 13
                || screenId == 14 || screenId >= 36 && screenId <= 39 || screenId == 50 || screenId == 61 || screenId == 71
                || screenId == 51 || screenId == 58 || screenId == 62 || screenId == 63 || screenId == 54 || screenId == 53
                || screenId == 52 || screenId == 68 || screenId == 64 || screenId == 65 || screenId == 66 || screenId == 67
                || screenId == 72 || screenId == 73 || screenId == 74 || screenId == 75) {
            maxLabelWidth = -1;
            tableData = null;
            wrapFlags = null;
            if (backgroundImage == null) {
                backgroundImage = loadImage("BG");
            }

            if (tileImage == null) {
                tileImage = loadImage("P");
            }

            if (screenId != 64) {
                headerImage = loadImage("BGL");
            }

            System.gc();
        }

        // An alert survives only into pause menu 19.
        if (screenId != 19) {
            showAlert = false;
        }

        // BetPanel is created on first use and started below. onTick then feeds it load steps 0 to
        // 9 before it runs.
        if (screenId == 11) {
            loadStep = 0;
            if (jumpView == null) {
                jumpView = new BetPanel(this);
            }

            // The stored upgrade levels are reloaded before BetPanel is started. Mode 1 uses
            // fixed values and level 3 for both upgrades.
            playerMoney[1] = loadValue(41);
            // Upgrade levels are read again from values 40 and 41, because the shop may have
            // changed them since loading.
            playerMoney[0] = loadValue(40);
            System.gc();
            if (gameMode == 1) {
                playerMoney[1] = 3;
                playerMoney[0] = 3;
                // Mode 1 ignores the selected hill and passes fixed values 120, 135 and 1. The
                // flag is true when the low three bits of value 123 exceed 4; for example, 13 & 7
                // = 5 gives true.
                jumpView.start(gameMode, 120, 135, 1, (loadValue(123) & 7) > 4, -1);
            } else if (gameMode != 4 && gameMode != 6) {
                // Other modes use the selected hill's three values. currentRow - 1 is the row or
                // jumper index passed on.
                jumpView.start(gameMode, hillStats[selectedHill][0], hillStats[selectedHill][1],
                        hillStats[selectedHill][2], (loadValue(123) & 7) > 4, currentRow - 1);
            } else {
                // Modes 4 and 6 replace the value-123 test with unlockedNow from the cup or
                // ranking step.
                jumpView.start(gameMode, hillStats[selectedHill][0], hillStats[selectedHill][1],
                        hillStats[selectedHill][2], unlockedNow, currentRow - 1);
            }
        } else if (screenId == 12) {
            // Screen 12 is just another way to enter screen 11.
            setScreen(11);
        } else if (screenId == 1) {
            // Loading screen 1 allocates the name buffer and a fresh text panel, and loads its
            // three images.
            nameChars = new char[10];
            playerName = "";
            cursorPos = 0;
            currentChar = 0;
            textPanel = new ScrollingText(this);
            backgroundImage = loadImage("BG");
            headerImage = loadImage("BGL");
            titleImage = loadImage("BGP");
            if (headerImage != null) {
                // headerHeight is measured once here and reused by every later layout.
                headerHeight = headerImage.getHeight() + 5;
            } else {
                headerHeight = 20;
            }
        } else if (screenId == 2) {
            // Only slots 0, 1, 2, 3 and 5 are counted, because screen 4 always nulls slots 4 and
            // 6.
            int languageCount = 0;
            if (languageCodes[0] != null) {
                ++languageCount;
            }

            if (languageCodes[1] != null) {
                ++languageCount;
            }

            if (languageCodes[2] != null) {
                ++languageCount;
            }

            if (languageCodes[3] != null) {
                ++languageCount;
            }

            if (languageCodes[5] != null) {
                ++languageCount;
            }

            // With fewer than two languages there is nothing to choose. The last offered slot (or
            // 0 if none) is saved as chosen in values 1 and 2, and the flow skips to sound screen
            // 6.
            if (languageCount < 2) {
                langIndex = 0;

                for (int i = 0; i < languageCodes.length; ++i) {
                    if (languageCodes[i] != null) {
                        langIndex = i;
                    }
                }

                previousLang = langIndex;
                setValue(1, 1);
                setValue(2, langIndex);
                saveState();
                loadStrings(false);
                setScreen(6);
                return;
            }

            // Each row shows the slot's name from menuLabels[4*slot], and its action is the slot
            // number.
            String[] labels = new String[languageCount];
            int count = 0;
            if (languageCodes[0] != null) {
                menuActions[0] = 0;
                ++count;
                labels[0] = menuLabels[0];
            }

            if (languageCodes[1] != null) {
                menuActions[count] = 1;
                labels[count++] = menuLabels[4];
            }

            if (languageCodes[2] != null) {
                menuActions[count] = 2;
                labels[count++] = menuLabels[8];
            }

            if (languageCodes[3] != null) {
                menuActions[count] = 3;
                labels[count++] = menuLabels[12];
            }

            if (languageCodes[5] != null) {
                menuActions[count] = 5;
                labels[count] = menuLabels[20];
            }

            // Must run after menuActions is filled: it turns the current language slot into a row
            // index for the cursor.
            findItemIndex(langIndex);
            listDirty = false;
            // previousLang -1 means the first run. The list then sits lower under a prompt in
            // textPanel, taken from menuLabels[4*slot+1] of the row under the cursor, and there is
            // no back key.
            if (previousLang != -1) {
                setList(margin, headerHeight + lineHeight + (lineHeight >> 1), width - (margin << 1),
                        height - headerHeight - lineHeight - (lineHeight >> 1) - footerHeight, labels, 4, -1, 0, 4, 1, selectedIndex, 1);
                setSoftKeys(3, 5, -1, false);
            } else {
                setList(margin, 10 + (lineHeight << 1) + lineHeight, width - (margin << 1),
                        height - 10 - (lineHeight << 1) - lineHeight - footerHeight, labels, 4, -1, 0, 4, 1, selectedIndex, 1);
                textPanel.layout(menuLabels[(menuActions[listCursor] << 2) + 1], 0, 10, width, lineHeight << 2, 16, -1, 1, 0);
                setSoftKeys(3, -1, -1, false);
            }
        } else if (screenId == 3) {
            // A missing logo moves on at once to screen 4.
            logoImage = loadImage("LC2P");
            if (logoImage == null) {
                setScreen(4);
                return;
            }
        } else if (screenId == 4) {
            // Screen 4 decides which languages are offered, then loads the font and strings. The
            // logo L1 stays up until onTick moves on after 80 frames.
            showFooter = false;
            frameCounter = 0;
            textPanel = new ScrollingText(this);
            String langList = midlet.getAppProperty("C2M-LangList");
            if (langList != null && langList.length() != 0) {
                for (int i = 0; i < languageCodes.length; ++i) {
                    // A code is removed when the C2M-LangList property does not contain it. Slot 0
                    // also survives when "en-US" is listed. Example: "en-US,de-DE" keeps slots 0
                    // and 2.
                    if (langList.indexOf(languageCodes[i]) == -1 && (i > 0 || langList.indexOf("en-US") == -1)) {
                        languageCodes[i] = null;
                    }
                }
            }

            String url;
            // A kept slot 0 becomes "en-US" when no C2M-URL property exists for its code.
            if (languageCodes[0] != null && ((url = midlet.getAppProperty("C2M-URL-"
                    + languageCodes[0])) == null || url.length() == 0)) {
                languageCodes[0] = "en-US";
            }

            languageCodes[4] = null;
            languageCodes[6] = null;
            langIndex = 0;
            // Every list in the program draws its actions from these 16 slots.
            menuActions = new int[16];
            // The font must load before the strings and the footer height, because footerHeight is
            // derived from lineHeight.
            loadFonts();
            loadStrings(true);
            footerHeight = lineHeight + 4;
            margin = 8;
            logoImage = loadImage("L1");
        } else if (screenId == 56) {
            // The name editor starts at step 0 with jumper image 0 and flag 1. editingName is set
            // so the first up or down press blanks the default name.
            editState[0] = 0;
            editState[1] = 0;
            editState[2] = 1;
            cursorPos = 0;
            editingName = true;
            overlayImage = loadImage("MJUM" + (editState[1] + 1));
            String flags = "FLAGS";
            flagSheet = new SpriteSheet(this);
            flagSheet.load(flags, loadImagePair(flags, flags));
            // The default name is string 142, padded with spaces and cut to ten characters.
            playerName = getString(142);

            for (int i = 0; i < nameChars.length; ++i) {
                nameChars[i] = ' ';
            }

            for (int i = 0; i < playerName.length(); ++i) {
                if (i >= 0 && i < 10) {
                    nameChars[i] = playerName.charAt(i);
                }
            }

            setSoftKeys(3, 5, -1, false);
        } else if (screenId == 6) {
            // A stored 0 means the music mode was never saved, so 1 is written.
            if (loadValue(3) == 0) {
                musicMode = 1;
                setValue(3, musicMode);
            } else {
                musicMode = loadValue(3);
            }

            // Row actions 1 and 2 turn sound on and off in onTick. The prompt (string 0) is laid
            // out four lines above the top.
            String[] labels = new String[2];
            labels[0] = getString(1);
            menuActions[0] = 1;
            labels[1] = getString(2);
            menuActions[1] = 2;
            listDirty = false;
            setList(0, 0, width, height, labels, 4, -1, 0, 4, 1, 0, 1);
            textPanel.layout(getString(0), 0, -(lineHeight << 2), width, height, 16, -1, 1, 0);
            setSoftKeys(3, -1, -1, false);
        } else if (screenId == 5) {
            // Without a background image, screen 5 moves on to 8 at once. playMusic(0) below still
            // runs after that nested call returns.
            textPanel = new ScrollingText(this);
            if (backgroundImage == null) {
                setScreen(8);
            }

            playMusic(0);
        } else if (screenId == 8) {
            // -1 here makes achievement screen 53 list every entry the next time it opens.
            selectedStatIndex = -1;
            playMusic(0);
            // Action ids 51, 50, 9, 14 and 13 are the screens opened; 22 opens the exit
            // confirmation.
            String[] labels = new String[6];
            labels[0] = getString(28);
            menuActions[0] = 51;
            labels[1] = getString(29);
            menuActions[1] = 50;
            labels[2] = getString(9);
            menuActions[2] = 9;
            labels[3] = getString(15);
            menuActions[3] = 14;
            labels[4] = getString(16);
            menuActions[4] = 13;
            labels[5] = getString(4);
            menuActions[5] = 22;
            textPanel.layout(getString(34), 0, 0, width, height, 16, -1, 1, 0);
            // The widest label positions the scroll arrows of this right-aligned (align 2) list.
            computeMaxWidth(labels);
            findItemIndex(selectedIndex);
            listDirty = false;
            setList(margin, headerHeight + lineHeight + (lineHeight >> 1), width - (margin << 1),
                    height - (headerHeight + lineHeight + (lineHeight >> 1)) - footerHeight - (footerHeight >> 2), labels, 4, -1, 0, 4, 2,
                    selectedIndex, 1);
            setSoftKeys(3, 4, -1, false);
        } else if (screenId != 9 && screenId != 55 && screenId != 69) {
            if (screenId == 13) {
                // The about page is built from the MIDlet-Name and MIDlet-Version properties and
                // credits string 30, separated by "\N" line breaks.
                String about = midlet.getAppProperty("MIDlet-Name").toUpperCase() + "\\N"
                        + getString(126) + " " + midlet.getAppProperty("MIDlet-Version").toUpperCase() + "\\N\\N";
                String[] lines = wrapText(getString(30), width, -1);
                boolean tooWide = false;

                for (int i = 0; i < lines.length; ++i) {
                    if (measureText(lines[i], -1) > width) {
                        tooWide = true;
                    }
                }

                // When any wrapped credit line is wider than the screen, a "\N" break is added
                // after every '@' so the text can wrap there.
                if (tooWide) {
                    // Break lines after every '@' so long addresses fit
                    String credits = getString(30);

                    for (int i = 0; i < credits.length(); ++i) {
                        if (credits.charAt(i) == '@') {
                            about = about + "@\\N";
                        } else {
                            about = about + credits.charAt(i);
                        }
                    }
                } else {
                    about = about + getString(30);
                }

                // The first "<V>" becomes the upper-cased MIDlet-Vendor property.
                String text = replaceFirst(about, "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase());
                int top = headerHeight;
                // On screens shorter than 160 px the text starts near the top, because the header
                // image is not drawn there.
                if (height < 160) {
                    top = 8;
                }

                setSoftKeys(-1, 5, -1, false);
                textPanel.layout(text, margin, top + (lineHeight << 1) - (lineHeight >> 2), width - (margin << 1),
                        height - (top + (lineHeight << 1) + (lineHeight >> 1)) - footerHeight, 16, -1, 1, 0);
            } else if (screenId == 14) {
                // The four rows open text pages 36 to 39.
                String[] labels = new String[4];
                labels[0] = getString(35);
                menuActions[0] = 36;
                labels[1] = getString(37);
                menuActions[1] = 37;
                labels[2] = getString(200);
                menuActions[2] = 38;
                labels[3] = getString(211);
                menuActions[3] = 39;
                findItemIndex(selectedIndex);
                listDirty = false;
                setList(margin, headerHeight + lineHeight, width - (margin << 1), height - headerHeight - (footerHeight << 1), labels, 4, -1, 0, 4, 2,
                        selectedIndex, 1);
                setSoftKeys(3, 5, -1, false);
            } else if (screenId >= 36 && screenId <= 39) {
                setSoftKeys(-1, 5, -1, false);
                String text = getString(36);
                if (screenId == 37) {
                    text = getString(38);
                } else if (screenId == 38) {
                    String part = getString(201);
                    String built = part + "\\N\\N";
                    built = built + getString(202);
                    built = built + "\\N\\N";
                    part = getString(203);
                    // 42 and 43 are '*' and '+'. Both markers are dropped from string 203 and the
                    // three pieces joined, so "A*B+C" becomes "ABC". Both must be present with '*'
                    // first, or substring throws.
                    int star = part.indexOf(42);
                    int plus = part.indexOf(43);
                    built = built + part.substring(0, star);
                    built = built + part.substring(star + 1, plus);
                    built = built + part.substring(plus + 1, part.length());
                    built = built + "\\N\\N";
                    built = built + getString(204);
                    text = built + "\\N\\N";
                } else if (screenId == 39) {
                    text = getString(212);
                }

                int top = headerHeight;
                if (height < 160) {
                    top = 8;
                }

                textPanel.layout(text, margin, top + (lineHeight << 1), width - (margin << 1),
                        height - (top + (lineHeight << 1) + (lineHeight >> 1)) - footerHeight, 16, -1, 1, 0);
            } else if (screenId == 15) {
                setSoftKeys(-1, 5, -1, false);
                // Text fills the middle four fifths of the width, between header and footer.
                textPanel.layout(getString(31), width / 10, headerHeight + footerHeight, width - width / 5,
                        height - headerHeight - (footerHeight << 1), 16, -1, 1, 0);
            } else if (screenId == 77) {
                String source = getString(197);
                // 42 is '*' and 35 is '#'. The text between the two markers is dropped, so
                // "AB*xy#CD" becomes "ABCD".
                int star = source.indexOf(42);
                int hash = source.indexOf(35);
                String text = source.substring(0, star) + source.substring(hash + 1, source.length());
                textPanel.layout(text, margin, footerHeight, width - (margin << 1), height - (footerHeight << 1), 16, -1, 1, 0);
                helpText = text;
                // The right soft key is string 5 when opened from the main menu and string 4
                // otherwise.
                setSoftKeys(-1, backScreen == 8 ? 5 : 4, -1, false);
                stopMusic();
            } else if (screenId == 76) {
                // Screen 76 shows the logo above a fixed credit text with the footer hidden.
                // onTick calls exitGame after 70 or 80 frames.
                stopMusic();
                logoImage = loadImage("LC2P");
                int logoHeight = logoImage == null ? 0 : logoImage.getHeight();
                textPanel.layout("c 2009 SAMPLE STUDIO, INC\\NWWW.STUDIO.EXAMPLE", 1, logoHeight + 1, width - 2,
                        height - logoHeight - footerHeight - 2, 8, -1, 1, 0);
                showFooter = false;
            } else if (screenId == 51) {
                playMusic(0);
                int itemCount;
                // Demo builds get three rows (actions 60, 59, 57). The full list adds 61, 72 and
                // 70 after the first row.
                if (isDemo) {
                    itemCount = 3;
                } else {
                    itemCount = 6;
                }

                String[] labels = new String[itemCount];
                int count = 0;
                labels[0] = getString(22);
                menuActions[0] = 60;
                ++count;
                if (!isDemo) {
                    labels[1] = getString(23);
                    menuActions[1] = 61;
                    labels[2] = getString(158);
                    menuActions[2] = 72;
                    labels[3] = getString(150);
                    menuActions[3] = 70;
                    count += 3;
                }

                labels[count] = getString(20);
                menuActions[count++] = 59;
                labels[count] = getString(24);
                menuActions[count] = 57;
                computeMaxWidth(labels);
                findItemIndex(selectedIndex);
                listDirty = false;
                setList(margin >> 1, headerHeight + lineHeight + (lineHeight >> 1), width - margin - (margin >> 1),
                        height - headerHeight - footerHeight - (lineHeight << 1), labels, 4, -1, 0, 4, 2, selectedIndex, 1);
                setSoftKeys(3, 5, -1, false);
            } else if (screenId == 61) {
                // Row actions 65 and 63 open the cup step table and the upgrade shop.
                playMusic(0);
                String[] labels = new String[2];
                labels[0] = getString(72);
                menuActions[0] = 65;
                labels[1] = getString(73);
                menuActions[1] = 63;
                computeMaxWidth(labels);
                findItemIndex(selectedIndex);
                listDirty = false;
                setList(margin >> 1, headerHeight + lineHeight, width - margin - (margin >> 1), height - headerHeight - (footerHeight << 1),
                        labels, 4, -1, 0, 4, 2, selectedIndex, 1);
                setSoftKeys(3, 5, -1, false);
            } else if (screenId == 50) {
                // The rows open trophies 52, achievements 53 and hill records 54.
                String[] labels = new String[3];
                labels[0] = getString(25);
                menuActions[0] = 52;
                labels[1] = getString(26);
                menuActions[1] = 53;
                labels[2] = getString(27);
                menuActions[2] = 54;
                computeMaxWidth(labels);
                findItemIndex(selectedIndex);
                listDirty = false;
                setList(margin, headerHeight + lineHeight, width - (margin << 1), height - headerHeight - (footerHeight << 1), labels, 4, -1, 0, 4, 2,
                        selectedIndex, 1);
                setSoftKeys(3, 5, -1, false);
            } else if (screenId != 65 && screenId != 73) {
                if (screenId == 66) {
                    // Shown between cup steps, with actions to the step table 65, the shop 63 and
                    // mode menu 51.
                    String[] labels = new String[3];
                    labels[0] = getString(21);
                    menuActions[0] = 65;
                    labels[1] = getString(73);
                    menuActions[1] = 63;
                    labels[2] = getString(106);
                    menuActions[2] = 51;
                    computeMaxWidth(labels);
                    findItemIndex(selectedIndex);
                    listDirty = false;
                    setList(margin, headerHeight + lineHeight, width - (margin << 1), height - headerHeight - (footerHeight << 1), labels, 4, -1, 0,
                            4, 2, selectedIndex, 1);
                    setSoftKeys(3, 5, -1, false);
                } else if (screenId != 67 && screenId != 74) {
                    if (screenId == 64) {
                        // Screen 64 follows a cup jump. It saves scores and money, unlocks the
                        // hill just jumped, advances the step count, then builds the score table
                        // and any achievement alert.
                        listCursor = 0;
                        String[] title = new String[1];
                        title[0] = getString(143);
                        setList(margin >> 1, lineHeight + (lineHeight >> 1) + 2, width - margin, lineHeight, title, 4, -1, 0, 0, 1, 0, 0);
                        playMusic(0);

                        // tableScores are saved to values 70 to 119.
                        for (int i = 0; i < tableScores.length; ++i) {
                            setValue(i + 70, tableScores[i]);
                        }

                        setValue(45, unlocked ? 1 : 0);
                        setValue(43, playerMoney[3]);
                        setValue(42, playerMoney[2]);
                        // Value 69 counts the cup steps already played, and cupHills gives the
                        // hill of each step.
                        short hill = cupHills[loadValue(69)];
                        // The hill's bit is added only if it is clear, so the addition never
                        // carries into the next bit.
                        if ((unlockMask & 1 << hill) == 0) {
                            // Example: with hill 3 just jumped and mask 0b0101, the mask becomes
                            // 0b1101 = 13.
                            unlockMask += 1 << hill;
                        }

                        setValue(46, unlockMask);
                        // The step count in value 69 is advanced here. The checks below read the
                        // new count.
                        setValue(69, loadValue(69) + 1);
                        saveState();
                        buildHighScoreList();
                        showAlert = false;
                        alertText = getString(157);
                        // Achievements are checked only when the leader's name in row 1 equals
                        // playerName, compared by content.
                        if (tableData[1][1].compareTo(playerName) == 0) {
                            // Entry [0] needs the last step done. Entry [1] needs exactly half the
                            // steps done: with 10 cup hills, step 5. Entry [4] needs the last step
                            // with a leading score of 100 per step, "1000" for 10 steps. Entry [5]
                            // needs money above 50000.
                            if (!achievementFlags[0] && loadValue(69) == cupHills.length) {
                                alertText = alertText + "\\N" + getString(74);
                                showAlert = true;
                                achievementFlags[0] = true;
                            }

                            if (!achievementFlags[1] && loadValue(69) == cupHills.length >> 1) {
                                alertText = alertText + "\\N" + getString(76);
                                showAlert = true;
                                achievementFlags[1] = true;
                            }

                            if (!achievementFlags[4] && loadValue(69) == cupHills.length && tableData[2][1]
                                    .compareTo("" + (100 * cupHills.length)) == 0) {
                                alertText = alertText + "\\N" + getString(82);
                                showAlert = true;
                                achievementFlags[4] = true;
                            }

                            if (!achievementFlags[5] && playerMoney[2] > 50000) {
                                alertText = alertText + "\\N" + getString(84);
                                showAlert = true;
                                achievementFlags[5] = true;
                            }
                        }

                        // Flag i becomes bit i of value 12. Example: flags 0 and 4 set give 17.
                        if (showAlert) {
                            int bits = 0;

                            for (int i = 0; i < achievementFlags.length; ++i) {
                                bits += achievementFlags[i] ? 1 << i : 0;
                            }

                            setValue(12, bits);
                        }

                        // After the reset, the vertical offset is set so the player's row is the
                        // first data row shown.
                        resetTableScroll();
                        setTableData(tableData);
                        if (currentRow > 1) {
                            tableScroll[2] = currentRow - 1;
                        } else {
                            tableScroll[2] = 0;
                        }

                        setSoftKeys(3, -1, -1, false);
                    } else if (screenId == 68) {
                        // Screen 68 ends the cup. It shows the podium, pays prize money and clears
                        // the cup for another run.
                        listCursor = 0;
                        String[] title = new String[1];
                        title[0] = getString(146);
                        setList(margin >> 1, lineHeight + (lineHeight >> 1) + 2, width - margin, lineHeight, title, 4, -1, 0, 0, 1, 0, 0);
                        String flags = "FLAGS";
                        flagSheet = new SpriteSheet(this);
                        flagSheet.load(flags, loadImagePair(flags, flags));
                        overlayImage = loadImage("MTRO1");
                        // On this screen buildHighScoreList puts each entry's index, not its
                        // score, in column 2.
                        buildHighScoreList();
                        highlightRow = 0;

                        for (int i = 1; i < 4; ++i) {
                            if (tableData[1][i].compareTo(playerName) == 0) {
                                // The player earns 100000, 75000 or 50000 for rows 1, 2 and 3, and
                                // money is capped at 1000000. Row 1 also sets flagsWon[0].
                                playerMoney[2] += 100000 - 25000 * (i - 1);
                                if (playerMoney[2] > 1000000) {
                                    playerMoney[2] = 1000000;
                                }

                                highlightRow = i;
                                if (i == 1) {
                                    flagsWon[0] = true;
                                }
                            }
                        }

                        setValue(42, playerMoney[2]);
                        int bits = 0;

                        for (int i = 0; i < flagsWon.length; ++i) {
                            bits += flagsWon[i] ? 1 << i : 0;
                        }

                        setValue(44, bits);

                        // Scores and the step count (value 69) go back to 0, so the next cup
                        // starts from its first step.
                        for (int i = 0; i < tableScores.length; ++i) {
                            setValue(i + 70, 0);
                            tableScores[i] = 0;
                        }

                        setValue(69, 0);
                        saveState();
                        setSoftKeys(3, -1, -1, false);
                    } else if (screenId == 75) {
                        // Screen 75 ends a ranking. It sorts the group scores, shows the podium by
                        // nation, records a win for the player's nation and clears the scores.
                        listCursor = 0;
                        String[] title = new String[1];
                        title[0] = getString(191);
                        setList(margin >> 1, lineHeight + (lineHeight >> 1) + 2, width - margin, lineHeight, title, 4, -1, 0, 0, 1, 0, 0);
                        String flags = "FLAGS";
                        flagSheet = new SpriteSheet(this);
                        flagSheet.load(flags, loadImagePair(flags, flags));
                        overlayImage = loadImage("MTRO2");
                        // sorted holds (score, nation) pairs copied from rankTable. Both tables
                        // have 8 rows.
                        int[][] sorted = new int[rankScores.length][2];

                        for (int i = 0; i < rankScores.length; ++i) {
                            sorted[i][0] = rankTable[i][0];
                            sorted[i][1] = rankTable[i][1];
                        }

                        // Sort by score, highest first
                        for (int i = 0; i < sorted.length - 1; ++i) {
                            // n-1 passes over all neighbour pairs. The strict > leaves equal
                            // scores in their original order.
                            for (int j = 0; j < sorted.length - 1; ++j) {
                                if (sorted[j + 1][0] > sorted[j][0]) {
                                    int score = sorted[j][0];
                                    sorted[j][0] = sorted[j + 1][0];
                                    sorted[j + 1][0] = score;
                                    int nation = sorted[j][1];
                                    sorted[j][1] = sorted[j + 1][1];
                                    sorted[j + 1][1] = nation;
                                }
                            }
                        }

                        // Rows are matched by the nation of rankOrder[selectedRank].
                        // highlightRow ends on the last matching row, and only a match in row 1
                        // sets flagsWon[1].
                        short playerCountry = jumperStats[rankOrder[selectedRank]][1];
                        highlightRow = 0;
                        // The table has rankCount rows plus a header, so only the first rankCount
                        // sorted entries are shown.
                        tableData = new String[3][rankCount + 1];
                        tableData[0][0] = idHeader;
                        tableData[1][0] = getString(113);
                        tableData[2][0] = getString(117);

                        for (int i = 1; i < tableData[0].length; ++i) {
                            tableData[0][i] = "" + i;
                            tableData[1][i] = "" + sorted[i - 1][1];
                            tableData[2][i] = "" + sorted[i - 1][0];
                            // Only a match in row 1 counts as a win. Rows 2 and 3 only move the
                            // highlight.
                            if (i == 1 && sorted[i - 1][1] == playerCountry) {
                                flagsWon[1] = true;
                            }

                            if (sorted[i - 1][1] == playerCountry) {
                                highlightRow = i;
                            }
                        }

                        int bits = 0;

                        for (int i = 0; i < flagsWon.length; ++i) {
                            bits += flagsWon[i] ? 1 << i : 0;
                        }

                        setValue(44, bits);

                        // Scores in values 123 onward and the step count (value 121) are cleared.
                        // The chosen jumper in value 122 is kept.
                        for (int i = 0; i < rankScores.length; ++i) {
                            rankTable[i][0] = 0;
                            setValue(i + 123, 0);
                        }

                        setValue(121, 0);
                        saveState();
                        setSoftKeys(3, -1, -1, false);
                    } else if (screenId == 63) {
                        // The shop shows the jumper picked in the editor (value 61) and starts on
                        // the first upgrade. listCursor is not set here; onTick moves it above
                        // baseLevel on its first tick.
                        overlayImage = loadImagePair("MJUM1", "MJUM" + (loadValue(61) + 1));
                        sliderImage = loadImage("MJS");
                        pickingFirst = true;
                        flagAnimStep = 1;
                        playerMoney[0] = loadValue(40);
                        playerMoney[1] = loadValue(41);
                        baseLevel = playerMoney[0];
                    } else if (screenId == 71) {
                        String text = "";
                        editingName = true;
                        // Stage 0 asks for the player count with string 151. The default count is
                        // 2.
                        if (flagsEntered == 0) {
                            flagNames = new String[4];
                            flagSelection = 2;
                            text = getString(151);
                        }

                        // Later stages edit player flagsEntered's name. It starts from any earlier
                        // entry, or from string 142 followed by the player number.
                        if (flagsEntered > 0) {
                            cursorPos = 0;
                            text = getString(142) + " " + flagsEntered + " " + getString(152);
                            if (flagNames[flagsEntered - 1] == null) {
                                playerName = getString(142) + flagsEntered;
                            } else {
                                playerName = flagNames[flagsEntered - 1];
                            }

                            for (int i = 0; i < nameChars.length; ++i) {
                                nameChars[i] = ' ';
                            }

                            for (int i = 0; i < playerName.length(); ++i) {
                                if (i >= 0 && i < 10) {
                                    nameChars[i] = playerName.charAt(i);
                                }
                            }
                        }

                        textPanel.layout(text, margin >> 1, headerHeight + (lineHeight << 1), width - margin,
                                (height - footerHeight - (lineHeight << 1) - headerHeight >> 1) + lineHeight, 0, -1, 1, 0);
                        setSoftKeys(3, -1, -1, false);
                    } else if (screenId == 58) {
                        // The hill chooser is a one-row selector over every hill name. The text
                        // panel below describes the hill under the cursor.
                        showHint = false;
                        overlayImage = loadImage("MLOCK");
                        listCursor = 0;
                        findItemIndex(selectedIndex);
                        setList(margin, lineHeight + (lineHeight >> 1) + 2, width - (margin << 1), lineHeight, hillNames, 4, -1, 0, 0, 1, 0, 0);
                        // The three info lines give hillStats [0] and [1] in metres and the
                        // country line picked by [3].
                        String info = getString(65) + " " + hillStats[listCursor][0] + " M\\N";
                        info = info + getString(66) + " " + hillStats[listCursor][1] + " M\\N";
                        info = info + getString(67) + " " + getCountryName(hillStats[listCursor][3], false) + "\\N\\N";
                        // Strings from 39 onward describe the hills in list order, one per
                        // hill.
                        info = info + getString(39 + listCursor);
                        textPanel.layout(info, margin, (lineHeight << 2) + (lineHeight >> 1) + (lineHeight >> 2) + 2, width - (margin << 1),
                                height - footerHeight - (lineHeight << 2) - (lineHeight >> 1) - (lineHeight >> 1) - 5, 16, -1, 1, 0);
                        // Bit n of unlockMask unlocks hill n. A locked hill gets no select
                        // key.
                        if ((unlockMask & 1 << listCursor) > 0) {
                            setSoftKeys(3, 5, -1, false);
                        } else {
                            setSoftKeys(-1, 5, -1, false);
                        }
                    } else if (screenId != 62 && screenId != 72) {
                        if (screenId == 54) {
                            // One column with one cell per hill. "+" splits each line into a
                            // label and a value for drawTable style 2.
                            tableData = new String[1][hillNames.length];

                            for (int i = 0; i < tableData[0].length; ++i) {
                                tableData[0][i] = hillNames[i] + "\\N";
                                // Example: ratings 245 shows " 122.5" (245>>1 = 122 and 245&1 =
                                // 1); -1 shows " - ".
                                tableData[0][i] = tableData[0][i] + "  - " + getString(127) + "+" + hillStats[i][1]
                                        + " M\\N";
                                tableData[0][i] = tableData[0][i] + "  - " + getString(128) + "+" + (ratings[i] == -1
                                        ? " - " : " " + (ratings[i] >> 1) + ((ratings[i] & 1) == 1 ? ".5" : ".0")) + " M";
                            }

                            resetTableScroll();
                            setTableData(tableData);
                            setSoftKeys(-1, 5, -1, false);
                        } else if (screenId == 53 || screenId == 52) {
                            // Both pages use a one-row selector above a picture and a description.
                            // The top is 10 plus two line heights.
                            int top = 10 + (lineHeight << 1);
                            String[] labels;
                            String text;
                            if (screenId == 53) {
                                overlayImage = loadImage("MACH");
                                // Without a chosen entry, all ten achievement titles (strings
                                // 74+2i) are listed and the first description, string 75, is
                                // shown.
                                if (selectedStatIndex == -1) {
                                    labels = new String[achievementFlags.length];

                                    for (int i = 0; i < labels.length; ++i) {
                                        labels[i] = getString(74 + (i << 1));
                                        menuActions[i] = 53;
                                    }

                                    text = getString(75);
                                } else {
                                    labels = new String[1];
                                    labels[0] = getString(74 + (selectedStatIndex << 1));
                                    text = getString(75 + (selectedStatIndex << 1));
                                }
                            } else {
                                overlayImage = loadImage("MTRO1");
                                // Two trophy titles, strings 129 and 131, with string 130 as the
                                // first description.
                                labels = new String[2];

                                for (int i = 0; i < labels.length; ++i) {
                                    labels[i] = getString(129 + (i << 1));
                                    menuActions[i] = 53;
                                }

                                text = getString(130);
                            }

                            findItemIndex(selectedIndex);
                            setList(margin >> 1, top, width - margin, lineHeight, labels, 4, -1, 0, 0, 1, 0, 0);
                            // The description starts below the picture and moves up 10 px on
                            // screens shorter than 140 px.
                            if (overlayImage != null) {
                                textPanel.layout(text, margin, top + (lineHeight << 1) + overlayImage.getHeight() - (height < 140 ? 10 : 0),
                                        width - (margin << 1),
                                        height - footerHeight - top - (lineHeight << 1) - overlayImage.getHeight() - 3 + (height < 140 ? 10 : 0), 16,
                                        -1, 1, 0);
                            } else {
                                textPanel.layout(text, margin, top + lineHeight, width - (margin << 1),
                                        height - footerHeight - (lineHeight << 2) - (lineHeight >> 1), 16, -1, 3, 0);
                            }

                            setSoftKeys(-1, 5, -1, false);
                        }
                    } else {
                        // Screens 62 and 72 list jumpers with number, name and country (a line of
                        // string 69).
                        listCursor = 0;
                        String[] title = new String[1];
                        title[0] = getString(71);
                        setList(margin >> 1, lineHeight + (lineHeight >> 1) + 2, width - margin, lineHeight, title, 4, -1, 0, 0, 1, 0, 0);
                        currentRow = 1;
                        // 62 lists every jumper in file order. 72 lists the rankOrder entries
                        // through jumperNames[rankOrder[i]].
                        tableData = new String[3][screenId == 62 ? jumperNames.length + 1 : rankOrder.length + 1];
                        tableData[0][0] = idHeader;
                        tableData[1][0] = getString(113);
                        tableData[2][0] = getString(114);

                        for (int i = 1; i < tableData[0].length; ++i) {
                            tableData[0][i] = "" + i;
                            if (screenId == 62) {
                                tableData[1][i] = jumperNames[i - 1];
                                tableData[2][i] = "" + getCountryName(jumperStats[i - 1][1], true);
                            } else {
                                tableData[1][i] = jumperNames[rankOrder[i - 1]];
                                tableData[2][i] = "" + getCountryName(jumperStats[rankOrder[i - 1]][1], true);
                            }
                        }

                        resetTableScroll();
                        setTableData(tableData);
                        setSoftKeys(3, 5, -1, false);
                    }
                } else {
                    if (screenId == 67) {
                        // The next step of the cup (value 69) or of the ranking (value 121)
                        // decides which hill is shown.
                        listCursor = cupHills[loadValue(69)];
                        // The flag of the upcoming step goes to BetPanel through unlockedNow.
                        unlockedNow = cupUnlocked[loadValue(69)];
                    } else {
                        listCursor = teamCupHills[loadValue(121)];
                        unlockedNow = teamCupUnlocked[loadValue(121)];
                    }

                    // selectedHill is what screen 11 passes to BetPanel.
                    selectedHill = listCursor;
                    String[] title = new String[1];
                    title[0] = hillNames[listCursor];
                    String info = getString(65) + " " + hillStats[listCursor][0] + " M\\N";
                    info = info + getString(66) + " " + hillStats[listCursor][1] + " M\\N";
                    info = info + getString(67) + " " + getCountryName(hillStats[listCursor][3], false) + "\\N\\N";
                    info = info + getString(39 + listCursor);
                    textPanel.layout(info, margin, (lineHeight << 2) + (lineHeight >> 1) + (lineHeight >> 2) + 2, width - (margin << 1),
                            height - footerHeight - (lineHeight << 2) - (lineHeight >> 1) - (lineHeight >> 1) - 5, 16, -1, 1, 0);
                    setList(margin >> 1, lineHeight + (lineHeight >> 1) + 2, width - margin, lineHeight, title, 4, -1, 0, 0, 1, 0, 0);
                    setSoftKeys(3, 5, -1, false);
                }
            } else {
                // Screens 65 and 73 list the hills of the cup or the ranking in step order.
                // currentRow marks the next step to jump.
                listCursor = 0;
                String[] title = new String[1];
                title[0] = getString(143);
                if (screenId == 73) {
                    title[0] = getString(158);
                }

                setList(margin >> 1, lineHeight + (lineHeight >> 1) + 2, width - margin, lineHeight, title, 4, -1, 0, 0, 1, 0, 0);
                // The row after the finished step count: with two steps done, row 3 is
                // highlighted.
                currentRow = (screenId == 65 ? loadValue(69) : loadValue(121)) + 1;
                tableData = new String[2][(screenId == 65 ? cupHills.length : teamCupHills.length) + 1];
                tableData[0][0] = idHeader;
                tableData[1][0] = getString(144);

                for (int i = 1; i < tableData[0].length; ++i) {
                    tableData[0][i] = "" + i;
                    tableData[1][i] = hillNames[screenId == 65 ? cupHills[i - 1] : teamCupHills[i - 1]];
                    if (tableData[1][i].length() > 15) {
                        // Shorten long names to 15 characters and a dot
                        String fullName = tableData[1][i];
                        tableData[1][i] = "";

                        // Names longer than 15 characters keep their first 15 and get a trailing
                        // ".", so an 18-character name shows as 15 characters plus ".".
                        for (int j = 0; j < 15; ++j) {
                            tableData[1][i] = tableData[1][i] + fullName.charAt(j);
                        }

                        tableData[1][i] = tableData[1][i] + ".";
                    }
                }

                resetTableScroll();
                setTableData(tableData);
                // The next step is scrolled to the top of the table.
                if (currentRow > 1) {
                    tableScroll[2] = currentRow - 1;
                } else {
                    tableScroll[2] = 0;
                }

                setSoftKeys(3, 5, -1, false);
            }
        } else {
            // Screens 9, 55 and 69 share this options menu. The sound row is always there, the
            // language row only when more than one language is offered, and the two reset rows
            // only outside demo builds.
            int itemCount = 0;
            ++itemCount;
            int languageCount = 0;

            for (int i = 0; i < languageCodes.length; ++i) {
                if (languageCodes[i] != null) {
                    ++languageCount;
                }
            }

            if (languageCount > 1) {
                ++itemCount;
            }

            if (!isDemo) {
                ++itemCount;
            }

            if (!isDemo) {
                ++itemCount;
            }

            String[] labels = new String[itemCount];
            int count = 0;
            String soundLabel;
            // With sound off the label joins strings 10 and 14. With sound on it is string 11 for
            // music mode 1 and string 12 otherwise.
            if (!soundOn) {
                soundLabel = getString(10) + " " + getString(14);
            } else {
                soundLabel = musicMode == 1 ? getString(11) : getString(12);
            }

            labels[0] = soundLabel;
            menuActions[0] = 6;
            ++count;
            if (languageCount > 1) {
                // The language row shows the stored language's name from menuLabels.
                langIndex = loadValue(2);
                labels[1] = menuLabels[langIndex << 2];
                menuActions[1] = 2;
                ++count;
            }

            if (!isDemo) {
                labels[count] = getString(119);
                menuActions[count++] = 55;
            }

            if (!isDemo) {
                labels[count] = getString(148);
                menuActions[count] = 69;
            }

            // Row actions are 6 (sound), 2 (language), 55 (reset progress) and 69 (reset records).
            // selectedIndex picks the row to return to.
            findItemIndex(selectedIndex);
            listDirty = false;
            setList(margin, headerHeight + footerHeight, width - (margin << 1), height - headerHeight - (footerHeight << 1), labels, 4, -1, 0, 4, 2, selectedIndex, 1);
            setSoftKeys(3, 5, -1, false);
        }

        // Screens 19 and 22 match no branch of the chain above and are handled here.
        if (screenId == 19) {
            showHint = false;
            stopMusic();
            // The pause menu stops music. Its rows are 43 (back to screen 11 without reloading), 6
            // (sound) and 44 (exit confirmation).
            String[] labels = new String[3];
            labels[0] = getString(105);
            menuActions[0] = 43;
            String soundLabel;
            if (!soundOn) {
                soundLabel = getString(10) + " " + getString(14);
            } else {
                soundLabel = musicMode == 1 ? getString(11) : getString(12);
            }

            labels[1] = soundLabel;
            menuActions[1] = 6;
            labels[2] = getString(107);
            menuActions[2] = 44;
            findItemIndex(selectedIndex);
            listDirty = false;
            // The list starts at y 0 with height up to the footer, so it centres over the game
            // view.
            setList(margin, 0, width - (margin << 1), height - footerHeight, labels, 4, -1, 0, 4, 1, 0, 1);
            setSoftKeys(3, 5, -1, false);
        } else if (screenId == 22) {
            exitGame();
        }

        // Set last, so paint can rely on the screen's fields being complete.
        ready = true;
    }

    /**
     * Stops the music that is playing.
     */
    private void stopMusic() {
        // Nothing is done when no track is active.
        if (currentMusicId != -1) {
            musicTracks[currentMusicId].deactivate();
            currentMusicId = -1;
        }
    }

    /**
     * Plays the music track for this index when sound is on.
     */
    public final void playMusic(int index) {
        // Asking again for the track that is already playing does nothing, so it is not restarted.
        if (index == currentMusicId && index != -1) return;
        stopMusic();

        // Only tracks 0 and 3 are loaded. A track is played only with sound on and musicMode 1.
        // The argument is 1 for any index other than 0 and 3, and -1 for those two.
        if (currentMusicId == -1 && musicMode == 1 && index != -1 && soundOn) {
            // The track is recorded so a repeat request for it returns early.
            musicTracks[index].activate(index != 0 && index != 3 ? 1 : -1);
            currentMusicId = index;
        }
    }

    /**
     * During play after loading, and on the pause menu, music stops and pause menu 19 opens.
     * Elsewhere track 0 is requested, which does nothing if it is already playing.
     */
    public final void onBack() {
        clearKeys();
        if (screenId == 11 && loadStep >= 10 || screenId == 19) {
            stopMusic();
            setScreen(19);
            return;
        }

        playMusic(0);
    }

    /**
     * Music is stopped only when leaving from screen 11.
     */
    public final void onLeave() {
        if (screenId == 11) {
            stopMusic();
        }
    }

    /**
     * Per-frame update: timers, input handling and loading steps of the current screen.
     */
    public final void onTick() {
        // The pause menu freezes frameCounter, keeping the paused game's frame timing.
        if (screenId != 19) {
            ++frameCounter;
        }

        if (screenId == 11) {
            if (jumpView != null) {
                // While loading, one step is passed to BetPanel per frame. From frame 10 on,
                // BetPanel is updated every frame.
                if (loadStep < 10) {
                    jumpView.loadStep(loadStep);
                    ++loadStep;
                } else {
                    jumpView.update();
                }
            }

            // Cancel during play opens the pause menu, except while BetPanel's state is 105.
            if (cancelPending && loadStep >= 10 && jumpView.state != 105) {
                cancelPending = false;
                setScreen(19);
                return;
            }
        } else if (screenId == 19) {
            updateMenuInput();
            // With the exit confirmation open, select releases BetPanel's assets and returns to
            // the main menu through the transition. Cancel just closes the dialog and restores the
            // soft keys.
            if (showHint) {
                if (selectKey || okKey || actionKey) {
                    actionKey = false;
                    okKey = false;
                    selectKey = false;
                    switchPending = true;
                    showHint = false;
                    jumpView.releaseAssets();
                    setScreen(8);
                }

                if (cancelPending) {
                    cancelPending = false;
                    showHint = false;
                    setSoftKeys(3, 5, -1, false);
                }
            } else if (!selectKey && !okKey && !actionKey) {
                // Cancel with no selection resumes play: screenId is set directly and loadStep
                // stays at 10, so BetPanel is neither rebuilt nor reloaded.
                if (cancelPending) {
                    cancelPending = false;
                    showFooter = false;
                    screenId = 11;
                    loadStep = 10;
                    if (jumpView.state == 105) {
                        jumpView.setState(105);
                    }

                    playMusic(3);
                }
            } else {
                actionKey = false;
                okKey = false;
                selectKey = false;
                // The action of the row under the cursor decides what happens.
                switch (menuActions[listCursor]) {
                    // Sound off turns on with track 3. Sound on turns off. The mode is saved in
                    // value 3 and the row label rebuilt in place through setListItem.
                    case 6: {
                        if (!soundOn) {
                            soundOn = true;
                            musicMode = 1;
                            playMusic(3);
                        } else if (musicMode == 1) {
                            stopMusic();
                            musicMode = 1;
                            soundOn = false;
                        } else {
                            soundOn = false;
                            stopMusic();
                            musicMode = 1;
                            playMusic(3);
                        }

                        setValue(3, musicMode);
                        saveState();
                        String soundLabel = !soundOn
                                ? getString(10) + " " + getString(14)
                                : musicMode == 1 ? getString(11) : getString(12);
                        setListItem(listCursor, soundLabel);
                        break;
                    }
                    // Does the same as cancel: resumes play without reloading.
                    case 43:
                        cancelPending = false;
                        showFooter = false;
                        screenId = 11;
                        playMusic(3);
                        loadStep = 10;
                        if (jumpView.state == 105) {
                            jumpView.setState(105);
                        }
                        break;
                    // Opens the exit confirmation dialog with soft keys 1 and 2.
                    case 44:
                        showHint = true;
                        setSoftKeys(1, 2, -1, false);
                        break;
                    default:
                        break;
                }
            }
        } else if (screenId != 16 && screenId != 17) {
            // One loading step runs every third tick, because frameCounter must exceed 2. Step 11
            // waits 61 ticks. Work happens on steps 0, 3, 4 and 5, and step 12 opens the main
            // menu.
            if (screenId == 1) {
                int delay = 2;
                if (loadStep == 11) {
                    delay = 60;
                }

                if (frameCounter > delay) {
                    frameCounter = 0;
                    if (loadStep == 0) {
                        isDemo = false;
                        demoPhase = 0;

                        try {
                            String demoKey = midlet.getAppProperty("C2M-Demo");
                            // isDemo is true when the property is missing or differs from the key
                            // in any character.
                            isDemo = demoKey == null || demoKey.compareTo("GGRS_Q4HO94KJDHGL25FDS920") != 0;
                        } catch (Throwable e) {
                        }

                        selectedIndex = 0;
                        nameTemplate = "A";

                        for (int i = 1; i < 5; ++i) {
                            nameTemplate = nameTemplate + "_";
                        }

                        // Stored value 0 is 0 only before the first save, so this branch writes
                        // every default value once.
                        if (loadValue(0) == 0) {
                            // First run: write default records
                            setValue(0, 1);

                            for (int i = 0; i < 2; ++i) {
                                // Eight default entries are written for each of the two score
                                // slots.
                                saveScore(10000, "MIKE ", i);
                                saveScore(9000, "ANNE ", i);
                                saveScore(8000, "TIM  ", i);
                                saveScore(7000, "TERRY", i);
                                saveScore(6000, "KATE ", i);
                                saveScore(5000, "PAUL ", i);
                                saveScore(4000, "PETER", i);
                                saveScore(3000, "LUCY ", i);
                            }

                            setValue(4, 1);
                            setValue(5, 0);
                            setValue(11, 0);
                            setValue(60, 0);
                            setValue(12, 0);

                            for (int i = 0; i < achievementFlags.length; ++i) {
                                achievementFlags[i] = false;
                            }

                            setValue(47, 0);
                            setValue(48, 0);

                            // -1 marks a hill with no rating yet.
                            for (int i = 0; i < ratings.length; ++i) {
                                ratings[i] = -1;
                                setValue(i + 13, -1);
                            }

                            setValue(44, 0);

                            for (int i = 0; i < flagsWon.length; ++i) {
                                flagsWon[i] = false;
                            }

                            setValue(45, 0);
                            unlocked = false;
                            setValue(64, 0);
                            playerMoney[2] = 0;
                            setValue(42, 0);
                            playerMoney[0] = 0;
                            playerMoney[1] = 0;
                            // Value 43 starts at 85; money and both upgrade levels start at 0.
                            playerMoney[3] = 85;
                            setValue(40, playerMoney[0]);
                            setValue(41, playerMoney[1]);
                            setValue(43, playerMoney[3]);
                            tableScores = new int[50];

                            for (int i = 0; i < tableScores.length; ++i) {
                                tableScores[i] = 0;
                                setValue(i + 70, 0);
                            }

                            setValue(69, 0);
                            // A zero unlock mask is rebuilt from the hill data in step 3, once the
                            // hills are known.
                            setValue(46, 0);
                            unlockMask = 0;
                            rankTable = new int[8][2];
                            rankScores = new int[8][2];

                            for (int i = 0; i < rankTable.length; ++i) {
                                rankTable[i][0] = 0;
                                setValue(i + 123, 0);
                            }

                            setValue(121, 0);
                            // -1 means no ranked jumper has been chosen.
                            setValue(122, -1);
                            selectedRank = -1;
                        } else {
                            // Packed flags, ratings, money, scores, the unlock mask, rank scores
                            // and the chosen rank are restored from their stored values.
                            int achievementBits = loadValue(12);

                            for (int i = 0; i < achievementFlags.length; ++i) {
                                achievementFlags[i] = (achievementBits & 1 << i) != 0;
                            }

                            int flagBits = loadValue(44);

                            for (int i = 0; i < flagsWon.length; ++i) {
                                flagsWon[i] = (flagBits & 1 << i) != 0;
                            }

                            for (int i = 0; i < ratings.length; ++i) {
                                ratings[i] = (short) loadValue(i + 13);
                            }

                            unlocked = loadValue(45) == 1;
                            playerMoney[2] = loadValue(42);
                            playerMoney[1] = loadValue(41);
                            playerMoney[0] = loadValue(40);
                            playerMoney[3] = loadValue(43);
                            tableScores = new int[50];

                            for (int i = 0; i < tableScores.length; ++i) {
                                tableScores[i] = loadValue(i + 70);
                            }

                            unlockMask = loadValue(46);
                            rankTable = new int[8][2];
                            rankScores = new int[8][2];

                            for (int i = 0; i < rankTable.length; ++i) {
                                rankTable[i][0] = loadValue(i + 123);
                                rankScores[i][0] = 0;
                            }

                            selectedRank = loadValue(122);
                        }

                        // Saves the defaults or the restored state at the end of step 0.
                        saveState();
                    }

                    if (loadStep == 3) {
                        // Exactly six colour ints are read from C.
                        DataReader colors = openData("C");
                        palette[0] = colors.readInt();
                        palette[1] = colors.readInt();
                        palette[2] = colors.readInt();
                        palette[3] = colors.readInt();
                        palette[4] = colors.readInt();
                        palette[5] = colors.readInt();
                        setSoftKeys(-1, -1, -1, true);
                        DataReader hills = openData("JI");
                        // A count, then per hill a name and four shorts.
                        short hillCount = hills.readShort();
                        hillNames = new String[hillCount];
                        hillStats = new short[hillCount][4];

                        // Hills are stored last first, so the arrays are filled from the end.
                        for (int i = hillCount - 1; i >= 0; --i) {
                            hillNames[i] = hills.readString();
                            hillStats[i][0] = hills.readShort();
                            hillStats[i][1] = hills.readShort();
                            hillStats[i][2] = hills.readShort();
                            hillStats[i][3] = hills.readShort();
                        }

                        DataReader jumpers = openData("PI");
                        // A count, then per jumper a name and two shorts.
                        short jumperCount = jumpers.readShort();
                        jumperNames = new String[jumperCount];
                        jumperStats = new short[jumperCount][2];

                        for (int i = 0; i < jumperCount; ++i) {
                            jumperNames[i] = jumpers.readString();
                            jumperStats[i][0] = jumpers.readShort();
                            jumperStats[i][1] = jumpers.readShort();
                        }

                        DataReader cup = openData("WCI");
                        // A count, then per step a hill, a rank and a flag byte.
                        short cupCount = cup.readShort();
                        cupHills = new short[cupCount];
                        cupUnlocked = new boolean[cupCount];
                        cupRanks = new short[cupCount];

                        for (int i = 0; i < cupCount; ++i) {
                            cupHills[i] = cup.readShort();
                            cupRanks[i] = cup.readShort();
                            // Each cup step holds a hill index, a rank and a byte that is 1
                            // when that step counts as unlocked.
                            cupUnlocked[i] = cup.readByte() == 1;
                        }

                        DataReader tour = openData("TCI");
                        // For now rankCount holds the TCI step count, so the ranking arrays get
                        // that length. It is reassigned after TCP is read.
                        rankCount = tour.readShort();
                        teamCupHills = new short[rankCount];
                        teamCupUnlocked = new boolean[rankCount];
                        teamCupWeights = new short[cupCount];

                        for (int i = 0; i < rankCount; ++i) {
                            teamCupHills[i] = tour.readShort();
                            teamCupWeights[i] = tour.readShort();
                            teamCupUnlocked[i] = tour.readByte() == 1;
                        }

                        DataReader participants = openData("TCP");
                        short orderCount = participants.readShort();
                        rankOrder = new short[orderCount];
                        // Each group has four rankOrder entries, and rankCount is min(orderCount /
                        // 4, 8). For example, 32 entries give 8 groups. The first entry of each
                        // group sets the group's nation, so orderCount must not exceed 32.
                        rankCount = orderCount >> 2 < rankTable.length ? orderCount >> 2 : rankTable.length;

                        // Every fourth entry starts a group and gives its nation to both rank
                        // tables. The group count must stay within rankTable's 8 rows.
                        for (int i = 0; i < orderCount; ++i) {
                            rankOrder[i] = participants.readShort();
                            if ((i & 3) == 0) {
                                rankTable[i >> 2][1] = jumperStats[rankOrder[i]][1];
                                rankScores[i >> 2][1] = jumperStats[rankOrder[i]][1];
                            }
                        }

                        // With no stored mask, every hill is unlocked except those that appear
                        // in the cup. For example, with 5 hills and cup hills 1 and 3, the
                        // mask is binary 10101 = 21. Hill indices must stay below 31, because
                        // the "> 0" bit tests fail on the sign bit.
                        if (unlockMask == 0) {
                            for (int i = 0; i < hillNames.length; ++i) {
                                unlockMask += 1 << i;
                            }

                            for (int i = 0; i < cupHills.length; ++i) {
                                if ((unlockMask & 1 << cupHills[i]) > 0) {
                                    unlockMask -= 1 << cupHills[i];
                                }
                            }

                            // The rebuilt mask is saved at once, so this runs only while value 46
                            // is still 0.
                            setValue(46, unlockMask);
                            saveState();
                        }
                    }

                    if (loadStep == 4) {
                        // Value 60 is 0 until the name editor has saved a profile. Until then the
                        // default name from string 142 is used, padded with spaces.
                        if (loadValue(60) == 0) {
                            playerName = getString(142);

                            int i;
                            for (i = 0; i < playerName.length(); ++i) {
                                if (i >= 0 && i < 10) {
                                    nameChars[i] = playerName.charAt(i);
                                }
                            }

                            for (; i < 10; ++i) {
                                if (i >= 0 && i < 10) {
                                    nameChars[i] = ' ';
                                }
                            }
                        } else {
                            // A saved profile reads ten character codes from values 50 to 59.
                            // Padding spaces are kept in playerName.
                            for (int i = 0; i < 10; ++i) {
                                if (i >= 0 && i < 10) {
                                    nameChars[i] = (char) loadValue(i + 50);
                                    playerName = playerName + nameChars[i];
                                }
                            }
                        }
                    }

                    if (loadStep == 5) {
                        // Only slots 0 and 3 get an item, so playMusic must never be given 1
                        // or 2.
                        musicTracks = new MenuItem[4];
                        musicTracks[0] = loadTrack("MMENU");
                        musicTracks[3] = loadTrack("MINGAME");
                        beepSound = loadTrack("SBEEP");
                        jumpSound = loadTrack("SJUMP");
                        publicSound = loadTrack("SPUBLIC");
                        landingSound = loadTrack("SLAND");
                    }

                    // The main menu opens after step 12. The loading bar in paint counts the 12
                    // steps.
                    if (loadStep == 12) {
                        setScreen(8);
                    }

                    ++loadStep;
                }
            } else if (screenId == 2) {
                updateMenuInput();
                // Selecting saves the slot in values 1 and 2 and reloads the strings. The first
                // run goes on to sound screen 6 with no transition. Later visits return to options
                // screen 9 with the cursor on action 2.
                if (selectKey || okKey || actionKey) {
                    actionKey = false;
                    okKey = false;
                    selectKey = false;
                    switchPending = true;
                    langIndex = menuActions[listCursor];
                    setValue(1, 1);
                    setValue(2, langIndex);
                    saveState();
                    if (previousLang == -1) {
                        previousLang = langIndex;
                        loadStrings(false);
                        switchPending = false;
                        setScreen(6);
                    } else {
                        previousLang = langIndex;
                        loadStrings(false);
                        selectedIndex = 2;
                        setScreen(9);
                    }
                }

                // Cancel works only on later visits. It restores the previous slot and returns to
                // the options.
                if (cancelPending) {
                    cancelPending = false;
                    if (previousLang != -1) {
                        langIndex = previousLang;
                        selectedIndex = 2;
                        setScreen(9);
                    }
                }
            } else if (screenId == 3) {
                // The splash lasts 81 ticks.
                if (frameCounter > 80) {
                    setScreen(4);
                }
            } else if (screenId == 4) {
                // Value 1 is 0 until a language is chosen. In that case the first offered slot is
                // picked and screen 2 opens. Otherwise the stored language is loaded and sound
                // screen 6 opens.
                if (frameCounter > 80) {
                    if (loadValue(1) == 0) {
                        previousLang = -1;
                        if (languageCodes[langIndex] == null) {
                            langIndex = 0;

                            while (langIndex < languageCodes.length && languageCodes[langIndex] == null) {
                                ++langIndex;
                            }
                        }

                        setScreen(2);
                        return;
                    }

                    langIndex = loadValue(2);
                    previousLang = langIndex;
                    loadStrings(false);
                    setScreen(6);
                }
            } else if (screenId == 56) {
                if (editState[0] == 0) {
                    // Editing the player name
                    if (leftKey || leftAltKey) {
                        // Left and right move the cursor and are clamped to slots 0 to 9 below.
                        leftAltKey = false;
                        leftKey = false;
                        --cursorPos;
                    }

                    if (rightKey || rightAltKey) {
                        rightAltKey = false;
                        rightKey = false;
                        ++cursorPos;
                    }

                    if (cursorPos > 9) {
                        cursorPos = 9;
                    } else if (cursorPos < 0) {
                        cursorPos = 0;
                    }

                    // A blank slot is edited as 64, the blank position in the up/down cycle.
                    currentChar = nameChars[cursorPos];
                    if (32 == currentChar) {
                        currentChar = 64;
                    }

                    if (!upKey && !upAltKey) {
                        if (downKey || downAltKey) {
                            downAltKey = false;
                            downKey = false;
                            if (editingName) {
                                editingName = false;

                                for (int i = 0; i < nameChars.length; ++i) {
                                    nameChars[i] = ' ';
                                }
                            } else {
                                // Example: down from '9' (57) reaches 58 and jumps to 64 (blank).
                                // Down from blank gives 'A', and from 'Z' it wraps to '0'.
                                ++currentChar;
                            }

                            if (currentChar > 90) {
                                currentChar = 48;
                            }

                            if (currentChar > 57 && currentChar < 64) {
                                currentChar = 64;
                            }
                        }
                    } else {
                        upAltKey = false;
                        upKey = false;
                        if (editingName) {
                            editingName = false;

                            for (int i = 0; i < nameChars.length; ++i) {
                                nameChars[i] = ' ';
                            }
                        } else {
                            // Up from blank (64) reaches 63 and lands on '9'. Up from '0' wraps to
                            // 'Z'.
                            --currentChar;
                        }

                        if (currentChar < 48) {
                            currentChar = 90;
                        }

                        if (currentChar > 57 && currentChar < 64) {
                            currentChar = 57;
                        }
                    }

                    if (currentChar != 64) {
                        // Code 64 is stored back as a space, so a blank is never saved as '@'.
                        nameChars[cursorPos] = (char) currentChar;
                    } else {
                        nameChars[cursorPos] = ' ';
                    }

                    // Confirming the name moves on to choosing a flag.
                    if (selectKey || okKey || actionKey) {
                        actionKey = false;
                        okKey = false;
                        selectKey = false;
                        editState[0] = 1;
                    }
                } else if (editState[0] == 1) {
                    // Choosing the flag
                    if (leftKey || leftAltKey) {
                        leftAltKey = false;
                        leftKey = false;
                        // The flag wraps from 1 to 12 and back.
                        if (editState[2] > 1) {
                            --editState[2];
                        } else {
                            editState[2] = 12;
                        }
                    }

                    if (rightKey || rightAltKey) {
                        rightAltKey = false;
                        rightKey = false;
                        if (editState[2] < 12) {
                            ++editState[2];
                        } else {
                            editState[2] = 1;
                        }
                    }

                    if (selectKey || okKey || actionKey) {
                        actionKey = false;
                        okKey = false;
                        selectKey = false;
                        editState[0] = 2;
                    }
                } else if (editState[0] == 2) {
                    // Choosing the jumper image
                    if (leftKey || leftAltKey) {
                        leftAltKey = false;
                        leftKey = false;
                        // The jumper image wraps from 0 to 4, and its picture is reloaded with
                        // each change.
                        if (editState[1] > 0) {
                            --editState[1];
                        } else {
                            editState[1] = 4;
                        }

                        overlayImage = loadImagePair("MJUM1", "MJUM" + (editState[1] + 1));
                    }

                    if (rightKey || rightAltKey) {
                        rightAltKey = false;
                        rightKey = false;
                        if (editState[1] < 4) {
                            ++editState[1];
                        } else {
                            editState[1] = 0;
                        }

                        overlayImage = loadImagePair("MJUM1", "MJUM" + (editState[1] + 1));
                    }

                    if (selectKey || okKey || actionKey) {
                        actionKey = false;
                        okKey = false;
                        selectKey = false;
                        // Saves image, flag and the profile-exists mark (value 60) before the
                        // name.
                        setValue(61, editState[1]);
                        setValue(62, editState[2]);
                        setValue(60, 1);
                        playerName = "";

                        int i;
                        // i ends at the first non-blank slot, so 10 means the whole name is blank.
                        for (i = 0; i < 10 && ' ' == nameChars[i]; ++i) {
                        }

                        if (i != 10) {
                            for (int j = 0; j < 10; ++j) {
                                // All ten slots are stored, with spaces, but playerName keeps only
                                // the non-space characters, so inner spaces vanish too.
                                setValue(j + 50, nameChars[j]);
                                if (' ' != nameChars[j]) {
                                    playerName = playerName + nameChars[j];
                                }
                            }
                        } else {
                            // Empty name: fall back to the default one
                            playerName = getString(142);

                            int j;
                            for (j = 0; j < playerName.length(); ++j) {
                                setValue(j + 50, playerName.charAt(j));
                            }

                            // The default name is padded with code 32 to fill values 50 to 59.
                            for (; j < 10; ++j) {
                                setValue(j + 50, 32);
                            }
                        }

                        saveState();
                        setScreen(61);
                    }
                }

                // Cancel from the editor returns to the mode menu with the cursor on action 61.
                if (cancelPending) {
                    switchPending = true;
                    selectedIndex = 61;
                    setScreen(51);
                }
            } else if (screenId == 71) {
                if (flagsEntered == 0) {
                    // The player count is limited to 2 to 4 and does not wrap.
                    if (leftKey || leftAltKey) {
                        leftAltKey = false;
                        leftKey = false;
                        if (flagSelection > 2) {
                            --flagSelection;
                        }
                    }

                    if (rightKey || rightAltKey) {
                        rightAltKey = false;
                        rightKey = false;
                        if (flagSelection < 4) {
                            ++flagSelection;
                        }
                    }

                    // Confirming the count rebuilds screen 71 directly, without a transition, for
                    // player 1's name.
                    if (selectKey || okKey || actionKey) {
                        actionKey = false;
                        okKey = false;
                        selectKey = false;
                        flagsEntered = 1;
                        setScreen(71);
                    }
                } else {
                    // Same character editing as screen 56.
                    if (leftKey || leftAltKey) {
                        leftAltKey = false;
                        leftKey = false;
                        --cursorPos;
                    }

                    if (rightKey || rightAltKey) {
                        rightAltKey = false;
                        rightKey = false;
                        ++cursorPos;
                    }

                    if (cursorPos > 9) {
                        cursorPos = 9;
                    } else if (cursorPos < 0) {
                        cursorPos = 0;
                    }

                    currentChar = nameChars[cursorPos];
                    if (32 == currentChar) {
                        currentChar = 64;
                    }

                    if (!upKey && !upAltKey) {
                        if (downKey || downAltKey) {
                            downAltKey = false;
                            downKey = false;
                            if (editingName) {
                                editingName = false;

                                for (int i = 0; i < nameChars.length; ++i) {
                                    nameChars[i] = ' ';
                                }
                            } else {
                                ++currentChar;
                            }

                            if (currentChar > 90) {
                                currentChar = 48;
                            }

                            if (currentChar > 57 && currentChar < 64) {
                                currentChar = 64;
                            }
                        }
                    } else {
                        upAltKey = false;
                        upKey = false;
                        if (editingName) {
                            editingName = false;

                            for (int i = 0; i < nameChars.length; ++i) {
                                nameChars[i] = ' ';
                            }
                        } else {
                            --currentChar;
                        }

                        if (currentChar < 48) {
                            currentChar = 90;
                        }

                        if (currentChar > 57 && currentChar < 64) {
                            currentChar = 57;
                        }
                    }

                    if (currentChar != 64) {
                        nameChars[cursorPos] = (char) currentChar;
                    } else {
                        nameChars[cursorPos] = ' ';
                    }

                    if (selectKey || okKey || actionKey) {
                        actionKey = false;
                        okKey = false;
                        selectKey = false;
                        // The name is stored with spaces removed.
                        flagNames[flagsEntered - 1] = "";

                        for (int i = 0; i < 10; ++i) {
                            if (' ' != nameChars[i]) {
                                flagNames[flagsEntered - 1] = flagNames[flagsEntered - 1] + nameChars[i];
                            }
                        }

                        // Names are asked until flagSelection names exist, at most four. Example:
                        // with count 3, the third name makes flagsEntered 4, so play starts in
                        // mode 5.
                        ++flagsEntered;
                        if (flagsEntered < 5 && flagsEntered <= flagSelection) {
                            setScreen(71);
                        } else {
                            gameMode = 5;
                            setScreen(11);
                        }
                    }
                }
            } else if (screenId == 6) {
                updateMenuInput();
                textPanel.tick();
                if (selectKey || okKey || actionKey) {
                    actionKey = false;
                    okKey = false;
                    selectKey = false;
                    // Action 1 turns sound on and action 2 off. Either way loading screen 1
                    // follows.
                    switch (menuActions[listCursor]) {
                        case 1:
                            soundOn = true;
                            break;
                        case 2:
                            soundOn = false;
                            break;
                        default:
                            break;
                    }

                    setScreen(1);
                }
            } else if (screenId == 5) {
                // Leaves after a key or 101 ticks.
                if (actionKey || okKey || frameCounter > 100) {
                    setScreen(8);
                }
            } else if (screenId == 7) {
                // The transition lasts five ticks before the stored screen is built.
                if (frameCounter > 4) {
                    setScreen(nextScreenId);
                }
            } else if (screenId == 8) {
                updateMenuInput();
                if (selectKey || okKey || actionKey) {
                    actionKey = false;
                    okKey = false;
                    selectKey = false;
                    // Actions equal target screen ids. Case 22 and cancel open the exit
                    // confirmation, whose first row goes to screen 77 in demo builds or 76
                    // otherwise and whose second row returns to 8.
                    switch (menuActions[listCursor]) {
                        case 9:
                            switchPending = true;
                            setScreen(menuActions[listCursor]);
                            break;
                        case 13:
                        case 14:
                        case 37:
                        case 50:
                        case 51:
                            switchPending = true;
                            setScreen(menuActions[listCursor]);
                            break;
                        case 22:
                            backScreen = 22;
                            showOptionsMenu(getString(34), getString(1), getString(2), isDemo ? 77 : 76, screenId, false);
                            break;
                        case 57:
                            switchPending = true;
                            gameMode = 1;
                            setScreen(11);
                            break;
                        default:
                            break;
                    }
                }

                if (cancelPending) {
                    cancelPending = false;
                    showOptionsMenu(getString(34), getString(1), getString(2), isDemo ? 77 : 76, screenId, false);
                }
            } else if (screenId == 55) {
                // Reset game progress
                actionKey = false;
                okKey = false;
                leftKey = false;
                // Progress values go back to their first-run defaults. Ratings, achievements and
                // trophies are left alone.
                setValue(40, 0);
                playerMoney[0] = 0;
                setValue(41, 0);
                playerMoney[1] = 0;
                setValue(42, 0);
                playerMoney[2] = 0;
                setValue(43, 85);
                playerMoney[3] = 85;
                setValue(60, 0);
                setValue(64, 0);
                setValue(69, 0);

                for (int i = 0; i < tableScores.length; ++i) {
                    setValue(i + 70, 0);
                    tableScores[i] = 0;
                }

                setValue(121, 0);
                setValue(122, -1);
                selectedRank = -1;

                for (int i = 0; i < rankTable.length; ++i) {
                    rankTable[i][0] = 0;
                    setValue(i + 123, 0);
                }

                setValue(47, 0);
                setValue(48, 0);
                saveState();
                // Set directly: the options menu built for screen 55 stays on screen as screen 9,
                // with no transition or rebuild.
                screenId = 9;
            } else if (screenId == 69) {
                // Reset records and achievements
                for (int i = 0; i < ratings.length; ++i) {
                    // Clears ratings, achievements and trophies, leaving progress alone.
                    ratings[i] = -1;
                    setValue(i + 13, -1);
                }

                for (int i = 0; i < achievementFlags.length; ++i) {
                    achievementFlags[i] = false;
                }

                setValue(12, 0);

                for (int i = 0; i < flagsWon.length; ++i) {
                    flagsWon[i] = false;
                }

                setValue(44, 0);
                saveState();
                // The menu built for screen 69 stays up as screen 9.
                screenId = 9;
            } else if (screenId == 9) {
                updateMenuInput();
                // Cancel returns to the main menu with the cursor on action 9.
                if (cancelPending) {
                    switchPending = true;
                    selectedIndex = 9;
                    setScreen(8);
                }

                if (selectKey || okKey || actionKey) {
                    actionKey = false;
                    okKey = false;
                    selectKey = false;
                    switch (menuActions[listCursor]) {
                        case 2:
                            switchPending = true;
                            setScreen(2);
                            break;
                        // Same toggle as on the pause menu, but with menu track 0.
                        case 6: {
                            if (!soundOn) {
                                soundOn = true;
                                musicMode = 1;
                                playMusic(0);
                            } else if (musicMode == 1) {
                                stopMusic();
                                musicMode = 1;
                                soundOn = false;
                            } else {
                                soundOn = false;
                                stopMusic();
                                musicMode = 1;
                                playMusic(0);
                            }

                            setValue(3, musicMode);
                            saveState();
                            String soundLabel = !soundOn
                                    ? getString(10) + " " + getString(14)
                                    : musicMode == 1 ? getString(11) : getString(12);
                            setListItem(listCursor, soundLabel);
                            break;
                        }
                        // Both resets ask first. Row 1 goes to reset screen 55 or 69, and row 2
                        // returns to 9.
                        case 55:
                            showOptionsMenu(getString(120), getString(1), getString(2), 55, screenId, false);
                            break;
                        case 69:
                            showOptionsMenu(getString(149), getString(1), getString(2), 69, screenId, false);
                            break;
                        default:
                            break;
                    }
                }
            } else if (screenId == 13) {
                textPanel.tick();
                if (cancelPending) {
                    switchPending = true;
                    selectedIndex = screenId;
                    // The font is reloaded before returning to the main menu.
                    loadFonts();
                    setScreen(8);
                }
            } else if (screenId == 14) {
                // Selection is handled before updateMenuInput, so it uses the cursor from the
                // previous tick.
                if (selectKey || okKey || actionKey) {
                    actionKey = false;
                    okKey = false;
                    selectKey = false;
                    switchPending = true;
                    setScreen(menuActions[listCursor]);
                }

                updateMenuInput();
                if (cancelPending) {
                    switchPending = true;
                    selectedIndex = screenId;
                    setScreen(8);
                }
            } else if (screenId >= 36 && screenId <= 39) {
                textPanel.tick();
                // Returns to the pages menu with the cursor on this page's action, since action
                // ids equal page ids.
                if (cancelPending) {
                    switchPending = true;
                    selectedIndex = screenId;
                    setScreen(14);
                }
            } else if (screenId == 15) {
                textPanel.tick();
                if (cancelPending) {
                    switchPending = true;
                    selectedIndex = screenId;
                    setScreen(8);
                }
            } else if (screenId == 77) {
                textPanel.tick();
                // When opened from anywhere but the main menu, the page also closes by itself
                // after 141 ticks. Id 78 matches no action, so findItemIndex puts the cursor on
                // row 0.
                if (cancelPending || backScreen != 8 && frameCounter > 140) {
                    selectedIndex = 78;
                    switchPending = true;
                    setScreen(backScreen == 8 ? 8 : 76);
                }
            } else if (screenId == 76) {
                textPanel.tick();
                updateMenuInput();
                // The test reduces to: exit after 80 ticks in demo builds and after 70 otherwise.
                if ((!isDemo || frameCounter > 80) && frameCounter > (isDemo ? 80 : 70)) {
                    stopMusic();
                    exitGame();
                }
            } else if (screenId == 51) {
                updateMenuInput();
                if (selectKey || okKey || actionKey) {
                    actionKey = false;
                    okKey = false;
                    selectKey = false;
                    // Actions set gameMode before opening the hill chooser or play. 57 starts play
                    // at once in mode 1.
                    switch (menuActions[listCursor]) {
                        case 57:
                            switchPending = true;
                            gameMode = 1;
                            setScreen(11);
                            break;
                        case 59:
                            switchPending = true;
                            gameMode = 2;
                            setScreen(58);
                            break;
                        case 60:
                            switchPending = true;
                            gameMode = 3;
                            setScreen(58);
                            break;
                        case 61:
                            switchPending = true;
                            // With no saved profile (value 60 is 0), action 61 opens the name
                            // editor first.
                            if (loadValue(60) == 0) {
                                setScreen(56);
                                break;
                            }
                            setScreen(61);
                            break;
                        case 70:
                            switchPending = true;
                            gameMode = 5;
                            flagsEntered = 0;
                            setScreen(58);
                            break;
                        case 72:
                            switchPending = true;
                            gameMode = 6;
                            // Without a chosen ranked jumper (value 122 is -1), action 72 opens
                            // the jumper list. Otherwise it opens the ranking steps.
                            if (loadValue(122) == -1) {
                                setScreen(72);
                                break;
                            }
                            setScreen(73);
                            break;
                        default:
                            break;
                    }
                }

                if (cancelPending) {
                    switchPending = true;
                    selectedIndex = screenId;
                    setScreen(8);
                }
            } else if (screenId == 61) {
                updateMenuInput();
                if (selectKey || okKey || actionKey) {
                    actionKey = false;
                    okKey = false;
                    selectKey = false;
                    switch (menuActions[listCursor]) {
                        case 57:
                            switchPending = true;
                            gameMode = 1;
                            setScreen(11);
                            break;
                        case 63:
                        case 65:
                            switchPending = true;
                            setScreen(menuActions[listCursor]);
                            break;
                        default:
                            break;
                    }
                }

                if (cancelPending) {
                    switchPending = true;
                    selectedIndex = screenId;
                    setScreen(51);
                }
            } else if (screenId != 50 && screenId != 66) {
                if (screenId == 58) {
                    // The cursor is saved so the hill info is rebuilt only when it changes.
                    int previousCursor = listCursor;
                    // A direction key only closes the locked-hill hint.
                    if (showHint && (leftAltKey || rightAltKey || leftKey || rightKey)) {
                        showHint = false;
                    }

                    updateMenuInput();
                    if (listCursor != previousCursor) {
                        String info = getString(65) + " " + hillStats[listCursor][0] + " M\\N";
                        info = info + getString(66) + " " + hillStats[listCursor][1] + " M\\N";
                        info = info + getString(67) + " " + getCountryName(hillStats[listCursor][3], false) + "\\N\\N";
                        info = info + getString(39 + listCursor);
                        textPanel.setText(info);
                        // The select key is offered only on unlocked hills.
                        if ((unlockMask & 1 << listCursor) > 0) {
                            setSoftKeys(3, 5, -1, false);
                        } else {
                            setSoftKeys(-1, 5, -1, false);
                        }
                    }

                    textPanel.tick();
                    // Select records the hill even when locked. A locked hill opens the hint, and
                    // an open hint is closed instead of choosing.
                    if (selectKey || okKey) {
                        okKey = false;
                        selectKey = false;
                        switchPending = true;
                        selectedHill = listCursor;
                        if (showHint) {
                            showHint = false;
                        } else if ((unlockMask & 1 << listCursor) > 0) {
                            // Mode 5 asks for player names and mode 3 picks from the jumper table.
                            // Other modes start at once.
                            if (gameMode == 5) {
                                // Mode 5 asks for player names and mode 3 picks from the jumper
                                // table. Other modes start at once.
                                setScreen(71);
                            } else if (gameMode == 3) {
                                setScreen(62);
                            } else {
                                setScreen(11);
                            }
                        } else {
                            showHint = true;
                        }
                    }

                    if (cancelPending) {
                        switchPending = true;
                        selectedIndex = screenId;
                        setScreen(51);
                    }
                } else if (screenId != 62 && screenId != 72) {
                    if (screenId != 64 && screenId != 65 && screenId != 73) {
                        if (screenId != 68 && screenId != 75) {
                            if (screenId != 67 && screenId != 74) {
                                if (screenId == 54) {
                                    // Only scrolling, then back to the records menu.
                                    updateTableScroll();
                                    if (cancelPending) {
                                        switchPending = true;
                                        selectedIndex = screenId;
                                        setScreen(50);
                                    }
                                } else if (screenId != 53 && screenId != 52) {
                                    if (screenId == 63) {
                                        // The step goes 1 to 5 every fourth tick, and paint turns
                                        // it into slider frames 1, 2, 3, 2, 1.
                                        if ((frameCounter & 3) == 1) {
                                            ++flagAnimStep;
                                            if (flagAnimStep > 5) {
                                                flagAnimStep = 1;
                                            }
                                        }

                                        boolean resetCursor = false;
                                        // Up selects the first upgrade and down the second.
                                        // Switching resets the cursor.
                                        if (upAltKey || upKey) {
                                            upKey = false;
                                            upAltKey = false;
                                            if (!pickingFirst) {
                                                pickingFirst = true;
                                                resetCursor = true;
                                            }
                                        }

                                        if (downAltKey || downKey) {
                                            downKey = false;
                                            downAltKey = false;
                                            if (pickingFirst) {
                                                pickingFirst = false;
                                                resetCursor = true;
                                            }
                                        }

                                        if (leftAltKey || leftKey) {
                                            leftKey = false;
                                            leftAltKey = false;
                                            // The cursor cannot go below the level after the one
                                            // owned, nor above 3.
                                            if (listCursor > baseLevel + 1) {
                                                --listCursor;
                                            }
                                        }

                                        if (rightAltKey || rightKey) {
                                            rightKey = false;
                                            rightAltKey = false;
                                            if (listCursor < 3) {
                                                ++listCursor;
                                            }
                                        }

                                        // Back, action or ok all return to shop menu 61. Only
                                        // select buys.
                                        if (cancelPending || actionKey || okKey) {
                                            okKey = false;
                                            actionKey = false;
                                            cancelPending = false;
                                            switchPending = true;
                                            selectedIndex = screenId;
                                            setScreen(61);
                                        }

                                        if (selectKey) {
                                            selectKey = false;
                                            // A purchase needs enough money and a target above the
                                            // owned level, up to 3. Levels can be skipped by paying the
                                            // target's price. For example, going from 0 straight
                                            // to 3 costs 120000 on the first upgrade.
                                            if (stepCost <= playerMoney[2] && listCursor > baseLevel && listCursor <= 3) {
                                                // The bought level is saved to value 40 or 41 and
                                                // the money to value 42.
                                                playerMoney[2] -= stepCost;
                                                if (pickingFirst) {
                                                    playerMoney[0] = listCursor;
                                                    setValue(40, playerMoney[0]);
                                                } else {
                                                    playerMoney[1] = listCursor;
                                                    setValue(41, playerMoney[1]);
                                                }

                                                setValue(42, playerMoney[2]);
                                                saveState();
                                                resetCursor = true;
                                            }
                                        }

                                        // The price depends on the target level. stepCost is
                                        // refreshed here, after the purchase check, so a purchase
                                        // pays the price computed on the previous tick.
                                        int[] firstCosts = {0, 40000, 80000, 120000};
                                        int[] secondCosts = {0, 30000, 60000, 90000};
                                        if (pickingFirst) {
                                            baseLevel = playerMoney[0];
                                            if (listCursor < firstCosts.length) {
                                                stepCost = firstCosts[listCursor];
                                            } else {
                                                listCursor = 0;
                                            }
                                        } else {
                                            baseLevel = playerMoney[1];
                                            if (listCursor < secondCosts.length) {
                                                stepCost = secondCosts[listCursor];
                                            } else {
                                                listCursor = 0;
                                            }
                                        }

                                        // Soft key 139 appears only when the target is affordable
                                        // and above the owned level.
                                        if (stepCost <= playerMoney[2] && listCursor > baseLevel) {
                                            setSoftKeys(139, 5, -1, false);
                                        } else {
                                            setSoftKeys(-1, 5, -1, false);
                                        }

                                        // After a switch or a purchase the cursor moves to the
                                        // level just above the owned one.
                                        if (resetCursor) {
                                            listCursor = baseLevel + 1;
                                        }

                                        if (listCursor <= baseLevel) {
                                            listCursor = baseLevel + 1;
                                        }
                                    }
                                } else {
                                    int previousCursor = listCursor;
                                    updateMenuInput();
                                    // Changing entry swaps the description. Trophies also swap the
                                    // picture MTRO1 or MTRO2.
                                    if (listCursor != previousCursor) {
                                        if (screenId == 53) {
                                            textPanel.setText(getString(75 + (listCursor << 1)));
                                        } else {
                                            overlayImage = loadImage("MTRO" + (1 + listCursor));
                                            textPanel.setText(getString(130 + (listCursor << 1)));
                                        }
                                    }

                                    textPanel.tick();
                                    if (cancelPending) {
                                        switchPending = true;
                                        selectedIndex = screenId;
                                        setScreen(50);
                                    }
                                }
                            } else {
                                textPanel.tick();
                                updateMenuInput();
                                // Value 64 equal to 2 confirms this preview once by itself and
                                // moves the value to 3.
                                if (loadValue(64) == 2) {
                                    okKey = true;
                                    setValue(64, 3);
                                    saveState();
                                }

                                if (selectKey || okKey) {
                                    okKey = false;
                                    selectKey = false;
                                    switchPending = true;
                                    // On screen 67, mode 4 is used, except the very first time
                                    // (value 64 is 0), which plays mode 1 and marks value 64 as 1.
                                    if (screenId == 67) {
                                        gameMode = 4;
                                        if (loadValue(64) == 0) {
                                            gameMode = 1;
                                            setValue(64, 1);
                                            saveState();
                                        }
                                    } else if (screenId == 74) {
                                        // currentRow is passed on to BetPanel as currentRow
                                        // - 1.
                                        currentRow = rankOrder[loadValue(122)] + 1;
                                        gameMode = 6;
                                    }

                                    setScreen(11);
                                }

                                if (cancelPending) {
                                    switchPending = true;
                                    selectedIndex = screenId;
                                    if (screenId == 67) {
                                        setScreen(65);
                                    } else if (screenId == 74) {
                                        setScreen(73);
                                    }
                                }
                            }
                        } else {
                            // Any confirm leaves the podium for the mode menu.
                            updateMenuInput();
                            if (selectKey || okKey || actionKey) {
                                actionKey = false;
                                okKey = false;
                                selectKey = false;
                                switchPending = true;
                                setScreen(51);
                            }
                        }
                    } else {
                        // Both helpers run, so arrow keys can move the title selector and also
                        // scroll the table.
                        updateMenuInput();
                        updateTableScroll();
                        if (selectKey || okKey || actionKey) {
                            actionKey = false;
                            okKey = false;
                            selectKey = false;
                            if (screenId == 64) {
                                // On 64 the first confirm only closes an alert. The next goes to
                                // menu 66 while steps remain, or to final podium 68.
                                if (showAlert) {
                                    showAlert = false;
                                } else {
                                    switchPending = true;
                                    if (loadValue(69) < cupHills.length) {
                                        setScreen(66);
                                    } else {
                                        setScreen(68);
                                    }
                                }
                            } else if (screenId == 65 || screenId == 73) {
                                switchPending = true;
                                if (screenId == 65) {
                                    setScreen(67);
                                } else {
                                    setScreen(74);
                                }
                            }
                        }

                        // Cancel goes to the shop menu from the cup table and to the mode menu
                        // from the ranking table.
                        if ((screenId == 65 || screenId == 73) && cancelPending) {
                            cancelPending = false;
                            switchPending = true;
                            if (screenId == 65) {
                                setScreen(61);
                            } else {
                                setScreen(51);
                            }
                        }
                    }
                } else {
                    updateMenuInput();
                    if (downKey || downAltKey) {
                        // A key is consumed only while the cursor stays inside the drawn rows.
                        // Otherwise it is left set, and updateTableScroll below scrolls the table
                        // so the cursor comes back into view.
                        if (currentRow < tableScroll[2] + tableScroll[0]) {
                            downAltKey = false;
                            downKey = false;
                        }

                        if (currentRow < tableData[0].length - 1) {
                            ++currentRow;
                        }
                    }

                    if (upKey || upAltKey) {
                        if (currentRow > tableScroll[2] + 1) {
                            upAltKey = false;
                            upKey = false;
                        }

                        if (currentRow > 1) {
                            --currentRow;
                        }
                    }

                    updateTableScroll();
                    if (selectKey || okKey) {
                        okKey = false;
                        selectKey = false;
                        switchPending = true;
                        // Screen 62 starts play with the chosen row. Screen 72 saves the choice as
                        // the ranked jumper (value 122) and opens the ranking steps.
                        if (screenId == 62) {
                            setScreen(11);
                        } else {
                            selectedRank = currentRow - 1;
                            setValue(122, selectedRank);
                            saveState();
                            setScreen(73);
                        }
                    }

                    if (cancelPending) {
                        switchPending = true;
                        selectedIndex = screenId;
                        if (screenId == 62) {
                            setScreen(58);
                        } else {
                            setScreen(51);
                        }
                    }
                }
            } else {
                // Screens 50 and 66 open the action's screen on select and return to the main menu
                // on cancel.
                updateMenuInput();
                if (selectKey || okKey || actionKey) {
                    actionKey = false;
                    okKey = false;
                    selectKey = false;
                    switchPending = true;
                    setScreen(menuActions[listCursor]);
                }

                if (cancelPending) {
                    switchPending = true;
                    selectedIndex = screenId;
                    setScreen(8);
                }
            }
        }

        // Screen 30 runs after the chain because it matches none of its branches. It has no cancel
        // handling.
        if (screenId == 30) {
            updateMenuInput();
            if (selectKey || okKey || actionKey) {
                actionKey = false;
                okKey = false;
                selectKey = false;
                switchPending = true;
                setScreen(menuActions[listCursor]);
            }
        }
    }

    /**
     * Builds the high score table from tableScores, highest first; entry 49 is the player.
     */
    public final void buildHighScoreList() {
        // Pairs of (score, entry index) so each entry keeps its index after sorting.
        int[][] sorted = new int[tableScores.length][2];

        for (int i = 0; i < tableScores.length; ++i) {
            sorted[i][0] = tableScores[i];
            sorted[i][1] = i;
        }

        // Bubble sort, highest first. The strict > keeps equal scores in index order.
        for (int i = 0; i < sorted.length - 1; ++i) {
            for (int j = 0; j < sorted.length - 1; ++j) {
                if (sorted[j + 1][0] > sorted[j][0]) {
                    int score = sorted[j + 1][0];
                    sorted[j + 1][0] = sorted[j][0];
                    sorted[j][0] = score;
                    int entry = sorted[j + 1][1];
                    sorted[j + 1][1] = sorted[j][1];
                    sorted[j][1] = entry;
                }
            }
        }

        tableData = new String[3][sorted.length + 1];
        tableData[0][0] = "ID";
        tableData[1][0] = getString(113);
        tableData[2][0] = getString(117);

        for (int i = 1; i < tableData[0].length; ++i) {
            tableData[0][i] = "" + i;
            // Entry 49 is the player. Every other entry i is named by jumperNames[i], so jumperNames
            // needs at least 49 names. currentRow follows the player's row.
            if (sorted[i - 1][1] == 49) {
                tableData[1][i] = playerName;
                // currentRow ends on the player's row.
                currentRow = i;
            } else {
                tableData[1][i] = jumperNames[sorted[i - 1][1]];
            }

            // The final podium screen 68 puts the entry index in column 2 instead of the score.
            if (screenId == 68) {
                tableData[2][i] = "" + sorted[i - 1][1];
            } else {
                tableData[2][i] = "" + sorted[i - 1][0];
            }
        }
    }

    /**
     * Draws the shared frame of a screen in back-to-front order: fill, bottom-aligned background,
     * overlay for screens 56 and 63, the header and title images when decorate is set, the footer
     * strip, then the title text.
     */
    private void drawScreen(Graphics graphics, String title, boolean decorate) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(palette[0]);
        graphics.fillRect(0, 0, width, height);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, height - backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        if ((screenId == 56 || screenId == 63) && overlayImage != null) {
            graphics.drawImage(overlayImage, 0, height - footerHeight - overlayImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        if (headerImage != null && decorate) {
            // In Java, - binds tighter than >>, so width - w >> 1 is (width - w) / 2. Every
            // centring expression here relies on this.
            graphics.drawImage(headerImage, width - headerImage.getWidth() >> 1, 3, Graphics.LEFT | Graphics.TOP);
        }

        if (titleImage != null && decorate) {
            // On landscape screens (width more than height + 20) the title image moves a quarter
            // width left from the right edge.
            graphics.drawImage(titleImage, width - titleImage.getWidth() - (width > height + 20 ? width >> 2 : 0),
                    height - titleImage.getHeight() - footerHeight, Graphics.LEFT | Graphics.TOP);
        }

        // The loading screen gets no footer strip.
        if (screenId != 1) {
            if (tileImage != null) {
                graphics.setClip(0, 0, width, height);

                for (int x = 0; x < width; x += tileImage.getWidth()) {
                    graphics.drawImage(tileImage, x, height - footerHeight, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                graphics.setClip(0, 0, width, height);
                graphics.setColor(palette[1]);
                graphics.fillRect(0, height - footerHeight, width, footerHeight);
            }
        }

        int titleY = headerHeight;
        // Screens without header decoration put the title near the top instead.
        if (screenId == 53 || screenId == 52 || screenId == 54 || screenId == 63) {
            titleY = 10;
        }

        if ((screenId == 56 || screenId == 13 || screenId == 36 || screenId == 37 || screenId == 38 || screenId == 39) && height < 160) {
            titleY = 7;
        }

        // Compared by reference, so only the literal "" skips the title.
        if (title == "") {
            return;
        }

        // Right-aligned against the margin, drawn with style 4 (bold).
        drawText(graphics, title, width - margin - measureText(title, -1), titleY, -1, 4, 0, 0);
    }

    /**
     * Draws a hatched box with a double border.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(palette[4]);
        graphics.setClip(0, 0, width, height);
        int longSide = w;
        int shortSide = h;
        // The hatch needs long + short diagonals to cover the whole box.
        if (h > longSide) {
            longSide = h;
            shortSide = w;
        }

        graphics.setClip(x, y, w, h);

        // Each line goes from the top edge down-left to the left edge, 2 px apart. The clip trims
        // the parts outside the box. Example: w 10 and h 4 draw lines for i = 0 to 12.
        for (int i = 0; i < longSide + shortSide; i += 2) {
            graphics.drawLine(x + i, y, x, y + i);
        }

        graphics.setColor(palette[3]);
        graphics.setClip(0, 0, width, height);
        // Two nested outlines give the double border.
        graphics.drawRect(x, y, w, h);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Replace first occurrence of 'find' in 'src' with 'replace'. Returns src unchanged if find not present.
     */
    private static String replaceFirst(String src, String find, String replace) {
        int idx = src.indexOf(find);
        if (idx != -1) {
            String result = src.substring(0, idx);
            result = result + replace;
            int rest = idx + find.length();
            // When find ends the string, nothing follows the replacement.
            if (rest < src.length()) result = result + src.substring(rest);
            return result;
        } else {
            return src;
        }
    }

    public final void resetTableScroll() {
        tableScroll[1] = 0;
        tableScroll[2] = 0;
        tableScroll[0] = 0;
        canScrollRight = false;
    }

    /**
     * Each key changes one offset and is consumed. Right works only if the last paint found more
     * columns. Only negative offsets are fixed here; drawTable limits the vertical offset from the
     * row count.
     */
    public final void updateTableScroll() {
        if (leftKey || leftAltKey) {
            --tableScroll[1];
            leftAltKey = false;
            leftKey = false;
        }

        if ((rightKey || rightAltKey) && canScrollRight) {
            ++tableScroll[1];
            rightAltKey = false;
            rightKey = false;
        }

        if (upKey || upAltKey) {
            --tableScroll[2];
            upAltKey = false;
            upKey = false;
        }

        if (downKey || downAltKey) {
            ++tableScroll[2];
            downAltKey = false;
            downKey = false;
        }

        if (tableScroll[1] < 0) {
            tableScroll[1] = 0;
        }

        if (tableScroll[2] < 0) {
            tableScroll[2] = 0;
        }
    }

    /**
     * Marks the table cells that contain a "\N" line break.
     */
    public final void setTableData(String[][] cells) {
        // Every cell must be non-null. The scan stops at the first backslash-N.
        wrapFlags = new boolean[cells.length][cells[0].length];

        for (int col = 0; col < wrapFlags.length; ++col) {
            for (int row = 0; row < wrapFlags[col].length; ++row) {
                wrapFlags[col][row] = false;
                String cell = cells[col][row];
                int length = cell.length();
                int i = 0;
                while (i < length) {
                    if (cell.charAt(i) == '\\') {
                        if (i < length - 1 && cell.charAt(i + 1) == 'N') {
                            i = length;
                            wrapFlags[col][row] = true;
                        }
                        continue;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * The first loop counts lines as one plus the number of backslash-N pairs. The second
     * distributes characters into them. Example: "A\NB" gives ["A", "B"].
     */
    private static String[] splitLines(String text) {
        int length = text.length();
        int i = 0;
        int lineCount = 1;
        while (i < length) {
            if (text.charAt(i) == '\\') {
                if (i < length - 1 && text.charAt(i + 1) == 'N') {
                    lineCount++;
                    i += 2;
                }
                continue;
            }
            i++;
        }

        String[] lines = new String[lineCount];
        for (int j = 0; j < lines.length; ++j) {
            lines[j] = "";
        }

        int line = 0;
        int pos = 0;
        while (pos < length) {
            char ch = text.charAt(pos);
            if (ch == '\\') {
                // Breaks past the counted last line are not taken.
                if (pos < length - 1 && text.charAt(pos + 1) == 'N' && line < lines.length - 1) {
                    line++;
                    pos += 2;
                }
                continue;
            }
            lines[line] = lines[line] + ch;
            pos++;
        }

        return lines;
    }

    /**
     * Draws a table of columns; with style 1 or 2 cells are "label+value" pairs.
     */
    public final void drawTable(Graphics graphics, String[][] cells, int x, int y, int boxWidth, int boxHeight, boolean header, boolean grid,
                                int highlight, int style) {
        graphics.setColor(palette[3]);
        graphics.setColor(65793);
        graphics.setClip(0, 0, width, height);
        int columnWidth = 0;
        int padding = 2;
        if (style == 1 || style == 2) {
            padding = 3;
        }

        // Row heights by style, with lineHeight 10: style 0 gives 14, style 1 gives 26, style 2
        // gives 36.
        int rowH = lineHeight + (padding << 1);
        if (style == 1) {
            rowH = lineHeight + (padding << 1) + lineHeight;
        }

        if (style == 2) {
            rowH = lineHeight + (padding << 1) + (lineHeight << 1);
        }

        int totalWidth = 0;
        int maxRows = 0;
        int left = x;
        int top = y;
        graphics.setClip(0, 0, width, height);
        // "<" and ">" beside the box, and "{" and "}" above and below it, mark the directions in
        // which the table can scroll.
        if (tableScroll[1] > 0) {
            drawText(graphics, "<", left - 2 - measureText("<", -1), top + (boxHeight >> 1) - (lineHeight >> 1), 1, 0, 0, 0);
        }

        if (canScrollRight) {
            drawText(graphics, ">", left + 2 + boxWidth, top + (boxHeight >> 1) - (lineHeight >> 1), 1, 0, 0, 0);
        }

        for (int col = 0; col < cells.length; ++col) {
            if (maxRows < cells[col].length) {
                maxRows = cells[col].length;
            }
        }

        // When fewer rows remain than fit and the table is taller than the box, the offset is
        // pulled back so the last page is full. Example: 10 rows fit and 25 exist, so offset 20
        // becomes 15. A table that fits gets offset 0.
        if (cells[0].length - tableScroll[2] < boxHeight / rowH && maxRows * rowH > boxHeight) {
            tableScroll[2] = maxRows - boxHeight / rowH;
        } else if (maxRows * rowH < boxHeight) {
            tableScroll[2] = 0;
        }

        if (tableScroll[2] > 0) {
            drawText(graphics, "{", left + (boxWidth >> 1) - (measureText("{", -1) >> 1), top - 2 - lineHeight, 1, 0, 0, 0);
        }

        if (maxRows * rowH > boxHeight && boxHeight / rowH + tableScroll[2] < maxRows) {
            drawText(graphics, "}", left + (boxWidth >> 1) - (measureText("}", -1) >> 1), top + 2 + boxHeight, 1, 0, 0, 0);
        }

        // Measure the total width of the columns that fit
        for (int col = tableScroll[1]; col < cells.length; ++col) {
            for (int row = 0; row < cells[col].length; ++row) {
                if (cells[col][row] != "") {
                    String[] parts;
                    if (wrapFlags[col][row]) {
                        parts = splitLines(cells[col][row]);
                    } else {
                        parts = new String[] { cells[col][row] };
                    }

                    for (int k = 0; k < parts.length; ++k) {
                        if (parts[k] != "" && columnWidth < measureText(parts[k], -1)) {
                            columnWidth = measureText(parts[k], -1);
                        }
                    }
                }
            }

            int colWidth = columnWidth + (padding << 1);
            // Only columns that still fit are added to totalWidth, which centres the block in the
            // box.
            if (totalWidth + colWidth < boxWidth) {
                columnWidth = 0;
                totalWidth += colWidth;
            }
        }

        int startX = left + (boxWidth - totalWidth >> 1);
        int colWidth = 0;
        int maxWidth = 0;
        int offsetX = 0;
        // A table shorter than the box is centred vertically.
        if (cells[0].length * rowH < boxHeight) {
            top += boxHeight - (cells[0].length - tableScroll[2]) * rowH >> 1;
        }

        // col runs one ahead of the column index, so each column is reached as col - 1.
        for (int col = tableScroll[1] + 1; col < cells.length + 1; ++col) {
            if (col > 0) {
                for (int row = 0; row < cells[col - 1].length; ++row) {
                    if (cells[col - 1][row] != "") {
                        String[] parts;
                        if (wrapFlags[col - 1][row]) {
                            parts = splitLines(cells[col - 1][row]);
                        } else {
                            parts = new String[] { cells[col - 1][row] };
                        }

                        for (int k = 0; k < parts.length; ++k) {
                            if (parts[k] != "") {
                                int partWidth = measureText(parts[k], -1);
                                if (maxWidth < partWidth) {
                                    maxWidth = partWidth;
                                }
                            }
                        }
                    }
                }

                colWidth = maxWidth + (padding << 1);
            }

            // The first column that does not fit stops drawing and enables scrolling right.
            if (offsetX + colWidth >= boxWidth) {
                canScrollRight = true;
                break;
            }

            canScrollRight = false;
            graphics.setClip(0, 0, width, height);
            // Column lines end at the last row when the table fits, or at the last whole row of
            // the box.
            if (maxRows * rowH < boxHeight) {
                graphics.drawLine(startX + (offsetX + colWidth), top, startX + (offsetX + colWidth), top + (maxRows - tableScroll[2]) * rowH);
                graphics.drawLine(startX + offsetX, top, startX + offsetX, top + (maxRows - tableScroll[2]) * rowH);
            } else {
                graphics.drawLine(startX + (offsetX + colWidth), top, startX + (offsetX + colWidth), top + boxHeight / rowH * rowH);
                graphics.drawLine(startX + offsetX, top, startX + offsetX, top + boxHeight / rowH * rowH);
            }

            if (col > 0) {
                for (int row = 0; row < cells[col - 1].length - tableScroll[2]; ++row) {
                    // Only rows that fit completely are drawn. tableScroll[0] ends as the last
                    // drawn row, which onTick of screens 62 and 72 compares against.
                    if ((row + 1) * rowH < boxHeight + 1) {
                        tableScroll[0] = row;
                        String[] parts;
                        if (wrapFlags[col - 1][row + tableScroll[2]]) {
                            parts = splitLines(cells[col - 1][row + tableScroll[2]]);
                        } else {
                            parts = new String[] { cells[col - 1][row + tableScroll[2]] };
                        }

                        // The first row always shows the column header
                        boolean headerRow = false;
                        // Styles 0 and 1 always show the header cell in the first drawn row, even
                        // when scrolled. Style 2 has no header row.
                        if ((style == 0 || style == 1) && row == 0) {
                            if (wrapFlags[col - 1][0]) {
                                parts = splitLines(cells[col - 1][0]);
                            } else {
                                parts = new String[] { cells[col - 1][0] };
                            }

                            headerRow = true;
                        }

                        for (int k = 0; k < parts.length; ++k) {
                            if (style != 1 && style != 2) {
                                int textStyle;
                                // The highlighted row blinks into style 12 every four frames.
                                // Other data rows use 16, and the header uses 12.
                                if (row + tableScroll[2] == highlight && highlight > -1 && (frameCounter & 7) > 3) {
                                    textStyle = 12;
                                } else if (row + tableScroll[2] != 0 && !headerRow) {
                                    textStyle = 16;
                                } else {
                                    textStyle = 12;
                                }

                                drawText(graphics, parts[k], startX + offsetX + padding, rowH * row + padding + top + k * lineHeight, -1,
                                        textStyle, 0, 0);
                            } else {
                                String label = "";
                                int p;
                                // Everything before the first '+' is the label, drawn at the left.
                                // The rest, after the '+', is the value, right-aligned at the
                                // column edge. Example: "  - X+122 M" gives label "  - X" and
                                // value "122 M". Without '+' the value is empty.
                                for (p = 0; p < parts[k].length() && parts[k].charAt(p) != '+'; ++p) {
                                    label = label + parts[k].charAt(p);
                                }

                                int labelStyle;
                                if (row + tableScroll[2] == highlight && highlight > -1 && (frameCounter & 7) > 3) {
                                    labelStyle = 12;
                                } else if ((row + tableScroll[2] != 0 || style == 2) && !headerRow) {
                                    labelStyle = 8;
                                } else {
                                    labelStyle = 12;
                                }

                                drawText(graphics, label, startX + offsetX + padding, rowH * row + padding + top + k * (lineHeight + 1), -1,
                                        labelStyle, 0, 0);
                                String value = "";
                                ++p;

                                for (int q = p; q < parts[k].length(); ++q) {
                                    value = value + parts[k].charAt(q);
                                }

                                int valueStyle;
                                if ((row + tableScroll[2] != highlight || highlight <= -1 || (frameCounter & 7) <= 3) && (row != 0 || !headerRow)) {
                                    valueStyle = 8;
                                } else {
                                    valueStyle = 12;
                                }

                                drawText(graphics, value, startX + offsetX - padding + colWidth - measureText(value, -1),
                                        rowH * row + padding + top + k * (lineHeight + 1), -1, valueStyle, 0, 0);
                            }
                        }
                    }
                }
            }

            maxWidth = 0;
            offsetX += colWidth;
            colWidth = 0;
        }

        graphics.setClip(0, 0, width, height);

        // Row lines span the drawn columns, up to the bottom of the box.
        for (int row = 0; row < maxRows + 1 - tableScroll[2]; ++row) {
            if (maxRows - tableScroll[2] != 0 && row * rowH < boxHeight + 1) {
                graphics.drawLine(startX, top + row * rowH, startX + offsetX, top + row * rowH);
            }
        }
    }

    /**
     * Except on the pause menu, string 111 is added as a last line.
     */
    public final void drawDialog(Graphics graphics, String text) {
        if (screenId != 19) {
            text = text + "\\N" + getString(111);
        }

        String[] lines = wrapText(text, width - (margin << 1), -1);
        int length = lines.length;
        // n lines need 2n+1 rows, because text sits on the odd rows. Example: 2 lines give 5 rows,
        // with text on rows 1 and 3 of a box centred on the screen.
        int rows = length + (length + 1);
        graphics.setClip(0, 0, width, height);
        graphics.setColor(palette[4]);
        graphics.fillRect(margin >> 1, height - rows * lineHeight >> 1, width - margin, rows * lineHeight);
        drawFrame(graphics, margin >> 1, height - rows * lineHeight >> 1, width - margin, rows * lineHeight);

        for (int i = 0; i < lines.length; ++i) {
            drawText(graphics, lines[i], width - measureText(lines[i], -1) >> 1,
                    (height - rows * lineHeight >> 1) + lineHeight + lineHeight * (i << 1), -1, 8, 1, 0);
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
        if (screenId == 11) {
            // While BetPanel loads, a bar 6 px high above the footer grows by a tenth per step.
            if (loadStep < 10) {
                graphics.setColor(128);
                int progress = loadStep + 1;
                if (progress > 10) {
                    progress = 10;
                }

                graphics.fillRect(0, height - 6 - footerHeight, width * progress / 10, 6);
            } else {
                jumpView.paint(graphics);
                // String 17 sits at the bottom-right corner over the game view.
                drawText(graphics, getString(17), width - 2 - measureText(getString(17), -1), height - lineHeight, -1, 12, 0, 0);
            }
        } else if (screenId == 19) {
            // The paused game stays drawn underneath a hatched box six lines tall, centred above
            // the footer.
            jumpView.paint(graphics);
            graphics.setColor(palette[4]);
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(width / 10, height - footerHeight - 6 * lineHeight >> 1, width - width / 5, 6 * lineHeight);
            drawFrame(graphics, width / 10, height - footerHeight - 6 * lineHeight >> 1, width - width / 5, 6 * lineHeight);
            drawMenu(graphics);
            if (showHint) {
                drawDialog(graphics, getString(33));
            }
        } else if (screenId == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            drawScreen(graphics, "", true);
            graphics.setColor(128);
            // The loading bar fills in 12 steps along the bottom edge.
            int progress = loadStep + 1;
            if (progress > 12) {
                progress = 12;
            }

            graphics.fillRect(0, height - 6, width * progress / 12, 6);
        } else if (screenId == 2) {
            if (previousLang != -1) {
                drawScreen(graphics, "", true);
            } else {
                graphics.setColor(0);
                graphics.setColor(13817599);
                graphics.fillRect(0, 0, width, height);
                graphics.setClip(0, 0, width, height);
                // On the first run the prompt follows the row under the cursor, so it is refreshed
                // every frame.
                textPanel.setText(menuLabels[(menuActions[listCursor] << 2) + 1]);
                textPanel.paint(graphics);
            }

            drawMenu(graphics);
        } else if (screenId != 4 && screenId != 3) {
            if (screenId == 56) {
                int top;
                if (height < 160) {
                    drawScreen(graphics, getString(125), false);
                    top = 7 + lineHeight + (lineHeight >> 1);
                } else {
                    drawScreen(graphics, getString(125), true);
                    top = headerHeight + lineHeight + (lineHeight >> 1);
                }

                String widest = "WWWWWWWWWW";
                // The box is as wide as the widest of string 110, ten "W" characters and "< string
                // 124 >".
                int nameWidth = measureText(getString(110), -1) > measureText(widest, 1) ? measureText(getString(110), -1) : measureText(widest, 1);
                int boxWidth = measureText("< " + getString(124) + " >", -1) > nameWidth
                        ? measureText("< " + getString(124) + " >", -1) : nameWidth;
                int boxX = width - boxWidth - (lineHeight << 1) - margin;
                // On landscape screens a box narrower than two thirds of the width is centred.
                if (width > height + 20 && boxWidth < (width << 1) / 3) {
                    boxX = width - boxWidth - (lineHeight << 1) >> 1;
                }

                int space = height - footerHeight - top;
                // gap spreads the free space around the three framed boxes stacked below top:
                // name, flag and OK.
                int gap = space - (lineHeight << 3) + (lineHeight >> 1) - (lineHeight << 2) >> 2;
                drawFrame(graphics, boxX, top + gap + 3, boxWidth + (lineHeight << 1), (lineHeight << 2) + lineHeight + (lineHeight >> 1) - 6);
                drawText(graphics, getString(110), boxX + (boxWidth - measureText(getString(110), -1) >> 1) + lineHeight, top + gap + lineHeight, -1,
                        8 + (editState[0] == 0 ? 4 : 0), 0, 0);
                // Slots are one "W" advance plus 1 px apart, and a blank shows as "-".
                for (int i = 0; i < 10; ++i) {
                    String letter = "";
                    if (' ' == nameChars[i]) {
                        letter = letter + "-";
                    } else {
                        letter = letter + nameChars[i];
                    }

                    drawText(graphics, letter, boxX + lineHeight + (boxWidth - measureText(widest, 1) >> 1) + i * (1 + measureText("W", 0)),
                            top + gap + (lineHeight << 1) + lineHeight, 0, 8, 0, 0);
                }

                // The cursor marker blinks under the edited slot only during step 0.
                if (editState[0] == 0 && (frameCounter & 7) > 3) {
                    drawText(graphics, "{",
                            boxX + lineHeight + (boxWidth - measureText(widest, 1) >> 1) + (measureText("W", 0) >> 1) - (measureText("}", 0) >> 1)
                                    + cursorPos * (1 + measureText("W", 0)),
                            top + gap + (lineHeight << 2), 0, 8 + (editState[0] == 0 ? 4 : 0), 0, 0);
                }

                drawFrame(graphics, boxX, top + (gap << 1) + ((lineHeight << 2) + lineHeight + (lineHeight >> 1)) + 3, boxWidth + (lineHeight << 1),
                        (lineHeight << 1) + lineHeight - 6);
                if (flagSheet != null) {
                    // flagFrames maps flag 1..12 to the SpriteSheet frame.
                    int flagX = boxX + (boxWidth + (lineHeight << 1) - flagSheet.getScaledWidth(flagFrames[editState[2]]) >> 1);
                    flagSheet.drawFrame(graphics, flagX,
                            top + (gap << 1) + ((lineHeight << 2) + lineHeight + (lineHeight >> 1))
                                    + ((lineHeight << 1) + lineHeight - flagSheet.getScaledHeight(flagFrames[editState[2]]) >> 1),
                            flagFrames[editState[2]]);
                    int arrowY = top + (gap << 1) + ((lineHeight << 2) + lineHeight + (lineHeight >> 1)) + lineHeight;
                    // The arrows around the flag blink only during step 1.
                    if (editState[0] == 1 && (frameCounter & 7) > 3) {
                        drawText(graphics, "<", flagX - 20, arrowY, 0, 8 + (editState[0] == 1 ? 4 : 0), 0, 0);
                        drawText(graphics, ">", flagX + flagSheet.getScaledWidth(flagFrames[editState[2]]) + 20 - measureText(">", -1), arrowY, 0,
                                8 + (editState[0] == 1 ? 4 : 0), 0, 0);
                    }
                }

                drawFrame(graphics, boxX, top + (gap << 1) + gap + ((lineHeight << 2) + lineHeight + (lineHeight >> 1)) + (lineHeight << 1) + lineHeight + 3,
                        boxWidth + (lineHeight << 1), (lineHeight << 1) + lineHeight - 6);
                int okY = top + (gap << 1) + gap + ((lineHeight << 2) + (lineHeight << 1) + (lineHeight >> 1)) + (lineHeight << 1) + lineHeight;
                String okLabel;
                // During step 2 the OK label blinks with arrows around it.
                if (editState[0] == 2 && (frameCounter & 7) > 3) {
                    okLabel = "< " + getString(124) + " >";
                } else {
                    okLabel = getString(124);
                }

                drawText(graphics, okLabel, boxX + lineHeight + (boxWidth - measureText(okLabel, -1) >> 1), okY, 0, 8 + (editState[0] == 2 ? 4 : 0), 0, 0);
            } else if (screenId == 71) {
                drawScreen(graphics, getString(150), true);
                drawFrame(graphics, -5, headerHeight + lineHeight + (lineHeight >> 1), width + 10, height - (headerHeight + lineHeight + lineHeight) - footerHeight);
                textPanel.paint(graphics);
                int rowY = headerHeight + (height - headerHeight - footerHeight >> 1) + lineHeight;
                if (flagsEntered == 0) {
                    // Arrows show only in directions where the count can still change.
                    String count = "" + flagSelection;
                    drawText(graphics, count, width - measureText(count, 1) >> 1, rowY, 0, 0, 0, 0);
                    if ((frameCounter & 7) > 3) {
                        if (flagSelection > 2) {
                            drawText(graphics, "<", (width >> 1) - 20, rowY, 0, 0, 0, 0);
                        }

                        if (flagSelection < 4) {
                            drawText(graphics, ">", (width >> 1) + 20 - measureText(">", -1), rowY, 0, 0, 0, 0);
                        }
                    }
                } else {
                    // Same slot layout as the screen 56 name box, centred on the screen.
                    for (int i = 0; i < 10; ++i) {
                        String letter = "";
                        if (' ' == nameChars[i]) {
                            letter = letter + "-";
                        } else {
                            letter = letter + nameChars[i];
                        }

                        drawText(graphics, letter, (width - measureText("WWWWWWWWWW", 1) >> 1) + i * (1 + measureText("W", 0)), rowY, 0, 0, 0, 0);
                    }

                    if ((frameCounter & 7) > 3) {
                        drawText(graphics, "{",
                                (width - measureText("WWWWWWWWWW", 1) >> 1) + (measureText("W", 0) >> 1) - (measureText("}", 0) >> 1)
                                        + cursorPos * (1 + measureText("W", 0)),
                                rowY + lineHeight + 2, 0, 0 + (editState[0] == 0 ? 4 : 0), 0, 0);
                    }
                }
            } else if (screenId == 6) {
                graphics.setColor(13817599);
                graphics.fillRect(0, 0, width, height);
                drawMenu(graphics);
                textPanel.paint(graphics);
            } else if (screenId == 5) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                drawScreen(graphics, "", true);
            } else if (screenId == 8) {
                drawScreen(graphics, getString(isDemo ? 192 : 19), true);
                drawMenu(graphics);
            } else if (screenId != 13 && screenId != 15) {
                if (screenId != 14 && screenId != 50 && screenId != 51 && screenId != 61 && screenId != 66) {
                    if (screenId >= 36 && screenId <= 39) {
                        int top = headerHeight;
                        // Page titles: 35 for 36, 37 for 37, 200 for 38 and 211 for 39.
                        int title = 37;
                        if (screenId == 36) {
                            title = 35;
                        } else if (screenId == 38) {
                            title = 200;
                        } else if (screenId == 39) {
                            title = 211;
                        }

                        if (height < 160) {
                            top = 8;
                            drawScreen(graphics, getString(title), false);
                        } else {
                            drawScreen(graphics, getString(title), true);
                        }

                        drawFrame(graphics, -5, top + lineHeight + (lineHeight >> 1), width + 10, height - (top + lineHeight + lineHeight) - footerHeight);
                        textPanel.paint(graphics);
                    } else if (screenId == 76) {
                        graphics.setColor(16316663);
                        graphics.fillRect(0, 0, width, height);
                        if (logoImage != null) {
                            // The logo is centred in the space above the text panel's text.
                            int logoX = width - logoImage.getWidth() >> 1;
                            graphics.drawImage(logoImage, logoX,
                                    textPanel.getTextY(false) - logoImage.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                        }
                        textPanel.paint(graphics);
                        if (rightText != "") {
                            drawMenu(graphics);
                        }
                    } else if (screenId != 58 && screenId != 67 && screenId != 74) {
                        if (screenId != 62 && screenId != 64 && screenId != 65 && screenId != 72 && screenId != 73) {
                            if (screenId != 68 && screenId != 75) {
                                if (screenId == 54) {
                                    // Hill records table in style 2 with no highlight.
                                    int top = 10 + lineHeight + (lineHeight >> 1);
                                    drawScreen(graphics, getString(27), false);
                                    drawFrame(graphics, -5, top, width + 10, height - top - footerHeight - (lineHeight >> 1));
                                    drawTable(graphics, tableData, -5, top + lineHeight + (lineHeight >> 1), width + 10,
                                            height - footerHeight - top - (lineHeight << 1) - lineHeight - (lineHeight >> 1), true, true, -1, 2);
                                } else if (screenId != 53 && screenId != 52) {
                                    if (screenId == 63) {
                                        int top;
                                        // Screens shorter than 140 px drop the title and start the
                                        // panel at y 4.
                                        if (height < 140) {
                                            drawScreen(graphics, "", false);
                                            top = 4;
                                        } else {
                                            drawScreen(graphics, getString(73), false);
                                            top = 7 + lineHeight + (lineHeight >> 1);
                                        }

                                        graphics.setClip(0, 0, width, height);
                                        int panelX = -5;
                                        if (overlayImage != null) {
                                            // The right panel starts just past the jumper picture.
                                            panelX = overlayImage.getWidth() + 1;
                                            int firstX = overlayImage.getWidth() / 5;
                                            // Steps 1 to 5 map to slider frames 1, 2, 3, 2, 1.
                                            int frame = flagAnimStep > 3 ? 6 - flagAnimStep : flagAnimStep;
                                            graphics.setColor(palette[3]);
                                            if (pickingFirst) {
                                                // A bar joins a point on the picture to the panel,
                                                // at the top for the first upgrade and near the
                                                // bottom for the second.
                                                graphics.fillRect(firstX, top + (lineHeight >> 1), panelX - firstX, 2);
                                                if (sliderImage != null) {
                                                    // The clip shows one quarter-height frame, and the
                                                    // image is shifted up by frame quarters to pick it.
                                                    graphics.setClip(firstX - (sliderImage.getWidth() >> 1),
                                                            top + (lineHeight >> 1) - (sliderImage.getHeight() >> 3), sliderImage.getWidth(),
                                                            sliderImage.getHeight() >> 2);
                                                    graphics.drawImage(sliderImage, firstX - (sliderImage.getWidth() >> 1),
                                                            top + (lineHeight >> 1) - (sliderImage.getHeight() >> 3)
                                                                    - frame * (sliderImage.getHeight() >> 2), Graphics.LEFT | Graphics.TOP);
                                                }
                                            } else {
                                                int secondX = overlayImage.getWidth() * 6 >> 3;
                                                graphics.fillRect(secondX, height - footerHeight - (overlayImage.getHeight() >> 2), panelX - secondX, 2);
                                                if (sliderImage != null) {
                                                    graphics.setClip(secondX - (sliderImage.getWidth() >> 1),
                                                            height - footerHeight - (overlayImage.getHeight() >> 2) - (sliderImage.getHeight() >> 3),
                                                            sliderImage.getWidth(), sliderImage.getHeight() >> 2);
                                                    graphics.drawImage(sliderImage, secondX - (sliderImage.getWidth() >> 1),
                                                            height - footerHeight - (overlayImage.getHeight() >> 2) - (sliderImage.getHeight() >> 3)
                                                                    - frame * (sliderImage.getHeight() >> 2), Graphics.LEFT | Graphics.TOP);
                                                }
                                            }
                                        }

                                        drawFrame(graphics, panelX, top, width - panelX + 10, height - footerHeight - top - (lineHeight >> 1));
                                        String title = getString(pickingFirst ? 121 : 122);
                                        drawText(graphics, title, panelX + (width - panelX - measureText(title, -1) >> 1), top + (lineHeight >> 1), -1, 0, 0, 0);
                                        int panelHeight = height - top - (lineHeight << 1) - (lineHeight >> 1) - footerHeight;
                                        int freeSpace = panelHeight - lineHeight
                                                - ((lineHeight << 1) + lineHeight + lineHeight) - ((lineHeight << 1) + (lineHeight >> 1))
                                                - (lineHeight << 1);
                                        String level = getString(138) + " : " + baseLevel;
                                        drawText(graphics, level, panelX + (width - panelX - measureText(level, -1) >> 1), top + (lineHeight << 1) + (freeSpace >> 2),
                                                -1, 8, 0, 0);
                                        // The next level, its price and the arrows appear only
                                        // while the owned level is below 3.
                                        if (baseLevel < 3) {
                                            String upgrade = getString(134);
                                            drawText(graphics, upgrade, panelX + (width - panelX - measureText(upgrade, -1) >> 1),
                                                    top + (lineHeight << 1) + (freeSpace >> 1) + lineHeight, -1, 8, 0, 0);
                                            String nextLevel = getString(133) + " " + listCursor;
                                            int nextY = top + (lineHeight << 1) + (freeSpace >> 1) + lineHeight + lineHeight + (lineHeight >> 1) - 2;
                                            // The arrows blink only where the cursor can still
                                            // move.
                                            if (listCursor > baseLevel + 1 && (frameCounter & 7) > 3) {
                                                drawText(graphics, "<", panelX + (width - panelX - measureText(nextLevel, -1) >> 1) - 10 - measureText("<", -1),
                                                        nextY, -1, 4, 0, 0);
                                            }
                                            if (listCursor < 3 && (frameCounter & 7) > 3) {
                                                drawText(graphics, ">", panelX + (width - panelX - measureText(nextLevel, -1) >> 1) + 10 + measureText(nextLevel, -1),
                                                        nextY, -1, 4, 0, 0);
                                            }
                                            drawText(graphics, nextLevel, panelX + (width - panelX - measureText(nextLevel, -1) >> 1), nextY, -1, 4, 0, 0);
                                            String cost = getString(135) + " : $ " + stepCost;
                                            drawText(graphics, cost, panelX + (width - panelX - measureText(cost, -1) >> 1),
                                                    top + (lineHeight << 1) + (freeSpace >> 1) + lineHeight + lineHeight + (lineHeight << 1) - 4, -1, 8,
                                                    0, 0);
                                        }
                                        int moneyY = top + (lineHeight << 1) + lineHeight + ((lineHeight << 1) + lineHeight + lineHeight) + (freeSpace * 3 >> 2);
                                        String moneyLabel = getString(136) + " :";
                                        drawText(graphics, moneyLabel, panelX + (width - panelX - measureText(moneyLabel, -1) >> 1), moneyY, -1, 8, 0, 0);
                                        String money = "$" + playerMoney[2];
                                        drawText(graphics, money, panelX + (width - panelX - measureText(money, -1) >> 1), moneyY + lineHeight + (lineHeight >> 1) - 2, -1,
                                                8, 0, 0);
                                        String rating = getString(141) + " : " + playerMoney[3];
                                        drawText(graphics, rating, panelX + (width - panelX - measureText(rating, -1) >> 1),
                                                moneyY + (lineHeight << 1) + lineHeight + lineHeight / 3, -1, 8, 0, 0);
                                    }
                                } else {
                                    int top = 10 + lineHeight + (lineHeight >> 1);
                                    drawScreen(graphics, screenId == 53 ? getString(26) : getString(25), false);
                                    drawFrame(graphics, -5, top, width + 10, height - footerHeight - top - (lineHeight >> 1));
                                    drawMenu(graphics);
                                    if (overlayImage != null) {
                                        // Each picture has two halves, left for not earned and
                                        // right for earned. Shifting the image left by half a
                                        // width shows the right half inside the half-width clip.
                                        boolean earned = screenId == 53 ? achievementFlags[listCursor] : flagsWon[listCursor];
                                        graphics.setClip(width - (overlayImage.getWidth() >> 1) >> 1,
                                                top + (lineHeight << 1) + (lineHeight >> 1) - (height < 140 ? 6 : 0), overlayImage.getWidth() >> 1,
                                                overlayImage.getHeight());
                                        graphics.drawImage(overlayImage,
                                                (width - (overlayImage.getWidth() >> 1) >> 1) - (earned ? overlayImage.getWidth() >> 1 : 0),
                                                top + (lineHeight << 1) + (lineHeight >> 1) - (height < 140 ? 6 : 0), Graphics.LEFT | Graphics.TOP);
                                    }
                                    textPanel.paint(graphics);
                                }
                            } else {
                                drawScreen(graphics, "", false);
                                drawFrame(graphics, margin >> 1, lineHeight, width - margin, lineHeight << 1);
                                drawMenu(graphics);
                                drawFrame(graphics, margin >> 1, lineHeight << 2, width - margin, height - footerHeight - (lineHeight << 2) - (lineHeight >> 1));
                                // The trophy appears only when the player, or the player's nation,
                                // is on row 1, and shows the right half of MTRO.
                                if (overlayImage != null && highlightRow == 1) {
                                    int trophyX = width - margin - (margin >> 1) - (overlayImage.getWidth() >> 1);
                                    graphics.setClip(trophyX, (lineHeight << 2) + lineHeight, overlayImage.getWidth() >> 1, overlayImage.getHeight());
                                    graphics.drawImage(overlayImage, trophyX - (overlayImage.getWidth() >> 1), (lineHeight << 2) + lineHeight, Graphics.LEFT | Graphics.TOP);
                                }

                                int space = height - footerHeight - (lineHeight << 2) - (lineHeight >> 1) - (lineHeight << 2) - 3 * lineHeight;
                                // Rows 1 to 3 are spread over the free space, and the highlighted
                                // row uses bold style 20.
                                for (int i = 1; i < 4; ++i) {
                                    String entry;
                                    if (screenId == 68) {
                                        entry = "" + i + ". " + tableData[1][i];
                                    } else {
                                        // On 75, column 1 holds nations, shown as lines of
                                        // string 68 through getCountryName.
                                        entry = "" + i + ". " + getCountryName(Integer.parseInt(tableData[1][i]), false);
                                    }

                                    drawText(graphics, entry, margin, (lineHeight << 2) + (space >> 2) * i + lineHeight * (i - 1), -1,
                                            i == highlightRow ? 20 : 16, 0, 0);
                                }

                                // The closing prompt blinks between styles 0 and 4, that is 16 and
                                // 20.
                                drawText(graphics, getString(147), width - measureText(getString(147), -1) >> 1, height - footerHeight - (lineHeight << 1) - lineHeight, -1,
                                        (frameCounter & 7) > 3 ? 0 : 4, 0, 0);
                            }
                        } else {
                            drawScreen(graphics, "", false);
                            drawFrame(graphics, margin >> 1, lineHeight, width - margin, lineHeight << 1);
                            drawMenu(graphics);
                            drawFrame(graphics, margin >> 1, lineHeight << 2, width - margin, height - footerHeight - (lineHeight << 2) - (lineHeight >> 1));
                            // Table screens highlight currentRow with blinking style 0 rows.
                            drawTable(graphics, tableData, margin >> 1, (lineHeight << 2) + lineHeight + (lineHeight >> 1), width - margin,
                                    height - footerHeight - (lineHeight << 2) - (lineHeight << 1) - lineHeight - (lineHeight >> 1), true, true, currentRow, 0);
                        }
                    } else {
                        drawScreen(graphics, "", false);
                        drawFrame(graphics, margin >> 1, lineHeight, width - margin, lineHeight << 1);
                        drawMenu(graphics);
                        drawFrame(graphics, margin >> 1, lineHeight << 2, width - margin, height - footerHeight - (lineHeight << 2) - (lineHeight >> 1));
                        // The lock overlay is drawn only for locked hills, so its left half is
                        // always the one shown.
                        if (overlayImage != null && (unlockMask & 1 << listCursor) == 0) {
                            graphics.setClip(margin - (margin >> 2), (lineHeight << 2) + (margin >> 2), overlayImage.getWidth() >> 1,
                                    overlayImage.getHeight());
                            // Because the lock shows only for locked hills, the shift term is
                            // always 0.
                            graphics.drawImage(overlayImage, margin - (margin >> 2) - ((unlockMask & 1 << listCursor) > 0 ? overlayImage.getWidth() >> 1 : 0),
                                    (lineHeight << 2) + (margin >> 2), Graphics.LEFT | Graphics.TOP);
                        }

                        textPanel.paint(graphics);
                        if (showHint) {
                            drawDialog(graphics, getString(159));
                        }
                    }
                } else {
                    // Titles: 15 for 14, 29 for 50, 28 for 51, 23 for 61, and none for 66.
                    int title = 15;
                    switch (screenId) {
                        case 50:
                            title = 29;
                            break;
                        case 51:
                            title = 28;
                            break;
                        case 61:
                            title = 23;
                            break;
                        case 66:
                            title = -1;
                            break;
                        default:
                            break;
                    }

                    String text = title == -1 ? "" : getString(title);
                    drawScreen(graphics, text, true);
                    drawMenu(graphics);
                }
            } else {
                // Screens 13 and 15 share title string 16.
                int top = headerHeight;
                if (height < 160) {
                    top = 8;
                    drawScreen(graphics, getString(16), false);
                } else {
                    drawScreen(graphics, getString(16), true);
                }

                drawFrame(graphics, -5, top + lineHeight + (lineHeight >> 1), width + 10, height - (top + lineHeight + lineHeight) - footerHeight);
                textPanel.paint(graphics);
            }
        } else {
            // Splash screens 3 and 4 centre their logo on a plain fill.
            graphics.setColor(16316663);
            graphics.fillRect(0, 0, width, height);
            if (logoImage != null) {
                graphics.drawImage(logoImage, width - logoImage.getWidth() >> 1, height - logoImage.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (screenId != 30 && screenId != 77) {
            if (screenId != 9 && screenId != 55 && screenId != 69) {
                if (screenId == 7) {
                    graphics.setClip(0, height - footerHeight, width, footerHeight);
                }
            } else {
                // The options screens 9, 55 and 69 are drawn here, outside the main chain.
                drawScreen(graphics, getString(9), true);
                drawMenu(graphics);
            }
        } else {
            drawScreen(graphics, "", false);
            if (screenId == 77) {
                textPanel.paint(graphics);
            } else {
                // Screen 30's help text is wrapped slightly narrower than the screen.
                wrappedLines = wrapText(helpText, width - (margin >> 1), -1);

                for (int i = 0; i < wrappedLines.length; ++i) {
                    // Lines are two line heights apart, and the last ends lineHeight + 4 above the
                    // base (mid-screen on 30). Example: 3 lines, lineHeight 10, base 100 put lines
                    // at 46, 66 and 86.
                    drawText(graphics, wrappedLines[i], width - measureText(wrappedLines[i], -1) >> 1,
                            (screenId == 30 ? height >> 1 : height - footerHeight) - lineHeight - 4 - (wrappedLines.length - 1) * (lineHeight << 1)
                                    + (lineHeight << 1) * i,
                            -1, 16, 0, 0);
                }

                drawMenu(graphics);
            }
        }

        // Alerts are drawn over everything except the pause menu.
        if (showAlert && screenId != 19) {
            drawDialog(graphics, alertText);
        }

        if (showFooter) {
            graphics.setClip(0, 0, width, height);
            // With fill set, the strip is painted with palette[1] and then tiled with the P image.
            if (footerFill) {
                graphics.setColor(palette[1]);
                graphics.fillRect(0, height - footerHeight, width, footerHeight);
                graphics.setColor(palette[2]);
                graphics.setClip(0, height - footerHeight, width, footerHeight);
                if (tileImage != null) {
                    for (int x = 0; x < width; x += tileImage.getWidth()) {
                        graphics.drawImage(tileImage, x, height - footerHeight, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            // The soft key text is centred vertically in the strip.
            int textY = height - footerHeight + (footerHeight - lineHeight >> 1);
            if (leftText != "") {
                drawText(graphics, leftText, 4, textY, -1, 20, 0, 0);
            }

            if (rightText != "") {
                // Align 2 with x -4 and width minus the text width puts the right label 4 px from
                // the edge.
                drawText(graphics, rightText, -4, textY, -1, 20, 2, width - measureText(rightText, -1));
            }

            if (centerText != "") {
                drawText(graphics, centerText, width - measureText(centerText, -1) >> 1, textY, -1, 20, 0, 0);
            }
        }
    }

    /**
     * Sets up the list widget; mode 0 is a single-row selector with arrows, otherwise a vertical list.
     */
    public final void setList(int x, int y, int w, int h, String[] items, int rowGap, int charSpacing, int normalStyle, int selectedStyle,
                              int align, int cursor, int mode) {
        listX = x;
        listY = y;
        listWidth = w;
        listHeight = h;
        wrapWidth = -1;
        // Unselected rows use style 0 and the selected row uses selectedStyle. A fixed 4 px
        // padding and -1 spacing apply to every list.
        itemOffset = 0;
        itemAnchor = selectedStyle;
        rowPadding = 4;
        listItems = items;
        alignMode = align;
        listItemX = null;
        listItemWidths = null;
        listMode = mode;
        // Selector mode keeps room for "< " and " >" arrows on either side.
        if (listMode == 0) {
            listX += measureText("< ", wrapWidth);
            listWidth = listWidth - measureText("< ", wrapWidth) - measureText(" >", wrapWidth);
        }

        rowHeight = lineHeight;
        rowStride = rowHeight + rowPadding;
        dragOffset = 0;
        scrollSpeed = scrollSpeedDefault;
        scrollPos = 0;
        scrollTimer = 0;
        listCursor = cursor;
        visibleRows = 0;
        topIndex = 0;
        listItemX = new int[listItems.length];
        listItemWidths = new int[listItems.length];
        // Two row heights are reserved for the scroll arrows. Example: height 100, lineHeight 10
        // and stride 14 give 80/14 = 5 rows. With 6 items that is one short, so all 6 are shown.
        visibleRows = listHeight - (rowHeight << 1);
        visibleRows /= rowStride;
        visibleRows = visibleRows >= listItems.length ? listItems.length : visibleRows;
        if (visibleRows + 1 == listItems.length) {
            visibleRows = listItems.length;
        }

        // The visible rows are centred in the box. Selector mode centres its single row.
        listTop = listY + (listHeight - visibleRows * rowStride + rowPadding >> 1);
        if (listMode == 0) {
            listTop = listY + (listHeight - rowStride >> 1);
        }

        for (int i = 0; i < listItems.length; ++i) {
            String label = listItems[i];
            int ellipsisWidth = measureText("...", wrapWidth);
            listItemWidths[i] = measureText(label, wrapWidth);
            // Labels too wide for the list are aligned by their ellipsised width.
            if (listItemWidths[i] >= listWidth) {
                label = truncateText(label, 0, wrapWidth, itemOffset, listWidth - ellipsisWidth) + "...";
            }

            if (alignMode == 1) {
                listItemX[i] = listX + (listWidth - measureText(label, wrapWidth) >> 1);
            } else if (alignMode == 2) {
                listItemX[i] = listX + listWidth - measureText(label, wrapWidth);
            } else {
                listItemX[i] = listX;
            }
        }

        // A cursor past the end falls back to row 0.
        if (listCursor >= listItems.length) {
            listCursor = 0;
        }

        // A cursor below the first page scrolls the top to it, then back so the last page stays
        // full.
        if (listCursor >= visibleRows) {
            topIndex = listCursor;
            if (topIndex + visibleRows >= listItems.length) {
                topIndex = listItems.length - visibleRows;
            }
        }
    }

    /**
     * Replaces the label of one list item and recomputes its position.
     */
    private void setListItem(int index, String label) {
        if (index > listItems.length) {
            return;
        }

        // Only this row's label, width and x change. The cursor and scroll stay as they are.
        listItems[index] = label;
        int ellipsisWidth = measureText("...", wrapWidth);
        listItemWidths[index] = measureText(label, wrapWidth);
        if (listItemWidths[index] >= listWidth) {
            label = truncateText(label, 0, wrapWidth, itemOffset, listWidth - ellipsisWidth) + "...";
        }

        if (alignMode == 1) {
            listItemX[index] = listX + (listWidth - measureText(label, wrapWidth) >> 1);
            return;
        }

        if (alignMode == 2) {
            listItemX[index] = listX + listWidth - measureText(label, wrapWidth);
            return;
        }

        listItemX[index] = listX;
    }

    /**
     * Moves the list cursor from key input and scrolls labels that are too wide.
     */
    public final void updateMenuInput() {
        // Selector mode moves with left and right and stops at both ends without wrapping.
        if (listMode == 0) {
            if (!leftKey && !leftAltKey) {
                if (rightKey || rightAltKey) {
                    rightKey = false;
                    rightAltKey = false;
                    listCursor++;
                    scrollTimer = 0;
                    scrollPos = 0;
                    scrollSpeed = scrollSpeedDefault;
                    if (listCursor >= listItems.length) {
                        listCursor = listItems.length - 1;
                    }
                }
            } else {
                leftKey = false;
                leftAltKey = false;
                listCursor--;
                scrollTimer = 0;
                scrollPos = 0;
                scrollSpeed = scrollSpeedDefault;
                if (listCursor < 0) {
                    listCursor = 0;
                }
            }
        } else if (!upKey && !upAltKey) {
            if (downKey || downAltKey) {
                downKey = false;
                downAltKey = false;
                listCursor++;
                scrollTimer = 0;
                scrollPos = 0;
                scrollSpeed = scrollSpeedDefault;
                if (listCursor - topIndex >= visibleRows) {
                    topIndex++;
                }
                if (listCursor >= listItems.length) {
                    listCursor = listItems.length - 1;
                    topIndex = listItems.length - visibleRows;
                }
                if (listCursor >= topIndex + visibleRows) {
                    listCursor = topIndex + visibleRows - 1;
                }
            }
        } else {
            upKey = false;
            upAltKey = false;
            listCursor--;
            scrollTimer = 0;
            scrollPos = 0;
            scrollSpeed = scrollSpeedDefault;
            if (listCursor < topIndex) {
                topIndex--;
            }
            if (listCursor < 0) {
                listCursor = 0;
                topIndex = 0;
            }
            if (listCursor < topIndex) {
                listCursor = topIndex;
            }
        }

        // A label wider than the list waits scrollDelay ticks, then moves left scrollSpeed px per
        // tick and reverses at each end after another wait. Example: label 150 and list 100 scroll
        // from 0 to past -50 and back.
        if (listItemWidths[listCursor] > listWidth && scrollTimer++ > scrollDelay) {
            scrollPos -= scrollSpeed;
            if (scrollSpeed > 0 && scrollPos < -(listItemWidths[listCursor] - listWidth) || scrollSpeed < 0 && scrollPos > 0) {
                scrollSpeed = -scrollSpeed;
                scrollTimer = 0;
            }
        }
    }

    public final void drawMenu(Graphics graphics) {
        if (listMode == 0) {
            // The selector shows only the selected label, scrolled when too wide. Blinking arrows
            // show where more items exist.
            String label = listItems[listCursor];
            int offset = 0;
            int y = listTop;
            if (listItemWidths[listCursor] > listWidth) {
                offset = findLineBreak(label, scrollPos, wrapWidth, itemOffset);
                label = truncateText(listItems[listCursor], scrollPos, wrapWidth, itemOffset, listWidth);
            }

            drawText(graphics, label, listItemX[listCursor] + offset, y, wrapWidth, itemAnchor, 0, 0);
            if ((frameCounter & 7) > 3 && listCursor != 0) {
                drawText(graphics, "<", listX - measureText("< ", wrapWidth), listTop, 0, itemOffset, 0, 0);
            }

            if ((frameCounter & 7) > 3 && listItems.length - 1 > listCursor) {
                drawText(graphics, ">", listX + listWidth + measureText(" ", wrapWidth), listTop, 0, itemOffset, 0, 0);
                return;
            }
        } else {
            // Rows outside the window are not drawn. Only the selected row scrolls; other wide
            // rows end in "...".
            for (int row = 0; row < visibleRows; ++row) {
                int index = topIndex + row;
                int y = listTop + row * rowStride;
                String label = listItems[index];
                int offset = 0;
                if (listItemWidths[index] > listWidth) {
                    if (index == listCursor) {
                        // Adding this offset moves the cut text smoothly pixel by pixel instead of
                        // jumping a whole character at a time.
                        offset = findLineBreak(label, scrollPos, wrapWidth, itemOffset);
                        label = truncateText(listItems[index], scrollPos, wrapWidth, itemOffset, listWidth);
                    } else {
                        label = truncateText(label, 0, wrapWidth, itemOffset, listWidth - measureText("...", wrapWidth))
                                + "...";
                    }
                }

                if (index == listCursor) {
                    drawText(graphics, label, listItemX[index] + offset, y, wrapWidth, itemAnchor, 0, 0);
                } else {
                    drawText(graphics, label, listItemX[index], y, wrapWidth, itemOffset, 0, 0);
                }
            }

            // The up marker blinks when rows are hidden above, centred on the list or over the
            // right-aligned label block.
            if (topIndex > 0 && (frameCounter & 7) > 3) {
                if (maxLabelWidth == -1) {
                    drawText(graphics, "{", listX + (listWidth - measureText("{", wrapWidth) >> 1), listTop - rowHeight, 0, itemOffset, 0, 0);
                } else {
                    drawText(graphics, "{", listX + listWidth - (maxLabelWidth >> 1) - (measureText("{", wrapWidth) >> 1), listTop - rowHeight, 0,
                            itemOffset, 0, 0);
                }
            }

            // The down marker blinks when rows are hidden below the window.
            if (topIndex + visibleRows < listItems.length && (frameCounter & 7) > 3) {
                if (maxLabelWidth == -1) {
                    drawText(graphics, "}", listX + (listWidth - measureText("{", wrapWidth) >> 1), listTop + visibleRows * rowStride - rowPadding, 0,
                            itemOffset, 0, 0);
                    return;
                }

                drawText(graphics, "}", listX + listWidth - (maxLabelWidth >> 1) - (measureText("{", wrapWidth) >> 1),
                        listTop + visibleRows * rowStride - rowPadding, 0, itemOffset, 0, 0);
            }
        }
    }

    /**
     * Used only by right-aligned menus, so drawMenu can centre its arrows over the label column.
     */
    private void computeMaxWidth(String[] labels) {
        int widest = 0;

        for (int i = 0; i < labels.length; ++i) {
            if (widest < measureText(labels[i], -1)) {
                widest = measureText(labels[i], -1);
            }
        }

        maxLabelWidth = widest;
    }

    /**
     * Turns an action id into the first row holding it, or 0. Entries past the current list can
     * match; setList then falls back to row 0 when that index is out of range.
     */
    private void findItemIndex(int action) {
        for (int i = 0; i < menuActions.length; ++i) {
            if (menuActions[i] == action) {
                selectedIndex = i;
                return;
            }
        }

        selectedIndex = 0;
    }
}
