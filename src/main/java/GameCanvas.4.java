import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    int frameTick;
    DirectGraphics directGraphics;
    int[] dataWords;
    Image[] images = new Image[7];
    byte[][] buffers = new byte[4][];
    int activeSlot = -1;
    int frameCount;
    int highestLevel;
    int lineCount;
    int bombCount;
    int actionDeadline;
    int animFrames2;
    int screenWidth;
    int screenHeight;
    boolean dirty;
    int boxWidth;
    boolean boxActive;
    boolean dirty2;
    int selectedIndex;
    int stateFlags;
    int blinkTimer;
    byte ballState;
    short ballX;
    byte levelIndex;
    int scoreValue;
    int offsetTarget;
    byte actorCount2;
    int bonusCount;
    int comboTimer;
    boolean mapReady;
    int bestScore;
    int elapsed;
    byte bonusOn;
    MenuState levelState;
    boolean isBonusRound;
    boolean gameOver;
    short entryCount;
    boolean heroFacingLeft;
    static Actor[] actors = new Actor[32];
    static int[] cameraPos = new int[3];
    int[] digitFrames = {242, 238, 234, 230, 226, 222, 218, 214, 210, 206};
    short[] levelStartTiles = {276, 268, 272, 272, 268, 276};
    short[][] levelStartPositions = {{0, -1}, {0, -1}, {0, -1}, {2, 343}, {2, 341}, {0, -1}};
    short[] spawnDefaults = {857, 692, 0, 817, 678, 650, 615, 664, 974};
    short[] spawnAlt = {857, 732, 0, 817, 678, 650, 615, 664, 974};
    short[][] animTable = {{1246, 1155, 0, 1207, 1141, 1113, 1075, 1127, 0, 1047, 0},
            {494, 566, 494, 505, 494, 374, 385, 494, 0, 385, 0}, {494, 566, 494, 505, 494, 374, 385, 494, 0, 385, 0}};
    short[] animFrames = {262, 134, 38, 262, 134, 246, 246};
    String[][] labelStrings = new String[14][];
    short[] altPitchTable = {313, 311, 313, 311, 313, 311};
    int[][] valueGrid;
    int itemCount;
    int menuDepth;
    int curRow;
    int lineHeight;
    int loadPhase;
    boolean needsUpdate;
    int bombs;
    int viewHeight;
    int textX2;
    int logoIndex;
    boolean isScrolling;
    ActorList actorList;
    static int levelBannerTimer;
    static int[] barHeights;
    static char hudChar;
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
    int buttonCount = 0;
    int buttonWidth;
    static Image bufferImage;
    int backgroundColor;
    boolean pendingExit;
    static Graphics graphics;

    final void drawScreen(boolean flag) {
        GameCanvas.graphics.setClip(0, 0, this.screenWidth, this.viewHeight);
        if (this.needsUpdate) {
            this.needsUpdate = false;
            this.clearBanner();
            this.drawButtons(true);
            this.fillRectClip(50, 9, this.screenWidth - 66, 22, 128);
        }
        if (levelBannerTimer > 0) {
            if (!this.isBonusRound) {
                this.clearBanner();
                this.actorList.drawText(new StringBuffer().append("LEVEL ").append(this.levelIndex + 1).toString(), 0, new StringBuffer().append("LEVEL ").append(this.levelIndex + 1).toString().length(), this.screenWidth / 2, this.screenHeight / 2, 1);
            }
            ++levelBannerTimer;
            return;
        }
        if (hudChar != '\u0000') {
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
                GameCanvas.graphics.fillRect(12 + this.textX2, 40 + this.loadPhase * this.lineHeight, 8, 8);
            } else if ((this.blinkTimer / 500 & 1) == 1 && this.curRow < this.bombs) {
                this.drawCursor(this.screenWidth - 12 - 4, 40 + this.itemCount * this.lineHeight);
            }
        }
        GameCanvas.graphics.setClip(0, 0, 50, 40);
        GameCanvas.graphics.drawImage(this.backBuffer, 0, 0, 20);
        if (this.menuDepth == 1) {
            this.actorList.drawText("KIRK-", 0, "KIRK-".length(), 4, 16, 0);
        } else {
            this.actorList.drawText("SPOCK-", 0, "SPOCK-".length(), 4, 16, 0);
        }
    }

    final void setPausedFlag() {
        this.pendingExit = true;
        this.dirty = false;
        this.stateFlags |= 0x8000;
        this.soundEnabled = false;
    }

    final void clearPausedFlag() {
        this.stateFlags &= 0xFFFF7FFF;
    }

    final void handleResume(int value) throws Exception {
        if (this.pendingExit) {
            this.pendingExit = false;
        }
        if (this.soundEnabled) {
            this.clearPausedFlag();
            return;
        }
    }

    final void drawBackground(boolean flag) {
        this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
        GameCanvas.graphics.drawImage(this.backBuffer, 0, 0, 20);
        this.soundEnabled = true;
    }

    final void computeMapBounds() {
        // round the screen width up to whole 16-pixel tiles
        this.columnX = this.screenWidth >> 4;
        this.columnX <<= 4;
        this.columnX += this.screenWidth % 16 == 0 ? 0 : 16;
        this.checksum = this.columnX >> 4;
        this.mapCols = this.screenHeight >> 4;
        --this.mapCols;
        if (this.screenHeight % 16 > 0) {
            ++this.mapCols;
        }
    }

    final void moveCamera(int speed) {
        int stepX = speed * (this.hudVisible - this.cameraX);
        if (Math.abs(this.hudVisible - this.cameraX) << 8 < Math.abs(stepX)) {
            stepX = this.hudVisible - this.cameraX << 8;
        }
        int dx = stepX >> 8;
        int stepY = speed * (this.hudDirty2 - this.cameraY);
        if (Math.abs(this.hudDirty2 - this.cameraY) << 8 < Math.abs(stepY)) {
            stepY = this.hudDirty2 - this.cameraY << 8;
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
        } else if (dx > 0 && this.cameraX + dx + (this.screenWidth << 8) < this.columns << 12) {
            this.scrollRight(dx);
        }
        if (dy < 0) {
            if (this.cameraY - Math.abs(dy) >> 8 >= 0) {
                this.scrollUp(Math.abs(dy));
            }
            return;
        }
        if (dy > 0) {
            if (this.cameraY + dy + (this.screenHeight - 16 << 8) >= this.drawLayer << 12) {
                dy = (this.drawLayer << 12) - this.cameraY - (this.screenHeight - 16 << 8);
            }
            this.scrollDown(dy);
        }
    }

    final void centerViewOn(int x, int y) {
        int left = x - (this.checksum << 4 << 8) / 2;
        int top = y - (this.mapCols << 4 << 8) / 2;
        if (Math.abs(left - this.hudVisible) > 512) {
            this.hudVisible = left;
        }
        if (Math.abs(top - this.hudDirty2) > 512) {
            this.hudDirty2 = top;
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
        this.hudVisible = x;
        this.hudDirty2 = y;
        this.bufferHeight = this.mapCols;
        this.drawX = this.checksum;
        int pixelX = this.cameraX >> 8;
        int pixelY = this.cameraY >> 8;
        this.drawTileMap(this.backGraphics, this.ballX, 0, 0, pixelX, pixelY, this.drawX + 1, this.bufferHeight + 1);
        this.textX = this.drawX + 1 << 12;
        this.textY = -4096;
        this.textColor = 0;
        this.textSize = this.drawX << 12;
        this.hudY = 0;
        this.textStyle = this.bufferHeight + 1 << 12;
        this.textWidth = -4096;
        this.textHeight = 0;
        this.hudX = this.bufferHeight << 12;
        this.hudAlpha = 0;
    }

    final void drawBorders() {
        int bottom = this.screenHeight - 16;
        if (this.textY >> 8 > 0) {
            if (this.textWidth >> 8 > 0) {
                int height = this.textWidth + 255 >> 8;
                int top = this.bufferWidth + (this.textStyle + 255 >> 8);
                if (top < bottom) {
                    if (top + height > bottom) {
                        height = bottom - top;
                    }
                    GameCanvas.graphics.setClip(this.textX + 255 >> 8, top, this.textY + 255 >> 8, height);
                    GameCanvas.graphics.drawImage(this.backBuffer, this.textX + 255 >> 8, this.bufferWidth + (this.textStyle + 255 >> 8), 20);
                }
            }
            if (this.hudX >> 8 > 0) {
                int height = this.hudX + 255 >> 8;
                if (this.bufferWidth + height > bottom) {
                    height = bottom - this.bufferWidth;
                }
                GameCanvas.graphics.setClip(this.textX + 255 >> 8, this.bufferWidth, this.textY + 255 >> 8, height);
                GameCanvas.graphics.drawImage(this.backBuffer, this.textX + 255 >> 8, this.bufferWidth - (this.textHeight >> 8), 20);
            }
        }
        if (this.textSize >> 8 > 0) {
            if (this.textWidth >> 8 > 0) {
                int height = this.textWidth + 255 >> 8;
                int top = this.bufferWidth + (this.textStyle + 255 >> 8);
                if (top < bottom) {
                    if (top + height > bottom) {
                        height = bottom - this.bufferWidth - (this.textStyle + 255 >> 8);
                    }
                    GameCanvas.graphics.setClip(0, top, this.textSize + 255 >> 8, height);
                    GameCanvas.graphics.drawImage(this.backBuffer, -(this.textColor >> 8), this.bufferWidth + (this.textStyle + 255 >> 8), 20);
                }
            }
            if (this.hudX >> 8 > 0) {
                int height = this.hudX + 255 >> 8;
                if (this.bufferWidth + height > bottom) {
                    height = bottom - this.bufferWidth;
                }
                GameCanvas.graphics.setClip(0, this.bufferWidth, this.textSize + 255 >> 8, height);
                GameCanvas.graphics.drawImage(this.backBuffer, -(this.textColor >> 8), this.bufferWidth - (this.textHeight >> 8), 20);
            }
        }
    }

    final void scrollRight(int amount) {
        int oldTile = this.cameraX >> 8 >> 4;
        this.cameraX += amount;
        boolean tileChanged = oldTile != this.cameraX >> 8 >> 4;
        this.textX -= amount;
        this.textY += amount;
        this.textColor += amount;
        if (this.textY >> 8 > 0) {
            this.textSize = (this.columnX << 8) - this.textY;
            if (this.textSize >> 8 <= -16) {
                int overflow = -(this.textSize + 4096);
                this.textX = (this.columnX << 8) - overflow;
                this.textY = overflow;
                this.textColor = 4096 + overflow;
                this.textSize = (this.columnX << 8) - overflow;
                this.hudY = 0;
            }
        }
        if (this.textY >> 8 >= 0 && tileChanged) {
            if (this.textWidth >> 8 >= 0 && this.textStyle >> 8 >= 0) {
                // the buffer wraps vertically, so the new column is drawn in two pieces
                int splitY = this.textHeight >> 12 << 4;
                int topRows = this.bufferHeight + 1 - (splitY >> 4);
                int bottomRows = this.bufferHeight + 1 - topRows;
                this.drawTileMap(this.backGraphics, this.ballX, this.hudY, splitY, (this.cameraX >> 8) + (this.drawX << 4), this.cameraY >> 8, 1, topRows);
                this.drawTileMap(this.backGraphics, this.ballX, this.hudY, 0, (this.cameraX >> 8) + (this.drawX << 4), (this.cameraY >> 8) + (topRows << 4), 1, bottomRows);
            } else {
                this.drawTileMap(this.backGraphics, this.ballX, this.hudY, 0, (this.cameraX >> 8) + this.columnX, this.cameraY >> 8, 1, this.bufferHeight + 1);
            }
            this.hudY += 16;
        }
    }

    final void scrollLeft(int amount) {
        int oldTile = this.cameraX >> 12;
        this.cameraX -= amount;
        boolean tileChanged = oldTile != this.cameraX >> 12;
        int oldOffset = this.textColor;
        this.textX += amount;
        this.textY -= amount;
        this.textColor -= amount;
        if (this.textSize < this.columnX << 8) {
            this.textSize += amount;
        }
        if (this.textColor >> 8 <= 0) {
            int overflow = -this.textColor;
            this.textX = overflow;
            this.textY = (this.columnX << 8) - overflow;
            this.textColor = (this.columnX + 16 << 8) - overflow;
            this.textSize = overflow;
            this.hudY = this.columnX;
        }
        if (tileChanged) {
            this.hudY = (oldOffset >> 8) >> 4;
            this.hudY <<= 4;
            this.hudY -= 16;
            if (this.hudY < 0) {
                this.hudY = this.drawX << 4;
            }
            if (this.textWidth >> 8 >= 0 && this.textStyle >> 8 >= 0) {
                int splitY = this.textHeight >> 12 << 4;
                int topRows = this.bufferHeight + 1 - (splitY >> 4);
                int bottomRows = this.bufferHeight + 1 - topRows;
                this.drawTileMap(this.backGraphics, this.ballX, this.hudY, splitY, this.cameraX >> 8, this.cameraY >> 8, 1, topRows);
                this.drawTileMap(this.backGraphics, this.ballX, this.hudY, 0, this.cameraX >> 8, (this.cameraY >> 8) + (topRows << 4), 1, bottomRows);
            } else {
                this.drawTileMap(this.backGraphics, this.ballX, this.hudY, 0, this.cameraX >> 8, this.cameraY >> 8, 1, this.bufferHeight + 1);
            }
        }
    }

    final void scrollDown(int amount) {
        int oldTile = this.cameraY >> 8 >> 4;
        this.cameraY += amount;
        boolean tileChanged = oldTile != this.cameraY >> 8 >> 4;
        this.textStyle -= amount;
        this.textWidth += amount;
        this.textHeight += amount;
        if (this.textWidth >> 8 > 0) {
            this.hudX = (this.bufferHeight << 12) - this.textWidth;
            if (this.hudX >> 8 <= -16) {
                int overflow = -(this.hudX + 4096);
                this.textStyle = (this.bufferHeight << 12) - overflow;
                this.textWidth = overflow;
                this.textHeight = 4096 + overflow;
                this.hudX = (this.bufferHeight << 12) - overflow;
                this.hudAlpha = 0;
            }
        }
        if (this.textWidth >> 8 >= 0 && tileChanged) {
            if (this.textY >> 8 >= 0 && this.textX >> 8 >= 0) {
                // the buffer wraps horizontally, so the new row is drawn in two pieces
                int splitX = this.textColor >> 12 << 4;
                int leftCols = this.drawX + 1 - (splitX >> 4);
                int rightCols = this.drawX + 1 - leftCols;
                this.drawTileMap(this.backGraphics, this.ballX, splitX, this.hudAlpha, this.cameraX >> 8, (this.cameraY >> 8) + (this.bufferHeight << 4), leftCols, 1);
                this.drawTileMap(this.backGraphics, this.ballX, 0, this.hudAlpha, (this.cameraX >> 8) + (leftCols << 4), (this.cameraY >> 8) + (this.bufferHeight << 4), rightCols, 1);
            } else {
                this.drawTileMap(this.backGraphics, this.ballX, 0, this.hudAlpha, this.cameraX >> 8, (this.cameraY >> 8) + (this.bufferHeight << 4), this.drawX + 1, 1);
            }
            this.hudAlpha += 16;
        }
    }

    final void scrollUp(int amount) {
        int oldTile = this.cameraY >> 12;
        this.cameraY -= amount;
        boolean tileChanged = oldTile != this.cameraY >> 12;
        int oldOffset = this.textHeight;
        this.textStyle += amount;
        this.textWidth -= amount;
        this.textHeight -= amount;
        if (this.hudX < this.bufferHeight << 12) {
            this.hudX += amount;
        }
        if (this.textHeight >> 8 <= 0) {
            int overflow = -this.textHeight;
            this.textStyle = overflow;
            this.textWidth = (this.bufferHeight << 12) - overflow;
            this.textHeight = (this.bufferHeight + 1 << 12) - overflow;
            this.hudX = overflow;
            this.hudAlpha = this.bufferHeight << 4;
        }
        if (tileChanged) {
            this.hudAlpha = (oldOffset >> 8) >> 4;
            this.hudAlpha <<= 4;
            this.hudAlpha -= 16;
            if (this.hudAlpha < 0) {
                this.hudAlpha = this.bufferHeight << 4;
            }
            if (this.textY >> 8 >= 0 && this.textX >> 8 >= 0) {
                int splitX = this.textColor >> 12 << 4;
                int leftCols = this.drawX + 1 - (splitX >> 4);
                int rightCols = this.drawX + 1 - leftCols;
                this.drawTileMap(this.backGraphics, this.ballX, splitX, this.hudAlpha, this.cameraX >> 8, this.cameraY >> 8, leftCols, 1);
                this.drawTileMap(this.backGraphics, this.ballX, 0, this.hudAlpha, (this.cameraX >> 8) + (leftCols << 4), this.cameraY >> 8, rightCols, 1);
            } else {
                this.drawTileMap(this.backGraphics, this.ballX, 0, this.hudAlpha, this.cameraX >> 8, this.cameraY >> 8, this.drawX + 1, 1);
            }
        }
    }

    final void createBuffer() {
        this.backBuffer = Image.createImage((this.checksum << 4) + 16, (this.mapCols << 4) + 16);
        this.backGraphics = this.backBuffer.getGraphics();
    }

    final void releaseBuffer() {
        GameCanvas.graphics = null;
        this.backGraphics = null;
        this.backBuffer = null;
    }

    final void drawTileMap(Graphics graphics, int mapIndex, int destX, int destY, int srcX, int srcY, int cols, int rows) {
        short mapWidth = (short) ((this.dataWords[mapIndex + 0] & 0xFFFF0000) >> 16);
        short tilesetRef = (short) ((this.dataWords[mapIndex + 1] & 0xFFFF) >> 0);
        this.frameCount = (short) ((this.dataWords[tilesetRef + 0] & 0xFFFF0000) >> 16);
        byte[] tiles = this.buffers[(byte) ((this.dataWords[mapIndex + 1] & 0xFF000000) >> 24)];
        this.frameTick = this.images[this.frameCount].getHeight();
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        int startCol = (srcX >> 4) % this.columns;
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
                        offsetY = this.frameTick - tileY - 16;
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
                    this.directGraphics.drawImage(this.images[this.frameCount], x - offsetX, destY - offsetY, 20, transform);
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

    final void handleScreenEvent(int value) throws Exception {
        this.setScreen(2);
    }

    final void loadLevel2() throws Exception {
        if (this.lineCount == 0 || this.levelIndex > this.highestLevel) {
            this.bombCount = this.bonusOn;
        }
        this.lineCount = this.levelIndex;
        this.saveConfig();
        this.bufferWidth = 0;
        this.ballX = this.levelStartTiles[this.levelIndex];
        this.loadTable(this.levelIndex);
        this.setImageLoadTarget(this.levelStartPositions[this.levelIndex][0], this.levelStartPositions[this.levelIndex][1]);
        this.loadMapRes(this.ballX);
        this.setImageTarget(-1, null);
        this.columns = (short) ((this.dataWords[this.ballX + 0] & 0xFFFF0000) >> 16);
        this.drawLayer = (short) ((this.dataWords[this.ballX + 0] & 0xFFFF) >> 0);
        if (this.levelIndex == 4 || this.levelIndex == 2) {
            // mirror the map: reverse every row and toggle each tile's horizontal flip bit
            byte[] tiles = this.buffers[(byte) ((this.dataWords[this.ballX + 1] & 0xFF000000) >> 24)];
            int rowStart = 0;
            for (int row = 0; row < this.drawLayer; ++row) {
                int left = rowStart;
                int right = rowStart + this.columns - 1;
                for (int col = 0; col < this.columns / 2; ++col) {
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
                rowStart += this.columns;
            }
        }
        System.gc();
        this.setButtonImages(0, 0);
        this.dirty = false;
        this.dirty2 = false;
    }

    final void loadLevelSprites() throws Exception {
        this.loadFrameSet(118, true);
        for (int i = 0; i < this.spawnDefaults.length; ++i) {
            this.loadSpriteGroup(this.spawnDefaults[i], true);
        }
        for (int i = 0; i < this.spawnAlt.length; ++i) {
            this.loadSpriteGroup(this.spawnAlt[i], true);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 7; ++j) {
                this.loadSpriteGroup(this.animTable[i][j], true);
            }
        }
        if ((this.levelIndex == 5 || this.levelIndex == 2) && this.levelIndex == 5) {
            this.loadSpriteGroup(1344, false);
        }
        for (int i = 0; i < this.animFrames.length; ++i) {
            this.loadFrameSet(this.animFrames[i], false);
        }
        this.loadSpriteGroup(1260, true);
        this.loadSpriteGroup(606, true);
        for (int i = 0; i < this.digitFrames.length; ++i) {
            this.loadFrameSet(this.digitFrames[i], false);
        }
        this.loadFrameSet(262, false);
        this.loadFrameSet(134, false);
        this.gameOver = true;
        this.createBuffer();
    }

    final boolean isInView(Actor actor) {
        if (!this.mapReady) {
            return false;
        }
        return rayHitsActor(this.comboTimer >> 8, 0, cameraPos[0] - (this.comboTimer >> 8), cameraPos[1] - 0, actor);
    }

    final void unloadLevel() throws Exception {
        this.releaseBuffer();
        if (this.gameOver) {
            this.releaseFrameSet(118);
            for (int i = 0; i < this.spawnDefaults.length; ++i) {
                this.releaseSpriteGroup(this.spawnDefaults[i]);
            }
            for (int i = 0; i < this.spawnAlt.length; ++i) {
                this.releaseSpriteGroup(this.spawnAlt[i]);
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 7; ++j) {
                    this.releaseSpriteGroup(this.animTable[i][j]);
                }
            }
            if ((this.levelIndex == 5 || this.levelIndex == 2) && this.levelIndex == 5) {
                this.releaseSpriteGroup(1344);
            }
            for (int i = 0; i < this.animFrames.length; ++i) {
                this.releaseFrameSet(this.animFrames[i]);
            }
            this.releaseSpriteGroup(1260);
            this.releaseSpriteGroup(606);
            for (int i = 0; i < this.digitFrames.length; ++i) {
                this.releaseFrameSet(this.digitFrames[i]);
            }
            this.releaseFrameSet(262);
            this.releaseFrameSet(134);
            this.gameOver = false;
        }
    }

    final void resetState(boolean full) throws Exception {
        this.actorCount2 = 1;
        for (int i = 0; i < 32; ++i) {
            GameCanvas.actors[i] = null;
        }
        if (full) {
            this.releaseMap(this.ballX);
            for (int i = 0; i < 14; ++i) {
                this.labelStrings[i] = null;
            }
        }
    }

    final void nextLevel(boolean completed) throws Exception {
        this.unloadLevel();
        this.levelState = null;
        if (completed) {
            this.animFrames2 = GameCanvas.actors[0].timer;
        }
        this.resetState(true);
        this.recordScore();
        if (completed) {
            ++this.levelIndex;
            for (int i = 0; i < this.levelIndex; ++i) {
                this.addScore(256);
            }
            this.recordScore();
            this.offsetTarget = this.scoreValue;
            this.actionDeadline = this.scoreValue;
            if (this.levelIndex > this.levelStartTiles.length - 1) {
                this.isBonusRound = true;
                this.levelIndex = 0;
                this.lineCount = 0;
                this.saveConfig();
            }
            this.repaintNow();
            this.changeState(65536);
        } else {
            this.offsetTarget = this.subtractBcd(this.offsetTarget, 80);
            if (this.offsetTarget < 0) {
                this.offsetTarget = 0;
            }
            this.actionDeadline = this.offsetTarget;
            this.bestScore = Integer.MAX_VALUE;
            this.elapsed = 0;
            this.heroFacingLeft = true;
            this.ballState = 16;
            this.repaintNow();
            this.changeState(65536);
        }
        System.gc();
    }

}
