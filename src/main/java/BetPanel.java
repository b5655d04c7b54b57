/*
 * Runs one ski-jump event on a javax.microedition Graphics canvas. It loads images and hill
 * geometry in numbered steps, moves the rider down a polyline track and along a computed flight
 * path, scores the jump with five judges, and ranks the field over two rounds in several modes
 * chosen by kind. Callers must run start, then loadStep for steps 0 to 9 in order, then update and
 * paint once per frame; setState is where each phase's counters are reset. Input flags, the frame
 * counter, random numbers, strings, saved values and screen switching all go through the shared
 * GameScreen, and releaseAssets drops the round's data and images on exit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BetPanel {
    /**
     * Owner of input flags, frameCounter, randomInt, strings, saved values, tables and asset
     * loading; every method reads or writes through it.
     */
    private GameScreen screen;
    /**
     * Current phase id. setState stores it only after its switch, so code inside a case still sees
     * the previous value. A nested setState call, such as 120 calling 121 or 125 calling 104, is
     * overwritten by the outer id when the outer call returns.
     */
    public int state;
    private int width;
    private int height;
    /**
     * Mode set by start, and it picks the event flow. 1 walks through text pages via chooseOption,
     * 2 offers a two-item menu after each jump, 3 and 6 run a ranked two-round field, 4 adds the
     * player as an extra last row, and 5 rotates through screen.flagSelection players.
     */
    private int kind;
    /**
     * Start-light phases: pending[0] is the wait and pending[1] the countdown. pendingTimer[0]
     * counts frames down in either phase, and pendingTimer[1] slides the light image away once the
     * run has begun.
     */
    private boolean[] pending = { false, false };
    private int[] pendingTimer = { 0, 0 };
    /**
     * [0] is a base 0..3 picked per run. [1] is the frame 0..7 of the wind image derived from it.
     * [2] is the speed in tenths, kept in 1..30 and drawn as 2.3 M/S for 23.
     */
    private int[] windStats = { 0, 0, 0 };
    /**
     * Percent of slopeRange passed by the rider, 0 until the zone is entered. It is compared with
     * 95 - (20 + playerMoney[0]*5) to decide whether the takeoff was timed.
     */
    private int progress  = 0;
    /**
     * [0] freezes the wind once the run starts, [1] means the rider is moving, [2] means the
     * takeoff zone was reached, [3] means the flight marker is inside its good arc, and [4] means
     * the flight arc gauge is running.
     */
    private boolean[] stepFlags = { false, false, false, false, false };
    /**
     * Flight gauge data: [0] gauge value clamped to 10..990, [1] signed drift added each frame,
     * [2] frames since the last press, [3] frames the gauge ran, [4] frames spent outside the good
     * arc. rollScores turns [4]/[3] into a judge penalty.
     */
    private int[] counters = { 0, 0, 0, 0, 0 };
    /**
     * Entries 0 and 1 are the arc centre inside the FBAR image and entry 2 is its radius, all in
     * pixels.
     */
    private static final int[] ARC_RADII = { 32, 50, 72 };
    private int[] arcPos = { 0, 0 };
    /**
     * Takeoff speed in tenths of km/h, so 902 is drawn as 90.2 KM/H.
     */
    private int speedKmh;
    private int gaugeValue = 0;
    private boolean gaugeActive = false;
    private boolean perfect;
    /**
     * Track y under the rider minus the rider's y, as returned by heightDiff; positive while the
     * rider is above the surface.
     */
    private int heightDiffValue;
    /**
     * Jump length in half metres, drawn as distance/2 with .0 or .5, so 251 shows as 125.5 M.
     * screen.ratings and results use the same unit.
     */
    private int distance;
    private boolean judging = false;
    /**
     * Judge marks in half points, clamped to 0..40. scoreRound and state 130 multiply each by 5 to
     * add tenths of a point.
     */
    private int[] judgeScores = { 0, 0, 0, 0, 0 };
    /**
     * Frame indices 0..11 into the flag sheet, made pairwise distinct by start; index 0 follows
     * the player's country.
     */
    private byte[] judgeFlags = { 0, 0, 0, 0, 0 };
    private boolean[] judgeShown = { false, false, false, false, false };
    /**
     * [0] counts ticks since judging began. [1] holds the tick of the last frame painted before
     * all five marks showed. [2] and [3] are the indices of the highest and lowest mark.
     */
    private int[] judgeState = { 0, 0, 0, 0 };
    private int timer;
    private int playerJumper;
    private int playerRank;
    /**
     * One row per jumper: [0] jumper id, [1] and [2] first-round length in half metres and points
     * in tenths, [3] and [4] the second round. -1 marks an empty cell. scoreRound folds the
     * second-round points into [4] so [4] ends as the total, and sortResults orders rows by [4].
     */
    private int[][] results;
    /**
     * Per-row skill that scoreRound turns into computer jump lengths; it is rerolled around
     * screen.jumperStats when each competition starts.
     */
    private int[] jumperStrength;
    private boolean finalRound;
    private boolean showPrompt;
    private boolean newRecord;
    private int recordPoints;
    private String recordNote;
    private boolean bestNew;
    private boolean hillRecordBeaten;
    private boolean winStreakRun;
    private int streak;
    private int streakB;
    /**
     * K-point distance in metres. The K point sits kPoint*20 pixels past the takeoff vertex, and
     * 2*kPoint is par in half metres.
     */
    private int kPoint;
    private int hillRecord;
    private int[] startPos = { 0, 0 };
    private int[] pos = { 0, 0 };
    /**
     * Pixels moved along the track or flight path per frame. It rises from 8 to 20 on the in-run
     * and falls to 0 on the outrun, and the spray, sparks and snow drift also read it.
     */
    private int boost;
    /**
     * Drawn tiles: [0] is an image index into segImages or -1 for an unused slot, and [1] and [2]
     * are the tile's top-left x and y in track space.
     */
    private short[][] segments;
    /**
     * Moved by the same step as pos during the run. This keeps the rider near 30% of the width and
     * 65% of the height on screen while the world scrolls past.
     */
    private int[] camera = { 0, 0 };
    /**
     * [0] is the x where the takeoff timing zone starts and [1] is its length: six times the
     * shortened jump-piece span, so the zone ends at the takeoff vertex.
     */
    private int[] slopeRange = { 0, 0 };
    private int[] offsetPos = { 0, 0 };
    private int currentSegment;
    /**
     * Hill polyline: [0] x and [1] y of each vertex, and [2] the piece type of the segment that
     * starts there. There are segCount+2 rows, which leaves room for the extra vertex inserted
     * after the jump piece.
     */
    private short[][] track;
    /**
     * [0] is the index of the takeoff vertex. [1] and [2] are piece types read from L1: reaching
     * the first starts judging and slowing, and the second carries the crowd decor and ends the
     * slide. [3] is the first tile image that gets a filled base drawn under it.
     */
    private int[] marks = { 0, 0, 0, 0 };
    /**
     * K point: [0] x, [1] y interpolated on the track polyline, [2] the track segment that holds
     * it, and [3] y interpolated on the tile tops, where the KPOINT image is drawn.
     */
    private int[] kPointPos = { 0, 0, 0, 0 };
    /**
     * Working percentages for the four flight control points. buildCamPath copies baseScale here
     * and scales [2] and [3] by hill and jumper; moveCamera and applyKick then bend them during a
     * jump.
     */
    private int[][] spriteScale = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    private int[][] baseScale = { { 2, 2 }, { 5, 1 }, { 35, 25 }, { 100, 100 } };
    /**
     * [0] and [1] are the takeoff-to-K offset in x and y. [2] is the gap from the rider to the
     * takeoff vertex at the moment of takeoff.
     */
    private int[] offsets = { 0, 0, 0 };
    /**
     * Flight polyline: track vertices up to the takeoff, the rider's own takeoff point at index
     * marks[0], then four control points written by updatePath.
     */
    private int[][] camPath;
    /**
     * Largest vertex y; paint uses it to scale how far the background scrolls.
     */
    private int trackTop;
    /**
     * Height of the bottom info strip: 28 normally, grown by paint to 56 while judge flags are
     * shown. footerLift slides the wind readout up by 2 per frame after takeoff, up to 28.
     */
    private int footerY;
    private int footerLift;
    private short[][] stripes;
    private Image stripeImage;
    private int colorIndex;
    private boolean isPublic;
    private int[][] treeA;
    private int[][] treeB;
    private Image[] treeImages;
    private Image pointImage;
    private boolean snowOn;
    private int[][] snow;
    private Image[] clouds;
    private int[][] cloudPos;
    private Image[] bans;
    private int[][] banPos;
    private Image[] pubs;
    private int[][] pubPos;
    private int[] frames;
    /**
     * Text page counter for kind 1. State 122 advances it, and update ends the sequence once it
     * reaches 3.
     */
    private int page;
    private boolean lostSpeed;
    private int playerIndex;
    /**
     * Set by loadStep for kind 5 so that the first state 129 builds results for
     * screen.flagSelection players.
     */
    private boolean newSlotNeeded;
    private int textIndex;
    /**
     * Vertical slide of the top message and fence. It grows by 2 per frame up to 1.5 line heights,
     * then shrinks back toward -30.
     */
    private int yOffset;
    private boolean finished;
    private Image bgImage;
    private Image snowImage;
    private Image[] segImages;
    private Image lightImage;
    private Image windImage;
    private Image fbarImage;
    private Image lbarImage;
    private Image sbarImage;
    private Image hpImage;
    private Image groundTile;
    private Image fenceImage;
    private SpriteSheet flagSheet;
    private Image balloonImage;
    private int[][] balloonPos;
    private SpriteSheet playerSheet;
    private SpriteSheet skiSheet;
    /**
     * Rider frame and ski frame for paint; poseIndex -1 hides the skis.
     */
    private int frameIndex;
    private int poseIndex;
    private String[][] table;
    /**
     * Identity map from frameIndex to sheet frame. paint draws frame 0 for any index past its end.
     */
    private int[] frameOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };
    /**
     * Maps poseIndex to a frame of the ski sheet.
     */
    private int[] poseOrder = { 0, 0, 2, 4, 4, 5, 8, 3, 0, 1, 4, 6, 7, 9 };
    private int[] palette = { 0, 0, 0, 0 };
    private boolean pendingReset;
    /**
     * The trail arrays form a ring of 200 one-pixel spray particles. trailIndex is the next slot
     * to overwrite, and a particle is live while its trailLife is above 0.
     */
    private int trailIndex;
    private int trailCount;
    private int[] trailColor;
    private int[] trailX;
    private int[] trailY;
    private int[] trailDx;
    private int[] trailDy;
    private int[] trailLife;
    private Image[] sparkImages;
    /**
     * The spark arrays form a ring of 20 image particles, filled by spawnSparks and aged in update
     * the same way as the trail.
     */
    private int sparkIndex;
    private int sparkCount;
    private int[] sparkX;
    private int[] sparkY;
    private int[] sparkDx;
    private int[] sparkDy;
    private int[] sparkLife;

    /**
     * Only sizes the particle rings and copies the screen size; start and the loadStep sequence
     * must run before update or paint.
     */
    public BetPanel(GameScreen screenRef) {
        screen = screenRef;
        width = screenRef.width;
        height = screenRef.height;
        trailCount = 200;
        trailColor = new int[trailCount];
        trailX = new int[trailCount];
        trailY = new int[trailCount];
        trailDx = new int[trailCount];
        trailDy = new int[trailCount];
        trailLife = new int[trailCount];
        sparkCount = 20;
        sparkX = new int[sparkCount];
        sparkY = new int[sparkCount];
        sparkDx = new int[sparkCount];
        sparkDy = new int[sparkCount];
        sparkLife = new int[sparkCount];
    }

    /**
     * Resets per-event state and must come before loadStep, which reads kind, colorIndex and
     * isPublic. jumper is the player's row in screen.jumperStats; a value outside that range makes
     * the player's judge flag random.
     */
    public final void start(int k, int kMetres, int record, int col, boolean pub, int jumper) {
        kind = k;
        kPoint = kMetres;
        hillRecord = record;
        playerJumper = jumper;
        colorIndex = col;
        isPublic = pub;
        // The four spray colours; each trail particle picks one when it spawns.
        palette[0] = 16711422;
        palette[1] = 14540543;
        palette[2] = 11382442;
        palette[3] = 14606074;
        sparkIndex = 0;
        // A life of 0 frees every slot; the -1 coordinates are never drawn while life stays 0.
        for (int i = 0; i < sparkCount; i++) {
            sparkLife[i] = 0;
            sparkX[i] = -1;
            sparkY[i] = -1;
            sparkDx[i] = -1;
            sparkDy[i] = -1;
        }
        trailIndex = 0;
        for (int i = 0; i < trailCount; i++) {
            trailColor[i] = palette[0];
            trailLife[i] = 0;
            trailX[i] = -1;
            trailY[i] = -1;
            trailDx[i] = -1;
            trailDy[i] = -1;
        }
        initSnow();
        // Each cloud holds [0] x, [1] y within the top sixth of the screen, and [2] speed 1 or 2.
        cloudPos = new int[3][3];
        for (int i = 0; i < cloudPos.length; i++) {
            cloudPos[i][0] = screen.randomInt(i * 5 + 347) % width;
            cloudPos[i][1] = screen.randomInt(i * 3 + 579) % (height / 6);
            cloudPos[i][2] = 1 + (screen.randomInt((i << 1) + 354) & 1);
        }
        // Kind 4 appends one row for the player after all computer jumpers and takes the player's
        // flag from saved value 62 instead of the jumper table.
        if (kind == 4) {
            results = new int[screen.jumperStats.length + 1][5];
            jumperStrength = new int[screen.jumperStats.length + 1];
            judgeFlags[0] = (byte) GameScreen.flagFrames[screen.loadValue(62)];
        } else {
            results = new int[screen.jumperStats.length][5];
            jumperStrength = new int[screen.jumperStats.length];
            if (playerJumper >= 0 && playerJumper < screen.jumperStats.length) {
                judgeFlags[0] = (byte) GameScreen.flagFrames[screen.jumperStats[playerJumper][1]];
            } else {
                judgeFlags[0] = (byte) (screen.randomInt(1456) % 12);
            }
        }
        // Each later flag starts random and is bumped by one, wrapping 11 to 0, whenever it equals
        // an earlier flag. Setting j to -1 restarts the scan so the bumped value is checked
        // against all earlier flags again. With 12 values and 5 flags a free value always exists,
        // so the loop ends; flags 3 and 3 make the second one 4.
        for (int i = 1; i < judgeFlags.length; i++) {
            judgeFlags[i] = (byte) (screen.randomInt(i * 456) % 12);
            for (int j = 0; j < i; j++) {
                if (judgeFlags[i] == judgeFlags[j]) {
                    judgeFlags[i]++;
                    if (judgeFlags[i] > 11) {
                        judgeFlags[i] = 0;
                    }
                    j = -1;
                }
            }
        }
        // 28 is the normal strip height; judging grows it later.
        footerY = 28;
        footerLift = 0;
        judging = false;
    }

    /**
     * Loads one slice per call so a loader can show progress. Steps must run in order: step 6 uses
     * stripeImage from step 1 and bans and pubs from step 2, and step 8 enters the first state.
     */
    public final void loadStep(int step) {
        switch (step) {
            case 0: {
                // Private events pick one of BACK1..BACK3 at random; public events use a fixed
                // pair.
                int backIndex = 1 + screen.randomInt(3567) % 3;
                if (isPublic) {
                    bgImage = screen.loadImagePair("BACK1", "BACK1B");
                    snowImage = screen.loadImagePair("SNOW1", "SNOW2");
                } else {
                    bgImage = screen.loadImage("BACK" + backIndex);
                    snowImage = screen.loadImage("SNOW1");
                }
                // A missing background falls back to BACK1 with SNOW1, and a missing snow image
                // alone falls back to SNOW1.
                if (bgImage == null) {
                    bgImage = screen.loadImage("BACK1");
                    snowImage = screen.loadImage("SNOW1");
                }
                if (snowImage == null) {
                    snowImage = screen.loadImage("SNOW1");
                }
                break;
            }
            case 1: {
                playerSheet = new SpriteSheet(screen);
                String skiName = "PLSKIS";
                skiSheet = new SpriteSheet(screen);
                skiSheet.load(skiName, screen.loadImagePair(skiName, skiName));
                String playerName = "PL";
                String playerVariant;
                // Kinds 4 and 6 use the saved variant from value 61; other kinds pick one of five
                // at random. The sheet is always registered under PL1.
                if (kind != 4 && kind != 6) {
                    int variant = 1 + screen.randomInt(356) % 5;
                    playerVariant = playerName + variant;
                } else {
                    playerVariant = playerName + (screen.loadValue(61) + 1);
                }
                playerSheet.load("PL1", screen.loadImagePair("PL1", playerVariant));
                stripeImage = screen.loadImage("COL" + colorIndex);
                // Missing colour and tree images fall back to COL1 and TREE2, so buildTrack and
                // placeTrees can read their sizes.
                if (stripeImage == null) {
                    stripeImage = screen.loadImage("COL1");
                }
                pointImage = screen.loadImage("KPOINT");
                treeImages = new Image[3];
                for (int i = 1; i <= 3; i++) {
                    treeImages[i - 1] = screen.loadImage("TREE" + i);
                }
                for (int i = 1; i <= 3; i++) {
                    if (treeImages[i - 1] == null) {
                        treeImages[i - 1] = screen.loadImage("TREE2");
                    }
                }
                break;
            }
            case 2:
                clouds = new Image[3];
                for (int i = 1; i <= 3; i++) {
                    clouds[i - 1] = screen.loadImage("CL" + i);
                    // Public events discard the clouds, so paint and update skip them.
                    if (isPublic) {
                        clouds[i - 1] = null;
                    }
                }
                bans = new Image[3];
                pubs = new Image[3];
                for (int i = 1; i <= 3; i++) {
                    bans[i - 1] = screen.loadImage("BAN" + i);
                    pubs[i - 1] = screen.loadImage("PUB" + i);
                }
                // Missing banner or board images reuse index 0. A null banner left after that
                // makes drawTrack draw its gradient instead.
                for (int i = 1; i <= 3; i++) {
                    if (bans[i - 1] == null) {
                        bans[i - 1] = bans[0];
                    }
                    if (pubs[i - 1] == null) {
                        pubs[i - 1] = pubs[0];
                    }
                }
                break;
            case 3:
                lightImage = screen.loadImage("LIGHTSH");
                windImage = screen.loadImage("WIND");
                fbarImage = screen.loadImage("FBAR");
                lbarImage = screen.loadImage("LBAR");
                sbarImage = screen.loadImage("SBAR");
                hpImage = screen.loadImage("HP");
                break;
            case 4: {
                groundTile = screen.loadImage("P");
                fenceImage = screen.loadImage("INGPU");
                String flagName = "FLAGS";
                flagSheet = new SpriteSheet(screen);
                flagSheet.load(flagName, screen.loadImagePair(flagName, flagName));
                balloonImage = screen.loadImage("BALON");
                break;
            }
            case 5:
                sparkImages = new Image[5];
                for (int i = 1; i <= 5; i++) {
                    sparkImages[i - 1] = screen.loadImage("P1_" + i);
                }
                // Missing spark frames copy the frame before them.
                for (int i = 1; i < 5; i++) {
                    if (sparkImages[i] == null) {
                        sparkImages[i] = sparkImages[i - 1];
                    }
                }
                break;
            case 6:
                buildTrack();
                break;
            case 7:
                break;
            case 8:
                // Chooses the first state by kind: kind 1 goes to 120, and kind 5 also flags 129
                // to build its results. The case then falls into step 9, which starts music 3.
                if (kind == 1) {
                    setState(120);
                }
                if (kind == 2) {
                    setState(110);
                } else if (kind == 3) {
                    setState(125);
                } else if (kind == 4) {
                    setState(127);
                }
                if (kind == 5) {
                    newSlotNeeded = true;
                    setState(129);
                }
                if (kind == 6) {
                    setState(131);
                }
                // falls through
            case 9:
                screen.playMusic(3);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the L1 data and lays out the hill. For each piece it loads the tile image, appends a
     * vertex to track, and places one or more tiles in segments, each tile lowering y by (y - x).
     * It then fixes the takeoff zone, the K point, the crowd decor and the tree layers, and sizes
     * camPath. Reads must stay in file order: count, divisor, jump type, marks[1], marks[2], then
     * per piece a suffix, type, x, y and scale.
     */
    private void buildTrack() {
        trackTop = 0;
        int trackLength = 60 * kPoint;
        DataReader reader = screen.openData("L1");
        short segCount = reader.readShort();
        segImages = new Image[segCount];
        short scaleDiv = reader.readShort();
        short jumpPiece = reader.readShort();
        marks[1] = reader.readShort();
        marks[2] = reader.readShort();
        track = new short[segCount + 2][3];
        for (int i = 0; i < track.length; i++) {
            track[0][0] = 0;
            track[0][1] = 0;
            track[0][1] = 0;
        }
        track[0][0] = 0;
        track[0][1] = 0;
        // Tile slot count is twice the nominal length over the file's divisor. kPoint 120 gives
        // 7200 px, so a divisor of 20 gives 720 slots; stripes get one slot per six tiles.
        int segSlots = (trackLength << 1) / scaleDiv;
        segments = new short[segSlots][3];
        stripes = new short[segSlots / 6][2];
        int stripeIndex = 0;
        for (int i = 0; i < stripes.length; i++) {
            stripes[i][0] = -1;
            stripes[i][1] = -1;
        }
        for (int i = 0; i < segments.length; i++) {
            segments[i][0] = -1;
            segments[i][1] = 0;
            segments[i][2] = 0;
        }
        segments[0][0] = 0;
        segments[0][1] = 0;
        segments[0][2] = 0;
        int segIndex = 0;
        int trackIndex = 0;
        for (int s = 0; s < segCount; s++) {
            String prefix = "L";
            String suffix;
            // Colour variants try the L1 and Ln pair first, then the Ln image alone, and plain L1
            // is the last fallback for every colour.
            if (colorIndex > 1) {
                String variant = prefix + colorIndex;
                suffix = reader.readString();
                segImages[s] = screen.loadImagePair("L1" + suffix, variant + suffix);
                if (segImages[s] == null) {
                    segImages[s] = screen.loadImage(variant + suffix);
                }
            } else {
                suffix = reader.readString();
            }
            if (segImages[s] == null) {
                segImages[s] = screen.loadImage("L1" + suffix);
            }
            short pieceType = reader.readShort();
            short x = reader.readShort();
            short y = reader.readShort();
            short scale = reader.readShort();
            // Scale 0 is a single tile: the next vertex is one image width right and (y - x)
            // lower, and the tile's top sits x above the vertex.
            if (scale == 0) {
                track[trackIndex + 1][0] = (short) (track[trackIndex][0] + segImages[s].getWidth());
                track[trackIndex + 1][1] = (short) (track[trackIndex][1] + y - x);
                track[trackIndex][2] = pieceType;
                segments[segIndex][0] = (short) s;
                segments[segIndex][1] = track[trackIndex][0];
                segments[segIndex][2] = (short) (track[trackIndex][1] - x);
                segIndex++;
                // Every fourth tile gets a stripe while stripeIndex is still counting; the jump
                // piece sets it to -1 to stop.
                if ((segIndex & 3) == 0 && stripeIndex > -1 && stripeIndex < stripes.length) {
                    stripes[stripeIndex][0] = segments[segIndex - 1][1];
                    stripes[stripeIndex][1] = segments[segIndex - 1][2];
                    stripeIndex++;
                }
                // The jump piece loses a quarter of its width, and the takeoff zone is six times
                // the shortened span ending at its end: an 80 px tile gives a 60 px span and a 360
                // px zone. An extra vertex is inserted at the original end, dropped by dip, and
                // the shortened end becomes marks[0], the takeoff vertex.
                if (pieceType == jumpPiece) {
                    short savedX = track[trackIndex + 1][0];
                    track[trackIndex + 1][0] -= track[trackIndex + 1][0] - track[trackIndex][0] >> 2;
                    track[trackIndex + 1][2] = (short) (pieceType + 1);
                    slopeRange[1] = (track[trackIndex + 1][0] - track[trackIndex][0]) * 6;
                    slopeRange[0] = track[trackIndex + 1][0] - slopeRange[1];
                    trackIndex++;
                    // The drop is 120 px, or 3/11 of the screen height when that is larger, for
                    // example 130 on a 480 px screen.
                    int dip = 120;
                    if (120 < height * 3 / 11) {
                        dip = height * 3 / 11;
                    }
                    track[trackIndex + 1][0] = savedX;
                    track[trackIndex + 1][1] = (short) (track[trackIndex][1] + dip);
                    marks[0] = trackIndex;
                    int lastStripe = stripes.length - 1;
                    // The last stripe slot is kept for one stripe that ends at the takeoff vertex.
                    stripes[lastStripe][0] = (short) (track[trackIndex][0] - stripeImage.getWidth());
                    stripes[lastStripe][1] = track[trackIndex][1];
                    stripeIndex = -1;
                    marks[3] = s + 1;
                }
            } else {
                // Repeated pieces cover scale percent of the nominal length, rounded up to whole
                // tiles. kPoint 120 gives 7200 px, scale 25 gives 1800, and a 64 px tile then
                // repeats 1800/64+1 = 29 times.
                int drawWidth = trackLength * scale / 100;
                int repeat = drawWidth / segImages[s].getWidth() + 1;
                track[trackIndex + 1][0] = (short) (track[trackIndex][0] + segImages[s].getWidth() * repeat);
                track[trackIndex + 1][1] = (short) (track[trackIndex][1] + (y - x) * repeat);
                track[trackIndex][2] = pieceType;
                for (int r = 0; r < repeat; r++) {
                    segments[segIndex][0] = (short) s;
                    segments[segIndex][1] = (short) (track[trackIndex][0] + r * segImages[s].getWidth());
                    segments[segIndex][2] = (short) (track[trackIndex][1] + r * (y - x) - x);
                    segIndex++;
                    if ((segIndex & 3) == 0 && stripeIndex > -1 && stripeIndex < stripes.length) {
                        stripes[stripeIndex][0] = segments[segIndex - 1][1];
                        stripes[stripeIndex][1] = segments[segIndex - 1][2];
                        stripeIndex++;
                    }
                }
                // The crowd piece, type marks[2], gets three animation phases, two balloons, a row
                // of banners across its span and a row of boards above them.
                if (pieceType == marks[2]) {
                    frames = new int[3];
                    for (int i = 0; i < frames.length; i++) {
                        // Phases start at 1..3; drawTrack later cycles them through 1..5.
                        frames[i] = 1 + screen.randomInt(i + 457) % 3;
                    }
                    int spanWidth = track[trackIndex + 1][0] - track[trackIndex][0];
                    balloonPos = new int[2][2];
                    balloonPos[0][0] = track[trackIndex][0];
                    balloonPos[0][1] = track[trackIndex][1] - 10;
                    balloonPos[1][0] = track[trackIndex][0] + (spanWidth >> 1) + width / 3;
                    balloonPos[1][1] = track[trackIndex][1] + 10;
                    // Without banner images the row uses 30 px slots filled with the gradient
                    // fallback.
                    if (bans != null && bans[0] != null) {
                        banPos = new int[1 + spanWidth / bans[0].getWidth()][3];
                    } else {
                        banPos = new int[1 + spanWidth / 30][3];
                    }
                    pubPos = new int[1 + spanWidth / pubs[0].getWidth()][3];
                    int banX = track[trackIndex][0];
                    for (int i = 0; i < banPos.length; i++) {
                        banPos[i][0] = i % 3;
                        banPos[i][1] = banX;
                        if (bans != null && bans[0] != null) {
                            banPos[i][2] = segments[segIndex - 1][2] + 2 - bans[banPos[i][0]].getHeight();
                            banX += bans[banPos[i][0]].getWidth();
                        } else {
                            // fallback banner is 30 x 12
                            banPos[i][2] = segments[segIndex - 1][2] + 2 - 12;
                            banX += 30;
                        }
                    }
                    int pubStart = track[trackIndex][0];
                    for (int i = 0; i < pubPos.length; i++) {
                        // Board types are random. Each board sits just above the banner row,
                        // raised by a quarter of its image height, which is one animation strip.
                        pubPos[i][0] = screen.randomInt(i + 237) % 3;
                        pubPos[i][1] = pubStart;
                        pubPos[i][2] = banPos[0][2] + 2 - (pubs[pubPos[i][0]].getHeight() >> 2);
                        pubStart += pubs[pubPos[i][0]].getWidth();
                    }
                }
            }
            // trackTop keeps the largest vertex y for the background parallax in paint.
            trackIndex++;
            if (trackTop < track[trackIndex][1]) {
                trackTop = track[trackIndex][1];
            }
        }
        // The rider starts at vertex 1, the end of the first piece, and offsetPos maps that point
        // to 30% of the width and 65% of the height.
        pos[0] = track[1][0];
        pos[1] = track[1][1];
        offsetPos[0] = width * 3 / 10 - pos[0];
        offsetPos[1] = height * 13 / 20 - pos[1];
        startPos[0] = pos[0];
        startPos[1] = pos[1];
        // 20 px per metre: kPoint 120 puts the K point 2400 px past the takeoff vertex.
        kPointPos[0] = track[marks[0]][0] + kPoint * 20;
        int kSegment = segmentIndex(kPointPos[0]);
        kPointPos[2] = kSegment;
        kPointPos[1] = track[kSegment][1] + (kPointPos[0] - track[kSegment][0]) * (track[kSegment + 1][1] - track[kSegment][1]) / (track[kSegment + 1][0] - track[kSegment][0]);
        for (int i = 0; i < segments.length; i++) {
            if (kPointPos[0] > segments[i][1] && kPointPos[0] < segments[i + 1][1]) {
                kPointPos[3] = segments[i][2] + (kPointPos[0] - segments[i][1]) * (segments[i + 1][2] - segments[i][2]) / (segments[i + 1][1] - segments[i][1]);
                break;
            }
        }
        // camPath holds marks[0]+1 copied points plus the four control points written by
        // updatePath.
        camPath = new int[marks[0] + baseScale.length + 1][2];
        treeA = new int[segSlots][3];
        treeB = new int[segSlots][3];
        placeTrees();
    }

    /**
     * Places two parallax tree layers from the tile positions. treeA uses 130% of tile
     * coordinates, always image 0, and only tiles before the first crowd vertex, or before the K
     * point if there is none. treeB uses 85%, every even tile, and image 1 or 2. The first five
     * slots shift left by 25, 20, 15, 10 and 5 px, and the last three treeA slots shift right by
     * 30, 20 and 10 px.
     */
    private void placeTrees() {
        int limit = kPointPos[0];
        for (int i = 0; i < track.length; i++) {
            if (track[i][2] == marks[2]) {
                limit = track[i][0];
                break;
            }
        }
        int maxSegs = segments.length < treeA.length ? segments.length : treeA.length;
        for (int i = 0; i < maxSegs; i++) {
            if (segments[i][1] != -1 && segments[i][1] < limit && (segments[i][0] != -1 || i > maxSegs - 4)) {
                treeA[i][0] = 0;
                int pad = i < 5 ? -(5 - i) * 5 : 0;
                treeA[i][1] = pad + segments[i][1] * 130 / 100 - screen.randomInt(251 + (i << 1)) % 20 + (i > maxSegs - 4 ? 10 * (maxSegs - i) : 0);
                treeA[i][2] = segments[i][2] * 130 / 100 + 40 - screen.randomInt(273) % 20;
            } else {
                treeA[i][0] = -1;
                treeA[i][1] = -1;
                treeA[i][2] = -1;
            }
            if (segments[i][1] != -1 && (i & 1) == 0 && (segments[i][0] != -1 || i > maxSegs - 4)) {
                treeB[i][0] = 1 + (screen.randomInt(234 + i * 3) & 1);
                int pad = i < 5 ? -(5 - i) * 5 : 0;
                treeB[i][1] = pad + segments[i][1] * 86 / 100 - screen.randomInt(251 + (i << 1)) % 20;
                treeB[i][2] = segments[i][2] * 85 / 100 - (treeImages[treeB[i][0]].getHeight() >> 1) + screen.randomInt(i + 273) % 20;
                // On screens narrower than 130 px, back-layer trees past the limit sit 20 px
                // lower.
                if (width < 130 && segments[i][1] > limit) {
                    treeB[i][2] += 20;
                }
            } else {
                treeB[i][0] = -1;
                treeB[i][1] = -1;
                treeB[i][2] = -1;
            }
        }
        // Slots beyond the tile count stay empty, marked -1.
        if (maxSegs < treeA.length) {
            for (int i = maxSegs; i < treeA.length; i++) {
                treeA[i][0] = -1;
                treeA[i][1] = -1;
                treeA[i][2] = -1;
                treeB[i][0] = -1;
                treeB[i][1] = -1;
                treeB[i][2] = -1;
            }
        }
    }

    /**
     * Draws one layer: true draws treeA with the camera scaled by 130%, false draws treeB at 85%,
     * so the two layers scroll faster and slower than the track. Entries with a negative image
     * index are skipped, and only images overlapping the screen horizontally are drawn.
     */
    private void drawTrees(Graphics g, int x, int y, boolean layer) {
        for (int i = 0; i < segments.length; i++) {
            if ((!layer || treeA[i][0] <= -1) && (layer || treeB[i][0] <= -1)) {
                continue;
            }
            int px = x + (layer ? treeA[i][1] : treeB[i][1]) - camera[0] * (layer ? 130 : 85) / 100;
            int py = y + (layer ? treeA[i][2] : treeB[i][2]) - camera[1] * (layer ? 130 : 85) / 100;
            if (px > 0 - treeImages[layer ? treeA[i][0] : treeB[i][0]].getWidth() && px <= width) {
                g.drawImage(treeImages[layer ? treeA[i][0] : treeB[i][0]], px, py, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Fills 400 flakes with [x, y, code] at random screen spots. The code's tens digit 1..3 is the
     * fall speed in pixels per frame and the size, and its units digit 0..4 picks the colour in
     * paint; code 23 falls 2 px per frame as a 2x2 square.
     */
    private void initSnow() {
        snow = new int[400][3];
        for (int i = 0; i < snow.length; i++) {
            snow[i][0] = screen.randomInt(i * 5 + 947) % width;
            snow[i][1] = screen.randomInt(i * 3 + 579) % height;
            snow[i][2] = screen.randomInt((i << 1) + 354) % 5;
            snow[i][2] += 10 * (1 + screen.randomInt(354) % 3);
        }
    }

    /**
     * Returns the segment whose x range [x_i, x_i+1) holds the rider: on camPath when useCam is
     * true, on track otherwise. A later match wins, and 0 is returned when none matches, for
     * example before the first vertex or past the last one.
     */
    private int findSegment(boolean useCam) {
        int result = 0;
        if (useCam) {
            for (int i = 0; i < camPath.length - 1; i++) {
                if (pos[0] >= camPath[i][0] && pos[0] < camPath[i + 1][0]) {
                    result = i;
                }
            }
            return result;
        }
        for (int i = 0; i < track.length - 1; i++) {
            if (pos[0] >= track[i][0] && pos[0] < track[i + 1][0]) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Piece type of the track segment under the rider; the flag is not read.
     */
    private int segmentType(boolean ignored) {
        int index = findSegment(false);
        return track[index][2];
    }

    /**
     * Same search as findSegment, but on track for any x.
     */
    private int segmentIndex(int x) {
        int result = 0;
        for (int i = 0; i < track.length - 1; i++) {
            if (x >= track[i][0] && x < track[i + 1][0]) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Interpolates the track y at the rider's x and subtracts the rider's y. A segment from (0,0)
     * to (100,50) with the rider at (40,10) gives 20 - 10 = 10, so the rider is 10 px above the
     * surface.
     */
    private int heightDiff() {
        int i = segmentIndex(pos[0]);
        int slope = (pos[0] - track[i][0]) * (track[i + 1][1] - track[i][1]) / (track[i + 1][0] - track[i][0]);
        slope = track[i][1] + slope;
        return slope - pos[1];
    }

    // integer square root by Newton iteration on the value scaled by 4
    private int sqrtInt(int value) {
        if (value < 0) {
            value = -value;
        }
        int x = value << 2;
        int x1 = x >> 1;
        int x0 = 0;
        while (absInt(x1 - x0) > 1) {
            x0 = x1;
            x1 = x1 + x / x1 >> 1;
        }
        if (x1 >> 2 == 0) {
            x1 = 2;
        }
        return x1 >> 1;
    }

    private static int absInt(int i) {
        return i < 0 ? -i : i;
    }

    /**
     * Builds the flight path at takeoff. It restores spriteScale, copies the track up to the
     * takeoff with the rider's position as the last point, records the takeoff-to-K offsets, and
     * stretches point 3 in both axes and point 4 in x by the hill record. Record 130 on K 120
     * gives extra 100*(108-100)/15/3 = 17, and a kind 3 jumper of strength 95 then gets scale 100
     * + 17*10/104 = 101.
     */
    private void buildCamPath() {
        spriteScale[0][0] = baseScale[0][0];
        spriteScale[1][0] = baseScale[1][0];
        spriteScale[2][0] = baseScale[2][0];
        spriteScale[3][0] = baseScale[3][0];
        spriteScale[0][1] = baseScale[0][1];
        spriteScale[1][1] = baseScale[1][1];
        spriteScale[2][1] = baseScale[2][1];
        spriteScale[3][1] = baseScale[3][1];
        for (int i = 0; i <= marks[0]; i++) {
            if (i == marks[0]) {
                camPath[i][0] = pos[0];
                camPath[i][1] = pos[1];
            } else {
                camPath[i][0] = track[i][0];
                camPath[i][1] = track[i][1];
            }
        }
        offsets[0] = kPointPos[0] - track[marks[0]][0];
        offsets[1] = kPointPos[1] - track[marks[0]][1];
        offsets[2] = track[marks[0]][0] - pos[0];
        int extra = 100 * (100 * hillRecord / kPoint - 100) / 15 / 3;
        int scale = 100;
        if (kind == 4) {
            scale = 100 + extra * (jumperStrength[jumperStrength.length - 1] - 85) / 104;
        } else if (kind == 3) {
            scale = 100 + extra * (jumperStrength[playerJumper] - 85) / 104;
        } else if (kind == 5) {
            scale = 100 + extra * 9 / 104;
        }
        spriteScale[2][0] = baseScale[2][0] * scale / 100;
        spriteScale[2][1] = baseScale[2][1] * scale / 100;
        spriteScale[3][0] = baseScale[3][0] * scale / 100;
        updatePath(true);
    }

    /**
     * Rewrites the four control points after marks[0] from spriteScale. Point 1 lies delta px
     * ahead of the takeoff (or of camera x if smaller) and 3/4 delta higher; points 2 and 3 add
     * scaled parts of the takeoff-to-K offset; point 4 goes to a scaled K x and onto the track.
     * delta is at least 80, but below 240 px of width it is capped at width/4 - 5, which is 39 at
     * 176 px. An exception ends the update and leaves later points unchanged.
     */
    private void updatePath(boolean init) {
        try {
            int baseX = camera[0] < track[marks[0]][0] ? camera[0] : track[marks[0]][0];
            int delta = spriteScale[0][0] * offsets[0] / 100;
            if (delta < 80) {
                delta = 80;
            }
            if (width < 240 && delta > (width >> 2) - 5) {
                delta = (width >> 2) - 5;
            }
            camPath[marks[0] + 1][0] = delta + baseX;
            camPath[marks[0] + 1][1] = track[marks[0]][1] - (delta * 3 >> 2);
            camPath[marks[0] + 2][0] = spriteScale[1][0] * offsets[0] / 100 + camPath[marks[0] + 1][0];
            camPath[marks[0] + 2][1] = camPath[marks[0] + 1][1] + spriteScale[1][1] * offsets[1] / 100;
            camPath[marks[0] + 3][0] = spriteScale[2][0] * offsets[0] / 100 + camPath[marks[0] + 2][0];
            camPath[marks[0] + 3][1] = camPath[marks[0]][1] + spriteScale[2][1] * offsets[1] / 100;
            camPath[marks[0] + 4][0] = spriteScale[3][0] * kPointPos[0] / 100 - (offsets[2] >> 1);
            int segIdx = segmentIndex(camPath[marks[0] + 4][0]);
            // At takeoff, point 4's y is taken from the line through the K segment's start and the
            // vertex before it. Later updates use the segment under point 4.
            if (init) {
                camPath[marks[0] + 4][1] = (track[kPointPos[2] - 1][1] - track[kPointPos[2]][1])
                    * (camPath[marks[0] + 4][0] - track[kPointPos[2]][0])
                    / (track[kPointPos[2] - 1][0] - track[kPointPos[2]][0])
                    + track[kPointPos[2]][1];
                return;
            }
            camPath[marks[0] + 4][1] = (track[segIdx + 1][1] - track[segIdx][1])
                * (camPath[marks[0] + 4][0] - track[segIdx][0])
                / (track[segIdx + 1][0] - track[segIdx][0])
                + track[segIdx][1];
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Bends the flight path from the control point the rider has reached onward. Point i changes
     * by d/(4-i), so point 4 gets the whole change and point 1 a quarter. Each percentage is
     * clamped to the range 1 to 1.5 times its base, so base 35 caps at 52; updatePath then moves
     * the points.
     */
    private void moveCamera(int dx, int dy) {
        int segIndex = findSegment(true) - marks[0];
        if (segIndex < 1) {
            segIndex = 1;
        }
        for (int i = segIndex - 1; i < 4; i++) {
            if (spriteScale[i][0] + dx / (4 - i) > 0 && spriteScale[i][0] + dx / (4 - i) < 3 * baseScale[i][0] >> 1) {
                spriteScale[i][0] += dx / (4 - i);
            } else if (spriteScale[i][0] + dx <= 0) {
                spriteScale[i][0] = 1;
            } else {
                spriteScale[i][0] = 3 * baseScale[i][0] >> 1;
            }
            if (spriteScale[i][1] + dy / (4 - i) > 0 && spriteScale[i][1] + dy / (4 - i) < 3 * baseScale[i][1] >> 1) {
                spriteScale[i][1] += dy / (4 - i);
            } else if (spriteScale[i][1] + dy / (4 - i) <= 0) {
                spriteScale[i][1] = 1;
            } else {
                spriteScale[i][1] = 3 * baseScale[i][1] >> 1;
            }
        }
        updatePath(false);
    }

    /**
     * Pulls points 3 and 4 back without clamping: dx/2 and dx off their x percentages and dy/2 and
     * dy off their y. setState(112) passes about 26 when the jump fired at the lip without a
     * press.
     */
    private void applyKick(int dx, int dy) {
        spriteScale[2][0] = spriteScale[2][0] - (dx >> 1);
        spriteScale[2][1] = spriteScale[2][1] - (dy >> 1);
        spriteScale[3][0] = spriteScale[3][0] - dx;
        spriteScale[3][1] = spriteScale[3][1] - dy;
        updatePath(false);
    }

    /**
     * Maps the rider's x to half metres linearly, with 0 at the takeoff and 2*kPoint at the K
     * point. kPoint 120 and a rider 300 px past K give 240 + 240*300/2400 = 270, which is 135.0 M.
     * A length beyond K that beats the stored rating, outside landing frame 15, becomes the new
     * rating. hillRecordBeaten is also set when it passes the hill record that the old rating had
     * not reached.
     */
    private void updateDistance() {
        int takeoffToK = kPointPos[0] - track[marks[0]][0];
        int pastK = pos[0] - kPointPos[0];
        int kHalfMetres = kPoint << 1;
        distance = kHalfMetres + kHalfMetres * pastK / takeoffToK;
        if (frameIndex != 15 && distance > kPoint << 1 && distance > screen.ratings[screen.selectedHill]) {
            bestNew = true;
            if (distance > screen.hillStats[screen.selectedHill][1] << 1 && screen.ratings[screen.selectedHill] < screen.hillStats[screen.selectedHill][1] << 1) {
                hillRecordBeaten = true;
            }
            screen.ratings[screen.selectedHill] = (short) distance;
        }
    }

    /**
     * Starts judging and rolls five marks around a centre of 40 half points. The centre loses
     * twice the tenths of gauge time spent outside the good arc: 10 bad frames of 50 give 2,
     * doubled to 4, so the centre is 36. State 114 costs 20 more and a non-perfect landing 2..5
     * more; each mark is then base-2..base+1, clamped to 0..40.
     */
    private void rollScores() {
        judging = true;
        int center = 40;
        if (counters[3] != 0) {
            center = 40 - (counters[4] * 10 / counters[3] << 1);
        }
        if (state == 114) {
            center -= 20;
        } else if (!perfect) {
            center -= 2 + (screen.randomInt(234) & 3);
        }
        int base = center - (screen.randomInt(1431) & 1);
        for (int i = 0; i < judgeScores.length; i++) {
            judgeScores[i] = base - 2 + (screen.randomInt(i * 3 + 431) & 3);
            if (judgeScores[i] > 40) {
                judgeScores[i] = 40;
            } else if (judgeScores[i] < 0) {
                judgeScores[i] = 0;
            }
        }
        int minScore = 100;
        int maxScore = 0;
        for (int i = 0; i < judgeScores.length; i++) {
            if (judgeScores[i] < minScore) {
                minScore = judgeScores[i];
            }
            if (judgeScores[i] > maxScore) {
                maxScore = judgeScores[i];
            }
        }
        // Records the first lowest mark in judgeState[3] and the first highest of the rest in
        // judgeState[2]. With all marks equal, index 0 counts as the low and index 1 as the high.
        for (int i = 0; i < judgeScores.length; i++) {
            if (judgeScores[i] == minScore) {
                judgeState[3] = i;
                minScore = 100;
            } else if (judgeScores[i] == maxScore) {
                judgeState[2] = i;
                maxScore = 100;
            }
        }
    }

    /**
     * Scores the round for the first limit rows. Each computer jumper gets a length from its
     * strength plus random judge points, and the player's row is then overwritten with the real
     * distance and the judges' marks. Points in tenths are base*10 plus stepWidth/2 per half metre
     * beyond 2*kPoint: kPoint 120 with stepWidth 18 and 270 half metres gives 600 + 30*18/2 = 870,
     * which is 87.0. Rows are sorted at the end.
     */
    private void scoreRound() {
        int base = 60;
        int stepWidth;
        if (kPoint > 150) {
            stepWidth = 12;
            base = 120;
        } else if (kPoint < 100) {
            stepWidth = 20;
        } else {
            stepWidth = 18;
        }
        // In the final round only the first 30 rows, already sorted by the first round, jump
        // again; kind 6 scores every row.
        int limit = results.length;
        if (finalRound) {
            limit = 30;
        }
        if (kind == 6) {
            limit = results.length;
        }
        for (int i = 0; i < limit; i++) {
            // A row whose first length is set is scored into columns 3 and 4 as its second jump.
            int idx = 1;
            if (results[i][1] != -1) {
                idx += 2;
            }
            // Computer length in half metres is (strength - 0..3)*11*kPoint/500 + 0..3; strength
            // 90 on K 120 gives 237..240, about 118.5 m. The judge bonus then adds 5*(87..118),
            // which is 43.5 to 59.0 points.
            results[i][idx] = (jumperStrength[results[i][0]] - (screen.randomInt(i * 3 + 376) & 3)) * 11 * kPoint / 500 + (screen.randomInt((i << 1) + 331) & 3);
            results[i][idx + 1] = base * 10 + ((results[i][idx] - (kPoint << 1)) * stepWidth >> 1);
            int judgeBonus = screen.randomInt(results[i][idx + 1] + 376) & 0x1f;
            results[i][idx + 1] += 5 * (judgeBonus + 87);
            if (results[i][0] == playerJumper) {
                results[i][idx] = distance;
                results[i][idx + 1] = base * 10 + ((results[i][idx] - (kPoint << 1)) * stepWidth >> 1);
                // The highest and lowest marks are zeroed in judgeScores itself before the sum, so
                // later reads see them as 0. Five marks of 36 with two zeroed add 3*36*5 = 540
                // tenths.
                for (int s = 0; s < judgeScores.length; s++) {
                    if (s == judgeState[2]) {
                        judgeScores[s] = 0;
                    }
                    if (s == judgeState[3]) {
                        judgeScores[s] = 0;
                    }
                    results[i][idx + 1] += judgeScores[s] * 5;
                }
            }
            // Points below zero, as a very short jump can give, are raised to 0.
            if (results[i][idx + 1] < 0) {
                results[i][idx + 1] = 0;
            }
            // After the first jump [4] copies the first points; after the second, [4] held the
            // second points and now becomes the total.
            if (idx == 1) {
                results[i][4] = results[i][2];
            } else {
                results[i][4] += results[i][2];
            }
        }
        sortResults();
    }

    /**
     * Bubble sort on column 4, highest first, swapping whole rows; ties keep their order. On the
     * last pass it stores the player's 1-based place in playerRank; with fewer than two rows
     * playerRank is left as it was.
     */
    private void sortResults() {
        for (int pass = 0; pass < results.length - 1; pass++) {
            for (int i = 0; i < results.length - 1; i++) {
                if (results[i + 1][4] > results[i][4]) {
                    for (int col = 0; col < results[0].length; col++) {
                        int tmp = results[i + 1][col];
                        results[i + 1][col] = results[i][col];
                        results[i][col] = tmp;
                    }
                }
                if (pass == results.length - 2) {
                    if (results[i][0] == playerJumper) {
                        playerRank = i + 1;
                    }
                    if (results[i + 1][0] == playerJumper) {
                        playerRank = i + 2;
                    }
                }
            }
        }
    }

    /**
     * Draws the hill in world space shifted by (x, y) minus the camera. Order: stripes; tiles with
     * a filled block below every tile from marks[3] on; the K marker on the tile spanning the K
     * point; then animated boards, banners and balloons. Items are culled by x only.
     */
    private void drawTrack(Graphics g, int x, int y) {
        for (int i = 0; i < stripes.length; i++) {
            int px = x + stripes[i][0] - camera[0];
            int py = y + stripes[i][1] - camera[1];
            if ((stripes[i][0] != -1 || stripes[i][1] != -1) && px > 0 - stripeImage.getWidth() && px <= width) {
                g.drawImage(stripeImage, px, py, Graphics.LEFT | Graphics.TOP);
            }
        }
        for (int i = 0; i < segments.length; i++) {
            int px = x + segments[i][1] - camera[0];
            int py = y + segments[i][2] - camera[1];
            if (segments[i][0] >= 0 && px > 0 - segImages[segments[i][0]].getWidth() && px <= width) {
                if (segments[i][0] > 5) {
                    segImages[segments[i][0]].getHeight();
                }
                g.drawImage(segImages[segments[i][0]], px, py, Graphics.LEFT | Graphics.TOP);
                if (segments[i][0] >= marks[3] && py + segImages[segments[i][0]].getHeight() < height) {
                    g.setColor(12304863);
                    // Narrow tiles get a different fill colour below them.
                    if (segImages[segments[i][0]].getWidth() < 22) {
                        g.setColor(15001324);
                    }
                    g.fillRect(px, py + segImages[segments[i][0]].getHeight(), segImages[segments[i][0]].getWidth(), height - py + segImages[segments[i][0]].getHeight());
                }
                if (pointImage != null && segments[i][1] < kPointPos[0] && segments[i][1] + segImages[segments[i][0]].getWidth() > kPointPos[0]) {
                    int kx = x + kPointPos[0] - camera[0];
                    int ky = y + kPointPos[3] - camera[1];
                    g.drawImage(pointImage, kx, ky, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // In the landing state the crowd phases step every 5 frames through 1..5.
        if (state == 115 && screen.frameCounter % 5 == 1) {
            for (int i = 0; i < frames.length; i++) {
                frames[i]++;
                if (frames[i] > 5) {
                    frames[i] = 1;
                }
            }
        }
        int offset = 0;
        for (int i = 0; i < pubPos.length; i++) {
            int px = x + pubPos[i][1] - camera[0];
            int py = y + pubPos[i][2] - camera[1];
            int pubType = pubPos[i][0];
            if (pubType >= 0 && px > 0 - pubs[pubType].getWidth() - 50 && px <= width) {
                // Boards animate only after a jump beyond 90% of par, so kPoint 120 needs more
                // than 240 - 24 = 216 half metres. Phases 1..5 map to strips 1, 2, 3, 2, 1, each
                // strip a quarter of the board image, picked by clipping and shifting the image
                // up.
                if (state != 114 && distance > (kPoint << 1) - (kPoint << 1) / 10) {
                    offset = frames[pubType] > 3 ? 6 - frames[pubType] : frames[pubType];
                }
                // Two more rows of boards stand behind the front one, each set 20 px right and one
                // unit higher per step of k over a solid backing rectangle, and each row mixes the
                // three board types.
                int unit = pubs[0].getHeight() >> 2;
                g.setColor(13487565);
                g.setClip(0, 0, width, height);
                g.fillRect(px + 20 + 20, py - unit - (unit >> 1), pubs[pubType].getWidth(), (unit << 1) + (unit >> 1));
                for (int k = 1; k >= 0; k--) {
                    g.setClip(px + 20 + k * 20, py - unit - unit * k, pubs[pubType].getWidth(), pubs[pubType].getHeight() >> 2);
                    g.drawImage(pubs[pubType], px + 20 + k * 20, py - unit - unit * k - (pubs[pubType].getHeight() >> 2) * offset, Graphics.LEFT | Graphics.TOP);
                    int k2 = pubType == 0 ? 1 : pubType == 1 ? 2 : 0;
                    g.setClip(px + 20 + k * 20, py - (unit << 1) / 3 - unit * k, pubs[k2].getWidth(), pubs[k2].getHeight() >> 2);
                    g.drawImage(pubs[k2], px + 20 + k * 20, py - (unit << 1) / 3 - unit * k - (pubs[k2].getHeight() >> 2) * offset, Graphics.LEFT | Graphics.TOP);
                    int k3 = pubType == 0 ? 2 : pubType == 1 ? 0 : 1;
                    g.setClip(px + 10 + k * 20, py - unit / 3 - unit * k, pubs[k3].getWidth(), pubs[k3].getHeight() >> 2);
                    g.drawImage(pubs[k3], px + 10 + k * 20, py - unit / 3 - unit * k - (pubs[k3].getHeight() >> 2) * offset, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(px, py, pubs[pubType].getWidth(), pubs[pubType].getHeight() >> 2);
                g.drawImage(pubs[pubType], px, py - (pubs[pubType].getHeight() >> 2) * offset, Graphics.LEFT | Graphics.TOP);
            }
        }
        for (int i = 0; i < banPos.length; i++) {
            int px = x + banPos[i][1] - camera[0];
            int py = y + banPos[i][2] - camera[1];
            int banType = banPos[i][0];
            g.setClip(0, 0, width, height);
            // Banners use their image when present; otherwise the gradient below stands in.
            if (bans != null && bans[banType] != null && banType >= 0 && px > 0 - bans[banType].getWidth() && px <= width) {
                g.drawImage(bans[banType], px, py, Graphics.LEFT | Graphics.TOP);
            } else if (banType >= 0 && px > -30 && px <= width) {
                // without a banner image draw a 30 x 12 vertical gradient in 8.8 fixed point
                int topC = 15724527;
                int baseC = banType == 0 ? 16580608 : banType == 1 ? 192528 : 197117;
                int dy = py;
                int r0 = (baseC & 0xff0000) >> 8;
                int g0 = baseC & 0xff00;
                int b0 = (baseC & 0xff) << 8;
                int r1 = (topC & 0xff0000) >> 8;
                int g1 = topC & 0xff00;
                int b1 = 239 << 8;
                // dr, dg and db are a sixth of each channel gap, so six 2 px bands step from the
                // base colour toward the top colour.
                int dr = (r1 - r0) / 6;
                int dg = (g1 - g0) / 6;
                int db = (b1 - b0) / 6;
                int endY = dy + 12;
                for (; dy < endY - 1; dy += 2) {
                    g.setColor(r0 >> 8, g0 >> 8, b0 >> 8);
                    g.fillRect(px, dy, 30, 2);
                    r0 += dr;
                    g0 += dg;
                    b0 += db;
                }
                if (dy == endY - 1) {
                    g.setColor(r0 >> 8, g0 >> 8, b0 >> 8);
                    g.fillRect(px, dy, 30, 1);
                }
            }
        }
        // Balloons are anchored at their bottom edge.
        if (balloonImage != null) {
            for (int i = 0; i < 2; i++) {
                int px = x + balloonPos[i][0] - camera[0];
                int py = y + balloonPos[i][1] - camera[1];
                if (px > 0 - balloonImage.getWidth() && px <= width) {
                    g.drawImage(balloonImage, px, py - balloonImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Drops the round data and every image reference and releases the three sprite sheets. Snow,
     * cloud positions and the particle rings stay allocated. start and the loadStep sequence are
     * needed again before this object can paint.
     */
    public final void releaseAssets() {
        results = null;
        jumperStrength = null;
        track = null;
        segments = null;
        camPath = null;
        if (bgImage != null) {
            bgImage = null;
        }
        if (snowImage != null) {
            snowImage = null;
        }
        if (playerSheet != null) {
            playerSheet.release();
            playerSheet = null;
        }
        if (skiSheet != null) {
            skiSheet.release();
            skiSheet = null;
        }
        if (segImages != null) {
            segImages = null;
        }
        if (lightImage != null) {
            lightImage = null;
        }
        if (windImage != null) {
            windImage = null;
        }
        if (fbarImage != null) {
            fbarImage = null;
        }
        if (lbarImage != null) {
            lbarImage = null;
        }
        if (sbarImage != null) {
            sbarImage = null;
        }
        if (hpImage != null) {
            hpImage = null;
        }
        if (groundTile != null) {
            groundTile = null;
        }
        if (fenceImage != null) {
            fenceImage = null;
        }
        if (flagSheet != null) {
            flagSheet.release();
            flagSheet = null;
        }
        if (stripeImage != null) {
            stripeImage = null;
        }
        if (clouds != null) {
            clouds = null;
        }
        if (bans != null) {
            bans = null;
        }
        if (pubs != null) {
            pubs = null;
        }
        if (pointImage != null) {
            pointImage = null;
        }
        if (treeImages != null) {
            treeImages = null;
        }
        if (sparkImages != null) {
            sparkImages = null;
        }
    }

    /**
     * Uses ids 4 to 7 to select four GameScreen sounds and calls activate with 1 to start and -1
     * to stop. Nothing happens unless musicMode is 2 and sound is on, and other ids are ignored.
     */
    private void playSfx(int id, boolean stop) {
        if (screen.musicMode != 2 || !screen.soundOn) {
            return;
        }
        if (id == 4) {
            if (stop) {
                screen.beepSound.activate(-1);
            } else {
                screen.beepSound.activate(1);
            }
        } else if (id == 5) {
            if (stop) {
                screen.jumpSound.activate(-1);
            } else {
                screen.jumpSound.activate(1);
            }
        } else if (id == 6) {
            if (stop) {
                screen.publicSound.activate(-1);
            } else {
                screen.publicSound.activate(1);
            }
        } else if (id == 7) {
            if (stop) {
                screen.landingSound.activate(-1);
            } else {
                screen.landingSound.activate(1);
            }
        }
    }

    /**
     * Kind 1 checkpoints: option 0 at the takeoff, 1 at the landing gauge, 2 when the landing is
     * judged. It clears all input flags first. A success goes to page 122 when option equals the
     * current page, or continues the jump in 112 or 113 when it does not; a failure shows page
     * 123. The takeoff succeeds when progress passes 95 - (20 + playerMoney[0]*5), which is 70 for
     * playerMoney[0] 1.
     */
    private void chooseOption(int option) {
        screen.actionKey = screen.okKey = screen.wasHeld = screen.tapped = false;
        if (option == 0) {
            if (progress > 95 - (20 + screen.playerMoney[0] * 5)) {
                if (option == page) {
                    setState(122);
                } else {
                    setState(112);
                }
            } else {
                setState(123);
            }
        } else if (option == 1) {
            if (!lostSpeed) {
                if (option == page) {
                    setState(122);
                } else {
                    setState(113);
                }
            } else {
                setState(123);
            }
        } else if (option == 2) {
            if (perfect) {
                setState(122);
            } else {
                setState(123);
            }
        }
    }

    /**
     * Enters phase next. Each case resets what that phase needs and may lay out text or tables;
     * some cases chain into another one before state is finally set to next.
     */
    public final void setState(int next) {
        String idLabel = "ID";
        switch (next) {
            // Puts the rider back at the start without rerolling wind; update moves on to 110 in
            // the next frame.
            case 104:
                frameIndex = 0;
                poseIndex = 0;
                screen.playMusic(3);
                currentSegment = 0;
                stepFlags[1] = false;
                screen.frameCounter = 0;
                camera[0] = 0;
                camera[1] = 0;
                pos[0] = startPos[0];
                pos[1] = startPos[1];
                footerY = 28;
                judging = false;
                finished = false;
                yOffset = 0;
                break;
            // After a run: clears the table data, frees memory, stops the crowd sound and hides
            // the highest and lowest marks. A new best is saved as value 13 plus the hill index
            // and skips the kind 2 menu, because update shows the note first and then re-enters
            // 105.
            case 105:
                if (screen.isDemo) {
                    screen.demoPhase++;
                }
                table = null;
                screen.tableData = null;
                System.gc();
                screen.publicSound.deactivate();
                yOffset = -30;
                judgeShown[judgeState[2]] = false;
                judgeShown[judgeState[3]] = false;
                if (bestNew) {
                    recordNote = screen.hillNames[screen.selectedHill] + " " + screen.getString(155);
                    if (hillRecordBeaten) {
                        recordNote = recordNote + "\\N" + screen.getString(156);
                    }
                    screen.setValue(13 + screen.selectedHill, screen.ratings[screen.selectedHill]);
                    screen.saveState();
                    break;
                }
                if (kind == 2) {
                    String[] options = new String[2];
                    options[0] = screen.getString(118);
                    screen.menuActions[0] = 46;
                    options[1] = screen.getString(106);
                    screen.menuActions[1] = 44;
                    screen.setList(screen.margin, 0, width - (screen.margin << 1), height - screen.footerHeight, options, 4, 0, 0, 4, 1, 0, 1);
                }
                break;
            // Full reset before each run. Falling snow starts when the random low four bits exceed
            // 5, which is 10 of 16 values, unless the call comes from 120. The light waits 15..24
            // frames before its countdown.
            case 110:
                frameIndex = 0;
                poseIndex = 0;
                pendingReset = true;
                if (state != 120 && (screen.randomInt(screen.frameCounter + 35678) & 0xf) > 5) {
                    snowOn = true;
                    initSnow();
                } else {
                    snowOn = false;
                }
                footerY = 28;
                footerLift = 0;
                stepFlags[1] = false;
                screen.frameCounter = 0;
                camera[0] = 0;
                camera[1] = 0;
                pos[0] = startPos[0];
                pos[1] = startPos[1];
                boost = 8;
                judging = false;
                for (int i = 0; i < judgeScores.length; i++) {
                    judgeScores[i] = 0;
                }
                for (int i = 0; i < judgeShown.length; i++) {
                    judgeShown[i] = false;
                }
                judgeState[0] = 0;
                for (int i = 0; i < counters.length; i++) {
                    counters[i] = 0;
                }
                stepFlags[4] = false;
                bestNew = false;
                hillRecordBeaten = false;
                timer = 0;
                pending[0] = true;
                pending[1] = false;
                pendingTimer[0] = 15 + screen.randomInt(234 + screen.frameCounter) % 10;
                pendingTimer[1] = 0;
                stepFlags[1] = false;
                currentSegment = 0;
                progress = 0;
                stepFlags[2] = false;
                // The wind frame is 2*base + 0..2, so 0..8, and 8 is reset to 0. The speed is
                // 1..30 tenths.
                windStats[0] = screen.randomInt(23456) & 3;
                windStats[1] = (windStats[0] << 1) + screen.randomInt(23451 + screen.frameCounter) % 3;
                windStats[2] = 1 + screen.randomInt(23451 + screen.frameCounter) % 30;
                if (windStats[1] < 0 || windStats[1] > 7) {
                    windStats[1] = 0;
                }
                stepFlags[0] = false;
                finished = false;
                yOffset = 0;
                break;
            // Takeoff: builds the flight path, bends it by wind and timing, and starts the arc
            // gauge.
            case 112: {
                playSfx(5, false);
                screen.frameCounter = 0;
                frameIndex = 5;
                poseIndex = 6;
                stepFlags[4] = true;
                int jumpPower;
                // Wind frames 1..5 give no jumpPower; frames 0, 6 and 7 set it.
                if (windStats[1] != 0 && windStats[1] < 6) {
                    jumpPower = 0;
                } else {
                    jumpPower = 1;
                }
                int startSpeed;
                if (windStats[2] <= 20 && windStats[2] >= 30) {
                    if (windStats[2] > 10) {
                        startSpeed = 0 + (jumpPower != 0 ? windStats[2] / 3 : 0);
                    } else {
                        startSpeed = 2;
                    }
                } else {
                    startSpeed = 0 + (jumpPower != 0 ? windStats[2] / 3 : -2);
                }
                // Speed in tenths is 890 (995 when kPoint is 150 or more), plus a random remainder
                // of 15, plus 5 with jumpPower: 890 + 7 + 5 = 902.
                speedKmh = (kPoint < 150 ? 890 : 995) + screen.randomInt(245) % 15 + (jumpPower != 0 ? 5 : 0);
                // A timed takeoff adds 10 to startSpeed, lengthening the path, and adds a little
                // speed.
                if (progress > 95 - (20 + screen.playerMoney[0] * 5)) {
                    startSpeed += 10;
                    speedKmh += screen.randomInt(245) % 10;
                } else {
                    startSpeed += 2;
                }
                // buildCamPath must run first, because moveCamera and applyKick only adjust the
                // percentages it has just reset.
                buildCamPath();
                moveCamera(startSpeed / 3, startSpeed / 3);
                // A press in the zone pulls the path back by |progress-80|/10 (plus 0 or 1) in x
                // and |progress-50|/10 in y, so progress 80 costs at most 1 and 3. progress 0
                // means update fired the jump at the lip, which costs about 26 in x and 28 in y.
                if (progress != 0) {
                    applyKick(absInt((progress - 80) / 10) + (screen.randomInt(startSpeed + 2357 + windStats[2]) & 1), absInt((progress - 50) / 10));
                } else {
                    applyKick(26 + screen.randomInt(startSpeed + 231 + windStats[2]) % 3, 28 + screen.randomInt(2331 + windStats[2]) % 3);
                }
                // The gauge starts near 530 and drifts by plus or minus (17 - 3*playerMoney[1])
                // per frame, which is 11 for playerMoney[1] 2.
                counters[0] = 530 + (screen.randomInt(23 + screen.frameCounter) & 0xf);
                counters[1] = ((screen.randomInt(571) & 1) == 0 ? -1 : 1) * (17 - screen.playerMoney[1] * 3);
                counters[2] = 10;
                // Message choice: 0..3 for a timed takeoff, 4 for progress 5..97, and 5 otherwise.
                if (progress > 95 - (20 + screen.playerMoney[0] * 5) && progress < 98) {
                    textIndex = 0 + (screen.randomInt(progress) & 3);
                } else if (progress < 98 && progress >= 5) {
                    textIndex = 4;
                } else {
                    textIndex = 5;
                }
                yOffset = 0;
                break;
            }
            // Landing gauge phase; update recomputes gaugeValue every frame.
            case 113:
                screen.okKey = false;
                screen.actionKey = false;
                screen.frameCounter = 0;
                gaugeValue = 1;
                gaugeActive = true;
                break;
            // Landing without the gauge press: skis hidden, winStreakRun cleared, and distance
            // measured. rollScores later takes 20 half points off the centre.
            case 114:
                playSfx(7, false);
                screen.frameCounter = 0;
                frameIndex = 15;
                poseIndex = -1;
                winStreakRun = false;
                updateDistance();
                textIndex = screen.randomInt(distance) % 3;
                finished = false;
                yOffset = 0;
                break;
            // Landing after the gauge press; the message set depends on passing 90% of par.
            case 115:
                playSfx(7, false);
                frameIndex = 7;
                screen.frameCounter = 0;
                updateDistance();
                if (distance > (kPoint << 1) - (kPoint << 1) / 10) {
                    textIndex = 6 + (screen.randomInt(distance) & 3);
                } else {
                    textIndex = 3 + screen.randomInt(distance) % 3;
                }
                yOffset = 0;
                finished = false;
                break;
            // Kind 1 start. The nested call lays out page 121, but state ends as 120, so update
            // calls 121 again on the next frame.
            case 120:
                page = 0;
                lostSpeed = false;
                frameIndex = 0;
                poseIndex = 0;
                if ((screen.randomInt(screen.frameCounter + 35678) & 0xf) > 5) {
                    snowOn = true;
                    initSnow();
                } else {
                    snowOn = false;
                }
                stepFlags[1] = false;
                screen.frameCounter = 0;
                camera[0] = 0;
                camera[1] = 0;
                pos[0] = startPos[0];
                pos[1] = startPos[1];
                setState(121);
                break;
            case 121: {
                String t;
                switch (page) {
                    case 0:
                        t = screen.getString(94);
                        break;
                    case 1:
                        t = screen.getString(98);
                        break;
                    case 2:
                        t = screen.getString(102);
                        break;
                    default:
                        t = "";
                        break;
                }
                screen.textPanel.layout(t, screen.margin, screen.lineHeight + screen.footerHeight, width - (screen.margin << 1), height - (screen.footerHeight << 1) - (screen.lineHeight << 2), 16, 0, 1, 0);
                break;
            }
            // Shows the success text for the current page, then advances page; update ends the
            // sequence at 3.
            case 122: {
                String t;
                switch (page) {
                    case 0:
                        t = screen.getString(95);
                        break;
                    case 1:
                        t = screen.getString(99);
                        break;
                    case 2:
                        t = screen.getString(103);
                        break;
                    default:
                        t = "";
                        break;
                }
                page++;
                screen.textPanel.layout(t, screen.margin, screen.lineHeight + screen.footerHeight, width - (screen.margin << 1), height - (screen.footerHeight << 1) - (screen.lineHeight << 2), 16, 0, 1, 0);
                break;
            }
            // Shows the failure text; page is unchanged, so the same step is tried again.
            case 123: {
                String t = screen.getString(96);
                screen.textPanel.layout(t, screen.margin, screen.lineHeight + screen.footerHeight, width - (screen.margin << 1), height - (screen.footerHeight << 1) - (screen.lineHeight << 2), 16, 0, 1, 0);
                break;
            }
            // Kind 3 start list: rows reset to -1, strengths rerolled to jumperStats -3..+3, and a
            // three-column table of number, name and country built. Scrolling keeps the player's
            // row second from the top.
            case 125:
                setState(104);
                showPrompt = false;
                finalRound = false;
                playerRank = playerJumper + 1;
                for (int i = 0; i < results.length; i++) {
                    results[i][0] = i;
                    for (int j = 1; j < results[0].length; j++) {
                        results[i][j] = -1;
                    }
                }
                for (int i = 0; i < jumperStrength.length; i++) {
                    jumperStrength[i] = screen.jumperStats[i][0] - 3 + screen.randomInt((i << 1) + 231) % 7;
                }
                table = new String[3][screen.jumperNames.length + 1];
                table[0][0] = idLabel;
                table[1][0] = screen.getString(113);
                table[2][0] = screen.getString(114);
                for (int i = 1; i < table[0].length; i++) {
                    table[0][i] = "" + i;
                    table[1][i] = screen.jumperNames[i - 1];
                    table[2][i] = "" + screen.getCountryName(screen.jumperStats[i - 1][1], true);
                }
                screen.resetTableScroll();
                screen.setTableData(table);
                if (playerRank > 2) {
                    screen.tableScroll[2] = playerRank - 2;
                    break;
                }
                screen.tableScroll[2] = 0;
                break;
            // Kind 3 round result: scores the round, then lists name and total plus both lengths
            // per row. A player placed below 31 gets the prompt dialog.
            case 126:
                scoreRound();
                if (playerRank > 31) {
                    showPrompt = true;
                }
                table = new String[2][screen.jumperNames.length + 1];
                table[0][0] = idLabel;
                table[1][0] = screen.getString(113) + " +  " + screen.getString(117);
                for (int i = 1; i < table[0].length; i++) {
                    table[0][i] = "" + i;
                    table[1][i] = screen.jumperNames[results[i - 1][0]];
                    // Totals are tenths, so 875 shows as 87.5; lengths are half metres, so 251
                    // shows as 125.5 M, and '-' marks a missing second jump.
                    table[1][i] += " + " + (results[i - 1][4] / 10) + "." + (results[i - 1][4] % 10);
                    table[1][i] += "\\N" + (results[i - 1][1] >> 1) + "." + ((results[i - 1][1] & 1) == 1 ? 5 : 0) + " M   " + (results[i - 1][3] == -1 ? "-" : "" + (results[i - 1][3] >> 1) + "." + ((results[i - 1][3] & 1) == 1 ? 5 : 0) + " M ");
                }
                screen.resetTableScroll();
                screen.setTableData(table);
                if (playerRank > 2) {
                    screen.tableScroll[2] = playerRank - 2;
                    break;
                }
                screen.tableScroll[2] = 0;
                break;
            // Kind 4 start: the player is the last row with strength playerMoney[3] -2..+2, the
            // streak counters come from saved values 47 and 48, and the table shows screen's high
            // score list.
            case 127:
                setState(104);
                for (int i = 0; i < results.length; i++) {
                    results[i][0] = i;
                    for (int j = 1; j < results[0].length; j++) {
                        results[i][j] = -1;
                    }
                }
                playerJumper = results.length - 1;
                playerRank = playerJumper + 1;
                for (int i = 0; i < jumperStrength.length - 1; i++) {
                    jumperStrength[i] = screen.jumperStats[i][0] - 2 + screen.randomInt((i << 1) + 231) % 5;
                }
                jumperStrength[49] = screen.playerMoney[3] - 2 + screen.randomInt(4131) % 5;
                showPrompt = false;
                finalRound = false;
                newRecord = false;
                winStreakRun = true;
                streak = screen.loadValue(47);
                streakB = screen.loadValue(48);
                screen.buildHighScoreList();
                screen.setTableData(screen.tableData);
                if (screen.currentRow > 2) {
                    screen.tableScroll[2] = screen.currentRow - 2;
                    break;
                }
                screen.tableScroll[2] = 0;
                break;
            // Kind 4 round result. If the player places below 31 after the first round, the final
            // round is scored at once. It then checks achievements and, in the final round, pays
            // table points and money to the top 30.
            case 128: {
                scoreRound();
                if (!finalRound && playerRank > 31) {
                    showPrompt = true;
                    finalRound = true;
                    scoreRound();
                }
                newRecord = false;
                screen.showAlert = false;
                screen.alertText = screen.getString(157);
                // Each achievement is granted once: its flag is set and its string is appended to
                // alertText, which update and paint show as a dialog.
                if (!screen.achievementFlags[7] && distance >= 440 && frameIndex != 17) {
                    screen.alertText += "\\N" + screen.getString(88);
                    screen.showAlert = true;
                    screen.achievementFlags[7] = true;
                }
                int scoreSum = 0;
                for (int i = 0; i < judgeScores.length; i++) {
                    scoreSum += judgeScores[i];
                }
                if (!screen.achievementFlags[8] && scoreSum >= 118) {
                    screen.alertText += "\\N" + screen.getString(90);
                    screen.showAlert = true;
                    screen.achievementFlags[8] = true;
                }
                boolean allMaxed = true;
                // allMaxed holds when every hill's best length reaches that hill's record in half
                // metres.
                for (int i = 0; i < screen.ratings.length; i++) {
                    if (screen.ratings[i] < screen.hillStats[i][1] << 1) {
                        allMaxed = false;
                    }
                }
                if (!screen.achievementFlags[9] && allMaxed) {
                    screen.alertText += "\\N" + screen.getString(92);
                    screen.showAlert = true;
                    screen.achievementFlags[9] = true;
                }
                if (finalRound) {
                    if (winStreakRun) {
                        streak++;
                    } else {
                        streak = 0;
                    }
                    screen.setValue(47, streak);
                    if (!screen.achievementFlags[3] && streak >= 6) {
                        screen.alertText += "\\N" + screen.getString(80);
                        screen.showAlert = true;
                        screen.achievementFlags[3] = true;
                    }
                    // Table points by place index i: 100 for first, then 80 and 60, then 50, 45
                    // and 40, then 36 and 32, then 29 and 26, then 24 down to 16, then 15 down to
                    // 1 for places 16 to 30.
                    for (int i = 0; i < 30; i++) {
                        int bonus = 100;
                        if (i == 1 || i == 2) {
                            bonus = 100 - i * 20;
                        } else if (i >= 3 && i <= 5) {
                            bonus = 50 - (i - 3) * 5;
                        } else if (i == 6 || i == 7) {
                            bonus = 36 - (i - 6 << 2);
                        } else if (i == 8 || i == 9) {
                            bonus = 29 - (i - 8) * 3;
                        } else if (i >= 10 && i <= 14) {
                            bonus = 24 - (i - 10 << 1);
                        } else if (i > 0) {
                            bonus = 15 - (i - 15);
                        }
                        screen.tableScores[results[i][0]] += bonus;
                        // Row id 49 is treated as the player's. Money is 10000 for first, 8000 and
                        // 7000, 6500 down to 1000 for places 4 to 15, and 500 below, with a cap of
                        // 1,000,000. recordPoints keeps the bonus plus the place index, such as
                        // 8001, so paint can recover both.
                        if (results[i][0] == 49) {
                            int coinBonus = 10000;
                            if (i == 1 || i == 2) {
                                coinBonus = 8000 - (i - 1) * 1000;
                            } else if (i >= 3 && i <= 14) {
                                coinBonus = 6500 - (i - 3) * 500;
                            } else if (i >= 15 && i < 30) {
                                coinBonus = 500;
                            }
                            screen.playerMoney[2] += coinBonus;
                            if (screen.playerMoney[2] > 1000000) {
                                screen.playerMoney[2] = 1000000;
                            }
                            if (i < 3) {
                                newRecord = true;
                                recordPoints = coinBonus + i;
                            }
                            // A top-11 place raises playerMoney[3] by one, up to 100.
                            if (i < 11 && screen.playerMoney[3] < 100) {
                                screen.playerMoney[3]++;
                            }
                            if (i > 30 && screen.playerMoney[3] > 69) {
                                screen.playerMoney[3]--;
                            }
                            // unlocked is set only by a win once saved value 69 reaches
                            // cupHills.length - 5, and is cleared otherwise.
                            if (i == 0 && screen.loadValue(69) >= screen.cupHills.length - 5) {
                                if (screen.loadValue(69) >= screen.cupHills.length - 5) {
                                    screen.unlocked = true;
                                }
                            } else {
                                screen.unlocked = false;
                            }
                            if (!screen.achievementFlags[2] && bonus == 100) {
                                screen.alertText += "\\N" + screen.getString(78);
                                screen.showAlert = true;
                                screen.achievementFlags[2] = true;
                            }
                            // streakB counts consecutive top-3 places and is saved as value 48.
                            if (i < 3) {
                                streakB++;
                            } else {
                                streakB = 0;
                            }
                            screen.setValue(48, streakB);
                            if (!screen.achievementFlags[6] && streakB >= 3) {
                                screen.alertText += "\\N" + screen.getString(86);
                                screen.showAlert = true;
                                screen.achievementFlags[6] = true;
                            }
                        }
                    }
                }
                // Achievement flags are saved as a bit mask with flag i as bit i, so flags 2 and 7
                // give 132.
                if (screen.showAlert) {
                    int achMask = 0;
                    for (int i = 0; i < screen.achievementFlags.length; i++) {
                        achMask += screen.achievementFlags[i] ? 1 << i : 0;
                    }
                    screen.setValue(12, achMask);
                }
                table = new String[2][results.length + 1];
                table[0][0] = idLabel;
                table[1][0] = screen.getString(113) + " +  " + screen.getString(117);
                for (int i = 1; i < table[0].length; i++) {
                    table[0][i] = "" + i;
                    table[1][i] = results[i - 1][0] == 49 ? screen.playerName : screen.jumperNames[results[i - 1][0]];
                    table[1][i] += " + " + (results[i - 1][4] / 10) + "." + (results[i - 1][4] % 10);
                    table[1][i] += "\\N" + (results[i - 1][1] >> 1) + "." + ((results[i - 1][1] & 1) == 1 ? 5 : 0) + " M   " + (results[i - 1][3] == -1 ? "-" : "" + (results[i - 1][3] >> 1) + "." + ((results[i - 1][3] & 1) == 1 ? 5 : 0) + " M ");
                }
                screen.resetTableScroll();
                screen.setTableData(table);
                if (playerRank > 2) {
                    screen.tableScroll[2] = playerRank - 2;
                    break;
                }
                screen.tableScroll[2] = 0;
                break;
            }
            // Kind 5 next player: the first call builds one row per player, then each call loads
            // that player's sprite variant and prompt text.
            case 129: {
                setState(104);
                if (newSlotNeeded) {
                    newSlotNeeded = false;
                    results = new int[screen.flagSelection][5];
                    for (int i = 0; i < results.length; i++) {
                        results[i][0] = i;
                        for (int j = 1; j < results[0].length; j++) {
                            results[i][j] = -1;
                        }
                    }
                    playerIndex = 0;
                    finalRound = false;
                }
                String fName = "PL" + (playerIndex + 1);
                playerSheet.load("PL1", screen.loadImagePair("PL1", fName));
                String p = screen.flagNames[playerIndex] + " " + screen.getString(153);
                screen.textPanel.layout(p, screen.margin, screen.lineHeight + screen.footerHeight, width - (screen.margin << 1), height - (screen.footerHeight << 1) - (screen.lineHeight << 1), 0, 0, 1, 0);
                break;
            }
            // Kind 5 scoring for the player who just jumped uses the same formula as the player's
            // row in scoreRound. The first lowest and first highest marks are skipped rather than
            // zeroed, so marks 30, 34, 34, 38, 30 add (34+34+30)*5 = 490. After the last player it
            // sorts the rows, builds the table and, in the final round, a winner note.
            case 130:
                if (playerIndex < screen.flagSelection) {
                    for (int i = 0; i < results.length; i++) {
                        if (results[i][0] == playerIndex) {
                            int base = 60;
                            int stepWidth;
                            if (kPoint > 150) {
                                stepWidth = 12;
                                base = 120;
                            } else if (kPoint < 100) {
                                stepWidth = 20;
                            } else {
                                stepWidth = 18;
                            }
                            int idx = 1;
                            if (results[i][1] != -1) {
                                idx += 2;
                            }
                            results[i][idx] = distance;
                            results[i][idx + 1] = base * 10 + ((results[i][idx] - (kPoint << 1)) * stepWidth >> 1);
                            int minScore = 100;
                            int maxScore = 0;
                            for (int s = 0; s < judgeScores.length; s++) {
                                if (judgeScores[s] < minScore) {
                                    minScore = judgeScores[s];
                                }
                                if (judgeScores[s] > maxScore) {
                                    maxScore = judgeScores[s];
                                }
                            }
                            for (int s = 0; s < judgeScores.length; s++) {
                                if (judgeScores[s] == minScore) {
                                    minScore = -1;
                                } else if (judgeScores[s] == maxScore) {
                                    maxScore = -1;
                                } else {
                                    results[i][idx + 1] += judgeScores[s] * 5;
                                }
                            }
                            if (results[i][idx + 1] < 0) {
                                results[i][idx + 1] = 0;
                            }
                            if (idx == 1) {
                                results[i][4] = results[i][2];
                            } else {
                                results[i][4] += results[i][2];
                            }
                        }
                    }
                }
                playerIndex++;
                if (playerIndex == screen.flagSelection) {
                    playerIndex = 0;
                    sortResults();
                    table = new String[2][results.length + 1];
                    table[0][0] = idLabel;
                    table[1][0] = screen.getString(113) + " +  " + screen.getString(117);
                    for (int i = 1; i < table[0].length; i++) {
                        table[0][i] = "" + i;
                        table[1][i] = screen.flagNames[results[i - 1][0]];
                        table[1][i] += " + " + (results[i - 1][4] / 10) + "." + (results[i - 1][4] % 10);
                        table[1][i] += "\\N" + (results[i - 1][1] >> 1) + "." + ((results[i - 1][1] & 1) == 1 ? 5 : 0) + " M   " + (results[i - 1][3] == -1 ? "-" : "" + (results[i - 1][3] >> 1) + "." + ((results[i - 1][3] & 1) == 1 ? 5 : 0) + " M ");
                    }
                    screen.resetTableScroll();
                    screen.setTableData(table);
                    if (finalRound) {
                        String note = screen.getString(163) + "\\N" + screen.flagNames[results[0][0]];
                        screen.textPanel.layout(note, screen.margin, height - screen.lineHeight - screen.footerHeight - (screen.lineHeight << 2) - (screen.lineHeight << 1), width - (screen.margin << 1), screen.lineHeight << 2, 0, 0, 1, 0);
                    }
                }
                break;
            // Kind 6 start: strengths rerolled -2..+2, then below 80 gains 7 and above 90 loses 5.
            // Round team scores reset to 0 per country, and the standings table comes from a
            // sorted copy of rankTable, so rankTable keeps its order.
            case 131: {
                setState(104);
                footerLift = 0;
                showPrompt = false;
                finalRound = false;
                playerRank = playerJumper + 1;
                for (int i = 0; i < results.length; i++) {
                    results[i][0] = i;
                    for (int j = 1; j < results[0].length; j++) {
                        results[i][j] = -1;
                    }
                }
                for (int i = 0; i < jumperStrength.length; i++) {
                    jumperStrength[i] = screen.jumperStats[i][0] - 2 + screen.randomInt((i << 1) + 231) % 5;
                    if (jumperStrength[i] < 80) {
                        jumperStrength[i] += 7;
                    }
                    if (jumperStrength[i] > 90) {
                        jumperStrength[i] -= 5;
                    }
                }
                for (int i = 0; i < screen.rankScores.length; i++) {
                    screen.rankScores[i][0] = 0;
                    screen.rankScores[i][1] = screen.rankTable[i][1];
                }
                int[][] backup = new int[screen.rankScores.length][2];
                for (int i = 0; i < screen.rankScores.length; i++) {
                    backup[i][0] = screen.rankTable[i][0];
                    backup[i][1] = screen.rankTable[i][1];
                    System.out.println(" - - - - - -  " + screen.rankScores[i][0] + "  " + screen.rankScores[i][1]);
                }
                for (int pass = 0; pass < backup.length - 1; pass++) {
                    for (int i = 0; i < backup.length - 1; i++) {
                        if (backup[i + 1][0] > backup[i][0]) {
                            int tmp = backup[i][0];
                            backup[i][0] = backup[i + 1][0];
                            backup[i + 1][0] = tmp;
                            tmp = backup[i][1];
                            backup[i][1] = backup[i + 1][1];
                            backup[i + 1][1] = tmp;
                        }
                    }
                }
                short playerCountry = screen.jumperStats[playerJumper][1];
                table = new String[3][screen.rankCount + 1];
                table[0][0] = idLabel;
                table[1][0] = screen.getString(113);
                table[2][0] = screen.getString(117);
                for (int i = 1; i < table[0].length; i++) {
                    table[0][i] = "" + i;
                    table[1][i] = "" + screen.getCountryName(backup[i - 1][1], false);
                    table[2][i] = "" + backup[i - 1][0];
                    if (playerCountry == backup[i - 1][1]) {
                        playerRank = i;
                    }
                }
                screen.resetTableScroll();
                screen.setTableData(table);
                if (playerRank > 2) {
                    screen.tableScroll[2] = playerRank - 2;
                    break;
                }
                screen.tableScroll[2] = 0;
                break;
            }
            // Kind 6 round result lists only jumpers in rankOrder, in result order. n moves past
            // each listed row so the next table line searches further down. In the final round
            // each listed total is added to its country's rankScores.
            case 132: {
                scoreRound();
                table = new String[2][screen.rankOrder.length + 1];
                table[0][0] = idLabel;
                table[1][0] = screen.getString(113) + " +  " + screen.getString(117);
                int n = 0;
                for (int i = 1; i < table[0].length; i++) {
                    table[0][i] = "" + i;
                    boolean teamPassed = false;
                    for (int k = n; k < results.length; k++) {
                        for (int l = 0; l < screen.rankOrder.length; l++) {
                            if (results[k][0] == screen.rankOrder[l] && !teamPassed) {
                                table[1][i] = screen.jumperNames[results[k][0]];
                                table[1][i] += " + " + (results[k][4] / 10) + "." + (results[k][4] % 10);
                                table[1][i] += "\\N" + (results[k][1] >> 1) + "." + ((results[k][1] & 1) == 1 ? 5 : 0) + " M   " + (results[k][3] == -1 ? "-" : "" + (results[k][3] >> 1) + "." + ((results[k][3] & 1) == 1 ? 5 : 0) + " M ");
                                n = k + 1;
                                teamPassed = true;
                                if (playerJumper == screen.rankOrder[l]) {
                                    playerRank = i;
                                }
                                if (finalRound) {
                                    for (int p = 0; p < screen.rankScores.length; p++) {
                                        if (screen.rankScores[p][1] == screen.jumperStats[screen.rankOrder[l]][1]) {
                                            screen.rankScores[p][0] += results[k][4];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                screen.resetTableScroll();
                screen.setTableData(table);
                if (playerRank > 2) {
                    screen.tableScroll[2] = playerRank - 2;
                    break;
                }
                screen.tableScroll[2] = 0;
                break;
            }
            // Kind 6 final standings: sorts rankScores by points, shows them in tenths, and adds
            // 400 for first and 50 less per place after it (350, 300 and so on) to each country's
            // rankTable entry.
            case 133: {
                screen.frameCounter = 0;
                for (int i = 0; i < screen.rankScores.length - 1; i++) {
                    for (int k = 0; k < screen.rankScores.length - 1; k++) {
                        if (screen.rankScores[k + 1][0] > screen.rankScores[k][0]) {
                            int tmp = screen.rankScores[k][0];
                            screen.rankScores[k][0] = screen.rankScores[k + 1][0];
                            screen.rankScores[k + 1][0] = tmp;
                            tmp = screen.rankScores[k][1];
                            screen.rankScores[k][1] = screen.rankScores[k + 1][1];
                            screen.rankScores[k + 1][1] = tmp;
                        }
                    }
                }
                short playerCountry = screen.jumperStats[playerJumper][1];
                table = new String[3][screen.rankCount + 1];
                table[0][0] = idLabel;
                table[1][0] = screen.getString(113);
                table[2][0] = screen.getString(117);
                for (int i = 1; i < table[0].length; i++) {
                    table[0][i] = "" + i;
                    table[1][i] = "" + screen.getCountryName(screen.rankScores[i - 1][1], false);
                    table[2][i] = "" + (screen.rankScores[i - 1][0] / 10) + "." + (screen.rankScores[i - 1][0] % 10);
                    if (playerCountry == screen.rankScores[i - 1][1]) {
                        playerRank = i;
                    }
                    for (int k = 0; k < screen.rankTable.length; k++) {
                        if (screen.rankTable[k][1] == screen.rankScores[i - 1][1]) {
                            int reward = 400;
                            if (i >= 2) {
                                reward = 400 - (i - 1) * 50;
                            }
                            screen.rankTable[k][0] += reward;
                        }
                    }
                }
                screen.resetTableScroll();
                screen.setTableData(table);
                if (playerRank > 2) {
                    screen.tableScroll[2] = playerRank - 2;
                    break;
                }
                screen.tableScroll[2] = 0;
                break;
            }
            default:
                break;
        }
        state = next;
    }

    /**
     * Advances one frame: moves snow and clouds, runs the logic of the current state, then moves
     * the rider along the track or flight path, and finally turns a stray tap into okKey outside
     * 112.
     */
    public final void update() {
        if (snowOn) {
            // Wind frames 5..7 blow snow left, 1..3 right, and 0 and 4 not at all; dist widens the
            // respawn band on the upwind side.
            int dir = 0;
            if (windStats[1] > 4 && windStats[1] < 8) {
                dir = -1;
            }
            if (windStats[1] > 0 && windStats[1] < 4) {
                dir = 1;
            }
            int dist = dir * (width << 1) * windStats[2] / 100;
            for (int i = 0; i < snow.length; i++) {
                // Before the run, flakes drift with the wind. Small slow flakes in the lower third
                // are sometimes pushed a full height down so they vanish early, and a flake
                // leaving the band respawns at the top with a new code.
                if (!stepFlags[1]) {
                    snow[i][0] += dir * windStats[2] / 10;
                    snow[i][1] += snow[i][2] / 10;
                    if (snow[i][1] > (height << 1) / 3 && snow[i][2] / 10 < 3 && screen.randomInt(snow[i][0] + 8765) % 20 < 2) {
                        snow[i][1] += height;
                    }
                    if (snow[i][0] >= -5 - (dir == 1 ? dist : 0) && snow[i][0] <= width - (dir == -1 ? dist : 0) && snow[i][1] <= height) {
                        continue;
                    }
                    snow[i][0] = screen.randomInt(i * 5 + 1347) % (width + absInt(dist)) - (dir == 1 ? dist : 0);
                } else {
                    // While moving, flakes slide left by half the boost and respawn across a wider
                    // strip when boost is above 2.
                    if (boost > 0) {
                        snow[i][0] -= boost >> 1;
                    }
                    snow[i][1] += snow[i][2] / 10;
                    if (snow[i][1] > (height << 1) / 3 && snow[i][2] / 10 < 3 && screen.randomInt(snow[i][0] + 8765) % 20 < 2) {
                        snow[i][1] += height;
                    }
                    if (snow[i][0] >= -5 && snow[i][1] <= height) {
                        continue;
                    }
                    if (boost > 2) {
                        snow[i][0] = screen.randomInt(i * 5 + 1347) % (width + width * (boost >> 1) / 2);
                    } else {
                        snow[i][0] = screen.randomInt(i + 1447) % width;
                    }
                }
                snow[i][1] = 0;
                snow[i][2] = screen.randomInt((i << 1) + 354) % 5;
                snow[i][2] += 10 * (1 + screen.randomInt(i + 354) % 3);
            }
        }
        // Clouds move one pixel every 4 frames at speed 1 and every 2 at speed 2, and re-enter
        // from the right once fully past the left edge.
        if ((screen.frameCounter & 1) == 1) {
            for (int i = 0; i < cloudPos.length; i++) {
                if (screen.frameCounter % (4 / cloudPos[i][2]) == 1) {
                    cloudPos[i][0]--;
                }
            }
            for (int i = 0; i < cloudPos.length; i++) {
                if (clouds != null && clouds[i] != null && cloudPos[i][0] + clouds[i].getWidth() < 0) {
                    cloudPos[i][0] = width + screen.randomInt(i * 3 + 579) % (width >> 2);
                    cloudPos[i][1] = screen.randomInt(screen.frameCounter + i * 3 + 579) % (height / 6);
                    cloudPos[i][2] = 1 + (screen.randomInt((i << 1) + 354) & 1);
                }
            }
        }
        // Turns a tap or hold into okKey, then applies the full run reset.
        if (state == 104) {
            if (screen.tapped || screen.wasHeld) {
                screen.okKey = true;
                screen.tapped = false;
            }
            setState(110);
        } else if (state == 105) {
            if (screen.tapped) {
                screen.okKey = true;
                screen.tapped = false;
            }
            // A mark appears every 5 ticks. Once paint stops moving judgeState[1], 20 more ticks
            // hide the highest and lowest marks again.
            if (judging) {
                judgeState[0]++;
                int idx = judgeState[0] / 5;
                if (idx > 0 && idx < judgeShown.length + 1 && !judgeShown[idx - 1]) {
                    judgeShown[idx - 1] = true;
                }
                if (judgeState[0] > judgeState[1] + 20) {
                    judgeShown[judgeState[2]] = false;
                    judgeShown[judgeState[3]] = false;
                }
            }
            // Demo mode leaves after its second pass. Otherwise a best-length note waits for a
            // key, kind 2 runs its menu, kinds 3 to 6 go to their result states, and anything else
            // returns to screen 51.
            if (screen.isDemo && screen.demoPhase > 1) {
                screen.switchPending = true;
                releaseAssets();
                screen.backScreen = 11;
                screen.setScreen(77);
            } else if (bestNew) {
                if (screen.selectKey || screen.actionKey || screen.okKey) {
                    screen.okKey = screen.actionKey = screen.selectKey = false;
                    bestNew = false;
                    setState(105);
                }
            } else if (kind == 2) {
                screen.updateMenuInput();
                if (screen.selectKey || screen.actionKey || screen.okKey) {
                    screen.okKey = screen.actionKey = screen.selectKey = false;
                    if (screen.listCursor == 0) {
                        setState(110);
                    } else {
                        screen.switchPending = true;
                        releaseAssets();
                        screen.setScreen(51);
                    }
                }
            } else if (kind == 3) {
                setState(126);
            } else if (kind == 4) {
                setState(128);
            } else if (kind == 6) {
                setState(132);
            } else if (kind == 5) {
                setState(130);
            } else {
                screen.switchPending = true;
                releaseAssets();
                screen.setScreen(51);
            }
        } else if (state == 110) {
            if (screen.tapped || screen.wasHeld && !screen.heldHandled) {
                screen.okKey = true;
            }
            // Until the run starts, the wind frame and speed change every 31 frames; the speed
            // moves by up to 5 and stays in 1..30.
            if (screen.frameCounter % 31 == 0 && !stepFlags[0]) {
                windStats[1] = (windStats[0] << 1) + screen.randomInt(23451 + screen.frameCounter) % 3;
                if (windStats[1] >= 8 || windStats[1] < 0) {
                    windStats[1] = 0;
                }
                if ((screen.randomInt(2347) & 1) == 0) {
                    windStats[2] = windStats[2] + screen.randomInt(234 + screen.frameCounter) % 6;
                    if (windStats[2] > 30) {
                        windStats[2] = 30;
                    }
                } else {
                    windStats[2] = windStats[2] - screen.randomInt(2345 + screen.frameCounter) % 6;
                    if (windStats[2] < 1) {
                        windStats[2] = 1;
                    }
                }
            }
            // When the wait timer reaches 0 the countdown phase starts with 220 frames and a beep;
            // paint shows pendingTimer[0]/20, which is 11 at the start.
            if (pending[0] && pendingTimer[0] == 0) {
                pending[0] = false;
                pending[1] = true;
                pendingTimer[0] = 220;
                playSfx(4, false);
            }
            if (pending[0] || pending[1]) {
                pendingTimer[0]--;
            }
            // After the start, pendingTimer[1] climbs to half the light image height, sliding it
            // out, and pendingTimer[0] rises with it so the countdown stays put; then the light is
            // dropped.
            if (stepFlags[1]) {
                if (lightImage != null && pendingTimer[1] <= lightImage.getHeight() >> 1) {
                    pendingTimer[1]++;
                    pendingTimer[0]++;
                } else {
                    pending[1] = false;
                }
            }
            // The run starts by itself when the countdown expires, or earlier on a key press
            // during it.
            if (pending[1] && pendingTimer[0] == 0) {
                screen.frameCounter = 0;
                stepFlags[1] = true;
                stepFlags[0] = true;
            }
            if ((screen.actionKey || screen.okKey) && !stepFlags[1]) {
                screen.okKey = false;
                screen.actionKey = false;
                if (!stepFlags[1] && pending[1]) {
                    screen.frameCounter = 0;
                    stepFlags[1] = true;
                    stepFlags[0] = true;
                }
            }
            // progress is the percent of the takeoff zone passed, so halfway through a 360 px zone
            // gives 50; a press past 45 fires the jump.
            if (pos[0] >= slopeRange[0]) {
                stepFlags[2] = true;
            }
            if (stepFlags[2]) {
                progress = (pos[0] - slopeRange[0]) * 100 / slopeRange[1];
            }
            if ((screen.actionKey || screen.okKey) && stepFlags[1]) {
                screen.okKey = false;
                screen.actionKey = false;
                if (stepFlags[2] && progress > 45) {
                    if (kind == 1) {
                        chooseOption(0);
                    } else {
                        setState(112);
                    }
                }
            }
        } else if (state == 112) {
            if (screen.wasHeld && !screen.heldHandled) {
                screen.okKey = true;
                screen.tapped = false;
            }
            // The footer slides up 2 px per frame to 28, and then the message slides in.
            if (footerLift < 28) {
                footerLift += 2;
            }
            if (footerLift >= 28 && yOffset < screen.lineHeight * 3 >> 1) {
                yOffset += 2;
            }
            if (screen.frameCounter >= 5 && frameIndex == 5) {
                frameIndex = 6;
            }
            counters[2]++;
            // Kind 1 halves the drift.
            if (kind == 1) {
                counters[0] -= counters[1] >> 1;
            }
            counters[0] += counters[1];
            if (counters[0] > 990) {
                counters[0] = 990;
            }
            if (counters[0] < 10) {
                counters[0] = 10;
            }
            // counters[0]/150 picks the rider frame (3 gives 6, 0..2 give 18..20, 4..6 give
            // 21..23), and counters[0]/333 picks the ski frame. The angle is 0.15*counters[0]:
            // below 40 maps to deg 38 - angle, otherwise to 398 - angle. deg 290..354 is the good
            // arc; outside it counters[4] grows, and kind 1 fails the step.
            if (stepFlags[4]) {
                counters[3]++;
                int phase = counters[0] / 150;
                if (phase == 3) {
                    frameIndex = 6;
                } else {
                    frameIndex = (phase < 3 ? 18 : 17) + phase;
                }
                int pose = counters[0] / 333;
                poseIndex = pose == 0 ? 13 : pose == 1 ? 6 : 12;
                int angle = (3 * counters[0] >> 1) / 10;
                int deg;
                if (angle < 40) {
                    deg = 38 - angle;
                } else {
                    deg = 398 - angle;
                }
                stepFlags[3] = true;
                if (deg > 354 || deg < 290) {
                    counters[4]++;
                    stepFlags[3] = false;
                    if (kind == 1) {
                        lostSpeed = true;
                        chooseOption(1);
                    }
                }
                // fold the angle into -90..90 and evaluate a fixed-point Taylor series for the sine
                int reduced = deg % 360;
                int base = 0;
                int folded = reduced;
                if (reduced >= 90) {
                    if (folded < 180) {
                        base = 180;
                        folded = -folded;
                    } else if (folded < 270) {
                        base = -180;
                    } else {
                        base = 360;
                        folded = -folded;
                    }
                }
                // For counters[0] 55, angle is 8 and deg is 30. Then prod1 = 2130, prod2 = 1107,
                // term3 = 575, term5 = 155, term7 = 41, and scaled = (2130 - 95 + 1 - 0) >> 4 =
                // 127. So y = 127*72/255 = 35 and x = sqrtInt(5184 - 1225) = 62, placing the
                // marker at (94, 15) in the gauge image.
                int prod1 = (base + folded) * 71;
                int prod2 = prod1 * prod1 >> 12;
                int term3 = prod1 * prod2 >> 12;
                int term5 = term3 * prod2 >> 12;
                int term7 = term5 * prod2 >> 12;
                int scaled = prod1 - term3 / 6 + term5 / 120 - term7 / 5040 >> 4;
                int y = (reduced < 180 ? scaled : -scaled) * ARC_RADII[2] / 255;
                int x = sqrtInt(ARC_RADII[2] * ARC_RADII[2] - y * y);
                // Angles between 41 and 269 put the marker left of the centre.
                if (deg < 270 && deg > 40) {
                    x = -x;
                }
                arcPos[0] = ARC_RADII[0] + x;
                arcPos[1] = ARC_RADII[1] - y;
                // A press more than 10 frames after the last one reverses the drift at its base
                // size; a quicker press doubles it, so 11 becomes -11 and then -22.
                if (screen.actionKey || screen.okKey) {
                    screen.okKey = false;
                    screen.actionKey = false;
                    if (counters[2] > 10) {
                        counters[1] = (counters[1] > 0 ? -1 : 1) * (17 - screen.playerMoney[1] * 3);
                        counters[2] = 0;
                    } else {
                        counters[1] = counters[1] << 1;
                        counters[2] = 0;
                    }
                }
            }
        } else if (state == 113) {
            if (screen.tapped || screen.wasHeld && !screen.heldHandled) {
                screen.okKey = true;
                screen.tapped = false;
                screen.wasHeld = false;
            }
            if (yOffset > 0) {
                yOffset -= 2;
            }
            // gaugeValue maps height above ground 65..0 to 0..100.
            gaugeValue = (65 - heightDiffValue) * 100 / 65;
            if (screen.actionKey || screen.okKey) {
                screen.okKey = false;
                screen.actionKey = false;
                gaugeActive = false;
                // Perfect means strictly inside 50 plus or minus (20 + 5*playerMoney[0])/2, which
                // is 38 < g < 62 for playerMoney[0] 1. The press then drops the rider 5/4 of the
                // height and moves it 1/4 forward onto the slope, then enters 115.
                if (gaugeValue > 50 - (20 + screen.playerMoney[0] * 5 >> 1) && gaugeValue < 50 + (20 + screen.playerMoney[0] * 5 >> 1)) {
                    perfect = true;
                } else {
                    perfect = false;
                }
                pos[0] += heightDiffValue >> 2;
                pos[1] += heightDiffValue + (heightDiffValue >> 2);
                camera[0] += heightDiffValue >> 2;
                camera[1] += heightDiffValue + (heightDiffValue >> 2);
                setState(115);
            }
        } else if (state == 115) {
            // The message slides in, then the landing frames run. The marks[1] piece plays frames
            // 13 and 14 and starts judging. The marks[2] piece loops frames 10..12 and plays sound
            // 6 once for jumps past 90% of par, and shows frame 9 otherwise. After boost reaches 0
            // the state waits 40 frames before 105, or ends early on a key press during judging.
            if (!finished) {
                if (yOffset < screen.lineHeight * 3 >> 1) {
                    yOffset += 2;
                } else {
                    finished = true;
                }
            }
            if (frameIndex == 7 && screen.frameCounter == 10) {
                frameIndex++;
            }
            if (currentSegment == marks[1]) {
                if (frameIndex != 13 && frameIndex != 14) {
                    frameIndex = 13;
                    screen.frameCounter = 0;
                }
                if (frameIndex == 13 && screen.frameCounter == 4) {
                    frameIndex = 14;
                }
                if (kind == 1) {
                    chooseOption(2);
                }
                if (!judging) {
                    rollScores();
                    screen.frameCounter = 0;
                }
            }
            if (currentSegment == marks[2]) {
                if (finished && yOffset > -30) {
                    yOffset -= 2;
                }
                if (distance > (kPoint << 1) - (kPoint << 1) / 10) {
                    if (pendingReset) {
                        pendingReset = false;
                        playSfx(6, true);
                    }
                    if ((frameIndex == 13 || frameIndex == 14) && screen.frameCounter > 9) {
                        frameIndex = 10;
                    }
                    if (frameIndex >= 10 && (screen.frameCounter & 7) == 1) {
                        frameIndex++;
                    }
                    if (frameIndex > 12) {
                        frameIndex = 11;
                    }
                } else if (screen.frameCounter > 9) {
                    frameIndex = 9;
                }
                if (!judging) {
                    rollScores();
                    screen.frameCounter = 0;
                }
            }
            if (judging) {
                judgeState[0]++;
                int idx = judgeState[0] / 5;
                if (idx > 0 && idx < judgeShown.length + 1 && !judgeShown[idx - 1]) {
                    judgeShown[idx - 1] = true;
                }
                if (judgeState[0] > judgeState[1] + 20) {
                    judgeShown[judgeState[2]] = false;
                    judgeShown[judgeState[3]] = false;
                }
            }
            if (boost < 1) {
                timer++;
                if (timer > 40) {
                    timer = 0;
                    setState(105);
                }
            }
            if (judging && (screen.actionKey || screen.okKey)) {
                screen.okKey = false;
                screen.actionKey = false;
                setState(105);
            }
        } else if (state == 114) {
            // Landing without the press: frames 15..17 step every 10 frames, and boost drops by 3
            // per frame on the marks[1] piece and 5 on the marks[2] piece. Judging starts on
            // marks[1], and kind 1 fails step 2 once it does.
            if (!finished) {
                if (yOffset < screen.lineHeight * 3 >> 1) {
                    yOffset += 2;
                } else {
                    finished = true;
                }
            }
            if (frameIndex > 14 && frameIndex < 17 && screen.frameCounter % 10 == 9) {
                frameIndex++;
            }
            if (currentSegment == marks[1] && boost > 0) {
                if (!judging) {
                    rollScores();
                }
                boost -= 3;
            }
            if (currentSegment == marks[2] && boost > 0) {
                boost -= 5;
            }
            if (boost < 1) {
                if (finished && yOffset > -30) {
                    yOffset -= 2;
                }
                timer++;
                if (timer > 40) {
                    timer = 0;
                    setState(105);
                }
            }
            if (judging && (screen.actionKey || screen.okKey)) {
                screen.okKey = false;
                screen.actionKey = false;
                setState(105);
            }
            if (judging) {
                judgeState[0]++;
                int idx = judgeState[0] / 5;
                if (idx > 0 && idx < judgeShown.length + 1 && !judgeShown[idx - 1]) {
                    judgeShown[idx - 1] = true;
                }
                if (judgeState[0] > judgeState[1] + 20) {
                    judgeShown[judgeState[2]] = false;
                    judgeShown[judgeState[3]] = false;
                }
            }
            if (kind == 1 && judging) {
                perfect = false;
                chooseOption(2);
            }
        } else if (state == 125 || state == 127 || state == 131) {
            screen.handleTouchSelect();
            screen.updateTableScroll();
            if (screen.actionKey || screen.selectKey || screen.okKey) {
                screen.okKey = screen.selectKey = screen.actionKey = false;
                setState(110);
            }
        } else if (state == 126 || state == 128 || state == 132) {
            // A key first closes any alert, then the prompt, then the money note. After that, a
            // player placed 31 or better in the first round starts the final round, kind 6 moves
            // to standings, and otherwise the event ends on screen 64 for kind 4 and 51 for the
            // rest.
            if (!showPrompt && !newRecord) {
                screen.handleTouchSelect();
                screen.updateTableScroll();
                screen.updateMenuInput();
            }
            if (screen.actionKey || screen.selectKey || screen.okKey) {
                screen.okKey = screen.selectKey = screen.actionKey = false;
                if (screen.showAlert) {
                    screen.showAlert = false;
                } else if (showPrompt) {
                    showPrompt = false;
                } else if (newRecord) {
                    newRecord = false;
                } else if (!finalRound && playerRank <= 31) {
                    setState(110);
                    finalRound = true;
                } else if (state == 132) {
                    setState(133);
                } else {
                    releaseAssets();
                    if (state == 128) {
                        screen.setScreen(64);
                    } else {
                        screen.setScreen(51);
                    }
                }
            }
        } else if (state == 133) {
            // Saves the team cup progress as value 121 plus one and the rankTable totals from
            // value 123 on. It then goes to screen 73 while hills remain, otherwise 75.
            screen.handleTouchSelect();
            screen.updateTableScroll();
            if (screen.actionKey || screen.selectKey || screen.okKey) {
                screen.okKey = screen.selectKey = screen.actionKey = false;
                screen.setValue(121, screen.loadValue(121) + 1);
                for (int i = 0; i < screen.rankTable.length; i++) {
                    screen.setValue(i + 123, screen.rankTable[i][0]);
                }
                screen.saveState();
                releaseAssets();
                if (screen.loadValue(121) < screen.teamCupHills.length) {
                    screen.setScreen(73);
                } else {
                    screen.setScreen(75);
                }
            }
        } else if (state == 120) {
            setState(121);
        } else if (state == 121) {
            screen.textPanel.tick();
            if (screen.actionKey || screen.selectKey || screen.okKey) {
                screen.okKey = screen.selectKey = screen.actionKey = false;
                setState(110);
            }
        } else if (state == 122 || state == 123) {
            // Kind 1 pages: a key opens the next page until page 3, then ends. The first time
            // saved value 64 is 1, it goes to screen 67 and stores 2.
            screen.textPanel.tick();
            if (screen.actionKey || screen.selectKey || screen.okKey) {
                screen.okKey = screen.selectKey = screen.actionKey = false;
                if (page < 3) {
                    setState(121);
                } else {
                    releaseAssets();
                    if (screen.loadValue(64) == 1) {
                        screen.setScreen(67);
                        screen.setValue(64, 2);
                        screen.saveState();
                    } else {
                        screen.setScreen(51);
                    }
                }
            }
        }
        // Kind 5 states are handled outside the main chain. 129 waits for a key to start the
        // player's run. 130 re-enters 129 until the last player, then shows the table until a key
        // starts the final round or ends the event.
        if (state == 129) {
            screen.textPanel.tick();
            if (screen.actionKey || screen.selectKey || screen.okKey) {
                screen.okKey = screen.selectKey = screen.actionKey = false;
                setState(110);
            }
        } else if (state == 130) {
            if (playerIndex != 0) {
                setState(129);
            } else {
                screen.handleTouchSelect();
                screen.updateTableScroll();
                if (finalRound) {
                    screen.textPanel.tick();
                }
                if (screen.actionKey || screen.selectKey || screen.okKey) {
                    screen.okKey = screen.selectKey = screen.actionKey = false;
                    if (!finalRound) {
                        setState(129);
                        finalRound = true;
                    } else {
                        releaseAssets();
                        screen.setScreen(51);
                    }
                }
            }
        }
        // Rider motion, only once the run has started. On the track the rider steps boost px
        // toward the next vertex: from (0,0) toward (30,40) with boost 10, the length is
        // sqrtInt(2500) = 50, so y moves 10*40/50 = 8 and x follows the line to 6.
        if (stepFlags[1]) {
            if (state == 110 || state == 115 || state == 114) {
                int segment = findSegment(false);
                currentSegment = segmentType(false);
                int cameraY;
                int crestX;
                if (boost > 0) {
                    cameraY = boost * (track[segment + 1][1] - pos[1]) / sqrtInt((track[segment + 1][1] - pos[1]) * (track[segment + 1][1] - pos[1]) + (track[segment + 1][0] - pos[0]) * (track[segment + 1][0] - pos[0])) + pos[1];
                    if (track[segment + 1][1] - pos[1] != 0) {
                        crestX = (cameraY - track[segment + 1][1]) * (track[segment + 1][0] - pos[0]) / (track[segment + 1][1] - pos[1]) + track[segment + 1][0];
                    } else {
                        crestX = pos[0] + boost;
                    }
                    // A step past the vertex is placed on the next segment, and a step with no x
                    // change moves boost px along the current segment instead.
                    if (crestX > track[segment + 1][0] && segment + 2 < track.length) {
                        cameraY = (track[segment + 2][1] - track[segment + 1][1]) * (crestX - track[segment + 1][0]) / (track[segment + 2][0] - track[segment + 1][0]) + track[segment + 1][1];
                    }
                    if (crestX == pos[0]) {
                        crestX += boost;
                        cameraY = track[segment][1] + (crestX - track[segment][0]) * (track[segment + 1][1] - track[segment][1]) / (track[segment + 1][0] - track[segment][0]);
                    }
                    // The rider is never left above the surface: if the track at the new x has a
                    // larger y, y snaps to it.
                    int slotY = (crestX - track[segment][0]) * (track[segment + 1][1] - track[segment][1]) / (track[segment + 1][0] - track[segment][0]) + track[segment][1];
                    if (slotY - cameraY > 0) {
                        cameraY = slotY;
                    }
                } else {
                    crestX = pos[0];
                    cameraY = pos[1];
                }
                // On the in-run, boost grows with x from 8 to 20 at the takeoff vertex. From the
                // marks[1] piece, or the marks[2] piece in 115 while moving (&& binds tighter than
                // ||), it falls from 20 to 0 at the middle of the marks[2] piece.
                if (pos[0] <= track[marks[0]][0]) {
                    boost = 8 + pos[0] * 12 / track[marks[0]][0];
                }
                if (currentSegment == marks[1] || currentSegment == marks[2] && boost > 0 && state == 115) {
                    int s = 0;
                    int e = 0;
                    // s and e are the first vertices whose piece types are marks[1] and marks[2].
                    for (int i = 0; i < track.length; i++) {
                        if (s == 0 && track[i][2] == marks[1]) {
                            s = i;
                        }
                        if (e == 0 && track[i][2] == marks[2]) {
                            e = i;
                        }
                    }
                    boost = 20 - (pos[0] - track[s][0]) * 20 / (track[e + 1][0] - (track[e + 1][0] - track[e][0] >> 1) - track[s][0]);
                }
                if (segment + 1 == marks[0] && crestX > track[marks[0]][0]) {
                    cameraY = pos[1];
                }
                // Reaching the takeoff vertex without a press fires the jump with progress 0,
                // which setState(112) treats as untimed.
                if ((segment == marks[0] || segment + 1 == marks[0]) && crestX > track[marks[0]][0]) {
                    cameraY = pos[1];
                    progress = 0;
                    stepFlags[2] = false;
                    if (kind == 1) {
                        chooseOption(0);
                    } else {
                        setState(112);
                    }
                }
                currentSegment = segmentType(false);
                // In-run frames follow the piece type, as 1..3, with frame 4 near the takeoff.
                if (state == 110) {
                    frameIndex = currentSegment + 1;
                    if (frameIndex > 3) {
                        frameIndex = 3;
                    }
                    if (currentSegment == marks[0] - 1 || currentSegment == marks[0]) {
                        frameIndex = 4;
                    }
                    poseIndex = currentSegment + 1;
                }
                if (state == 115 && poseIndex >= 0) {
                    poseIndex = currentSegment + 1;
                }
                camera[0] += crestX - pos[0];
                camera[1] += cameraY - pos[1];
                pos[0] = crestX;
                pos[1] = cameraY;
                heightDiffValue = heightDiff();
                // In the landing states the rider is pulled back onto the surface whenever it is
                // more than 3 px off it.
                if ((state == 113 || state == 114 || state == 115) && (heightDiffValue > 3 || heightDiffValue < -3)) {
                    pos[1] += heightDiffValue;
                    camera[1] += heightDiffValue;
                }
                // riderHeight is the track y 23 px behind the rider, where the spray starts.
                int riderHeight = (pos[0] - 23 - track[segment][0]) * (track[segment + 1][1] - track[segment][1]) / (track[segment + 1][0] - track[segment][0]) + track[segment][1];
                // Above boost 2, three spray pixels spawn per frame and overwrite the oldest
                // slots; the roll thresholds at 64, 128 and 192 choose among the four palette
                // colours.
                if (boost > 2) {
                    int fn = 3;
                    int sprayX = pos[0] - 23;
                    while (fn-- > 0) {
                        int roll = screen.randomInt(256);
                        if (roll < 64) {
                            trailColor[trailIndex] = palette[0];
                        } else if (roll < 128) {
                            trailColor[trailIndex] = palette[1];
                        } else if (roll < 192) {
                            trailColor[trailIndex] = palette[2];
                        } else {
                            trailColor[trailIndex] = palette[3];
                        }
                        trailX[trailIndex] = sprayX;
                        trailY[trailIndex] = riderHeight;
                        int dx = -5 - screen.randomInt(-5);
                        trailDx[trailIndex] = dx >> 2;
                        int dy = -5 - screen.randomInt(-5);
                        trailDy[trailIndex] = dy >> 1;
                        trailLife[trailIndex] = 5 + screen.randomInt(10);
                        trailIndex++;
                        if (trailIndex >= trailCount) {
                            trailIndex = 0;
                        }
                    }
                }
                // Live spray and sparks move by their velocity and age by one frame.
                for (int i = 0; i < trailCount; i++) {
                    if (trailLife[i] > 0) {
                        trailX[i] += trailDx[i];
                        trailY[i] += trailDy[i];
                        trailLife[i]--;
                    }
                }
                // State 114 at speed throws three spark bursts ahead of the rider; other fast
                // motion throws one burst behind.
                if (state == 114 && boost > 5) {
                    spawnSparks(pos[0] + 23, riderHeight + 5, 7, -4);
                    spawnSparks(pos[0] + 23 - (screen.randomInt(4632) & 7), riderHeight - (screen.randomInt(453) & 7), 5 + (screen.randomInt(4563) & 7), -3);
                    spawnSparks(pos[0] + 23 - 5 - (screen.randomInt(423) & 0xf), riderHeight - (screen.randomInt(413) & 3), 7 + (screen.randomInt(143) & 3), -2);
                } else if (boost > 2) {
                    spawnSparks(pos[0] - 23 - 10, riderHeight - 5, -9 + boost, -7);
                }
                for (int i = 0; i < sparkCount; i++) {
                    if (sparkLife[i] > 0) {
                        sparkX[i] += sparkDx[i];
                        sparkY[i] += sparkDy[i];
                        sparkLife[i]--;
                    }
                }
            }
            // Flight uses the same step along camPath, with zero divisors replaced by 1. Past the
            // vertex after the takeoff, a height under 90 stops the arc gauge and under 65 starts
            // the landing gauge (or kind 1's check). A height under 1 past the takeoff lands in
            // 114.
            if (state == 112 || state == 113) {
                int segment = findSegment(true);
                currentSegment = segment;
                int cameraY = boost * (camPath[segment + 1][1] - pos[1]) / sqrtInt((camPath[segment + 1][1] - pos[1]) * (camPath[segment + 1][1] - pos[1]) + (camPath[segment + 1][0] - pos[0]) * (camPath[segment + 1][0] - pos[0])) + pos[1];
                int camX = (cameraY - camPath[segment + 1][1]) * (camPath[segment + 1][0] - pos[0]) / (camPath[segment + 1][1] - pos[1] == 0 ? 1 : camPath[segment + 1][1] - pos[1]) + camPath[segment + 1][0];
                if (camX > camPath[segment + 1][0] && segment + 2 < camPath.length) {
                    cameraY = (camPath[segment + 2][1] - camPath[segment + 1][1]) * (camX - camPath[segment + 1][0]) / (camPath[segment + 2][0] != camPath[segment + 1][0] ? camPath[segment + 2][0] - camPath[segment + 1][0] : 1) + camPath[segment + 1][1];
                }
                if (camX == pos[0]) {
                    camX += boost;
                    cameraY = camPath[segment][1] + (camX - camPath[segment][0]) * (camPath[segment + 1][1] - camPath[segment][1]) / (camPath[segment + 1][0] - camPath[segment][0]);
                }
                camera[0] += camX - pos[0];
                camera[1] += cameraY - pos[1];
                pos[0] = camX;
                pos[1] = cameraY;
                heightDiffValue = heightDiff();
                if (heightDiffValue < 90 && pos[0] > track[marks[0] + 1][0] && state == 112) {
                    stepFlags[4] = false;
                }
                if (heightDiffValue < 65 && pos[0] > track[marks[0] + 1][0] && state == 112) {
                    if (kind == 1) {
                        lostSpeed = false;
                        chooseOption(1);
                    } else {
                        setState(113);
                    }
                }
                if (heightDiffValue < 1 && pos[0] > track[marks[0]][0]) {
                    pos[1] += heightDiffValue;
                    setState(114);
                }
            }
        }
        // A tap outside 112 becomes okKey for the next frame.
        if (screen.tapped && state != 112) {
            screen.okKey = true;
            screen.tapped = false;
        }
    }

    /**
     * Draws one frame back to front: fill and background, snow band, clouds, far trees, track and
     * rider, particles, near trees, falling snow, the HUD, any state's dialog or table, and alerts
     * last.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(15858174);
        g.fillRect(0, 0, width, height);
        if (bgImage != null) {
            // bgCam scales camera y to the image's spare height; the image shifts up by half of it
            // and left by a quarter, and is pinned to the right or bottom edge once that would
            // expose the fill. A 400 px tall image on a 320 px screen, with trackTop 780 and
            // camera y 400, gives bgCam 80*400/800 = 40: a 20 px lift and a 10 px shift.
            int bgCam = (bgImage.getHeight() - height) * camera[1] / (trackTop + 20);
            if (bgImage.getWidth() - (bgCam >> 2) > width && bgImage.getHeight() - (bgCam >> 1) > height) {
                g.drawImage(bgImage, -(bgCam >> 2), -(bgCam >> 1), Graphics.LEFT | Graphics.TOP);
            } else if (bgImage.getHeight() - (bgCam >> 1) > height) {
                g.drawImage(bgImage, width - bgImage.getWidth(), -(bgCam >> 1), Graphics.LEFT | Graphics.TOP);
            } else if (bgImage.getWidth() - (bgCam >> 2) > width) {
                g.drawImage(bgImage, -(bgCam >> 2), height - bgImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(bgImage, width - bgImage.getWidth(), height - bgImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        }
        if (snowImage != null) {
            // Snow image rows start two thirds down and overlap by a third of the image height,
            // each row one tile wider than the last; while the run is moving they shift with
            // frameCounter % 10.
            int totalA = 1 + (height - (height << 1) / 3) / ((snowImage.getHeight() << 1) / 3);
            for (int row = 0; row < totalA; row++) {
                int rowY = (height << 1) / 3 + (snowImage.getHeight() << 1) / 3 * row;
                for (int j = 0; j <= row; j++) {
                    if (stepFlags[1] && state < 120) {
                        g.drawImage(snowImage, j * ((snowImage.getWidth() << 2) / 6) - snowImage.getWidth() / 3 - screen.frameCounter % 10 * 3, rowY - (screen.frameCounter % 10 << 1), Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(snowImage, j * ((snowImage.getWidth() << 2) / 6) - snowImage.getWidth() / 3, rowY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            if (clouds != null && clouds[i] != null) {
                g.drawImage(clouds[i], cloudPos[i][0], cloudPos[i][1], Graphics.LEFT | Graphics.TOP);
            }
        }
        int offX = offsetPos[0];
        int offY = offsetPos[1];
        drawTrees(g, offX, offY, false);
        // From piece type 4 on, the track is drawn before the rider, so the rider is on top; on
        // earlier pieces the later call draws it over the rider.
        if (currentSegment > 3) {
            drawTrack(g, offX, offY);
        }
        int riderX = offX + pos[0] - camera[0];
        int riderY = offY + pos[1] - camera[1];
        int frame = 0;
        int pose = 0;
        if (frameIndex < frameOrder.length) {
            frame = frameOrder[frameIndex];
        }
        if (poseIndex < poseOrder.length && poseIndex >= 0) {
            pose = poseOrder[poseIndex];
        }
        if (playerSheet != null) {
            if (poseIndex >= 0 && skiSheet != null) {
                // Rider and skis share the same offset from the rider point.
                skiSheet.drawFrame(g, riderX - 45, riderY - 82, pose);
            }
            playerSheet.drawFrame(g, riderX - 45, riderY - 82, frame);
        }
        g.setClip(0, 0, width, height);
        if (stepFlags[1]) {
            for (int i = 0; i < sparkCount; i++) {
                if (sparkLife[i] > 0) {
                    // Sparks pick a frame from their remaining life: life 10 gives image 0, 9 and
                    // 8 image 1, 7 and 6 image 2, and at 5 or less nothing is drawn.
                    int sparkFrame = (sparkLife[i] >> 1) - 1;
                    if (sparkFrame < 0) {
                        sparkFrame = 0;
                    }
                    if (sparkFrame > 4) {
                        sparkFrame = 4;
                    }
                    if (sparkFrame > 1) {
                        g.drawImage(sparkImages[4 - sparkFrame], offX + sparkX[i] - camera[0], offY + sparkY[i] - camera[1], Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        if (stepFlags[1]) {
            for (int i = 0; i < trailCount; i++) {
                if (trailLife[i] > 0) {
                    g.setColor(trailColor[i]);
                    g.fillRect(offX + trailX[i] - camera[0], offY + trailY[i] - camera[1], 1, 1);
                }
            }
        }
        if (currentSegment < 4) {
            drawTrack(g, offX, offY);
        }
        drawTrees(g, offX, offY, true);
        // Falling snow takes its colour from the code's units digit and its shape from the tens
        // digit: 3 draws a plus (units 0..2) or an x, and smaller tens draw a square of that size.
        if (snowOn) {
            for (int i = 0; i < snow.length; i++) {
                switch (snow[i][2] % 10) {
                    case 0:
                        g.setColor(16711422);
                        break;
                    case 1:
                        g.setColor(14540543);
                        break;
                    case 2:
                        g.setColor(11382442);
                        break;
                    case 3:
                        g.setColor(14606074);
                        break;
                    case 4:
                        g.setColor(12435199);
                        break;
                    default:
                        g.setColor(16711422);
                        break;
                }
                if (snow[i][2] / 10 == 3 && snow[i][2] % 10 < 3) {
                    g.drawLine(snow[i][0], snow[i][1], snow[i][0] + 2, snow[i][1]);
                    g.drawLine(snow[i][0] + 1, snow[i][1] - 1, snow[i][0] + 1, snow[i][1] + 1);
                } else if (snow[i][2] / 10 == 3) {
                    g.drawLine(snow[i][0], snow[i][1], snow[i][0] + 2, snow[i][1] + 2);
                    g.drawLine(snow[i][0], snow[i][1] + 2, snow[i][0] + 2, snow[i][1]);
                } else {
                    g.fillRect(snow[i][0], snow[i][1], snow[i][2] / 10, snow[i][2] / 10);
                }
            }
        }
        if (state != 126 && state != 128 && state != 130 && state != 132 && state != 133) {
            if (fenceImage != null && state != 125 && state != 127 && state != 129 && state != 131) {
                // The fence band sits below the light and, once the message has fully slid in,
                // follows yOffset back up.
                int fenceY = screen.lineHeight + (screen.lineHeight >> 1) + 1;
                if (lightImage != null) {
                    fenceY = (lightImage.getHeight() >> 1) + 1;
                }
                for (int x = 0; x < width; x += fenceImage.getWidth()) {
                    g.drawImage(fenceImage, x, -fenceImage.getHeight() + fenceY - (finished ? (screen.lineHeight * 3 >> 1) - yOffset : 0), Graphics.LEFT | Graphics.TOP);
                }
            }
            // Message strings start at 169 during 112 and 113 and at 175 otherwise, offset by
            // textIndex; kind 1 and text wider than the screen are not drawn.
            String str = screen.getString((state != 112 && state != 113 ? 175 : 169) + textIndex);
            if (kind != 1 && screen.measureText(str, 0) < width) {
                screen.drawText(g, str, width - screen.measureText(str, 0) >> 1, yOffset - screen.lineHeight, 0, 20, 0, 0);
            }
            if (state == 110 || state == 112) {
                // The light image holds two halves chosen by phase and is clipped as it slides
                // away; without it a coloured dot is drawn, with the countdown number in the
                // second phase.
                if (pending[0] || pending[1]) {
                    if (lightImage != null) {
                        int lightX = screen.measureText("WW", 0) + 10;
                        if (pending[1] && pendingTimer[1] == 0) {
                            String num = "" + (pendingTimer[0] / 20);
                            screen.drawText(g, num, 5, screen.lineHeight >> 2, 0, 0, 0, 0);
                        }
                        g.setClip(lightX, 0, lightImage.getWidth(), (lightImage.getHeight() >> 1) - pendingTimer[1]);
                        g.drawImage(lightImage, lightX, (pending[0] ? -(lightImage.getHeight() >> 1) : 0) - pendingTimer[1], Graphics.LEFT | Graphics.TOP);
                    } else {
                        if (pending[0]) {
                            g.setColor(15597568);
                        }
                        if (pending[1]) {
                            g.setColor(60928);
                            screen.drawText(g, "" + (pendingTimer[0] / 20), 20, 3, 0, 0, 0, 0);
                        }
                        g.setClip(0, 0, width, height);
                        g.fillArc(5, 2, 10, 10, 0, 360);
                    }
                }
                if (windImage != null) {
                    // The wind text is in tenths, so 23 shows as 2.3 M/S; the wind image holds 8
                    // stacked frames and windStats[1] picks one.
                    String windText = "" + (windStats[2] / 10) + "." + (windStats[2] % 10) + " M/S";
                    screen.drawText(g, windText, width - screen.measureText(windText, 0) - 5 - windImage.getWidth(), (screen.lineHeight >> 2) - footerLift, 0, 0, 0, 0);
                    int barY = 2;
                    if (width < 170) {
                        barY = 0;
                    }
                    g.setClip(width - windImage.getWidth(), barY, windImage.getWidth(), (windImage.getHeight() >> 3) - footerLift);
                    g.drawImage(windImage, width - windImage.getWidth(), barY - windStats[1] * (windImage.getHeight() >> 3) - footerLift, Graphics.LEFT | Graphics.TOP);
                }
            }
            g.setClip(0, 0, width, height);
            if (groundTile != null) {
                for (int i = 0; i < width; i += groundTile.getWidth()) {
                    g.drawImage(groundTile, i, height - footerY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.setColor(12961221);
                g.fillRect(0, height - footerY, width, footerY);
                g.setColor(65793);
                g.fillRect(0, height - footerY, width, 2);
            }
            // Bottom strip, hidden on screen 19. It shows the player name for kind 4, or for kinds
            // 1 and 2 when saved value 60 is positive; the jumper's name for kinds 3 and 6; or the
            // current flag name for kind 5. It adds the speed during 112 or the length afterwards.
            if (screen.screenId != 19) {
                if (playerJumper > -1 && playerJumper < screen.jumperNames.length || kind == 4 || kind == 1 || kind == 2 || kind == 5 || kind == 6) {
                    String label = "";
                    if (kind != 4) {
                        if (screen.loadValue(60) <= 0 || kind != 1 && kind != 2) {
                            if (kind == 3 || kind == 6) {
                                label = screen.jumperNames[playerJumper];
                            }
                        } else {
                            label = screen.playerName;
                        }
                    } else {
                        label = screen.playerName;
                    }
                    if (kind == 5) {
                        label = screen.flagNames[playerIndex];
                    }
                    screen.drawText(g, label, 5, height - footerY + (screen.lineHeight >> 1), 0, 4, 0, 0);
                }
                if (state == 115 || state == 114 || judging || state == 112) {
                    String distText;
                    if (state == 112) {
                        distText = "" + (speedKmh / 10) + "." + (speedKmh % 10) + " KM/H";
                    } else {
                        distText = "" + (distance >> 1) + "." + ((distance & 1) == 0 ? 0 : 5) + " M";
                    }
                    screen.drawText(g, distText, width - screen.measureText(distText, 0) - 15, height - footerY + (screen.lineHeight >> 1), 0, 0, 0, 0);
                }
                // Judge flags are spaced evenly across the width, and a mark of 0 shows no number.
                // Once all five are shown, the highest and lowest blink on frames where
                // (frameCounter & 7) > 3.
                if (judging && kind != 1) {
                    int markerY = height - footerY + 28 - 3;
                    boolean allDone = true;
                    for (int i = 0; i < judgeShown.length; i++) {
                        if (!judgeShown[i]) {
                            allDone = false;
                        }
                    }
                    if (!allDone) {
                        judgeState[1] = judgeState[0];
                    }
                    int singleW = 0;
                    int gap = 0;
                    if (flagSheet != null) {
                        singleW = flagSheet.getScaledWidth(0);
                        gap = (width - singleW * 5) / 6;
                    }
                    for (int i = 0; i < judgeScores.length; i++) {
                        if (judgeShown[i] && (!allDone || i != judgeState[2] && i != judgeState[3]
                                || (i != judgeState[2] || i != judgeState[3]) && (screen.frameCounter & 7) > 3)) {
                            flagSheet.drawFrame(g, gap + (singleW + gap) * i, markerY, judgeFlags[i]);
                            String scoreText = "" + (judgeScores[i] >> 1) + "." + ((judgeScores[i] & 1) == 0 ? 0 : 5);
                            if (judgeScores[i] > 0) {
                                screen.drawText(g, scoreText, gap + (singleW + gap) * i + (singleW - screen.measureText(scoreText, 0) >> 1), markerY + flagSheet.getScaledHeight(0) + 2, 0, 16, 0, 0);
                            }
                        }
                    }
                    if (footerY < 56) {
                        footerY += 2;
                    }
                }
            }
        }
        // Takeoff bar. fullW is the 95% point and the window before it is (20 + 5*playerMoney[0])%
        // of the bar wide. At 240 px and playerMoney[0] 1, fullW is 219 and the window starts at
        // 164, exactly where progress 70, the timing threshold, is drawn.
        if (state == 110) {
            if (progress > 0) {
                int barH = 9;
                int barY = height - 34 - 9;
                int fullW = 10 + (width - 20) * 19 / 20;
                int bossW = -((width - 20) * (20 + screen.playerMoney[0] * 5)) / 100 + fullW;
                if (sbarImage != null) {
                    barH = sbarImage.getHeight();
                    barY = height - 34 - barH;
                    // SBAR holds four strips side by side: 0 the left cap, 1 the middle fill, 2
                    // the window, 3 the right cap.
                    int segW = sbarImage.getWidth() >> 2;
                    for (int i = segW + 10; i < width - 10 - segW; i += segW) {
                        g.setClip(i, barY, segW, barH);
                        g.drawImage(sbarImage, i - segW, barY, Graphics.LEFT | Graphics.TOP);
                    }
                    g.setClip(10, barY, segW, barH);
                    g.drawImage(sbarImage, 10, barY, Graphics.LEFT | Graphics.TOP);
                    g.setClip(width - 10 - segW, barY, segW, barH);
                    g.drawImage(sbarImage, width - 10 - (segW << 2), barY, Graphics.LEFT | Graphics.TOP);
                    for (int i = bossW; i < fullW; i += segW) {
                        g.setClip(i, barY, i + segW < fullW ? segW : fullW - i, barH);
                        g.drawImage(sbarImage, i - (segW << 1), barY, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.setClip(0, 0, width, height);
                    g.setColor(12763842);
                    g.fillRect(10, barY, width - 20, 9);
                    g.setColor(7039851);
                    g.fillRect(11, barY + 1, width - 20 - 2, 7);
                    g.setColor(15724527);
                    g.fillRect(bossW, barY, fullW - bossW, 9);
                }
                g.setClip(0, 0, width, height);
                int threshold = 95 - (20 + screen.playerMoney[0] * 5);
                // The marker shows the lower half of hpImage inside the timing window and the
                // upper half outside it.
                if (hpImage != null) {
                    g.setClip(10 + (width - 20) * progress / 100, barY + (barH - (hpImage.getHeight() >> 1) >> 1), hpImage.getWidth(), hpImage.getHeight() >> 1);
                    if (progress > threshold && progress < 95) {
                        g.drawImage(hpImage, 10 + (width - 20) * progress / 100, barY + (barH - (hpImage.getHeight() >> 1) >> 1) - (hpImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(hpImage, 10 + (width - 20) * progress / 100, barY + (barH - (hpImage.getHeight() >> 1) >> 1), Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.setColor(6235400);
                    g.fillRect(10 + (width - 20) * progress / 100 + 1, barY, 15, 15);
                }
            }
        } else if (state == 112) {
            // FBAR is centred just below the middle; the marker shows its lower half while the
            // gauge is inside the good arc.
            if (stepFlags[4]) {
                g.setClip(0, 0, width, height);
                if (fbarImage != null && hpImage != null && arcPos[0] != 0) {
                    int fbx = width - fbarImage.getWidth() >> 1;
                    int fby = (height - fbarImage.getHeight() >> 1) + screen.footerHeight;
                    g.drawImage(fbarImage, fbx, fby, Graphics.LEFT | Graphics.TOP);
                    g.setClip(fbx + arcPos[0] - (hpImage.getWidth() >> 1), fby + arcPos[1] - (hpImage.getHeight() >> 2), hpImage.getWidth(), hpImage.getHeight() >> 1);
                    g.drawImage(hpImage, fbx + arcPos[0] - (hpImage.getWidth() >> 1), fby + arcPos[1] - (hpImage.getHeight() >> 2) - (stepFlags[3] ? hpImage.getHeight() >> 1 : 0), Graphics.LEFT | Graphics.TOP);
                }
            }
        } else if (state == 113) {
            // Vertical landing gauge on the right. The window spans (height-60)*(20 +
            // 5*playerMoney[0])/200 each side of the middle, which is 128..192 on a 320 px screen
            // with playerMoney[0] 1; that matches gaugeValue 38..62 drawn at 30 + 260*g/100.
            if (gaugeActive) {
                int barX = 10;
                int barY = (height >> 1) - (height - 60) * (20 + screen.playerMoney[0] * 5) / 200;
                int barH = (height >> 1) + (height - 60) * (20 + screen.playerMoney[0] * 5) / 200;
                g.setClip(0, 0, width, height);
                if (lbarImage != null) {
                    barX = lbarImage.getWidth();
                    // LBAR holds four stacked strips used the same way as SBAR: top cap, fill,
                    // window, bottom cap.
                    int segH = lbarImage.getHeight() >> 2;
                    for (int i = segH + 30; i < height - 30 - segH; i += segH) {
                        g.setClip(width - (barX << 1), i, barX, segH);
                        g.drawImage(lbarImage, width - (barX << 1), i - segH, Graphics.LEFT | Graphics.TOP);
                    }
                    g.setClip(width - (barX << 1), 30, barX, segH);
                    g.drawImage(lbarImage, width - (barX << 1), 30, Graphics.LEFT | Graphics.TOP);
                    g.setClip(width - (barX << 1), height - 30 - segH, barX, segH);
                    g.drawImage(lbarImage, width - (barX << 1), height - 30 - (segH << 2), Graphics.LEFT | Graphics.TOP);
                    for (int i = barY; i < barH; i += segH) {
                        g.setClip(width - (barX << 1), i, barX, i + segH < barH ? segH : barH - i);
                        g.drawImage(lbarImage, width - (barX << 1), i - (segH << 1), Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.setClip(0, 0, width, height);
                    g.setColor(12763842);
                    g.fillRect(width - 20, 30, 10, height - 60);
                    g.setColor(7039851);
                    g.fillRect(width - 20 + 1, 31, 8, height - 60 - 2);
                    g.setColor(15724527);
                    g.fillRect(width - 20, barY, 10, barH - barY);
                }
                int relLo = 50 - (20 + screen.playerMoney[0] * 5 >> 1);
                int relHi = 50 + (20 + screen.playerMoney[0] * 5 >> 1);
                if (hpImage != null) {
                    g.setClip(width - (barX << 1) + (barX - hpImage.getWidth() >> 1), 30 + (height - 60) * gaugeValue / 100, hpImage.getWidth(), hpImage.getHeight() >> 1);
                    if (gaugeValue > relLo && gaugeValue < relHi) {
                        g.drawImage(hpImage, width - (barX << 1) + (barX - hpImage.getWidth() >> 1), 30 + (height - 60) * gaugeValue / 100 - (hpImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(hpImage, width - (barX << 1) + (barX - hpImage.getWidth() >> 1), 30 + (height - 60) * gaugeValue / 100, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.setColor(6235400);
                    g.fillRect(width - (barX << 1) + 1, (height - 60) * gaugeValue / 100, 15, 15);
                }
            }
        } else if (state == 105) {
            if (bestNew) {
                screen.drawDialog(g, recordNote);
            } else if (kind == 2 && screen.screenId != 19) {
                screen.drawFrame(g, screen.margin << 1, (height - screen.footerHeight >> 1) - (screen.lineHeight << 1), width - (screen.margin << 2), screen.lineHeight << 2);
                screen.drawMenu(g);
            }
        } else if (state != 125 && state != 127 && state != 131) {
            if (state != 126 && state != 128 && state != 132 && state != 133) {
                if (state == 121 || state == 124 || state == 122 || state == 123) {
                    screen.drawFrame(g, screen.margin >> 1, screen.lineHeight + screen.footerHeight, width - screen.margin, height - (screen.footerHeight << 1) - (screen.lineHeight << 1));
                    screen.textPanel.paint(g);
                    if ((screen.frameCounter & 7) > 3) {
                        screen.drawText(g, screen.getString(165), width - screen.measureText(screen.getString(165), 0) >> 1, height - screen.lineHeight - screen.footerHeight - (screen.lineHeight + (screen.lineHeight >> 1)), 0, 16, 0, 0);
                    }
                }
            } else if (!showPrompt && !newRecord) {
                screen.drawFrame(g, screen.margin >> 1, screen.lineHeight >> 1, width - screen.margin, height - screen.lineHeight - screen.footerHeight);
                if (state == 126 || state == 128 || state == 132) {
                    screen.drawText(g, !finalRound ? screen.getString(167) : screen.getString(168), width - screen.measureText(!finalRound ? screen.getString(167) : screen.getString(168), 0) >> 1, screen.lineHeight, 0, 0, 0, 0);
                }
                if (state == 133) {
                    screen.drawText(g, screen.getString(158), width - screen.measureText(screen.getString(158), 0) >> 1, screen.lineHeight, 0, 0, 0, 0);
                    screen.drawText(g, screen.hillNames[screen.selectedHill], width - screen.measureText(screen.hillNames[screen.selectedHill], 0) >> 1, (screen.lineHeight << 1) + (screen.lineHeight >> 1), 0, 16, 0, 0);
                    screen.drawTable(g, table, 0, (screen.lineHeight << 1) + (screen.lineHeight << 1) + (screen.lineHeight >> 1) + 3, width, height - (screen.lineHeight << 2) - (height > 140 ? screen.footerHeight : screen.footerHeight >> 1) - (screen.lineHeight << 2) - screen.lineHeight - 5, true, true, playerRank, 0);
                }
                if (state == 126 || state == 128 || state == 132) {
                    screen.drawTable(g, table, 0, (screen.lineHeight << 1) + screen.lineHeight + (screen.lineHeight >> 1) + 3, width, height - (screen.lineHeight << 2) - (height > 140 ? screen.footerHeight : screen.footerHeight >> 1) - (screen.lineHeight << 1) - (screen.lineHeight + (screen.lineHeight >> 1)) - 5, true, true, playerRank, 1);
                }
                if ((screen.frameCounter & 7) > 3) {
                    screen.drawText(g, screen.getString(165), width - screen.measureText(screen.getString(165), 0) >> 1, height - screen.lineHeight - (height > 140 ? screen.footerHeight : screen.footerHeight >> 1) - (screen.lineHeight + (screen.lineHeight >> 1)), 0, 16, 0, 0);
                }
            } else if (newRecord) {
                String prefix = screen.getString(186) + " ";
                String withPlace = prefix + screen.getString(187 + recordPoints % 10);
                String message = withPlace + "\\N" + screen.getString(190) + " " + (recordPoints / 10) + "0";
                screen.drawDialog(g, message);
            } else {
                screen.drawDialog(g, screen.getString(185));
            }
        } else {
            screen.drawFrame(g, screen.margin >> 1, screen.lineHeight >> 1, width - screen.margin, height - screen.lineHeight - footerY);
            int titleId = 22;
            if (state == 127) {
                titleId = 23;
            } else if (state == 131) {
                titleId = 158;
            }
            screen.drawText(g, screen.getString(titleId), width - screen.measureText(screen.getString(titleId), 0) >> 1, screen.lineHeight, 0, 0, 0, 0);
            screen.drawText(g, screen.hillNames[screen.selectedHill], width - screen.measureText(screen.hillNames[screen.selectedHill], 0) >> 1, (screen.lineHeight << 1) + (screen.lineHeight >> 1), 0, 16, 0, 0);
            if (state == 127) {
                screen.drawTable(g, screen.tableData, screen.margin >> 1, (screen.lineHeight << 2) + (screen.lineHeight >> 1) + 3, width - screen.margin, height - (screen.lineHeight << 3) - (screen.lineHeight >> 1) - footerY - 5, true, true, screen.currentRow, 0);
            } else if (state == 125 || state == 131) {
                screen.drawTable(g, table, screen.margin >> 1, (screen.lineHeight << 2) + (screen.lineHeight >> 1) + 3, width - screen.margin, height - (screen.lineHeight << 3) - (screen.lineHeight >> 1) - footerY - 5, true, true, playerRank, 0);
            }
            if ((screen.frameCounter & 7) > 3) {
                screen.drawText(g, screen.getString(165), width - screen.measureText(screen.getString(165), 0) >> 1, height - screen.lineHeight - footerY - (screen.lineHeight + (screen.lineHeight >> 1)), 0, 16, 0, 0);
            }
        }
        // Kind 5 overlays: the next player's prompt in 129, and the table with a blinking hint in
        // 130 once all players have jumped.
        if (state == 129) {
            screen.drawFrame(g, screen.margin >> 1, screen.lineHeight >> 1, width - screen.margin, height - screen.lineHeight - footerY);
            screen.drawText(g, screen.getString(150), width - screen.measureText(screen.getString(150), 0) >> 1, screen.lineHeight, 0, 0, 0, 0);
            screen.drawText(g, screen.hillNames[screen.selectedHill], width - screen.measureText(screen.hillNames[screen.selectedHill], 0) >> 1, (screen.lineHeight << 1) + (screen.lineHeight >> 1), 0, 16, 0, 0);
            screen.textPanel.paint(g);
            if ((screen.frameCounter & 7) > 3) {
                screen.drawText(g, screen.getString(165), width - screen.measureText(screen.getString(165), 0) >> 1, height - screen.lineHeight - screen.footerHeight - (screen.lineHeight << 1), 0, 16, 0, 0);
            }
        } else if (state == 130) {
            screen.drawFrame(g, screen.margin >> 1, screen.lineHeight >> 1, width - screen.margin, height - screen.lineHeight - screen.footerHeight);
            if (playerIndex == 0) {
                screen.drawText(g, !finalRound ? screen.getString(167) : screen.getString(168), width - screen.measureText(!finalRound ? screen.getString(167) : screen.getString(168), 0) >> 1, screen.lineHeight, 0, 0, 0, 0);
                if (finalRound && height >= 150) {
                    screen.textPanel.paint(g);
                }
                screen.drawTable(g, table, 0, screen.lineHeight << 2, width, height - (screen.lineHeight << 1) - (screen.footerHeight << 1) - (screen.lineHeight << 3), true, true, -1, 1);
            }
            if ((screen.frameCounter & 7) > 3) {
                screen.drawText(g, screen.getString(165), width - screen.measureText(screen.getString(165), 0) >> 1, height - screen.lineHeight - screen.footerHeight - (screen.lineHeight + (screen.lineHeight >> 1)), 0, 16, 0, 0);
            }
        }
        // Alerts are drawn last, so they sit above every other layer.
        if (screen.showAlert) {
            screen.drawDialog(g, screen.alertText);
        }
    }

    /**
     * Adds two sparks at (x, y). Each takes the base velocity pushed further in its own direction
     * by a random amount, then divided by 4 in x and 3 in y. Each spark lives 10 frames and
     * overwrites the oldest slot in the 20-slot ring.
     */
    private void spawnSparks(int x, int y, int dx, int dy) {
        int count = 2;
        while (count-- > 0) {
            sparkX[sparkIndex] = x;
            sparkY[sparkIndex] = y;
            int rx = screen.randomInt(dx);
            int vx;
            if (dx > 0) {
                vx = dx + rx;
            } else {
                vx = dx - rx;
            }
            sparkDx[sparkIndex] = vx >> 2;
            int ry = screen.randomInt(dy);
            int vy;
            if (dy > 0) {
                vy = dy + ry;
            } else {
                vy = dy - ry;
            }
            sparkDy[sparkIndex] = vy / 3;
            sparkLife[sparkIndex] = 10;
            sparkIndex++;
            if (sparkIndex >= sparkCount) {
                sparkIndex = 0;
            }
        }
    }
}
