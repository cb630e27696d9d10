import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    int frameTick;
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
    int updateCounter;
    long lastTickTime;
    int[] offsets = new int[4];
    Sound[] sounds;
    int currentSound;
    int soundVolume;
    int levelThreshold;
    int linesTimer;
    int comboMultiplier;
    int autoscrollDelay;
    boolean showFullScreenFlag;
    int selectedIndex;
    int frameCounter;
    boolean paused;
    boolean loading;
    boolean dirty;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    int dirtyX;
    int dirtyY;
    int dirtyWidth;
    int dirtyHeight;
    boolean initialized;
    boolean firstRun;
    boolean keyHeld;
    boolean redrawAll;
    boolean menuOpen;
    int gameState;
    boolean stateChanged;
    int animCounter;
    int lockCounter;
    int dropFrameCounter;
    boolean updatePending;
    boolean drawPending;
    boolean ended;
    byte ballState;
    short ballX;
    byte ballDir;
    short ballY;
    int ballSpeed;
    int levelTimer;
    boolean levelDone;
    byte levelIndex;
    int scoreValue;
    int offsetTarget;
    byte actorCount2;
    int bonusTimer;
    int bonusCount;
    int comboCount;
    int comboTimer;
    int direction;
    boolean mapReady;
    int fadeAlpha;
    int fadeTimer;
    int fadeTarget;
    int activeEnemies;
    int messageGroup;
    boolean hudDirty;
    boolean hudPending;
    int bestScore;
    int elapsed;
    int enemyTimer;
    byte bonusOn;
    int enemySpeed;
    int enemyX;
    MenuState levelState;
    boolean isBonusRound;
    boolean busy;
    byte direction2;
    boolean gameOver;
    int menuTimer;
    boolean collided;
    int maxHitRange;
    short entryCount;
    short heroY;
    short heroWidth;
    short activeCount;
    short heroFrame;
    int heroSpeed;
    boolean heroFacingLeft;
    static int[] keyCodes = new int[2];
    static int[] keyStates = new int[2];
    static int[] axisBuf = new int[2];
    static int[] axisStates = new int[2];
    static int[] colorSlots = new int[2];
    static int[] colorStates = new int[2];
    static int[] paletteSlots = new int[3];
    static byte[] cheatHistory = new byte[8];
    static Actor[] actors = new Actor[32];
    static int[] cameraPos = new int[3];
    static Actor player;
    static short[][] nodes = new short[200][2];
    static short[][] edges = new short[75][2];
    static short[][] activeObjects = new short[90][2];
    static short[] mapData = new short[380];
    int[] digitFrames = {242, 238, 234, 230, 226, 222, 218, 214, 210, 206};
    short[] levelStartTiles = {276, 268, 272, 272, 268, 276};
    short[][] levelStartPositions = {new short[]{0, -1}, new short[]{0, -1}, new short[]{0, -1}, new short[]{2, 343}, new short[]{2, 341}, new short[]{0, -1}};
    short[] pickupFrames = {357, 355, 353, 351, 349, 347};
    short[] pointsRowC = {363, 361, 359, 359, 361, 363};
    short[] spawnDefaults = {857, 692, 0, 817, 678, 650, 615, 664, 974};
    short[] spawnAlt = {857, 732, 0, 817, 678, 650, 615, 664, 974};
    short[][] animTable = {new short[]{1246, 1155, 0, 1207, 1141, 1113, 1075, 1127, 0, 1047, 0}, new short[]{494, 566, 494, 505, 494, 374, 385, 494, 0, 385, 0}, new short[]{494, 566, 494, 505, 494, 374, 385, 494, 0, 385, 0}};
    short[] animFrames = {262, 134, 38, 262, 134, 246, 246};
    String[][] textBanks = new String[14][];
    short[] menuFrames = {307, 295, 293, 291, 289, 287, 285, 283, 281, 305, 303, 301, 299, 297};
    short[] iconFrames = {325, 323, 321, 319, 317, 315};
    short[] blinkFrames = {313, 311, 313, 311, 313, 311};
    int[] staticBuf;
    int autoscrollPos;
    int currentLevel;
    String[] textLines;
    int[][] level2field;
    int[] stateFlags;
    int[] gameLevel;
    int[] currentType;
    int[][] tileGrid;
    String[] labelStrings;
    int[] fieldPoly;
    int currentField;
    int stateTimers;
    int nextPieceType;
    int rotationIndex;
    int moveDelay;
    int bonusScore;
    int levelCount;
    int lineCount;
    int dropSpeed;
    boolean collisionLeft;
    int stageTimer;
    boolean collisionRight;
    boolean mapLoaded;
    int bombs;
    int viewHeight;
    int scrollX;
    int logoIndex;
    boolean isScrolling;
    boolean showingStats;
    int colorBg;
    int colorFg;
    int fractionAccum;
    int gameSeed;
    int delay;
    ActorList actorList;
    int actorCount;
    int actorIndex;
    ActorList actorListAlt;
    boolean actorVisible;
    int actorSlot;
    int actorOffset;
    static int levelBannerTimer;
    static int[] barHeights;
    static char colorMode;
    boolean soundEnabled;
    Image backBuffer;
    Graphics backGraphics;
    int bufferWidth;
    int bufferHeight;
    int drawX;
    int columnX;
    int cameraX;
    int cameraY;
    int columns;
    int drawLayer;
    int textX;
    int textY;
    int textColor;
    int textSize;
    int textStyle;
    int textWidth;
    int textHeight;
    int hudX;
    int hudY;
    int hudAlpha;
    int hudVisible;
    int hudDirty2;
    int mapCols;
    int checksum;
    long[] crcTable = new long[256];
    int crcReady = 0;
    Random random = new Random(System.currentTimeMillis());
    String[] buttonLabels = {"OK", "SELECT", "NEXT", "OPTIONS", "EXIT", "BACK", "PAUSE", "DONE", "CANCEL"};
    int buttonFocus = 0;
    int buttonCount = 0;
    int buttonWidth;
    int buttonHeight;
    ActorList actorTemplate;
    static Image bufferImage;
    static Image imageSheetB;
    static Graphics gfx;
    static Graphics graphicsB;
    int backgroundColor;
    int backColor;
    boolean pendingExit;
    /**
     * One full sine cycle in 16 steps of 22.5 degrees, scaled to 127 and truncated: index 2 is 127
     * * sin 45° = 89.
     */
    static final byte[] sineTable = {0, 48, 89, 117, 127, 117, 89, 48, 0, -48, -89, -117, -127, -117, -89, -48};
    static byte[] pickupCounts = new byte[3];
    private AppMain main;
    static Graphics graphics;
    boolean holdUp = false;
    boolean holdDown = false;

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
        data[start + offset + 0] = (byte) (int) ((crc >> 24) & 0xFFL);
        data[start + offset + 1] = (byte) (int) ((crc >> 16) & 0xFFL);
        data[start + offset + 2] = (byte) (int) ((crc >> 8) & 0xFFL);
        data[start + offset + 3] = (byte) (int) ((crc >> 0) & 0xFFL);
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
            // RGB triples.
            findPngChunk(1347179589, chunk);
            // chunk[0] + 4 skips the type code to the chunk data, and chunk[1] - 4 is the data
            // length.
            applyColorEffect(buffer, chunk[0] + 4, chunk[1] - 4);
            // The chunk bytes were changed, so the CRC over type and data is recomputed; a decoder
            // that checks CRCs would reject the old value.
            writeCrc(buffer, chunk[1], chunk[0]);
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
        int count = (short) ((dataWords[i + 0] & 65535) >> 0);
        short imageSlot = (short) ((dataWords[i + 0] & -65536) >> 16);
        short fileNo = (short) ((dataWords[i + 0 + 1] & 65535) >> 0);
        // In word i the low half is the reference count and the high half the images[] slot; the
        // low half of word i+1 is the file number. The image loads only when the count goes from 0
        // to 1, so file number 12 loads "/12.png" once.
        if ((0) == count++) {
            loadImage(new StringBuffer().append("/").append(Integer.toString(fileNo)).append(".png").toString(), imageSlot, false);
        }
        dataWords[i + 0] = (dataWords[i + 0] & -65536) | (count << 0);
    }

    final void releaseImage(int i) {
        int count = (short) ((dataWords[i + 0] & 65535) >> 0);
        short imageSlot = (short) ((dataWords[i + 0] & -65536) >> 16);
        if (--count == 0) {
            images[imageSlot] = null;
        }
        // The clamp lets an extra release leave the count at 0 instead of going negative.
        if (count < 0) {
            count = 0;
        }
        dataWords[i + 0] = (dataWords[i + 0] & -65536) | (count << 0);
    }

    final void loadDatData(int i) throws Exception {
        int count = (short) ((dataWords[i + 0] & 65535) >> 0);
        // Same count layout. The high half names both the "/<slot>.dat" resource and the datData
        // index, so it must be 0..3.
        if (0 == count++) {
            short slot = (short) ((dataWords[i + 0] & -65536) >> 16);
            DataInputStream stream;
            int n = (stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(Integer.toString(slot)).append(".dat").toString()))).readInt();
            this.datData[slot] = new byte[n];
            stream.readFully(this.datData[slot]);
            stream.close();
        }
        dataWords[i + 0] = (dataWords[i + 0] & -65536) | (count << 0);
    }

    final void releaseDatData(int i) {
        int count = (short) ((dataWords[i + 0] & 65535) >> 0);
        if (--count == 0) {
            short slot = (short) ((dataWords[i + 0] & -65536) >> 16);
            this.datData[slot] = null;
            System.gc();
        }
        dataWords[i + 0] = (dataWords[i + 0] & -65536) | (count << 0);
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
            loadFrameImage((short) ((dataWords[i + 1] & 65535) >> 0), false);
            ++count;
        }
        // -16711681 clears bits 16..23 only, keeping the slot and frame-image entry.
        dataWords[i + 1] = (dataWords[i + 1] & -16711681) | (count << 16);
    }

    final void releaseMap(int i) {
        releaseImage((short) ((dataWords[i + 1] & 65535) >> 0));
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
        loadDatData((short) ((dataWords[i + 1] & 65535) >> 0));
    }

    final void releaseDatFor(int i) {
        releaseDatData((short) ((dataWords[i + 1] & 65535) >> 0));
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
        int px = x + (short) ((dataWords[i + 0] & -65536) >> 16);
        int py = y + (short) ((dataWords[i + 0] & 65535) >> 0);
        short srcX = (short) ((dataWords[i + 1] & -65536) >> 16);
        short srcY = (short) ((dataWords[i + 1] & 65535) >> 0);
        short width = (short) ((dataWords[i + 2] & 65535) >> 0);
        short height = (short) ((dataWords[i + 3] & -65536) >> 16);
        short slot = (short) ((dataWords[i + 2] & -65536) >> 16);
        // The whole sheet is drawn shifted so the frame's sheet position falls on (px, py), and a
        // clip the size held in word i+1 hides the rest. For a frame at sheet (32, 16), size 8x8,
        // and target (100, 50), the sheet goes at (68, 34) and the clip is (100, 50, 8, 8).
        drawClipped((short) ((dataWords[slot + 0] & -65536) >> 16), px - width, py - height, px, py, srcX, srcY, false);
    }

    final void drawSpriteMirrored(int i, int x, int y) {
        int px = x - (short) ((dataWords[i + 0] & -65536) >> 16);
        int py = y + (short) ((dataWords[i + 0] & 65535) >> 0);
        short srcX = (short) ((dataWords[i + 1] & -65536) >> 16);
        short srcY = (short) ((dataWords[i + 1] & 65535) >> 0);
        short width = (short) ((dataWords[i + 2] & 65535) >> 0);
        short height = (short) ((dataWords[i + 3] & -65536) >> 16);
        short slot = (short) ((dataWords[i + 2] & -65536) >> 16);
        short image = (short) ((dataWords[slot + 0] & -65536) >> 16);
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
        short count = (short) ((dataWords[group + 0] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            loadFrameSet(readTableWord(group, idx), showIntro);
        }
    }

    final void releaseSpriteParts(int i) {
        short group = (short) ((dataWords[i + 1] & -65536) >> 16);
        short count = (short) ((dataWords[group + 0] & -65536) >> 16);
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
        short list = (short) ((dataWords[i + 1] & 65535) >> 0);
        short count = (short) ((dataWords[group + 0] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            if (idx != skip) {
                int part = readTableWord(list, idx);
                // Each part's offset entry holds x in the high half and y in the low half.
                drawSprite(readTableWord(group, idx), x + (short) ((dataWords[part + 0] & -65536) >> 16), y + (short) ((dataWords[part + 0] & 65535) >> 0));
            }
        }
    }

    final void drawPartsMirrored(int i, int x, int y, int skip) {
        short group = (short) ((dataWords[i + 1] & -65536) >> 16);
        short list = (short) ((dataWords[i + 1] & 65535) >> 0);
        short count = (short) ((dataWords[group + 0] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            if (idx != skip) {
                int part = readTableWord(list, idx);
                // Mirrored parts subtract the x offset so the layout flips around x.
                drawSpriteMirrored(readTableWord(group, idx), x - (short) ((dataWords[part + 0] & -65536) >> 16), y + (short) ((dataWords[part + 0] & 65535) >> 0));
            }
        }
    }

    final void loadSpriteGroup(int i, boolean showIntro) throws Exception {
        short group = (short) ((dataWords[i + 0] & -65536) >> 16);
        short count = (short) ((dataWords[group + 0] & -65536) >> 16);
        for (int idx = 0; idx < count; ++idx) {
            loadSpriteParts(readTableWord(group, idx), showIntro);
        }
    }

    final void releaseSpriteGroup(int i) {
        short group = (short) ((dataWords[i + 0] & -65536) >> 16);
        short count = (short) ((dataWords[group + 0] & -65536) >> 16);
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
                short frameRef = (short) ((dataWords[tintColor[0] + 1] & 65535) >> 0);
                short datSlot = (short) ((dataWords[frameRef + 0] & -65536) >> 16);
                int dataStart = (int) ((long) dataWords[tintColor[0] + 0] >> 0);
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

    final int nextRandom2() {
        return this.random.nextInt();
    }

    final void pauseGame() {
        requestQuit(false);
        paused = true;
    }

    final void startGame2() {
        this.paused = false;
        this.dirty = true;
        // The tick clock restarts so the next tick is timed from now.
        this.lastTickTime = System.currentTimeMillis();
        requestQuit(true);
        // run() is called directly, so the loop runs on the caller's thread rather than a new one.
        run();
    }
}
