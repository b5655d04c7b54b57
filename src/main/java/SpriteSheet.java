import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private GameScreen host;
    private Image atlas;
    private DataReader reader;
    private int[] scanOffsets;
    private int[] cellCountX;
    private int[] cellCountY;
    private int[] y2LogicalWidth;
    private int[] y2LogicalHeight;

    public final void release() {
        atlas = null;
        scanOffsets = null;
        reader = null;
        cellCountX = null;
        cellCountY = null;
        y2LogicalWidth = null;
        y2LogicalHeight = null;
    }

    public SpriteSheet(GameScreen owner) {
        this.host = owner;
        reader = null;
    }

    public final int getScaledWidth(int spriteIndex) {
        return cellCountX[spriteIndex] * y2LogicalWidth[spriteIndex] >> 8;
    }

    public final int getScaledHeight(int spriteIndex) {
        return cellCountY[spriteIndex] * y2LogicalWidth[spriteIndex] >> 8;
    }

    public final void load(String path, Image image) {
        atlas = image;
        DataReader reader;
        int sprites = (reader = host.openData(path)).readUnsignedByte();
        scanOffsets = new int[sprites];
        cellCountX = new int[sprites];
        cellCountY = new int[sprites];
        y2LogicalWidth = new int[sprites];
        y2LogicalHeight = new int[sprites];
        for (int i = 0; i < sprites; i++) {
            scanOffsets[i] = reader.pos;
            int rectCountBackwards = reader.readUnsignedByte();
            cellCountX[i] = reader.readShort();
            cellCountY[i] = reader.readShort();
            y2LogicalWidth[i] = 256;
            y2LogicalHeight[i] = 64;
            for (int j = 0; j < rectCountBackwards; j++) {
                int flag;
                if ((flag = reader.readUnsignedByte()) != 0) {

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
        if (scanOffsets != null && reader != null) {
            if (frame >= 0 && frame < scanOffsets.length) {
                reader.pos = scanOffsets[frame];
                reader.readUnsignedByte();
                reader.readShort();
                reader.readShort();
                reader.readUnsignedByte();
                short cellX = reader.readShort();
                short cellY = reader.readShort();
                short cellW = reader.readShort();
                short cellH = reader.readShort();
                short pivotX = reader.readShort();
                short pivotY = reader.readShort();
                int dstX = cellX + x;
                int dstY = cellY + y;
                int dstW = cellW;
                int dstH = cellH;
                int srcX = dstX - pivotX;
                int srcY = dstY - pivotY;
                g.setClip(dstX, dstY, dstW, dstH);
                g.drawImage(this.atlas, srcX, srcY, Graphics.LEFT | Graphics.TOP);

                return;
            }
        }
    }
}
