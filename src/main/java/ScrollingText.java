/*
 * Lays out and animates text inside a box, relying on the host GameScreen to measure, wrap,
 * truncate and draw it. A new instance shows one marquee line: setText stores it whole, and when
 * it is wider than the box, tick slides scrollOffset back and forth after a pause while paint
 * draws the visible slice. layout switches to wrapped mode, where setText wraps the text, works
 * out each line's x and how many lines fit, and tick moves firstVisibleLine and the pixel yOffset
 * either from held keys and touches near the blinking arrows or on its own. tick and paint do
 * nothing while textChanged is set during setText.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
    private GameScreen host;

    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Bit 0 set, or the value 3, centres each line; 2 right-aligns; any other value left-aligns. A
     * value of 3 also pins the wrapped block to the top of the box.
     */
    private int align;
    private int fontStyle;
    private int lineSpacing;
    /**
     * 0 scrolls on keys or touch, 1 bounces between the first and last page, and 2 runs forward
     * through the lines and then through a settling phase; layout resets it to 0.
     */
    private int scrollMode;
    // true for a single marquee line; layout() switches to wrapped, vertically scrolling text
    private boolean singleLine;


    private String[] lines;

    private int[] lineX;
    private int[] lineWidth;

    /**
     * Horizontal marquee shift in pixels; negative values move the text left.
     */
    private int scrollOffset;
    /**
     * Pixels subtracted from scrollOffset each moving tick; its sign flips at each end of the
     * bounce.
     */
    private int marqueeStep;
    private int scrollStep;
    /**
     * Width of "W", kept as slack so the marquee stops with room to spare past the end of the
     * text.
     */
    private int ellipsisWidth;
    /**
     * For the marquee, ticks waited before sliding. In mode 1 it is a pacing counter set negative
     * to pause at each end. In mode 2 it counts lines stepped past.
     */
    private int delayTimer;
    private int lineHeight;
    private int textLineHeight;

    /**
     * Number of lines that fit after two text-line heights are reserved for the arrows, capped at
     * lines.length.
     */
    private int visibleLines;
    private int firstVisibleLine;
    /**
     * Pixel shift within one lineStride; positive while moving toward later lines.
     */
    private int yOffset;
    private int textY;
    /**
     * Used only in mode 2: the number of line strides taken in the settling phase.
     */
    private int bottomSettledTimer;
    /**
     * Text line height plus lineSpacing; one step of firstVisibleLine moves the view by this many
     * pixels.
     */
    private int lineStride;

    /**
     * When true, the marquee wraps from past its left end back to the right edge instead of
     * bouncing; layout clears it.
     */
    private boolean cycleRtoL;
    private boolean scrollingDown;
    /**
     * Set while setText rebuilds the arrays, so tick and paint skip the frame.
     */
    private boolean textChanged;

    /**
     * Starts in single-line marquee mode; lines stays null until setText or layout runs.
     */
    public ScrollingText(GameScreen owner) {
        this.host = owner;
        this.singleLine = true;
    }

    /**
     * Switches to wrapped, key-scrolled mode and stores the box geometry before the text is
     * wrapped. size becomes the lineHeight passed to the host's drawing calls.
     */
    public final void layout(String text, int x, int y, int w, int h, int size, int color, int align, int anchor) {
        this.scrollMode = 0;
        this.singleLine = false;
        this.scrollingDown = true;
        this.bottomSettledTimer = 0;
        this.lineSpacing = 10;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.lineHeight = size;
        this.fontStyle = 0;
        this.cycleRtoL = false;
        this.align = align;
        setText(text);
    }

    /**
     * Rebuilds lines, lineX and lineWidth for the current mode and resets the scroll state, so the
     * view starts again at the first line or at a marquee offset of zero.
     */
    public final void setText(String text) {
        this.textChanged = true;
        this.lines = null;
        this.lineX = null;
        this.lineWidth = null;
        if (!this.singleLine) {
            this.scrollingDown = true;
            this.bottomSettledTimer = 0;
            this.yOffset = 0;
            // The wrap width is the box width, so only the marquee path below ever truncates.
            this.lines = this.host.wrapText(text, this.width, this.fontStyle);
        } else {
            this.lines = new String[1];
            this.lines[0] = text;
            this.ellipsisWidth = this.host.measureText("W", this.fontStyle);
            this.marqueeStep = 2;
            this.scrollOffset = 0;
            this.delayTimer = 0;
        }
        this.lineX = new int[this.lines.length];
        this.lineWidth = new int[this.lines.length];
        for (int i = 0; i < this.lines.length; i++) {
            String line = this.lines[i];
            // A marquee line wider than the box is positioned as if it were cut to fit with "..."
            // appended, so centring and right-alignment use that shorter width while lineWidth
            // keeps the full width.
            int cornerDotWidth = this.host.measureText("...", this.fontStyle);
            this.lineWidth[i] = this.host.measureText(line, this.fontStyle);
            if (this.singleLine && this.lineWidth[i] > this.width) {
                line = this.host.truncateText(line, 0, this.fontStyle, this.lineHeight, this.width - cornerDotWidth) + "...";
            }
            // Example with x 10, width 200 and a 120-pixel line: centring gives 10 + (80 >> 1) =
            // 50, and align 2 gives 10 + 200 - 120 = 90.
            if ((this.align & 1) != 1 && this.align != 3) {
                if (this.align == 2) {
                    this.lineX[i] = this.x + this.width - this.host.measureText(line, this.fontStyle);
                    continue;
                }
                this.lineX[i] = this.x;
                continue;
            }
            this.lineX[i] = this.x + (this.width - this.host.measureText(line, this.fontStyle) >> 1);
        }
        if (!this.singleLine) {
            this.textLineHeight = this.host.lineHeight;
            this.lineStride = this.textLineHeight + this.lineSpacing;
            this.firstVisibleLine = 0;
            this.visibleLines = this.height - (this.textLineHeight << 1);
            this.visibleLines /= this.lineStride;
            this.visibleLines = this.visibleLines >= this.lines.length ? this.lines.length : this.visibleLines;
            this.scrollStep = 4;
            // Screens taller than 400 pixels scroll 16 pixels per tick instead of 4.
            if (this.host.height > 400) {
                this.scrollStep <<= 2;
            }
            // If only one line would be hidden, every line is shown, and the last line uses the
            // space kept for the arrows.
            if (this.visibleLines + 1 == this.lines.length) {
                this.visibleLines = this.lines.length;
            }
            this.textY = this.y + (this.lineSpacing >> 1);
            // Except with align 3, the block is centred vertically. For example, height 200, 5
            // lines at stride 30 and spacing 10 give textY = y + ((200 - 150 + 10) >> 1) = y + 30.
            if (this.align != 3) {
                this.textY = this.y + (this.height - this.visibleLines * this.lineStride + this.lineSpacing >> 1);
            }
        }
        this.textChanged = false;
    }

    /**
     * Advances the animation by one frame.
     */
    public final void tick() {
        if (this.textChanged) {
            return;
        }
        if (this.singleLine) {
            // The marquee moves only when the text overflows the box, and only once delayTimer
            // passes 12; each reversal resets that pause.
            if (this.lineWidth[0] > this.width && this.delayTimer++ > 12) {
                this.scrollOffset -= this.marqueeStep;
                if (this.cycleRtoL) {
                    if (this.scrollOffset < -this.lineWidth[0]) {
                        this.scrollOffset = this.width;
                    }
                } else if ((marqueeStep > 0 && this.scrollOffset < -(this.lineWidth[0] - this.width - this.ellipsisWidth)) || (marqueeStep < 0 && this.scrollOffset > 0)) {
                    this.marqueeStep = -this.marqueeStep;
                    this.delayTimer = 0;
                }
            }
            return;
        }
        boolean touchDown = false;
        boolean touchUp = false;
        // A touch counts only within tolerance/5 of the box's horizontal centre. It then scrolls
        // up in a band around the top arrow and down in a band around the bottom arrow, matching
        // where paint draws '{' and '}'.
        if (this.host.pointerPressed && this.host.pointerX > this.x + (this.width >> 1) - this.host.tolerance / 5 && this.host.pointerX < this.x + (this.width >> 1) + this.host.tolerance / 5) {
            if (this.host.pointerY > this.textY - this.textLineHeight - 15 && this.host.pointerY < this.textY + this.textLineHeight + 10) {
                touchUp = true;

            } else if (this.host.pointerY > this.textY + this.visibleLines * this.lineStride - this.textLineHeight - 10 && this.host.pointerY < this.textY + this.visibleLines * this.lineStride - this.lineSpacing + this.textLineHeight + 15) {
                touchDown = true;
            }
        }
        switch (this.scrollMode) {
            case 0:
                if (this.host.leftHeld || this.host.upHeld || touchUp) {
                    this.yOffset -= this.scrollStep;
                    // After a full stride the view commits to the previous line and yOffset
                    // resets. At the top, firstVisibleLine 0 forces the reset, and the clamp below
                    // keeps the view there.
                    if (this.yOffset < -this.lineStride || this.firstVisibleLine == 0) {
                        this.yOffset = 0;
                        this.firstVisibleLine--;
                    }
                    if (this.firstVisibleLine < 0) {
                        this.firstVisibleLine = 0;
                    }
                } else if (this.host.rightHeld || this.host.downHeld || touchDown) {
                    this.yOffset += this.scrollStep;
                    // The same commit in the other direction. At the last page, yOffset snaps to
                    // zero and the clamp that follows undoes the increment.
                    if (this.yOffset > this.lineStride || this.firstVisibleLine + this.visibleLines == this.lines.length) {
                        this.yOffset = 0;
                        this.firstVisibleLine++;
                    }
                    if (this.firstVisibleLine + this.visibleLines >= this.lines.length) {
                        this.firstVisibleLine = this.lines.length - this.visibleLines;
                    }
                    this.firstVisibleLine = this.firstVisibleLine < 0 ? 0 : this.firstVisibleLine;
                }
                break;
            case 1:
                // Mode 1 moves on every second tick, because delayTimer alternates between 0 and
                // 1. Setting it to -12 at either end holds the view for a pause before it turns.
                if (this.delayTimer++ > 0) {
                    this.delayTimer = 0;
                    if (this.scrollingDown) {
                        this.yOffset += this.scrollStep;
                        if (this.yOffset > this.lineStride || this.firstVisibleLine + this.visibleLines == this.lines.length) {
                            this.yOffset = 0;
                            this.firstVisibleLine++;
                        }
                        // Moving past the last page clamps the view and reverses the direction.
                        if (this.firstVisibleLine + this.visibleLines > this.lines.length) {
                            this.firstVisibleLine = this.lines.length - this.visibleLines;
                            this.scrollingDown = false;
                            this.delayTimer = -12;
                        }
                        this.firstVisibleLine = this.firstVisibleLine < 0 ? 0 : this.firstVisibleLine;
                    } else {
                        this.yOffset -= this.scrollStep;
                        if (this.yOffset < -this.lineStride || this.firstVisibleLine == 0) {
                            this.yOffset = 0;
                            this.firstVisibleLine--;
                        }
                        if (this.firstVisibleLine < 0) {
                            this.firstVisibleLine = 0;
                            this.scrollingDown = true;
                            this.delayTimer = -12;
                        }
                    }
                }
                break;
            case 2:
                // Mode 2 always moves forward, and delayTimer counts the lines committed. Once the
                // last page is reached with yOffset back at zero after more than lines.length -
                // visibleLines steps, bottomSettledTimer rises by one per stride until it reaches
                // visibleLines.
                if (this.scrollingDown) {
                    this.yOffset += this.scrollStep;
                    if (this.yOffset > this.lineStride) {
                        this.yOffset = 0;
                        this.firstVisibleLine++;
                        this.delayTimer++;
                    }
                    if (this.firstVisibleLine + this.visibleLines >= this.lines.length) {
                        this.firstVisibleLine = this.lines.length - this.visibleLines;
                        if (this.yOffset == 0 && this.delayTimer > this.lines.length - this.visibleLines) {
                            this.bottomSettledTimer++;
                        }
                        if (this.bottomSettledTimer >= this.visibleLines) {
                            // The negative value is clamped to 0 at the end of this branch, so the
                            // second phase starts from the first line index.
                            this.firstVisibleLine = -this.bottomSettledTimer;
                            this.scrollingDown = false;
                            this.delayTimer = this.visibleLines + 1;
                        }
                    }
                    this.firstVisibleLine = this.firstVisibleLine < 0 ? 0 : this.firstVisibleLine;
                } else {
                    // The second phase raises firstVisibleLine and lowers bottomSettledTimer once
                    // per stride, so their sum stays fixed while paint's downward shift shrinks.
                    // Once the counter goes below zero, forward scrolling resumes.
                    this.yOffset += this.scrollStep;
                    if (this.yOffset > this.lineStride) {
                        this.yOffset = 0;
                        this.bottomSettledTimer--;
                        this.firstVisibleLine++;
                    }
                    if (this.bottomSettledTimer < 0) {
                        this.bottomSettledTimer = 0;
                        this.scrollingDown = true;
                    }
                }
                break;
        }
    }

    /**
     * Returns textY, raised by half a text line when not every line fits; the boolean argument
     * does not affect the result.
     */
    public final int getTextY(boolean y) {
        if (this.visibleLines < this.lines.length) {
            return this.textY - (this.textLineHeight >> 1);
        }
        return this.textY;
    }

    public final void paint(Graphics g) {
        if (this.textChanged) {
            return;
        }
        if (this.singleLine) {
            String section = this.lines[0];
            int offset = 0;
            // The overflowing line's x offset and visible slice come from the host's findLineBreak
            // and truncateText for the current scrollOffset. max leaves ellipsisWidth free and
            // shrinks further while scrollOffset is positive.
            if (this.lineWidth[0] > this.width) {
                int max = this.scrollOffset > 0 ? this.width - this.scrollOffset - this.ellipsisWidth : this.width - this.ellipsisWidth;
                offset = this.host.findLineBreak(this.lines[0], this.scrollOffset, this.fontStyle, this.lineHeight);
                section = this.host.truncateText(this.lines[0], this.scrollOffset, this.fontStyle, this.lineHeight, max);
            }
            this.host.drawText(g, section, this.lineX[0] + offset, this.y, this.fontStyle, lineHeight, 0, 0);
            return;
        }
        switch (this.scrollMode) {
            case 0:
                // '{' and '}' blink while a line is hidden above or below, as the scrolling in tick stops.
                if (this.firstVisibleLine > 0 && (this.host.frameCounter & 7) > 3) {
                    this.host.drawText(g, "{", this.x + (this.width - this.host.measureText("{", this.fontStyle) >> 1), this.textY - this.textLineHeight, 0, this.lineHeight, 0, 0);
                }
                if (this.firstVisibleLine + this.visibleLines < this.lines.length && (this.host.frameCounter & 7) > 3) {
                    this.host.drawText(g, "}", this.x + (this.width - this.host.measureText("{", this.fontStyle) >> 1), this.textY + this.visibleLines * this.lineStride - this.lineSpacing, 0, this.lineHeight, 0, 0);
                }
            // Mode 0 falls through to here, so the arrows and the lines share one drawing loop.
            case 1:
                // A partial scroll skips the top slot when yOffset is positive and the bottom slot
                // when it is negative. For example, 5 visible lines with yOffset 4 draw slots 1 to
                // 4, each raised 4 pixels.
                int firstDrawn = this.yOffset > 0 ? 1 : 0;
                int endDrawn = this.yOffset < 0 ? this.visibleLines - 1 : this.visibleLines;
                for (int i = firstDrawn; i < endDrawn; i++) {
                    int lineIndex = this.firstVisibleLine + i;
                    this.host.drawText(g, this.lines[lineIndex], this.lineX[lineIndex], this.textY + i * this.lineStride - this.yOffset, this.fontStyle, this.lineHeight, 0, 0);
                }
                break;
            case 2:
                // Draws visibleLines - bottomSettledTimer lines, one text-line height lower than
                // in the other modes. In the second phase they are also pushed down by
                // bottomSettledTimer strides.
                for (int i = 0; i < this.visibleLines - this.bottomSettledTimer; i++) {
                    int lineIndex = this.firstVisibleLine + this.bottomSettledTimer + i;
                    this.host.drawText(g, this.lines[lineIndex], this.lineX[lineIndex], this.textY + i * this.lineStride - this.yOffset + (!this.scrollingDown ? this.bottomSettledTimer * this.lineStride : 0) + this.textLineHeight, this.fontStyle, this.lineHeight, 0, 0);
                }
                break;
        }
    }
}
