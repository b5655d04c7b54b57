/*
 * Loads per-frame tables for sprites cut from one atlas image, and draws a frame by clipping to
 * its cell and shifting the atlas beneath the clip. load reads a frame count and then, for each
 * frame, records where its record starts, its width and height, and skips each rectangle's bytes
 * according to a flag. The reader is kept so drawFrame can seek back to a frame's record. scale
 * starts at 256, which means 1.0 in getScaledWidth and getScaledHeight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private GameScreen host;
    private Image atlas;
    private DataReader reader;
    private int[] frameOffsets;
    private int[] frameWidth;
    private int[] frameHeight;
    private int[] scale;
    private int[] y2LogicalHeight;

    /**
     * After this, drawFrame draws nothing until load runs again, since it checks frameOffsets and
     * reader.
     */
    public final void release() {
        atlas = null;
        frameOffsets = null;
        reader = null;
        frameWidth = null;
        frameHeight = null;
        scale = null;
        y2LogicalHeight = null;
    }

    public SpriteSheet(GameScreen owner) {
        this.host = owner;
        reader = null;
    }

    /**
     * scale is 8.8 fixed point: width 40 gives 40 at scale 256 and 20 at scale 128.
     */
    public final int getScaledWidth(int spriteIndex) {
        return frameWidth[spriteIndex] * scale[spriteIndex] >> 8;
    }

    public final int getScaledHeight(int spriteIndex) {
        return frameHeight[spriteIndex] * scale[spriteIndex] >> 8;
    }

    public final void load(String path, Image image) {
        atlas = image;
        DataReader reader = host.openData(path);
        int sprites = reader.readUnsignedByte();
        frameOffsets = new int[sprites];
        frameWidth = new int[sprites];
        frameHeight = new int[sprites];
        scale = new int[sprites];
        y2LogicalHeight = new int[sprites];
        for (int i = 0; i < sprites; i++) {
            // The stored offset points at the rectangle-count byte, which drawFrame reads past
            // again.
            frameOffsets[i] = reader.pos;
            int rectCount = reader.readUnsignedByte();
            frameWidth[i] = reader.readShort();
            frameHeight[i] = reader.readShort();
            scale[i] = 256;
            y2LogicalHeight[i] = 64;
            for (int j = 0; j < rectCount; j++) {
                // Rectangle records vary by flag. Flag 0 and unknown flags take 12 bytes. Flag 1
                // takes 12 plus one byte, then 4 more when that byte exceeds 1. Flag 2 takes 16
                // plus one byte, then 4 more when it equals 1.
                int flag = reader.readUnsignedByte();
                if (flag != 0) {
                    if (flag == 1) {
                        reader.skip(12);
                        if (reader.readByte() > 1) {
                            reader.skip(4);
                        }
                    } else if (flag == 2) {
                        reader.skip(16);
                        if (reader.readByte() == 1) {
                            reader.skip(4);
                        }
                    } else {
                        reader.skip(12);
                    }
                } else {
                    reader.skip(12);
                }
            }
        }
        this.reader = reader;
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        if (frameOffsets != null && reader != null) {
            if (frame >= 0 && frame < frameOffsets.length) {
                // Seeks to the frame and skips its count, width, height and the first rectangle's
                // flag, then reads that rectangle's six shorts; only this first rectangle is
                // drawn.
                reader.pos = frameOffsets[frame];
                reader.readUnsignedByte();
                reader.readShort();
                reader.readShort();
                reader.readUnsignedByte();
                short cellX = reader.readShort();
                short cellY = reader.readShort();
                short cellW = reader.readShort();
                short cellH = reader.readShort();
                short atlasX = reader.readShort();
                short atlasY = reader.readShort();
                // The clip limits drawing to the cell at (x + cellX, y + cellY), and the atlas is
                // shifted so that its (atlasX, atlasY) lands on the clip corner. For example, a
                // cell at 2,3 drawn at 100,50 with atlas source 64,0 clips at 102,53 and draws the
                // atlas at 38,53.
                int clipX = cellX + x;
                int clipY = cellY + y;
                g.setClip(clipX, clipY, cellW, cellH);
                g.drawImage(this.atlas, clipX - atlasX, clipY - atlasY, Graphics.LEFT | Graphics.TOP);

                return;
            }
        }
    }
}
