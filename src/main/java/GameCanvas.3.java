import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{

    final void openMenu() throws Exception {
	if (this.currentMenu == 4) {
	    this.initialized = false;
	}
	// Depth gap between the near and far ends of each star streak in drawStarField.
	this.actorSlot = 16;
	this.textX2 = 3;
	this.showingStats = false;
	this.autoScroll = false;
	this.textIndex = -1;
	this.isScrolling = false;
	this.actorVisible = false;
	// 0x1008 equals 4104, so this holds unless both bits 0x1000 and 0x0008 are set; only then is
	// the star field kept as it is.
	if ((this.stateFlags & 0x1008) != 4104) {
	    this.isBonusRound = false;
	    if (this.starField == null)
		this.initStarField();
	}
	this.initMenu(false);
	// The previous actorTemplate is parked in actorListAlt before being replaced; releaseResources
	// puts it back.
	this.actorListAlt = this.actorTemplate;
	this.actorTemplate = this.actorList;
	this.backgroundColor = 160;
	this.backColor = 16777215;
	this.delay = 3072;
	this.loadMap(345);
	// enterSubmenu increments first, so the first menu opened lands at depth 0.
	this.menuDepth = -1;
	this.syncVibrationItems();
	this.syncSoundItems();
	if ((this.stateFlags & 0x1008) == 4104) {
	    this.logoIndex = -1;
	    this.handleCommand(80, 4);
	    this.dirty = false;
	} else {
	    this.createBuffer();
	    if (this.logoIndex == -1) {
		this.loadFrameSet(16, false);
		this.logoIndex = 16;
	    }
	    int count = this.rowCount;
	    // One entry more than rowCount is enabled when rowCount is nonzero; advancedMode enables
	    // all seven.
	    if (this.rowCount != 0)
		count++;
	    if (this.lineCount != 0)
		this.cellData[0][2] = 1;
	    if (this.advancedMode)
		count = 7;
	    // enable the unlocked entries of menu 3
	    for (int slot = 0; slot < count; slot++) {
		this.cellData[3][slot * 4 + 2] = 1;
	    }
	    this.handleCommand(80, 0);
	    // 0x1402 equals 5122, the value updateFrame passes to changeState for a bonus round. When
	    // all of those bits are set, text 329 is shown straight away.
	    if ((this.stateFlags & 0x1402) == 5122)
		this.handleCommand(108, 0);
	    this.syncVibrationItems();
	    this.gameSeed = 0;
	    // The static graphics now targets the back buffer for the draws below.
	    graphics = this.backGraphics;
	    this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
	    this.drawScreen2(true);
	    this.setPausedFlag();
	}
	this.ballDir = 0;
	this.ballY = 0;
    }

    final void initStarField() {
	this.starField = new int[64][2];
	// Fixed seed, so the star layout is the same every time.
	seedRandom(50);
	for (int idx = 0; idx < 64; idx++) {
	    // x spans -128..127 and depth 0..255.
	    this.starField[idx][0] = (nextRandom() & 0xFF) - 128;
	    this.starField[idx][1] = nextRandom() & 0xFF;
	}
    }

    // draws each star as a streak projected from two depths
    final void drawStarField() {
	if (this.starField != null) {
	    for (int idx = 0; idx < 64; idx++) {
		// Adding 8 keeps the divisor at least 8. With x=64 and depth 0, the near end is 1024 and
		// the far end (actorSlot 16) is 64*128/24 = 341.
		int nearX = this.starField[idx][0] * 128
			/ (this.starField[idx][1] + 8);
		int nearY = (idx * 4 - 128) * 128 / (this.starField[idx][1] + 8);
		int farX = this.starField[idx][0] * 128
			/ (this.starField[idx][1] + 8 + this.actorSlot);
		int farY = (idx * 4 - 128) * 128
			/ (this.starField[idx][1] + 8 + this.actorSlot);
		int bright;
		// Only stars deeper than 128 dim: depth 255 gives shade 1, and depth 128 or less stays
		// full white.
		if ((bright = this.starField[idx][1] - 128) < 0)
		    bright = 0;
		int shade = 255 - (bright << 1);
		int x1 = nearX + (this.screenWidth >> 1);
		int x2 = farX + (this.screenWidth >> 1);
		this.drawLineClip(x1, nearY + (this.screenHeight >> 1), x2, farY
			+ (this.screenHeight >> 1), shade << 16 | shade << 8
			| shade);
	    }
	}
    }

    final void releaseResources() {
	// The cellData check makes a second call skip these releases. logoIndex other than -1 means
	// openMenu loaded frame set 16.
	if (this.cellData != null) {
	    this.labels = null;
	    this.cellData = (int[][]) null;
	    this.cellTypes = null;
	    this.cellFlags = null;
	    this.cellIds = null;
	    this.releaseDatFor(345);
	    this.actorList.releaseFont();
	    this.actorList = null;
	    if (this.logoIndex != -1)
		this.releaseFrameSet(16);
	    this.starField = (int[][]) null;
	}
	this.logoIndex = -1;
	this.actorTemplate = this.actorListAlt;
	this.releaseBuffer();
	this.initialized = true;
    }

    final void handleCommand(int command, int param) throws Exception {
	if (command == 80)
	    this.enterSubmenu(param);
	if (command == 100) {
	    this.levelIndex = (byte) this.lineCount;
	    this.bonusOn = (byte) this.bombCount;
	    this.scoreValue = this.offsetTarget = this.actionDeadline;
	    this.bestScore = Integer.MAX_VALUE;
	    this.elapsed = 0;
	    this.repaintNow();
	    this.changeState(65536);
	}
	if (command == 101) {
	    this.animFrames2 = 6;
	    this.selectedIndex = -1;
	    if (this.advancedMode) {
		this.enterSubmenu(3);
	    } else {
		this.levelIndex = 0;
		this.enterSubmenu(1);
	    }
	}
	if (command == 102)
	    this.enterSubmenu(2);
	if (command == 90) {
	    // Minus two followed by enterSubmenu's plus one pops exactly one level; param is the
	    // parent menu taken from cellTypes[menuDepth - 1].
	    this.menuDepth -= 2;
	    this.enterSubmenu(param);
	}
	if (command == 104 || command == 105) {
	    this.bonusOn = (byte) (command == 104 ? 0 : 2);
	    this.offsetTarget = 0;
	    this.scoreValue = 0;
	    this.bestScore = Integer.MAX_VALUE;
	    this.elapsed = 0;
	    this.repaintNow();
	    this.changeState(65536);
	}
	// 113..118 give levelIndex 0..5, which index the six-entry tables read in startGame; 119
	// starts the bonus round and resets levelIndex to 0.
	if (command >= 113 && command <= 119) {
	    this.levelIndex = (byte) (command - 113);
	    if (command <= 118)
		this.enterSubmenu(1);
	    else {
		this.isBonusRound = true;
		this.levelIndex = 0;
		this.repaintNow();
		this.changeState(65536);
	    }
	}
	if (command == 106) {
	    this.textX2 = 3;
	    this.showText(327, false);
	    this.setButtonImages(0, 589829);
	}
	if (command == 108) {
	    this.textX2 = 3;
	    this.showText(329, true);
	    this.setButtonImages(0, 589829);
	}
	if (command == 103) {
	    this.textX2 = 3;
	    this.showText(309, false);
	    this.setButtonImages(0, 589829);
	}
	if (command == 120)
	    this.resumeGame();
	if (command == 121) {
	    this.releaseResources();
	    this.resetState(true);
	    this.changeState(4097);
	}
	if (command == 109 || command == 110) {
	    // Commands 109 and 110 both toggle. The selection moves to the entry syncSoundItems has
	    // just enabled: in menu 4 entries 1 and 2 (flags at 6 and 10), elsewhere entries 3 and 4
	    // (flags at 14 and 18 of menu 2).
	    this.fireHeld = !this.fireHeld;
	    this.syncSoundItems();
	    if (this.currentMenu == 4)
		this.cellFlags[this.cellTypes[this.menuDepth]] = this.fireHeld ? 1
			: 2;
	    else
		this.cellFlags[this.cellTypes[this.menuDepth]] = this.fireHeld ? 3
			: 4;
	    this.saveConfig();
	}
	if (command == 111 || command == 112) {
	    this.keyRightFlag = !this.keyRightFlag;
	    this.syncVibrationItems();
	    if (this.currentMenu == 4) {
		// Same pattern: menu 4 uses entries 3 and 4 (flags at 14 and 18), menu 2 entries 5 and 6
		// (flags at 22 and 26).
		this.cellFlags[this.cellTypes[this.menuDepth]] = this.keyRightFlag ? 3
			: 4;
	    } else {
		this.cellFlags[this.cellTypes[this.menuDepth]] = this.keyRightFlag ? 5
			: 6;
		if (this.keyRightFlag) {
		    this.playSound(0);
		}
	    }
	    if (!this.keyRightFlag)
		this.stopSound();
	    this.saveConfig();
	}
	if (command == 107) {
	    this.showingStats = true;
	    this.setButtonImages(0, 589829);
	    this.needsUpdate = true;
	}
    }

    final void syncVibrationItems() {
	// Only one entry of each pair is ever enabled at a time.
	this.cellData[2][22] = this.keyRightFlag ? 1 : 0;
	this.cellData[2][26] = this.keyRightFlag ? 0 : 1;
	this.cellData[4][14] = this.keyRightFlag ? 1 : 0;
	this.cellData[4][18] = this.keyRightFlag ? 0 : 1;
    }

    final void syncSoundItems() {
	this.cellData[2][14] = this.fireHeld ? 1 : 0;
	this.cellData[2][18] = this.fireHeld ? 0 : 1;
	this.cellData[4][6] = this.fireHeld ? 1 : 0;
	this.cellData[4][10] = this.fireHeld ? 0 : 1;
    }

    final void enterSubmenu(int menu) {
	this.menuDepth++;
	this.currentMenu = menu;
	// Each menu entry takes four ints: label index, command, enabled flag and command parameter.
	// So the entry count is length/4, and entry n is enabled when [n*4+2] is nonzero.
	this.itemCount = this.cellData[this.currentMenu].length / 4;
	if (this.currentMenu == 0) {
	    this.playSound(0);
	}
	if (this.menuDepth == 0) {
	    if (this.currentMenu == 4)
		this.setButtonImages(589825, 589829);
	    else
		this.setButtonImages(589825, 589828);
	} else
	    this.setButtonImages(589825, 589829);
	// cellTypes is the stack of open menus by depth, and cellFlags holds the selected entry per
	// menu number, so a menu keeps its selection when reopened. The search below never ends if the
	// menu has no enabled entry.
	this.cellTypes[this.menuDepth] = menu;
	// move the selection to the next enabled entry
	while (this.cellData[this.currentMenu][this.cellFlags[this.cellTypes[this.menuDepth]]
		* 4 + 2] == 0) {
	    this.cellFlags[this.cellTypes[this.menuDepth]]++;
	    if (this.cellFlags[this.cellTypes[this.menuDepth]] > this.itemCount - 1)
		this.cellFlags[this.cellTypes[this.menuDepth]] = 0;
	}
	this.needsUpdate = true;
    }

    final void loadTextBlock(int index) throws Exception {
	this.textIndex = index;
	this.loadDatFor(index);
	// The low half of dataWords[index + 1] locates the word whose high half is textRow. The high
	// half of dataWords[index + 1] is the length, added to textPos to give textEnd. The (short)
	// casts sign-extend each half.
	short offset = (short) ((this.dataWords[index + 1] & 0xffff) >> 0);
	this.textRow = (short) ((this.dataWords[offset + 0] & ~0xffff) >> 16);
	this.textPos = (this.dataWords[index + 0] & ~0) >> 0;
	this.textEnd = this.textPos
		+ (short) ((this.dataWords[index + 1] & ~0xffff) >> 16);
	// Both passes count lines the same way: the first only counts, to size hintStrings and
	// fontWidths, and the second fills them.
	this.bombs = this.wrapText(true);
	this.hintStrings = new String[this.bombs];
	this.fontWidths = new int[this.bombs];
	this.wrapText(false);
	this.curRow = 0;
    }

    final void clearTextBlock() {
	this.hintStrings = null;
	this.fontWidths = null;
	this.autoScroll = false;
	this.isScrolling = false;
	this.releaseDatFor(this.textIndex);
	this.colorBg = 9740273;
	this.colorFg = 16777215;
	System.currentTimeMillis();
    }

    final void showText(int index, boolean scroll) throws Exception {
	this.colorBg = 16777215;
	this.colorFg = 9740273;
	this.loadTextBlock(index);
	this.needsUpdate = true;
	this.autoScroll = scroll;
	this.isScrolling = true;
	this.loadPhase = 0;
	this.fractionAccum = 0;
	this.backGraphics.setClip(0, 0,
		(this.checksum << 4) + 16,
		(this.mapCols << 4) + 16);
	this.backGraphics.setColor(0);
	this.backGraphics
		.fillRect(
			0,
			0,
			(this.checksum << 4) + 16,
			(this.mapCols << 4) + 16);
	if (scroll) {
	    // Starting curRow one screenful negative keeps the text below the view until it scrolls
	    // in. With viewHeight 128 and lineHeight 16, curRow is -8 and fractionAccum -4096 in 1/256
	    // pixels.
	    this.curRow = -this.viewHeight / this.lineHeight;
	    this.fractionAccum = -(this.lineHeight << 8);
	    return;
	}
	this.drawLines(0, 0, this.viewHeight / this.lineHeight);
    }

    // wraps the current text block into screen-wide lines; when measureOnly
    // is set only the line count is computed
    final int wrapText(boolean measureOnly) {
	int pos = this.textPos;
	int count = 0;
	// Holds one word plus its trailing space, so a word may be at most 39 bytes.
	byte[] buf = new byte[40];
	String line = "";
	int lineW = this.textX2;
	int extraFlags = 0;
	int boldFlag = 0;
	int lineStyle = 0;
	while (pos < this.textEnd) {
	    String word = null;
	    if (!measureOnly)
		this.fontWidths[count] = lineStyle;
	    byte code;
	    // Negative bytes are control codes. -7 and -6 set or clear style bit 1 and end the line
	    // unless nothing has been produced yet. -5 ends it and adds a blank line, and -8 just ends
	    // it. -1 and -2 set style 2 or 4 for the rest of the block. -9 inserts a version word.
	    if ((code = this.datData[this.textRow][pos]) < 0) {
		switch (code) {
		case -7:
		    boldFlag = 1;
		    if (line.length() <= 0 && count <= 0)
			break;
		    if (measureOnly)
			count++;
		    else
			this.hintStrings[count++] = line;
		    lineW = this.textX2;
		    line = "";
		    break;
		case -6:
		    boldFlag = 0;
		    if (line.length() <= 0 && count <= 0)
			break;
		    if (measureOnly)
			count++;
		    else
			this.hintStrings[count++] = line;
		    lineW = this.textX2;
		    line = "";
		    break;
		case -9:
		    word = new StringBuffer().append("VER.")
			    .append(this.app.getAppProperty("MIDlet-Version"))
			    .toString();
		    break;
		case -5:
		    if (measureOnly)
			count += 2;
		    else {
			this.hintStrings[count++] = line;
			this.hintStrings[count++] = "";
		    }
		    lineW = this.textX2;
		    line = "";
		    break;
		case -1:
		    extraFlags = 2;
		    break;
		case -2:
		    extraFlags = 4;
		    break;
		case -8:
		    if (measureOnly)
			count++;
		    else
			this.hintStrings[count++] = line;
		    lineW = this.textX2;
		    line = "";
		    break;
		}
		pos++;
	    } else {
		int len = 0;
		for (; pos < this.textEnd
			&& this.datData[this.textRow][pos] == 32; pos++)
		    ;
		for (; pos < this.textEnd
			&& this.datData[this.textRow][pos] > 32;)
		    buf[len++] = this.datData[this.textRow][pos++];
		if (len > 0) {
		    buf[len++] = 32;
		    word = new String(buf, 0, len).toUpperCase();
		}
	    }
	    if (word != null) {
		int wordW = this.actorList.getTextWidth(word, 0,
			word.length());
		// lineW starts at the left margin textX2, and each word includes its trailing space. A
		// word that would reach screenWidth - textX2 starts a new line.
		if (lineW + wordW >= this.screenWidth - this.textX2) {
		    if (!measureOnly)
			this.hintStrings[count] = line;
		    count++;
		    line = word;
		    lineW = wordW;
		    lineStyle = extraFlags | boldFlag;
		} else {
		    if (line.length() == 0)
			lineStyle = extraFlags | boldFlag;
		    lineW += wordW;
		    line = new StringBuffer().append(line).append(word)
			    .toString();
		}
	    }
	}
	// Stores the last partial line, which the loop itself never stores.
	if (line.length() > 0) {
	    if (measureOnly)
		count++;
	    else {
		this.fontWidths[count] = lineStyle;
		this.hintStrings[count++] = line;
	    }
	}
	return count;
    }

    /**
     * packedY is in 1/256 pixels. Each band is cleared before its line is drawn, and one band past
     * the last line is still cleared before the loop stops.
     */
    final void drawLines(int packedY, int line, int lines) {
	graphics = this.backGraphics;
	graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	int yOff = packedY >> 8;
	for (int n = 0; n < lines; n++) {
	    this.fillRectClip(0, yOff, this.screenWidth, this.lineHeight, 0);
	    if (line >= this.bombs)
		break;
	    // Style bit 1 picks colorFg, otherwise colorBg; bit 2 centres the line.
	    if ((this.fontWidths[line] & 1) == 1)
		this.actorList.setColor(this.colorFg);
	    else
		this.actorList.setColor(this.colorBg);
	    if (this.hintStrings[line] != null
		    && this.hintStrings[line].length() > 0) {
		if ((this.fontWidths[line] & 2) == 2)
		    this.actorList
			    .drawText(this.hintStrings[line], 0,
				    this.hintStrings[line].length(),
				    this.screenWidth / 2 + this.textX2 / 2,
				    yOff, 1);
		else
		    this.actorList.drawText(this.hintStrings[line], 0,
			    this.hintStrings[line].length(), this.textX2, yOff,
			    0);
	    }
	    yOff += this.lineHeight;
	    line++;
	}
    }

    final void resetInput(int code, int type) {
	this.ballDir = 0;
	this.ballY = 0;
    }

    final void handleKey2(int key, int action) throws Exception {
	this.actorVisible = true;
	// While stats are shown only 589829 or 589832 close them, and other keys are dropped.
	if (this.showingStats) {
	    if (key == 589829 || key == 589832) {
		this.setButtonImages(589825, 589829);
		this.needsUpdate = true;
		this.showingStats = false;
	    }
	    this.actorVisible = false;
	    return;
	}
	if (this.isScrolling) {
	    if (!this.autoScroll) {
		if (action == 1 || key == 50)
		    this.ballDir = 1;
		else if (action == 6 || key == 56)
		    this.ballDir = 2;
		else {
		    this.ballDir = 0;
		    this.ballY = 0;
		}
	    }
	    if (key == 589829 || key == 589832) {
		this.clearTextBlock();
		this.needsUpdate = true;
		if (this.menuDepth == 0)
		    this.setButtonImages(589825, 589828);
		else
		    this.setButtonImages(589825, 589829);
	    }
	} else {
	    // Reads as action 1, key '2', action 2 unless key is -6, or key '4'; each moves the
	    // selection back, skipping disabled entries.
	    if (action == 1 || key == 50 || key != -6 && action == 2 || key == 52) {
		do {
		    this.cellFlags[this.cellTypes[this.menuDepth]]--;
		    if (this.cellFlags[this.cellTypes[this.menuDepth]] < 0)
			this.cellFlags[this.cellTypes[this.menuDepth]] = this.itemCount - 1;
		} while (this.cellData[this.currentMenu][this.cellFlags[this.cellTypes[this.menuDepth]]
			* 4 + 2] == 0);
	    }
	    if (action == 6 || key == 56 || action == 5 || key == 54) {
		do {
		    this.cellFlags[this.cellTypes[this.menuDepth]]++;
		    if (this.cellFlags[this.cellTypes[this.menuDepth]] > this.itemCount - 1)
			this.cellFlags[this.cellTypes[this.menuDepth]] = 0;
		} while (this.cellData[this.currentMenu][this.cellFlags[this.cellTypes[this.menuDepth]]
			* 4 + 2] == 0);
	    }
	    if (key == 589825 || action == 8 || key == 53)
		this.handleCommand(this.cellData[this.currentMenu][this.cellFlags[this.cellTypes[this.menuDepth]]
			* 4 + 1], this.cellData[this.currentMenu][this.cellFlags[this.cellTypes[this.menuDepth]]
			* 4 + 3]);
	    if (key == 589828)
		this.finished = true;
	    // In menu 4 this runs command 120; elsewhere it returns to the parent menu.
	    if (key == 589829 || key == 589832)
		if (this.currentMenu == 4)
		    this.handleCommand(120, 0);
		else
		    this.handleCommand(90, this.cellTypes[this.menuDepth - 1]);
	    if (this.currentMenu == 4)
		this.needsUpdate = true;
	}
	this.actorVisible = false;
    }

    final void drawScreen2(boolean redraw) {
	// handleKey2 sets actorVisible for its whole run, so nothing is drawn while a key is being
	// handled.
	if (this.actorVisible)
	    return;
	if (this.cellData == null && !this.isScrolling)
	    return;
	setClipRect(0, 0, this.screenWidth, this.screenHeight);
	// Without a full redraw the bottom buttonHeight rows are left untouched.
	int clipH = this.needsUpdate ? this.screenHeight
		: this.screenHeight - this.buttonHeight;
	if (this.currentMenu == 4) {
	    this.drawTitleBar();
	    this.dirty2 = true;
	}
	if ((this.stateFlags & 0x10000) != 65536) {
	    if (!this.needsUpdate)
		;
	    else {
		if (this.currentMenu != 4)
		    fillRectClip(0, 0, this.screenWidth, clipH, 0);
		this.dirty2 = true;
		this.needsUpdate = false;
	    }
	}
	if (this.isScrolling) {
	    drawSprite(this.logoIndex, (this.screenWidth >> 1)
		    - ((short) ((this.dataWords[this.logoIndex + 1] & ~0xffff) >> 16) >> 1), 4);
	    int scrollY = this.gameSeed + (this.fractionAccum >> 8);
	    int srcY = this.loadPhase >> 8;
	    int row = this.curRow;
	    // copy the text buffer to the screen one line band at a time
	    for (int j = 0; j < (this.viewHeight - this.gameSeed)
		    / this.lineHeight + 1; j++) {
		int segH;
		if ((segH = this.viewHeight - scrollY) > this.lineHeight)
		    segH = this.lineHeight;
		int screenY = scrollY - srcY;
		// Bands for rows before the text start stay empty while row counts up toward 0.
		if (row >= 0) {
		    if (j == 0) {
			graphics.setClip(0, this.gameSeed + 32,
				this.screenWidth, segH);
		    } else
			graphics.setClip(0, scrollY + 32, this.screenWidth,
				segH);
		    graphics.drawImage(this.backBuffer, 0, screenY + 32, 20);
		} else
		    row++;
		srcY += this.lineHeight;
		scrollY += this.lineHeight;
		// Wrapping srcY back to gameSeed reuses the buffer bands once it reaches viewHeight +
		// lineHeight.
		if (srcY >= this.viewHeight + this.lineHeight)
		    srcY = this.gameSeed;
	    }
	    if (!this.autoScroll) {
		this.setClipRect(0, 0, this.screenWidth,
			this.screenHeight);
		this.fillRectClip(this.screenWidth - 4, 32, 3,
			this.viewHeight, 16711680);
		// The thumb position follows curRow/bombs and its height follows visible lines/bombs,
		// within a track of viewHeight - 5. With 128, 16 and 32 lines the height is 123*8/32 = 30.
		// bombs must be nonzero here.
		int barY = (this.viewHeight - 5) * this.curRow / this.bombs + 32;
		int barH;
		if ((barH = (this.viewHeight - 5)
			* (this.viewHeight / this.lineHeight) / this.bombs) > this.viewHeight - 5)
		    barH = this.viewHeight - 5;
		this.fillRectClip(this.screenWidth - 3, 2 + barY, 1, barH,
			16777215);
		return;
	    }
	} else {
	    this.setClipRect(0, 0, this.screenWidth, clipH);
	    if (this.logoIndex != -1) {
		this.fillRectClip(0, 0, this.screenWidth, this.screenHeight,
			0);
		this.setClipRect(0, 0, this.screenWidth, this.screenHeight
			- this.buttonHeight);
		this.drawStarField();
		drawSprite(this.logoIndex, (this.screenWidth >> 1)
			- ((short) ((this.dataWords[this.logoIndex + 1] & ~0xffff) >> 16) >> 1), 4);
	    }
	    int textY;
	    // Shift binds looser than minus, so this is (screenHeight - lineHeight*itemCount) / 2;
	    // e.g. 208 - 16*6 = 112 gives 56. The list never starts above y=32.
	    if ((textY = this.screenHeight - this.lineHeight * this.itemCount >> 1) < 32)
		textY = 32;
	    if (this.showingStats) {
		int statY = this.screenHeight - 4 * this.itemCount >> 1;
		this.actorList.setColor(this.colorFg);
		for (int s = 0; s < 4; s++) {
		    // each value is stored as four packed decimal digits
		    int value = 0;
		    int mul = 1;
		    // For example 0x0305 reads as 305; only the low four nibbles count.
		    int bits = this.channelState[s];
		    for (int d2 = 0; d2 < 4; d2++) {
			value += (bits & 0xf) * mul;
			bits >>= 4;
			mul *= 10;
		    }
		    this.actorList
			    .drawText(Integer.toString(value), 0, Integer
				    .toString(value).length(),
				    this.screenWidth / 2, statY, 1);
		    statY += this.lineHeight;
		}
		return;
	    }
	    if (this.currentMenu != 4 && this.currentMenu != 0) {
		int labelW = this.actorList
			.getTextWidth(
				this.labels[this.cellIds[this.currentMenu]], 0,
				this.labels[this.cellIds[this.currentMenu]]
					.length());
		this.fillRectClip((this.screenWidth - labelW) / 2 - 5, textY
			+ this.lineHeight - 1, labelW + 10, 1, 16777215);
		this.actorList.setColor(16776960);
		this.actorList
			.drawText(
				this.labels[this.cellIds[this.currentMenu]],
				0,
				this.labels[this.cellIds[this.currentMenu]]
					.length(), this.screenWidth / 2, textY, 1);
		textY += this.lineHeight + 3;
	    }
	    for (int item = 0; item < this.itemCount; item++) {
		if (this.cellData[this.currentMenu][item * 4 + 2] != 0) {
		    if (item == this.cellFlags[this.cellTypes[this.menuDepth]]) {
			int labelW = this.actorList
				.getTextWidth(
					this.labels[this.cellData[this.currentMenu][item * 4]],
					0,
					this.labels[this.cellData[this.currentMenu][item * 4]]
						.length());
			int x = (this.screenWidth - labelW) / 2 - 5;
			this.actorList.setColor(this.colorFg);
			// The long time is cut to int before the divide and may turn negative, but the & 3
			// still yields 0..3. The value steps every 128 ms and pushes the two brackets apart.
			int jitter = (int) System.currentTimeMillis() / 128 & 3;
			this.actorList.drawText(")", 0, ")".length(), x - 6
				- jitter, textY, 0);
			this.actorList.drawText("(", 0, "(".length(), x
				+ labelW + 8 + jitter, textY, 0);
		    } else
			this.actorList.setColor(this.colorBg);
		    this.actorList
			    .drawText(
				    this.labels[this.cellData[this.currentMenu][item * 4]],
				    0,
				    this.labels[this.cellData[this.currentMenu][item * 4]]
					    .length(),
				    this.screenWidth / 2, textY, 1);
		    textY += this.lineHeight;
		}
	    }
	}
    }

    final void startGame() throws Exception {
	this.actorOffset = 0;
	this.createBuffer();
	this.initMenu(false);
	if (this.isBonusRound)
	    this.saveConfig();
	this.colorMode = '\003';
	this.actorListAlt = this.actorTemplate;
	this.actorTemplate = this.actorList;
	this.setButtonImages(589826, 589831);
	this.actorTemplate = this.actorListAlt;
	this.actorList.releaseFont();
	this.actorList = null;
	this.initMenu(true);
	this.actorList.setColor(16777215);
	this.textX2 = 12;
	if (this.heroFacingLeft) {
	    this.textIndex = this.altPitchTable[this.levelIndex];
	} else if (this.isBonusRound) {
	    this.textIndex = 279;
	} else {
	    this.textIndex = this.fontHeights[this.levelIndex];
	}
	this.showText(this.textIndex, true);
	// Reused as lines per page: (viewHeight - 45) / lineHeight, e.g. 5 for 128 and 16.
	this.itemCount = (this.viewHeight - 40 - 5) / this.lineHeight;
	this.levelBannerTimer = 0;
	graphics = this.backGraphics;
	// menuDepth is reused as the style of the current page; updateFrame ends a page when the next
	// line's style differs.
	this.menuDepth = this.fontWidths[0];
	this.curRow = 0;
	this.loadPhase = 0;
	this.gameSeed = 0;
	this.textX2 = 0;
	// logoIndex is reused as a position that updateFrame cycles from 0 to screenWidth - 67.
	this.logoIndex = 0;
	char savedMode = this.colorMode;
	this.column = new int[3];
	this.column[0] = 11;
	this.column[1] = 5;
	this.column[2] = 16;
	// colorMode 3 is kept, but cleared to 0 while this first frame is drawn and then restored.
	if (this.colorMode == '\003')
	    this.colorMode = '\0';
	this.drawTitleBar();
	this.drawTextPreview(3);
	this.drawScreen(true);
	this.colorMode = savedMode;
	this.needsUpdate = true;
	this.setPausedFlag();
    }

    final void closeTextView() {
	this.actorList.releaseFont();
	this.actorList = null;
	this.clearTextBlock();
	this.logoIndex = -1;
	this.column = null;
	this.releaseBuffer();
    }

    final void drawCursor(int x, int y) {
	graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	graphics.setColor(255, 255, 0);
	graphics.drawLine(x, y, x + 4, y);
	graphics.drawLine(x + 1, y + 1, x + 3, y + 1);
	graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
    }

    final void drawTextPreview(int lines) throws Exception {
	graphics = this.backGraphics;
	if (lines > 0)
	    this.drawTitleBar();
	if (lines > 1)
	    this.drawButtons(true);
	if (lines > 2)
	    this.fillRectClip(50, 9, this.screenWidth - 66, 22, 128);
	// draw the character that was just revealed
	if (this.gameSeed >> 8 > 0
		&& this.hintStrings[this.curRow].length() > 0) {
	    this.actorList.drawText(this.hintStrings[this.curRow],
		    (this.gameSeed >> 8) - 1, 1, 12 + this.textX2, 40
			    + this.loadPhase * this.lineHeight, 0);
	    // textX2 is the pen offset within the line and is reset with gameSeed when the line ends.
	    this.textX2 += this.actorList.getTextWidth(this.hintStrings[this.curRow],
		    (this.gameSeed >> 8) - 1, 1);
	}
    }

    final void updateFrame(int dt) throws Exception {
	this.actorOffset += dt;
	if (this.levelBannerTimer > 0) {
	    if (this.levelBannerTimer > 1) {
		if (this.heroFacingLeft) {
		    this.heroFacingLeft = false;
		}
		this.repaintNow();
		if (this.isBonusRound)
		    this.changeState(5122);
		else
		    this.changeState(8192);
	    }
	} else {
	    if (this.column != null) {
		this.logoIndex++;
		if (this.logoIndex > this.screenWidth - 67)
		    this.logoIndex = 0;
		for (int bar = 0; bar < 3; bar++) {
		    // Each value moves by -1 or +1; going below 0 resets it to 1, and above 21 to 19.
		    this.column[bar] += (this.nextRandom2() & 0x2) - 1;
		    if (this.column[bar] < 0)
			this.column[bar] = 1;
		    else if (this.column[bar] > 21)
			this.column[bar] = 19;
		}
	    }
	    if (this.isScrolling) {
		int prevCol;
		prevCol = this.gameSeed >> 8;
		int step;
		// Step is in 1/256 of a character: 7680*dt/1500, so dt=50 gives 256, one whole character.
		// The cap keeps the reveal to at most one character per call, because drawTextPreview
		// draws only the single character before gameSeed>>8. This holds even for onAction's
		// updateFrame(12000).
		if ((step = 7680 * dt / 1500) > 256)
		    step = 256;
		this.gameSeed += step;
		// Work is done only once a whole character has been passed. At line end the counter and
		// pen reset. A page ends after itemCount lines, on a style change or at the end of the
		// text.
		if (prevCol != this.gameSeed >> 8) {
		    if (this.gameSeed >> 8 >= this.hintStrings[this.curRow]
			    .length()) {
			this.gameSeed = 0;
			this.textX2 = 0;
			this.loadPhase++;
			if (this.loadPhase >= this.itemCount)
			    this.isScrolling = false;
			this.curRow++;
			if (this.curRow < this.bombs) {
			    if (this.menuDepth != this.fontWidths[this.curRow])
				this.isScrolling = false;
			} else
			    this.isScrolling = false;
		    }
		    if (this.isScrolling)
			this.drawTextPreview(0);
		}
	    }
	}
    }

    final void onAction(int key, int action) throws Exception {
	// Input is ignored until actorOffset, reset in startGame and advanced by updateFrame, reaches
	// 1000.
	if (this.actorOffset < 1000)
	    return;
	if (key == 589826 || action == 8 || key == 53) {
	    if (this.colorMode == '\001')
		this.updateFrame(12000);
	    else if (!this.isScrolling) {
		if (this.curRow < this.bombs) {
		    this.isScrolling = true;
		    this.loadPhase = 0;
		    this.menuDepth = this.fontWidths[this.curRow];
		    this.drawTextPreview(3);
		} else
		    this.levelBannerTimer = 1;
	    } else {
		this.gameSeed = 0;
		this.textX2 = 0;
		// Jumps past the rest of the page, meaning the lines sharing its style up to the page
		// limit. It then sets up the next page, or ends the text by setting levelBannerTimer.
		while (this.curRow < this.bombs
			&& this.menuDepth == this.fontWidths[this.curRow]
			&& this.loadPhase < this.itemCount) {
		    this.curRow++;
		    this.loadPhase++;
		}
		if (this.curRow < this.bombs) {
		    this.loadPhase = 0;
		    this.menuDepth = this.fontWidths[this.curRow];
		    this.drawTextPreview(3);
		} else
		    this.levelBannerTimer = 1;
	    }
	} else if (key == 589831) {
	    this.levelBannerTimer = 1;
	}
    }

    int[] dataWords;

    byte[][] buffers = new byte[4][];

    byte[][] datData = new byte[4][];

    int selectedIndex2 = -1;

    int frameCount;

    int[] channelState = new int[4];

    int rowCount;

    int lineCount;

    int bombCount;

    int actionDeadline;

    int animFrames2;

    int screenWidth;

    int screenHeight;

    boolean finished;

    boolean dirty;

    int clipX;

    boolean dirty2;

    boolean advancedMode;

    boolean keyRightFlag;

    boolean fireHeld;

    int selectedIndex;

    int stateFlags;

    boolean initialized;

    byte ballDir;

    short ballY;

    byte levelIndex;

    int scoreValue;

    int offsetTarget;

    int bonusCount;

    int direction;

    int bestScore;

    int elapsed;

    byte bonusOn;

    int enemyX;

    boolean isBonusRound;

    byte direction2;

    short entryCount;

    short activeCount;

    int heroSpeed;

    boolean heroFacingLeft;

    static int[] axisBuf = new int[2];

    short[] fontHeights = { 325, 323, 321, 319, 317, 315 };

    short[] altPitchTable = { 313, 311, 313, 311, 313, 311 };

    int countdown;

    String[] labels;

    int[][] cellData;

    int[] cellTypes;

    int[] cellFlags;

    int[] cellIds;

    int[][] starField;

    String[] hintStrings;

    int[] fontWidths;

    int currentMenu;

    int itemCount;

    int menuDepth;

    int textIndex;

    int textRow;

    int textPos;

    int textEnd;

    int curRow;

    int lineHeight;

    boolean autoScroll;

    int loadPhase;

    boolean needsUpdate;

    int bombs;

    int viewHeight;

    int textX2;

    int logoIndex;

    boolean isScrolling;

    boolean showingStats;

    int colorBg;

    int colorFg;

    int fractionAccum;

    int gameSeed;

    int delay;

    ActorList actorList;

    ActorList actorListAlt;

    boolean actorVisible;

    int actorSlot;

    int actorOffset;

    static int levelBannerTimer;

    static int[] column;

    static char colorMode;

    Image backBuffer;

    Graphics backGraphics;

    int mapCols;

    int checksum;

    long[] crcTable = new long[256];

    Random random = new Random(System.currentTimeMillis());

    int crcReady = 0;

    int buttonHeight;

    ActorList actorTemplate;

    static Image bufferImage;

    static Graphics gfx;

    int backgroundColor;

    int backColor;

    private AppMain app;

    static Graphics graphics;
}
