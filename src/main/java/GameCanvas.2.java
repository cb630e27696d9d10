import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Several fields are written to the "config" record by saveConfig and read back by loadConfig in a
 * fixed order, so a field's meaning must not change without updating both.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	int[] dataWords;
	byte[][] fileData = new byte[4][];
	byte[][] datData = new byte[4][];
	byte[] dataBuffer;
	int loadedId = -1;
	int loadedCount;
	int[] channelState = new int[4];
	Sound[] sounds;
	int currentSound;
	int storedScore;
	int lineCount;
	int bombCount;
	int actionDeadline;
	int animFrames2;
	boolean pausedFlag;
	int screenWidth;
	int screenHeight;
	boolean paused;
	boolean dirty;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;
	int boxX;
	int boxY;
	int boxWidth;
	int boxHeight;
	boolean boxActive;
	boolean running;
	boolean advancedMode;
	boolean keyRightFlag;
	boolean fireHeld;
	int selectedIndex;
	int stateFlags;
	int stateValue;
	byte ballState;
	byte ballDir;
	short ballY;
	int score;
	int stage;
	int extraValue;
	byte bonusMode;
	int tick;
	int frame;
	short entryCount;
	short heroY;
	short heroWidth;
	short activeCount;
	short heroFrame;
	int dataPos;
	static int[] keyState = new int[2];
	static int[] keyStatePrev = new int[2];
	static short[][] nodes = new short[200][2];
	static short[][] edges = new short[75][2];
	static short[][] activeObjects = new short[90][2];
	static short[] mapData = new short[380];
	short[] pointsRowC = {363, 361, 359, 359, 361, 363};
	int[] keySequence;
	int stageTimer;
	int keyIndex;
	String[] labels;
	int[][] cellData;
	int[] cellTypes;
	int[] cellFlags;
	int[] cellIds;
	int[][] starField;
	int animStep;
	int curRow;
	int lineHeight;
	boolean autoScroll;
	int loadPhase;
	boolean needsUpdate;
	boolean hasMap;
	int bombs;
	int viewHeight;
	int logoIndex;
	int colorBg;
	int colorFg;
	int fractionAccum;
	int gameSeed;
	int delay;
	ActorList actorList;
	int actorCount;
	int actorIndex;
	boolean menuActive;
	int actorSlot;
	static char lastChar;
	int scrollY;
	int keyValue;
	int repeatCount;
	long[] table = new long[256];
	int tableIndex = 0;
	Random random = new Random(System.currentTimeMillis());
	String buttonLabels[] = { "OK", "SELECT", "NEXT", "OPTIONS", "EXIT", "BACK", "PAUSE", "DONE", "CANCEL" };
	int buttonFocus = 0;
	int buttonCount = 0;
	int buttonWidth;
	int buttonHeight;
	ActorList buttonFont;
	static Image imgBF;
	static Image imgBC;
	static Graphics grBF;
	static Graphics grBC;
	int foreColorInactive;
	int foreColorActive;
	private AppMain midlet;
	static Graphics graphics;
	boolean holdUp = false;
	boolean holdDown = false;

	/**
	 * Sizes every button to fit the widest label. For a font height of 12 and a widest label of 40
	 * px, the width is 40 + 6 + 2 = 48 and the height is 12 + 3 + 2 = 17.
	 */
	private void computeButtonSize() {
		int maxWidth = 0;
		int maxHeight = buttonFont.getFontHeight();
		int n;

		// calculate the maximum size needed
		for (int i = 0; i < buttonLabels.length; i++) {
			if ((n = buttonFont.getTextWidth(buttonLabels[i], 0, buttonLabels[i].length())) > maxWidth) {
				maxWidth = n;
			}
		}

		buttonWidth = maxWidth + (maxHeight >> 1) + 2;
		buttonHeight = maxHeight + ((maxHeight + 3) >> 2) + 2;
	}
		
	
	/**
	 * Init all button layers
	 */
	final void initGame() throws Exception {
		buttonFont = new ActorList();
		buttonFont.reset();
		buttonFont.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		computeButtonSize();

		if (screenWidth - (buttonWidth << 1) < (buttonWidth >> 1)) {
			computeButtonSize();
		}

		foreColorInactive = 0xffffff;
		foreColorActive = 0;

		imgBF = Image.createImage(buttonWidth, buttonHeight);
		imgBC = Image.createImage(buttonWidth, buttonHeight);

		grBF = imgBF.getGraphics();
		grBC = imgBC.getGraphics();
		
	}

	final void releaseImages() {
		// Both ids are cleared first so drawButtons stops drawing these images before they are set
		// to null.
		setButtonImages(0, 0);
		imgBF = null;
		imgBC = null;
	}

	/**
	 * Draw a single button (for off-screen rendering)
	 */
	final void drawButton(Graphics g, int id) {
		// Static graphics is redirected to the off-screen image while the label is drawn, then
		// restored, so callers keep drawing to the screen.
		Graphics old = graphics;
		graphics = g;
		g.setClip(0, 0, buttonWidth, buttonHeight);
		
		g.setColor(foreColorInactive);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, buttonWidth, buttonHeight);
		for (int i = 0 ; i < buttonHeight ; i++) {
			// Brightness peaks at 130 on the middle row and falls toward the edges. buttonHeight
			// is at least 2, so the divisor is never zero. The blue channel is 120% of c, giving a
			// bluish grey.
			int c = 130 - (130 / (buttonHeight >> 1)) * (Math.abs((buttonHeight >> 1) - i));
			g.setColor(c, c, c * 120 / 100);
			g.drawLine(0, i, buttonWidth, i);
		}

		buttonFont.setColor(foreColorActive);
				
		setClipRect(0, 0, buttonWidth, buttonHeight);
		
		// The id must be a valid buttonLabels index. Id 0 means "no button" to setButtonImages, so
		// the "OK" label is never drawn as a button.
		buttonFont.drawString(buttonLabels[id & 0xffff], 0, buttonLabels[id & 0xffff].length(),
				buttonWidth >> 1, (buttonHeight >> 1) + 1, 5);

		graphics = old;

		// Clip fields are reset to the full screen, not to what they were before the call.
		setClipRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Set up the button captions. Press the left button to 
	 * activate the first (f), or the right for the second (c).
	 */
	final void setButtonImages(int f, int c) {
		buttonFocus = f;
		buttonCount = c;

		if (buttonFocus != 0 && imgBF != null) {
			drawButton(grBF, buttonFocus);
		}

		if (buttonCount != 0 && imgBC != null) {
			drawButton(grBC, buttonCount);
		}

		markDirty();
	}

	/**
	 * Checks which button to draw
	 */
	final void drawButtons(boolean driveState) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (buttonFocus != 0) {
			graphics.drawImage(imgBF, 0, screenHeight - 1, 
							Graphics.BOTTOM | Graphics.LEFT);
		}

		if (buttonCount != 0) {
			graphics.drawImage(imgBC, screenWidth - 1, 
								screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	/**
	 * Convert from the hardware keys to the soft key equivalent.
	 */
	final int resolveSoftKey(final int keyCode) {

		// Key codes -6 and -7 are the left and right soft keys. They return the shown label id
		// instead of the raw key code, but only when that button is active.
		if (keyCode == -6 && buttonFocus != 0) {
			return buttonFocus;
		}

		if (keyCode == -7 && buttonCount != 0) {
			return buttonCount;
		}

		return keyCode;
	}

	
	////////////////////////////////////////////////
	//
	// Misc. 
	//
	////////////////////////////////////////////////

	final void repaintNow() {
		// holdUp is true only while serviceRepaints blocks for the synchronous paint.
		holdUp = true;
		repaint();
		serviceRepaints();
		holdUp = false;
		holdDown = true;
	}

	final void saveConfig() {
        final int[] temp = new int[channelState.length + 10];
        int i = 0;

        // Record layout: version 1, the four channelState entries, then nine values as 14
        // big-endian ints (56 bytes). loadConfig reads the same order.
        temp[i++] = 1;

        for (int j = 0; j < channelState.length; j++) {
            temp[i++] = channelState[j];
        }

        temp[i++] = storedScore;
        temp[i++] = lineCount;
        temp[i++] = bombCount;
        temp[i++] = actionDeadline;
        temp[i++] = animFrames2;
        temp[i++] = keyRightFlag ? 1 : 0;
        // This slot is always 5, and loadConfig skips it.
        temp[i++] = 5;
        temp[i++] = fireHeld ? 1 : 0;
        temp[i++] = selectedIndex;
        byte[] queue = new byte[i << 2];

        for (int j = 0; j < i; j++) {
            final int t = j << 2;
            final int d = temp[j];
            queue[t+0] = (byte) (d >> 24);
            queue[t+1] = (byte) (d >> 16);
            queue[t+2] = (byte) (d >> 8);
            queue[t+3] = (byte) (d);
        }
        //
        // START OF TRY BLOCK
        //
        try
        {
            final RecordStore rs;
            rs = RecordStore.openRecordStore("config", true);

            if (rs.getNumRecords() == 0) {
                rs.addRecord(queue, 0, queue.length);
            } else {
                // The settings always live in record 1. Any storage failure is ignored and the
                // settings are simply not saved.
                rs.setRecord(1, queue, 0, queue.length);
            }

            rs.closeRecordStore();
            return;
        }
        //
        // END OF TRY BLOCK
        //
        catch (Exception e)
        {
            return;
        }

	}

	final void loadConfig() {
		// Defaults are set before reading, so every early return leaves valid values that are then
		// written back.
		resetHighScores();
		resetRun();
		initSounds();
		fireHeld = true;
		final byte[] queue = new byte[(channelState.length + 10) * 4];
        final int[] temp = new int[(channelState.length + 10)];
        final RecordStore rs;
        //
        // START OF TRY BLOCK
        //
        try
        {
            rs = RecordStore.openRecordStore("config", false);
            // Legge il record da riempire, ricordo che per convenzione è l'indice 1
            rs.getRecord(1, queue, 0);
            rs.closeRecordStore();
        }
        //
        // START OF CATCH BLOCK
        //
        catch (RecordStoreNotFoundException nfe)
        {
            saveConfig();
            return;
        }
        catch (Exception e)
        {
            resetHighScores();
            resetRun();
            initSounds();
            saveConfig();
            return;
        }
        //
        // END OF CATCH BLOCK
        //
        for (int i=0; i < temp.length; i++) {
            final int t = i << 2;
            // The top byte is not masked, because its sign bit lands in bit 31 anyway.
            temp[i] = (int)queue[t] << 24 |
                    ((int)queue[t+1] & 0xff) << 16 |
                    ((int)queue[t+2] & 0xff) << 8 |
                    ((int)queue[t+3] & 0xff);
        }
        int i = 0;
        final int version = temp[i++];
        // Any other version is discarded and overwritten with the defaults already in place.
        if (version != 1) {
            saveConfig();
            return;
        }
        for (int j = 0; j < channelState.length; j++) {
            channelState[j] = temp[i++];
        }
        storedScore = temp[i++];
        // The stored value is consumed to keep the read position, then reset.
        storedScore = 0;
        lineCount = temp[i++];
        bombCount = temp[i++];
        actionDeadline = temp[i++];
        animFrames2 = temp[i++];
        keyRightFlag = (temp[i++] != 0);
        i++;
        fireHeld = (temp[i++] != 0);
        selectedIndex = temp[i];

    }

	final void resetHighScores() {
		// Defaults are in descending order, which recordScore relies on when inserting and moving
		// entries.
		channelState[0] = 20480;
		channelState[1] = 16384;
		channelState[2] = 12288;
		channelState[3] = 4096;
	}

	final void fillRectClip(int x, int y, int w, int h, int c) {
		graphics.setColor(c);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.fillRect(x, y, w, h);
	}

	final void drawRectColor(int x, int y, int w, int h, int c) {
		graphics.setColor(c);
		graphics.drawRect(x, y, w, h);
	}

	final void drawLineClip(int x1, int y1, int x2, int y2, int c) {
		graphics.setColor(c);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawLine(x1, y1, x2, y2);
	}

	final void setClipRect(int x, int y, int w, int h) {
    	clipX = x;clipY = y;clipWidth = w;clipHeight = h;
	}
	
	/**
	 * Grows the box to the union of itself and the given rectangle. A negative boxWidth marks an
	 * empty box, which the first rectangle replaces. For a box at 10,10 of size 5x5 plus a
	 * rectangle at 20,0 of size 5x5, the result is 10,0 of size 15x15.
	 */
	final void updateRect(int x, int y, int w, int h) {
		if (!boxActive) return;
		if (boxWidth < 0) {
			boxX = x; boxWidth = w; boxY = y; boxHeight = h;
			return;
		}

		if (boxX > x) {
			boxWidth += boxX-x;
			boxX = x;
		}

		if ((boxX + boxWidth) < (x + w)) {
			boxWidth = x + w - boxX;
		}

		if (boxY > y) {
			boxHeight += boxY-y;
			boxY = y;
		}

		if ((boxY + boxHeight) < (y + h)) {
			boxHeight = y + h - boxY;
		}
    
	}

	final void markDirty() {
		dirty = true;
	}

	////////////////////////////////////////////////
	//
	// Main
	//
	////////////////////////////////////////////////
	
	final void startCanvas() throws Exception {
		// pausedFlag makes this setup run once until stopCanvas clears it.
		if (!pausedFlag) {
			screenWidth = getWidth();
			screenHeight = getHeight();

        	clipX = clipY = 0;
        	clipWidth = screenWidth;
        	clipHeight = screenHeight;

			// The packed table must be loaded first, because loadConfig calls initSounds, which
			// reads dataWords.
			loadPackedTable();
			loadConfig();
			initGame();
			gameInit();
			pausedFlag = true;
			Display.getDisplay(midlet).setCurrent(this);
		}
	}
	
	final void stopCanvas() {
		paused = true;
		if (pausedFlag) {
			leaveState();
			releaseImages();
			releaseTable();
			pausedFlag = false;
		}
	}

	final void recordScore() {
        int i, j;
        if (selectedIndex >= 0) {
            // This run already has a table entry: it moves up past every lower score, and ties
            // keep the older entry above.
            if (score > channelState[selectedIndex]) {
                // move the entry up one place at a time
                for (i = selectedIndex; (i > 0) && (channelState[i - 1] < score); i--) {
                    channelState[i] = channelState[i - 1];
                }
                channelState[i] = score;
                selectedIndex = i;
                saveConfig();
            }
        } else {
            for (i = 0; i < channelState.length; i++) {
                if (channelState[i] < score) {
                    selectedIndex = i;
                    channelState[i] = score;
                    for (j = channelState.length - 1; j > i; j--) {
                        channelState[j] = channelState[j -1];
                    }
                    saveConfig();
                    return;
                }
            }
        }
	}
    
	final void resetRun() {
		storedScore = 0;
		lineCount = 0;
		bombCount = 0;
		actionDeadline = 0;
		selectedIndex = -1;
	}

	final void loadSound(int index, int data) {
		// A slot that is already loaded is kept. Failures from loadDatFor are ignored and the copy
		// below still runs.
		if (sounds[index] != null) return;
		try {
			loadDatFor(data);
		} catch (Exception e) {
		}
		// dataWords[data] holds the byte offset. The high half of dataWords[data + 1] holds the
		// length, and its low half points to a word whose high half selects the datData slot.
		short dataId = (short)((dataWords[(short) ((dataWords[data + 1]&0xffff) >> 0)+0]&0xffff0000) >> 16);
		int pos = (dataWords[data+0] & ~0) >> 0;
		int len = (short) ((dataWords[data+1] & 0xffff0000) >> 16);
		byte[] temp = new byte[len];
		for (int i = 0; i < len; i++)
			temp[i] = datData[dataId][pos+i];
		sounds[index] = new Sound(temp, 1);
		releaseDatFor(data);
	}

	final void playSound(int index) {
        if (keyRightFlag) {
			// Sound 0 is not restarted while its state is 0.
			if (index == 0 && sounds[index].getState() == 0) {
                return;
            }
            sounds[index].play(1);
            currentSound = index;
        }
    }

	final void stopSound() {
		if (currentSound != -1) {
			sounds[currentSound].stop();
			currentSound = -1;
		}
	}

	final void initSounds() {
		keyRightFlag = true;
		currentSound = -1;
		sounds = new Sound[5];
		loadSound(0, 332);
		loadSound(2, 334);
		loadSound(3, 336);
		loadSound(4, 338);
	}

	////////////////////////////////////////////////
	//
	// Level 3
	//
	////////////////////////////////////////////////

	final void startLevel3() throws Exception {
		loadFrameSet(6, false);
		loadFrameSet(2, false);

		keySequence = new int[5];
		keySequence[0] = '#';
		keySequence[1] = '9';
		keySequence[2] = '6';
		keySequence[3] = '3';
		keySequence[4] = '#';
		keyIndex = 0;

		// effect
		stageTimer = 0;
		ballState = 0;
		logoIndex = -1;
		actorSlot = 16;

		initStarField();
	}

	final void drawStatus() {
		releaseFrameSet(6);
		releaseFrameSet(2);

		if (logoIndex != -1) releaseFrameSet(12);

		initPaintInfo();
	}

	final void updateTimer(int t) throws Exception {

		stageTimer += t;
		// Each phase lasts 2500 time units. After phase 4 the state changes to 4097.
		if (stageTimer > 2500) {
			stageTimer = 0;
			ballState++;

			if (ballState > 4) {
				changeState(4097);
			}
		}

		if (ballState == 3 || ballState == 4) {
			updateStars(t);

			// logoIndex -1 means the logo frames are not loaded yet, so they are loaded once on
			// entering phase 3.
			if (logoIndex == -1) {
				loadFrameSet(16, false);
				loadFrameSet(12, false);
				logoIndex = 16;
			}
		}
	}

	final void renderStage(boolean clip) {
		setClipRect(0, 0, screenWidth, screenHeight);

		switch (ballState) {
		case 0:
			fillRectClip(0, 0, screenWidth, screenHeight, 0xcc0000);
			drawSprite(6, (screenWidth - (short) ((dataWords[7] & ~0xffff) >> 16) - (short) ((dataWords[6] & ~0xffff) >> 16)) >> 1, 
						 (screenHeight - (short) ((dataWords[7] & 0xffff) >> 0)) >> 1);
			return;

		case 1:
			// title
			fillRectClip(0, 0, screenWidth, screenHeight, 0xffffff);
			drawSprite(2, (screenWidth - (short) ((dataWords[3] & ~0xffff) >> 16) - (short) ((dataWords[2] & ~0xffff) >> 16)) >> 1, 
						 (screenHeight - (short) ((dataWords[3] & 0xffff) >> 0)) >> 1);
			return;

		case 2:
			// Forces the next updateTimer call to move past this phase.
			stageTimer = 2501;
			return;

		case 3:
			// black
			fillRectClip(0, 0, screenWidth, screenHeight, 0);

			// stars
			drawStarField();

			// ticker
			fillRectClip(0, screenHeight - 14, screenWidth, 14, 0x881100);
			drawSprite(12, 
						 (screenWidth - (short) ((dataWords[13] & ~0xffff) >> 16)) >> 1, 
						 screenHeight - 14);

			drawSprite(logoIndex, 
						 (screenWidth - (short) ((dataWords[logoIndex + 1] & ~0xffff) >> 16)) >> 1, 
						 4);
			
			return;

		case 4:
			ballState++;
			break;
		default:
			break;
		}
	}

	final void checkKey(int code, int type) throws Exception {
		if (code == keySequence[keyIndex]) {
			// Each correct key in the sequence gives back 500 units of the phase time. Completing
			// all five keys enables advancedMode.
			stageTimer -= 500;
			if (stageTimer < 0) {
				stageTimer = 0;
			}
			
			keyIndex++;
			
			if (keyIndex == 5) {
				advancedMode = true;
				changeState(4097);
				return;
			}
		} else {
			stageTimer = 0;

			ballState++;
			if (ballState >= 3) {
				// A wrong key skips a phase. From phase 3 onward it jumps straight to 5 and leaves
				// the state.
				ballState = 5;
			}
			
			if (ballState > 4) {
				changeState(4097);
			}
		}
	}


	/*** Msf player ***/

	final short readShort(int file) {
		final short temp2, temp1;
		temp1 = (short) readByte(file);
		// Little-endian: bytes 0x34, 0x12 give 0x1234. Values of 0x8000 and above come out
		// negative.
		temp2 = (short) (temp1 + (readByte(file) << 8));
		return temp2;
	}

	final int readByte(int file) {
		final int data = (int) datData[file][dataPos++];
		// Returns the byte as 0..255 and advances dataPos.
		return (data < 0 ? (data + 256) : data);
	}

	final String readString(int file) {
		// The length prefix is one unsigned byte, so strings are at most 255 bytes. They are
		// decoded with the platform default encoding.
		final int len = readByte(file);
		byte[] t1 = new byte[len];
		for (int i = 0; i < len; i++) {
			t1[i] = datData[file][dataPos + i];
		}
		final String str1 = new String(t1, 0, len);
		dataPos += len;
		return str1;
	}


	final int nextRandom() {
		// The sign bit is cleared, so the result is never negative.
		return nextRandom2() & 0x7fffffff;
	}
	
	
	/*** Game Controller ***/

	final void loadLevel(int level) throws Exception {
		entryCount = 0;
		heroY = 0;
		activeCount = 0;

		loadDatFor(level);
		final short table = (short) ((dataWords[level + 1] & 0xffff) >> 0);
		final short pos = (short) ((dataWords[table+0] & 0xffff0000) >> 16);
		dataPos = (dataWords[level+0] & ~0) >> 0;

		// edges
		heroY = readShort(pos);
		heroWidth = heroY;
		heroFrame = heroY;
    	short x, y;
    	int type;
		for (int i = 0; i < heroY; i++) {
			x = readShort(pos);
			y = readShort(pos);
			edges[i][0] = x;
			edges[i][1] = y;
		}

		// nodes
		final short n = readShort(pos);
		for (int i = 0; i < n; i++) {
			x = readShort(pos);
			y = readShort(pos);

			nodes[entryCount][0] = x;
			nodes[entryCount][1] = y;
			entryCount++;
		}

		// actives
		activeCount = readShort(pos);
		for (int i = 0; i < activeCount; i++) {
			x = readShort(pos);
			y = readShort(pos);
			type = readByte(pos);

			nodes[entryCount][0] = x;
			nodes[entryCount][1] = y;
			// Each active object keeps the index of its position in nodes.
			activeObjects[i][0] = entryCount;
			activeObjects[i][1] = (short) type;
			entryCount++;
		}

		releaseDatFor(level);

	}

	final void loadTable(int level) throws Exception {
		final short table = pointsRowC[level];
		loadDatFor(table);
		final short pos = (short) ((dataWords[table + 1] & 0xffff) >> 0);
		final short table2 = (short) ((dataWords[pos+0] & 0xffff0000) >> 16);
		dataPos = (dataWords[table + 0] & ~0) >> 0;
		final short len = (short) ((dataWords[table + 1] & 0xffff0000) >> 16);
		int j = 0;
		while (dataPos < ((dataWords[table + 0] & ~0) >> 0) + len) {
			// Bytes are stored unsigned. The block must fit the 380 entries of mapData.
			mapData[j++] = (short) (datData[table2][dataPos++] & 0xff);
		}
		releaseDatFor(table);
	}

	final void drawGridBackground() {
		setClipRect(0, 0, screenWidth, screenHeight);
		fillRectClip(0, 0, screenWidth, screenHeight, 0x000080);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x4040a0);
		int x = 0;
		for (int i = 0; i < screenWidth / 8; i++) {
			graphics.drawLine(x, 0, x, screenHeight);
			x += 8;
		}
		int y = 0;
		for (int i = 0; i < screenHeight / 8; i++) {
			graphics.drawLine(0, y, screenWidth, y);
			y += 8;
		}
	}

	final void addScore(int points) {
		score = bcdAdd(score, points);
		if (bonusMode != 0) {
			// This bonus applies only when bonusMode is non-zero.
			score = bcdAdd(score, (points >> 8) * 64);
		}
	}

	// adds two packed BCD numbers of eight digits
	final int bcdAdd(int a, int b) {
		int result = 0;
		int carry = 0;
		for (int shift = 0; shift < 32; shift += 4) {
			int digit;
			// Any sum above 9 gets 6 added, so the low nibble holds the decimal digit. For 0x19 +
			// 0x03, 9 + 3 = 12 becomes 18, giving digit 2 with a carry, and the result is 0x22. A
			// carry out of the eighth digit is dropped, so 0x99999999 + 1 gives 0.
			if ((digit = (a >> shift & 0xf) + (b >> shift & 0xf) + carry) > 9) {
				digit += 6;
				carry = 1;
			} else {
				carry = 0;
			}
			result |= (digit & 0xf) << shift;
		}
		return result;
	}

	// packed BCD subtraction through the nines' complement
	final int bcdSubtract(int a, int b) {
		// The nines' complement plus one is the tens' complement. For 0x50 - 0x20, 0x50 +
		// 0x99999980 gives 0x30 with the carry dropped. If b exceeds a, the result wraps modulo
		// 10^8.
		return bcdAdd(a, bcdAdd(0x99999999 - b, 1));
	}

	final void loadMap(int p) throws Exception {
		loadDatFor(p);
		final short table = (short) ((dataWords[p + 1] & 0xffff) >> 0);
		final short pos = (short) ((dataWords[table+0] & 0xffff0000) >> 16);
		dataPos = (dataWords[p+0] & ~0) >> 0;
		final int len = readByte(pos);
		labels = new String[len];
		for (int i = 0; i < len; i++) {
			labels[i] = readString(pos).toUpperCase();
		}
		final int n = readByte(pos);
		cellTypes = new int[n];
		cellFlags = new int[n];
		cellIds = new int[n];
		cellData = new int[n][];
		for (int i = 0; i < n; i++) {
			final int type = readByte(pos);
			// The second byte of each cell is read and discarded.
			readByte(pos);
			cellIds[i] = type;
			final int len_ = readByte(pos);
			cellData[i] = new int[4*len_];
			for (int j = 0; j < len_; j++) {
				final int f1 = (int) readByte(pos);
				final int f2 = (int) readByte(pos);
				final int f3 = (int) readByte(pos);
				final int f4 = (int) readByte(pos);
				cellData[i][4*j] = f1;
				cellData[i][4*j+1] = f2;
				// The third and fourth bytes are stored in swapped order.
				cellData[i][4*j+2] = f4;
				cellData[i][4*j+3] = f3;
			}
		}
	}

	final void resetMap() throws Exception {
		needsUpdate = true;
		hasMap = false;
		starField = (int[][]) null;
	}

	final void scrollStep(int movement) throws Exception {

		// Movement is capped at 100 per call so a long frame cannot skip rows.
		if (movement > 100) {
			movement = 100;
		}

		if (autoScroll) {
			// fractionAccum and loadPhase are fixed point with 8 fractional bits.
			movement *= delay;
			movement /= 1000;

			fractionAccum -= movement;

			// continue smooth scroll
			if ((fractionAccum >> 8) > -lineHeight) {
				drawLines(-(viewHeight << 8), curRow + 
						  ((viewHeight - gameSeed) / lineHeight), 1);
				return;
			}

			// get up one row
			fractionAccum = 0;
			drawLines(loadPhase, curRow + 
						((viewHeight - gameSeed) / lineHeight), 1);
			curRow++;

			// smooth scroll wraparound code
			loadPhase += (lineHeight << 8);
			// Rows sit in a ring one row taller than the view. With viewHeight 96 and lineHeight
			// 12, the position wraps once it reaches 108.
			if ((loadPhase >> 8) >= viewHeight + lineHeight) {
				loadPhase = (gameSeed << 8);
			}

			// final row
			if (curRow >= bombs) {
				autoScroll = false;
				handleKey2(589829, 0);
				return;
			}

		} else {
			ballY += movement;

			if (starField != null) {
				updateStars(movement);
			}

			// In manual mode a row step happens only after ballY passes 100. ballDir 1 steps up
			// and 2 steps down.
			if (ballY > 100) {
				ballY = 0;
				if (ballDir == 1) { // step up

					if (curRow > 0) {
						curRow--; // one row up
						loadPhase -= (lineHeight << 8); // row before first visible row

						// smooth scroll wraparound code
						if ((loadPhase >> 8) < 0) {
							loadPhase = (viewHeight << 8);
						}

						// fetch new row
						drawLines(loadPhase, curRow, 1);
						return;
					}

				} else if (ballDir == 2 && curRow + viewHeight / lineHeight < bombs) { // step down

					int xx; // position of row that will be selected
					xx = loadPhase + (viewHeight << 8);
					// The addition binds before the shift, so this compares against (viewHeight +
					// lineHeight) << 8.
					if (xx >= viewHeight + lineHeight << 8) {
						xx -= viewHeight + lineHeight << 8; // smooth scroll wraparound code
					}

					// load new row
					drawLines(xx, curRow + viewHeight / lineHeight, 1);
					curRow++; // one row down
					loadPhase += (lineHeight << 8); // starting position of next screen

					// smooth scroll wraparound code
					if ((loadPhase >> 8) >= viewHeight + lineHeight) {
						loadPhase = 0;
					}
				}
			}

		}

	}

	final void updateStars(int step) {
		if (starField != null) {
			for (int i = 0 ; i < 64 ; i++) {
				// The product is shifted, so actorSlot 16 with step 100 moves each star by 25. A
				// star wrapping below 0 restarts 255 higher at a new x in -128..127.
				starField[i][1] -= actorSlot * step >> 6;

				while (starField[i][1] < 0) {
					starField[i][1] += 255;
					starField[i][0] = ((nextRandom() & 0xFF) - 128);
				}
			}
		}
	}
	
	final void initMenu(boolean pause) throws Exception {
		actorList = new ActorList();
    	actorList.reset();
    	
		if (pause) {
			actorList.font = Font.getFont(Font.FACE_PROPORTIONAL,
		              Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} else {
			actorList.font = Font.getFont(Font.FACE_PROPORTIONAL,
		              Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}

		// Adjust the visible menu height

		actorCount = actorList.getFontHeight();
		actorIndex = 0;

		lineHeight = actorCount + actorIndex;

		if ((stateFlags & 0x10000) != 0) {
			// The height is rounded down to whole lines. With screenHeight 128, buttonHeight 17
			// and lineHeight 13, the value is (128 - 32 - 17) / 13 * 13 = 78. Flag 0x10000 drops
			// the 32-pixel reserve.
			viewHeight = (screenHeight - buttonHeight) / lineHeight * lineHeight;
		} else {
			viewHeight = (screenHeight - 32 - buttonHeight) / lineHeight * lineHeight;
		}

		colorBg = 9740273;
		colorFg = 0xffffff;
	}

}
