/*
 * Runs the menu and screen flow of a MIDlet game on top of GameBase. setScreen(id) frees the
 * previous screen's images, loads what the new screen needs and builds its list, text page or
 * table; updateFrame runs every frame to read GameBase's key flags and move between screens;
 * paintAll draws whatever screenId selects. All text goes through a bitmap font and a
 * zero-terminated string table loaded on screen 4, so getString, drawText, measureText and
 * wrapText only work after that screen has been set up. Menus share one selection list (initList,
 * moveSelection, drawList) whose positions map through optionIds to screen ids, and tables share
 * listEntries with drawTable and scrollList. Progress lives in fields mirrored into gameState and
 * written with saveProgress, and setting pendingLoad before setScreen routes the switch through
 * the short loading screen 7.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen2 extends GameBase
{
	/**
	 * playMusic starts a track only while this is true and musicMode is 1; option 6 on screens 9
	 * and 19 flips it, and the first prompt on screen 6 sets it.
	 */
	private boolean soundOn;

	/**
	 * Saved as gameState[3]; every assignment in this class sets it to 1 or restores it from
	 * gameState[3].
	 */
	private int musicMode;

	/**
	 * Id of the track playMusic last started, or -1 when none; a failed start still records the
	 * id.
	 */
	private int currentMusicId;

	private Sound musicPlayer;

	/**
	 * Screen that the loading screen 7 switches to after a few frames; written only by the
	 * pendingLoad branch of setScreen.
	 */
	private int nextScreen;

	// Show the loading screen before the next screen
	public boolean pendingLoad;

	// Fonts
	private Image fontImage;

	/**
	 * Same glyph layout as fontImage; drawText switches to it for styles 12 and 20, and for 4,
	 * which drawText turns into 20.
	 */
	private Image boldFontImage;

	/**
	 * Indexed by the low 8 bits of a char; characters not listed in the font file keep width 0 and
	 * so add no advance.
	 */
	private byte charWidths[]; // Character widths

	private short charOffsetX[]; // Character X offsets in the font sheet

	/**
	 * Horizontal step between columns of the font sheet, and the clip width drawText uses for each
	 * glyph.
	 */
	private byte charCellWidth;

	/**
	 * Copied into charWidths[32] after the font table is read, overriding any width the file gives
	 * the space.
	 */
	private byte spaceWidth;

	/**
	 * Height of every glyph cell and the basic unit of nearly all layout here: bar height, row
	 * heights, frame sizes.
	 */
	public byte lineHeight;

	private short charOffsetY[]; // Character Y offsets in the font sheet

	/**
	 * Filled by setScreen(4) for indices 0..196 by scanning zero-terminated strings; the remaining
	 * slots stay 0.
	 */
	private int stringOffsets[]; // Offsets of the strings in the language data

	/**
	 * getString moves this reader's position on every call, so no position is kept between calls.
	 */
	private LevelReader stringTable;

	private Image logoImage;

	private Image backgroundImage;

	private Image promptImage;

	private Image tileImage;

	private Image titleImage;

	private Image contentImage;

	/**
	 * Six colours read from resource C at loading step 3: [0] screen fill, [1] soft key bar fill,
	 * [2] set before tiling the bar, [3] frame border, [4] frame and message box fill. All are 0
	 * until then.
	 */
	private int colors[] =
			{ 0, 0, 0, 0, 0, 0 };

	/**
	 * Incremented once per updateFrame except on screen 19; blink effects test (frameCounter & 7)
	 * > 3, which holds for 4 of every 8 frames.
	 */
	public int frameCounter;

	/**
	 * Progress of the two staged loaders: 0..9 while screen 11 builds the game view, 0..12 on
	 * screen 1; on screen 11 a value of 10 or more means the game is running.
	 */
	private int loadStep;

	/**
	 * Set to lineHeight + 4 when screen 4 is set up.
	 */
	public int bottomBarHeight; // Soft key bar height in pixels

	/**
	 * Horizontal inset of 8 pixels set on screen 4; layouts use margin, margin >> 1 or margin <<
	 * 1.
	 */
	public int margin;

	/**
	 * The three labels hold "" for no label; setLabels fills them through getString.
	 */
	private String leftText;

	private String rightText;

	private String centerText;

	/**
	 * While false paintAll draws neither the soft key bar nor its labels.
	 */
	private boolean hasSoftKeys;

	/**
	 * Rebuilt by paintAll on every frame of screen 30; setScreen drops it.
	 */
	private String wrappedLines[];

	/**
	 * Maps each list position to a screen id or action code; updateFrame reads
	 * optionIds[selectedIndex] when an entry is chosen. Allocated with 16 slots on screen 4 and
	 * never cleared, so slots beyond the current menu keep older ids.
	 */
	public int optionIds[];

	/**
	 * Holds a screen or option id remembered when leaving a menu; setSelected turns it into the
	 * list position of that id before initList uses it as the first selection.
	 */
	private int selectedOption;

	/**
	 * Scrolling text page: layout is called in setScreen, update in updateFrame and paint in
	 * paintAll.
	 */
	private TextRenderer textRenderer;

	/**
	 * When true the soft key bar gets its own fill and tile band before the labels are drawn.
	 */
	private boolean showBar;

	/**
	 * Created anew for screens 6 and 11; screen 19 renders it under the pause box, so it has to
	 * survive the switch to 19.
	 */
	public GameScreen gameView;

	/**
	 * Message drawn by the confirmation screen 30; screen 77 stores its text here too.
	 */
	private String pendingText;

	private String playerName;

	/**
	 * Must be set before screen 13 or loading step 0, which read descriptor attributes through it.
	 */
	private MIDlet midlet;

	private boolean menuReady;

	/**
	 * Passed first to gameView.setup: 1 from the menu starts, 2 and 3 from screen 51, 4 from
	 * screen 67; for 4 and 6 setup also receives unlockedNow instead of a setting bit.
	 */
	private int gameMode;

	/**
	 * Vertical offset for content below the title art: title image height plus 5, or 20 without
	 * one; set on screen 1.
	 */
	private int headerHeight;

	/**
	 * Shows the message box on screens 19 and 58; while true, the select and ok keys close or
	 * confirm it instead of acting on the list.
	 */
	private boolean showHint;

	/**
	 * Read at loading step 3 from resource JI in reverse record order, so the file's first record
	 * ends up at the last index.
	 */
	public String hillNames[];

	/**
	 * Four shorts per hill: [0] the K-point and [1] the hill record, shown with an M suffix, [3]
	 * the getCountryName line of its country, and [0..2] go to gameView.setup.
	 */
	private short hillStats[][];

	/**
	 * From resource PI; jumperStats[i][1] is the nationality, the getCountryName line shown in the
	 * table of screen 62.
	 */
	public String jumperNames[];

	public short jumperStats[][];

	/**
	 * Hill used when the game starts; copied from selectedIndex on screens 58, 67 and 74.
	 */
	public int selectedHill;

	/**
	 * Saved as gameState[46]; bit n is tested with unlockMask & (1 << n).
	 */
	private int unlockMask; // One bit per unlocked hill

	/**
	 * Fifty totals mirrored in gameState[70..119]; sortScores treats slot 49 as the player and the
	 * other slots as entries of jumperNames.
	 */
	public int scores[];

	/**
	 * Per-round tables from resource WCI: cupHills[r] is the hill index for round r, where
	 * gameState[69] counts rounds, with a second short that is never read and a flag that feeds
	 * unlockedNow.
	 */
	private short cupHills[];

	private short cupRanks[];

	private boolean cupUnlocked[];

	/**
	 * Passed to gameView.setup for gameMode 4 or 6; set on screen 67 from cupUnlocked.
	 */
	private boolean unlockedNow;

	/**
	 * Rank 1..3 at which the player's name matched on screen 68, or 0; that rank is drawn bold,
	 * and rank 1 also shows contentImage.
	 */
	private int winnerRank;

	/**
	 * Advanced on screen 63 when (frameCounter & 3) == 1, wrapping from 5 back to 1.
	 */
	private int blinkPhase; // 1 - 5

	/**
	 * On screen 63 picks one of two upgrade tracks: true edits moneyValues[0] with the first price
	 * table, false edits moneyValues[1] with the second.
	 */
	private boolean pickingFirst;

	/**
	 * [0] and [1] are upgrade levels saved as gameState[40] and [41], [2] is the money shown with
	 * a dollar sign (gameState[42]), and [3] is saved as gameState[43] and starts at 85.
	 */
	public int moneyValues[] =
			{ 0, 0, 0, 0 };

	/**
	 * Price of the level shown on screen 63, looked up each frame from the active track's price
	 * table.
	 */
	private int stepCost;

	/**
	 * Current level of the active track on screen 63; only levels above it can be picked or
	 * bought.
	 */
	private int baseLevel;

	/**
	 * True until the first up or down press on screen 56, which then blanks the prefilled name
	 * before editing.
	 */
	private boolean nameEditing;

	private char nameChars[]; // 10 characters

	/**
	 * Entered name with blanks removed on confirm; sortScores puts it in the row of slot 49, and
	 * screen 68 compares it with the top three names.
	 */
	public String nameText;

	/**
	 * Slot 0..9 being edited on screen 56.
	 */
	private int nameCursor;

	/**
	 * Code of the character under the cursor; '@' stands for a blank so the value can cycle
	 * through '0'..'9' and '@'..'Z' without a gap.
	 */
	private int currentChar;

	/**
	 * Screen 56 state: [0] is the entry stage 0..2, [1] a choice 0..4 saved to gameState[61] that
	 * also picks image MJUM1..5, and [2] a choice 1..12 saved to gameState[62].
	 */
	private int editState[] =
			{ 0, 0, 0 };

	/**
	 * Highlighted table row, 1-based because row 0 of listEntries is the header; drawTable blinks
	 * this row.
	 */
	public int listCursor;

	/**
	 * Table data indexed [column][row], built by setScreen or sortScores and drawn by drawTable.
	 */
	public String listEntries[][];

	public int listState[] =
			{ 0, 0, 0 }; // [0]=last visible row, [1]=first column, [2]=first row

	/**
	 * Set by drawTable when a column did not fit; scrollList scrolls right only while it is true.
	 */
	private boolean canScrollRight;

	/**
	 * Set at loading step 0 from a descriptor property; in demo mode menu entries are dropped and
	 * the exit path changes.
	 */
	protected boolean demoMode;

	public int demoStep;

	/**
	 * Set to 22 when leaving from the main menu; screen 77 tests for 8 to choose its right label
	 * and its next screen.
	 */
	public int backScreen;

	// List display variables
	private int listX;

	/**
	 * List box; in mode 0 initList narrows it to leave room for the arrow glyphs.
	 */
	private int listY;

	private int listWidth;

	private int listHeight;

	/**
	 * Rows drawn at once in vertical mode, computed by initList and never more than the item
	 * count.
	 */
	private int visibleRows;

	/**
	 * Selected list position; screen 63 reuses it as the level being picked, and screens 58 and 67
	 * as the hill index.
	 */
	public int selectedIndex;

	private int scrollOffset; // First visible list entry

	/**
	 * Top of the first drawn row, set by initList so the visible rows are centered in the box.
	 */
	private int textY;

	/**
	 * itemHeight plus rowGap, the distance between rows.
	 */
	private int rowHeight;

	private int listCharSpacing;

	/**
	 * drawText style of the selected entry; callers pass 4, which drawText turns into bold 20,
	 * while other entries use style 0.
	 */
	private int selectedStyle;

	private int normalStyle;

	private int rowGap;

	private int alignMode; // 0=left, 1=center, 2=right

	/**
	 * Equal to lineHeight; initList reserves one item height above and below the rows for the
	 * scroll arrows.
	 */
	private int itemHeight;

	/**
	 * Full pixel width of each label, used to decide on cropping or the marquee.
	 */
	private int listWidths[];

	/**
	 * X at which each label starts, after cropping and alignment.
	 */
	private int listPositions[];

	private String listItems[];

	/**
	 * Frames the selection has rested; the marquee starts once it passes scrollDelay and starts
	 * counting again at each turn.
	 */
	private int idleCounter;

	private int scrollTimer;

	private int scrollSpeed;

	/**
	 * Offset of the selected label during the marquee, zero or negative, passed to cropText and
	 * fitLength.
	 */
	private int scrollPos;

	private int initialScrollSpeed = 2;

	private int scrollDelay = 50;

	private int listMode; // 0=horizontal selector, otherwise vertical list

	/**
	 * Width of the widest label from computeMaxWidth; -1, set when artwork screens are built,
	 * centers the scroll arrows in the box instead of over the right-aligned labels.
	 */
	private int maxLabelWidth = -1;

	public final void reset()
	{
		// The player is forgotten without stop() being called.
		musicPlayer = null;
		// -1 lets the next playMusic call start a track even if its index matches the old one.
		currentMusicId = -1;

		// Screen 3 shows the logo, or falls through to screen 4 where the font and strings are
		// loaded.
		setScreen(3);
	}

	/**
	 * Set reference to MIDlet app
	 */
	public final void setMidlet(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Set button labels and flag for soft key bar (tile)
	 */
	private void setLabels(int left, int right, int center, boolean fill)
	{
		// showBar is stored even when all three ids are -1, but hasSoftKeys then stays false and
		// nothing is drawn.
		showBar = fill;
		hasSoftKeys = false;

		// Each id is a string index and -1 leaves that slot as "". Example: setLabels(3, -1, -1,
		// false) shows only getString(3) on the left.
		if (center == -1)
		{
			if (left == -1 && right == -1)
			{
				return;
			}

			centerText = "";
			hasSoftKeys = true;
			if (left == -1)
			{
				leftText = "";
			} else
			{
				leftText = getString(left);
			}
			if (right == -1)
			{
				rightText = "";
			} else
			{
				rightText = getString(right);
			}
		} else
		{
			centerText = getString(center);
			if (left == -1)
			{
				leftText = "";
			} else
			{
				leftText = getString(left);
			}
			if (right == -1)
			{
				rightText = "";
			} else
			{
				rightText = getString(right);
			}
			hasSoftKeys = true;
		}
	}

	/**
	 * Show a text with up to two options on the confirmation screen
	 */
	private void showOptions(String text, String optionA, String optionB, int idA, int idB,
			boolean showBar)
	{
		// Counts the non-empty options so the list holds only those, and optionIds gets the
		// matching ids in the same order. Example: an empty optionA and optionB "No" give items
		// {"No"} and optionIds[0] = idB.
		selectedIndex = 0;
		int count = 0;

		if (optionA != "")
		{
			count++;
		}
		if (optionB != "")
		{
			count++;
		}
		String items[] = new String[count];
		count = 0;

		if (optionA != "")
		{
			items[0] = optionA;
			// Overwrites the first ids of the calling menu; returning through setScreen rebuilds
			// them.
			optionIds[count++] = idA;
		}
		if (optionB != "")
		{
			items[count] = optionB;
			optionIds[count] = idB;
		}
		// A vertical list four lines tall starting at mid-screen, centered, first option selected;
		// paintAll draws the text above it.
		initList(margin, screenHeight >> 1, screenWidth - (margin << 1), lineHeight << 2, items, 4, 0, 0,
				4, 1, 0, 1);
		pendingText = text;

		setLabels(3, -1, -1, false);
		frameCounter = 0;
		// screenId is set directly instead of through setScreen, so the caller's images stay
		// loaded for drawScreen; updateFrame later calls setScreen(optionIds[selectedIndex]) on
		// selection.
		screenId = 30;
	}

	/**
	 * Load custom font
	 */
	private void loadFontData()
	{
		fontImage = loadImage("FS1");
		boldFontImage = loadImage("FS1", "FS2");

		// Resource FS holds the space width, line height and cell width, then pairs of character
		// code and width ended by -1.
		LevelReader dataFile = openReader("FS");
		spaceWidth = dataFile.readByte();

		// Height of a single letter (all the same, in pixels)
		lineHeight = dataFile.readByte();
		charWidths = new byte[256];

		int cellX = 0;

		// Width of a font sheet cell
		charCellWidth = dataFile.readByte();
		charOffsetX = new short[256];
		charOffsetY = new short[256];

		for (int idx = 0; idx < 256; ++idx)
		{
			charWidths[idx] = 0;
		}
		int asciiCode = 0;
		int cellY = 0;

		// Glyphs fill the sheet top to bottom, column after column, in file order; a glyph's cell
		// is not stored but follows from its place in the list.
		while (asciiCode != -1)
		{
			asciiCode = dataFile.readByte();
			if (asciiCode == -1)
			{
				break;
			}

			// Masks the signed byte to 0..255 so it can index the tables.
			asciiCode &= 255;
			charWidths[asciiCode] = dataFile.readByte();

			charOffsetY[asciiCode] = (short) cellY;

			// Example: a sheet 64 pixels high with lineHeight 8 holds 8 glyphs per column, so the
			// ninth glyph listed gets cellY 0 and cellX = charCellWidth.
			cellY += lineHeight;
			charOffsetX[asciiCode] = (short) cellX;

			// Column of the font sheet is full, continue in the next one
			if (cellY >= fontImage.getHeight())
			{
				cellY = 0;
				cellX += charCellWidth;
			}
		}
		charWidths[32] = spaceWidth;
		// An offset this large draws the sheet wholly outside the one-cell clip, so a space shows
		// nothing but still advances by spaceWidth.
		charOffsetY[32] = 8000;
	}

	/**
	 * Get the string with the given index from the language data
	 */
	public final String getString(int strIndex)
	{
		// Depends on setScreen(4) having filled stringOffsets and opened stringTable; indices
		// 197..255 hold 0 and so read the first string.
		stringTable.position = stringOffsets[strIndex];
		return stringTable.readString();
	}

	/**
	 * Draw text with the bitmap font; styles 12 and 20 use the bold font
	 */
	public final void drawText(Graphics g, String txt, int posX, int posY, int charSpacing,
			int style, int align, int alignWidth)
	{
		Image font = fontImage;
		byte cellHeight = lineHeight;
		byte widths[] = charWidths;
		short offsetsY[] = charOffsetY;

		int textLength;

		// Empty text draws nothing and leaves the clip as it was.
		if ((textLength = txt.length()) <= 0)
		{
			return;
		}

		byte cellWidth = charCellWidth;
		short offsetsX[] = charOffsetX;

		// Styles 0..4 are shifted by 16, so 4 becomes 20 and uses the bold sheet while 0 becomes
		// 16 and uses the regular one.
		if (style <= 4)
		{
			style += 16;
		}
		if (style == 12 || style == 20)
		{
			font = boldFontImage;
		}
		int spread = 0;
		// Aligns 1 and 2 shift posX by half or all of alignWidth, so callers pass the free space,
		// not the box width.
		if (align == 1)
		{
			posX += alignWidth >> 1;
		} else if (align == 2)
		{
			posX += alignWidth;
		} else if (align == 3 && textLength > 1
			&& (spread = (alignWidth << 12) / (textLength - 1)) < 0)
		{
			// Spread the text over the whole width
			spread = 0;
		}

		// X position in fixed point (12 fraction bits)
		int fixedX = posX << 12;

		// For align 3 every advance gets alignWidth * 4096 / (length - 1) extra; with alignWidth 9
		// and 4 characters that is 12288, exactly 3 pixels per gap. Other aligns keep spread 0.
		for (int idx = 0; idx < textLength; idx++)
		{
			int ch = txt.charAt(idx) & 255;
			// Only the integer part of the 12-bit fixed-point position is used, so fractional
			// spread accumulates evenly across the text.
			int x = fixedX >> 12;

			// The clip limits drawing to one cell, and the whole sheet is drawn shifted so the
			// glyph's cell lands at (x, posY); the clip stays set on return.
			g.setClip(x, posY, cellWidth, cellHeight);
			g.drawImage(font, x - offsetsX[ch], posY - offsetsY[ch], Graphics.LEFT | Graphics.TOP);
			fixedX += (widths[ch] << 12) + spread;
		}
	}

	/**
	 * Split a text into lines no wider than maxWidth, breaking at spaces and at \N markers
	 */
	public final String[] wrapText(String text, int maxWidth, int charSpacing)
	{
		byte widths[] = charWidths;
		int numChars = text.length();

		int currentX = 0;
		// wordEnd is the last space seen on the current line, -1 for none, and widthAtWordEnd the
		// width measured up to it.
		int wordEnd = -1;
		int widthAtWordEnd = 0;
		int numLines = 0;
		boolean breakLine = false;

		// First pass: count the lines
		for (int pos = 0; pos < numChars; pos++)
		{
			char letter = text.charAt(pos);
			byte charWidth = widths[letter & 255];

			if (letter == ' ')
			{
				if (wordEnd != -1)
				{
					// When a later space finds the line already too wide, pos goes back to the
					// previous space, the line ends there and scanning resumes after it. A first
					// word wider than maxWidth has no earlier space and stays whole on its line.
					if (currentX > maxWidth)
					{
						// Line too long, break at the previous space
						breakLine = true;
						pos = wordEnd;
						currentX = widthAtWordEnd;
						wordEnd = -1;
					} else
					{
						wordEnd = pos;
						widthAtWordEnd = currentX;
					}
				} else
				{
					wordEnd = pos;
					widthAtWordEnd = currentX;
				}
			} else if (pos == numChars - 1)
			{
				// The last character always ends a line; if adding it would overflow and a space
				// was seen, the last word moves to a line of its own.
				if (wordEnd != -1 && currentX + charWidth > maxWidth)
				{
					breakLine = true;
					pos = wordEnd;
					currentX = widthAtWordEnd;
					wordEnd = -1;
				}
			} else if (letter == '\\' && pos < numChars - 1 && text.charAt(pos + 1) == 'N')
			{
				// A backslash followed by N forces a break; pos++ skips the N, so neither
				// character is counted or copied.
				if (currentX > maxWidth && wordEnd != -1)
				{
					breakLine = true;
					pos = wordEnd;
					currentX = widthAtWordEnd;
					wordEnd = -1;
				} else
				{
					// Explicit line break
					breakLine = true;
					pos++;
					wordEnd = -1;
				}
			}

			int newWidth;
			// Example, all widths 5, spacing 0, maxWidth 20, text "ab cd ef": the space at 5 sees
			// width 25 and rewinds to 2, ending "ab"; the final f would reach 25, so it rewinds to
			// 5, ending "cd"; "ef" ends at the last character, giving 3 lines.
			if (!breakLine && pos != numChars - 1)
			{
				newWidth = currentX + charWidth;
			} else
			{
				numLines++;
				newWidth = 0;
				breakLine = false;
			}
			currentX = newWidth + charSpacing;
		}

		// Second pass: build the lines
		String lines[] = new String[numLines];
		currentX = 0;
		int lineStart = 0;
		int nextStart = 0;
		wordEnd = -1;
		widthAtWordEnd = 0;
		int lineIndex = 0;
		// line collects the characters of the current line, and lineStart is the text index where
		// that line began, so a break can cut line back to just before the space at wordEnd.
		String line = "";
		breakLine = false;
		for (int pos = 0; pos < numChars; pos++)
		{
			char letter = text.charAt(pos);
			byte charWidth = widths[letter & 255];

			if (letter == ' ')
			{
				if (wordEnd != -1)
				{
					if (currentX > maxWidth)
					{
						breakLine = true;
						int lineEnd = wordEnd - 1;
						nextStart = wordEnd + 1;
						pos = wordEnd;
						currentX = widthAtWordEnd;
						wordEnd = -1;
						// Example: line "ab cd" begun at 0 with wordEnd 2 gives lineEnd 1 and
						// substring(0, 2) = "ab"; the next line starts at 3.
						line = line.substring(0, lineEnd - lineStart + 1);
					} else
					{
						wordEnd = pos;
						widthAtWordEnd = currentX;
					}
				} else
				{
					wordEnd = pos;
					widthAtWordEnd = currentX;
				}
			} else if (pos == numChars - 1)
			{
				if (wordEnd != -1 && currentX + charWidth > maxWidth)
				{
					breakLine = true;
					int lineEnd = wordEnd - 1;
					nextStart = wordEnd + 1;
					pos = wordEnd;
					currentX = widthAtWordEnd;
					wordEnd = -1;
					line = line.substring(0, lineEnd - lineStart + 1);
				}
			} else if (letter == '\\' && pos < numChars - 1 && text.charAt(pos + 1) == 'N')
			{
				if (currentX > maxWidth && wordEnd != -1)
				{
					breakLine = true;
					int lineEnd = wordEnd - 1;
					nextStart = wordEnd + 1;
					pos = wordEnd;
					currentX = widthAtWordEnd;
					wordEnd = -1;
					line = line.substring(0, lineEnd - lineStart + 1);
				} else
				{
					breakLine = true;
					// The next line starts after the N of the marker.
					nextStart = pos + 2;
					pos++;
					wordEnd = -1;
				}
			}

			int newWidth;
			if (!breakLine && pos != numChars - 1)
			{
				line = line + letter;
				newWidth = currentX + charWidth;
			} else
			{
				// At the last character without a pending break, the character still belongs to
				// this line; a break leaves out the space or backslash it stopped at.
				if (!breakLine)
				{
					line = line + letter;
				}
				lines[lineIndex] = line;
				lineIndex++;
				newWidth = 0;
				breakLine = false;
				lineStart = nextStart;
				line = "";
			}
			currentX = newWidth + charSpacing;
		}
		return lines;
	}

	public final int measureText(String text, int charPadding)
	{
		int numChars;

		// Sums the glyph widths plus charPadding between characters, not after the last. Example:
		// widths 6 and 5 with padding 1 give 12; an empty string gives -charPadding.
		int neededWidth = ((numChars = text.length()) - 1) * charPadding;

		for (int idx = 0; idx < numChars; idx++)
		{
			neededWidth += charWidths[text.charAt(idx) & 255];
		}
		return neededWidth;
	}

	/**
	 * Return the part of the text that is visible from position 0 within maxWidth
	 */
	public final String cropText(String text, int currentX, int charPadding, int style, int maxWidth)
	{
		byte[] charWidthTable = charWidths;

		int textLength;

		if ((textLength = text.length()) <= 0)
		{
			return "";
		}

		String outputString = "";

		// currentX is where the text starts, negative when scrolled left; characters starting left
		// of 0 are dropped. Example: widths 5, padding 0, currentX -7: the characters at -7 and -2
		// are dropped and the third, at 3, is the first kept.
		for (int idx = 0; idx < textLength; idx++)
		{
			char ascii = text.charAt(idx);

			int spaceNeeded = charWidthTable[ascii & 255] + charPadding;

			// Skip characters left of the visible area
			if (currentX >= 0)
			{
				// Each kept character uses its width plus padding from maxWidth, and the first one
				// that no longer fits ends the result.
				if ((maxWidth -= spaceNeeded) < 0)
				{
					return outputString;
				}
				outputString = outputString + ascii;
			}

			currentX += spaceNeeded;
		}

		return outputString;
	}

	/**
	 * Return the position of the first character that is not left of position 0
	 */
	public final int fitLength(String text, int currentX, int charPadding, int style)
	{
		byte[] charWidthTable = charWidths;

		int textLength;

		if ((textLength = text.length()) <= 0)
		{
			return 0;
		}

		// Walks the same positions as cropText and returns the x of the first kept character, 3 in
		// the cropText example; drawList adds it so the cropped string sits where it would in the
		// scrolled text. Empty text, or text wholly left of 0, gives 0.
		for (int idx = 0; idx < textLength; idx++)
		{
			char ascii = text.charAt(idx);

			int spaceNeeded = charWidthTable[ascii & 255] + charPadding;

			if (currentX >= 0)
			{
				return currentX;
			}

			currentX += spaceNeeded;
		}

		return 0;
	}

	public final String getCountryName(int index, boolean alternate)
	{
		// index is 1-based: it selects a line of string 69 (alternate) or 68 after wrapping at
		// screen width; indices past the last line give "".
		String lines[] = wrapText(alternate ? getString(69) : getString(68), screenWidth, 0);

		if (index - 1 < lines.length)
		{
			return lines[index - 1];
		}
		return "";
	}

	public final void setScreen(int newScreenId)
	{
		// screenReady stays false during setup and becomes true at the end, or just before the
		// loading-screen return.
		screenReady = false;
		screenId = newScreenId;

		// Cleanup resources
		logoImage = null;
		wrappedLines = null;
		contentImage = null;
		// Background and band art are dropped only when entering the game, so menu screens reuse
		// them without reloading.
		if (screenId == 11)
		{
			backgroundImage = null;
			tileImage = null;
		}
		promptImage = null;
		titleImage = null;
		clearKeys();

		// Two collections around a short sleep free memory before the next screen's images are
		// loaded.
		System.gc();

		try
		{
			Thread.sleep(100L);
		} catch (Exception ex)
		{
		}
		System.gc();

		// The game (11) and pause (19) screens keep frameCounter running, so switching between
		// them does not restart blinking and timing.
		if (screenId != 19 && screenId != 11)
		{
			frameCounter = 0;
		}
		loadStep = 0;
		// Every screen starts without soft key labels unless its branch below sets them.
		setLabels(-1, -1, -1, false);

		// pendingLoad is consumed here: the requested id waits in nextScreen, screen 7 shows only
		// the bar with label 8, and after a few frames updateFrame calls setScreen(nextScreen)
		// again with pendingLoad false.
		if (this.pendingLoad)
		{
			// Show the loading screen first, then switch to the requested screen
			tileImage = loadImage("P");
			pendingLoad = false;

			nextScreen = newScreenId;
			screenId = 7;
			setLabels(-1, -1, 8, true);

			screenReady = true;
			return;
		}

		// Header of the first table column on screens 62, 65 and 73.
		String idHeader = "ID";

		// Check if artwork needs (re)loading
		if (screenId == 2 || screenId == 56 || screenId == 8 || screenId == 9 || screenId == 55
			|| screenId == 69 || screenId == 13 || screenId == 14 || (screenId >= 36
				&& screenId <= 39) || screenId == 50 || screenId == 61 || screenId == 71
			|| screenId == 51 || screenId == 58 || screenId == 62 || screenId == 63
			|| screenId == 54 || screenId == 53 || screenId == 52 || screenId == 68
			|| screenId == 64 || screenId == 65 || screenId == 66 || screenId == 67
			|| screenId == 72 || screenId == 73 || screenId == 74 || screenId == 75)
		{
			// Artwork screens also forget the table data and the widest-label width; background
			// and band are loaded only when missing, while titleImage, dropped above, is reloaded
			// for every screen but 64.
			maxLabelWidth = -1;
			listEntries = null;

			if (backgroundImage == null)
			{
				backgroundImage = loadImage("BG");
			}
			if (tileImage == null)
			{
				tileImage = loadImage("P");
			}

			if (screenId != 64)
			{
				titleImage = loadImage("BGL");
			}

			System.gc();
		}
		if (screenId == 11)
		{ // Gameplay
			loadStep = 0;
			// A new GameScreen is built on every entry to screen 11; updateFrame then calls
			// loadStage for loadStep 0..9 before the first update.
			gameView = new GameScreen(this);

			// Levels are reread from gameState so purchases made on screen 63 reach the game.
			moneyValues[1] = gameState[41];
			moneyValues[0] = gameState[40];

			System.gc();
			// For most game types setup's fifth argument is true when the low three bits of
			// setting 123 exceed 4; types 4 and 6 pass unlockedNow. listCursor - 1 turns the
			// 1-based table row into an index.
			if (gameMode != 4 && gameMode != 6)
			{
				gameView.setup(gameMode, hillStats[selectedHill][0], hillStats[selectedHill][1],
						hillStats[selectedHill][2], (getSetting(123) & 7) > 4, listCursor - 1);
			} else
			{
				gameView.setup(gameMode, hillStats[selectedHill][0], hillStats[selectedHill][1],
						hillStats[selectedHill][2], unlockedNow, listCursor - 1);
			}
		} else if (screenId == 12)
		{
			// Screen 12 only redirects to 11.
			setScreen(11);
		} else if (screenId == 1)
		{
			// Screen 1 is the staged loader; it prepares the 10-character name buffer and sets
			// nameText to "", which loading step 4 appends to.
			nameChars = new char[10];
			nameText = "";
			nameCursor = 0;
			currentChar = 0;
			textRenderer = new TextRenderer(this);

			backgroundImage = loadImage("BG");
			titleImage = loadImage("BGL");
			promptImage = loadImage("BGP");

			if (titleImage != null)
			{
				headerHeight = titleImage.getHeight() + 5;
			} else
			{
				headerHeight = 20;
			}
		} else if (screenId == 3)
		{
			logoImage = loadImage("LC2P");

			// Without the logo image the splash is skipped.
			if (logoImage == null)
			{
				setScreen(4);
				return;
			}
		} else if (screenId == 4)
		{
			// Screen 4 loads the font and string table, so every getString call depends on passing
			// through here first.
			hasSoftKeys = false;
			frameCounter = 0;

			textRenderer = new TextRenderer(this);
			optionIds = new int[16];

			loadFontData();

			stringOffsets = new int[256];
			stringTable = openReader("T_EN");

			gameState[2] = 0;

			saveProgress();

			// Scans the raw bytes: each string's start is recorded, then the inner loop runs past
			// its terminating 0 byte to the next string.
			byte data[] = stringTable.data;
			int offset = 0;
			// Strings are zero-terminated, remember where each one starts
			for (int i = 0; i < 197; i++)
			{
				stringOffsets[i] = offset;
				while (data[offset++] != 0)
				{
				}
			}
			// The bar fits one line of text plus 2 pixels above and below.
			bottomBarHeight = lineHeight + 4;
			margin = 8;

			logoImage = loadImage("L1");
		} else if (screenId == 56)
		{
			// Name entry starts at stage 0 with choices 0 and 1 and the default name; nameEditing
			// makes the first up or down press clear it.
			editState[0] = 0;
			editState[1] = 0;
			editState[2] = 1;
			nameCursor = 0;
			nameEditing = true;

			nameText = getString(142);

			for (int idx = 0; idx < nameChars.length; idx++)
			{
				nameChars[idx] = ' ';
			}

			// At most 10 characters of the default name are copied; the remaining slots stay
			// blank.
			for (int idx = 0; idx < nameText.length(); idx++)
			{
				if (idx >= 0 && idx < 10)
				{
					nameChars[idx] = nameText.charAt(idx);
				}
			}
			setLabels(3, 5, -1, false);
		} else if (screenId == 6)
		{
			// musicMode defaults to 1 and is stored in gameState[3] on first use.
			if (gameState[3] == 0)
			{
				musicMode = 1;
				gameState[3] = musicMode;
			} else
			{
				musicMode = gameState[3];
			}

			String items[] =
					{ getString(1), getString(2) };
			optionIds[0] = 1;
			optionIds[1] = 2;

			menuReady = false;
			// Two options over the whole screen with the renderer's text four lines higher; the
			// choice sets soundOn and moves on to screen 1.
			initList(0, 0, screenWidth, screenHeight, items, 4, 0, 0, 4, 1, 0, 1);

			textRenderer.layout(getString(0), 0, -(lineHeight << 2), screenWidth, screenHeight, 16, 0, 1, 0);

			setLabels(3, -1, -1, false);

			gameView = new GameScreen(this);
		} else if (screenId == 5)
		{
			textRenderer = new TextRenderer(this);

			// Without the background image the splash is skipped; execution still continues here
			// after setScreen(8) returns.
			if (backgroundImage == null)
			{
				setScreen(8);
			}
			playMusic(0);
		} else if (screenId == 8)
		{
			playMusic(0);

			String items[] =
					{ getString(28), getString(9), getString(15), getString(16), getString(4) };

			// The ids are the screens the entries lead to, except 22, which opens the exit
			// confirmation. setSelected then turns a remembered id into a list position: returning
			// from screen 14 with selectedOption 14 selects entry 2.
			optionIds[0] = 51;
			optionIds[1] = 9;
			optionIds[2] = 14;
			optionIds[3] = 13;
			optionIds[4] = 22;

			textRenderer.layout(getString(34), 0, 0, screenWidth, screenHeight, 16, 0, 1, 0);

			// The widest label places the scroll arrows over the right-aligned entries (align 2).
			computeMaxWidth(items);
			setSelected(selectedOption);

			menuReady = false;
			initList(margin,
					headerHeight + lineHeight + (lineHeight >> 1),
					screenWidth - (margin << 1),
					screenHeight - (headerHeight + lineHeight + (lineHeight >> 1)) - bottomBarHeight
						- (bottomBarHeight >> 2), items, 4, 0, 0, 4, 2, selectedOption, 1);
			setLabels(3, 4, -1, false);
		} else if (screenId == 9 || screenId == 55 || screenId == 69)
		{
			// One entry always, plus a second outside demo mode.
			int itemCount = 0;
			itemCount++;

			if (!demoMode)
			{
				itemCount++;
			}
			String items[] = new String[itemCount];
			// The first label reflects soundOn and musicMode; the same expression rebuilds
			// it when option 6 toggles them.
			items[0] = (!soundOn) ? (getString(10) + " " + getString(14))
					: ((this.musicMode == 1) ? getString(11) : (getString(12)));

			optionIds[0] = 6;

			if (!demoMode)
			{
				items[1] = getString(119);
				optionIds[1] = 55;
			}
			setSelected(selectedOption);

			menuReady = false;
			initList(margin, headerHeight + bottomBarHeight, screenWidth - (margin << 1), screenHeight
				- headerHeight - (bottomBarHeight << 1), items, 4, 0, 0, 4, 2, 0, 1);

			setLabels(3, 5, -1, false);
		} else if (screenId == 13)
		{
			// Uses the standard MIDlet-Name and MIDlet-Version descriptor attributes; the
			// backslash-N pair is the line break marker wrapText understands.
			String newLine = "\\N";

			// Create about string
			String about = (midlet.getAppProperty("MIDlet-Name").toUpperCase()) + newLine
				+ (getString(126)) + " " + (midlet.getAppProperty("MIDlet-Version").toUpperCase())
				+ newLine + newLine;

			boolean tooWide = false;

			// Check if a line of the address text is too wide
			String lines[] = wrapText((getString(30)), screenWidth, 0);

			int i = 0;
			for (i = 0; i < lines.length; i++)
			{
				// wrapText keeps an unbreakable word whole, so a line still wider than the screen
				// means string 30 needs extra breaks; a break is then added after each '@'.
				if (measureText(lines[i], 0) > screenWidth)
				{
					tooWide = true;
				}
			}
			if (tooWide)
			{
				String credits = (getString(30));

				for (i = 0; i < credits.length(); i++)
				{
					if (credits.charAt(i) == '@')
					{
						// Break the line after '@'
						about += "@" + newLine;
					} else
					{
						about += credits.charAt(i);
					}
				}
			} else
			{
				about += (getString(30));
			}

			String vendorName = (midlet.getAppProperty("MIDlet-Vendor").toUpperCase());

			// Replace the vendor placeholder
			String from = "<V>";
			// Only the first "<V>" is replaced by the upper-cased MIDlet-Vendor attribute.
			i = about.indexOf(from);
			if (i != -1)
			{
				String replaced = about.substring(0, i) + vendorName;

				int rest = i + from.length();
				if (rest < about.length())
				{
					replaced += about.substring(rest);
				}
				about = replaced;
			}

			int y = headerHeight;
			// Screens under 160 pixels tall start the text 8 pixels from the top instead of below
			// the title art.
			if (screenHeight < 160)
			{
				y = 8;
			}
			setLabels(-1, 5, -1, false);
			textRenderer.layout(about, margin, y + (lineHeight << 1) - (lineHeight >> 2),
					screenWidth - (margin << 1), screenHeight - (y + (lineHeight << 1) + (lineHeight >> 1))
						- bottomBarHeight, 16, 0, 1, 0);
		} else if (screenId == 14)
		{
			int itemCount = 4;
			String items[] = new String[itemCount];
			items[0] = getString(35);
			optionIds[0] = 36;
			items[1] = getString(37);
			optionIds[1] = 37;
			items[2] = getString(184);
			optionIds[2] = 38;
			items[3] = getString(195);
			optionIds[3] = 39;

			setSelected(selectedOption);

			menuReady = false;
			initList(margin,
					headerHeight + lineHeight,
					screenWidth - (margin << 1),
					screenHeight - (headerHeight) - ((bottomBarHeight) << 1),
					items,
					4,
					0,
					0,
					4,
					2,
					selectedOption,
					1);

			setLabels(3, 5, -1, false);
		} else if (screenId >= 36 && screenId <= 39)
		{
			setLabels(-1, 5, -1, false);
			String details = getString(36);
			if (screenId == 37)
			{
				details = getString(38);
			} else if (screenId == 38)
			{
				String built = getString(185);

				built += "\\N\\N";
				String part = getString(187);

				// Cut out the text between '*' and '+'
				int star = part.indexOf('*');
				int plus = part.indexOf('+');

				// Removes both markers and everything between them, so both must be present with
				// '*' first. Example: "ab*cd+ef" becomes "abef".
				part = part.substring(0, star) + part.substring(
					plus + 1,
					part.length());
				built += part + "\\N\\N";
				built += getString(188);
				built += "\\N\\N";
				details = built;
			} else if (screenId == 39)
			{
				details = getString(196);
			}
			int y = headerHeight;
			if (screenHeight < 160)
			{
				y = 8;
			}
			textRenderer.layout(details, margin, y + (lineHeight << 1), screenWidth - (margin << 1),
					screenHeight - (y + (lineHeight << 1) + (lineHeight >> 1)) - bottomBarHeight, 16, 0, 1, 0);
		} else if (screenId == 15)
		{
			setLabels(-1, 5, -1, false);
			textRenderer.layout(getString(31),
					(screenWidth / 10),
					headerHeight + bottomBarHeight,
					screenWidth - (screenWidth / 5),
					screenHeight - (headerHeight) - ((bottomBarHeight) << 1),
					16,
					0,
					1,
					0);
		} else if (screenId == 77)
		{
			String source = getString(181);

			// Cut out the text between '*' and '#'
			int star = source.indexOf('*');
			int hash = source.indexOf('#');
			// Same removal as on screen 38, with '#' closing the cut.
			String text = source.substring(0, star) + source.substring(
				hash + 1,
				source.length());
			textRenderer
					.layout(text, margin, bottomBarHeight, screenWidth - (margin << 1),
							screenHeight - (bottomBarHeight << 1), 16, 0, 1, 0);
			pendingText = text;
			// The right label is string 5 when backScreen is 8 and string 4 otherwise;
			// updateFrame uses the same test to pick the next screen.
			setLabels(-1, ((backScreen == 8) ? (5) : (4)), -1, false);

			stopMusic();
		} else if (screenId == 76)
		{
			stopMusic();

			// Screen 76 ends the application from updateFrame once its frame delay has passed.
			logoImage = loadImage("LC2P");
			int logoHeight = (logoImage == null) ? 0 : logoImage.getHeight();
			textRenderer
					.layout("c 2009 EXAMPLE STUDIO, INC\\NWWW.STUDIO.EXAMPLE", 1, logoHeight + 1,
							screenWidth - 2, screenHeight
						- logoHeight - bottomBarHeight - 2, 8, 0, 1, 0);
			hasSoftKeys = false;
		} else if (screenId == 51)
		{
			playMusic(0);

			// In demo mode the middle entry is dropped, so the last entry, option 59, is written
			// at itemCount - 1 in both cases.
			int itemCount = 3;
			if (demoMode)
			{
				itemCount--;
			}
			String items[] = new String[itemCount];
			items[0] = getString(22);
			optionIds[0] = 60;

			if (!demoMode)
			{
				items[1] = getString(23);
				optionIds[1] = 61;
			}
			items[itemCount - 1] = getString(20);
			optionIds[itemCount - 1] = 59;

			computeMaxWidth(items);

			setSelected(selectedOption);
			menuReady = false;
			initList(margin >> 1,
					headerHeight + lineHeight + (lineHeight >> 1),
					screenWidth - margin - (margin >> 1),
					screenHeight - (headerHeight) - (bottomBarHeight) - (lineHeight << 1),
					items,
					4,
					0,
					0,
					4,
					2,
					selectedOption,
					1);
			setLabels(3, 5, -1, false);
		} else if (screenId == 61)
		{
			playMusic(0);

			String items[] =
					{ getString(72), getString(73) };
			optionIds[0] = 65;
			optionIds[1] = 63;
			computeMaxWidth(items);

			setSelected(selectedOption);

			menuReady = false;
			initList(margin >> 1,
					headerHeight + lineHeight,
					screenWidth - margin - (margin >> 1),
					screenHeight - (headerHeight) - ((bottomBarHeight) << 1),
					items,
					4,
					0,
					0,
					4,
					2,
					selectedOption,
					1);

			setLabels(3, 5, -1, false);
		} else if (screenId == 65 || screenId == 73)
		{
			selectedIndex = 0;

			String labels[] =
					{ getString(143) };
			initList(margin >> 1,
					lineHeight + (lineHeight >> 1) + 2,
					screenWidth - margin,
					lineHeight,
					labels,
					4,
					0,
					0,
					0,
					1,
					0,
					0);

			// Screen 65 starts at the saved round gameState[69], screen 73 at gameState[121]; + 1
			// skips the header row.
			listCursor = ((screenId == 65 ? (gameState[69]) : (gameState[121])) + 1);
			// Two columns, row numbers and hill names, with the header in row 0; screen 73 gets
			// only the header.
			listEntries = new String[2][(screenId == 65 ? (cupHills.length) : 0) + 1];

			// Header row
			int i = 0;

			listEntries[0][i] = idHeader;
			listEntries[1][i] = getString(144);

			for (i = 1; i < listEntries[0].length; i++)
			{
				listEntries[0][i] = ("" + i);
				listEntries[1][i] = hillNames[(screenId == 65) ? (cupHills[i - 1])
						: (0)];

				// Shorten long names to 15 characters
				if (listEntries[1][i].length() > 15)
				{
					// Names longer than 15 characters keep their first 15 plus a dot.
					String fullName = listEntries[1][i];
					listEntries[1][i] = "";
					for (int j = 0; j < 15; j++)
					{
						listEntries[1][i] += fullName.charAt(j);
					}
					listEntries[1][i] += ".";
				}
			}
			resetList();
			// Scrolls the table so the cursor row is the first row below the header.
			if (listCursor > 1)
			{
				listState[2] = (listCursor - 1);
			} else
			{
				listState[2] = 0;
			}
			setLabels(3, 5, -1, false);
		} else if (screenId == 66)
		{
			String items[] =
					{ getString(21), getString(73), getString(106) };
			optionIds[0] = 65;
			optionIds[1] = 63;
			optionIds[2] = 51;
			computeMaxWidth(items);

			setSelected(selectedOption);

			menuReady = false;
			initList(margin,
					headerHeight + lineHeight,
					screenWidth - (margin << 1),
					screenHeight - headerHeight - (bottomBarHeight << 1),
					items,
					4,
					0,
					0,
					4,
					2,
					selectedOption,
					1);

			setLabels(3, 5, -1, false);
		} else if (screenId == 67 || screenId == 74)
		{
			if (screenId == 67)
			{
				// Screen 67 shows the current round's hill; screen 74 keeps the selectedIndex it
				// was given.
				selectedIndex = cupHills[gameState[69]];
				unlockedNow = cupUnlocked[gameState[69]];
			}
			selectedHill = selectedIndex;

			String labels[] =
					{ hillNames[selectedIndex] };

			String info = "";
			// Detail text: K-point and record with an M suffix, the country from getCountryName, a
			// blank line, then the hill's description at string 39 + index.
			info += (getString(65) + " " + hillStats[selectedIndex][0] + " M" + "\\N");
			info += (getString(66) + " " + hillStats[selectedIndex][1] + " M" + "\\N");
			info += (getString(67) + " " + (getCountryName((hillStats[selectedIndex][3]), false))
				+ "\\N" + "\\N");
			info += (getString(39 + selectedIndex));
			textRenderer.layout(info, margin, (lineHeight << 2) + (lineHeight >> 1)
				+ (lineHeight >> 2) + 2, screenWidth - (margin << 1), screenHeight - (bottomBarHeight)
				- ((lineHeight << 2)) - (lineHeight >> 1) - (lineHeight >> 1) - 5, 16, 0, 1, 0);

			initList(margin >> 1,
					lineHeight + (lineHeight >> 1) + 2,
					screenWidth - margin,
					lineHeight,
					labels,
					4,
					0,
					0,
					0,
					1,
					0,
					0);
			setLabels(3, 5, -1, false);
		} else if (screenId == 64)
		{
			selectedIndex = 0;
			String labels[] =
					{ getString(143) };
			initList(margin >> 1,
					lineHeight + (lineHeight >> 1) + 2,
					screenWidth - margin,
					lineHeight,
					labels,
					4,
					0,
					0,
					0,
					1,
					0,
					0);

			playMusic(0);

			for (int i = 0; i < scores.length; i++)
			{
				// Screen 64 ends a round: scores and money are stored, the round's hill becomes
				// unlocked and the round counter advances before saving.
				gameState[i + 70] = scores[i];
			}
			gameState[43] = moneyValues[3];
			gameState[42] = moneyValues[2];

			// Mark the hill of this round as unlocked
			short hill = cupHills[gameState[69]];
			if ((unlockMask & (1 << hill)) == 0)
			{
				// Adds the bit only when it is missing, the same as a bitwise OR.
				unlockMask += (1 << hill);
			}
			gameState[46] = unlockMask;
			gameState[69] = gameState[69] + 1;

			saveProgress();

			// sortScores moves listCursor to the player's rank, and the table starts scrolled so
			// that row is just below the header.
			sortScores();
			resetList();

			if (listCursor > 1)
			{
				listState[2] = listCursor - 1;
			} else
			{
				listState[2] = 0;
			}
			setLabels(3, -1, -1, false);
		} else if (screenId == 68)
		{
			selectedIndex = 0;

			String[] labels =
					{ getString(146) };

			initList(margin >> 1,
					lineHeight + (lineHeight >> 1) + 2,
					screenWidth - margin,
					lineHeight, labels,
					4,
					0,
					0,
					0,
					1,
					0,
					0);

			contentImage = loadImage("MTRO1");

			// sortScores runs with screenId already 68, so its third column holds slot indices
			// instead of scores.
			sortScores();
			winnerRank = 0;
			// Reward the player for a top 3 place
			for (int i = 1; i < 4; i++)
			{
				// Example: a match at rank 2 adds 100000 - 25000 = 75000, rank 3 adds 50000; the
				// total is capped at 1000000.
				if (listEntries[1][i].compareTo(nameText) == 0)
				{
					moneyValues[2] += 100000 - (25000 * (i - 1));

					if (moneyValues[2] > 1000000)
					{
						moneyValues[2] = 1000000;
					}
					winnerRank = i;
				}
			}
			gameState[42] = moneyValues[2];
			// After the reward all scores and the round counter go back to 0 and are saved.
			for (int i = 0; i < scores.length; i++)
			{
				gameState[i + 70] = 0;
				scores[i] = 0;
			}
			gameState[69] = 0;
			saveProgress();

			setLabels(3, -1, -1, false);
		} else if (screenId == 62 || screenId == 72)
		{
			selectedIndex = 0;

			String labels[] =
					{ getString(71) };
			initList(margin >> 1,
					lineHeight + (lineHeight >> 1) + 2,
					screenWidth - margin,
					lineHeight,
					labels,
					4,
					0,
					0,
					0,
					1,
					0,
					0);

			listCursor = 1;
			// Three columns: number, name and a getCountryName nationality per jumper; screen 72
			// gets the header only.
			listEntries = new String[3][(screenId == 62 ? (jumperNames.length + 1) : (1))];

			// Header row
			int i = 0;
			listEntries[0][i] = idHeader;
			listEntries[1][i] = getString(113);
			listEntries[2][i] = getString(114);
			for (i = 1; i < listEntries[0].length; i++)
			{
				listEntries[0][i] = ("" + i);

				if (screenId == 62)
				{
					listEntries[1][i] = jumperNames[i - 1];
					listEntries[2][i] = "" + (getCountryName(
						(jumperStats[i - 1][1]),
						true));
				}
			}
			resetList();

			setLabels(3, 5, -1, false);
		} else if (screenId == 63)
		{
			// Image MJUM1..5 follows the choice saved on screen 56.
			contentImage = loadImage("MJUM1", "MJUM" + (gameState[61] + 1));

			loadImage("MJS");

			// Starts on the first track; on its first frame updateFrame moves selectedIndex above
			// baseLevel.
			pickingFirst = true;
			blinkPhase = 1;

			moneyValues[0] = gameState[40];
			moneyValues[1] = gameState[41];

			baseLevel = moneyValues[0];
		} else if (screenId == 58)
		{
			showHint = false;

			contentImage = loadImage("MLOCK");
			selectedIndex = 0;
			setSelected(selectedOption);

			// A horizontal selector over all hill names; updateFrame rebuilds the detail text when
			// it moves.
			initList(margin,
					lineHeight + (lineHeight >> 1) + 2,
					screenWidth - (margin << 1),
					lineHeight,
					hillNames,
					4,
					0,
					0,
					0,
					1,
					0,
					0);

			String info = "";
			info += (getString(65) + " " + hillStats[selectedIndex][0] + " M" + "\\N");
			info += (getString(66) + " " + hillStats[selectedIndex][1] + " M" + "\\N");
			info += (getString(67) + " " + (getCountryName((hillStats[selectedIndex][3]), false))
				+ "\\N" + "\\N");
			info += (getString(39 + selectedIndex));
			textRenderer.layout(info, margin, (lineHeight << 2) + (lineHeight >> 1)
				+ (lineHeight >> 2) + 2, screenWidth - (margin << 1), screenHeight - (bottomBarHeight)
				- ((lineHeight << 2)) - (lineHeight >> 1) - (lineHeight >> 1) - 5, 16, 0, 1, 0);

			// The left confirm label appears only for unlocked hills.
			if ((unlockMask & (1 << selectedIndex)) > 0)
			{
				setLabels(3, 5, -1, false);
			} else
			{
				setLabels(-1, 5, -1, false);
			}
		} else if (screenId == 19)
		{
			// Pause menu with resume (43), the music toggle (6) and quit (44), drawn over the
			// stopped game view.
			showHint = false;
			stopMusic();

			String items[] =
					{ getString(105), (!soundOn) ? (getString(10) + " " + getString(14))
							: ((musicMode == 1) ? getString(11) : (getString(12))), getString(107) };

			optionIds[0] = 43;
			optionIds[1] = 6;
			optionIds[2] = 44;

			setSelected(selectedOption);

			menuReady = false;
			initList(margin, 0, screenWidth - (margin << 1), screenHeight - (bottomBarHeight), items, 4, 0, 0,
					4, 1, 0, 1);
			setLabels(3, 5, -1, false);
		} else if (screenId == 22)
		{
			((MIDlet) host).notifyDestroyed();
		}
		screenReady = true;
	}

	/**
	 * Stop music
	 */
	private void stopMusic()
	{
		// Acts only when a track id is recorded, so further calls do nothing.
		if (currentMusicId != -1)
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
				musicPlayer = null;
			}
			currentMusicId = -1;
		}
	}

	/**
	 * Play track with given index
	 */
	public final void playMusic(int index)
	{
		// Asking for the current track returns early so it is not restarted; index -1 only stops
		// playback.
		if (index == currentMusicId && index != -1)
		{
			return;
		}
		stopMusic();
		// Starts a track only while soundOn is true and musicMode is 1; otherwise playback
		// just stops and currentMusicId stays -1.
		if (currentMusicId == -1 && musicMode == 1 && index != -1 && soundOn)
		{
			String trackName = "MMENU";
			if (index == 1)
			{
				trackName = "MWIN";
			}
			if (index == 2)
			{
				trackName = "MLOST";
			}
			if (index == 3)
			{
				trackName = "MINGAME";
			}
			try
			{
				// Resource MMENU for 0, MWIN for 1, MLOST for 2, MINGAME for 3; the raw bytes go
				// to the Nokia Sound class as type 1.
				LevelReader reader = openReader(trackName);
				musicPlayer = new Sound(reader.data, 1);
				// Menu and in-game music loop
				musicPlayer.play((index != 0 && index != 3) ? (1) : (0));
			} catch (Exception ex)
			{
			}

			// Recorded even when loading or playing threw, so a later call with the same index
			// returns early.
			currentMusicId = index;
		}
	}

	public final void handleBack()
	{
		clearKeys();
		// From a running game or the pause screen it opens the pause menu; anywhere else it only
		// restarts menu music.
		if ((screenId == 11 && loadStep >= 10) || screenId == 19)
		{
			stopMusic();

			setScreen(19);
			return;
		}
		playMusic(0);
	}

	public final void handlePause()
	{
		// Only the game screen stops its music on pause.
		if (screenId == 11)
		{
			stopMusic();
		}
	}

	public final void updateFrame()
	{
		// The counter stands still on the pause screen.
		if (screenId != 19)
		{
			frameCounter++;
		}

		if (screenId == 11)
		{
			if (gameView != null)
			{
				// One load stage per frame; meanwhile paintAll shows a bar of (loadStep + 1)
				// tenths.
				if (loadStep < 10)
				{
					// Load the game in steps
					gameView.loadStage(loadStep);
					loadStep++;
				} else
				{
					gameView.update();
				}
			}
			// The pause menu is not offered while the game view is in state 105.
			if (menuKey && loadStep >= 10 && gameView.state != 105)
			{
				menuKey = false;
				setScreen(19);
				return;
			}
		} else if (screenId == 19)
		{
			moveSelection();
			if (showHint)
			{
				// With the message up, confirming releases the game view and returns to the main
				// menu through the loading screen; the menu key just closes the message.
				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					pendingLoad = true;
					showHint = false;

					gameView.release();
					gameView = null;
					setScreen(8);
				}

				if (menuKey)
				{
					menuKey = false;
					showHint = false;
					setLabels(3, 5, -1, false);
				}
			} else if (!selectKey && !okKey && !actionKey)
			{
				// With no select key, the menu key resumes: screenId is set directly so the view
				// and counter are kept, and loadStep 10 skips loading.
				if (menuKey)
				{
					// Resume the game
					menuKey = false;
					hasSoftKeys = false;
					screenId = 11;
					loadStep = 10;

					// A view in state 105 is put through changeState(105) again on resume.
					if (gameView.state == 105)
					{
						gameView.changeState(105);
					}
					playMusic(3);
				}
			} else
			{
				actionKey = false;
				okKey = false;
				selectKey = false;

				switch (optionIds[selectedIndex])
				{
				// Toggle trace: off becomes on with musicMode 1 and track 3; on with musicMode 1
				// becomes off; the third branch applies to any other musicMode. The result is
				// saved and the entry relabelled in place.
				case 6:
				{
					if (!soundOn)
					{
						soundOn = true;
						musicMode = 1;
						playMusic(3);
					} else if (musicMode == 1)
					{
						stopMusic();
						musicMode = 1;
						soundOn = false;
					} else
					{
						soundOn = false;
						stopMusic();
						musicMode = 1;
						playMusic(3);
					}
					gameState[3] = musicMode;
					saveProgress();

					String soundLabel = !soundOn ? getString(10) + " " + getString(14)
							: ((musicMode == 1) ? getString(11) : getString(12));
					setOptionLabel(selectedIndex, soundLabel);
					break;
				}
				case 43:
					menuKey = false;
					hasSoftKeys = false;
					screenId = 11;
					playMusic(3);
					loadStep = 10;

					if (gameView.state == 105)
					{
						gameView.changeState(105);
					}
					break;

				case 44:
					showHint = true;
					setLabels(1, 2, -1, false);
					break;

				default:
					break;
				}
			}
		} else if (screenId != 16 && screenId != 17)
		{
			// Screens 16 and 17 get no per-frame handling.
			if (screenId == 1)
			{
				// Loading steps
				int delay = 2;
				// A step runs when frameCounter passes 2, that is every third frame; step 11
				// instead waits more than 60 frames. Steps run 0..12 and step 12 leaves for the
				// menu.
				if (loadStep == 11)
				{
					delay = 60;
				}
				if (frameCounter > delay)
				{
					frameCounter = 0;

					if (loadStep == 0)
					{
						demoMode = false;
						demoStep = 0;

						// Full version only if the unlock key is set in the descriptor
						try
						{
							String str = midlet.getAppProperty("C2M-Demo");
							// Full version only when the property equals a fixed value; if reading
							// throws, demoMode keeps the false set just above.
							demoMode = str == null || str.compareTo("YOUR_UNLOCK_KEY") != 0;
						} catch (Throwable e)
						{
						}

						selectedOption = 0;

						playerName = "A";
						for (int i = 1; i < 5; i++)
						{
							playerName += "_";
						}

						// gameState[0] is 0 only on a first start, which writes defaults;
						// otherwise the saved values are copied back into moneyValues, scores and
						// unlockMask.
						if (gameState[0] == 0)
						{
							// First start: default high scores and progress
							gameState[0] = 1;

							// Fills eight default entries in each of two tables through setScore.
							for (int i = 0; i < 2; i++)
							{
								setScore(10000, "MIKE ", i);
								setScore(9000, "ANNE ", i);
								setScore(8000, "TIM  ", i);
								setScore(7000, "TERRY", i);
								setScore(6000, "KATE ", i);
								setScore(5000, "PAUL ", i);
								setScore(4000, "PETER", i);
								setScore(3000, "LUCY ", i);
							}

							gameState[4] = 1;
							gameState[5] = 0;
							gameState[11] = 0;
							gameState[60] = 0;
							gameState[64] = 0;
							moneyValues[2] = 0;
							gameState[42] = 0;
							moneyValues[0] = 0;
							moneyValues[1] = 0;
							moneyValues[3] = 85;
							gameState[40] = moneyValues[0];
							gameState[41] = moneyValues[1];
							gameState[43] = moneyValues[3];

							// Both paths allocate 50 slots, matching gameState[70..119].
							scores = new int[50];
							for (int i = 0; i < scores.length; i++)
							{
								scores[i] = 0;
								gameState[i + 70] = 0;
							}

							gameState[69] = 0;
							gameState[46] = 0;
							unlockMask = 0;
						} else
						{
							moneyValues[2] = gameState[42];
							moneyValues[1] = gameState[41];
							moneyValues[0] = gameState[40];
							moneyValues[3] = gameState[43];

							scores = new int[50];
							for (int i = 0; i < scores.length; i++)
							{
								scores[i] = gameState[i + 70];
							}
							unlockMask = gameState[46];
						}

						saveProgress();
					}
					if (loadStep == 3)
					{
						LevelReader colorData = openReader("C");

						colors[0] = colorData.readInt();
						colors[1] = colorData.readInt();
						colors[2] = colorData.readInt();
						colors[3] = colorData.readInt();
						colors[4] = colorData.readInt();
						colors[5] = colorData.readInt();

						setLabels(-1, -1, -1, true);
						LevelReader hills = openReader("JI");

						// A short record count, then per hill a string and four shorts, stored
						// from the last index down.
						short hillCount = hills.readShort();

						hillNames = new String[hillCount];
						hillStats = new short[hillCount][4];
						for (int i = hillCount - 1; i >= 0; i--)
						{
							hillNames[i] = hills.readString();
							hillStats[i][0] = hills.readShort();
							hillStats[i][1] = hills.readShort();
							hillStats[i][2] = hills.readShort();
							hillStats[i][3] = hills.readShort();
						}

						LevelReader jumpers = openReader("PI");

						short jumperCount = jumpers.readShort();

						jumperNames = new String[jumperCount];
						jumperStats = new short[jumperCount][2];
						for (int i = 0; i < jumperCount; i++)
						{
							jumperNames[i] = jumpers.readString();
							jumperStats[i][0] = jumpers.readShort();
							jumperStats[i][1] = jumpers.readShort();
						}

						LevelReader cup = openReader("WCI");

						short cupCount = cup.readShort();
						cupHills = new short[cupCount];
						cupUnlocked = new boolean[cupCount];
						cupRanks = new short[cupCount];
						for (int i = 0; i < cupCount; i++)
						{
							cupHills[i] = cup.readShort();
							cupRanks[i] = cup.readShort();
							cupUnlocked[i] = (cup.readByte() == 1);
						}

						// A zero mask is rebuilt as every hill unlocked except the cup's hills.
						// Example: 5 hills and cupHills {1, 3} give 0b10101 = 21.
						if (unlockMask == 0)
						{
							// Unlock every hill except those listed in cupHills
							for (int i = 0; i < hillNames.length; i++)
							{
								unlockMask += (1 << i);
							}

							for (int i = 0; i < cupHills.length; i++)
							{
								if ((unlockMask & (1 << cupHills[i])) > 0)
								{
									unlockMask -= (1 << cupHills[i]);
								}
							}

							gameState[46] = unlockMask;
							saveProgress();
						}
					}
					if (loadStep == 4)
					{
						// gameState[60] is set once a name was confirmed on screen 56; until then
						// the default name fills nameChars.
						if (gameState[60] == 0)
						{
							nameText = (getString(142));

							int i;
							for (i = 0; i < nameText.length(); i++)
							{
								if (i >= 0 && i < 10)
								{
									nameChars[i] = nameText.charAt(i);
								}
							}

							// Pad remaining characters with spaces
							for (; i < 10; i++)
							{
								if (i >= 0 && i < 10)
								{
									nameChars[i] = ' ';
								}
							}
						} else
						{
							// Otherwise the saved characters gameState[50..59] are restored and
							// appended, blanks included, to nameText.
							for (int i = 0; i < 10; i++)
							{
								if (i >= 0 && i < 10)
								{
									nameChars[i] = (char) gameState[i + 50];
									nameText = nameText + "" + nameChars[i];
								}
							}
						}
					}
					if (loadStep == 12)
					{
						setScreen(8);
					}
					loadStep++;
				}
			} else if (screenId == 3)
			{
				// The logo screens advance after 80 frames.
				if (frameCounter > 80)
				{
					setScreen(4);
				}
			} else if (screenId == 4)
			{
				if (frameCounter > 80)
				{
					setScreen(6);
				}
			} else if (screenId == 56)
			{
				// Name entry
				if (editState[0] == 0)
				{
					if (leftKey || leftAltKey)
					{
						leftAltKey = false;
						leftKey = false;
						nameCursor--;
					}
					if (rightKey || rightAltKey)
					{
						rightAltKey = false;
						rightKey = false;
						nameCursor++;
					}
					if (nameCursor > 9)
					{
						nameCursor = 9;
					} else if (nameCursor < 0)
					{
						nameCursor = 0;
					}
					// Reads the slot under the cursor each frame and maps a blank to '@'.
					currentChar = nameChars[nameCursor];

					// '@' stands for a space
					if (' ' == currentChar)
					{
						currentChar = '@';
					}
					if (upKey || upAltKey)
					{
						upAltKey = false;
						upKey = false;

						if (nameEditing)
						{
							// First key press clears the default name
							nameEditing = false;

							for (int i = 0; i < nameChars.length; i++)
							{
								nameChars[i] = ' ';
							}
						} else
						{
							currentChar--;
						}
						// Example: up from '0' gives '/', which wraps to 'Z'; up from '@' (blank)
						// gives '?', which jumps to '9'.
						if (currentChar < '0')
						{
							currentChar = 'Z';
						}
						if (currentChar > '9'
							&& currentChar < '@')
						{
							currentChar = '9';
						}
					} else if (downKey || downAltKey)
					{
						downAltKey = false;
						downKey = false;

						if (nameEditing)
						{
							nameEditing = false;

							for (int i = 0; i < nameChars.length; i++)
							{
								nameChars[i] = ' ';
							}
						} else
						{
							currentChar++;
						}

						// Example: down from '9' gives ':', which jumps to '@' (blank); down from
						// 'Z' wraps to '0'.
						if (currentChar > 'Z')
						{
							currentChar = '0';
						}
						if (currentChar > '9'
							&& currentChar < '@')
						{
							currentChar = '@';
						}
					}
					// The edited character is written back every frame, '@' as a blank.
					if (currentChar != '@')
					{
						nameChars[nameCursor] = (char) currentChar;
					} else
					{
						nameChars[nameCursor] = ' ';
					}

					if (selectKey || okKey || actionKey)
					{
						actionKey = false;
						okKey = false;
						selectKey = false;

						editState[0] = 1;
						okKey = true;
					}
				} else if (editState[0] == 1)
				{
					if (leftKey || leftAltKey)
					{
						leftAltKey = false;
						leftKey = false;
						// Cycles 1..12 with wraparound.
						if (editState[2] > 1)
						{
							editState[2]--;
						} else
						{
							editState[2] = 12;
						}
					}
					if (rightKey || rightAltKey)
					{
						rightAltKey = false;
						rightKey = false;
						if (editState[2] < 12)
						{
							editState[2]++;
						} else
						{
							editState[2] = 1;
						}
					}
					if (selectKey || okKey || actionKey)
					{
						actionKey = false;
						okKey = false;
						selectKey = false;
						editState[0] = 2;
						okKey = true;
					}
				} else if (editState[0] == 2)
				{
					if (leftKey || leftAltKey)
					{
						leftAltKey = false;
						leftKey = false;
						// Cycles 0..4 with wraparound and reloads the matching image.
						if (editState[1] > 0)
						{
							editState[1]--;
						} else
						{
							editState[1] = 4;
						}
						contentImage = loadImage("MJUM1",
								"MJUM" + (editState[1] + 1));
					}
					if (rightKey || rightAltKey)
					{
						rightAltKey = false;
						rightKey = false;
						if (editState[1] < 4)
						{
							editState[1]++;
						} else
						{
							editState[1] = 0;
						}
						contentImage = loadImage("MJUM1",
								"MJUM" + (editState[1] + 1));
					}
					if (selectKey || okKey || actionKey)
					{
						actionKey = false;
						okKey = false;
						selectKey = false;

						gameState[61] = editState[1];
						gameState[62] = editState[2];
						gameState[60] = 1;

						nameText = "";

						// Look for a non-space character
						int i;
						// Finds the first non-blank slot; i == 10 means the name is all blanks.
						for (i = 0; i < 10 && ' ' == nameChars[i]; i++)
						{
						}
						if (i != 10)
						{
							// All 10 slots are saved, but nameText keeps only non-blank
							// characters, so "A B" is stored with its gap and read as "AB".
							for (int j = 0; j < 10; j++)
							{
								gameState[j + 50] = nameChars[j];
								if (' ' != nameChars[j])
								{
									nameText = nameText + "" + nameChars[j];
								}
							}
						} else
						{
							// Empty name, use the default one
							nameText = (getString(142));

							// The default name is stored and padded with blanks (32) up to 10
							// slots.
							for (i = 0; i < nameText.length(); i++)
							{
								gameState[i + 50] = nameText.charAt(i);
							}
							for (; i < 10; i++)
							{
								gameState[i + 50] = 32;
							}
						}
						saveProgress();
						setScreen(61);
					}
				}
				if (menuKey)
				{
					// Leaving goes back to screen 51 with entry 61 preselected.
					pendingLoad = true;
					selectedOption = 61;
					setScreen(51);
				}
			} else if (screenId == 6)
			{
				moveSelection();
				textRenderer.update();

				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					switch (optionIds[selectedIndex])
					{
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
			} else if (screenId == 5)
			{
				// The splash leaves on a key or after 100 frames.
				if (actionKey || okKey || frameCounter > 100)
				{
					setScreen(8);
				}
			} else if (screenId == 7)
			{
				// Loading screen
				if (frameCounter > 4)
				{
					// pendingLoad was cleared when this screen was entered, so this call goes
					// straight to the target.
					setScreen(nextScreen);
				}
			} else if (screenId == 8)
			{
				moveSelection();

				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					switch (optionIds[selectedIndex])
					{
					// Most entries load their screen through the loading detour; 22 opens the exit
					// confirmation, whose first answer goes to 77 in demo mode or 76 otherwise and
					// whose second returns to 8.
					case 9:
						pendingLoad = true;
						setScreen(optionIds[selectedIndex]);
						break;

					case 13:
					case 14:
					case 37:
					case 50:
					case 51:
						pendingLoad = true;
						setScreen(optionIds[selectedIndex]);
						break;

					case 22:
						backScreen = 22;
						showOptions(getString(34), getString(1), getString(2), (demoMode) ? (77)
								: (76), screenId, false);
						break;

					case 57:
						pendingLoad = true;
						gameMode = 1;
						setScreen(11);
						break;

					default:
						break;
					}
				}

				if (menuKey)
				{
					menuKey = false;
					showOptions(getString(34), getString(1), getString(2), (demoMode) ? (77) : (76),
							screenId, false);
				}
			} else if (screenId == 55)
			{
				// Clear the progress
				actionKey = false;
				// Screen 55 is reached from the confirmation of option 55; it clears the saved
				// progress once, then becomes screen 9, whose list setScreen already built for 55.
				okKey = false;
				leftKey = false;
				gameState[40] = 0;
				moneyValues[0] = 0;
				gameState[41] = 0;
				moneyValues[1] = 0;
				gameState[42] = 0;
				moneyValues[2] = 0;
				gameState[43] = 85;
				moneyValues[3] = 85;

				gameState[60] = 0;
				gameState[64] = 0;

				gameState[69] = 0;
				for (int i = 0; i < scores.length; i++)
				{
					gameState[i + 70] = 0;
					scores[i] = 0;
				}
				gameState[47] = 0;

				gameState[48] = 0;
				saveProgress();
				screenId = 9;
			} else if (screenId == 69)
			{
				// Screen 69 shows the same list as 9 and simply becomes 9.
				screenId = 9;
			} else if (screenId == 9)
			{
				moveSelection();
				// Back to the main menu with entry 9 preselected.
				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = 9;
					setScreen(8);
				}

				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					switch (optionIds[selectedIndex])
					{
					case 6:
					{
						if (!soundOn)
						{
							soundOn = true;
							musicMode = 1;
							playMusic(0);
						} else if (musicMode == 1)
						{
							stopMusic();
							musicMode = 1;
							soundOn = false;
						} else
						{
							soundOn = false;
							stopMusic();
							musicMode = 1;
							playMusic(0);
						}
						gameState[3] = musicMode;
						saveProgress();

						String soundLabel = !soundOn ? getString(10) + " " + getString(14)
								: ((musicMode == 1) ? getString(11) : getString(12));
						setOptionLabel(selectedIndex, soundLabel);
						break;
					}
					// The first answer goes to screen 55, which clears progress; the second
					// returns to 9.
					case 55:
						showOptions(
								getString(120),
								getString(1),
								getString(2),
								55,
								screenId,
								false);
						break;

					default:
						break;
					}
				}
			} else if (screenId == 13)
			{
				textRenderer.update();
				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;
					// The font is reloaded before leaving the about screen.
					loadFontData();
					setScreen(8);
				}
			} else if (screenId == 14)
			{
				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					pendingLoad = true;
					setScreen(optionIds[selectedIndex]);
				}
				moveSelection();

				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;
					setScreen(8);
				}
			} else if (screenId >= 36 && screenId <= 39)
			{
				textRenderer.update();

				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;
					setScreen(14);
				}
			} else if (screenId == 15)
			{
				textRenderer.update();
				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;
					setScreen(8);
				}
			} else if (screenId == 77)
			{
				textRenderer.update();
				// Without backScreen 8 the screen also leaves by itself after 140 frames, to 76;
				// with 8 only the menu key leaves, back to 8.
				if (menuKey || (backScreen != 8 && frameCounter > 140))
				{
					selectedOption = 78;
					pendingLoad = true;
					setScreen((backScreen == 8) ? (8) : (76));
				}
			} else if (screenId == 76)
			{
				textRenderer.update();
				moveSelection();
				// Works out to more than 70 frames in the full version and more than 80 in demo
				// mode before the application ends.
				if ((!demoMode || frameCounter > 80) && frameCounter > ((demoMode) ? (80) : (70)))
				{
					stopMusic();
					((MIDlet) host).notifyDestroyed();
				}
			} else if (screenId == 51)
			{
				moveSelection();
				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					// 59 and 60 open hill selection (58) with gameMode 2 or 3; 61 goes to name
					// entry only while no name is saved, otherwise to screen 61.
					switch (optionIds[selectedIndex])
					{
					case 57:
						pendingLoad = true;
						gameMode = 1;
						setScreen(11);
						break;

					case 59:
						pendingLoad = true;
						gameMode = 2;
						setScreen(58);
						break;

					case 60:
						pendingLoad = true;
						gameMode = 3;
						setScreen(58);
						break;

					case 61:
						pendingLoad = true;
						if (gameState[60] == 0)
						{
							setScreen(56);
							break;
						}
						setScreen(61);
						break;

					default:
						break;
					}
				}
				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;
					setScreen(8);
				}
			} else if (screenId == 61)
			{
				moveSelection();
				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					switch (optionIds[selectedIndex])
					{
					case 57:
						pendingLoad = true;
						gameMode = 1;
						setScreen(11);
						break;

					case 63:
					case 65:
						pendingLoad = true;
						setScreen(optionIds[selectedIndex]);
						break;

					default:
						break;
					}
				}
				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;
					setScreen(51);
				}
			} else if (screenId == 50 || screenId == 66)
			{
				moveSelection();
				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					pendingLoad = true;
					setScreen(optionIds[selectedIndex]);
				}

				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;
					setScreen(8);
				}
			} else if (screenId == 58)
			{
				int previousIndex = selectedIndex;
				// Any move closes the help message
				if (showHint && (leftAltKey || rightAltKey || leftKey || rightKey))
				{
					showHint = false;
				}

				moveSelection();
				// Detail text and labels are rebuilt only when the selection changed.
				if (selectedIndex != previousIndex)
				{
					String info = "";
					info += (getString(65) + " " + hillStats[selectedIndex][0] + " M" + "\\N");
					info += (getString(66) + " " + hillStats[selectedIndex][1] + " M" + "\\N");
					info += (getString(67) + " " + (getCountryName((hillStats[selectedIndex][3]), false))
						+ "\\N" + "\\N");
					info += (getString(39 + selectedIndex));
					textRenderer.layout(info);

					if ((unlockMask & (1 << selectedIndex)) > 0)
					{
						setLabels(3, 5, -1, false);
					} else
					{
						setLabels(-1, 5, -1, false);
					}
				}
				textRenderer.update();

				if (selectKey || okKey)
				{
					okKey = false;
					selectKey = false;

					// pendingLoad is set even when only the message is toggled; it stays set until
					// the next setScreen call, which then passes through the loading screen.
					pendingLoad = true;
					selectedHill = selectedIndex;

					if (showHint)
					{
						showHint = false;
					} else if ((unlockMask & (1 << selectedIndex)) > 0)
					{
						// Unlocked hills start the game directly, or the jumper table 62 first when
						// gameMode is 3.
						if (gameMode == 3)
						{
							setScreen(62);
						} else
						{
							setScreen(11);
						}
					} else
					{
						// Hill not unlocked yet
						showHint = true;
					}
				}

				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;
					setScreen(51);
				}
			} else if (screenId == 62 || screenId == 72)
			{
				moveSelection();
				// Down and up move listCursor within rows 1..last; the keys are consumed only
				// while the cursor stays inside the visible window, otherwise they stay set so
				// scrollList scrolls the table by one row.
				if (downKey || downAltKey)
				{
					if (listCursor < (listState[2] + listState[0]))
					{
						downAltKey = false;
						downKey = false;
					}

					if (listCursor < listEntries[0].length - 1)
					{
						listCursor++;
					}
				}
				if (upKey || upAltKey)
				{
					if (listCursor > listState[2] + 1)
					{
						upAltKey = false;
						upKey = false;
					}
					if (listCursor > 1)
					{
						listCursor--;
					}
				}
				scrollList();

				if (selectKey || okKey)
				{
					okKey = false;
					selectKey = false;

					pendingLoad = true;
					if (screenId == 62)
					{
						setScreen(11);
					}
				}

				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;

					if (screenId == 62)
					{
						setScreen(58);
					}
				}
			} else if (screenId == 64 || screenId == 65 || screenId == 73)
			{
				moveSelection();
				scrollList();

				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					// While rounds remain (gameState[69] below the round count) the next round
					// menu 66 follows, otherwise the final ranking 68.
					if (screenId == 64)
					{
						pendingLoad = true;
						if (gameState[69] < cupHills.length)
						{
							setScreen(66);
						} else
						{
							setScreen(68);
						}
					} else if (screenId == 65 || screenId == 73)
					{
						pendingLoad = true;
						if (screenId == 65)
						{
							setScreen(67);
						}
					}
				}
				if ((screenId == 65 || screenId == 73) && menuKey)
				{
					menuKey = false;
					pendingLoad = true;
					if (screenId == 65)
					{
						setScreen(61);
					}
				}
			} else if (screenId == 68 || screenId == 75)
			{
				moveSelection();
				if (selectKey || okKey || actionKey)
				{
					actionKey = false;
					okKey = false;
					selectKey = false;

					pendingLoad = true;
					setScreen(51);
				}
			} else if (screenId == 67 || screenId == 74)
			{
				textRenderer.update();

				moveSelection();

				if (selectKey || okKey)
				{
					okKey = false;
					selectKey = false;

					pendingLoad = true;

					// Only screen 67 switches gameMode to 4; 74 starts the game with the current
					// one.
					if (screenId == 67)
					{
						gameMode = 4;
					}
					setScreen(11);
				}
				if (menuKey)
				{
					pendingLoad = true;
					selectedOption = screenId;
					if (screenId == 67)
					{
						setScreen(65);
					}
				}
			} else if (screenId == 63)
			{
				if ((frameCounter & 3) == 1)
				{
					blinkPhase++;

					if (blinkPhase > 5)
					{
						blinkPhase = 1;
					}
				}
				boolean resetCursor = false;
				// Up selects the first track, down the second; switching sets resetCursor so the
				// pick moves to one above that track's level.
				if (upAltKey || upKey)
				{
					upKey = false;
					upAltKey = false;

					if (!pickingFirst)
					{
						pickingFirst = true;
						resetCursor = true;
					}
				}

				if (downAltKey || downKey)
				{
					downKey = false;
					downAltKey = false;
					if (pickingFirst)
					{
						pickingFirst = false;
						resetCursor = true;
					}
				}
				if (leftAltKey || leftKey)
				{
					leftKey = false;
					leftAltKey = false;
					// Left stops one above the current level, right stops at level 3.
					if (selectedIndex > baseLevel + 1)
					{
						selectedIndex--;
					}
				}
				if (rightAltKey || rightKey)
				{
					rightKey = false;
					rightAltKey = false;
					if (selectedIndex < 3)
					{
						selectedIndex++;
					}
				}
				// Menu, action or ok leave for screen 61; only select buys.
				if (menuKey || actionKey || okKey)
				{
					okKey = false;
					actionKey = false;
					menuKey = false;

					pendingLoad = true;
					selectedOption = screenId;
					setScreen(61);
				}
				if (selectKey)
				{
					selectKey = false;
					// Buy the upgrade if there is enough money
					if (stepCost <= moneyValues[2]
						&& selectedIndex > baseLevel && selectedIndex <= 3)
					{
						// Example: first track at level 0, money 50000, level 1 shown at 40000:
						// money becomes 10000, level 1 is saved, and the pick moves to level 2,
						// priced 80000 from the next frame, so no buy label is shown.
						moneyValues[2] -= stepCost;

						if (pickingFirst)
						{
							moneyValues[0] = selectedIndex;
							gameState[40] = moneyValues[0];
						} else
						{
							moneyValues[1] = selectedIndex;
							gameState[41] = moneyValues[1];
						}
						gameState[42] = moneyValues[2];
						saveProgress();
						resetCursor = true;
					}
				}

				// Prices per level of the first track; the index is the level.
				int[] firstCosts = {
						0,
						40000,
						80000,
						120000 };
				// Prices per level of the second track.
				int[] secondCosts = {
						0,
						30000,
						60000,
						90000 };

				if (pickingFirst)
				{
					baseLevel = moneyValues[0];
					if (selectedIndex < firstCosts.length)
					{
						stepCost = firstCosts[selectedIndex];
					} else
					{
						selectedIndex = 0;
					}
				} else
				{
					baseLevel = moneyValues[1];
					if (selectedIndex < secondCosts.length)
					{
						stepCost = secondCosts[selectedIndex];
					} else
					{
						selectedIndex = 0;
					}
				}
				// The buy label (string 139) is offered only when the price fits the money and the
				// pick is above the current level.
				if (stepCost <= moneyValues[2]
					&& selectedIndex > baseLevel)
				{
					setLabels(139, 5, -1, false);
				} else
				{
					setLabels(-1, 5, -1, false);
				}
				if (resetCursor)
				{
					selectedIndex = baseLevel + 1;
				}
				// Keeps the pick above the current level.
				if (selectedIndex <= baseLevel)
				{
					selectedIndex = baseLevel + 1;
				}
			}
		}

		// Runs after the chain above whichever branch ran; the chosen option id becomes the next
		// screen through the loading detour.
		if (screenId == 30)
		{ // Confirmation screen
			moveSelection();
			if (selectKey || okKey || actionKey)
			{
				actionKey = false;
				okKey = false;
				selectKey = false;

				pendingLoad = true;
				setScreen(optionIds[selectedIndex]);
			}
		}
	}

	/**
	 * Sort the scores and build the high score table
	 */
	public final void sortScores()
	{
		// Pairs each score with its slot so the ranked order still knows whose score it is.
		int[][] sortedScores = new int[scores.length][2];
		for (int idx = 0; idx < scores.length; idx++)
		{
			sortedScores[idx][0] = scores[idx];
			sortedScores[idx][1] = idx;
		}
		int swap;

		// Bubble sort, highest score first
		for (int i = 0; i < sortedScores.length - 1; i++)
		{
			for (int j = 0; j < sortedScores.length - 1; j++)
			{
				// Swaps only on strictly greater, so equal scores keep their slot order.
				if (sortedScores[j + 1][0] > sortedScores[j][0])
				{
					swap = sortedScores[j + 1][0];
					sortedScores[j + 1][0] = sortedScores[j][0];
					sortedScores[j][0] = swap;

					swap = sortedScores[j + 1][1];
					sortedScores[j + 1][1] = sortedScores[j][1];
					sortedScores[j][1] = swap;
				}
			}
		}

		// Row 0 is the header and row r holds rank r.
		listEntries = new String[3][sortedScores.length + 1];
		listEntries[0][0] = "ID";
		listEntries[1][0] = getString(113);
		listEntries[2][0] = getString(117);

		for (int i = 1; i < listEntries[0].length; i++)
		{
			listEntries[0][i] = ("" + i);
			// Index 49 is the player
			if (sortedScores[i - 1][1] == 49)
			{
				// The player's row shows nameText and becomes listCursor so the table highlights
				// it; every other slot i shows jumperNames[i], which therefore needs at least 49
				// entries.
				listEntries[1][i] = nameText;

				listCursor = i;
			} else
			{
				listEntries[1][i] = jumperNames[sortedScores[i - 1][1]];
			}
			// On screen 68 the third column holds the slot index instead of the score.
			if (screenId == 68)
			{
				listEntries[2][i] = ("" + sortedScores[i - 1][1]);
			} else
			{
				listEntries[2][i] = ("" + (sortedScores[i - 1][0]));
			}
		}
	}

	/**
	 * Draw the standard screen background with an optional title
	 */
	private void drawScreen(Graphics g, String titleText, boolean showTitleArt)
	{
		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(colors[0]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (backgroundImage != null)
		{
			// The background is aligned to the bottom edge.
			g.drawImage(backgroundImage, 0, screenHeight - backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		if (titleImage != null && showTitleArt)
		{
			g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1, 3, Graphics.LEFT | Graphics.TOP);
		}
		if (promptImage != null && showTitleArt)
		{
			// The prompt sits at the bottom right above the bar; on screens more than 20 pixels
			// wider than tall it moves left by a quarter of the width.
			g.drawImage(promptImage, (screenWidth - promptImage.getWidth())
				- ((screenWidth > screenHeight + 20) ? (screenWidth >> 2) : (0)), screenHeight
				- promptImage.getHeight() - bottomBarHeight, Graphics.LEFT | Graphics.TOP);
		}
		// Draw tile band
		if (screenId != 1)
		{
			if (tileImage != null)
			{
				g.setClip(0, 0, screenWidth, screenHeight);
				for (int x = 0; x < screenWidth; x += tileImage.getWidth())
				{
					g.drawImage(tileImage, x, (screenHeight - bottomBarHeight), Graphics.LEFT | Graphics.TOP);
				}
			} else
			{
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(colors[1]);
				g.fillRect(0, (screenHeight - bottomBarHeight), screenWidth, bottomBarHeight);
			}
		}
		// Title position, moved up on some screens and on short ones.
		int titleY = headerHeight;
		if (screenId == 53 || screenId == 52 || screenId == 54 || screenId == 63)
		{
			titleY = 10;
		}
		if ((screenId == 56 || screenId == 13 || screenId == 36 || screenId == 37
			|| screenId == 38 || screenId == 39) && screenHeight < 160)
		{
			titleY = 7;
		}
		if (titleText == "")
		{
			return;
		}

		// Right-aligned against the margin in style 4, which drawText turns into bold 20.
		drawText(g, titleText, screenWidth - margin - measureText(titleText, 0), titleY, 0, 4, 0, 0);
	}

	/**
	 * Draw a hatched or filled frame with a double border
	 */
	public final void drawFrame(Graphics g, int frameX, int frameY, int frameW, int frameH)
	{
		g.setColor(colors[4]);
		g.setClip(0, 0, screenWidth, screenHeight);

		int longSide = frameW;
		int shortSide = frameH;

		// The hatch length is the sum of both sides, enough for the diagonals to cross the whole
		// clipped rectangle.
		if (frameH > longSide)
		{
			longSide = frameH;
			shortSide = frameW;
		}
		g.setClip(frameX, frameY, frameW, frameH);
		if (screenId != 11 && screenId != 19)
		{
			// Diagonal hatching
			for (int i = 0; i < longSide + shortSide; i += 2)
			{
				// Each line runs from the top edge to the left edge at 45 degrees, 2 pixels apart,
				// clipped to the frame.
				g.drawLine(frameX + i, frameY, frameX, frameY + i);
			}
		} else
		{
			g.fillRect(frameX, frameY, frameW, frameH);
		}

		g.setColor(colors[3]);
		g.setClip(0, 0, screenWidth, screenHeight);

		// Two nested outlines form the double border.
		g.drawRect(frameX, frameY, frameW, frameH);
		g.drawRect(frameX + 1, frameY + 1, frameW - 2, frameH - 2);
	}

	public final void resetList()
	{
		listState[1] = 0;
		listState[2] = 0;

		listState[0] = 0;
		canScrollRight = false;
	}

	/**
	 * Scroll the table by columns and rows
	 */
	public final void scrollList()
	{
		// Only lower bounds are enforced here; drawTable clamps the row offset to the table and
		// sets canScrollRight, which gates the right move.
		if (leftKey || leftAltKey)
		{
			listState[1]--;
			leftAltKey = false;
			leftKey = false;
		}

		if ((rightKey || rightAltKey) && canScrollRight)
		{
			listState[1]++;
			rightAltKey = false;
			rightKey = false;
		}
		if (upKey || upAltKey)
		{
			listState[2]--;
			upAltKey = false;
			upKey = false;
		}

		if (downKey || downAltKey)
		{
			listState[2]++;
			downAltKey = false;
			downKey = false;
		}

		if (listState[1] < 0)
		{
			listState[1] = 0;
		}

		if (listState[2] < 0)
		{
			listState[2] = 0;
		}
	}

	/**
	 * Draw a table; entries[column][row], row 0 is the header
	 */
	public final void drawTable(Graphics g, String[][] entries, int x, int y, int width,
			int height, boolean border, boolean showArrows, int highlight, int displayMode)
	{
		g.setColor(colors[3]);
		// The second setColor decides the line colour.
		g.setColor(0x010101);

		g.setClip(0, 0, screenWidth, screenHeight);

		int columnWidth = 0;
		// Each cell wraps at three quarters of the screen width.
		int wrapWidth = screenWidth - (screenWidth >> 2);
		int padding = 2;
		if (displayMode == 1 || displayMode == 2)
		{
			padding = 3;
		}
		// Row height is one line plus padding, with one or two extra lines in display modes 1 and
		// 2.
		int rowH = lineHeight + (padding << 1);

		if (displayMode == 1)
		{
			rowH = lineHeight + (padding << 1) + lineHeight;
		}
		if (displayMode == 2)
		{
			rowH = lineHeight + (padding << 1) + (lineHeight << 1);
		}
		int totalWidth = 0;
		int maxRows = 0;

		g.setClip(0, 0, screenWidth, screenHeight);

		// '<' appears when columns are scrolled off to the left, '>' when the last draw found a
		// column that did not fit.
		if (listState[1] > 0)
		{
			drawText(g, "<", x - 2 - measureText("<", 0), y + (height >> 1) - (lineHeight >> 1),
					1, 0, 0, 0);
		}

		if (canScrollRight)
		{
			drawText(g, ">", x + 2 + width, y + (height >> 1) - (lineHeight >> 1), 1, 0, 0, 0);
		}

		for (int idx = 0; idx < entries.length; idx++)
		{
			if (maxRows < entries[idx].length)
			{
				maxRows = entries[idx].length;
			}
		}

		// Keeps the last page full. Example: 51 rows of 12 pixels in a 100-pixel box fit 8, so an
		// offset of 48 leaving 3 rows becomes 43; a table that fits entirely is never scrolled.
		if ((entries[0].length - listState[2]) < (height / rowH) && (maxRows * rowH) > height)
		{
			listState[2] = maxRows - height / rowH;
		} else if ((maxRows * rowH) < height)
		{
			listState[2] = 0;
		}
		// '{' and '}' mark rows hidden above and below.
		if (listState[2] > 0)
		{
			drawText(g, "{", (x + (width >> 1)) - (measureText("{", 0) >> 1), (y - 2
				- (lineHeight)), 1, 0, 0, 0);
		}

		if ((maxRows * rowH) > height && ((height / rowH) + listState[2]) < maxRows)
		{
			drawText(g, "}", (x + (width >> 1)) - (measureText("}", 0) >> 1), (y + 2 + height), 1,
					0, 0, 0);
		}

		// Measure the width of the columns that fit
		for (int col = listState[1]; col < entries.length; col++)
		{
			// Sums the widths of the columns that fit, from the first visible one, only to center
			// the table.
			for (int cell = 0; cell < entries[col].length; cell++)
			{
				if (entries[col][cell] != "")
				{
					String[] parts = wrapText(entries[col][cell], wrapWidth, 0);

					for (int line = 0; line < parts.length; line++)
					{
						if (parts[line] != "" && columnWidth < measureText(parts[line], 0))
						{
							columnWidth = measureText(parts[line], 0);
						}
					}
				}
			}
			int colWidth = columnWidth + (padding << 1);
			if (totalWidth + colWidth < width)
			{
				columnWidth = 0;
				totalWidth += colWidth;
			}
		}

		int startX = x + ((width - totalWidth) >> 1);

		int colWidth = 0;
		int maxWidth = 0;
		int offsetX = 0;

		// A table shorter than the box is centered vertically.
		if ((entries[0].length * rowH) < height)
		{
			y += (height - (entries[0].length - listState[2]) * rowH) >> 1;
		}
		// col runs one ahead, so col - 1 is the column being drawn.
		for (int col = listState[1] + 1; col < entries.length + 1; col++)
		{
			if (col > 0)
			{
				for (int row = 0; row < entries[col - 1].length; row++)
				{
					if (entries[col - 1][row] != "")
					{
						String[] parts = wrapText(entries[col - 1][row], wrapWidth, 0);
						for (int line = 0; line < parts.length; line++)
						{
							if (parts[line] != "")
							{
								int partWidth = measureText(parts[line], 0);
								if (maxWidth < partWidth)
								{
									maxWidth = partWidth;
								}
							}
						}
					}
				}
				colWidth = maxWidth + (padding << 1);
			}

			// The first column that would reach the box width ends drawing and is reported through
			// canScrollRight.
			if (offsetX + colWidth >= width)
			{
				// Column does not fit any more
				canScrollRight = true;
				break;
			}

			canScrollRight = false;
			g.setClip(0, 0, screenWidth, screenHeight);
			// Vertical lines
			if (maxRows * rowH < height)
			{
				// Vertical borders reach the last row, or the last whole row that fits in the box.
				g.drawLine(
						startX + (offsetX + colWidth),
						y,
						startX + (offsetX + colWidth),
						y + (maxRows - listState[2]) * rowH);

				g.drawLine(startX + offsetX, y, startX + offsetX, y + (maxRows - listState[2]) * rowH);
			} else
			{
				g.drawLine(startX + (offsetX + colWidth), y, startX + (offsetX + colWidth), y + height / rowH
					* rowH);
				g.drawLine(startX + offsetX, y, startX + offsetX, y + height / rowH * rowH);
			}

			if (col > 0)
			{
				for (int row = 0; row < entries[col - 1].length - listState[2]; row++)
				{
					// Only rows that fit completely are drawn; listState[0] records the last one,
					// which updateFrame uses on screens 62 and 72.
					if ((row + 1) * rowH < height + 1)
					{
						listState[0] = row;
						String[] parts = wrapText(entries[col - 1][row + listState[2]], wrapWidth, 0);

						boolean headerRow = false;

						// Header row stays on top
						if ((displayMode == 0 || displayMode == 1) && row == 0)
						{
							// When the rows are scrolled, slot 0 still shows the header.
							parts = wrapText(entries[col - 1][0], wrapWidth, 0);
							headerRow = true;
						}

						for (int line = 0; line < parts.length; line++)
						{
							// The row at highlight blinks bold every 4 frames.
							boolean blinking = row + listState[2] == highlight && highlight > -1
								&& (frameCounter & 7) > 3;
							if (displayMode != 1 && displayMode != 2)
							{
								int textMode;
								if (blinking)
								{
									textMode = 12;
								} else if (row + listState[2] != 0 && !headerRow)
								{
									textMode = 16;
								} else
								{
									textMode = 12;
								}
								drawText(g,
										parts[line],
										startX + offsetX + padding,
										rowH * row + padding + y + line * lineHeight,
										0,
										textMode,
										0,
										0);
							} else
							{
								// "label+value" cells: label left, value right aligned
								String s = "";
								int p;
								// Text before the first '+' is drawn left and text after it
								// right-aligned; a cell without '+' shows only the left part.
								for (p = 0; p < parts[line].length()
									&& parts[line].charAt(p) != '+'; p++)
								{
									s = s + parts[line].charAt(p);
								}
								int textMode;
								if (blinking)
								{
									textMode = 12;
								} else if ((row + listState[2] != 0 || displayMode == 2) && !headerRow)
								{
									textMode = 8;
								} else
								{
									textMode = 12;
								}
								drawText(g,
										s,
										startX + offsetX + padding,
										rowH * row + padding + y + line * (lineHeight + 1),
										0,
										textMode,
										0,
										0);

								s = "";
								p++;
								for (int r = p; r < parts[line].length(); r++)
								{
									s = s + parts[line].charAt(r);
								}

								if ((row + listState[2] != highlight || highlight <= -1
									|| (frameCounter & 7) <= 3) && (row != 0 || !headerRow))
								{
									textMode = 8;
								} else
								{
									textMode = 12;
								}
								drawText(g,
										s,
										startX + offsetX - padding + colWidth - measureText(s, 0),
										rowH * row + padding + y + line * (lineHeight + 1),
										0,
										textMode,
										0,
										0);
							}
						}
					}
				}
			}

			maxWidth = 0;
			offsetX += colWidth;
			colWidth = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Horizontal lines
		for (int idx = 0; idx < maxRows + 1 - listState[2]; idx++)
		{
			// Horizontal lines at each row boundary inside the box, spanning the drawn columns.
			if (maxRows - listState[2] != 0 && idx * rowH < height + 1)
			{
				g.drawLine(startX, y + idx * rowH, startX + offsetX, y + idx * rowH);
			}
		}
	}

	/**
	 * Draw a message box in the middle of the screen
	 */
	public final void drawMessage(Graphics g, String message)
	{
		// Outside the pause screen a further line, string 111, is added after a forced break.
		if (screenId != 19)
		{
			message = message + "\\N" + getString(111);
		}

		String[] lines = wrapText(message, screenWidth - (margin << 1), 0);
		// n lines take 2n + 1 line heights: a blank line above each text line and one below the
		// last. Example: 2 lines give a box 5 lines tall with text 1 and 3 lines below its top.
		int rows = lines.length + (lines.length + 1);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(colors[4]);
		g.fillRect(margin >> 1, (screenHeight - rows * lineHeight) >> 1, screenWidth - margin,
				rows * lineHeight);
		drawFrame(g, margin >> 1, (screenHeight - rows * lineHeight) >> 1, screenWidth
			- margin, rows * lineHeight);

		for (int line = 0; line < lines.length; line++)
		{
			drawText(g,
					lines[line],
					(screenWidth - measureText(lines[line], 0)) >> 1,
					((screenHeight - rows * lineHeight) >> 1)
						+ lineHeight
						+ lineHeight
						* (line << 1),
					0,
					8,
					1,
					0);
		}
	}

	public final void paintAll(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);

		if (screenId == 11)
		{
			// The loading bar grows by a tenth per stage, just above the soft key bar.
			if (loadStep < 10)
			{
				// Loading bar
				g.setColor(0x80);
				int progress = loadStep + 1;
				if (progress > 10)
				{
					progress = 10;
				}
				g.fillRect(0, screenHeight - 6 - bottomBarHeight, (screenWidth * progress) / 10, 6);
			} else
			{
				gameView.render(g);
				// String 17 is drawn bold at the bottom right over the game view.
				drawText(g,
						getString(17),
						screenWidth - 2 - measureText(getString(17), 0),
						screenHeight - lineHeight,
						0,
						12,
						0,
						0);
			}
		} else if (screenId == 19)
		{
			gameView.render(g);
			g.setColor(colors[4]);
			g.setClip(0, 0, screenWidth, screenHeight);
			// Box 6 lines tall, centered above the bar and inset a tenth of the width on each
			// side; drawList puts the pause options inside.
			g.fillRect(screenWidth / 10,
					(screenHeight - bottomBarHeight - 6 * lineHeight) >> 1,
					screenWidth - (screenWidth / 5),
					6 * lineHeight);

			drawFrame(g, screenWidth / 10,
					(screenHeight - bottomBarHeight - 6 * lineHeight) >> 1,
					screenWidth - (screenWidth / 5),
					6 * lineHeight);
			drawList(g);

			if (showHint)
			{
				drawMessage(g, getString(33));
			}
		} else if (screenId == 1)
		{
			g.setColor(0x0);
			g.fillRect(0, 0, screenWidth, screenHeight);

			drawScreen(g, "", true);

			// Loading bar
			g.setColor(0x80);
			int progress = loadStep + 1;
			if (progress > 12)
			{
				progress = 12;
			}

			// Same bar over 12 steps at the very bottom.
			g.fillRect(0, screenHeight - 6, (screenWidth * progress) / 12, 6);
		} else if (screenId == 4 || screenId == 3)
		{
			g.setColor(0xF8F8F7);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (logoImage != null)
			{
				g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1,
						(screenHeight - logoImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
			}
		} else if (screenId == 56)
		{
			int top;

			if (screenHeight < 160)
			{
				drawScreen(g, getString(125), false);
				top = 7 + lineHeight + (lineHeight >> 1);
			} else
			{
				drawScreen(g, getString(125), true);
				top = headerHeight + lineHeight + (lineHeight >> 1);
			}

			// Ten W's with spacing 1 size the name row for the widest letters; the box is the
			// widest of that, the heading and the bordered choice text.
			String widest = "WWWWWWWWWW";

			int boxWidth = measureText(getString(110), 0) > measureText(widest, 1) ? measureText(getString(110), 0)
					: measureText(widest, 1);
			boxWidth = measureText("< " + getString(124) + " >", 0) > boxWidth ? measureText("< "
				+ getString(124) + " >", 0) : boxWidth;

			int boxX = (screenWidth - boxWidth - (lineHeight << 1)) >> 1;
			int space = screenHeight - bottomBarHeight - top;
			int gap = (space - (lineHeight << 3)) >> 1;

			drawFrame(g, boxX, top + gap + 3, boxWidth + (lineHeight << 1),
					(lineHeight << 2) + lineHeight + (lineHeight >> 1) - 6);

			drawText(g,
					getString(110),
					boxX + ((boxWidth - measureText(getString(110), 0)) >> 1) + lineHeight,
					top + gap + lineHeight,
					0,
					8 + ((editState[0] == 0) ? 4 : 0),
					0,
					0);

			// Each slot is one W plus a pixel wide, so letters sit in fixed cells; blanks show as
			// '-'.
			for (int idx = 0; idx < 10; idx++)
			{
				String letter = "";
				// Spaces are shown as '-'
				if (' ' == nameChars[idx])
				{
					letter = letter + "-";
				} else
				{
					letter = letter + nameChars[idx];
				}
				drawText(g,
						letter,
						boxX + lineHeight + ((boxWidth - measureText(widest, 1)) >> 1)
							+ idx * (1 + measureText("W", 0)),
						top + gap + (lineHeight << 1) + lineHeight,
						0,
						8,
						0,
						0);
			}

			// Blinking cursor under the current character
			if (editState[0] == 0 && ((frameCounter & 7) > 3))
			{
				// The mark is centered under slot nameCursor using the same cell pitch.
				drawText(g,
						"{",
						boxX + lineHeight + ((boxWidth - measureText(widest, 1)) >> 1)
							+ (measureText("W", 0) >> 1)
							- (measureText("}", 0) >> 1)
							+ nameCursor * (1 + measureText("W", 0)),
						top + gap + (lineHeight << 2),
						0,
						8 + ((editState[0] == 0) ? 4 : 0),
						0,
						0);
			}
		} else if (screenId == 6)
		{
			g.setColor(0xD2D6FF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawList(g);
			textRenderer.paint(g);
		} else if (screenId == 5)
		{
			g.setColor(0x0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawScreen(g, "", true);
		} else if (screenId == 8)
		{
			drawScreen(g, getString(demoMode ? 176 : 19), true);

			drawList(g);
		} else if (screenId == 13 || screenId == 15)
		{
			int y = headerHeight;
			if (screenHeight < 160)
			{
				y = 8;
				drawScreen(g, getString(16), false);
			} else
			{
				drawScreen(g, getString(16), true);
			}

			// The frame hangs 5 pixels past both sides, so only its top and bottom borders show.
			drawFrame(g,
					-5,
					y + lineHeight + (lineHeight >> 1),
					screenWidth + 10,
					screenHeight - (y + lineHeight + lineHeight) - bottomBarHeight);
			textRenderer.paint(g);
		} else if (screenId == 14 || screenId == 50 || screenId == 51 || screenId == 61
			|| screenId == 66)
		{
			int id = 15;
			if (screenId == 50)
			{
				id = 29;
			} else if (screenId == 51)
			{
				id = 28;
			} else if (screenId == 61)
			{
				id = 23;
			} else if (screenId == 66)
			{
				id = -1;
			}

			// Screen 66 has no title.
			String s = (id == -1) ? ("") : (getString(id));

			drawScreen(g, s, true);
			drawList(g);
		} else if (screenId >= 36 && screenId <= 39)
		{
			int y = headerHeight;
			int id = 37;
			if (screenId == 36)
			{
				id = 35;
			} else if (screenId == 38)
			{
				id = 184;
			} else if (screenId == 39)
			{
				id = 195;
			}
			if (screenHeight < 160)
			{
				y = 8;
				drawScreen(g, getString(id), false);
			} else
			{
				drawScreen(g, getString(id), true);
			}
			drawFrame(g,
					-5,
					y + lineHeight + (lineHeight >> 1),
					screenWidth + 10,
					screenHeight - (y + lineHeight + lineHeight) - bottomBarHeight);
			textRenderer.paint(g);
		} else if (screenId == 76)
		{
			// The logo is centered horizontally, and vertically in the space above a height taken
			// from textRenderer.bounds[3].
			g.setColor(0xF8F8F7);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// Center the logo above the text
			if (logoImage != null)
			{
				g.drawImage(
						logoImage,
						(screenWidth - logoImage.getWidth()) >> 1,
						(((textRenderer.bounds[1] < textRenderer.lines.length) ? (textRenderer.bounds[3] - (textRenderer.gap >> 1))
								: (textRenderer.bounds[3]))
							- logoImage.getHeight()) >> 1,
						Graphics.LEFT | Graphics.TOP);
			}

			textRenderer.paint(g);
			// The list is drawn only while a right label exists.
			if (rightText != "")
			{
				drawList(g);
			}
		} else if (screenId == 58 || screenId == 67 || screenId == 74)
		{
			drawScreen(g, "", false);
			drawFrame(g, margin >> 1, lineHeight, screenWidth - margin, lineHeight << 1);
			drawList(g);
			drawFrame(g,
					margin >> 1,
					lineHeight << 2,
					screenWidth - margin,
					screenHeight - bottomBarHeight - (lineHeight << 2) - (lineHeight >> 1));
			// Lock icon for hills not unlocked
			if (contentImage != null && (unlockMask & (1 << selectedIndex)) == 0)
			{
				// The clip shows only the left half of contentImage.
				g.setClip(margin - (margin >> 2), (lineHeight << 2) + (margin >> 2),
						contentImage.getWidth() >> 1, contentImage.getHeight());
				g.drawImage(
						contentImage,
						margin - (margin >> 2)
							- (((unlockMask & (1 << selectedIndex)) > 0) ? (contentImage.getWidth() >> 1) : 0),
						(lineHeight << 2) + (margin >> 2),
						Graphics.LEFT | Graphics.TOP);
			}

			textRenderer.paint(g);

			if (showHint)
			{
				drawMessage(g, getString(159));
			}
		} else if (screenId == 62 || screenId == 64 || screenId == 65 || screenId == 72
			|| screenId == 73)
		{
			drawScreen(g, "", false);
			drawFrame(g, margin >> 1, lineHeight, screenWidth - margin, lineHeight << 1);
			drawList(g);
			drawFrame(g,
					margin >> 1,
					lineHeight << 2,
					screenWidth - margin,
					screenHeight - bottomBarHeight - (lineHeight << 2) - (lineHeight >> 1));
			// The table sits below the heading frame, with listCursor blinking.
			drawTable(g,
					listEntries,
					margin >> 1,
					(lineHeight << 2) + lineHeight + (lineHeight >> 1),
					screenWidth - margin,
					screenHeight
						- bottomBarHeight
						- (lineHeight << 2)
						- (lineHeight << 1)
						- lineHeight
						- (lineHeight >> 1),
					true,
					true,
					listCursor,
					0);
		} else if (screenId == 68 || screenId == 75)
		{
			drawScreen(g, "", false);
			drawFrame(g, margin >> 1, lineHeight, screenWidth - margin, lineHeight << 1);
			drawList(g);
			drawFrame(g,
					margin >> 1,
					lineHeight << 2,
					screenWidth - margin,
					screenHeight
						- bottomBarHeight
						- (lineHeight << 2)
						- (lineHeight >> 1));

			// For a rank-1 player the right half of contentImage is shown at the right of the
			// frame.
			if (contentImage != null && winnerRank == 1)
			{
				int imageX = screenWidth - margin - (margin >> 1) - (contentImage.getWidth() >> 1);
				g.setClip(imageX, (lineHeight << 2) + lineHeight, contentImage.getWidth() >> 1,
						contentImage.getHeight());

				g.drawImage(
						contentImage,
						imageX - (contentImage.getWidth() >> 1),
						(lineHeight << 2) + lineHeight,
						Graphics.LEFT | Graphics.TOP);
			}

			// The remaining height spaces the three top names a quarter of it apart.
			int spaceLeft = screenHeight - bottomBarHeight - (lineHeight << 2) - (lineHeight >> 1)
					- (lineHeight << 2) - 3 * lineHeight;
			for (int idx = 1; idx < 4; idx++)
			{
				String name;

				if (screenId == 68)
				{
					name = "" + idx + ". " + listEntries[1][idx];
				} else
				{
					// On screen 75 the second column holds country numbers for getCountryName.
					name = "" + idx + ". " + getCountryName(Integer.parseInt(listEntries[1][idx]), false);
				}

				drawText(g,
						name,
						margin,
						(lineHeight << 2) + (spaceLeft >> 2) * idx + lineHeight * (idx - 1),
						0,
						(idx == winnerRank) ? 20 : 16,
						0,
						0);
			}

			// Alternates style 0 and 4 (16 and 20 in drawText) every 4 frames, blinking between
			// regular and bold.
			drawText(g,
					getString(147),
					(screenWidth - measureText(getString(147), 0)) >> 1,
					screenHeight - bottomBarHeight - (lineHeight << 1) - lineHeight,
					0,
					((frameCounter & 7) > 3) ? 0 : 4,
					0,
					0);
		} else if (screenId == 63)
		{
			int y;

			// Under 140 pixels tall the title is left out.
			if (screenHeight < 140)
			{
				drawScreen(g, "", false);
				y = 4;
			} else
			{
				drawScreen(g, getString(73), false);
				y = 7 + lineHeight + (lineHeight >> 1);
			}

			g.setClip(0, 0, screenWidth, screenHeight);

			drawFrame(g,
					-5,
					y,
					screenWidth + 5 + 10,
					screenHeight - bottomBarHeight - y - (lineHeight >> 1));

			// Heading of the active track.
			String title = getString(pickingFirst ? 121 : 122);
			drawText(g,
					title,
					-5 + ((screenWidth + 5 - measureText(title, 0)) >> 1),
					y + (lineHeight >> 1) + 2,
					0,
					4,
					0,
					0);

			int firstWidth = measureText(getString(121), 0);
			int titleWidth = firstWidth < measureText(getString(122), 0) ? measureText(getString(122), 0) : firstWidth;
			// The down marker '}' shows on the left while the first track is active and the up
			// marker '{' on the right while the second is, matching the key that switches.
			drawText(g,
					"" + (pickingFirst ? "}" : ""),
					(screenWidth >> 1) - (titleWidth >> 1) - 11 - measureText("}", 0),
					y + (lineHeight >> 1) + 2,
					0,
					4,
					0,
					0);

			drawText(g,
					"" + (!pickingFirst ? "{" : ""),
					(screenWidth >> 1) + (titleWidth >> 1) + 10,
					y + (lineHeight >> 1) + 2,
					0,
					4,
					0,
					0);

			// h is the height left after the fixed lines; the blocks below sit at quarter
			// fractions of it.
			int h = screenHeight - y - (lineHeight << 1) - (lineHeight >> 1) - bottomBarHeight;

			h = h - lineHeight - ((lineHeight << 1) + lineHeight + lineHeight)
					- ((lineHeight << 1) + (lineHeight >> 1)) - (lineHeight << 1);

			String text = getString(138) + " : " + baseLevel;
			drawText(
					g,
					text,
					-5 + ((screenWidth + 5 - measureText(text, 0)) >> 1),
					y + (lineHeight << 1) + (h >> 2),
					0,
					8,
					0,
					0);

			// Level details only while a higher level exists.
			if (baseLevel < 3)
			{
				text = getString(134);
				drawText(
						g,
						text,
						-5 + ((screenWidth + 5 - measureText(text, 0)) >> 1),
						y + (lineHeight << 1) + (h >> 1) + lineHeight,
						0,
						8,
						0,
						0);

				text = getString(133) + " " + selectedIndex;

				// Blinking arrows appear only where left or right can still move the pick.
				if (selectedIndex > baseLevel + 1 && ((frameCounter & 7) > 3))
				{
					drawText(g,
							"<",
							-5 + ((screenWidth + 5 - measureText(text, 0)) >> 1) - 10
								- measureText("<", 0),
							y + (lineHeight << 1) + (h >> 1) + lineHeight + lineHeight
								+ (lineHeight >> 1) - 2,
							0,
							4,
							0,
							0);
				}
				if (selectedIndex < 3 && ((frameCounter & 7) > 3))
				{
					drawText(g,
							">",
							-5 + ((screenWidth + 5 - measureText(text, 0)) >> 1) + 10
								+ measureText(text, 0),
							y + (lineHeight << 1) + (h >> 1) + lineHeight + lineHeight
								+ (lineHeight >> 1) - 2,
							0,
							4,
							0,
							0);
				}
				drawText(g,
						text,
						-5 + ((screenWidth + 5 - measureText(text, 0)) >> 1),
						y + (lineHeight << 1) + (h >> 1) + lineHeight + lineHeight
							+ (lineHeight >> 1) - 2,
						0,
						4,
						0,
						0);

				text = getString(135) + " : $ " + stepCost;
				drawText(
						g,
						text,
						-5 + ((screenWidth + 5 - measureText(text, 0)) >> 1),
						y + (lineHeight << 1) + (h >> 1) + lineHeight + lineHeight + (lineHeight << 1)
							- 4,
						0,
						8,
						0,
						0);
			}

			// Money and counter lines go below, at three quarters of h.
			y = y + (lineHeight << 1) + lineHeight
					+ ((lineHeight << 1) + lineHeight + lineHeight) + (h * 3 >> 2);

			text = getString(136) + " :";
			drawText(
					g,
					text,
					-5 + ((screenWidth + 5 - measureText(text, 0)) >> 1),
					y,
					0,
					8,
					0,
					0);
			text = "$" + moneyValues[2];
			drawText(
					g,
					text,
					-5 + ((screenWidth + 5 - measureText(text, 0)) >> 1),
					y + lineHeight + (lineHeight >> 1) - 2,
					0,
					8,
					0,
					0);

			text = getString(141) + " : " + moneyValues[3];
			drawText(
					g,
					text,
					-5 + ((screenWidth + 5 - measureText(text, 0)) >> 1),
					y + (lineHeight << 1) + lineHeight + lineHeight / 3,
					0,
					8,
					0,
					0);
		}

		// Confirmation screens use the plain background; 77 draws the renderer's text, while 30
		// wraps pendingText on every frame.
		if (screenId == 30 || screenId == 77)
		{
			drawScreen(g, "", false);

			if (screenId == 77)
			{
				textRenderer.paint(g);
			} else
			{
				// Lines are two line heights apart and the last one's top is lineHeight + 4 above
				// mid-screen, just above the option list showOptions placed there.
				wrappedLines = wrapText(pendingText, screenWidth - (margin >> 1), 0);
				for (int r = 0; r < wrappedLines.length; r++)
				{
					drawText(g,
							wrappedLines[r],
							(screenWidth - measureText(wrappedLines[r], 0)) >> 1,
							((screenId == 30) ? (screenHeight >> 1)
									: (screenHeight - bottomBarHeight))
								- lineHeight
								- 4
								- (wrappedLines.length - 1)
								* (lineHeight << 1)
								+ (lineHeight << 1) * r,
							0,
							16,
							0,
							0);
				}

				drawList(g);
			}
		} else if (screenId == 9 || screenId == 55 || screenId == 69)
		{
			drawScreen(g, getString(9), true);
			drawList(g);
		} else if (screenId == 7)
		{
			// The loading screen draws nothing itself; its bar and label come from the soft key
			// code below.
			g.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
		}

		// Render softkeys (if any)
		if (hasSoftKeys)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			// With showBar the bar is filled and tiled here, since screens like 7 draw no band of
			// their own.
			if (showBar)
			{
				g.setColor(colors[1]);
				g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);

				g.setColor(colors[2]);

				g.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);

				if (tileImage != null)
				{
					for (int i = 0; i < screenWidth; i += tileImage.getWidth())
					{
						g.drawImage(tileImage, i, screenHeight - bottomBarHeight, Graphics.LEFT | Graphics.TOP);
					}
				}
			}

			// Labels are centered vertically in the bar.
			int y = (screenHeight - bottomBarHeight)
					+ ((bottomBarHeight - lineHeight) >> 1);
			if (leftText != "")
			{
				drawText(g, leftText, 4, y, 0, 20, 0, 0);
			}
			if (rightText != "")
			{
				// drawText adds screenWidth minus the text width to -4, so the text ends 4 pixels
				// from the right edge.
				drawText(g,
						rightText,
						-4,
						y,
						0,
						20,
						2,
						screenWidth - measureText(rightText, 0));
			}
			if (centerText != "")
			{
				drawText(g, centerText, (screenWidth - measureText(centerText, 0)) >> 1, y, 0,
						20, 0, 0);
			}
		}
	}

	/**
	 * Set up a selection list; mode 0 shows one entry with arrows, otherwise a vertical list
	 */
	public final void initList(int x, int y, int width, int height, String[] items, int rowSpacing,
			int charSpacing, int itemStyle, int selectedStyle, int align, int selected, int mode)
	{
		// Stores the box and items, then precomputes row count, start row and every label's width
		// and x for drawList and moveSelection.
		this.listX = x;
		listY = y;
		listWidth = width;
		listHeight = height;
		// Spacing 0 and normal style 0 are fixed here; rows are one line plus a 4-pixel gap.
		listCharSpacing = 0;
		normalStyle = 0;
		this.selectedStyle = selectedStyle;
		rowGap = 4;
		listItems = items;
		alignMode = align;
		listPositions = null;
		listWidths = null;
		listMode = mode;
		// Mode 0 shows one entry between arrows, so the box shrinks by the widths of "< " and "
		// >".
		if (listMode == 0)
		{
			// Leave room for the arrows
			listX += measureText("< ", listCharSpacing);
			listWidth = listWidth - measureText("< ", listCharSpacing) - measureText(" >", listCharSpacing);
		}
		itemHeight = lineHeight;
		rowHeight = itemHeight + rowGap;
		scrollTimer = 0;
		scrollSpeed = initialScrollSpeed;
		scrollPos = 0;
		idleCounter = 0;
		selectedIndex = selected;
		visibleRows = 0;
		scrollOffset = 0;
		listPositions = new int[listItems.length];
		listWidths = new int[listItems.length];
		// One item height above and below is kept for the arrows. Example: height 100, lineHeight
		// 10 and rowHeight 14 give (100 - 20) / 14 = 5 rows; with 6 items the +1 rule shows all 6,
		// since no arrow is needed then.
		visibleRows = listHeight - (itemHeight << 1);
		visibleRows /= rowHeight;
		visibleRows = visibleRows >= listItems.length ? listItems.length : visibleRows;
		if (visibleRows + 1 == listItems.length)
		{
			visibleRows = listItems.length;
		}
		// Centers the rows; adding rowGap leaves the last row's trailing gap out of the block
		// height.
		textY = listY + ((listHeight - visibleRows * rowHeight + rowGap) >> 1);
		if (listMode == 0)
		{
			textY = listY + ((listHeight - rowHeight) >> 1);
		}
		for (int i = 0; i < listItems.length; i++)
		{
			String s = listItems[i];
			int dotsWidth = measureText("...", listCharSpacing);
			listWidths[i] = measureText(s, listCharSpacing);
			// Positions come from the cropped label with "...", so alignment matches what drawList
			// shows for unselected rows.
			if (listWidths[i] >= listWidth)
			{
				s = cropText(s, 0, listCharSpacing, normalStyle, listWidth - dotsWidth) + "...";
			}
			if (alignMode == 1)
			{
				listPositions[i] = listX + ((listWidth - measureText(s, listCharSpacing)) >> 1);
			} else if (alignMode == 2)
			{
				listPositions[i] = listX + listWidth - measureText(s, listCharSpacing);
			} else
			{
				listPositions[i] = listX;
			}
		}
		if (selectedIndex >= listItems.length)
		{
			selectedIndex = 0;
		}
		// A first selection beyond the visible rows scrolls it to the top, clamped so the last
		// page is full. Example: 8 items, 5 rows, selection 6: offset 6, then 6 + 5 >= 8 gives 3,
		// showing items 3..7.
		if (selectedIndex >= visibleRows)
		{
			scrollOffset = selectedIndex;
			if (scrollOffset + visibleRows >= listItems.length)
			{
				scrollOffset = listItems.length - visibleRows;
			}
		}
	}

	/**
	 * Replace the label of a list entry
	 */
	private void setOptionLabel(int index, String label)
	{
		// Recomputes one entry's width and position with the same rules as initList.
		if (index > listItems.length)
		{
			return;
		}
		listItems[index] = label;
		int dotsWidth = measureText("...", listCharSpacing);
		listWidths[index] = measureText(label, listCharSpacing);
		if (listWidths[index] >= listWidth)
		{
			label = cropText(label, 0, listCharSpacing, normalStyle, listWidth - dotsWidth) + "...";
		}
		if (alignMode == 1)
		{
			listPositions[index] = listX + ((listWidth - measureText(label, listCharSpacing)) >> 1);
			return;
		}
		if (alignMode == 2)
		{
			listPositions[index] = listX + listWidth - measureText(label, listCharSpacing);
			return;
		}
		listPositions[index] = listX;
	}

	/**
	 * Move the list selection and scroll labels that are too wide
	 */
	public final void moveSelection()
	{
		// Left takes precedence over right; the index clamps at both ends with no wraparound, and
		// any move resets the marquee.
		if (listMode == 0)
		{
			if (!leftKey && !leftAltKey)
			{
				if (rightKey || rightAltKey)
				{
					rightKey = false;
					rightAltKey = false;
					selectedIndex++;
					idleCounter = 0;
					scrollPos = 0;
					scrollSpeed = initialScrollSpeed;
					if (selectedIndex >= listItems.length)
					{
						selectedIndex = listItems.length - 1;
					}
				}
			} else
			{
				leftKey = false;
				leftAltKey = false;
				selectedIndex--;
				idleCounter = 0;
				scrollPos = 0;
				scrollSpeed = initialScrollSpeed;
				if (selectedIndex < 0)
				{
					selectedIndex = 0;
				}
			}
		} else if (!upKey && !upAltKey)
		{
			// Down scrolls once the selection passes the last visible row; at the end selection
			// and offset clamp to the last page.
			if (downKey || downAltKey)
			{
				downKey = false;
				downAltKey = false;
				selectedIndex++;
				idleCounter = 0;
				scrollPos = 0;
				scrollSpeed = initialScrollSpeed;
				if (selectedIndex - scrollOffset >= visibleRows)
				{
					scrollOffset++;
				}
				if (selectedIndex >= listItems.length)
				{
					selectedIndex = listItems.length - 1;
					scrollOffset = listItems.length - visibleRows;
				}
				if (selectedIndex >= scrollOffset + visibleRows)
				{
					selectedIndex = scrollOffset + visibleRows - 1;
				}
			}
		} else
		{
			// Up scrolls once the selection passes the first visible row and clamps at 0.
			upKey = false;
			upAltKey = false;
			selectedIndex--;
			idleCounter = 0;
			scrollPos = 0;
			scrollSpeed = initialScrollSpeed;
			if (selectedIndex < scrollOffset)
			{
				scrollOffset--;
			}
			if (selectedIndex < 0)
			{
				selectedIndex = 0;
				scrollOffset = 0;
			}
			if (selectedIndex < scrollOffset)
			{
				selectedIndex = scrollOffset;
			}
		}
		// Scroll a too wide label back and forth after a delay
		if (listWidths[selectedIndex] > listWidth && idleCounter++ > scrollDelay)
		{
			// Example: a label 130 wide in a 100-wide box: after about 50 idle frames scrollPos
			// drops 2 per frame until it passes -30 at -32, then reverses, waits again and scrolls
			// back until it passes 0.
			scrollPos -= scrollSpeed;
			if (scrollSpeed > 0 && scrollPos < -(listWidths[selectedIndex] - listWidth)
				|| scrollSpeed < 0 && scrollPos > 0)
			{
				scrollSpeed = -scrollSpeed;
				idleCounter = 0;
			}
		}
	}

	/**
	 * Draw the selection list
	 */
	public final void drawList(Graphics g)
	{
		if (listMode == 0)
		{
			String s = listItems[selectedIndex];
			int shift = 0;
			// A selected label too wide for the box is drawn scrolled by scrollPos: cropText gives
			// the visible part and fitLength where it starts.
			if (listWidths[selectedIndex] > listWidth)
			{
				shift = fitLength(s, scrollPos, listCharSpacing, normalStyle);
				s = cropText(listItems[selectedIndex], scrollPos, listCharSpacing, normalStyle, listWidth);
			}
			drawText(g, s, listPositions[selectedIndex] + shift, textY, listCharSpacing, selectedStyle, 0, 0);
			// Arrows blink only toward entries that exist on that side.
			if ((frameCounter & 7) > 3 && selectedIndex != 0)
			{
				drawText(g, "<", listX - measureText("< ", listCharSpacing), textY, 0, normalStyle, 0, 0);
			}
			if ((frameCounter & 7) > 3 && listItems.length - 1 > selectedIndex)
			{
				drawText(g, ">", listX + listWidth + measureText(" ", listCharSpacing), textY, 0, normalStyle, 0, 0);
				return;
			}
		} else
		{
			for (int row = 0; row < visibleRows; row++)
			{
				// Rows run from scrollOffset, so scrollOffset + visibleRows must not exceed the
				// item count.
				int index = scrollOffset + row;
				int y = textY + row * rowHeight;
				String s = listItems[index];
				int shift = 0;
				if (listWidths[index] > listWidth)
				{
					if (index == selectedIndex)
					{
						shift = fitLength(s, scrollPos, listCharSpacing, normalStyle);
						s = cropText(listItems[index], scrollPos, listCharSpacing, normalStyle, listWidth);
					} else
					{
						// Unselected labels that are too wide are cut and end in "...".
						s = cropText(s, 0, listCharSpacing, normalStyle, listWidth
							- measureText("...", listCharSpacing)) + "...";
					}
				}
				if (index == selectedIndex)
				{
					drawText(g, s, listPositions[index] + shift, y, listCharSpacing, selectedStyle, 0, 0);
				} else
				{
					drawText(g, s, listPositions[index], y, listCharSpacing, normalStyle, 0, 0);
				}
			}
			if (scrollOffset > 0 && (frameCounter & 7) > 3)
			{
				// '{' above and '}' below blink when rows are hidden; with maxLabelWidth set they
				// are centered over the widest right-aligned label.
				if (maxLabelWidth == -1)
				{
					drawText(g, "{", listX + ((listWidth - measureText("{", listCharSpacing)) >> 1),
							textY - itemHeight, 0, normalStyle, 0, 0);
				} else
				{
					drawText(g, "{", listX + listWidth - (maxLabelWidth >> 1)
						- (measureText("{", listCharSpacing) >> 1), textY - itemHeight, 0, normalStyle, 0, 0);
				}
			}
			if (scrollOffset + visibleRows < listItems.length && (frameCounter & 7) > 3)
			{
				if (maxLabelWidth == -1)
				{
					drawText(g, "}", listX + ((listWidth - measureText("{", listCharSpacing)) >> 1),
							textY + visibleRows * rowHeight - rowGap, 0, normalStyle, 0, 0);
					return;
				}
				drawText(g, "}", listX + listWidth - (maxLabelWidth >> 1)
					- (measureText("{", listCharSpacing) >> 1), textY + visibleRows * rowHeight - rowGap, 0,
						normalStyle, 0, 0);
			}
		}
	}

	/**
	 * Remember the widest label (in pixels)
	 */
	private void computeMaxWidth(String items[])
	{
		// Keeps the pixel width of the widest label for drawList's arrow placement.
		int widest = 0;
		for (int idx = 0; idx < items.length; idx++)
		{
			if (widest < measureText(items[idx], 0))
			{
				widest = measureText(items[idx], 0);
			}
		}
		maxLabelWidth = widest;
	}

	/**
	 * Select the list entry that leads to the given option id
	 */
	private void setSelected(int option)
	{
		// Searches all 16 slots and falls back to 0 when the id is missing. Example: optionIds
		// {51, 9, 14, 13, 22} and option 14 give 2.
		for (int idx = 0; idx < optionIds.length; idx++)
		{
			if (optionIds[idx] == option)
			{
				selectedOption = idx;
				return;
			}
		}
		selectedOption = 0;
	}
}
