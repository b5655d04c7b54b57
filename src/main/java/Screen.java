import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game's canvas: the frame loop, the key and pointer flags, the saved values and the
 * resources from the jar. Key flags are set here and cleared by the code that consumes them.
 */
public abstract class Screen extends Canvas implements Runnable {
    /** About 15 frames a second; every timer of the game counts frames. */
    private static final int FRAME_MILLIS = 66;
    private static final String STORE_NAME = "SKIJUMP";

    public int width;
    public int height;
    public int screenId;
    /** Cleared by setScreen while it builds a screen; no frame runs until it is set again. */
    public boolean ready;
    protected MIDlet midlet;

    /** Left soft key. */
    public boolean selectKey;
    /** Right soft key. */
    public boolean cancelPending;
    /** FIRE / centre key. */
    public boolean okKey;
    /** Key 5. */
    public boolean actionKey;
    /** LEFT, RIGHT, UP and DOWN. */
    public boolean leftKey;
    public boolean rightKey;
    public boolean upKey;
    public boolean downKey;
    /** Keys 4, 6, 2 and 8. */
    public boolean leftAltKey;
    public boolean rightAltKey;
    public boolean upAltKey;
    public boolean downAltKey;
    /** True while that direction, as arrow or as digit, is held down. */
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean downHeld;

    public boolean pointerPressed;
    public int pointerX;
    public int pointerY;
    public boolean wasHeld;
    public boolean tapped;
    public boolean heldHandled;
    /** Size of the touch zones. */
    public int tolerance;

    private int[] values = new int[131];
    private int[][] scores = new int[2][8];
    private String[][] scoreNames = { { "", "", "", "", "", "", "", "" }, { "", "", "", "", "", "", "", "" } };
    private boolean stopped;
    private boolean showPending;
    private boolean hidePending;

    protected Screen() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        tolerance = width;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                for (int table = 0; table < 2; table++) {
                    for (int i = 0; i < 8; i++) {
                        scores[table][i] = in.readInt();
                        scoreNames[table][i] = in.readUTF();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public abstract void onTick();

    public abstract void onBack();

    public abstract void onLeave();

    /**
     * The frame loop: onTick then one repaint a frame, while a screen is ready. Show and hide
     * events are handled here too, so that they never run beside onTick.
     */
    public final void run() {
        while (!stopped) {
            long frameStart = System.currentTimeMillis();
            if (ready) {
                if (hidePending) {
                    hidePending = false;
                    onLeave();
                }
                if (showPending) {
                    showPending = false;
                    onBack();
                }
                onTick();
                repaint();
                serviceRepaints();
            }
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void showNotify() {
        showPending = true;
    }

    protected void hideNotify() {
        hidePending = true;
    }

    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case -6:
                selectKey = true;
                break;
            case -7:
                cancelPending = true;
                break;
            case KEY_NUM5:
                actionKey = true;
                break;
            case KEY_NUM4:
                leftAltKey = true;
                break;
            case KEY_NUM6:
                rightAltKey = true;
                break;
            case KEY_NUM2:
                upAltKey = true;
                break;
            case KEY_NUM8:
                downAltKey = true;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case FIRE:
                        okKey = true;
                        break;
                    case LEFT:
                        leftKey = true;
                        break;
                    case RIGHT:
                        rightKey = true;
                        break;
                    case UP:
                        upKey = true;
                        break;
                    case DOWN:
                        downKey = true;
                        break;
                }
        }
        hold(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        hold(keyCode, false);
    }

    private void hold(int keyCode, boolean down) {
        int action = keyCode == KEY_NUM4 ? LEFT : keyCode == KEY_NUM6 ? RIGHT : keyCode == KEY_NUM2 ? UP : keyCode == KEY_NUM8 ? DOWN
                : keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM5 ? 0 : getGameAction(keyCode);
        if (action == LEFT) {
            leftHeld = down;
        } else if (action == RIGHT) {
            rightHeld = down;
        } else if (action == UP) {
            upHeld = down;
        } else if (action == DOWN) {
            downHeld = down;
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerPressed = true;
        wasHeld = true;
        pointerX = x;
        pointerY = y;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerPressed = false;
        wasHeld = false;
        tapped = true;
    }

    /**
     * A tap acts as the fire key.
     */
    public final void handleTouchSelect() {
        if (tapped) {
            okKey = true;
            tapped = false;
        }
    }

    /**
     * Clears every pending key and tap.
     */
    public final void clearKeys() {
        selectKey = cancelPending = okKey = actionKey = false;
        leftKey = rightKey = upKey = downKey = false;
        upAltKey = leftAltKey = rightAltKey = downAltKey = false;
        tapped = false;
    }

    /**
     * Ends the MIDlet.
     */
    public final void exitGame() {
        stopped = true;
        midlet.notifyDestroyed();
    }

    public final int loadValue(int index) {
        return values[index];
    }

    public final void setValue(int index, int value) {
        values[index] = value;
    }

    /**
     * Puts a score into one of the two high-score tables, highest first; an equal score goes
     * after the ones already there. Kept with the values.
     */
    public final void saveScore(int score, String name, int table) {
        int i = 0;
        while (i < 8 && scores[table][i] >= score) {
            i++;
        }
        if (i == 8) {
            return;
        }
        for (int j = 7; j > i; j--) {
            scores[table][j] = scores[table][j - 1];
            scoreNames[table][j] = scoreNames[table][j - 1];
        }
        scores[table][i] = score;
        scoreNames[table][i] = name;
    }

    /**
     * Writes the values and the high-score tables.
     */
    public final void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int table = 0; table < 2; table++) {
                for (int i = 0; i < 8; i++) {
                    out.writeInt(scores[table][i]);
                    out.writeUTF(scoreNames[table][i]);
                }
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The image /name.png, or null when there is none.
     */
    public final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Image b, a variant drawn on a's geometry; a when there is no b; else null.
     */
    public final Image loadImagePair(String a, String b) {
        Image image = loadImage(b);
        return image != null ? image : loadImage(a);
    }

    /**
     * A reader over the whole resource /name.
     */
    public final DataReader openData(String name) {
        DataReader reader = new DataReader();
        try {
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            reader.data = out.toByteArray();
        } catch (java.io.IOException e) {
        }
        return reader;
    }

    public final MenuItem loadTrack(String name) {
        return new MenuItem(openData(name).data);
    }
}
