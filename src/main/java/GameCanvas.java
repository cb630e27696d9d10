import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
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
    int tilesetHeight;
    DirectGraphics directGraphics;
    /**
     * Big-endian 32-bit words read from "/data.bin". Most entries pack two 16-bit fields read as
     * signed shorts, so halves of 32768 and up come out negative.
     */
    int[] dataWords;
    Image[] images = new Image[7];
    byte[][] buffers = new byte[4][];
    byte[][] datData = new byte[4][];
    int pngLength;
    byte[] buffer;
    int imageEffect = -1;
    int[] tintColor;
    long lastTickTime;
    Sound[] sounds;
    int currentSound;
    boolean paused;
    boolean dirty;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    boolean firstLevelTips;
    byte stateStep;
    short currentMap;
    byte scrollDirection;
    short keyTime;
    int liquidLevel;
    int liquidDirection;
    boolean liquidRising;
    byte levelIndex;
    int scoreValue;
    int levelStartScore;
    byte liveActors;
    int respawnX;
    int respawnY;
    int beamTriggerIndex;
    int beamX;
    int beamDirection;
    boolean beamStarted;
    int debrisTime;
    int debrisX;
    int spawnTime;
    int spawnedEnemies;
    boolean hudDirty;
    int spreadAmmo;
    int grenades;
    int grenadeTimer;
    byte difficulty;
    int consoleIndex;
    int fieldParity;
    MenuState levelState;
    boolean isBonusRound;
    boolean busy;
    byte tourPhase;
    boolean levelSpritesLoaded;
    int tourPhaseTime;
    boolean objectSpawned;
    int nearestHit;
    short nodeCount;
    short edgeCount;
    short staticEdgeCount;
    short activeCount;
    short dynamicEdgeStart;
    boolean playerDied;
    /**
     * Static scratch arrays shared by the geometry methods. Every call overwrites them.
     */
    static int[] segmentOriginA = new int[2];
    static int[] segmentDirA = new int[2];
    static int[] segmentOriginB = new int[2];
    static int[] segmentDirB = new int[2];
    static int[] segmentHit = new int[2];
    static int[] segmentDelta = new int[2];
    static int[] hitPoint = new int[3];
    static byte[] cheatHistory = new byte[8]; //keeps the last commands for the cheat code
    /**
     * A fixed pool of 32 actors in which slot 0 is the player. nodes, edges and activeObjects have
     * fixed capacities of 200, 75 and 90.
     */
    static Actor[] actors = new Actor[32];
    static int[] beamEnd = new int[3];
    static Actor currentActor;
    /**
     * nodes hold pixel coordinates, and edges hold pairs of node indices.
     */
    static short[][] nodes = new short[200][2];
    static short[][] edges = new short[75][2];
    static short[][] activeObjects = new short[90][2];
    static short[] mapData = new short[380];
    int[] digitFrames = new int[]{
			0xF2, //0
			0xEE, //1
			0xEA, //2
			0xE6, //3
			0xE2, //4
			0xDE, //5
			0xDA, //6
			0xD6, //7
			0xD2, //8
			0xCE  //9
	};
    short[] levelMaps = {276, 268, 272, 272, 268, 276};
    short[][] levelTints = {new short[]{0, -1}, new short[]{0, -1}, new short[]{0, -1}, new short[]{2, 343}, new short[]{2, 341}, new short[]{0, -1}};
    short[] levelRecords = new short[]{
		0x0165,
		0x0163,
		0x0161,
		0x015F,
		0x015D,
		0x015B
	};
    short[] levelGrids = {363, 361, 359, 359, 361, 363};
    short[] playerFrames =new short[]{
		(short)0x0359,
		(short)0x02B4,
		(short)0x0000,
		(short)0x0331,
		(short)0x02A6,
		(short)0x028A,
		(short)0x0267,
		(short)0x0298,
		(short)0x03CE
	};
    short[] armedPlayerFrames=new short[]{
		(short)0x0359,
		(short)0x02DC,
		(short)0x0000,
		(short)0x0331,
		(short)0x02A6,
		(short)0x028A,
		(short)0x0267,
		(short)0x0298,
		(short)0x03CE
	};
    short[][] enemyFrames = {{1246, 1155, 0, 1207, 1141, 1113, 1075, 1127, 0, 1047, 0},
            {494, 566, 494, 505, 494, 374, 385, 494, 0, 385, 0}, {494, 566, 494, 505, 494, 374, 385, 494, 0, 385, 0}};
    short[] pickupSprites =new short[]{
		(short)0x0106,
		(short)0x0086,
		(short)0x0026,
		(short)0x0106,
		(short)0x0086,
		(short)0x00F6,
		(short)0x00F6
	};
    int textLineCount;
    int viewHeight;
    int logoIndex;
    boolean isScrolling;
    boolean showingStats;
    int textColor;
    int highlightColor;
    int fractionAccum;
    int textCursor;
    int scrollSpeed;
    ActorList textFont;
    int fontHeight;
    int lineSpacing;
    ActorList savedButtonFont;
    boolean handlingKey;
    int starGap;
    int inputTimer;
    static int levelBannerTimer;
    static char briefingMode;
    boolean loadingPainted;
    Image backBuffer;
    Graphics backGraphics;
    int playfieldY;
    int bufferRows;
    int bufferColumns;
    int bufferWidth;
    int cameraX;
    int cameraY;
    int mapColumns;
    int mapRows;
    int wrapStartX;
    int wrapStartWidth;
    int wrapEndSourceX;
    int wrapEndWidth;
    int wrapStartY;
    int wrapStartHeight;
    int wrapEndSourceY;
    int wrapEndHeight;
    int nextColumnX;
    int nextRowY;
    int cameraTargetX;
    int cameraTargetY;
    int screenRows;
    int screenColumns;
    long[] crcTable = new long[256];
    int crcReady = 0;
    Random random = new Random(System.currentTimeMillis());
    String[] buttonLabels = {"OK", "SELECT", "NEXT", "OPTIONS", "EXIT", "BACK", "PAUSE", "DONE", "CANCEL"};
    int leftKeyLabel = 0;
    int rightKeyLabel = 0;
    int buttonWidth;
    int buttonHeight;
    ActorList buttonFont;
    int keyColor;
    int keyLabelColor;
    boolean loadingPending;
    /**
     * One full sine cycle in 16 steps of 22.5 degrees, scaled to 127 and truncated: index 2 is 127
     * * sin 45° = 89.
     */
    static final byte[] sineTable = {
		0,
		48,
		89,
		117,
		127,
		117,
		89,
		48,
		0,
		-48,
		-89,
		-117,
		-127,
		-117,
		-89,
		-48
	};
    static byte[] pickupCounts = new byte[4];
    private AppMain main;
    static Graphics graphics;
    boolean repainting = false;
    int[] highScores = new int[4];
    int unlockedLevels;
    int savedLevel;
    int savedDifficulty;
    int savedScore;
    int savedHealth;
    boolean canvasReady;
    //screen resolution
    int screenWidth;
    int screenHeight;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    boolean boxActive;
    boolean advancedMode;
    boolean soundOn;
    boolean hintsOn;
    int scoreRank;
    /**
     * Screen state bits: 0x8000 loading, 0x1000 menu, 0x2000 game,
     * 0x4000 opening, 0x10000 ending.
     */
    int stateFlags;
    int tick;
    int dataPos;
    int[] keySequence;
    int stageTimer;
    int keyIndex;
    String[] labels;
    int[][] menuEntries;
    int[] menuStack;
    int[] menuSelection;
    int[] menuTitles;
    int[][] starField;
    int curRow;
    int lineHeight;
    boolean autoScroll;
    int loadPhase;
    boolean needsUpdate;
    boolean hasMap;
    int scrollY;
    long[] table = new long[256];
    int tableIndex = 0;
    static Image leftKeyImage;
    static Image rightKeyImage;
    static Graphics leftKeyGraphics;
    static Graphics rightKeyGraphics;
    private AppMain app;
    boolean repaintPending = false;
    int tilesetImage;
    boolean finished;
    boolean buttonsDirty;
    boolean initialized;
    short[] briefingTexts =new short[]{
			0x0145,
			0x0143,
			0x0141,
			0x013F,
			0x013D,
			0x013B
	};
    short[] retryTexts=new short[]{
			0x0139,
			0x0137,
			0x0139,
			0x0137,
			0x0139,
			0x0137
	};
    String[] textLines;
    int[] lineStyles;
    int currentMenu;
    int itemCount;
    int menuDepth;
    int textIndex;
    int textRow;
    int textPos;
    int textEnd;
    int textX;
    static int[] barHeights;
    /**
     * Game time in milliseconds, advanced while timerRunning is set.
     */
    int frame;
    /**
     * Pages of hint text, one array per hint.
     */
    String[][] labelStrings = new String[14][];
    /**
     * Sub state of the game screen: 2 playing, 3 level intro, 4 hint text.
     */
    byte subState;
    boolean hudRedraw;
    // text block IDs loaded for level objects 16 to 29
    short[] hintTexts=new short[]{
		0x0133, 0x0127, 0x0125, 0x0123,
		0x0121, 0x011F, 0x011D, 0x011B,
		0x0119, 0x0131, 0x012F, 0x012D,
		0x012B, 0x0129
	};
    int state;
    int level;
    boolean firstLevelIntro;
    byte mode;
    int step = 0;
    boolean pauseRequested;
    boolean timerRunning;
    byte levelPhase;
    int hintIndex;
    boolean levelCleared;
    int hintShownTime;
    int hintPage;
    boolean visibilityChanged;
    boolean loading;
    int frameCounter;


    final void loadPackedTable() throws Exception {
        DataInputStream stream;
        // The resource begins with a big-endian int giving the byte length of what follows.
        int n = (stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"))).readInt();
        // n is a byte count; up to three bytes past the last multiple of four are read but not
        // stored.
        dataWords = new int[n >> 2];
        byte[] bytes = new byte[n];
        stream.readFully(bytes);
        int words = n >> 2;
        for (int idx = 0; idx < words; ++idx) {
            int pos = idx << 2;
            // The first byte needs no mask because the shift by 24 discards its sign extension.
            // Bytes 0x12 0x34 0x56 0x78 give 0x12345678.
            dataWords[idx] = (bytes[pos] << 24)
                    | ((bytes[pos + 1] & 0xFF) << 16)
                    | ((bytes[pos + 2] & 0xFF) << 8)
                    | (bytes[pos + 3] & 0xFF);
        }
        stream.close();
    }

    final void releaseTable() {
        dataWords = null;
    }

    // Reads the 16-bit entry at the given index; entries are packed two per word after the header half-word.
    final int readTableWord(int base, int index) {
        long highShift;
        int i = index + 1;
        int wordIdx = base + (i >> 1);
        // Index 0 reads the low half of word base, index 1 the high half of base + 1, and index 2
        // the low half of base + 1. The high half of word base is the header, which the group
        // readers use as the entry count. Results are 0..65535.
        if ((i & 1) != 0) {
            highShift = 0;
        } else {
            highShift = 16;
        }
        return (int) (((long) dataWords[wordIdx] >> highShift) & 65535);
    }

    final void initCrcTable() {
        for (int n = 0; n < 256; ++n) {
            long crc = n;
            for (int k = 0; k < 8; ++k) {
                // Reflected CRC-32 polynomial, the checksum PNG chunks carry.
                crc = (crc & 1L) != 0L
                        ? 0xedb88320L ^ crc >> 1
                        : crc >> 1;
            }
            this.crcTable[n] = crc;
        }
        crcReady = 1;
    }

    final long updateCrc(long crc, byte[] data, int count, int offset) {
        long result = crc;
        if (crcReady == 0) {
            initCrcTable();
        }
        for (int idx = 0; idx < count; ++idx) {
            // Only the low byte of result ^ data is used, so the byte's sign extension does not
            // matter and results stay within 32 bits.
            int tableIndex = (int) (result ^ (long) data[idx + offset]) & 0xFF;
            result = this.crcTable[tableIndex] ^ result >> 8;
        }
        return result;
    }

    final boolean writeCrc(byte[] data, int offset, int start) {
        // This is CRC-32: it starts from all ones and is inverted at the end. The offset argument
        // is the byte count and start is the first index. The result is stored big-endian right
        // after the counted bytes.
        long crc = updateCrc(0xFFFFFFFFL, data, offset, start) ^ 0xFFFFFFFFL;
        data[start + offset + 0] = (byte) ((crc >> 24) & 0xFFL);
        data[start + offset + 1] = (byte) ((crc >> 16) & 0xFFL);
        data[start + offset + 2] = (byte) ((crc >> 8) & 0xFFL);
        data[start + offset + 3] = (byte) ((crc >> 0) & 0xFFL);
        return true;
    }

    /**
     * On success out[0] is the index of the type code; on failure out is left untouched.
     */
    final boolean findPngChunk(int type, int[] out) {
        for (int idx = 0; idx < pngLength; ++idx) {
            if (buffer[idx] == type >> 24
                    && buffer[idx + 1] == ((type >> 16) & 0xFF)
                    && buffer[idx + 2] == ((type >> 8) & 0xFF)
                    && buffer[idx + 3] == (type & 0xFF)) {
                // The big-endian length sits in the four bytes before the type. Adding 4 makes
                // out[1] cover type plus data, which is the span the chunk CRC covers.
                out[1] = ((buffer[idx - 4] & 0xFF) << 24)
                        + ((buffer[idx - 3] & 0xFF) << 16)
                        + ((buffer[idx - 2] & 0xFF) << 8)
                        + ((buffer[idx - 1] & 0xFF) << 0) + 4;
                out[0] = idx;
                return true;
            }
        }
        return false;
    }

    final int loadImage(String name, int slot, boolean showIntro) {
        // imageEffect stays set after the call, so every later load is recoloured until it is set
        // back to -1. Load failures leave images[slot] as it was. -1 is returned only when the
        // resource cannot be read; a failed decode still returns 0.
        if (imageEffect == -1) {
            try {
                images[slot] = Image.createImage(name);
            } catch (Exception e) {
            } catch (Error e) {
            }
        } else {
            pngLength = 0;
            if (buffer != null) {
                System.gc();
                buffer = null;
            }
            try {
                // A resource may store its length in place of the PNG signature.
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
                int data = 0;
                int read;
                while ((read = stream.read()) != -1) {
                    // The first four bytes are collected big-endian. If they are not the PNG
                    // signature they are taken as the total length and counting stops; otherwise
                    // every byte is counted.
                    if (pngLength < 4) {
                        data = (data << 8) + read;
                        if (pngLength == 3
                                && data != -1991225785) {
                            pngLength = data;
                            break;
                        }
                    }
                    ++pngLength;
                }
                stream.close();
                // The counting stream cannot be rewound, so the resource is opened again to read
                // pngLength bytes from the start.
                DataInputStream stream1 = new DataInputStream(getClass().getResourceAsStream(name));
                buffer = new byte[pngLength];
                stream1.readFully(buffer);
                stream1.close();
            } catch (Exception e) {
                buffer = null;
                return -1;
            } catch (Error e) {
                buffer = null;
                return -1;
            }
            // Writing the signature bytes here lets a length-prefixed file decode the same as a
            // plain one.
            buffer[0] = -119;
            buffer[1] = 80;
            buffer[2] = 78;
            buffer[3] = 71;
            int[] chunk = new int[2];
            // Locates the chunk with this four-byte type code; applyColorEffect treats its data as
            // RGB triples. A PNG without that chunk is decoded unchanged.
            if (findPngChunk(1347179589, chunk)) {
                // chunk[0] + 4 skips the type code to the chunk data, and chunk[1] - 4 is the data
                // length.
                applyColorEffect(buffer, chunk[0] + 4, chunk[1] - 4);
                // The chunk bytes were changed, so the CRC over type and data is recomputed; a
                // decoder that checks CRCs would reject the old value.
                writeCrc(buffer, chunk[1], chunk[0]);
            }
            try {
                images[slot] = Image.createImage(buffer, 0, pngLength);
            } catch (ArrayIndexOutOfBoundsException e) {
            } catch (IllegalArgumentException e) {
            } catch (NullPointerException e) {
            }
            buffer = null;
        }
        return 0;
    }

    final void setImageLoadTarget(int index, int value) {
        setImageTarget(index, new int[]{value});
    }

    final void setImageTarget(int index, int[] tints) {
        imageEffect = index;
        tintColor = tints;
    }

    final void loadFrameImage(int i, boolean showIntro) throws Exception {
        int count = (short) (dataWords[i] & 65535);
        short imageSlot = (short) ((dataWords[i] & -65536) >> 16);
        short fileNo = (short) (dataWords[i + 1] & 65535);
        // In word i the low half is the reference count and the high half the images[] slot; the
        // low half of word i+1 is the file number. The image loads only when the count goes from 0
        // to 1, so file number 12 loads "/12.png" once.
        if ((0) == count++) {
            loadImage(new StringBuffer().append("/").append(Integer.toString(fileNo)).append(".png").toString(), imageSlot, false);
        }
        dataWords[i] = (dataWords[i] & -65536) | count;
    }

    final void releaseImage(int i) {
        int count = (short) (dataWords[i] & 65535);
        short imageSlot = (short) ((dataWords[i] & -65536) >> 16);
        if (--count == 0) {
            images[imageSlot] = null;
        }
        // The clamp lets an extra release leave the count at 0 instead of going negative.
        if (count < 0) {
            count = 0;
        }
        dataWords[i] = (dataWords[i] & -65536) | count;
    }

    final void loadDatData(int i) throws Exception {
        int count = (short) (dataWords[i] & 65535);
        // Same count layout. The high half names both the "/<slot>.dat" resource and the datData
        // index, so it must be 0..3.
        if (0 == count++) {
            short slot = (short) ((dataWords[i] & -65536) >> 16);
            DataInputStream stream;
            int n = (stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(Integer.toString(slot)).append(".dat").toString()))).readInt();
            this.datData[slot] = new byte[n];
            stream.readFully(this.datData[slot]);
            stream.close();
        }
        dataWords[i] = (dataWords[i] & -65536) | count;
    }

    final void releaseDatData(int i) {
        int count = (short) (dataWords[i] & 65535);
        if (--count == 0) {
            short slot = (short) ((dataWords[i] & -65536) >> 16);
            this.datData[slot] = null;
            System.gc();
        }
        dataWords[i] = (dataWords[i] & -65536) | count;
    }

    final void loadMapRes(int i) throws Exception {
        // In word i+1, bits 24..31 hold the map slot (0..3 for buffers), bits 16..23 the count,
        // and the low half the frame-image entry. The count only moves from 0 to 1 here, so
        // repeated loads do not stack and one releaseMap frees the map.
        int count = (byte) ((dataWords[i + 1] & 16711680) >> 16);
        if (0 == count) {
            byte mapSlot = (byte) ((dataWords[i + 1] & -16777216) >> 24);
            DataInputStream stream;
            int n = (stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(Integer.toString(mapSlot)).append(".map").toString()))).readInt();
            this.buffers[mapSlot] = new byte[n];
            stream.readFully(this.buffers[mapSlot]);
            stream.close();
            // The frame image keeps its own count and gains a reference only on the map's first
            // load.
            loadFrameImage((short) (dataWords[i + 1] & 65535), false);
            ++count;
        }
        // -16711681 clears bits 16..23 only, keeping the slot and frame-image entry.
        dataWords[i + 1] = (dataWords[i + 1] & -16711681) | (count << 16);
    }

    final void releaseMap(int i) {
        releaseImage((short) (dataWords[i + 1] & 65535));
        int count = (byte) ((dataWords[i + 1] & 16711680) >> 16);
        if (--count == 0) {
            this.buffers[(byte) ((dataWords[i + 1] & -16777216) >> 24)] = null;
        }
        if (count < 0) {
            count = 0;
        }
        dataWords[i + 1] = (dataWords[i + 1] & -16711681) | (count << 16);
    }

    final void loadDatFor(int i) throws Exception {
        loadDatData((short) (dataWords[i + 1] & 65535));
    }

    final void releaseDatFor(int i) {
        releaseDatData((short) (dataWords[i + 1] & 65535));
    }

    final void loadFrameSet(int i, boolean showIntro) throws Exception {
        loadFrameImage((short) ((dataWords[i + 2] & -65536) >> 16), showIntro);
    }

    final void releaseFrameSet(int i) {
        releaseImage((short) ((dataWords[i + 2] & -65536) >> 16));
    }

    /**
     * Word i holds the x and y offsets and word i+1 the frame size. The low half of word i+2 and
     * the high half of word i+3 give the frame's position in the sheet. The high half of word i+2
     * names a frame-image entry, and that entry's high half is the images[] index.
     */
    final void drawSprite(int i, int x, int y) {
        int px = x + (short) ((dataWords[i] & -65536) >> 16);
        int py = y + (short) (dataWords[i] & 65535);
        short srcX = (short) ((dataWords[i + 1] & -65536) >> 16);
        short srcY = (short) (dataWords[i + 1] & 65535);
        short width = (short) (dataWords[i + 2] & 65535);
        short height = (short) ((dataWords[i + 3] & -65536) >> 16);
        short slot = (short) ((dataWords[i + 2] & -65536) >> 16);
        // The whole sheet is drawn shifted so the frame's sheet position falls on (px, py), and a
        // clip the size held in word i+1 hides the rest. For a frame at sheet (32, 16), size 8x8,
        // and target (100, 50), the sheet goes at (68, 34) and the clip is (100, 50, 8, 8).
        drawClipped((short) ((dataWords[slot] & -65536) >> 16), px - width, py - height, px, py, srcX, srcY, false);
    }

    final void drawSpriteMirrored(int i, int x, int y) {
        int px = x - (short) ((dataWords[i] & -65536) >> 16);
        int py = y + (short) (dataWords[i] & 65535);
        short srcX = (short) ((dataWords[i + 1] & -65536) >> 16);
        short srcY = (short) (dataWords[i + 1] & 65535);
        short width = (short) (dataWords[i + 2] & 65535);
        short height = (short) ((dataWords[i + 3] & -65536) >> 16);
        short slot = (short) ((dataWords[i + 2] & -65536) >> 16);
        short image = (short) ((dataWords[slot] & -65536) >> 16);
        // The sheet is flipped before clipping, so the frame that starts at sheet x = width ends
        // at px instead of starting there. With a 128-wide sheet, a frame at 32 that is 8 wide,
        // and px 100, the sheet goes at x 4 and the frame shows at 92..99.
        drawClipped(image, px + width - this.images[image].getWidth(), py - height, px - srcX, py, srcX, srcY, true);
    }

    /**
     * Trims the target rectangle to the clip window. Nothing is drawn when the rectangle ends up
     * empty or the image slot is not loaded. The clip set on graphics stays in place for later
     * draws.
     */
    final void drawClipped(int image, int x, int y, int cx, int cy, int sw, int sh, boolean mirror) {
        if (cx < this.clipX) {
            sw -= this.clipX - cx;
            cx = this.clipX;
        }
        if (cx + sw > this.clipX + this.clipWidth) {
            sw = this.clipX + this.clipWidth - cx;
        }
        if (cy < this.clipY) {
            sh -= this.clipY - cy;
            cy = this.clipY;
        }
        if (cy + sh > this.clipY + this.clipHeight) {
            sh = this.clipY + this.clipHeight - cy;
        }
        if (sw > 0
                && sh > 0) {
            updateRect(cx, cy, sw, sh);
            graphics.setClip(cx, cy, sw, sh);
            if (this.images[image] != null) {
                if (mirror) {
                    DirectGraphics directGraphics;
                    (directGraphics = DirectUtils.getDirectGraphics(graphics)).drawImage(this.images[image], x, y, 20, 8192);
                } else {
                    graphics.drawImage(this.images[image], x, y, 20);
                }
            }
        }
    }

    final void loadSpriteParts(int i, boolean showIntro) throws Exception {
        short group = (short) ((dataWords[i + 1] & -65536) >> 16);
        // The high half of the group's first word is the part count; the entries are read with
        // readTableWord.
        short count = (short) ((dataWords[group] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            loadFrameSet(readTableWord(group, idx), showIntro);
        }
    }

    final void releaseSpriteParts(int i) {
        short group = (short) ((dataWords[i + 1] & -65536) >> 16);
        short count = (short) ((dataWords[group] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            releaseFrameSet(readTableWord(group, idx));
        }
    }

    final void drawParts(int i, int x, int y) {
        // skip -1 matches no index, so every part is drawn.
        drawPartsSkip(i, x, y, -1);
    }

    final void drawPartsSkip(int i, int x, int y, int skip) {
        short group = (short) ((dataWords[i + 1] & -65536) >> 16);
        short list = (short) (dataWords[i + 1] & 65535);
        short count = (short) ((dataWords[group] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            if (idx != skip) {
                int part = readTableWord(list, idx);
                // Each part's offset entry holds x in the high half and y in the low half.
                drawSprite(readTableWord(group, idx), x + (short) ((dataWords[part] & -65536) >> 16), y + (short) (dataWords[part] & 65535));
            }
        }
    }

    final void drawPartsMirrored(int i, int x, int y, int skip) {
        short group = (short) ((dataWords[i + 1] & -65536) >> 16);
        short list = (short) (dataWords[i + 1] & 65535);
        short count = (short) ((dataWords[group] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            if (idx != skip) {
                int part = readTableWord(list, idx);
                // Mirrored parts subtract the x offset so the layout flips around x.
                drawSpriteMirrored(readTableWord(group, idx), x - (short) ((dataWords[part] & -65536) >> 16), y + (short) (dataWords[part] & 65535));
            }
        }
    }

    final void loadSpriteGroup(int i, boolean showIntro) throws Exception {
        short group = (short) ((dataWords[i] & -65536) >> 16);
        short count = (short) ((dataWords[group] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            loadSpriteParts(readTableWord(group, idx), showIntro);
        }
    }

    final void releaseSpriteGroup(int i) {
        short group = (short) ((dataWords[i] & -65536) >> 16);
        short count = (short) ((dataWords[group] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            releaseSpriteParts(readTableWord(group, idx));
        }
    }

    final void applyColorEffect(byte[] data, int offset, int len) {
        switch (imageEffect) {
            case 1:
                for (int pos = offset; pos < offset + len; pos += 3) {
                    int red;
                    if ((red = data[pos + 0] & 255) < 0) {
                        red = 255 + red;
                    }
                    int green;
                    if ((green = data[pos + 1] & 255) < 0) {
                        green = 255 + green;
                    }
                    int blue;
                    if ((blue = data[pos + 2] & 255) < 0) {
                        blue = 255 + blue;
                    }
                    // Only grey entries (r == g == b) are tinted, scaled by their level; other
                    // colours are kept. Tint 0xFF8000 on level 200 gives (199, 100, 0).
                    if (red == green
                            && red == blue
                            && green == blue) {
                        int level = red;
                        int tintR = (tintColor[0] >> 16) & 255;
                        int tintG = (tintColor[0] >> 8) & 255;
                        int tintB = tintColor[0] & 255;
                        data[pos + 0] = (byte) ((tintR * level) >> 8);
                        data[pos + 1] = (byte) ((tintG * level) >> 8);
                        data[pos + 2] = (byte) ((tintB * level) >> 8);
                    }
                }
                break;
            case 2:
                try {
                    loadDatFor(tintColor[0]);
                } catch (Exception e) {
                    // If the colour data cannot be loaded the palette is left as is; the caller
                    // still rewrites the CRC.
                    return;
                }
                // Word tintColor[0] holds the start offset. Word +1 holds the byte length in its
                // high half and, in its low half, the entry whose high half is the datData slot.
                // The first length / 2 bytes are source RGB triples and the second half the
                // targets at matching positions.
                short frameRef = (short) (dataWords[tintColor[0] + 1] & 65535);
                short datSlot = (short) ((dataWords[frameRef] & -65536) >> 16);
                int dataStart = dataWords[tintColor[0]];
                short length = (short) ((dataWords[tintColor[0] + 1] & -65536) >> 16);
                int hitA = 0;
                int hitB = 0;
                // Replace each palette colour by the target of its nearest source colour.
                for (int pos = offset; pos < offset + len; pos += 3) {
                    // This starting value is above the largest squared distance, 3 * 255 * 255 =
                    // 195075, so the first source colour always wins. With no source colours the
                    // entry is kept, and ties keep the earlier source.
                    int bestDist = 268435455;
                    int pr = data[pos + 0] & 255;
                    int pg = data[pos + 1] & 255;
                    int pb = data[pos + 2] & 255;
                    for (int k = dataStart; k < dataStart + (length >> 1); k += 3) {
                        int qr = this.datData[datSlot][k + 0] & 255;
                        int qg = this.datData[datSlot][k + 1] & 255;
                        int qb = this.datData[datSlot][k + 2] & 255;
                        int dist;
                        if ((dist = (pr - qr) * (pr - qr) + (pg - qg) * (pg - qg) + (pb - qb) * (pb - qb)) < bestDist) {
                            int tr = this.datData[datSlot][(length >> 1) + k + 0] & 255;
                            int tg = this.datData[datSlot][(length >> 1) + k + 1] & 255;
                            int tb = this.datData[datSlot][(length >> 1) + k + 2] & 255;
                            data[pos + 0] = (byte) tr;
                            data[pos + 1] = (byte) tg;
                            data[pos + 2] = (byte) tb;
                            bestDist = dist;
                        }
                    }
                }
                // Releases the reference taken above, so the data is freed again unless it is held
                // elsewhere.
                releaseDatFor(tintColor[0]);
                break;
        }
    }

    final void seedRandom(int seed) {
        // The same seed reproduces the same java.util.Random sequence.
        this.random.setSeed(seed);
    }

    final int nextRandomInt() {
        return this.random.nextInt();
    }

    final void pauseGame() {
        handleVisibilityChange(false);
        paused = true;
    }

    final void unpauseGame() {
        this.paused = false;
        this.dirty = true;
        // The tick clock restarts so the next tick is timed from now.
        this.lastTickTime = System.currentTimeMillis();
        handleVisibilityChange(true);
        // run() is called directly, so the loop runs on the caller's thread rather than a new one.
        run();
    }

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
		buttonFont = new ActorList(this);
		buttonFont.reset();
		buttonFont.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		computeButtonSize();

		if (screenWidth - (buttonWidth << 1) < (buttonWidth >> 1)) {
			computeButtonSize();
		}

		keyColor = 0xffffff;
		keyLabelColor = 0;

		leftKeyImage = Image.createImage(buttonWidth, buttonHeight);
		rightKeyImage = Image.createImage(buttonWidth, buttonHeight);

		leftKeyGraphics = leftKeyImage.getGraphics();
		rightKeyGraphics = rightKeyImage.getGraphics();
		
	}

	final void releaseImages() {
		// Both ids are cleared first so drawButtons stops drawing these images before they are set
		// to null.
		setButtonImages(0, 0);
		leftKeyImage = null;
		rightKeyImage = null;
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
		
		g.setColor(keyColor);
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

		buttonFont.setColor(keyLabelColor);
				
		setClipRect(0, 0, buttonWidth, buttonHeight);
		
		// The id must be a valid buttonLabels index. Id 0 means "no button" to setButtonImages, so
		// the "OK" label is never drawn as a button.
		buttonFont.drawText(buttonLabels[id & 0xffff], 0, buttonLabels[id & 0xffff].length(),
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
		leftKeyLabel = f;
		rightKeyLabel = c;

		if (leftKeyLabel != 0 && leftKeyImage != null) {
			drawButton(leftKeyGraphics, leftKeyLabel);
		}

		if (rightKeyLabel != 0 && rightKeyImage != null) {
			drawButton(rightKeyGraphics, rightKeyLabel);
		}

		markDirty();
	}

	/**
	 * Checks which button to draw
	 */
	final void drawButtons(boolean driveState) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (leftKeyLabel != 0) {
			graphics.drawImage(leftKeyImage, 0, screenHeight - 1, 
							Graphics.BOTTOM | Graphics.LEFT);
		}

		if (rightKeyLabel != 0) {
			graphics.drawImage(rightKeyImage, screenWidth - 1, 
								screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	/**
	 * Convert from the hardware keys to the soft key equivalent.
	 */
	final int resolveSoftKey(final int keyCode) {

		// Key codes -6 and -7 are the left and right soft keys. They return the shown label id
		// instead of the raw key code, but only when that button is active.
		if (keyCode == -6 && leftKeyLabel != 0) {
			return leftKeyLabel;
		}

		if (keyCode == -7 && rightKeyLabel != 0) {
			return rightKeyLabel;
		}

		return keyCode;
	}

	final void repaintNow() {
		// repainting is true only while serviceRepaints blocks for the synchronous paint.
		repainting = true;
		repaint();
		serviceRepaints();
		repainting = false;
		repaintPending = true;
	}

	final void saveConfig() {
        final int[] temp = new int[highScores.length + 10];
        int i = 0;

        // Record layout: version 1, the four highScores entries, then nine values as 14
        // big-endian ints (56 bytes). loadConfig reads the same order.
        temp[i++] = 1;

        for (int j = 0; j < highScores.length; j++) {
            temp[i++] = highScores[j];
        }

        temp[i++] = unlockedLevels;
        temp[i++] = savedLevel;
        temp[i++] = savedDifficulty;
        temp[i++] = savedScore;
        temp[i++] = savedHealth;
        temp[i++] = soundOn ? 1 : 0;
        // This slot is always 5, and loadConfig skips it.
        temp[i++] = 5;
        temp[i++] = hintsOn ? 1 : 0;
        temp[i++] = scoreRank;
        byte[] queue = new byte[i << 2];

        for (int j = 0; j < i; j++) {
            final int t = j << 2;
            final int d = temp[j];
            queue[t+0] = (byte) (d >> 24);
            queue[t+1] = (byte) (d >> 16);
            queue[t+2] = (byte) (d >> 8);
            queue[t+3] = (byte) (d);
        }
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
		hintsOn = true;
		final byte[] queue = new byte[(highScores.length + 10) * 4];
        final int[] temp = new int[(highScores.length + 10)];
        final RecordStore rs;
        try
        {
            rs = RecordStore.openRecordStore("config", false);
            // Legge il record da riempire, ricordo che per convenzione è l'indice 1
            rs.getRecord(1, queue, 0);
            rs.closeRecordStore();
        }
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
        for (int j = 0; j < highScores.length; j++) {
            highScores[j] = temp[i++];
        }
        unlockedLevels = temp[i++];
        // The stored value is consumed to keep the read position, then reset.
        unlockedLevels = 0;
        savedLevel = temp[i++];
        savedDifficulty = temp[i++];
        savedScore = temp[i++];
        savedHealth = temp[i++];
        soundOn = (temp[i++] != 0);
        i++;
        hintsOn = (temp[i++] != 0);
        scoreRank = temp[i];

    }

	final void resetHighScores() {
		// Defaults are in descending order, which recordScore relies on when inserting and moving
		// entries.
		highScores[0] = 20480;
		highScores[1] = 16384;
		highScores[2] = 12288;
		highScores[3] = 4096;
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

	
	final void startCanvas() throws Exception {
		// canvasReady makes this setup run once until stopCanvas clears it.
		if (!canvasReady) {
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
			newGame();
			canvasReady = true;
			Display.getDisplay(app).setCurrent(this);
		}
	}
	
	final void stopCanvas() {
		paused = true;
		if (canvasReady) {
			leaveState();
			releaseImages();
			releaseTable();
			canvasReady = false;
		}
	}

	final void recordScore() {
        int i, j;
        if (scoreRank >= 0) {
            // This run already has a table entry: it moves up past every lower score, and ties
            // keep the older entry above.
            if (scoreValue > highScores[scoreRank]) {
                // move the entry up one place at a time
                for (i = scoreRank; (i > 0) && (highScores[i - 1] < scoreValue); i--) {
                    highScores[i] = highScores[i - 1];
                }
                highScores[i] = scoreValue;
                scoreRank = i;
                saveConfig();
            }
        } else {
            for (i = 0; i < highScores.length; i++) {
                if (highScores[i] < scoreValue) {
                    scoreRank = i;
                    for (j = highScores.length - 1; j > i; j--) {
                        highScores[j] = highScores[j -1];
                    }
                    highScores[i] = scoreValue;
                    saveConfig();
                    return;
                }
            }
        }
	}
    
	final void resetRun() {
		unlockedLevels = 0;
		savedLevel = 0;
		savedDifficulty = 0;
		savedScore = 0;
		scoreRank = -1;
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
		short dataId = (short)((dataWords[(short) (dataWords[data + 1] & 0xffff)]&0xffff0000) >> 16);
		int pos = dataWords[data];
		int len = (short) ((dataWords[data+1] & 0xffff0000) >> 16);
		byte[] temp = new byte[len];
		for (int i = 0; i < len; i++)
			temp[i] = datData[dataId][pos+i];
		sounds[index] = new Sound(temp, 1);
		releaseDatFor(data);
	}

	final void playSound(int index) {
        if (soundOn) {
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
		soundOn = true;
		currentSound = -1;
		sounds = new Sound[5];
		loadSound(0, 332);
		loadSound(2, 334);
		loadSound(3, 336);
		loadSound(4, 338);
	}


	final void enterOpening() throws Exception {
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
		stateStep = 0;
		logoIndex = -1;
		starGap = 16;

		initStarField();
	}

	final void leaveOpening() {
		releaseFrameSet(6);
		releaseFrameSet(2);

		if (logoIndex != -1) releaseFrameSet(12);

		computeMapBounds();
	}

	final void updateOpening(int t) throws Exception {

		stageTimer += t;
		// Each phase lasts 2500 time units. After phase 4 the state changes to 4097.
		if (stageTimer > 2500) {
			stageTimer = 0;
			stateStep++;

			if (stateStep > 4) {
				changeState(4097);
			}
		}

		if (stateStep == 3 || stateStep == 4) {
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

	final void paintOpening(boolean clip) {
		setClipRect(0, 0, screenWidth, screenHeight);

		switch (stateStep) {
		case 0:
			fillRectClip(0, 0, screenWidth, screenHeight, 0xcc0000);
			drawSprite(6, (screenWidth - (short) ((dataWords[7] & ~0xffff) >> 16) - (short) ((dataWords[6] & ~0xffff) >> 16)) >> 1, 
						 (screenHeight - (short) (dataWords[7] & 0xffff)) >> 1);
			return;

		case 1:
			// title
			fillRectClip(0, 0, screenWidth, screenHeight, 0xffffff);
			drawSprite(2, (screenWidth - (short) ((dataWords[3] & ~0xffff) >> 16) - (short) ((dataWords[2] & ~0xffff) >> 16)) >> 1, 
						 (screenHeight - (short) (dataWords[3] & 0xffff)) >> 1);
			return;

		case 2:
			// Forces the next updateOpening call to move past this phase.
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
			stateStep++;
			break;
		default:
			break;
		}
	}

	final void openingKeyPressed(int code, int type) throws Exception {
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

			stateStep++;
			if (stateStep >= 3) {
				// A wrong key skips a phase. From phase 3 onward it jumps straight to 5 and leaves
				// the state.
				stateStep = 5;
			}
			
			if (stateStep > 4) {
				changeState(4097);
			}
		}
	}

	final short readShort(int file) {
		final short low = (short) readByte(file);
		// Little-endian: bytes 0x34, 0x12 give 0x1234. Values of 0x8000 and above come out
		// negative.
		return (short) (low + (readByte(file) << 8));
	}

	final int readByte(int file) {
		final int data = datData[file][dataPos++];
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
		return nextRandomInt() & 0x7fffffff;
	}

	final void loadLevelData(int level) throws Exception {
		nodeCount = 0;
		edgeCount = 0;
		activeCount = 0;

		loadDatFor(level);
		final short table = (short) (dataWords[level + 1] & 0xffff);
		final short pos = (short) ((dataWords[table] & 0xffff0000) >> 16);
		dataPos = dataWords[level];

		// edges
		edgeCount = readShort(pos);
		staticEdgeCount = edgeCount;
		dynamicEdgeStart = edgeCount;
    	short x, y;
    	int type;
		for (int i = 0; i < edgeCount; i++) {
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

			nodes[nodeCount][0] = x;
			nodes[nodeCount][1] = y;
			nodeCount++;
		}

		// actives
		activeCount = readShort(pos);
		for (int i = 0; i < activeCount; i++) {
			x = readShort(pos);
			y = readShort(pos);
			type = readByte(pos);

			nodes[nodeCount][0] = x;
			nodes[nodeCount][1] = y;
			// Each active object keeps the index of its position in nodes.
			activeObjects[i][0] = nodeCount;
			activeObjects[i][1] = (short) type;
			nodeCount++;
		}

		releaseDatFor(level);

	}

	final void loadTable(int level) throws Exception {
		final short table = levelGrids[level];
		loadDatFor(table);
		final short pos = (short) (dataWords[table + 1] & 0xffff);
		final short table2 = (short) ((dataWords[pos] & 0xffff0000) >> 16);
		dataPos = dataWords[table];
		final short len = (short) ((dataWords[table + 1] & 0xffff0000) >> 16);
		int j = 0;
		while (dataPos < dataWords[table] + len) {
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
		scoreValue = addBcd(scoreValue, points);
		if (difficulty != 0) {
			// This bonus applies only when difficulty is non-zero.
			scoreValue = addBcd(scoreValue, (points >> 8) * 64);
		}
	}

	// adds two packed BCD numbers of eight digits
	final int addBcd(int a, int b) {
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
	final int subtractBcd(int a, int b) {
		// The nines' complement plus one is the tens' complement. For 0x50 - 0x20, 0x50 +
		// 0x99999980 gives 0x30 with the carry dropped. If b exceeds a, the result wraps modulo
		// 10^8.
		return addBcd(a, addBcd(0x99999999 - b, 1));
	}

	final void loadMap(int p) throws Exception {
		loadDatFor(p);
		final short table = (short) (dataWords[p + 1] & 0xffff);
		final short pos = (short) ((dataWords[table] & 0xffff0000) >> 16);
		dataPos = dataWords[p];
		final int len = readByte(pos);
		labels = new String[len];
		for (int i = 0; i < len; i++) {
			labels[i] = readString(pos).toUpperCase();
		}
		final int n = readByte(pos);
		menuStack = new int[n];
		menuSelection = new int[n];
		menuTitles = new int[n];
		menuEntries = new int[n][];
		for (int i = 0; i < n; i++) {
			final int type = readByte(pos);
			// The second byte of each cell is read and discarded.
			readByte(pos);
			menuTitles[i] = type;
			final int len_ = readByte(pos);
			menuEntries[i] = new int[4*len_];
			for (int j = 0; j < len_; j++) {
				final int f1 = readByte(pos);
				final int f2 = readByte(pos);
				final int f3 = readByte(pos);
				final int f4 = readByte(pos);
				menuEntries[i][4*j] = f1;
				menuEntries[i][4*j+1] = f2;
				// The third and fourth bytes are stored in swapped order.
				menuEntries[i][4*j+2] = f4;
				menuEntries[i][4*j+3] = f3;
			}
		}
	}

	final void resetMap() throws Exception {
		needsUpdate = true;
		hasMap = false;
		starField = null;
	}

	final void updateMenu(int movement) throws Exception {

		// Movement is capped at 100 per call so a long frame cannot skip rows.
		if (movement > 100) {
			movement = 100;
		}

		if (autoScroll) {
			// fractionAccum and loadPhase are fixed point with 8 fractional bits.
			movement *= scrollSpeed;
			movement /= 1000;

			fractionAccum -= movement;

			// continue smooth scroll
			if ((fractionAccum >> 8) > -lineHeight) {
				drawLines(-(viewHeight << 8), curRow + 
						  ((viewHeight - textCursor) / lineHeight), 1);
				return;
			}

			// get up one row
			fractionAccum = 0;
			drawLines(loadPhase, curRow + 
						((viewHeight - textCursor) / lineHeight), 1);
			curRow++;

			// smooth scroll wraparound code
			loadPhase += (lineHeight << 8);
			// Rows sit in a ring one row taller than the view. With viewHeight 96 and lineHeight
			// 12, the position wraps once it reaches 108.
			if ((loadPhase >> 8) >= viewHeight + lineHeight) {
				loadPhase = (textCursor << 8);
			}

			// final row
			if (curRow >= textLineCount) {
				autoScroll = false;
				menuKeyPressed(589829, 0);
				return;
			}

		} else {
			keyTime += movement;

			if (starField != null) {
				updateStars(movement);
			}

			// In manual mode a row step happens only after keyTime passes 100. scrollDirection 1 steps up
			// and 2 steps down.
			if (keyTime > 100) {
				keyTime = 0;
				if (scrollDirection == 1) { // step up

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

				} else if (scrollDirection == 2 && curRow + viewHeight / lineHeight < textLineCount) { // step down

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
				// The product is shifted, so starGap 16 with step 100 moves each star by 25. A
				// star wrapping below 0 restarts 255 higher at a new x in -128..127.
				starField[i][1] -= starGap * step >> 6;

				while (starField[i][1] < 0) {
					starField[i][1] += 255;
					starField[i][0] = ((nextRandom() & 0xFF) - 128);
				}
			}
		}
	}
	
	final void initMenu(boolean pause) throws Exception {
		textFont = new ActorList(this);
    	textFont.reset();
    	
		if (pause) {
			textFont.font = Font.getFont(Font.FACE_PROPORTIONAL,
		              Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} else {
			textFont.font = Font.getFont(Font.FACE_PROPORTIONAL,
		              Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}

		// Adjust the visible menu height

		fontHeight = textFont.getFontHeight();
		lineSpacing = 0;

		lineHeight = fontHeight + lineSpacing;

		if ((stateFlags & 0x10000) != 0) {
			// The height is rounded down to whole lines. With screenHeight 128, buttonHeight 17
			// and lineHeight 13, the value is (128 - 32 - 17) / 13 * 13 = 78. Flag 0x10000 drops
			// the 32-pixel reserve.
			viewHeight = (screenHeight - buttonHeight) / lineHeight * lineHeight;
		} else {
			viewHeight = (screenHeight - 32 - buttonHeight) / lineHeight * lineHeight;
		}

		textColor = 9740273;
		highlightColor = 0xffffff;
	}

    final void enterMenu() throws Exception {
	if (this.currentMenu == 4) {
	    this.initialized = false;
	}
	// Depth gap between the near and far ends of each star streak in drawStarField.
	this.starGap = 16;
	this.textX = 3;
	this.showingStats = false;
	this.autoScroll = false;
	this.textIndex = -1;
	this.isScrolling = false;
	this.handlingKey = false;
	// 0x1008 equals 4104, so this holds unless both bits 0x1000 and 0x0008 are set; only then is
	// the star field kept as it is.
	if ((this.stateFlags & 0x1008) != 4104) {
	    this.isBonusRound = false;
	    if (this.starField == null)
		this.initStarField();
	}
	this.initMenu(false);
	// The previous buttonFont is parked in savedButtonFont before being replaced; leaveMenu
	// puts it back.
	this.savedButtonFont = this.buttonFont;
	this.buttonFont = this.textFont;
	this.keyColor = 160;
	this.keyLabelColor = 16777215;
	this.scrollSpeed = 3072;
	this.loadMap(345);
	// enterSubmenu increments first, so the first menu opened lands at depth 0.
	this.menuDepth = -1;
	this.syncSoundItems();
	this.syncHintItems();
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
	    int count = this.unlockedLevels;
	    // One entry more than unlockedLevels is enabled when unlockedLevels is nonzero; advancedMode enables
	    // all seven.
	    if (this.unlockedLevels != 0)
		count++;
	    if (this.savedLevel != 0)
		this.menuEntries[0][2] = 1;
	    if (this.advancedMode)
		count = 7;
	    // enable the unlocked entries of menu 3
	    for (int slot = 0; slot < count; slot++) {
		this.menuEntries[3][slot * 4 + 2] = 1;
	    }
	    this.handleCommand(80, 0);
	    // 0x1402 equals 5122, the value updateBriefing passes to changeState for a bonus round. When
	    // all of those bits are set, text 329 is shown straight away.
	    if ((this.stateFlags & 0x1402) == 5122)
		this.handleCommand(108, 0);
	    this.syncSoundItems();
	    this.textCursor = 0;
	    // The static graphics now targets the back buffer for the draws below.
	    graphics = this.backGraphics;
	    this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
	    this.paintMenu(true);
	    this.setLoadingFlag();
	}
	this.scrollDirection = 0;
	this.keyTime = 0;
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
		// the far end (starGap 16) is 64*128/24 = 341.
		int nearX = this.starField[idx][0] * 128
			/ (this.starField[idx][1] + 8);
		int nearY = (idx * 4 - 128) * 128 / (this.starField[idx][1] + 8);
		int farX = this.starField[idx][0] * 128
			/ (this.starField[idx][1] + 8 + this.starGap);
		int farY = (idx * 4 - 128) * 128
			/ (this.starField[idx][1] + 8 + this.starGap);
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

    final void leaveMenu() {
	// The menuEntries check makes a second call skip these releases. logoIndex other than -1 means
	// openMenu loaded frame set 16.
	if (this.menuEntries != null) {
	    this.labels = null;
	    this.menuEntries = null;
	    this.menuStack = null;
	    this.menuSelection = null;
	    this.menuTitles = null;
	    this.releaseDatFor(345);
	    this.textFont.releaseFont();
	    this.textFont = null;
	    if (this.logoIndex != -1)
		this.releaseFrameSet(16);
	    this.starField = null;
	}
	this.logoIndex = -1;
	this.buttonFont = this.savedButtonFont;
	this.releaseBuffer();
	this.initialized = true;
    }

    final void handleCommand(int command, int param) throws Exception {
	if (command == 80)
	    this.enterSubmenu(param);
	if (command == 100) {
	    this.levelIndex = (byte) this.savedLevel;
	    this.difficulty = (byte) this.savedDifficulty;
	    this.scoreValue = this.levelStartScore = this.savedScore;
	    this.spreadAmmo = Integer.MAX_VALUE;
	    this.grenades = 0;
	    this.repaintNow();
	    this.changeState(65536);
	}
	if (command == 101) {
	    this.savedHealth = 6;
	    this.scoreRank = -1;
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
	    // parent menu taken from menuStack[menuDepth - 1].
	    this.menuDepth -= 2;
	    this.enterSubmenu(param);
	}
	if (command == 104 || command == 105) {
	    this.difficulty = (byte) (command == 104 ? 0 : 2);
	    this.levelStartScore = 0;
	    this.scoreValue = 0;
	    this.spreadAmmo = Integer.MAX_VALUE;
	    this.grenades = 0;
	    this.repaintNow();
	    this.changeState(65536);
	}
	// 113..118 give levelIndex 0..5, which index the six-entry tables read in enterBriefing; 119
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
	    this.textX = 3;
	    this.showText(327, false);
	    this.setButtonImages(0, 589829);
	}
	if (command == 108) {
	    this.textX = 3;
	    this.showText(329, true);
	    this.setButtonImages(0, 589829);
	}
	if (command == 103) {
	    this.textX = 3;
	    this.showText(309, false);
	    this.setButtonImages(0, 589829);
	}
	if (command == 120)
	    this.resumeGame();
	if (command == 121) {
	    this.leaveMenu();
	    this.resetState(true);
	    this.changeState(4097);
	}
	if (command == 109 || command == 110) {
	    // Commands 109 and 110 both toggle. The selection moves to the entry syncHintItems has
	    // just enabled: in menu 4 entries 1 and 2 (flags at 6 and 10), elsewhere entries 3 and 4
	    // (flags at 14 and 18 of menu 2).
	    this.hintsOn = !this.hintsOn;
	    this.syncHintItems();
	    if (this.currentMenu == 4)
		this.menuSelection[this.menuStack[this.menuDepth]] = this.hintsOn ? 1
			: 2;
	    else
		this.menuSelection[this.menuStack[this.menuDepth]] = this.hintsOn ? 3
			: 4;
	    this.saveConfig();
	}
	if (command == 111 || command == 112) {
	    this.soundOn = !this.soundOn;
	    this.syncSoundItems();
	    if (this.currentMenu == 4) {
		// Same pattern: menu 4 uses entries 3 and 4 (flags at 14 and 18), menu 2 entries 5 and 6
		// (flags at 22 and 26).
		this.menuSelection[this.menuStack[this.menuDepth]] = this.soundOn ? 3
			: 4;
	    } else {
		this.menuSelection[this.menuStack[this.menuDepth]] = this.soundOn ? 5
			: 6;
		if (this.soundOn) {
		    this.playSound(0);
		}
	    }
	    if (!this.soundOn)
		this.stopSound();
	    this.saveConfig();
	}
	if (command == 107) {
	    this.showingStats = true;
	    this.setButtonImages(0, 589829);
	    this.needsUpdate = true;
	}
    }

    final void syncSoundItems() {
	// Only one entry of each pair is ever enabled at a time.
	this.menuEntries[2][22] = this.soundOn ? 1 : 0;
	this.menuEntries[2][26] = this.soundOn ? 0 : 1;
	this.menuEntries[4][14] = this.soundOn ? 1 : 0;
	this.menuEntries[4][18] = this.soundOn ? 0 : 1;
    }

    final void syncHintItems() {
	this.menuEntries[2][14] = this.hintsOn ? 1 : 0;
	this.menuEntries[2][18] = this.hintsOn ? 0 : 1;
	this.menuEntries[4][6] = this.hintsOn ? 1 : 0;
	this.menuEntries[4][10] = this.hintsOn ? 0 : 1;
    }

    final void enterSubmenu(int menu) {
	this.menuDepth++;
	this.currentMenu = menu;
	// Each menu entry takes four ints: label index, command, enabled flag and command parameter.
	// So the entry count is length/4, and entry n is enabled when [n*4+2] is nonzero.
	this.itemCount = this.menuEntries[this.currentMenu].length / 4;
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
	// menuStack is the stack of open menus by depth, and menuSelection holds the selected entry per
	// menu number, so a menu keeps its selection when reopened. The search below never ends if the
	// menu has no enabled entry.
	this.menuStack[this.menuDepth] = menu;
	// move the selection to the next enabled entry
	while (this.menuEntries[this.currentMenu][this.menuSelection[this.menuStack[this.menuDepth]]
		* 4 + 2] == 0) {
	    this.menuSelection[this.menuStack[this.menuDepth]]++;
	    if (this.menuSelection[this.menuStack[this.menuDepth]] > this.itemCount - 1)
		this.menuSelection[this.menuStack[this.menuDepth]] = 0;
	}
	this.needsUpdate = true;
    }

    final void loadTextBlock(int index) throws Exception {
	this.textIndex = index;
	this.loadDatFor(index);
	// The low half of dataWords[index + 1] locates the word whose high half is textRow. The high
	// half of dataWords[index + 1] is the length, added to textPos to give textEnd. The (short)
	// casts sign-extend each half.
	short offset = (short) (this.dataWords[index + 1] & 0xffff);
	this.textRow = (short) ((this.dataWords[offset] & ~0xffff) >> 16);
	this.textPos = this.dataWords[index];
	this.textEnd = this.textPos
		+ (short) ((this.dataWords[index + 1] & ~0xffff) >> 16);
	// Both passes count lines the same way: the first only counts, to size textLines and
	// lineStyles, and the second fills them.
	this.textLineCount = this.wrapText(true);
	this.textLines = new String[this.textLineCount];
	this.lineStyles = new int[this.textLineCount];
	this.wrapText(false);
	this.curRow = 0;
    }

    final void clearTextBlock() {
	this.textLines = null;
	this.lineStyles = null;
	this.autoScroll = false;
	this.isScrolling = false;
	this.releaseDatFor(this.textIndex);
	this.textColor = 9740273;
	this.highlightColor = 16777215;
	System.currentTimeMillis();
    }

    final void showText(int index, boolean scroll) throws Exception {
	this.textColor = 16777215;
	this.highlightColor = 9740273;
	this.loadTextBlock(index);
	this.needsUpdate = true;
	this.autoScroll = scroll;
	this.isScrolling = true;
	this.loadPhase = 0;
	this.fractionAccum = 0;
	this.backGraphics.setClip(0, 0,
		(this.screenColumns << 4) + 16,
		(this.screenRows << 4) + 16);
	this.backGraphics.setColor(0);
	this.backGraphics
		.fillRect(
			0,
			0,
			(this.screenColumns << 4) + 16,
			(this.screenRows << 4) + 16);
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
	int lineW = this.textX;
	int extraFlags = 0;
	int boldFlag = 0;
	int lineStyle = 0;
	while (pos < this.textEnd) {
	    String word = null;
	    if (!measureOnly)
		this.lineStyles[count] = lineStyle;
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
			this.textLines[count++] = line;
		    lineW = this.textX;
		    line = "";
		    break;
		case -6:
		    boldFlag = 0;
		    if (line.length() <= 0 && count <= 0)
			break;
		    if (measureOnly)
			count++;
		    else
			this.textLines[count++] = line;
		    lineW = this.textX;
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
			this.textLines[count++] = line;
			this.textLines[count++] = "";
		    }
		    lineW = this.textX;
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
			this.textLines[count++] = line;
		    lineW = this.textX;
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
		int wordW = this.textFont.getTextWidth(word, 0,
			word.length());
		// lineW starts at the left margin textX, and each word includes its trailing space. A
		// word that would reach screenWidth - textX starts a new line.
		if (lineW + wordW >= this.screenWidth - this.textX) {
		    if (!measureOnly)
			this.textLines[count] = line;
		    count++;
		    line = word;
		    lineW = this.textX + wordW;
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
		this.lineStyles[count] = lineStyle;
		this.textLines[count++] = line;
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
	    if (line >= this.textLineCount)
		break;
	    // Style bit 1 picks highlightColor, otherwise textColor; bit 2 centres the line.
	    if ((this.lineStyles[line] & 1) == 1)
		this.textFont.setColor(this.highlightColor);
	    else
		this.textFont.setColor(this.textColor);
	    if (this.textLines[line] != null
		    && this.textLines[line].length() > 0) {
		if ((this.lineStyles[line] & 2) == 2)
		    this.textFont
			    .drawText(this.textLines[line], 0,
				    this.textLines[line].length(),
				    this.screenWidth / 2 + this.textX / 2,
				    yOff, 1);
		else
		    this.textFont.drawText(this.textLines[line], 0,
			    this.textLines[line].length(), this.textX, yOff,
			    0);
	    }
	    yOff += this.lineHeight;
	    line++;
	}
    }

    final void resetInput(int code, int type) {
	this.scrollDirection = 0;
	this.keyTime = 0;
    }

    final void menuKeyPressed(int key, int action) throws Exception {
	this.handlingKey = true;
	// While stats are shown only 589829 or 589832 close them, and other keys are dropped.
	if (this.showingStats) {
	    if (key == 589829 || key == 589832) {
		this.setButtonImages(589825, 589829);
		this.needsUpdate = true;
		this.showingStats = false;
	    }
	    this.handlingKey = false;
	    return;
	}
	if (this.isScrolling) {
	    if (!this.autoScroll) {
		if (action == 1 || key == 50)
		    this.scrollDirection = 1;
		else if (action == 6 || key == 56)
		    this.scrollDirection = 2;
		else {
		    this.scrollDirection = 0;
		    this.keyTime = 0;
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
		    this.menuSelection[this.menuStack[this.menuDepth]]--;
		    if (this.menuSelection[this.menuStack[this.menuDepth]] < 0)
			this.menuSelection[this.menuStack[this.menuDepth]] = this.itemCount - 1;
		} while (this.menuEntries[this.currentMenu][this.menuSelection[this.menuStack[this.menuDepth]]
			* 4 + 2] == 0);
	    }
	    if (action == 6 || key == 56 || action == 5 || key == 54) {
		do {
		    this.menuSelection[this.menuStack[this.menuDepth]]++;
		    if (this.menuSelection[this.menuStack[this.menuDepth]] > this.itemCount - 1)
			this.menuSelection[this.menuStack[this.menuDepth]] = 0;
		} while (this.menuEntries[this.currentMenu][this.menuSelection[this.menuStack[this.menuDepth]]
			* 4 + 2] == 0);
	    }
	    if (key == 589825 || action == 8 || key == 53)
		this.handleCommand(this.menuEntries[this.currentMenu][this.menuSelection[this.menuStack[this.menuDepth]]
			* 4 + 1], this.menuEntries[this.currentMenu][this.menuSelection[this.menuStack[this.menuDepth]]
			* 4 + 3]);
	    if (key == 589828)
		this.finished = true;
	    // In menu 4 this runs command 120; elsewhere it returns to the parent menu.
	    if (key == 589829 || key == 589832)
		if (this.currentMenu == 4)
		    this.handleCommand(120, 0);
		else
		    this.handleCommand(90, this.menuStack[this.menuDepth - 1]);
	    if (this.currentMenu == 4)
		this.needsUpdate = true;
	}
	this.handlingKey = false;
    }

    final void paintMenu(boolean redraw) {
	// menuKeyPressed sets handlingKey for its whole run, so nothing is drawn while a key is being
	// handled.
	if (this.handlingKey)
	    return;
	if (this.menuEntries == null && !this.isScrolling)
	    return;
	setClipRect(0, 0, this.screenWidth, this.screenHeight);
	// Without a full redraw the bottom buttonHeight rows are left untouched.
	int clipH = this.needsUpdate ? this.screenHeight
		: this.screenHeight - this.buttonHeight;
	if (this.currentMenu == 4) {
	    this.drawGridBackground();
	    this.buttonsDirty = true;
	}
	if ((this.stateFlags & 0x10000) != 65536) {
	    if (!this.needsUpdate)
		;
	    else {
		if (this.currentMenu != 4)
		    fillRectClip(0, 0, this.screenWidth, clipH, 0);
		this.buttonsDirty = true;
		this.needsUpdate = false;
	    }
	}
	if (this.isScrolling) {
	    drawSprite(this.logoIndex, (this.screenWidth >> 1)
		    - ((short) ((this.dataWords[this.logoIndex + 1] & ~0xffff) >> 16) >> 1), 4);
	    int scrollY = this.textCursor + (this.fractionAccum >> 8);
	    int srcY = this.loadPhase >> 8;
	    int row = this.curRow;
	    // copy the text buffer to the screen one line band at a time
	    for (int j = 0; j < (this.viewHeight - this.textCursor)
		    / this.lineHeight + 1; j++) {
		int segH;
		if ((segH = this.viewHeight - scrollY) > this.lineHeight)
		    segH = this.lineHeight;
		int screenY = scrollY - srcY;
		// Bands for rows before the text start stay empty while row counts up toward 0.
		if (row >= 0) {
		    if (j == 0) {
			graphics.setClip(0, this.textCursor + 32,
				this.screenWidth, segH);
		    } else
			graphics.setClip(0, scrollY + 32, this.screenWidth,
				segH);
		    graphics.drawImage(this.backBuffer, 0, screenY + 32, 20);
		} else
		    row++;
		srcY += this.lineHeight;
		scrollY += this.lineHeight;
		// Wrapping srcY back to textCursor reuses the buffer bands once it reaches viewHeight +
		// lineHeight.
		if (srcY >= this.viewHeight + this.lineHeight)
		    srcY = this.textCursor;
	    }
	    if (!this.autoScroll) {
		this.setClipRect(0, 0, this.screenWidth,
			this.screenHeight);
		this.fillRectClip(this.screenWidth - 4, 32, 3,
			this.viewHeight, 16711680);
		// The thumb position follows curRow/textLineCount and its height follows visible lines/textLineCount,
		// within a track of viewHeight - 5. With 128, 16 and 32 lines the height is 123*8/32 = 30.
		// textLineCount must be nonzero here.
		int barY = (this.viewHeight - 5) * this.curRow / this.textLineCount + 32;
		int barH;
		if ((barH = (this.viewHeight - 5)
			* (this.viewHeight / this.lineHeight) / this.textLineCount) > this.viewHeight - 5)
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
		this.textFont.setColor(this.highlightColor);
		for (int s = 0; s < 4; s++) {
		    // each value is stored as four packed decimal digits
		    int value = 0;
		    int mul = 1;
		    // For example 0x0305 reads as 305; only the low four nibbles count.
		    int bits = this.highScores[s];
		    for (int d2 = 0; d2 < 4; d2++) {
			value += (bits & 0xf) * mul;
			bits >>= 4;
			mul *= 10;
		    }
		    this.textFont
			    .drawText(Integer.toString(value), 0, Integer
				    .toString(value).length(),
				    this.screenWidth / 2, statY, 1);
		    statY += this.lineHeight;
		}
		return;
	    }
	    if (this.currentMenu != 4 && this.currentMenu != 0) {
		int labelW = this.textFont
			.getTextWidth(
				this.labels[this.menuTitles[this.currentMenu]], 0,
				this.labels[this.menuTitles[this.currentMenu]]
					.length());
		this.fillRectClip((this.screenWidth - labelW) / 2 - 5, textY
			+ this.lineHeight - 1, labelW + 10, 1, 16777215);
		this.textFont.setColor(16776960);
		this.textFont
			.drawText(
				this.labels[this.menuTitles[this.currentMenu]],
				0,
				this.labels[this.menuTitles[this.currentMenu]]
					.length(), this.screenWidth / 2, textY, 1);
		textY += this.lineHeight + 3;
	    }
	    for (int item = 0; item < this.itemCount; item++) {
		if (this.menuEntries[this.currentMenu][item * 4 + 2] != 0) {
		    if (item == this.menuSelection[this.menuStack[this.menuDepth]]) {
			int labelW = this.textFont
				.getTextWidth(
					this.labels[this.menuEntries[this.currentMenu][item * 4]],
					0,
					this.labels[this.menuEntries[this.currentMenu][item * 4]]
						.length());
			int x = (this.screenWidth - labelW) / 2 - 5;
			this.textFont.setColor(this.highlightColor);
			// The long time is cut to int before the divide and may turn negative, but the & 3
			// still yields 0..3. The value steps every 128 ms and pushes the two brackets apart.
			int jitter = (int) System.currentTimeMillis() / 128 & 3;
			this.textFont.drawText(")", 0, ")".length(), x - 6
				- jitter, textY, 0);
			this.textFont.drawText("(", 0, "(".length(), x
				+ labelW + 8 + jitter, textY, 0);
		    } else
			this.textFont.setColor(this.textColor);
		    this.textFont
			    .drawText(
				    this.labels[this.menuEntries[this.currentMenu][item * 4]],
				    0,
				    this.labels[this.menuEntries[this.currentMenu][item * 4]]
					    .length(),
				    this.screenWidth / 2, textY, 1);
		    textY += this.lineHeight;
		}
	    }
	}
    }

    final void enterBriefing() throws Exception {
	this.inputTimer = 0;
	this.createBuffer();
	this.initMenu(false);
	if (this.isBonusRound)
	    this.saveConfig();
	this.briefingMode = '\003';
	this.savedButtonFont = this.buttonFont;
	this.buttonFont = this.textFont;
	this.setButtonImages(589826, 589831);
	this.buttonFont = this.savedButtonFont;
	this.textFont.releaseFont();
	this.textFont = null;
	this.initMenu(true);
	this.textFont.setColor(16777215);
	this.textX = 12;
	if (this.playerDied) {
	    this.textIndex = this.retryTexts[this.levelIndex];
	} else if (this.isBonusRound) {
	    this.textIndex = 279;
	} else {
	    this.textIndex = this.briefingTexts[this.levelIndex];
	}
	this.showText(this.textIndex, true);
	// Reused as lines per page: (viewHeight - 45) / lineHeight, e.g. 5 for 128 and 16.
	this.itemCount = (this.viewHeight - 40 - 5) / this.lineHeight;
	this.levelBannerTimer = 0;
	graphics = this.backGraphics;
	// menuDepth is reused as the style of the current page; updateBriefing ends a page when the next
	// line's style differs.
	this.menuDepth = this.lineStyles[0];
	this.curRow = 0;
	this.loadPhase = 0;
	this.textCursor = 0;
	this.textX = 0;
	// logoIndex is reused as a position that updateBriefing cycles from 0 to screenWidth - 67.
	this.logoIndex = 0;
	char savedMode = this.briefingMode;
	this.barHeights = new int[3];
	this.barHeights[0] = 11;
	this.barHeights[1] = 5;
	this.barHeights[2] = 16;
	// briefingMode 3 is kept, but cleared to 0 while this first frame is drawn and then restored.
	if (this.briefingMode == '\003')
	    this.briefingMode = '\0';
	this.drawGridBackground();
	this.drawTextPreview(3);
	this.paintBriefing(true);
	this.briefingMode = savedMode;
	this.needsUpdate = true;
	this.setLoadingFlag();
    }

    final void leaveBriefing() {
	this.textFont.releaseFont();
	this.textFont = null;
	this.clearTextBlock();
	this.logoIndex = -1;
	this.barHeights = null;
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
	    this.drawGridBackground();
	if (lines > 1)
	    this.drawButtons(true);
	if (lines > 2)
	    this.fillRectClip(50, 9, this.screenWidth - 66, 22, 128);
	// draw the character that was just revealed
	if (this.textCursor >> 8 > 0
		&& this.textLines[this.curRow].length() > 0) {
	    this.textFont.drawText(this.textLines[this.curRow],
		    (this.textCursor >> 8) - 1, 1, 12 + this.textX, 40
			    + this.loadPhase * this.lineHeight, 0);
	    // textX is the pen offset within the line and is reset with textCursor when the line ends.
	    this.textX += this.textFont.getTextWidth(this.textLines[this.curRow],
		    (this.textCursor >> 8) - 1, 1);
	}
    }

    final void updateBriefing(int dt) throws Exception {
	this.inputTimer += dt;
	if (this.levelBannerTimer > 0) {
	    if (this.levelBannerTimer > 1) {
		if (this.playerDied) {
		    this.playerDied = false;
		}
		this.repaintNow();
		if (this.isBonusRound)
		    this.changeState(5122);
		else
		    this.changeState(8192);
	    }
	} else {
	    if (this.barHeights != null) {
		this.logoIndex++;
		if (this.logoIndex > this.screenWidth - 67)
		    this.logoIndex = 0;
		for (int bar = 0; bar < 3; bar++) {
		    // Each value moves by -1 or +1; going below 0 resets it to 1, and above 21 to 19.
		    this.barHeights[bar] += (this.nextRandomInt() & 0x2) - 1;
		    if (this.barHeights[bar] < 0)
			this.barHeights[bar] = 1;
		    else if (this.barHeights[bar] > 21)
			this.barHeights[bar] = 19;
		}
	    }
	    if (this.isScrolling) {
		int prevCol;
		prevCol = this.textCursor >> 8;
		int step;
		// Step is in 1/256 of a character: 7680*dt/1500, so dt=50 gives 256, one whole character.
		// The cap keeps the reveal to at most one character per call, because drawTextPreview
		// draws only the single character before textCursor>>8. This holds even for briefingKeyPressed's
		// updateBriefing(12000).
		if ((step = 7680 * dt / 1500) > 256)
		    step = 256;
		this.textCursor += step;
		// Work is done only once a whole character has been passed. At line end the counter and
		// pen reset. A page ends after itemCount lines, on a style change or at the end of the
		// text.
		if (prevCol != this.textCursor >> 8) {
		    if (this.textCursor >> 8 >= this.textLines[this.curRow]
			    .length()) {
			this.textCursor = 0;
			this.textX = 0;
			this.loadPhase++;
			if (this.loadPhase >= this.itemCount)
			    this.isScrolling = false;
			this.curRow++;
			if (this.curRow < this.textLineCount) {
			    if (this.menuDepth != this.lineStyles[this.curRow])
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

    final void briefingKeyPressed(int key, int action) throws Exception {
	// Input is ignored until inputTimer, reset in enterBriefing and advanced by updateBriefing, reaches
	// 1000.
	if (this.inputTimer < 1000)
	    return;
	if (key == 589826 || action == 8 || key == 53) {
	    if (this.briefingMode == '\001')
		this.updateBriefing(12000);
	    else if (!this.isScrolling) {
		if (this.curRow < this.textLineCount) {
		    this.isScrolling = true;
		    this.loadPhase = 0;
		    this.menuDepth = this.lineStyles[this.curRow];
		    this.drawTextPreview(3);
		} else
		    this.levelBannerTimer = 1;
	    } else {
		this.textCursor = 0;
		this.textX = 0;
		// Jumps past the rest of the page, meaning the lines sharing its style up to the page
		// limit. It then sets up the next page, or ends the text by setting levelBannerTimer.
		while (this.curRow < this.textLineCount
			&& this.menuDepth == this.lineStyles[this.curRow]
			&& this.loadPhase < this.itemCount) {
		    this.curRow++;
		    this.loadPhase++;
		}
		if (this.curRow < this.textLineCount) {
		    this.loadPhase = 0;
		    this.menuDepth = this.lineStyles[this.curRow];
		    this.drawTextPreview(3);
		} else
		    this.levelBannerTimer = 1;
	    }
	} else if (key == 589831) {
	    this.levelBannerTimer = 1;
	}
    }

    final void paintBriefing(boolean flag) {
        GameCanvas.graphics.setClip(0, 0, this.screenWidth, this.viewHeight);
        if (this.needsUpdate) {
            this.needsUpdate = false;
            this.drawGridBackground();
            this.drawButtons(true);
            this.fillRectClip(50, 9, this.screenWidth - 66, 22, 128);
        }
        if (levelBannerTimer > 0) {
            if (!this.isBonusRound) {
                this.drawGridBackground();
                this.textFont.drawText(new StringBuffer().append("LEVEL ").append(this.levelIndex + 1).toString(), 0, new StringBuffer().append("LEVEL ").append(this.levelIndex + 1).toString().length(), this.screenWidth / 2, this.screenHeight / 2, 1);
            }
            ++levelBannerTimer;
            return;
        }
        if (briefingMode != '\u0000') {
            if (barHeights != null) {
                GameCanvas.graphics.setColor(127);
                GameCanvas.graphics.drawLine(50 + this.logoIndex - 1, 9, 50 + this.logoIndex - 1, 31);
                GameCanvas.graphics.setColor(4513092);
                GameCanvas.graphics.drawRect(50 + this.logoIndex - 1, 9 + barHeights[0], 1, 1);
                GameCanvas.graphics.setColor(14500932);
                GameCanvas.graphics.drawRect(50 + this.logoIndex - 1, 9 + barHeights[1], 1, 1);
                GameCanvas.graphics.setColor(14540100);
                GameCanvas.graphics.drawRect(50 + this.logoIndex - 1, 9 + barHeights[2], 1, 1);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawLine(50 + this.logoIndex, 9, 50 + this.logoIndex, 31);
                GameCanvas.graphics.setColor(4210848);
                GameCanvas.graphics.drawRect(49, 8, this.screenWidth - 65, 24);
            }
            GameCanvas.graphics.setClip(0, 32, this.screenWidth, this.viewHeight - 32);
            GameCanvas.graphics.drawImage(this.backBuffer, 0, 0, 20);
            if (this.isScrolling) {
                GameCanvas.graphics.setClip(0, 0, this.screenWidth, this.viewHeight);
                GameCanvas.graphics.setColor(255, 255, 255);
                GameCanvas.graphics.fillRect(12 + this.textX, 40 + this.loadPhase * this.lineHeight, 8, 8);
            } else if ((this.frame / 500 & 1) == 1 && this.curRow < this.textLineCount) {
                this.drawCursor(this.screenWidth - 12 - 4, 40 + this.itemCount * this.lineHeight);
            }
        }
        GameCanvas.graphics.setClip(0, 0, 50, 40);
        GameCanvas.graphics.drawImage(this.backBuffer, 0, 0, 20);
        if (this.menuDepth == 1) {
            this.textFont.drawText("KIRK-", 0, "KIRK-".length(), 4, 16, 0);
        } else {
            this.textFont.drawText("SPOCK-", 0, "SPOCK-".length(), 4, 16, 0);
        }
    }

    final void setLoadingFlag() {
        this.loadingPending = true;
        this.dirty = false;
        this.stateFlags |= 0x8000;
        this.loadingPainted = false;
    }

    final void clearLoadingFlag() {
        this.stateFlags &= 0xFFFF7FFF;
    }

    final void updateLoading(int value) throws Exception {
        if (this.loadingPending) {
            this.loadingPending = false;
        }
        if (this.loadingPainted) {
            this.clearLoadingFlag();
            return;
        }
    }

    final void paintLoading(boolean flag) {
        this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
        GameCanvas.graphics.drawImage(this.backBuffer, 0, 0, 20);
        this.loadingPainted = true;
    }

    final void computeMapBounds() {
        // round the screen width up to whole 16-pixel tiles
        this.bufferWidth = this.screenWidth >> 4;
        this.bufferWidth <<= 4;
        this.bufferWidth += this.screenWidth % 16 == 0 ? 0 : 16;
        this.screenColumns = this.bufferWidth >> 4;
        this.screenRows = this.screenHeight >> 4;
        --this.screenRows;
        if (this.screenHeight % 16 > 0) {
            ++this.screenRows;
        }
    }

    final void moveCamera(int speed) {
        int stepX = speed * (this.cameraTargetX - this.cameraX);
        if (Math.abs(this.cameraTargetX - this.cameraX) << 8 < Math.abs(stepX)) {
            stepX = this.cameraTargetX - this.cameraX << 8;
        }
        int dx = stepX >> 8;
        int stepY = speed * (this.cameraTargetY - this.cameraY);
        if (Math.abs(this.cameraTargetY - this.cameraY) << 8 < Math.abs(stepY)) {
            stepY = this.cameraTargetY - this.cameraY << 8;
        }
        int dy = stepY >> 8;
        if (dx > 3840) {
            dx = 3840;
        }
        if (dx < -3840) {
            dx = -3840;
        }
        if (dy > 3840) {
            dy = 3840;
        }
        if (dy < -3840) {
            dy = -3840;
        }
        if (dx < 0) {
            int minX = 0;
            if (this.levelIndex == 4) {
                minX = 16384;
            }
            if (this.cameraX - Math.abs(dx) < minX) {
                dx = minX - this.cameraX;
            }
            this.scrollLeft(Math.abs(dx));
        } else if (dx > 0 && this.cameraX + dx + (this.screenWidth << 8) < this.mapColumns << 12) {
            this.scrollRight(dx);
        }
        if (dy < 0) {
            if (this.cameraY - Math.abs(dy) >> 8 >= 0) {
                this.scrollUp(Math.abs(dy));
            }
            return;
        }
        if (dy > 0) {
            if (this.cameraY + dy + (this.screenHeight - 16 << 8) >= this.mapRows << 12) {
                dy = (this.mapRows << 12) - this.cameraY - (this.screenHeight - 16 << 8);
            }
            this.scrollDown(dy);
        }
    }

    final void centerViewOn(int x, int y) {
        int left = x - (this.screenColumns << 4 << 8) / 2;
        int top = y - (this.screenRows << 4 << 8) / 2;
        if (Math.abs(left - this.cameraTargetX) > 512) {
            this.cameraTargetX = left;
        }
        if (Math.abs(top - this.cameraTargetY) > 512) {
            this.cameraTargetY = top;
        }
    }

    final void initViewport(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        this.cameraX = x;
        this.cameraY = y;
        this.cameraTargetX = x;
        this.cameraTargetY = y;
        this.bufferRows = this.screenRows;
        this.bufferColumns = this.screenColumns;
        int pixelX = this.cameraX >> 8;
        int pixelY = this.cameraY >> 8;
        this.drawTileMap(this.backGraphics, this.currentMap, 0, 0, pixelX, pixelY, this.bufferColumns + 1, this.bufferRows + 1);
        this.wrapStartX = this.bufferColumns + 1 << 12;
        this.wrapStartWidth = -4096;
        this.wrapEndSourceX = 0;
        this.wrapEndWidth = this.bufferColumns << 12;
        this.nextColumnX = 0;
        this.wrapStartY = this.bufferRows + 1 << 12;
        this.wrapStartHeight = -4096;
        this.wrapEndSourceY = 0;
        this.wrapEndHeight = this.bufferRows << 12;
        this.nextRowY = 0;
    }

    final void drawBorders() {
        int bottom = this.screenHeight - 16;
        if (this.wrapStartWidth >> 8 > 0) {
            if (this.wrapStartHeight >> 8 > 0) {
                int height = this.wrapStartHeight + 255 >> 8;
                int top = this.playfieldY + (this.wrapStartY + 255 >> 8);
                if (top < bottom) {
                    if (top + height > bottom) {
                        height = bottom - top;
                    }
                    GameCanvas.graphics.setClip(this.wrapStartX + 255 >> 8, top, this.wrapStartWidth + 255 >> 8, height);
                    GameCanvas.graphics.drawImage(this.backBuffer, this.wrapStartX + 255 >> 8, this.playfieldY + (this.wrapStartY + 255 >> 8), 20);
                }
            }
            if (this.wrapEndHeight >> 8 > 0) {
                int height = this.wrapEndHeight + 255 >> 8;
                if (this.playfieldY + height > bottom) {
                    height = bottom - this.playfieldY;
                }
                GameCanvas.graphics.setClip(this.wrapStartX + 255 >> 8, this.playfieldY, this.wrapStartWidth + 255 >> 8, height);
                GameCanvas.graphics.drawImage(this.backBuffer, this.wrapStartX + 255 >> 8, this.playfieldY - (this.wrapEndSourceY >> 8), 20);
            }
        }
        if (this.wrapEndWidth >> 8 > 0) {
            if (this.wrapStartHeight >> 8 > 0) {
                int height = this.wrapStartHeight + 255 >> 8;
                int top = this.playfieldY + (this.wrapStartY + 255 >> 8);
                if (top < bottom) {
                    if (top + height > bottom) {
                        height = bottom - this.playfieldY - (this.wrapStartY + 255 >> 8);
                    }
                    GameCanvas.graphics.setClip(0, top, this.wrapEndWidth + 255 >> 8, height);
                    GameCanvas.graphics.drawImage(this.backBuffer, -(this.wrapEndSourceX >> 8), this.playfieldY + (this.wrapStartY + 255 >> 8), 20);
                }
            }
            if (this.wrapEndHeight >> 8 > 0) {
                int height = this.wrapEndHeight + 255 >> 8;
                if (this.playfieldY + height > bottom) {
                    height = bottom - this.playfieldY;
                }
                GameCanvas.graphics.setClip(0, this.playfieldY, this.wrapEndWidth + 255 >> 8, height);
                GameCanvas.graphics.drawImage(this.backBuffer, -(this.wrapEndSourceX >> 8), this.playfieldY - (this.wrapEndSourceY >> 8), 20);
            }
        }
    }

    final void scrollRight(int amount) {
        int oldTile = this.cameraX >> 8 >> 4;
        this.cameraX += amount;
        boolean tileChanged = oldTile != this.cameraX >> 8 >> 4;
        this.wrapStartX -= amount;
        this.wrapStartWidth += amount;
        this.wrapEndSourceX += amount;
        if (this.wrapStartWidth >> 8 > 0) {
            this.wrapEndWidth = (this.bufferWidth << 8) - this.wrapStartWidth;
            if (this.wrapEndWidth >> 8 <= -16) {
                int overflow = -(this.wrapEndWidth + 4096);
                this.wrapStartX = (this.bufferWidth << 8) - overflow;
                this.wrapStartWidth = overflow;
                this.wrapEndSourceX = 4096 + overflow;
                this.wrapEndWidth = (this.bufferWidth << 8) - overflow;
                this.nextColumnX = 0;
            }
        }
        if (this.wrapStartWidth >> 8 >= 0 && tileChanged) {
            if (this.wrapStartHeight >> 8 >= 0 && this.wrapStartY >> 8 >= 0) {
                // the buffer wraps vertically, so the new column is drawn in two pieces
                int splitY = this.wrapEndSourceY >> 12 << 4;
                int topRows = this.bufferRows + 1 - (splitY >> 4);
                int bottomRows = this.bufferRows + 1 - topRows;
                this.drawTileMap(this.backGraphics, this.currentMap, this.nextColumnX, splitY, (this.cameraX >> 8) + (this.bufferColumns << 4), this.cameraY >> 8, 1, topRows);
                this.drawTileMap(this.backGraphics, this.currentMap, this.nextColumnX, 0, (this.cameraX >> 8) + (this.bufferColumns << 4), (this.cameraY >> 8) + (topRows << 4), 1, bottomRows);
            } else {
                this.drawTileMap(this.backGraphics, this.currentMap, this.nextColumnX, 0, (this.cameraX >> 8) + this.bufferWidth, this.cameraY >> 8, 1, this.bufferRows + 1);
            }
            this.nextColumnX += 16;
        }
    }

    final void scrollLeft(int amount) {
        int oldTile = this.cameraX >> 12;
        this.cameraX -= amount;
        boolean tileChanged = oldTile != this.cameraX >> 12;
        int oldOffset = this.wrapEndSourceX;
        this.wrapStartX += amount;
        this.wrapStartWidth -= amount;
        this.wrapEndSourceX -= amount;
        if (this.wrapEndWidth < this.bufferWidth << 8) {
            this.wrapEndWidth += amount;
        }
        if (this.wrapEndSourceX >> 8 <= 0) {
            int overflow = -this.wrapEndSourceX;
            this.wrapStartX = overflow;
            this.wrapStartWidth = (this.bufferWidth << 8) - overflow;
            this.wrapEndSourceX = (this.bufferWidth + 16 << 8) - overflow;
            this.wrapEndWidth = overflow;
            this.nextColumnX = this.bufferWidth;
        }
        if (tileChanged) {
            this.nextColumnX = (oldOffset >> 8) >> 4;
            this.nextColumnX <<= 4;
            this.nextColumnX -= 16;
            if (this.nextColumnX < 0) {
                this.nextColumnX = this.bufferColumns << 4;
            }
            if (this.wrapStartHeight >> 8 >= 0 && this.wrapStartY >> 8 >= 0) {
                int splitY = this.wrapEndSourceY >> 12 << 4;
                int topRows = this.bufferRows + 1 - (splitY >> 4);
                int bottomRows = this.bufferRows + 1 - topRows;
                this.drawTileMap(this.backGraphics, this.currentMap, this.nextColumnX, splitY, this.cameraX >> 8, this.cameraY >> 8, 1, topRows);
                this.drawTileMap(this.backGraphics, this.currentMap, this.nextColumnX, 0, this.cameraX >> 8, (this.cameraY >> 8) + (topRows << 4), 1, bottomRows);
            } else {
                this.drawTileMap(this.backGraphics, this.currentMap, this.nextColumnX, 0, this.cameraX >> 8, this.cameraY >> 8, 1, this.bufferRows + 1);
            }
        }
    }

    final void scrollDown(int amount) {
        int oldTile = this.cameraY >> 8 >> 4;
        this.cameraY += amount;
        boolean tileChanged = oldTile != this.cameraY >> 8 >> 4;
        this.wrapStartY -= amount;
        this.wrapStartHeight += amount;
        this.wrapEndSourceY += amount;
        if (this.wrapStartHeight >> 8 > 0) {
            this.wrapEndHeight = (this.bufferRows << 12) - this.wrapStartHeight;
            if (this.wrapEndHeight >> 8 <= -16) {
                int overflow = -(this.wrapEndHeight + 4096);
                this.wrapStartY = (this.bufferRows << 12) - overflow;
                this.wrapStartHeight = overflow;
                this.wrapEndSourceY = 4096 + overflow;
                this.wrapEndHeight = (this.bufferRows << 12) - overflow;
                this.nextRowY = 0;
            }
        }
        if (this.wrapStartHeight >> 8 >= 0 && tileChanged) {
            if (this.wrapStartWidth >> 8 >= 0 && this.wrapStartX >> 8 >= 0) {
                // the buffer wraps horizontally, so the new row is drawn in two pieces
                int splitX = this.wrapEndSourceX >> 12 << 4;
                int leftCols = this.bufferColumns + 1 - (splitX >> 4);
                int rightCols = this.bufferColumns + 1 - leftCols;
                this.drawTileMap(this.backGraphics, this.currentMap, splitX, this.nextRowY, this.cameraX >> 8, (this.cameraY >> 8) + (this.bufferRows << 4), leftCols, 1);
                this.drawTileMap(this.backGraphics, this.currentMap, 0, this.nextRowY, (this.cameraX >> 8) + (leftCols << 4), (this.cameraY >> 8) + (this.bufferRows << 4), rightCols, 1);
            } else {
                this.drawTileMap(this.backGraphics, this.currentMap, 0, this.nextRowY, this.cameraX >> 8, (this.cameraY >> 8) + (this.bufferRows << 4), this.bufferColumns + 1, 1);
            }
            this.nextRowY += 16;
        }
    }

    final void scrollUp(int amount) {
        int oldTile = this.cameraY >> 12;
        this.cameraY -= amount;
        boolean tileChanged = oldTile != this.cameraY >> 12;
        int oldOffset = this.wrapEndSourceY;
        this.wrapStartY += amount;
        this.wrapStartHeight -= amount;
        this.wrapEndSourceY -= amount;
        if (this.wrapEndHeight < this.bufferRows << 12) {
            this.wrapEndHeight += amount;
        }
        if (this.wrapEndSourceY >> 8 <= 0) {
            int overflow = -this.wrapEndSourceY;
            this.wrapStartY = overflow;
            this.wrapStartHeight = (this.bufferRows << 12) - overflow;
            this.wrapEndSourceY = (this.bufferRows + 1 << 12) - overflow;
            this.wrapEndHeight = overflow;
            this.nextRowY = this.bufferRows << 4;
        }
        if (tileChanged) {
            this.nextRowY = (oldOffset >> 8) >> 4;
            this.nextRowY <<= 4;
            this.nextRowY -= 16;
            if (this.nextRowY < 0) {
                this.nextRowY = this.bufferRows << 4;
            }
            if (this.wrapStartWidth >> 8 >= 0 && this.wrapStartX >> 8 >= 0) {
                int splitX = this.wrapEndSourceX >> 12 << 4;
                int leftCols = this.bufferColumns + 1 - (splitX >> 4);
                int rightCols = this.bufferColumns + 1 - leftCols;
                this.drawTileMap(this.backGraphics, this.currentMap, splitX, this.nextRowY, this.cameraX >> 8, this.cameraY >> 8, leftCols, 1);
                this.drawTileMap(this.backGraphics, this.currentMap, 0, this.nextRowY, (this.cameraX >> 8) + (leftCols << 4), this.cameraY >> 8, rightCols, 1);
            } else {
                this.drawTileMap(this.backGraphics, this.currentMap, 0, this.nextRowY, this.cameraX >> 8, this.cameraY >> 8, this.bufferColumns + 1, 1);
            }
        }
    }

    final void createBuffer() {
        this.backBuffer = Image.createImage((this.screenColumns << 4) + 16, (this.screenRows << 4) + 16);
        this.backGraphics = this.backBuffer.getGraphics();
    }

    final void releaseBuffer() {
        GameCanvas.graphics = null;
        this.backGraphics = null;
        this.backBuffer = null;
    }

    final void drawTileMap(Graphics graphics, int mapIndex, int destX, int destY, int srcX, int srcY, int cols, int rows) {
        short mapWidth = (short) ((this.dataWords[mapIndex] & 0xFFFF0000) >> 16);
        short tilesetRef = (short) (this.dataWords[mapIndex + 1] & 0xFFFF);
        this.tilesetImage = (short) ((this.dataWords[tilesetRef] & 0xFFFF0000) >> 16);
        byte[] tiles = this.buffers[(byte) ((this.dataWords[mapIndex + 1] & 0xFF000000) >> 24)];
        this.tilesetHeight = this.images[this.tilesetImage].getHeight();
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        int startCol = (srcX >> 4) % this.mapColumns;
        int startRow = srcY >> 4;
        int index = startCol + startRow * mapWidth;
        int rowStartX = destX;
        for (int row = 0; row < rows; ++row) {
            int x = rowStartX;
            for (int col = 0; col < cols; ++col) {
                byte tile;
                if (index + col >= 0 && index + col < tiles.length) {
                    tile = tiles[index + col];
                } else {
                    tile = -1;
                }
                if (tile != -1) {
                    int tileX = (tile & 0x3F & 7) << 4;
                    int tileY = (tile & 0x3F) >> 3 << 4;
                    int transform = 0;
                    int offsetY;
                    // flipped tiles are cut from the flipped tileset image
                    if ((tile & 0x80) != 0) {
                        transform = 16384;
                        offsetY = this.tilesetHeight - tileY - 16;
                    } else {
                        offsetY = tileY;
                    }
                    int offsetX;
                    if ((tile & 0x40) != 0) {
                        transform |= 0x2000;
                        offsetX = 128 - tileX - 16;
                    } else {
                        offsetX = tileX;
                    }
                    graphics.setClip(x, destY, 16, 16);
                    if (transform == 24576) {
                        transform = 180;
                    }
                    this.directGraphics.drawImage(this.images[this.tilesetImage], x - offsetX, destY - offsetY, 20, transform);
                    // level index 4: sprinkle grey pixels over tile 0 from a position hash
                    if (this.levelIndex == 4 && (tile & 0x3F) == 0) {
                        int mapRow = startRow + row;
                        int mapCol = startCol + col;
                        int hash = 29011 * (mapRow + mapCol);
                        int bits = hash >> (mapCol + 3 - mapRow & 7);
                        if ((bits & 1) != 0) {
                            int shade = bits >> 4 & 0xFF;
                            int dotX = bits & 0xF;
                            int dotY = bits >> 7 & 0xF;
                            graphics.setColor(shade, shade, shade);
                            graphics.fillRect(x + dotX, destY + dotY, 1, 1);
                        }
                    }
                }
                x += 16;
            }
            destY += 16;
            index += mapWidth;
        }
        this.directGraphics = null;
    }

    final void updateLevelIntro(int value) throws Exception {
        this.setSubState(2);
    }

    final void initLevelIntro() throws Exception {
        if (this.savedLevel == 0 || this.levelIndex > this.unlockedLevels) {
            this.savedDifficulty = this.difficulty;
        }
        this.savedLevel = this.levelIndex;
        this.saveConfig();
        this.playfieldY = 0;
        this.currentMap = this.levelMaps[this.levelIndex];
        this.loadTable(this.levelIndex);
        this.setImageLoadTarget(this.levelTints[this.levelIndex][0], this.levelTints[this.levelIndex][1]);
        this.loadMapRes(this.currentMap);
        this.setImageTarget(-1, null);
        this.mapColumns = (short) ((this.dataWords[this.currentMap] & 0xFFFF0000) >> 16);
        this.mapRows = (short) (this.dataWords[this.currentMap] & 0xFFFF);
        if (this.levelIndex == 4 || this.levelIndex == 2) {
            // mirror the map: reverse every row and toggle each tile's horizontal flip bit
            byte[] tiles = this.buffers[(byte) ((this.dataWords[this.currentMap + 1] & 0xFF000000) >> 24)];
            int rowStart = 0;
            for (int row = 0; row < this.mapRows; ++row) {
                int left = rowStart;
                int right = rowStart + this.mapColumns - 1;
                for (int col = 0; col < this.mapColumns / 2; ++col) {
                    byte tile = tiles[left];
                    byte mirrored;
                    if ((tile & 0x40) != 0) {
                        mirrored = (byte) (tile & 0xBF);
                    } else {
                        mirrored = (byte) (tile | 0x40);
                    }
                    tiles[left] = tiles[right];
                    if ((tiles[left] & 0x40) != 0) {
                        tiles[left] &= 0xBF;
                    } else {
                        tiles[left] |= 0x40;
                    }
                    tiles[right] = mirrored;
                    ++left;
                    --right;
                }
                rowStart += this.mapColumns;
            }
        }
        System.gc();
        this.setButtonImages(0, 0);
        this.dirty = false;
        this.buttonsDirty = false;
    }

    final void loadLevelSprites() throws Exception {
        this.loadFrameSet(118, true);
        for (int i = 0; i < this.playerFrames.length; ++i) {
            this.loadSpriteGroup(this.playerFrames[i], true);
        }
        for (int i = 0; i < this.armedPlayerFrames.length; ++i) {
            this.loadSpriteGroup(this.armedPlayerFrames[i], true);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 7; ++j) {
                this.loadSpriteGroup(this.enemyFrames[i][j], true);
            }
        }
        if ((this.levelIndex == 5 || this.levelIndex == 2) && this.levelIndex == 5) {
            this.loadSpriteGroup(1344, false);
        }
        for (int i = 0; i < this.pickupSprites.length; ++i) {
            this.loadFrameSet(this.pickupSprites[i], false);
        }
        this.loadSpriteGroup(1260, true);
        this.loadSpriteGroup(606, true);
        for (int i = 0; i < this.digitFrames.length; ++i) {
            this.loadFrameSet(this.digitFrames[i], false);
        }
        this.loadFrameSet(262, false);
        this.loadFrameSet(134, false);
        this.levelSpritesLoaded = true;
        this.createBuffer();
    }

    final boolean checkHazard(Actor actor) {
        if (!this.beamStarted) {
            return false;
        }
        return rayHitsActor(this.beamX >> 8, 0, beamEnd[0] - (this.beamX >> 8), beamEnd[1] - 0, actor);
    }

    final void unloadLevel() throws Exception {
        this.releaseBuffer();
        if (this.levelSpritesLoaded) {
            this.releaseFrameSet(118);
            for (int i = 0; i < this.playerFrames.length; ++i) {
                this.releaseSpriteGroup(this.playerFrames[i]);
            }
            for (int i = 0; i < this.armedPlayerFrames.length; ++i) {
                this.releaseSpriteGroup(this.armedPlayerFrames[i]);
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 7; ++j) {
                    this.releaseSpriteGroup(this.enemyFrames[i][j]);
                }
            }
            if ((this.levelIndex == 5 || this.levelIndex == 2) && this.levelIndex == 5) {
                this.releaseSpriteGroup(1344);
            }
            for (int i = 0; i < this.pickupSprites.length; ++i) {
                this.releaseFrameSet(this.pickupSprites[i]);
            }
            this.releaseSpriteGroup(1260);
            this.releaseSpriteGroup(606);
            for (int i = 0; i < this.digitFrames.length; ++i) {
                this.releaseFrameSet(this.digitFrames[i]);
            }
            this.releaseFrameSet(262);
            this.releaseFrameSet(134);
            this.levelSpritesLoaded = false;
        }
    }

    final void resetState(boolean full) throws Exception {
        this.liveActors = 1;
        for (int i = 0; i < 32; ++i) {
            GameCanvas.actors[i] = null;
        }
        if (full) {
            this.releaseMap(this.currentMap);
            for (int i = 0; i < 14; ++i) {
                this.labelStrings[i] = null;
            }
        }
    }

    final void nextLevel(boolean completed) throws Exception {
        // Leaving sub-state 2 stops updatePlaying once an action or the actor update ended the level.
        this.subState = 0;
        this.unloadLevel();
        this.levelState = null;
        if (completed) {
            this.savedHealth = GameCanvas.actors[0].timer;
        }
        this.resetState(true);
        this.recordScore();
        if (completed) {
            ++this.levelIndex;
            for (int i = 0; i < this.levelIndex; ++i) {
                this.addScore(256);
            }
            this.recordScore();
            this.levelStartScore = this.scoreValue;
            this.savedScore = this.scoreValue;
            if (this.levelIndex > this.levelMaps.length - 1) {
                this.isBonusRound = true;
                this.levelIndex = 0;
                this.savedLevel = 0;
                this.saveConfig();
            }
            this.repaintNow();
            this.changeState(65536);
        } else {
            this.levelStartScore = this.subtractBcd(this.levelStartScore, 80);
            if (this.levelStartScore < 0) {
                this.levelStartScore = 0;
            }
            this.savedScore = this.levelStartScore;
            this.spreadAmmo = Integer.MAX_VALUE;
            this.grenades = 0;
            this.playerDied = true;
            this.stateStep = 16;
            this.repaintNow();
            this.changeState(65536);
        }
        System.gc();
    }

    // maps a key code and its game action to the current command
    final void playKeyPressed(int keyCode, int keyEvent) throws Exception
    {
        // A new key press cancels the horizontal push left by the previous command.
        if (stateStep != 0)
		{
			actors[0].velX = 0;
        }

		actors[0].dirty = true;
		keyTime = 0;
		// While the player's flags equal this value, input is dropped and no command is set.
		if (actors[0].flags == 33554436)
		{
			stateStep = 0;
			return;
        }
        // The numeric keys arrive as their character codes (49 is '1', 57 is '9'). Each of these
        // commands returns at once, skipping the game-action chain.
        if (keyCode == 49) {
			stateStep = 6;
            return;
        }
        if (keyCode == 51) {
			stateStep = 7;
            return;
		}
		if (keyCode == 55)
		{
			stateStep = 8;
            return;
        }
        if (keyCode == 57) {
			stateStep = 9;
			return;
		}
		// Fire or '5' is tested before the direction keys, so it wins when both apply. The '*' and
		// '0' checks below run after this chain and override its result.
		if (keyEvent == 8 || keyCode == 53)
		{
			stateStep = 5;
        } else if ((keyCode != -6 && keyEvent == 2) || keyCode == 52) {
			stateStep = 3;
		} else if (keyEvent == 5 || keyCode == 54) {
			stateStep = 4;
        } else if ((keyEvent == 1) && keyCode != 50) {
			stateStep = 0xb;
        } else if (keyEvent == 1 || keyCode == 50) {
			stateStep = 1;
        } else if (keyEvent == 6 || keyCode == 56) {
			stateStep = 2;
		}
		if (keyCode == 42) {
			stateStep = 10;
            return;
        }
        // This is the same key code that loadLevel passes to setButtonImages.
        if (keyCode == 589830) {
        	openPauseMenu();
            return;
		}
		if (keyCode == 48) {
			stateStep = 12;
        }

    }

    final void checkCheatCode(int keyCode, int keyEvent)
    {
    	for (int counter = 0; counter < 7; counter++)
        {
        	cheatHistory[counter] = cheatHistory[counter + 1];
        }
        // The history is a sliding window of the last 8 commands, oldest first. The cheat matches
        // only when all eight line up in order.
        cheatHistory[7] = stateStep;

    	//cheat sequence refills ammo, bombs and health
        if (cheatHistory[0] == 4 && cheatHistory[1] == 1 && cheatHistory[2] == 5 && cheatHistory[3] == 7
                && cheatHistory[4] == 3 && cheatHistory[5] == 2 && cheatHistory[6] == 8 &&cheatHistory[7] == 4)
        {

			// The HUD caps what it shows: 256 for spreadAmmo is shown as 99 (cap 153, 0x99) and
			// grenades as 9.
			spreadAmmo = 256;
			grenades = 256;
			actors[0].timer=6;
			hudDirty = true;
        }

    	// keyTime counts the time since the last key press (playKeyPressed zeroes it, updatePlaying adds
    	// delta). A command only takes effect while that is under 300.
    	if (keyTime < 300)
        {
            processAction();
            applyTurn();
	    }
		stateStep = 0;
		keyTime = 0;
		actors[0].velX = 0;
	}

    final void throwGrenade()
    {
    	// Boost and shield share nextActionTime, so either one starts a 500-unit cooldown for
    	// both. Each boost uses one unit of grenades.
    	if (frame - actors[0].nextActionTime > 500 && grenades > 0)
        {
			actors[0].playAnimation(actors[0].frameSet[8], 33554434);
			actors[0].nextActionTime = frame;
            grenadeTimer = 300;
            grenades--;
            hudDirty = true;
        }
	}

    final void fireShot()
    {
    	if (frame - actors[0].nextActionTime > 500)
        {
        	int dir = actors[0].facingLeft ? 1 : 2;
        	int objIndex;

        	actors[0].playAnimation(actors[0].frameSet[3], 0x20000);
        	actors[0].nextActionTime = frame;
            // Integer.MAX_VALUE in spreadAmmo means no limit. Then only one hazard is fired and
            // nothing is counted.
            if (spreadAmmo != Integer.MAX_VALUE)
            {
            	// Three hazards start 22, 23 and 21 pixels above the player (5632 >> 8 = 22). The
            	// first is moved 3 pixels (768 >> 8) times dir ahead, the others fan out
            	// vertically.
            	if ((objIndex = spawnHazard(actors[0].posX, actors[0].posY - 5632, dir, 94)) != -1)
                {
                	actors[objIndex].posX += dir * 768;
                }
            	if ((objIndex = spawnHazard(actors[0].posX,  actors[0].posY - 5888, dir, 94)) != -1)
                {
                	actors[objIndex].velY = 6400;
                }
            	if ((objIndex = spawnHazard(actors[0].posX, actors[0].posY - 5376, dir, 94)) != -1)
                {
                	actors[objIndex].velY = -6400;
                }
            	// spreadAmmo is kept in BCD, so it is decremented with subtractBcd, not with -1.
            	spreadAmmo = subtractBcd(spreadAmmo, 1);
            	if (spreadAmmo == 0)
                {
                	// When the count runs out, the player switches to playerFrames and the limit
                	// is removed, the same pairing that loadLevel uses.
                	actors[0].setFrames(playerFrames);
                	spreadAmmo = Integer.MAX_VALUE;
                }
            	hudDirty = true;
            }
            else
            {
            	spawnHazard(actors[0].posX, actors[0].posY - 5632, dir, 94);
            }

            playSound(2);
        }
	}

    final void processAction()
    {
		// This flag bit blocks all commands. Case 12 sets it while the camera tours the level, and
		// updatePlaying clears it when the tour ends.
		if ((actors[0].flags & 33554432) != 0)
		{
			return;
		}
		switch (stateStep)
		{
			case 1:
				if (actors[0].aggroTimer > 200)
				{
					if (actors[0].flags != 134217728)
					{
						applyKnockback(actors[0], (byte)0);
					}
					else
					{
						applyKnockback(actors[0], (byte)16);
					}
				}
				return;
			case 5:
				fireShot();
				return;
			case 6:
				if (actors[0].aggroTimer > 200)
				{
					applyKnockback(actors[0], (byte)-1);
				}
				return;
			case 7:
				if (actors[0].aggroTimer > 200)
				{
					applyKnockback(actors[0], (byte)1);
				}
				return;
			case 11:
				if (actors[0].aggroTimer > 200)
                {
                    if (actors[0].flags != 134217728)
                    {
                        if (actors[0].facingLeft)
                        {
                            applyKnockback(actors[0], (byte)-1);
                        }
                        else
                        {
                            applyKnockback(actors[0], (byte)1);
                    	}
                    }
                    else
                    {
                    	applyKnockback(actors[0], (byte)16);
                    }
                }
                return;
			case 8:
			case 9:
				throwGrenade();
				return;
			case 2:
				if (actors[0].flags != 134217728)
				{
					if (!actors[0].airborne)
					{
						actors[0].playAnimation(actors[0].frameSet[5], 134217728);
					}
				}
				return;
			case 3:
				actors[0].velX = -28;
				actors[0].dirty = true;
				return;
			case 4:
				actors[0].velX = 28;
				actors[0].dirty = true;
				return;
			case 12:
				// consoleIndex is an index into activeObjects, with -1 meaning none. tourPhase must
				// be 0, so a tour cannot start while one is running.
				if (consoleIndex != -1 && tourPhase == 0)
				{
					int bestY;
					int bestX;
					if (levelIndex == 2)
					{
						try
						{
							// On level 2 this command moves on to the next level instead. Any
							// exception from that is swallowed.
							nextLevel(true);
							return;
						}
						catch (Exception e)
						{
							return;
						}
					}
					else
					{
						bestX = -1;
						bestY = -1;
						int bestDist = 9999;
						for (int i = 0; i < activeCount; i++)
						{
							short x = nodes[activeObjects[i][0]][0];
							short y = nodes[activeObjects[i][0]][1];
							int type;
							int dist;
							// This finds the type 126/127 object nearest, by Manhattan distance,
							// to the node of activeObjects[consoleIndex].
							if ((type = Math.abs(activeObjects[i][1])) >= 126 && type <= 127 &&
									(dist = (Math.abs(x - nodes[activeObjects[consoleIndex][0]][0]) + Math.abs(y - nodes[activeObjects[consoleIndex][0]][1]))) < bestDist)
							{
								bestX = x <<8;
								bestY = y<<8;
								bestDist = dist;
							}
						}
						if (bestX != -1 && bestY != -1)
						{
							// The view starts 16 pixels (4096 >> 8) left of the target.
							bestX = bestX - 4096;
							int camY = ((bestY - ((screenHeight - 16)/2 <<8)));
							// If fewer than half of screenRows rows remain between camY and the map
							// bottom (mapRows rows of 16 px), camY is pinned so that half the
							// rows stay in view.
							if (((mapRows<<4)- (camY>>8)) < (screenRows<<4)/2)
								camY = ((mapRows<<4) - (screenRows<<4)/2)<<8;
							centerViewOn(bestX, camY);
							tourPhase = 1;
							actors[0].deadlineTime = frame + 10000;
							actors[0].playAnimationLoop(actors[0].frameSet[0], 33554432);
						}
					}
				}
		}
	}

    final void applyTurn()
    {
    	if ((actors[0].flags & 33554432) != 0)
        {
            return;
        }
        int turn = 0;
        switch (stateStep) {
	        case 1:
	            return;
	        case 2:
	            return;
        	case 3:
	            actors[0].facingLeft = true;
	            return;
        	case 4:
	            actors[0].facingLeft = false;
	            break;
	        case 5:
	            return;
        	case 6:
	            return;
        	case 7:
	            return;
        	default:
	            break;
		}
	}

    final void updateBeam(int delta)
    {
    	if (!beamStarted)
        {
        	return;
        }
        if (cameraX - beamX > 10240)
        {
        	if (beamDirection < 0 && beamTriggerIndex >= 0)
            {
            	// When the sweep restarts while moving left, the marked object gets type -1 and
            	// the mark is cleared.
            	activeObjects[beamTriggerIndex][1] = -1;
            	beamTriggerIndex = -1;
            }
        	beamX = cameraX - 10240;
        	beamDirection = 1;
        }
        else if (beamX - cameraX > (screenWidth << 8) + 10240)
        {
        	beamDirection = -1;
        }
    	// beamX is an x position in 1/256 pixels. It sweeps at 6 per delta unit and turns
    	// back once it is more than 40 px behind the camera or more than 40 px past the screen's
    	// right edge.
    	beamX += (beamDirection * delta) * 6;
    	// This traces from the sweep point toward 50 px behind it and 400 px down. The point found
    	// goes into beamEnd, where the new enemies spawn.
    	traceMapSegment(beamX >> 8, 0, (beamX >> 8) - 50 * beamDirection, 400, beamEnd);
    	spawnTime += delta;
    	int spawned = 0;
    	int objIndex;
    	// One enemy per 200 units of accumulated time, at most 5 alive. Time keeps accumulating
    	// while the cap is reached, so the backlog spawns in a burst later.
    	while (spawnTime > 200 && spawnedEnemies < 5
    			&& (objIndex = allocSprite(2)) >= 0)
        {
        	actors[objIndex].spawn(101, objIndex, 0, beamEnd[0], beamEnd[1] + 25);
        	actors[objIndex].animator.start(385, true, false);
        	actors[objIndex].animator.active = true;
        	actors[objIndex].dirty = false;
        	// Horizontal drift is 2..9 per delta unit and the vertical speed is -4..-19. Each
        	// enemy lives 300 units.
        	actors[objIndex].knockback = (nextRandom() & 7) + 2;
        	actors[objIndex].velY = -((nextRandom() & 15) + 4);
        	spawnedEnemies++;
        	actors[objIndex].timer = 300;
        	spawnTime -= 200;
        }
        for (int counter = 0; counter < 32; counter++)
        {
        	if (actors[counter].type == 101 && actors[counter].alive)
            {
            	actors[counter].posX += actors[counter].knockback * delta;
            	actors[counter].timer -= delta;
            	if (actors[counter].timer <= 0)
                {
                	actors[counter].alive = false;
                	spawnedEnemies--;
                }
            	else
                {
                	actors[counter].posY += actors[counter].velY * delta;
                }
            }
        }
	}

    final void updatePlaying(int delta) throws Exception
    {
		keyTime += delta;
		processAction();
		if (subState != 2) return;
        if (tourPhase == 0)
        {
			for (int counter = 0; counter < liveActors; counter++)
			{
				if (actors[counter].alive)
				{
					actors[counter].update(delta);
				}
            }
        	if (subState != 2)
            {
            	return;
            }
			updateObjects();
			updateSprites(delta);
        	positionCamera();
        	if (levelIndex == 4)
            {
            	updateBeam(delta);
            }
        	if (levelIndex == 5)
            {
            	updateLiquid(delta);
            }
        }
        else if (tourPhase == 1)
        {
        	updateObjects();
        	if (Math.abs(((cameraTargetX - cameraX)) >> 8) <= 15 && Math.abs(((cameraTargetY - cameraY)) >> 8) <= 15)
            {
            	tourPhase = 2;
            	tourPhaseTime = frame;
            }
        }
        else if (tourPhase == 2)
        {
        	if (frame - tourPhaseTime > 1000)
            {
            	tourPhase = 3;
            	tourPhaseTime = frame;

            	// Starts at 1 so the player is never removed. Only the 126/127 objects whose type
            	// parity matches fieldParity are removed. Then fieldParity flips, so the next tour removes
            	// the other parity.
            	for (int counter = 1; counter < liveActors; counter++)
                {
                	if (actors[counter].alive && actors[counter].type >= 126 && actors[counter].type <= 127 && (actors[counter].type & 1) == (fieldParity & 1))
                    {
						if (actors[counter].knockback != -1)
                        {
							// A negated type marks the object as used. loadLevel restores every
							// type with Math.abs.
							activeObjects[actors[counter].knockback][1] = (short)-activeObjects[actors[counter].knockback][1];
                        }
                        removeEdge(actors[counter].timer);
                        actors[counter].active = false;
                        releaseObject(actors[counter], false);
                    }
                }
            	fieldParity = 1 - fieldParity;
            	updateObjects();
            }
        }
        else if (tourPhase == 3)
        {
			updateObjects();
			if (frame - tourPhaseTime > 500)
            {
				tourPhase = 4;
				tourPhaseTime = frame;
            }
        }
        else
        {
        	positionCamera();
        	updateObjects();
        	// The tour ends only after 1000 units and once the player is on screen (with a 32 px
        	// margin). Then the player's flags and deadline are cleared.
        	if (frame - tourPhaseTime > 1000 && actors[0].posX > cameraX && actors[0].posX < cameraX + ((screenWidth + 32) << 8) && actors[0].posY > cameraY && actors[0].posY < cameraY + ((screenHeight + 32) << 8))
            {
            	tourPhase = 0;
				actors[0].flags = 0;
				actors[0].deadlineTime = 0;
            }
        }
		moveCamera(delta);
		return;
	}




	final void positionCamera()
    {
    	int shift = 0;
    	int dist;
        // On level 4, within 64 px of the traced point, the view shifts 32 px (8192 >> 8) toward
        // the point when the player faces away from it.
        if (levelIndex == 4 && Math.abs((dist = approxDistance((actors[0].posX >> 8) - beamEnd[0], (actors[0].posY >> 8) - beamEnd[1]))) < 64)
        {
        	int dir = (beamEnd[0] << 8) < actors[0].posX ? -1 : 1;
			boolean flipped = dir == -1;
            if (actors[0].facingLeft != flipped)
            {
            	shift += dir * 8192;
            }
        }
		int y = 5120;
		if (actors[0].edgeA > -1)
		{
			int edge = actors[0].edgeA;
			segmentDirB[0] = nodes[edges[edge][1]][0] - nodes[edges[edge][0]][0];
			segmentDirB[1] = nodes[edges[edge][1]][1] - nodes[edges[edge][0]][1];
			// slope is dy*256/dx. A vertical edge keeps 512. On an edge that rises in the facing
			// direction, the view drops 40 px instead of 20.
			int slope = 512;
			if (segmentDirB[0] != 0)
			{
				slope = ((segmentDirB[1] << 8) << 8) / (segmentDirB[0] << 8);
			}
			if (slope != 0)
			{
				if ((slope < 0 && actors[0].facingLeft) || (slope > 0 && !actors[0].facingLeft))
				{
					y = 10240;
				}
			}
		}
		if (actors[0].flags == 134217728)
        {
			y += 7680;
        }
        else if (levelIndex == 1 || levelIndex == 4)
        {
        	y -= 2560;
        }
        int x = 50;
        if (screenWidth > 128)
        {
        	x = 40;
        }
		// The view leads the player by 50 px (40 on screens wider than 128). It puts the player
		// 3/8 of the screen height from the top: with a height of 208 that is 52 + 26 = 78 px,
		// before adding y.
		centerViewOn(((actors[0].posX + ((actors[0].facingLeft) ? (-x << 8) : (x << 8))) + shift), ((actors[0].posY - (((screenHeight >> 1 >> 1) + (screenHeight >> 3)) << 8)) + y));
	}

    final void updateSprites(int delta) throws Exception
    {
    	int beginX, beginY = 0;
        for (int i = 0; i < liveActors; i++)
        {
        	if (actors[i].alive)
            {
            	if (actors[i].type >= 8 && actors[i].type <= 14)
                {
					hitAllOfType(actors[i], delta, 94);
                }
            	if ((actors[i].type == 7 || actors[i].type == 105) && actors[i].flags != 33554436 && actors[i].flags != 33554433)
                {
					hitAllOfType(actors[i], delta, 95);
					handleItemPickups();
                }
            	if (actors[i].dirty)
                {
					beginX = actors[i].posX >> 8;
					beginY = actors[i].posY >> 8;
					moveActor(actors[i], delta);
					if ((actors[i].posX >> 8) != beginX)
					{
						// startX keeps the last whole-pixel x, updated only when the pixel column
						// changes.
						actors[i].startX = beginX << 8;
					}

					// stop moving once the actor rests on a sloped edge
					if (beginX == (actors[i].posX >> 8) && beginY == (actors[i].posY >> 8) && actors[i].edgeB > -1
							&& nodes[edges[actors[i].edgeB][0]][0] != nodes[edges[actors[i].edgeB][1]][0] && !actors[i].airborne
							&& ((actors[i].type >= 80 && actors[i].type <= 86) || (actors[i].type == 7 && (actors[i].flags != 33554433))))
                    {
						actors[i].dirty = false;
                    }
                }
            }
        }
	}

    // draws the level, the sprites and the HUD
    final void paintPlaying(boolean isTextMode)
    {
    	drawBorders();
		clipHeight = screenHeight - 16;

        if (levelIndex == 4)
        {
        	drawBeam();
        }

		// Drawn from last to first, so actor 0 ends up on top.
		for (int i = liveActors - 1; i >= 0; i--)
		{
			if (actors[i].alive)
			{
				actors[i].render();
			}
		}

		if (levelIndex == 5)
		{
			drawLiquid();
		}
		clipHeight = screenHeight;
        if (hudRedraw)
        {
        	drawHud();
        }

        // A HUD change is drawn on the next frame, not this one. loadLevel sets both flags so the
        // first frame draws it.
        if (hudDirty)
        {
        	hudRedraw = true;
        }
        // The cursor blinks, changing every 256 frame units.
        if ((frame >> 8 & 1) != 0)
        {
        	drawCursor(screenWidth - 12, screenHeight - 10);
        }
        else
        {
        	fillRectClip(screenWidth - 12, screenHeight - 10, 5, 4, 0);
        }
    }

    final void updateLiquid(int delta) throws Exception
    {
    	// pickupCounts[1] counts kind 53 objects, since (53 - 50) >> 1 = 1. When none remain, the
    	// level starts to rise.
    	if (pickupCounts[1] == 0 && !liquidRising)
        {
        	liquidDirection = 1;
        	liquidRising = true;
        }
        if (liquidDirection > 0)
        {
        	if (liquidLevel < 97280)
            {
            	// It rises by 1344/1024 per delta unit up to 380 px (97280 >> 8). It sinks eight
            	// times faster.
            	liquidLevel += ((1344) * delta) >> 10;
            }
        }
        else if (liquidDirection < 0)
        {
        	if (liquidLevel > 0)
            {
        		liquidLevel -= ((10752) * delta) >> 10;
            }
        }
		boolean turnFlag = liquidLevel >> 8 > mapRows << 4;
		int yOff;
		// The player's top is 28 or 38 px above posY, depending on the flags. Once it is below the
		// surface line, one hit is queued.
		if (((yOff = (actors[0].posY >> 8) - (actors[0].flags == 134217728 ? 28 : 38)) > (mapRows << 4) - (liquidLevel >> 8)))
		{
			turnFlag = true;
		}
		if (turnFlag && actors[0].height == 0 && actors[0].flags != 33554433)
        {
			actors[0].pendingHits = 1;
			actors[0].wasHit = true;
        }
    }

    final void drawLiquid()
    {
    	int y = (mapRows << 4) - (liquidLevel >> 8) - (cameraY >> 8);
    	int beginDrawy;
    	if ((beginDrawy = screenHeight - 16 - y) > 0)
        {
        	if ((frame / 256 & 1) == 1)
            {
        		y++;
            }
        }
      // A do-while draws at least one line, even when the surface is at or below the playfield
      // bottom.
      do
      {
    	  fillRectClip(0, y, screenWidth, 1, 0x8080FF);
    	  y += 2;
    	  beginDrawy -= 2;
      }
      while(beginDrawy > 0);
	}

    final void drawBeam()
    {
		if (!beamStarted)
        {
			return;
        }
    	setClipRect(0, 0, screenWidth, screenHeight - 16);
    	// glow = sine/4 + 32, so it ranges from 0 to 63 and 192 + glow never goes past 255.
    	int glow = (sineTable[frame >> 5 & 15] >> 2) + 32;
    	int colorA = 0xff0000 | ((((0 + glow) > 255) ? 255 : 0 + glow) << 1 << 8) | (((128 + glow) > 255) ? 255 : 128 + glow);
    	int colorB = 0xff0000 | (((128 + glow) > 255) ? 255 : 128 + glow) << 8 | (((192 + glow) > 255) ? 255 : 192 + glow);
    	int dx = beamX - cameraX >> 8;
    	int dy = 0 - cameraY >> 8;
    	int sx = beamEnd[0] - (cameraX >> 8);
    	int sy = beamEnd[1] - (cameraY >> 8);
    	drawLineClip(dx - 2, dy, sx - 2, sy, colorA);
    	drawLineClip(dx - 1, dy, sx - 1, sy, colorB);
    	drawLineClip(dx + 0, dy, sx + 0, sy, 0x00FFFFFF);
    	drawLineClip(dx + 1, dy, sx + 1, sy, 0x00FFFFFF);
    	drawLineClip(dx + 2, dy, sx + 2, sy, colorB);
    	drawLineClip(dx + 3, dy, sx + 3, sy, colorA);
    }


    final void drawHud()
    {
		// The space left after the fixed HUD parts is split into three gaps. On a 176 px screen
		// that is (176 - 130) / 3 = 15.
		int barWidth = screenWidth - 82 - 16 - 32;
		int pad = 0;
		int gap;
		if (barWidth > 0)
		{
			gap = barWidth / 3;//how much space should we left between hud elements
		}
		else
		{
			gap = 0;
		}
		fillRectClip(0, screenHeight - 16, screenWidth, 16, 0x00000000);
		drawRectColor(0, screenHeight - 16, screenWidth - 1, 15, 0xB8D1DF);
    	drawRectColor(1, screenHeight - 15, screenWidth - 3, 13, 0x6B7B8A);
    	drawRectColor(1, screenHeight - 14, screenWidth - 3, 11, 0xE0F5F9);
    	for (int counter = 0; counter < actors[0].timer; counter++)
    	{
    		drawSprite(138, 8 + counter * 4, screenHeight - 11);
    	}
		int y = 28 + gap;
		// 39321 is 0x9999, the largest four-digit BCD value. Likewise 153 is 0x99.
		int tmpScore = scoreValue > 39321 ? 39321 : scoreValue;
		drawNumber(tmpScore, y, screenHeight - 11, 4);
    	y += 34;
    	int yBest = y + gap;
    	if (spreadAmmo != Integer.MAX_VALUE)
    	{
    		drawSprite(262, yBest + 10, screenHeight - 13);
    		yBest += 8;
    		drawNumber(spreadAmmo > 153 ? 153 : spreadAmmo, yBest, screenHeight - 11, 2);
    		yBest += 18;
    	}
    	else
    	{
    		yBest += 26;
    	}
    	int yElapsed = yBest + gap;
    	if (grenades > 0)
    	{
    		drawParts(readTableWord((short) ((dataWords[606] & ~0xffff) >> 16), 0), yElapsed + 12, screenHeight - 6);
    		yElapsed += 8;
    		drawNumber(grenades > 9 ? 9 : grenades, yElapsed, screenHeight - 11, 1);
        }
    	hudDirty = false;
		hudRedraw = false;
    }

    // draws numChars hexadecimal (BCD) digits, right to left
    final void drawNumber(int beginValue, int x_pos, int y_pos, int numChars)
    {
    	int x = x_pos + numChars * 8;
    	for (int i = 0; i < numChars; i++)
		{
			// Every nibble must be 0..9, since it indexes digitFrames directly. For example,
			// 0x0125 with 4 digits draws 0, 1, 2, 5.
			int char2 = beginValue & 15;
			beginValue >>= 4;
			drawSprite(digitFrames[char2], x, y_pos);
			x -= 8;
		}
	}

    final void loadLevel() throws Exception
    {
        liquidRising = false;
        frame = 0;
		textX = 3;
		stateStep = 0;
		debrisTime = 0;
    	loadLevelData(levelRecords[levelIndex]);
    	// After mirroring, each edge is swapped so that endpoint 0 has the smaller x.
    	if (levelIndex == 4 || levelIndex == 2)
        {
        	// mirror the level horizontally
        	for (int i = 0; i < nodeCount; i++)
            {
        		int pad1 = 0;
				nodes[i][0] = (short)((mapColumns << 4) - nodes[i][0]);
        		int pad2 = 0;
            }
        	for (int i = 0; i < edgeCount; i++)
            {
				if (nodes[edges[i][0]][0] > nodes[edges[i][1]][0])
                {
                	short temp = edges[i][0];
					edges[i][0] = edges[i][1];
					edges[i][1] = temp;
                }
            }
        }
		if (levelIndex == 4)
		{
			addSegment((short)0x40, (short)0, (short)0x40, (short)400);
		}

		levelState = new MenuState(this);
		levelState.reset();

		for (int i = 0; i < 32; i++)
		{
			actors[i] = new Actor(this, null);
			actors[i].initRenderer();
		}

		if (levelIndex == 5)
        {
			liquidLevel = -40960;
			liquidDirection = -1;
			if (grenades == 0)
            {
				grenades = 1;
			}
        }
		//map is shorter than the screen
		if ((mapRows << 4) < screenHeight)
        {
            cameraY = 0;
        }
        else
        {
        	cameraY = (mapRows - screenRows) << 4 << 8;
        }
        initMenu(true);
        for (int i = 0; i < 3; i++)
        {
            pickupCounts[i] = 0;
        }
        for (int i = 0; i < activeCount; i++)
        {
        	// Undo the negation that marks objects as used in an earlier run.
        	activeObjects[i][1] = (short)Math.abs(activeObjects[i][1]);
        	if (activeObjects[i][1] != 7 && activeObjects[i][1] != 6)
        	{
				if (activeObjects[i][1] == 33)
				{
					// The start view is centred on the type 33 object and snapped down to a 16 px
					// grid.
					cameraX = ((nodes[activeObjects[i][0]][0] - (screenWidth >> 1)) & -16) << 8;
					cameraY = ((nodes[activeObjects[i][0]][1] - (screenHeight >> 1)) & -16) << 8;
					activeObjects[i][1] = (short)-activeObjects[i][1];
				}
				else if (activeObjects[i][1] >= 16 && activeObjects[i][1] <= 29)
				{
					int labelIdx = activeObjects[i][1] - 16;
					// loadTextBlock fills textLines, so each result must be stored before the
					// next load replaces it.
					loadTextBlock(hintTexts[labelIdx]);
					labelStrings[labelIdx] = textLines;
					lineStyles = null;
					releaseDatFor(textIndex);
				}
				else if (activeObjects[i][1] >= 50 && activeObjects[i][1] <= 57)
				{
					short kind;
                    if ((kind = activeObjects[i][1]) == 51 || kind == 53 || kind == 55 || kind == 57)
					{
						pickupCounts[kind - 50 >> 1]++;
					}
				}
			}
			else
			{
				// Types 6 and 7 place the player; type 6 faces left.
				actors[0].spawn(7, 0, 0, nodes[activeObjects[i][0]][0], nodes[activeObjects[i][0]][1]);
				actors[0].height = 0;
				actors[0].timer = 6;
				actors[0].facingLeft = activeObjects[i][1] == 6;
			}
        }
        if (levelIndex == 0)
        {
        	loadTextBlock((hintTexts[3]));
        	labelStrings[3] = textLines;
        	lineStyles = null;
        	releaseDatFor(textIndex);
        	loadTextBlock((hintTexts[4]));
        	labelStrings[4] = textLines;
        	lineStyles = null;
        	releaseDatFor(textIndex);
        }
        if (levelIndex != 0)
        {
			loadTextBlock((hintTexts[10]));
        	labelStrings[10] = textLines;
        	lineStyles = null;
        	releaseDatFor(textIndex);
			loadTextBlock((hintTexts[11]));
        	labelStrings[11] = textLines;
        	lineStyles = null;
        	releaseDatFor(textIndex);
			loadTextBlock((hintTexts[12]));
        	labelStrings[12] = textLines;
        	lineStyles = null;
        	releaseDatFor(textIndex);
        }
        // textFont is null from here on, once all text blocks are loaded.
        textFont.releaseFont();
        textFont = null;
		loadLevelSprites();
		levelState.start(784, true, false);

		allocSprite(2);
        actors[0].timer = savedHealth;
        if (spreadAmmo == Integer.MAX_VALUE)
        {
			actors[0].setFrames(playerFrames);
        }
		else
		{
			actors[0].setFrames(armedPlayerFrames);
        }
        actors[0].attackCooldown = 384;
        actors[0].attackRange = 225;
		actors[0].alive = true;
		actors[0].dirty = true;
		actors[0].nextActionTime = 0;
		actors[0].aggroTimer = 0;
		actors[0].playAnimationLoop(actors[0].frameSet[0], 0);
		liveActors = 1;
		consoleIndex = -1;
		fieldParity = 0;
        tourPhase = 0;
        spawnTime = 0;
		spawnedEnemies = 0;
		setButtonImages(0, 589830);
		dirty = false;
		buttonsDirty = false;
		hudDirty = true;
		hudRedraw = true;
		grenadeTimer = 0;
		scoreValue = levelStartScore;
        beamStarted = false;

		beamTriggerIndex = -1;
        initViewport(cameraX, cameraY);

		if (levelIndex == 5 || levelIndex == 1)
        {
        	// Levels 1 and 5 start with the player flagged and inactive.
        	actors[0].flags = 33554433;
        	actors[0].active = false;
        }
        setLoadingFlag();
    }

	// Intersects two segments given as origin and direction; returns 1 and writes both
	// parameters (8.8 fixed point) into result when they are not parallel, else 2.
	final int segmentIntersect(int[] originA, int[] dirA,
			int[] originB, int[] dirB,
			int[] result) {
		int k = 2;
		int cross;
		// Near-parallel rule: the squared cross product must exceed 1/256 of the product of the
		// squared lengths, with both sides pre-shifted by 16. So pairs whose angle has a sine of
		// about 1/16 or less count as parallel and return 2.
		long crossSq = ((cross = dirA[0] * dirB[1] - dirA[1] * dirB[0]) >> 4) * (cross >> 4);

		// segmentDelta is shared static scratch, overwritten by every call.
		segmentDelta[0] = originB[0] - originA[0];
		segmentDelta[1] = originB[1] - originA[1];

		if (crossSq > (long) (dirA[0] * dirA[0] + dirA[1] * dirA[1] >> 4)
				* (dirB[0] * dirB[0] + dirB[1] * dirB[1] >> 4) >> 8)
		{
			k = 1;

			// This is 2^30 / cross. A cross product times this value, shifted right 22, equals
			// that product divided by cross times 256, and 256 is one full segment length.
			int inverse = 1073741824 / cross;

			result[0] = (int) ((long) (segmentDelta[0]
					* dirB[1] - segmentDelta[1]
					* dirB[0])
					* inverse >> 22);
			result[1] = (int) ((long) (segmentDelta[0]
					* dirA[1] - segmentDelta[1] * dirA[0])
					* inverse >> 22);
		}

		return k;
	}

	// Approximate length of the vector (dx, dy) without a square root.
	final int approxDistance(int dx, int dy) {
		if (dx < 0) dx = -dx;

		if (dy < 0) dy = -dy;

		int i;
		int j;
		if (dx < dy)
		{
			i = dx;
			j = dy;
		} else
		{
			i = dy;
			j = dx;
		}

		// Max-plus-min length estimate scaled by 1024. For (3, 4): 4*1007 + 3*441 = 5351, minus
		// 4*40 because 4 < 48, gives 5191, and (5191 + 512) >> 10 = 5.
		int dist = j * 1007 + i * 441;

		if (j < (i << 4)) dist -= j * 40;

		return dist + 512 >> 10;
	}

	final void normalize(int[] vector) {
		// Scales the vector to length 256. For (3, 4): 65536 / 5 = 13107, giving (153, 204).
		int i = 65536 / approxDistance(vector[0], vector[1]);

		vector[0] = (vector[0] * i >> 8);
		vector[1] = (vector[1] * i >> 8);
	}

	final void updateTriggers()
	{
		for (int i = 0; i < liveActors; i++)
			if ((actors[i].type >= 94) && (actors[i].type <= 95))
			{
				actors[i].computeBounds();
			}
	}

	final void moveActor(Actor actor, int delta)
	{
		if (actor.type == 105) return;

		// This is delta * 256 / 1024, so a delta of 1024 becomes 256, which is 1.0 in the 8.8
		// format used for positions and velocities.
		int scaled = delta << 8 >> 10;

		int newX;
		if ((actor.edgeB > -1) && (nodes[edges[actor.edgeB][1]][0] == nodes[edges[actor.edgeB][0]][0]))
		{
			newX = actor.posX;
		}
		else
		{
			newX = actor.posX + (actor.velX * delta >> 1);
		}

		if (actor.attackRange != 0)
		{
			int knockback = actor.knockback;
			int accel = actor.knockback < 0 ? actor.attackRange : -actor.attackRange;
			if (actor.knockback == 0) accel = 0;
			// Displacement is v*t + a*t^2/2, with 128 standing for 0.5. The acceleration always
			// opposes knockback, and knockback is zeroed instead of changing sign, so it only
			// decays.
			int offset = (knockback * scaled >> 8) + (128 * accel * (scaled * scaled >> 8) >> 8);
			int change = scaled * accel;
			newX += offset;
			int newKnockback = actor.knockback + change;

			if (((actor.knockback > 0) && (newKnockback > 0)) || ((actor.knockback < 0) && (newKnockback < 0)))
			{
				actor.knockback = newKnockback;
			}
			else
			{
				actor.knockback = 0;
			}
		}

		// Types 8 to 14 in AI state 1 or 2, standing on a flat edge with index below
		// staticEdgeCount, move only horizontally.
		if ((actor.type >= 8) && (actor.type <= 14) && ((actor.aiState[0] == 1) || (actor.aiState[0] == 2)) && (actor.edgeA < this.staticEdgeCount) && (actor.edgeA >= 0)
				&& (nodes[edges[actor.edgeA][0]][1] == nodes[edges[actor.edgeA][1]][1]))
		{
			actor.posX = newX;
			return;
		}

		int velY = actor.velY;
		short gravity = actor.attackCooldown;
		int fall = (velY * scaled >> 8) + (128 * gravity * (scaled * scaled >> 8) >> 8);

		actor.velY += scaled * gravity;

		if (actor.velY > 89600) actor.velY = 89600;

		int newY = actor.posY + fall;

		if ((actor.type >= 94) && (actor.type <= 95))
		{
			// Types 94 and 95 skip map collision. Passing boundLeft in the direction of travel
			// snaps them onto (boundLeft, boundRight) and sets edgeA to 0.
			if (((actor.velX > 0) && (newX >> 8 > actor.boundLeft)) || ((actor.velX < 0) && (newX >> 8 < actor.boundLeft)))
			{
				actor.posX = (actor.boundLeft << 8);
				actor.posY = (actor.boundRight << 8);
				actor.edgeA = 0;

				return;
			}
			if ((actor.velX == 0) && (newY >> 8 > actor.boundRight))
			{
				actor.edgeA = 0;
				actor.posX = newX;
				actor.posY = newY;
				return;
			}

			actor.edgeA = -1;
			actor.posX = newX;
			actor.posY = newY;

			return;
		}

		int remaining = newX - actor.posX;

		short edge = traceMapSegment(actor.posX >> 8, actor.posY >> 8, newX >> 8, newY >> 8, hitPoint);
		int slide = 0;

		if (edge > -1)
		{
			if (actor.boundLeft != (short) hitPoint[0])
			{
				actor.boundLeft = (short) hitPoint[0];
				actor.boundRight = (short) hitPoint[2];
			}

			newX = hitPoint[0] << 8;

			// An edge whose two nodes share x is a vertical wall. It clamps y only while falling.
			if (nodes[edges[edge][1]][0] == nodes[edges[edge][0]][0])
			{
				if (actor.velY > 0) newY = hitPoint[1] << 8;
			}
			else newY = hitPoint[1] << 8;

			// slide is the horizontal distance the clamp cut off. The loop below spends it moving
			// along a non-vertical edge.
			slide = remaining - (newX - actor.posX);

			if (actor.velY > 0) actor.airborne = false;
		}
		else if ((actor.velY > 25600) || (actor.velY < 0))
		{
			actor.airborne = true;
		}

		int slidX = newX;
		int slidY = newY;
		short wall = -1;

		// Resolve collisions, sliding along sloped edges and stopping at walls.
		while (edge > -1)
		{
			segmentDirB[0] = (nodes[edges[edge][1]][0] - nodes[edges[edge][0]][0]);
			segmentDirB[1] = (nodes[edges[edge][1]][1] - nodes[edges[edge][0]][1]);

			int slope;
			// Slope classes are 512 for vertical, 0 for flat and ±128 for sloped. Only magnitudes
			// below 256 allow sliding.
			if (segmentDirB[0] == 0) slope = 512;
			else if (segmentDirB[1] == 0) slope = 0;
			else if (segmentDirB[1] > 0) slope = 128; else {
				slope = -128;
			}

			slide -= slidX - newX;

			if (actor.boundLeft != (short) hitPoint[0])
			{
				actor.boundLeft = (short) hitPoint[0];
				actor.boundRight = (short) hitPoint[2];
			}

			int vertical = 0;

			if (nodes[edges[edge][1]][0] == nodes[edges[edge][0]][0])
			{
				slide = 0;
				vertical = 1;
				wall = edge;
			}

			slidX = newX = hitPoint[0] << 8;

			if (vertical != 0)
			{
				if (actor.velY > 0) slidY = newY = hitPoint[1] << 8;
			}
			else slidY = newY = hitPoint[1] << 8;

			if (actor.charging)
			{
				if ((actor.type == 90) && (vertical != 0)) actor.nextActionTime -= 3000;
				if (actor.velY > 4)
				{
					// On a bounce, horizontal speed keeps 167/256 of its value and vertical speed
					// is reversed and halved. At 4 or less it stops.
					actor.velX = (actor.velX * 167 >> 8);
					actor.velY = (-actor.velY >> 1);
				}
				else {
					actor.velY = 0;
				}
			}
			else if (actor.velY > 0)
			{
				actor.velY = 20000;
				actor.knockback = 0;
			}

			if (((vertical == 0) && (actor.velY >= 0)) || ((actor.type >= 94) && (actor.type <= 95)))
			{
				actor.edgeA = edge;
			}

			actor.edgeB = edge;

			if ((vertical == 0) && (Math.abs(slope) < 256) && (Math.abs(slide) > 0))
			{
				normalize(segmentDirB);

				slidX = newX + (segmentDirB[0] * slide >> 8);
				slidY = newY + (segmentDirB[1] * slide >> 8);
			}

			if (vertical != 0)
			{
				int touching;

				if (actor.edgeA < 0) touching = 0;
				else if ((edges[actor.edgeA][0] != edges[wall][0]) && (edges[actor.edgeA][0] != edges[wall][1]) && (edges[actor.edgeA][1] != edges[wall][0]) && (edges[actor.edgeA][1] != edges[wall][1]))
				{
					touching = 0;
				}
				else touching = 1;

				// Pushes the actor 4 pixels (1024) off the wall on the side of startX. This is
				// skipped when the actor stands on an edge sharing a node with the wall and is
				// below neither wall end.
				if ((touching == 0) || (actor.posY >> 8 > nodes[edges[wall][0]][1]) || (actor.posY >> 8 > nodes[edges[wall][1]][1]))
				{
					int wallX = nodes[edges[wall][1]][0] << 8;
					if (actor.startX < wallX)
					{
						newX = slidX = wallX - 1024;
						newY = slidY;
					}
					else if (actor.startX > wallX)
					{
						newX = slidX = wallX + 1024;
						newY = slidY;
					}
				}
			}

			if ((newX == slidX) && (newY == slidY))
			{
				edge = -1;
			}
			else
			{
				edge = traceMapSegment(newX >> 8, newY >> 8, slidX >> 8, slidY >> 8, hitPoint);
			}

			// A wall ends the loop, so at most one wall is handled per move. Otherwise tracing
			// repeats from the clamped point as long as sliding changed the position.
			if (vertical != 0) edge = -1;
		}

		actor.posX = slidX;
		actor.posY = slidY;

		if ((actor.edgeB >= 0) && (nodes[edges[actor.edgeB][0]][1] != nodes[edges[actor.edgeB][1]][1]))
		{
			while ((actor.boundLeft == actor.posX >> 8) && (actor.boundRight == actor.posY >> 8)) actor.posY -= 128;
		}

		if (actor.type != 7) return;
		if (actor.posX < 0) actor.posX = 2048;

		// mapRows << 12 is mapRows*16 pixels in 8.8.
		if (actor.posY <= (this.mapRows << 12)) return;
		// Traces straight up to y 0 and puts the actor 2 pixels above the first edge crossed.
		if (traceMapSegment(actor.posX >> 8, actor.posY >> 8, actor.posX >> 8, 0, hitPoint) >= 0)
			actor.posY = ((hitPoint[1] - 2) << 8);
	}

	final boolean overlaps(Actor first, Actor second) {
		// Boxes are centred horizontally on posX and extend sizeY upward from posY. Touching edges
		// count as overlap.
		if ((first.posX >> 8) - (first.sizeX >> 1) - ((second.posX >> 8) - (second.sizeX >> 1)) < -first.sizeX) {
			return false;
		}

		if ((first.posX >> 8) - (first.sizeX >> 1) - ((second.posX >> 8) - (second.sizeX >> 1)) > second.sizeX) {
			return false;
		}

		if ((first.posY >> 8) - first.sizeY - ((second.posY >> 8) - second.sizeY) < -first.sizeY) {
			return false;
		}

		if ((first.posY >> 8) - first.sizeY - ((second.posY >> 8) - second.sizeY) > second.sizeY) {
			return false;
		}

		return true;
	}

	final void handleItemPickups()
	{
		// Scans all 32 slots, not just liveActors, so every slot must hold an Actor.
		for (int i = 0; i < actors.length; i++)
		{
			if (!actors[i].alive)
				continue;
			byte type;
			if ((type = actors[i].type) >= 80 && type <= 86)
			{
				if (!overlaps(actors[i], actors[0]))
					continue;
				int amount = 0;
				switch (actors[i].type)
				{
				case 80:
					amount = 5;

					if (difficulty != 0) {
						amount = 3;
					}
					break;
				// Falls through into 84, so type 81 adds 3 and type 84 adds 1.
				case 81:
					amount = 2;

				case 84:
					amount++;
					this.grenades = addBcd(amount, this.grenades);

					if (this.grenades > 6) this.grenades = 6;

					actors[i].alive = false;
					playSound(4);
					this.hudDirty = true;

					if (this.firstLevelIntro) {
						this.firstLevelIntro = false;
						showHint(actors[0].posX, actors[0].posY, 19);
					}
					continue;
				case 82:
					if (actors[0].timer < 6)
					{
						if (this.difficulty != 0)
						{
							actors[0].timer += 3;
						}
						else
						{
							actors[0].timer += 6;
						}

						if (actors[0].timer > 6) {
							actors[0].timer = 6;
						}

						actors[i].alive = false;
						this.hudDirty = true;
						playSound(4);
					}
					continue;
				case 83:
					break;
				// Falls through into 85, so type 86 scores 5 and then 16.
				case 86:
					addScore(5);
				case 85:
					addScore(16);
					actors[i].alive = false;
					this.hudDirty = true;
					playSound(4);
					continue;
				default:
					continue;
				}

				int bonus;
				if (difficulty != 0) {
					bonus = addBcd(amount, 3);
				} else {
					bonus = addBcd(amount, 5);
				}

				// Integer.MAX_VALUE marks spreadAmmo as unset. The first pickup sets it without the
				// cap of 21.
				if (spreadAmmo == Integer.MAX_VALUE)
				{
					spreadAmmo = bonus;
				}
				else
				{
					spreadAmmo = addBcd(spreadAmmo, bonus);

					if (spreadAmmo > 21) {
						spreadAmmo = 21;
					}
				}

				actors[i].alive = false;
				this.hudDirty = true;

				if (actors[0].flags == 134217728) {
					actors[0].setFrames(armedPlayerFrames);
					actors[0].playAnimation(actors[0].frameSet[5], 134217728);
				} else {
					actors[0].setFrames(armedPlayerFrames);
				}

				if (this.firstLevelTips) {
					this.firstLevelTips = false;
					showHint(actors[0].posX, actors[0].posY, 20);
				}

				playSound(4);
			} else {
				if ((type < 50) || (type > 57) || ((type & 0x1) == 0) ||
						(!actors[i].charging) || (!overlaps(actors[i], actors[0])))
					continue;
				// Odd types from 51 map to counters, e.g. type 53 gives k = 1. The matching even
				// type is 50 + 2k.
				int k = type - 50 >> 1;

				actors[i].charging = false;

				activeObjects[actors[i].linkedSlot][1] = 57;
				pickupCounts[k]--;

				if (pickupCounts[k] <= 0)
				{
					int n = 0;
					while (n < activeCount)
					{
						int objectType;
						// Compares absolute values so an entry already negated still matches. Only
						// the first match is negated before the loop breaks.
						if ((objectType = Math.abs(activeObjects[n][1])) != 50 + (k << 1))
						{
							n++;
							continue;
						}
						activeObjects[n][1] = (short) -objectType;

						for (int other = 0; other < liveActors; other++)
						{
							if ((actors[other].type != objectType) || (!actors[other].alive))
								continue;
							actors[other].alive = false;
							removeEdge(actors[other].timer);
						}
						break;
					}
					showHint(actors[0].posX, actors[0].posY, 26);
					continue;
				}

				if (pickupCounts[k] < 2)
				{
					showHint(actors[0].posX, actors[0].posY, 27);
				}
				else
				{
					showHint(actors[0].posX, actors[0].posY, 28);
				}
			}
		}
	}

	final boolean canReach(Actor mover, Actor target, int frames)
	{
		segmentOriginB[0] = (mover.posX >> 8);
		segmentOriginB[1] = (mover.posY >> 8);

		frames += 10;

		// A negative velocity is shifted as a positive value and then negated, so rounding goes
		// toward zero in both directions.
		if (mover.velX < 0) segmentDirB[0] = (-(-mover.velX * frames >> 1 >> 8));
		else {
			segmentDirB[0] = (mover.velX * frames >> 1 >> 8);
		}
		segmentDirB[1] = (mover.velY * (frames << 8) >> 10 >> 8 >> 8);

		segmentHit[0] = 0;
		segmentHit[1] = 0;

		return rayHitsActor(segmentOriginB[0], segmentOriginB[1], segmentDirB[0], segmentDirB[1], target);
	}

	final boolean rayHitsActor(int startX, int startY, int dirX, int dirY, Actor actor)
	{
		segmentOriginB[0] = startX;
		segmentOriginB[1] = startY;
		segmentDirB[0] = dirX;
		segmentDirB[1] = dirY;
		// Tests the ray against both box diagonals: top-left to bottom-right, then top-right to
		// bottom-left. segmentHit[0] is the parameter along the diagonal and must stay below
		// nearestHit.
		segmentOriginA[0] = ((actor.posX >> 8) - (actor.sizeX >> 1));
		segmentOriginA[1] = ((actor.posY >> 8) - actor.sizeY);
		segmentDirA[0] = actor.sizeX;
		segmentDirA[1] = actor.sizeY;

		if ((segmentIntersect(segmentOriginA, segmentDirA, segmentOriginB, segmentDirB, segmentHit) == 1) && (segmentHit[0] >= 0) && (segmentHit[0] <= 256) && (segmentHit[1] >= 0) && (segmentHit[1] <= 256) && (segmentHit[0] < this.nearestHit))
		{
			return true;
		}

		segmentHit[0] = 0;
		segmentHit[1] = 0;

		segmentOriginA[0] = ((actor.posX >> 8) + (actor.sizeX >> 1));
		segmentOriginA[1] = ((actor.posY >> 8) - actor.sizeY);

		segmentDirA[0] = (-actor.sizeX);
		segmentDirA[1] = actor.sizeY;

		if ((segmentIntersect(segmentOriginA, segmentDirA, segmentOriginB, segmentDirB, segmentHit) == 1) && (segmentHit[0] >= 0) && (segmentHit[0] <= 256) && (segmentHit[1] >= 0) && (segmentHit[1] <= 256) && (segmentHit[0] < this.nearestHit))
		{
			return true;
		}

		return false;
	}

	final void spawnAtTop(Actor actor) {
		actor.nextActionTime = this.frame;
		// Moves the actor down 12 pixels (3072 in 8.8).
		actor.posY += 3072;
		actor.type = 91;
		actor.pendingHits = 2;
		actor.setSize(32, 32);
		actor.playAnimation(385, 0);
	}

	final void resetActor(Actor actor)
	{
		actor.nextActionTime = this.frame;
		actor.dirty = false;
		actor.type = 91;
		actor.pendingHits = 0;
		actor.playAnimation(1291, 0);
	}

	final int hitActorsOfType(Actor target, int frames, int type, int first, int count)
	{
		int hits = 0;
		int velSum = 0;

		segmentOriginA[0] = ((target.posX >> 8) - (target.sizeX >> 1));
		segmentOriginA[1] = ((target.posY >> 8) - target.sizeX);
		segmentDirA[0] = target.sizeX;
		segmentDirA[1] = target.sizeY;
		// 512 accepts any point on a diagonal. Each hit lowers the limit to its own parameter, so
		// a later actor must hit earlier along the diagonal.
		this.nearestHit = 512;

		for (int k = first; k < first + count; k++)
			if ((actors[k].type == type) && (actors[k].alive) && (canReach(actors[k], target, frames)))
			{
				this.nearestHit = segmentHit[0];
				// segmentOriginA and segmentDirA now hold the diagonal set by rayHitsActor, so this places
				// the actor on the hit point in 8.8.
				actors[k].posX = (segmentHit[0] * segmentDirA[0] + (segmentOriginA[0] << 8));
				actors[k].posY = (segmentHit[0] * segmentDirA[1] + (segmentOriginA[1] << 8));
				hits++;

				if (actors[k].skill != 0)
				{
					spawnAtTop(actors[k]);
				}
				else
				{
					resetActor(actors[k]);
				}

				velSum += actors[k].velX;
			}

		target.pendingHits += hits;

		if (hits > 0)
		{
			target.wasHit = true;
			// The summed x velocity of the hitters picks the push direction. A sum of zero pushes
			// toward negative x.
			target.knockback = ((velSum > 0 ? 1 : -1) * 23040);
			target.velY = -15360;

			if (target == actors[0]) target.dirty = true;
		}

		return hits;
	}

	final int hitAllOfType(Actor target, int frames, int type) {
		return hitActorsOfType(target, frames, type, 0, 32);
	}

	final int hitActor(Actor target, int frames, int type, int index) {
		return hitActorsOfType(target, frames, type, index, 1);
	}

	final int applyKnockback(Actor actor, byte direction)
	{
		short hitEdge;
		// Probes from 2 pixels above to 4 pixels below the feet. The push applies only when an
		// edge is found there.
		if ((hitEdge = traceMapSegment(actor.posX >> 8, (actor.posY >> 8) - 2, actor.posX >> 8, (actor.posY >> 8) + 4, (int[])null)) > -1)
		{
			actor.posY -= 256;

			if (direction == -1) actor.knockback = -46080;
			else if (direction == 1) { actor.knockback = 46080;
			}

			if (direction == 16) actor.velY = -49152; else
				actor.velY = -39936;

			if (actor.knockback < 0) actor.facingLeft = true;
			else if (actor.knockback > 0) {
				actor.facingLeft = false;
			}
		}

		// For actors[0] this runs whether or not ground was found.
		if (actor == actors[0])
		{
			actor.edgeB = -1;

			actor.dirty = true;
		}

		return hitEdge;
	}

	// Finds the nearest map edge crossed by the segment from (startX, startY) to (endX, endY),
	// checking the grid cells it covers and then the extra edges; returns -1 when none is hit.
	final short traceMapSegment(int startX, int startY, int endX, int endY, int[] hit)
	{
		// When nothing is hit, hit keeps the end point.
		if (hit != null)
		{
			hit[0] = endX;

			hit[1] = endY;
		}

		segmentOriginA[0] = startX;
		segmentOriginA[1] = startY;

		segmentDirA[0] = (endX - startX);
		segmentDirA[1] = (endY - startY);

		// Effectively unlimited. Each accepted hit lowers it, so the edge kept is the nearest
		// along the segment. The field is shared with rayHitsActor.
		this.nearestHit = 16777215;

		short nearest = -1;
		byte lastColumn;
		byte firstColumn;

		// Grid cells are 64 pixels wide and 128 tall. Levels 2 and 4 count columns from x =
		// mapColumns*16.
		if ((levelIndex != 4) && (levelIndex != 2))
		{
			byte column = (byte) (startX >> 6);
			lastColumn = column;
			firstColumn = column;

			if (column != endX >> 6)
			{
				// Only one neighbouring column is added, and only for moves of 8 or more pixels.
				if (segmentDirA[0] < -7) firstColumn--;
				if (segmentDirA[0] > 7) lastColumn++;
			}
		}
		else
		{
			byte column = (byte) ((mapColumns << 4) - startX >> 6);
			lastColumn = column;
			firstColumn = column;

			if (column != (mapColumns << 4) - endX >> 6)
			{
				if (segmentDirA[0] < -7) lastColumn++;
				if (segmentDirA[0] > 7) firstColumn--;
			}
		}

		byte row = (byte) (startY >> 7);
		byte lastRow = row;
		byte firstRow = row;

		if (row != endY >> 7)
		{
			if (segmentDirA[1] < -7) firstRow = (byte) (endY >> 7); else
				if (segmentDirA[1] > 7) { lastRow = (byte) (endY >> 7);
				}
		}
		if (firstColumn < 0) firstColumn = 0;
		if (lastColumn < firstColumn) lastColumn = firstColumn;
		if (firstRow < 0) firstRow = 0;
		if (lastRow < firstRow) lastRow = firstRow;
		// mapData[2] is the row count and mapData[3] the column count.
		if (lastColumn > mapData[3] - 1) lastColumn = (byte) (mapData[3] - 1);
		if (firstColumn > lastColumn) firstColumn = lastColumn;
		if (lastRow > mapData[2] - 1) lastRow = (byte) (mapData[2] - 1);
		if (firstRow > lastRow) firstRow = lastRow;

		int cellRow = firstRow - 1;
		short cursor = 1;
		short cursorEnd = 0;
		short edge = 0;
		short extraEdge = this.dynamicEdgeStart;

		while (true)
		{
			if (cursor < cursorEnd)
			{
				edge = mapData[cursor++];
			}
			else if (cellRow < lastRow)
			{
				cellRow++;
				// mapData[5 + cell] is where that cell's edge list starts in mapData, and the next
				// cell's entry ends it. So a span of cells in one row is read as one run.
				short startCell = (short) (cellRow * mapData[3] + firstColumn + 5);
				short endCell = (short) (cellRow * mapData[3] + lastColumn + 5 + 1);
				cursor = mapData[startCell];
				cursorEnd = mapData[endCell];

				if (mapData[4] != 0)
				{
					// Offsets for cell entries at or beyond index mapData[4] are stored 256 lower.
					if (startCell >= mapData[4]) cursor += 256;
					if (endCell >= mapData[4]) cursorEnd += 256;
				}
			}
			else
			{
				// After the grid, edges from dynamicEdgeStart up to edgeCount - 1 are always tested.
				if (extraEdge >= edgeCount) return nearest;
				edge = extraEdge++;
			}

			segmentOriginB[0] = nodes[edges[edge][0]][0];
			segmentOriginB[1] = nodes[edges[edge][0]][1];

			segmentDirB[0] = (nodes[edges[edge][1]][0] - nodes[edges[edge][0]][0]);
			segmentDirB[1] = (nodes[edges[edge][1]][1] - nodes[edges[edge][0]][1]);

			// Rejects edges whose x range lies wholly to one side of the segment before computing
			// the intersection.
			if (((segmentOriginA[0] > segmentDirB[0] + segmentOriginB[0]) && (segmentOriginA[0] > segmentOriginB[0]) && (segmentDirA[0] + segmentOriginA[0] > segmentDirB[0] + segmentOriginB[0]) && (segmentDirA[0] + segmentOriginA[0] > segmentOriginB[0]))
					|| ((segmentOriginB[0] > segmentDirA[0] + segmentOriginA[0]) && (segmentOriginB[0] > segmentOriginA[0]) && (segmentDirB[0] + segmentOriginB[0] > segmentDirA[0] + segmentOriginA[0]) && (segmentDirB[0] + segmentOriginB[0] > segmentOriginA[0]))
					|| (segmentIntersect(segmentOriginA, segmentDirA, segmentOriginB, segmentDirB, segmentHit) != 1) || (segmentHit[0] < 0) || (segmentHit[0] > 256) || (segmentHit[1] < 0) || (segmentHit[1] > 256) || (segmentHit[0] >= this.nearestHit))
			{
				continue;
			}

			nearest = edge;

			if ((hit != null) && (nearest != -1))
			{
				hit[0] = (segmentHit[0] * segmentDirA[0] + (segmentOriginA[0] << 8) >> 8);
				hit[1] = (segmentHit[0] * segmentDirA[1] + (segmentOriginA[1] << 8) >> 8);
				hit[2] = hit[1];

				if (nodes[edges[nearest][0]][0] != nodes[edges[nearest][1]][0])
				{
					int edgeDx = nodes[edges[nearest][1]][0] - nodes[edges[nearest][0]][0];
					int edgeDy = nodes[edges[nearest][1]][1] - nodes[edges[nearest][0]][1];
					int offsetX = hit[0] - nodes[edges[nearest][0]][0];

					// On a non-vertical edge, a hit on or below the line moves up one pixel.
					// hit[2] keeps the unmoved y.
					if (edgeDx * (hit[1] - nodes[edges[nearest][0]][1]) >= offsetX * edgeDy) hit[1]--;
				}
			}

			this.nearestHit = segmentHit[0];
		}
	}

	final void startAi(byte[] data, byte value)
	{
		data[0] = 0;
		data[2] = 0;
		data[3] = value;
		sendAiEvent(data, 1);
	}

	final void sendAiEvent(byte[] data, int mode)
	{
		updateEnemyAction(data, mode);

		// setPendingByte raises data[2] and puts the next byte in data[1]. Each round clears the
		// flag first, so the loop ends when a round queues nothing.
		while (data[2] != 0)
		{
			data[2] = 0;
			updateEnemyAction(data, 3);

			data[0] = data[1];
			updateEnemyAction(data, 1);
		}
	}

	final void updateAi(byte[] data) {
		sendAiEvent(data, 2);
	}

	final void setAiState(byte[] data, byte value) {
		data[2] = 1;
		data[1] = value;
	}

	final boolean canAvoid() {
		if (currentActor.airborne) {
			return false;
		}
		// stateTag counts jumps that gained under 4 units of height. After three such jumps the
		// enemy stops trying to jump.
		if (currentActor.stateTag >= 3) {
			return false;
		}
		// A jump is considered when the target is not immune, or on a roll of about 30 in 256.
		boolean flag = !actors[0].airborne;

		if ((nextRandom() & 0xff) < 30) {
			flag = true;
		}

		// Positions are fixed point with 8 fraction bits, so 2560 is 10 map units and 12800 is 50.
		if (currentActor.posY - actors[0].posY > 2560 && flag) {
			byte f = 0;
			int y;
			int n = -1;
			int nx = currentActor.posX >> 8;
			int ny = currentActor.posY >> 8;

			if ((y = currentActor.posX - actors[0].posX) < -12800) {
				f = 1;
			} else if (y > 12800) {
				f = -1;
			}

			// is there someplace we can jump to.
			if (f != 0) {
				n = traceMapSegment(nx, ny - 39, nx + currentActor.turnDir * 90, ny - 39, null);
			}
			if (n >= 0) {
				// Refuse the jump when the edge hit is steeper than 45 degrees, meaning its height
				// span exceeds its width.
				if (Math.abs(nodes[edges[n][0]][1] - nodes[edges[n][1]][1])
						> nodes[edges[n][1]][0] - nodes[edges[n][0]][0]) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	final boolean canAttack() {
		if (currentActor.type == 9) {
			return false;
		}
		// Subtracting before comparing keeps the cooldown check correct if frame wraps past
		// Integer.MAX_VALUE.
		if (frame - currentActor.nextActionTime < 0) {
			return false;
		}
		if (!currentActor.isOnScreen()) {
			return false;
		}
		// When bit 0x2000000 is set on the target, attacks are allowed only if bit 0x4 is set as
		// well.
		if ((actors[0].flags & 0x2000000) != 0 && (actors[0].flags & 0x2000004) != 0x2000004) {
			return false;
		}
		if (Math.abs(actors[0].posY - currentActor.posY) > 7680) {
			return false;
		}
		return true;
	}

	/**
	 * Runs the AI state machine of the current enemy. Event 1 enters the
	 * state held in aiState[0], event 2 updates it.
	 */
	final boolean updateEnemyAction(byte[] aiState, int event) {
		byte state = aiState[0];
		int distance = 0;
		// aiState[3] selects the behaviour. Only kind 1 is handled; any other returns false.
		switch (aiState[3]) {
			case 1:
				// Shared checks run only on updates of a started state. They may call setAiState,
				// but state keeps the value read on entry, so the branch below still runs the old
				// state for this call.
				if (state != 0 && event == 2) {
					distance = approxDistance(currentActor.posX - actors[0].posX, currentActor.posY - actors[0].posY);
					if (state != 1 && state != 2) {
						if (state == 3 || state == 4) {
							if (currentActor.wasHit && !currentActor.airborne) {
								setAiState(aiState, (byte) 4);
								currentActor.wasHit = false;
							}
							if (distance > screenHeight << 8) {
								setAiState(aiState, (byte) 1);
							}
						}
					} else {
						// True when this enemy faces the target.
						boolean facingTarget = currentActor.facingLeft == actors[0].posX < currentActor.posX;
						if ((actors[0].flags & 0x2000000) != 0) {
							facingTarget = false;
						}
						if (facingTarget && currentActor.type != 9 && Math.abs(actors[0].posY - currentActor.posY) < 10240) {
							setAiState(aiState, (byte) 3);
						}
						if (currentActor.wasHit && !currentActor.airborne) {
							setAiState(aiState, (byte) 3);
							currentActor.wasHit = false;
						}
						if (!currentActor.airborne && isOffScreen(currentActor, 32, 32)) {
							releaseObject(currentActor, true);
							return false;
						}
					}
					// On the first level the dash state skips the slope check.
					if ((levelIndex != 0 || state != 10) && currentActor.velX != 0 && !currentActor.airborne) {
						int tileX = currentActor.posX >> 8;
						int tileY = currentActor.posY >> 8;
						short edge;
						// turn around in front of a steep slope
						if ((edge = traceMapSegment(tileX, tileY - 10, tileX + 25 * currentActor.turnDir, tileY - 10, null)) >= 0
								&& Math.abs(nodes[edges[edge][0]][1] - nodes[edges[edge][1]][1]) > nodes[edges[edge][1]][0] - nodes[edges[edge][0]][0]) {
							setAiState(aiState, (byte) 13);
						}
					}
					if (currentActor.timer < 0 && state != 6) {
						setAiState(aiState, (byte) 6);
					}
				}
				if (state >= 0) {
					if (state == 0) {
						if (event == 2) {
							if (currentActor.timer < 0) {
								setAiState(aiState, (byte) 6);
							} else {
								setAiState(aiState, (byte) 12);
							}
							return true;
						}
					} else if (state == 12) {
						if (event == 1) {
							currentActor.playAnimationLoop(currentActor.frameSet[0], 0);
							return true;
						}
						if (event == 2) {
							if (currentActor.edgeA != -1) {
								setAiState(aiState, (byte) 1);
							}
							return true;
						}
					} else if (state == 1) {
						if (event == 1) {
							currentActor.playAnimationLoop(currentActor.frameSet[1], 65536);
							currentActor.stateTag = 0;
							return true;
						}
						if (event == 2) {
							int tileX = currentActor.posX >> 8;
							if (currentActor.edgeA >= 0) {
								short left = edges[currentActor.edgeA][0];
								short right = edges[currentActor.edgeA][1];
								if (currentActor.turnDir < 0 && tileX < nodes[left][0] + 5 || currentActor.turnDir > 0 && tileX > nodes[right][0] - 5) {
									setAiState(aiState, (byte) 2);
								}
								// Precedence gives (20 + (20 * skill >> 8)) >> 1, so skill 0 walks
								// at 10 and skill 255 at (20 + 19) >> 1 = 19.
								currentActor.velX = currentActor.turnDir * (20 + (20 * currentActor.skill >> 8) >> 1);
								if (currentActor.turnDir > 0) {
									currentActor.facingLeft = false;
								} else {
									currentActor.facingLeft = true;
								}
							}
							if (distance < 6400 && (currentActor.type == 9 || currentActor.type == 12)) {
								setAiState(aiState, (byte) 8);
							}
							return true;
						}
					} else if (state == 2) {
						if (event == 1) {
							currentActor.playAnimationLoop(currentActor.frameSet[0], 0);
							currentActor.velX = 0;
							// The shift applies to skill plus the random part: skill 100 and a
							// roll of 20 give 600 + (120 << 3) = 1560 ms of idling.
							currentActor.aggroTimer = frame + (600 + (currentActor.skill + (nextRandom() & 0x3f) << 3));
							currentActor.stateTag = 0;
							return true;
						}
						if (event == 2) {
							if (frame > currentActor.aggroTimer) {
								currentActor.turnDir = (byte) -currentActor.turnDir;
								setAiState(aiState, (byte) 1);
							}
							return true;
						}
					} else if (state == 3) {
						if (event == 1) {
							currentActor.playAnimationLoop(currentActor.frameSet[1], 65536);
							if (currentActor.posX < actors[0].posX) {
								currentActor.facingLeft = false;
								currentActor.turnDir = 1;
							} else {
								currentActor.facingLeft = true;
								currentActor.turnDir = -1;
							}
							// Reaction delay shrinks with skill: at skill 255 the wait is 100 to
							// 355 ms.
							currentActor.aggroTimer = frame + (100 + (255 - currentActor.skill)) + (nextRandom() & 0xff);
							return true;
						}
						if (event == 2) {
							if (frame > currentActor.aggroTimer || distance < 6400) {
								if (currentActor.posX < actors[0].posX) {
									currentActor.facingLeft = false;
									currentActor.turnDir = 1;
								} else {
									currentActor.facingLeft = true;
									currentActor.turnDir = -1;
								}
								if (canAvoid()) {
									setAiState(aiState, (byte) 7);
								} else if (currentActor.stateTag >= 3) {
									setAiState(aiState, (byte) 2);
								} else if (actors[0].posY - currentActor.posY > 10240 && actors[0].edgeA != currentActor.edgeA) {
									setAiState(aiState, (byte) 1);
								} else if ((nextRandom() & 1) == 0 && !currentActor.airborne && currentActor.type == 11) {
									setAiState(aiState, (byte) 9);
								} else if (distance < 10240 + (255 - currentActor.skill >> 1 << 8) && canAttack()) {
									setAiState(aiState, (byte) 5);
								} else {
									currentActor.aggroTimer = frame + (100 + (255 - currentActor.skill)) + (nextRandom() & 0xff);
								}
							}
							if (distance < 6400 && (currentActor.type == 9 || currentActor.type == 12)) {
								setAiState(aiState, (byte) 8);
							}
							currentActor.velX = currentActor.turnDir * (20 + (20 * currentActor.skill >> 8) >> 1);
							return true;
						}
					} else if (state == 5) {
						if (event == 1) {
							currentActor.playAnimation(currentActor.frameSet[3], 131072);
							currentActor.velX = 0;
							currentActor.aggroTimer = frame + (100 + (255 - currentActor.skill)) + (nextRandom() & 0x1ff);
							currentActor.nextActionTime = frame;
							spawnHazard(currentActor.posX, currentActor.posY - 6656, currentActor.facingLeft ? 1 : 2, 95);
							return true;
						}
						if (event == 2) {
							if (frame > currentActor.aggroTimer) {
								// True when the target faces this enemy.
								boolean targetFacing = actors[0].facingLeft == currentActor.posX < actors[0].posX;
								int dy = Math.abs(actors[0].posY - currentActor.posY);
								if (targetFacing && dy < 10240 || distance < 6400) {
									setAiState(aiState, (byte) 4);
								} else {
									setAiState(aiState, (byte) 3);
								}
							}
							return true;
						}
					} else if (state == 4) {
						if (event == 1) {
							currentActor.velX = 0;
							currentActor.playAnimationLoop(currentActor.frameSet[5], 134217728);
							if (currentActor.type != 9 && currentActor.type != 12) {
								currentActor.setSize(24, 20);
							} else {
								currentActor.setSize(16, 20);
							}
							currentActor.aggroTimer = frame + (100 + (255 - currentActor.skill)) + (nextRandom() & 0x1ff);
							return true;
						}
						if (event == 2) {
							if (frame > currentActor.aggroTimer && !currentActor.airborne) {
								if (distance < 6400) {
									setAiState(aiState, (byte) 8);
								} else {
									setAiState(aiState, (byte) 3);
								}
							}
							return true;
						}
						// Event 3 restores the standing hit box that was shrunk on entry.
						if (event == 3) {
							if (currentActor.type != 9 && currentActor.type != 12) {
								currentActor.setSize(24, 39);
							} else {
								currentActor.setSize(16, 26);
							}
							return true;
						}
					} else if (state == 9) {
						if (event == 1) {
							currentActor.velX = 0;
							currentActor.playAnimationLoop(currentActor.frameSet[5], 134217728);
							currentActor.setSize(24, 20);
							currentActor.aggroTimer = frame + 1500;
							if (currentActor.posX < actors[0].posX) {
								currentActor.facingLeft = false;
								currentActor.turnDir = 1;
							} else {
								currentActor.facingLeft = true;
								currentActor.turnDir = -1;
							}
							return true;
						}
						if (event == 2) {
							// Random vertical drift between -4095 and 4096 on each update.
							currentActor.velY = 4096 - (nextRandom() & 0x1fff);
							if (distance < 6400) {
								setAiState(aiState, (byte) 8);
							} else if (frame > currentActor.aggroTimer) {
								setAiState(aiState, (byte) 10);
							}
							return true;
						}
						if (event == 3) {
							currentActor.setSize(24, 39);
							currentActor.velY = 0;
							return true;
						}
					} else if (state == 10) {
						if (event == 1) {
							currentActor.playAnimationLoop(currentActor.frameSet[1], 65536);
							currentActor.aggroTimer = frame + 750;
							return true;
						}
						if (event == 2) {
							if (distance < 6400) {
								setAiState(aiState, (byte) 8);
							} else if (frame > currentActor.aggroTimer) {
								setAiState(aiState, (byte) 3);
							}
							// The dash runs at four times the walk speed: 39 * 2 = 78 at skill
							// 255.
							currentActor.velX = currentActor.turnDir * ((20 + (20 * currentActor.skill >> 8)) * 2);
							return true;
						}
					} else if (state == 8) {
						if (event == 1) {
							currentActor.velX = 0;
							currentActor.aggroTimer = frame + 500;
							currentActor.playAnimation(currentActor.frameSet[9], 131072);
							if (currentActor.posX < actors[0].posX) {
								currentActor.facingLeft = false;
								currentActor.turnDir = 1;
							} else {
								currentActor.facingLeft = true;
								currentActor.turnDir = -1;
							}
							// knock the target back
							if (actors[0].flags != 33554433) {
								actors[0].pendingHits++;
								actors[0].wasHit = true;
								actors[0].knockback = (currentActor.facingLeft ? -1 : 1) * 23040;
								actors[0].velY = -15360;
							}
							return true;
						}
						if (event == 2) {
							if (frame > currentActor.aggroTimer) {
								// Types 8 and 11 keep fighting after a contact hit. All other
								// types are removed once the timer ends.
								if (currentActor.type != 8 && currentActor.type != 11) {
									currentActor.alive = false;
								} else {
									setAiState(aiState, (byte) 3);
								}
							}
							return true;
						}
					} else if (state == 7) {
						if (event == 1) {
							currentActor.playAnimation(currentActor.frameSet[4], 524288);
							int dir = 0;
							int dx;
							if ((dx = currentActor.posX - actors[0].posX) < -12800) {
								dir = 1;
							} else if (dx > 12800) {
								dir = -1;
							}
							currentActor.spareShort = (short) (currentActor.posY >> 8);
							if (dir == 0) {
								applyKnockback(currentActor, (byte) 16);
							} else {
								applyKnockback(currentActor, (byte) dir);
							}
							return true;
						}
						if (event == 2) {
							if (currentActor.velY > 0) {
								setAiState(aiState, (byte) 11);
							}
							if (distance < 6400 && (currentActor.type == 9 || currentActor.type == 12)) {
								setAiState(aiState, (byte) 8);
							}
							return true;
						}
					} else if (state == 11) {
						if (event == 1) {
							currentActor.playAnimation(currentActor.frameSet[7], 1048576);
							return true;
						}
						if (event == 2) {
							if (!currentActor.airborne) {
								// count jumps that gained almost no height
								if (currentActor.spareShort - (currentActor.posY >> 8) < 4) {
									currentActor.stateTag++;
								} else {
									currentActor.stateTag = 0;
								}
								setAiState(aiState, (byte) 3);
							}
							return true;
						}
					} else if (state == 13) {
						if (event == 1) {
							currentActor.playAnimationLoop(currentActor.frameSet[0], 0);
							currentActor.velX = 0;
							currentActor.aggroTimer = frame + (1000 + (nextRandom() & 0x7ff));
							return true;
						}
						if (event == 2) {
							if (currentActor.wasHit) {
								setAiState(aiState, (byte) 4);
								currentActor.wasHit = false;
							} else if (frame > currentActor.aggroTimer) {
								currentActor.facingLeft = !currentActor.facingLeft;
								currentActor.turnDir = (byte) -currentActor.turnDir;
								setAiState(aiState, (byte) 1);
							}
							return true;
						}
					} else {
						// Unknown states report false; state 6 is the death state.
						if (state != 6) {
							return false;
						}
						if (event == 1) {
							currentActor.facingLeft = (nextRandom() & 1) == 0;
							currentActor.playAnimation(currentActor.frameSet[6], 33554436);
							currentActor.deadlineTime = frame + 3000;
							currentActor.velY = 0;
							currentActor.velX = 0;
							playSound(3);
							hudDirty = true;
							if (levelIndex > 1) {
								// Drops item 83 or 84, always 83 on level 2, and nothing on the
								// first two levels. A negative extraLoot halves the count.
								int item = 80 + (nextRandom() & 1);
								item += 3;
								if (levelIndex == 2) {
									item = 83;
								}
								int count = 2;
								if (currentActor.linkedSlot < 0) {
									count = 1;
								}
								spawnBlock(currentActor.posX >> 8, currentActor.posY >> 8, item, count, (short) -1);
							}
							currentActor.setSize(24, 10);
							return true;
						}
						if (event == 2) {
							if (frame > currentActor.deadlineTime) {
								currentActor.alive = false;
							}
							return true;
						}
					}
				}
				return false;
			default:
				return false;
		}
	}

	final void showHint(int x, int y, int id) {
		// Ids 26 to 28 are shown even with hints turned off.
		if (!hintsOn && (id < 26 || id > 28)) {
			return;
		}
		// Ids 16 to 29 map onto labelStrings 0 to 13; index 9 is never shown.
		hintIndex = id - 16;
		if (hintIndex == 9) {
			return;
		}
		setSubState(4);
	}

	final void initHintScreen() {
		// Game time stands still while a hint is on screen.
		timerRunning = false;
		textX = 3;
		textFont = new ActorList(this);
		textFont.reset();
		// Proportional, plain, small font.
		textFont.font = Font.getFont(64, 0, 8);
		textFont.setColor(0);
		hintShownTime = (int) System.currentTimeMillis();
		hintPage = 0;
	}

	final void paintHint(boolean fullRedraw) {
		int lineHeight = textFont.getFontHeight();
		setClipRect(0, 0, screenWidth, screenHeight);
		// A white band with a dark grey border, tall enough for one line of text.
		fillRectClip(0, 0, screenWidth, lineHeight + 8, 16777215);
		drawRectColor(0, 0, screenWidth, lineHeight + 8, 4210752);
		if (labelStrings[hintIndex][hintPage].length() > 0) {
			textFont.drawText(labelStrings[hintIndex][hintPage], 0, labelStrings[hintIndex][hintPage].length(), textX, 5, 0);
		}
		// more pages follow
		if (hintPage < labelStrings[hintIndex].length - 1) {
			textFont.drawText(">", 0, ">".length(), screenWidth - 12, 5, 0);
		}
	}

	final void hintKeyPressed(int keyCode, int action) throws Exception {
		// ignore keys during the first second
		if ((int) System.currentTimeMillis() - hintShownTime < 1000) {
			return;
		}
		// Only the fire game action or the 5 key turns pages.
		if (action != 8 && keyCode != 53) {
			return;
		}
		if (hintPage < labelStrings[hintIndex].length - 1) {
			hintPage++;
			return;
		}
		textFont.releaseFont();
		textFont = null;
		subState = 2;
		timerRunning = true;
	}

	final void resetGame() throws Exception {
		levelIndex = 0;
		actors[0] = new Actor(this, null);
		actors[0] = null;
	}

	final void startLevel() throws Exception {
		levelPhase = 0;
		levelCleared = false;
		if (levelIndex == 0) {
			firstLevelIntro = true;
			firstLevelTips = true;
		} else {
			firstLevelIntro = false;
			firstLevelTips = false;
		}
		subState = 3;
		setSubState(3);
	}

	final void updateGame(int elapsedMs) throws Exception {
		if (busy) {
			return;
		}
		if (subState == 2) {
			updatePlaying(elapsedMs);
			return;
		}
		if (subState == 3) {
			updateLevelIntro(elapsedMs);
		}
	}

	final void gameKeyPressed(int keyCode, int action) throws Exception {
		if (busy) {
			return;
		}
		if (subState == 2) {
			playKeyPressed(keyCode, action);
			return;
		}
		if (subState == 4) {
			hintKeyPressed(keyCode, action);
		}
	}

	final void gameKeyReleased(int keyCode, int action) {
		if (busy) {
			return;
		}
		if (subState == 2) {
			checkCheatCode(keyCode, action);
		}
	}

	final void paintGame(boolean fullRedraw) {
		if (busy) {
			return;
		}
		if (subState == 2) {
			paintPlaying(fullRedraw);
			return;
		}
		if (subState == 4) {
			paintHint(fullRedraw);
		}
	}

	final void openPauseMenu() throws Exception {
		stopSound();
		// A hint box open at pause is closed here and the game clock restarted, so resuming
		// returns straight to play.
		if (subState == 4) {
			textFont.releaseFont();
			textFont = null;
			timerRunning = true;
		}
		// 0x1008 is the menu bit plus 0x8; setState treats this pause menu combination specially.
		stateFlags = 4104;
		unloadLevel();
		try {
			enterMenu();
			return;
		} catch (Exception e) {
			// On failure, fall back to the game state before rethrowing.
			stateFlags = 8192;
			e.printStackTrace();
			throw e;
		}
	}

	final void resumeGame() throws Exception {
		leaveMenu();
		setButtonImages(0, 589830);
		stateFlags = 8192;
		// While busy is set, the update, key and paint handlers return early, so nothing runs
		// while the view is rebuilt.
		busy = true;
		pauseRequested = false;
		hudDirty = true;
		hudRedraw = true;
		loadLevelSprites();
		// Snap the camera down to a 16-unit grid: cameraX 5000 gives 19 & ~15 = 16, so 4096.
		initViewport((cameraX >> 8 & ~0xf) << 8, (cameraY >> 8 & ~0xf) << 8);
		if (subState == 4) {
			subState = 2;
		}
		busy = false;
	}

	final void setSubState(int newState) {
		// busy keeps updates, keys and painting out while the new sub state initialises. It is
		// cleared even if init throws.
		busy = true;
		subState = (byte) newState;
		try {
			if (newState == 2) {
				loadLevel();
			} else if (newState == 3) {
				initLevelIntro();
			} else if (newState == 4) {
				initHintScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		busy = false;
	}

	final void newGame() throws Exception {
		resetMap();
		resetGame();
		// A new game begins with the opening screen (0x4000) and game time at zero.
		stateFlags = 16384;
		frame = 0;
		timerRunning = true;
		levelSpritesLoaded = false;
		enterState();
	}

	final void enterState() throws Exception {
		try {
			if ((stateFlags & 0x2000) != 0) {
				startLevel();
			} else if ((stateFlags & 0x1000) != 0) {
				enterMenu();
			} else if ((stateFlags & 0x4000) != 0) {
				enterOpening();
			} else if ((stateFlags & 0x10000) != 0) {
				enterBriefing();
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} catch (Error e) {
			e.printStackTrace();
			return;
		}
	}

	final void leaveState() {
		// The game state has no leave step.
		if ((stateFlags & 0x2000) != 0) {
			return;
		}
		if ((stateFlags & 0x1000) != 0) {
			leaveMenu();
			return;
		}
		if ((stateFlags & 0x4000) != 0) {
			leaveOpening();
			return;
		}
		if ((stateFlags & 0x10000) != 0) {
			leaveBriefing();
		}
	}

	final void requestPause(boolean now) {
		if (now) {
			if ((stateFlags & 0x2000) != 0) {
				try {
					openPauseMenu();
					return;
				} catch (Exception e) {
					return;
				}
			}
		} else {
			// A deferred pause only sets a flag for later handling.
			pauseRequested = true;
		}
	}

	final void handleVisibilityChange(boolean visible) {
		// Hiding the game pauses it at once.
		if (!visible && (stateFlags & 0x2000) != 0) {
			try {
				requestPause(true);
			} catch (Exception e) {
				leaveMenu();
				app.notifyDestroyed();
				return;
			}
		}
		visibilityChanged = true;
	}

	final void changeState(int state) throws Exception {
		resetInput(0, 0);
		// The pause menu is not left through leaveState; resumeGame calls leaveMenu itself.
		if ((stateFlags & 0x1008) != 4104) {
			leaveState();
		}
		System.gc();
		stateFlags = state;
		enterState();
	}

	final void tick(int elapsedMs) throws Exception {
		if (timerRunning) {
			frame += elapsedMs;
		}
		try {
			// Loading takes priority over every other state bit. Errors are printed and that tick
			// is dropped.
			if ((stateFlags & 0x8000) != 0) {
				updateLoading(elapsedMs);
			} else if ((stateFlags & 0x2000) != 0) {
				updateGame(elapsedMs);
			} else if ((stateFlags & 0x1000) != 0) {
				updateMenu(elapsedMs);
			} else if ((stateFlags & 0x4000) != 0) {
				updateOpening(elapsedMs);
			} else if ((stateFlags & 0x10000) != 0) {
				updateBriefing(elapsedMs);
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	final void dispatchKeyPressed(int keyCode, int action) throws Exception {
		try {
			// Keys are ignored while loading.
			if ((stateFlags & 0x8000) == 0) {
				if ((stateFlags & 0x2000) != 0) {
					gameKeyPressed(keyCode, action);
				} else if ((stateFlags & 0x1000) != 0) {
					menuKeyPressed(keyCode, action);
				} else if ((stateFlags & 0x4000) != 0) {
					openingKeyPressed(keyCode, action);
				} else if ((stateFlags & 0x10000) != 0) {
					briefingKeyPressed(keyCode, action);
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} catch (Error e) {
			e.printStackTrace();
			return;
		}
	}

	final void dispatchKeyReleased(int keyCode, int action) {
		if ((stateFlags & 0x8000) != 0) {
			return;
		}
		if ((stateFlags & 0x2000) != 0) {
			gameKeyReleased(keyCode, action);
			return;
		}
		if ((stateFlags & 0x1000) != 0) {
			resetInput(keyCode, action);
		}
	}

    /**
     * Only the first set flag is drawn, in the order shown. Throwables are caught so one bad frame
     * does not abort paint.
     */
    final void dispatchFrame(boolean redraw) {
        try {
            if ((stateFlags & 0x8000) != 0) {
                paintLoading(redraw);
            } else if ((stateFlags & 0x2000) != 0) {
                paintGame(redraw);
            } else if ((stateFlags & 0x1000) != 0) {
                paintMenu(redraw);
            } else if ((stateFlags & 0x4000) != 0) {
                paintOpening(redraw);
            } else if ((stateFlags & 0x10000) != 0) {
                paintBriefing(redraw);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

    }

    public GameCanvas(AppMain main) {
        super();
        this.app = main;
        this.loading = false;
    }

    public final synchronized void showNotify() {
        this.unpauseGame();
        // A pending repaintPending requests exactly one extra repaint.
        if (this.repaintPending) {
            this.repaintPending = false;
            this.repaint();
        }

    }

    public final synchronized void hideNotify() {
        this.stopSound();
        if (this.repaintPending) {
            this.repaintPending = false;
            this.repaint();
        }

        this.pauseGame();
    }

    final synchronized void shutdown() {
        this.stopCanvas();
        System.currentTimeMillis();
    }

    protected final synchronized void keyPressed(int keyCode) {
        keyCode = this.resolveSoftKey(keyCode);
        int gameAction = 0;

        try {
            // For these key codes getGameAction is skipped and gameAction stays 0.
            if ((keyCode & 0xffff0) != 589824 && keyCode != -10) {
                gameAction = this.getGameAction(keyCode);
            }

            this.dispatchKeyPressed(keyCode, gameAction);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            // An Error while handling a key exits the application.
            this.shutdown();
            this.app.notifyDestroyed();
            return;
        }

        if (this.repaintPending) {
            this.repaintPending = false;
            this.repaint();
        }

    }

    protected final synchronized void keyReleased(int keyCode) {
        this.dispatchKeyReleased(keyCode, this.getGameAction(keyCode));
        if (this.repaintPending) {
            this.repaintPending = false;
            this.repaint();
        }

    }

    final synchronized void start() throws Exception {
        this.loading = true;
        startCanvas();
        this.loading = false;
        this.frameCounter = 0;
        System.currentTimeMillis();
        // On a resume after pauseApp the loop that hideNotify stopped is started again.
        if (this.paused) {
            this.unpauseGame();
        }
    }

    /**
     * paint and run drive each other through callSerially and repaint, forming the frame loop.
     * When finished, paint still schedules run so it can shut down.
     */
    public final synchronized void paint(Graphics g) {
        if (this.finished) {
            Display.getDisplay(this.app).callSerially(this);
        } else {
            graphics = g;
            if (!this.repainting) {
                if (!this.finished) {
                    this.dispatchFrame(this.dirty);
                    if (this.dirty || this.buttonsDirty) {
                        this.drawButtons(true);
                        this.buttonsDirty = false;
                    }
                }

                this.dirty = false;
            }

            // The static Graphics is valid only during paint, so it is cleared afterward.
            graphics = null;
            Display.getDisplay(this.app).callSerially(this);
        }
    }

    public final synchronized void run() {
        if (!this.paused) {
            if (this.finished) {
                Display.getDisplay(this.app).setCurrent(null);
                this.hideNotify();
                this.shutdown();
                this.app.notifyDestroyed();
            } else {
                try {
                    long now = System.currentTimeMillis();
                    int delta = (int)(now - this.lastTickTime);
                    this.lastTickTime = now;
                    // cap the frame step so a long pause does not cause a huge jump
                    if (delta > 200) {
                        delta = 200;
                    }

                    int step = delta;
                    if (!this.loading && !this.finished) {
                        for (int pass = 0; pass < 1; pass++) {
                            this.tick(step);
                        }
                    }
                } catch (Exception e) {
                    // Any throwable during an update ends the game on this same tick.
                    this.finished = true;
                } catch (Error e) {
                    this.finished = true;
                }

                ++this.frameCounter;
                if (this.finished) {
                    Display.getDisplay(this.app).setCurrent(null);
                    this.hideNotify();
                    this.shutdown();
                    this.app.notifyDestroyed();
                } else {
                    this.repaint();
                }
            }
        }
    }

    /**
     * Each activeObjects row holds a node index and a type. A positive type is waiting to spawn
     * and a negative one is already claimed. Every spawner sets objectSpawned on success, and the type
     * is then negated at the end of the pass. Positions are 8.8 fixed point, so x << 8 converts
     * pixels.
     */
    final void updateObjects() throws Exception {
        for (int index = 0; index < this.activeCount; ++index) {
            if (activeObjects[index][1] > 0) {
                short x = nodes[activeObjects[index][0]][0];
                short y = nodes[activeObjects[index][0]][1];
                short type = activeObjects[index][1];
                int marginX = 0;
                int marginY = 0;
                this.objectSpawned = false;
                if (type == 30) {
                    marginY = 32;
                }

                if (type >= 16 && type <= 29) {
                    // Pickups are claimed as soon as the player is within 20 px on both axes.
                    // showHint runs only if fire is held at that moment.
                    if (actors[0].posX > x - 20 << 8 && actors[0].posX < x + 20 << 8 && actors[0].posY > y - 20 << 8 && actors[0].posY < y + 20 << 8) {
                        if (this.hintsOn) {
                            this.showHint(x, y, type);
                        }

                        this.objectSpawned = true;
                    }
                } else if (x + 32 + marginX << 8 > this.cameraX
                        && x << 8 < this.cameraX + (this.screenWidth + 32 + marginX << 8)
                        && y + 32 + marginY << 8 > this.cameraY
                        && y << 8 < this.cameraY + (this.screenHeight + 32 + marginY << 8)) {
                    if (type >= 8 && type <= 14) {
                        if (type == 14) {
                            this.spawnProjectile(x, y, (short)index);
                        } else {
                            this.spawnMonster((int)x, (int)y, (int)type, (short)index);
                        }
                    } else if (type == 119 && this.difficulty != 0) {
                        this.spawnMonster(x, y, 11, (short)index);
                    } else if (type == 35) {
                        if (this.levelIndex == 2) {
                            this.spawnSpring(x, y - 26, index, 116);
                        } else {
                            this.spawnPowerup(x, y, 32);
                        }
                    } else if (type >= 80 && type <= 86) {
                        this.spawnBlock(x, y, type, 0, (short)index);
                    } else if (type >= 40 && type <= 44) {
                        this.spawnEffect(x, y, index, type);
                    } else if (type == 30) {
                        this.spawnDoor(x, y, index, type);
                    } else if (type == 32) {
                        this.spawnPowerup(x, y, type);
                    } else if (type >= 120 && type <= 127) {
                        this.spawnWalker(x, y, index, type);
                    } else if (type == 118) {
                        // Clearing objectSpawned keeps this trigger entry positive, so it can fire
                        // again on later passes.
                        this.triggerSegment(x, y, index, type);
                        this.objectSpawned = false;
                    } else if (type >= 126 && type <= 127) {
                        int slot;
                        if ((slot = this.spawnWalker(x, y, index, type)) >= 0 && actors[slot].knockback != -1) {
                            activeObjects[actors[slot].knockback][1] = -118;
                        }
                    } else if (type >= 50 && type <= 57 && (type & 1) == 0) {
                        int slot;
                        if ((slot = this.spawnWalker(x, y, index, type)) >= 0 && actors[slot].knockback != -1) {
                            activeObjects[actors[slot].knockback][1] = -118;
                        }
                    } else if (type == 116) {
                        this.spawnSpring(x, y, index, type);
                    } else if (type >= 50 && type <= 57 && (type & 1) != 0) {
                        this.spawnBlock(x, y, type, 0, (short)index);
                    } else if (type == 112) {
                        // Fires at most once every 10000 frame units. The start point is 96 px
                        // right of the node, stepped left by 16 px (4096) until it is at or left
                        // of the camera.
                        if (Math.abs((actors[0].posX >> 8) - x) < 40 && Math.abs((actors[0].posY >> 8) - y) < 40 && this.frame - this.debrisTime > 10000) {
                            this.debrisX = x + 96 << 8;
                            this.debrisTime = this.frame;

                            while (this.debrisX > this.cameraX) {
                                this.debrisX -= 4096;
                            }

                            int row = 1;

                            // Spawns a hazard every 48 px (12288) across the screen plus 32 px.
                            // Rows alternate between 80 px (20480) above the camera top and the
                            // camera top itself.
                            while (this.debrisX < this.cameraX + (this.screenWidth + 32 << 8)) {
                                int slot = this.spawnHazard(this.debrisX, this.cameraY - row * 20480, 2, 95);
                                if (slot >= 0) {
                                    actors[slot].velY = 10240;
                                    actors[slot].velX = 0;
                                    actors[slot].computeBounds();
                                    actors[slot].skill = 1;
                                    actors[slot].playAnimationLoop(1017, 0);
                                }
                                this.debrisX += 12288;
                                row = row > 0 ? 0 : 1;
                            }

                            type = 0;
                        }
                    } else if ((type == 110 && this.beamDirection == 1 || type == 111 && this.beamDirection == -1) && Math.abs((actors[0].posX >> 8) - x) < 40 && Math.abs((actors[0].posY >> 8) - y) < 40) {
                        // Sets the target 60 px (15360) to the side the player was heading, then
                        // reverses direction. A 110 records its entry index, and the next 111
                        // marks that entry -1.
                        this.beamX = (x << 8) + 15360 * this.beamDirection;
                        this.beamDirection = -this.beamDirection;
                        if (type == 110) {
                            this.beamTriggerIndex = index;
                        } else if (this.beamTriggerIndex >= 0) {
                            activeObjects[this.beamTriggerIndex][1] = -1;
                            this.beamTriggerIndex = -1;
                        }
                    }
                }

                if (this.objectSpawned) {
                    activeObjects[index][1] = (short)(-type);
                }
            }
        }

    }

    // takes a free actor slot, keeping the active actors ordered by priority
    final int allocSprite(int priority) {
        int slot;
        slot = -1;

        int i;
        int j;
        for (i = 0; i < this.liveActors; ++i) {
            if (!actors[i].alive) {
                this.removeSprite(i--);
            }
        }

        if (this.liveActors < 32) {
            for (i = 1; i < this.liveActors; ++i) {
                if (priority >= actors[i].spareByte) {
                    // The spare Actor object just past the live range is reused rather than
                    // allocated. Everything from i onward shifts down one, and variant is
                    // rewritten to match each actor's new index.
                    Actor free = actors[this.liveActors];

                    for (j = this.liveActors; j > i; --j) {
                        actors[j] = actors[j - 1];
                        actors[j].variant = (byte)j;
                    }

                    actors[i] = free;
                    slot = i;
                    ++this.liveActors;
                    break;
                }
            }

            if (slot == -1) {
                slot = this.liveActors++;
            }

            actors[slot].spareByte = (byte)priority;
            actors[slot].variant = (byte)slot;
        }

        return slot;
    }

    /**
     * Shifts the whole pool, not just the live range, and parks the removed object in slot 31 so
     * the 32 Actor instances are kept and reused.
     */
    final void removeSprite(int index) {
        Actor removed = actors[index];

        for (int i = index; i < 31; ++i) {
            actors[i] = actors[i + 1];
            actors[i].variant = (byte)i;
        }

        --this.liveActors;
        actors[31] = removed;
        removed.variant = 31;
    }

    /**
     * Flips the linked entry's type back to positive so updateObjects can spawn it again. With
     * storePosition, the actor's pixel position is written back into the entry's node.
     */
    final void releaseObject(Actor actor, boolean storePosition) {
        if (actor.linkedSlot >= 0) {
            if (activeObjects[actor.linkedSlot][1] < 0) {
                activeObjects[actor.linkedSlot][1] = (short)(-activeObjects[actor.linkedSlot][1]);
            }

            if (storePosition) {
                nodes[activeObjects[actor.linkedSlot][0]][0] = (short)(actor.posX >> 8);
                nodes[activeObjects[actor.linkedSlot][0]][1] = (short)(actor.posY >> 8);
            }

            actor.alive = false;
        } else {
            actor.alive = false;
        }

    }

    /**
     * Returns true when the actor lies outside the camera rectangle widened by 32 px plus the
     * margins.
     */
    final boolean isOffScreen(Actor actor, int marginX, int marginY) {
        return actor.posX + (32 + marginX << 8) >= this.cameraX && actor.posX <= this.cameraX + (this.screenWidth + 32 + marginX << 8) && actor.posY + (32 + marginY << 8) >= this.cameraY && actor.posY <= this.cameraY + (this.screenHeight + 32 + marginY << 8) ? false : true;
    }

    final void spawnProjectile(int x, int y, short objectIndex) {
        int slot;
        if ((slot = this.allocSprite(2)) >= 0) {
            actors[slot].animator.start(1330, false, false);
            if (this.levelIndex < 3) {
                actors[slot].animator.phase = 3;
            } else {
                actors[slot].animator.phase = 2;
            }

            actors[slot].flags = 0;
            actors[slot].spawn(14, slot, 0, x, y);
            actors[slot].attackCooldown = 0;
            actors[slot].attackRange = 0;
            actors[slot].setSize(12, 23);
            actors[slot].timer = 3;
            actors[slot].dirty = false;
            actors[slot].linkedSlot = objectIndex;
            actors[slot].aggroTimer = -1;
            this.objectSpawned = true;
        }

    }

    final int spawnMonster(int x, int y, int type, short objectIndex) {
        // Types 8 to 10 map to rows 0 to 2, and types 11 to 13 map back onto the same rows.
        // enemyFrames has only three rows.
        int idx = type - 8;
        if (type >= 11) {
            idx -= 3;
        }

        int slot;
        if ((slot = this.allocSprite(2)) >= 0) {
            actors[slot].setFrames(this.enemyFrames[idx]);
            actors[slot].spawn(type, slot, 0, x, y);
            actors[slot].attackCooldown = 384;
            actors[slot].attackRange = 225;
            if (type != 9 && type != 12) {
                actors[slot].setSize(24, 39);
            } else {
                actors[slot].setSize(16, 26);
            }

            actors[slot].timer = 3;
            if (this.difficulty != 0) {
                int roll;
                // On hard, skill is 127 to 255 after clamping. Otherwise it is 0 to 127.
                if ((roll = 127 + (this.nextRandom() & 255)) > 255) {
                    roll = 255;
                }

                actors[slot].skill = (short)roll;
            } else {
                actors[slot].skill = (short)((this.nextRandom() & 255) >> 1);
            }

            actors[slot].dirty = true;
            actors[slot].linkedSlot = objectIndex;
            this.objectSpawned = true;
        }

        return slot;
    }

    final void spawnBlock(int x, int y, int type, int launch, short objectIndex) {
        int slot;
        if ((slot = this.allocSprite(1)) >= 0) {
            actors[slot].spawn(type, slot, 0, x, y);
            actors[slot].attackCooldown = 384;
            actors[slot].attackRange = 225;
            if (launch == 2) {
                // thrown away from the player
                actors[slot].knockback = actors[0].posX < x << 8 ? -23040 : 23040;
                actors[slot].velY = -30720;
            } else if (launch == 1) {
                actors[slot].knockback = -69120;
                actors[slot].velY = -30720;
            } else {
                actors[slot].knockback = 0;
                actors[slot].velY = 0;
            }

            actors[slot].setSize(8, 8);
            if (type != 86 && type != 85 && (type < 50 || type > 57 || (type & 1) == 0)) {
                actors[slot].dirty = true;
            } else {
                actors[slot].setSize(8, 14);
            }

            if (type >= 50 && type <= 57 && (type & 1) != 0) {
                actors[slot].charging = type != 57;
            }

            // Unlinked blocks get timer 8000 instead of 0.
            if (objectIndex >= 0) {
                actors[slot].linkedSlot = objectIndex;
                actors[slot].timer = 0;
            } else {
                actors[slot].linkedSlot = -1;
                actors[slot].timer = 8000;
            }

            this.objectSpawned = true;
        }

    }

    final int spawnHazard(int x, int y, int facing, int type) {
        int slot;
        if ((slot = this.allocSprite(2)) >= 0) {
            // x and y arrive in 8.8 and are converted to pixels. The hazard starts 8 px behind its
            // facing, and facing 1 means left.
            int offsetX = facing == 1 ? -8 : 8;
            actors[slot].spawn(type, slot, 1, (x >> 8) + offsetX, y >> 8);
            actors[slot].setSize(8, 8);
            actors[slot].animator.active = true;
            actors[slot].facingLeft = facing == 1;
            actors[slot].velX = ((facing == 1 ? -1 : 1) * 20) * 3;
            if (type == 94) {
                actors[slot].playAnimationLoop(1260, 0);
            } else {
                actors[slot].playAnimationLoop(1004, 0);
            }

            actors[slot].attackCooldown = 0;
            actors[slot].attackRange = 0;
            actors[slot].dirty = true;
            actors[slot].skill = 0;
            if (type == 90) {
                actors[slot].charging = true;
                actors[slot].setSize(8, 8);
                actors[slot].attackCooldown = 384;
                actors[slot].attackRange = 0;
                actors[slot].velX = (facing == 1 ? -1 : 1) * 30;
                actors[slot].velY = -30720;
                actors[slot].playAnimationLoop(606, 0);
            } else {
                actors[slot].computeBounds();
                if (type == 94) {
                    // hits every living monster at once
                    for (int i = 0; i < this.liveActors; ++i) {
                        if (actors[i].alive && actors[i].type >= 8 && actors[i].type <= 14) {
                            this.hitActor(actors[i], 250, 94, slot);
                        }
                    }
                }
            }
        }

        return slot >= 0 ? slot : -1;
    }

    final void spawnPowerup(int x, int y, int type) {
        int slot;
        if ((slot = this.allocSprite(0)) >= 0) {
            actors[slot].spawn(type, slot, 0, x, y);
            actors[slot].animator.start(784, true, false);
            actors[slot].setSize(32, 64);
            this.objectSpawned = true;
            actors[slot].timer = -1;
            // On level 1 the powerup stays inactive. On level 0 its timer holds a 64 px vertical
            // edge, or -1 if edges are full.
            if (this.levelIndex == 1) {
                actors[slot].active = false;
                return;
            }

            if (this.levelIndex == 0) {
                actors[slot].timer = this.addSegment((short)x, (short)y, (short)x, (short)(y - 64));
            }
        }

    }

    final void spawnEffect(int x, int y, int objectIndex, int type) {
        // Spawns only when the player is within 32 px vertically.
        if (Math.abs((actors[0].posY >> 8) - y) <= 32) {
            int slot;
            if ((slot = this.allocSprite(0)) >= 0) {
                actors[slot].spawn(type, slot, 0, x, y);
                actors[slot].setSize(8, 64);
                actors[slot].linkedSlot = (short)objectIndex;
                actors[slot].active = false;
                actors[slot].wasHit = true;
                this.objectSpawned = true;
            }

        }
    }

    /**
     * Shifts later vertices down one and renumbers edge endpoints. The caller must then delete the
     * edge that used this vertex.
     */
    final void removeVertex(int vertex) {
        for (int i = vertex; i < 199; ++i) {
            nodes[i][0] = nodes[i + 1][0];
            nodes[i][1] = nodes[i + 1][1];
        }

        for (int i = 0; i < this.edgeCount; ++i) {
            if (edges[i][0] > vertex) {
                --edges[i][0];
            }

            if (edges[i][1] > vertex) {
                --edges[i][1];
            }
        }

        --this.nodeCount;
    }

    /**
     * Drops the player's link if it points at the removed edge, then shifts every edge index above
     * it held by the player, level-5 doors and active walkers.
     */
    final void removeEdge(int edge) {
        if (actors[0].edgeA == edge) {
            actors[0].edgeA = -1;
            actors[0].edgeB = -1;
            actors[0].dirty = true;
        }

        if (actors[0].edgeA > edge) {
            --actors[0].edgeA;
        }

        if (actors[0].edgeB > edge) {
            --actors[0].edgeB;
        }

        // removeVertex renumbers every edge endpoint above the removed vertex, so edges[edge][1]
        // is read only after the first removal and already holds its shifted index. Swapping these
        // two calls would remove the wrong vertex.
        this.removeVertex(edges[edge][0]);
        this.removeVertex(edges[edge][1]);

        for (int i = edge; i < 74; ++i) {
            edges[i][0] = edges[i + 1][0];
            edges[i][1] = edges[i + 1][1];
        }

        --this.edgeCount;

        for (int i = 1; i < this.liveActors; ++i) {
            if (this.levelIndex == 5 && actors[i].alive && actors[i].type == 30) {
                if (actors[i].edgeA > edge) {
                    --actors[i].edgeA;
                }

                if (actors[i].edgeB > edge) {
                    --actors[i].edgeB;
                }
            } else if ((actors[i].type >= 120 && actors[i].type <= 127 || actors[i].type >= 50 && actors[i].type <= 57 && (actors[i].type & 1) == 0) && actors[i].active && actors[i].timer > edge) {
                --actors[i].timer;
            }
        }

    }

    final int addVertex(short x, short y) {
        if (this.nodeCount < 200) {
            nodes[this.nodeCount][0] = x;
            nodes[this.nodeCount][1] = y;
            return this.nodeCount++;
        } else {
            return -1;
        }
    }

    final short addSegment(short x1, short y1, short x2, short y2) {
        if (this.edgeCount < 75) {
            edges[this.edgeCount][0] = (short)this.addVertex(x1, y1);
            edges[this.edgeCount][1] = (short)this.addVertex(x2, y2);
            // Returns the new edge index, or -1 when either vertex or the edge table is full.
            return edges[this.edgeCount][0] >= 0 && edges[this.edgeCount][1] >= 0 ? this.edgeCount++ : -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the type-118 entry with the same x whose y is the largest one still above y, or -1.
     * Nodes at y <= 0 are never found, because bestY starts at 0.
     */
    final int findFloorSegment(int x, int y) {
        short bestY = 0;
        int found = -1;

        for (int i = 0; i < this.activeCount; ++i) {
            short nodeX = nodes[activeObjects[i][0]][0];
            short nodeY = nodes[activeObjects[i][0]][1];
            short type;
            if ((type = activeObjects[i][1]) == 118 && x == nodeX && nodeY < y && nodeY > bestY) {
                bestY = nodeY;
                found = i;
            }
        }

        return found;
    }

    /**
     * Only the first matching entry below y at the same x is spawned.
     */
    final void triggerSegment(int x, int y, int objectIndex, int type) {
        for (int i = 0; i < this.activeCount; ++i) {
            short nodeX = nodes[activeObjects[i][0]][0];
            short nodeY = nodes[activeObjects[i][0]][1];
            short nodeType;
            if ((nodeType = activeObjects[i][1]) >= 126 && nodeType <= 127 && x == nodeX && nodeY > y) {
                this.spawnWalker(nodeX, nodeY, i, nodeType);
                if (this.objectSpawned) {
                    activeObjects[i][1] = (short)(-activeObjects[i][1]);
                }

                return;
            }

            if (nodeType >= 50 && nodeType <= 57 && (nodeType & 1) == 0 && x == nodeX && nodeY > y) {
                this.spawnWalker(nodeX, nodeY, i, nodeType);
                if (this.objectSpawned) {
                    activeObjects[i][1] = (short)(-activeObjects[i][1]);
                }

                return;
            }
        }

    }

    final int spawnWalker(int x, int y, int objectIndex, int type) {
        // Types 126 and 127 spawn only when their low bit matches the low bit of fieldParity.
        if (type >= 126 && type <= 127 && (type & 1) != (this.fieldParity & 1)) {
            return -1;
        } else {
            int slot;
            if ((slot = this.allocSprite(0)) >= 0) {
                actors[slot].spawn(type, slot, 1, x, y);
                actors[slot].linkedSlot = (short)objectIndex;
                this.objectSpawned = true;
                boolean active = actors[slot].active;
                if (type < 125 && type >= 120) {
                    // Types 120 to 124 run on a 10000-unit cycle, each offset 2000 from the
                    // previous. For example, at frame 23500 a type 120 gets 20000, which is
                    // already past, so it becomes 25000 and starts charging.
                    int phase = this.frame % 10000;
                    int offset = type - 120;
                    actors[slot].aggroTimer = this.frame - phase;
                    actors[slot].aggroTimer += offset * 2000;
                    if (actors[slot].aggroTimer < this.frame) {
                        actors[slot].aggroTimer += 5000;
                        actors[slot].charging = true;
                        active = true;
                    } else if (actors[slot].aggroTimer - 5000 > this.frame) {
                        actors[slot].aggroTimer -= 5000;
                        actors[slot].charging = true;
                        active = true;
                    } else {
                        actors[slot].charging = false;
                        active = false;
                    }

                    actors[slot].active = true;
                } else if (type == 125) {
                    actors[slot].charging = true;
                }

                if (active) {
                    if (type >= 126 && type <= 127 || type >= 50 && type <= 57 && (type & 1) == 0) {
                        // The nearest type-118 entry directly above is claimed. Its node position
                        // is kept in velY/velX in 8.8, and height is the pixel distance from it
                        // down to y.
                        int floor = this.findFloorSegment(x, y);
                        actors[slot].knockback = floor;
                        if (floor != -1) {
                            activeObjects[floor][1] = (short)(-activeObjects[floor][1]);
                            actors[slot].velY = nodes[activeObjects[floor][0]][0] << 8;
                            actors[slot].velX = nodes[activeObjects[floor][0]][1] << 8;
                            actors[slot].height = y - (actors[slot].velX >> 8);
                        } else {
                            actors[slot].velY = actors[slot].posX;
                            actors[slot].velX = actors[slot].posY;
                            actors[slot].height = y;
                        }

                        actors[slot].setSize(5, actors[slot].height);
                        int topMargin = this.levelIndex != 0 && this.levelIndex != 5 ? 0 : 10;
                        // The vertical segment runs from 16 px below y up through height, plus 10
                        // px more on levels 0 and 5. If no edge is free, the actor is dropped and
                        // objectSpawned is cleared so the entry stays unclaimed.
                        actors[slot].timer = this.addSegment((short)x, (short)(y + 16), (short)x, (short)(y - actors[slot].height - topMargin));
                        if (actors[slot].timer < 0) {
                            actors[slot].alive = false;
                            this.objectSpawned = false;
                        }

                        this.updateTriggers();
                    } else {
                        // Platform kinds get a 36 px horizontal segment centred on x. Timer holds
                        // the edge index.
                        actors[slot].timer = this.addSegment((short)(x - 18), (short)y, (short)(x + 18), (short)y);
                        actors[slot].height = actors[slot].posY;
                        if (actors[slot].timer < 0) {
                            actors[slot].alive = false;
                            this.objectSpawned = false;
                        }
                    }
                }
            }

            return slot;
        }
    }

    final void spawnDoor(int x, int y, int objectIndex, int type) {
        int slot;
        if ((slot = this.allocSprite(0)) >= 0) {
            // x snaps to the 16 px grid plus 1 and y snaps to the grid. Two 86 px walls sit 16 px
            // either side. Timer starts 71 px (18176) above the door position.
            actors[slot].spawn(type, slot, 0, (x & ~0xf) + 1, y & ~0xf);
            actors[slot].playAnimationLoop(1344, 0);
            actors[slot].setSize(34, 71);
            actors[slot].linkedSlot = (short)objectIndex;
            actors[slot].timer = actors[slot].posY - 18176;
            actors[slot].edgeA = this.addSegment((short)(x - 16), (short)(y - 71), (short)(x - 16), (short)(y + 15));
            actors[slot].edgeB = this.addSegment((short)(x + 16), (short)(y - 71), (short)(x + 16), (short)(y + 15));
            this.objectSpawned = true;
        }

    }

    final void spawnSpring(int x, int y, int objectIndex, int type) {
        int slot;
        if ((slot = this.allocSprite(0)) >= 0) {
            actors[slot].spawn(type, slot, 0, x, y);
            actors[slot].setSize(8, 8);
            actors[slot].linkedSlot = (short)objectIndex;
            this.objectSpawned = true;
        }

    }
}
