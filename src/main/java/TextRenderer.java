import javax.microedition.lcdui.Font;

/**
 * Text rendering subsystem.
 * Manages loaded font, color selection for glyphs, line height, width measurement,
 * font selection from the binary resource blob, and string drawing.
 */
final class TextRenderer {
    private final AppCore engine;
    Font font;
    /**
     * fontIndex of 0 or more means a resource font is loaded and held; it is released before any
     * other font is set.
     */
    int fontIndex;
    int cachedGlyph;
    int colorRed;
    int colorGreen;
    int colorBlue;
    boolean shadow;
    int shadowColor;

    private TextRenderer(AppCore engine) {
        this.engine = engine;
    }

    final void reset() {
        font = null;
        fontIndex = -1;
        cachedGlyph = -1;
        colorRed = 0;
        colorGreen = 0;
        colorBlue = 0;
        shadow = false;
        shadowColor = 0;
    }

    /**
     * A device font replaces any resource font; fontIndex -1 marks that none is held.
     */
    final void setFont(Font font) {
        if (fontIndex >= 0) {
            engine.releaseResource(fontIndex);
        }
        fontIndex = -1;
        this.font = font;
    }

    /**
     * The old resource is released before the new one loads, and the colour entry is reselected
     * for the new font.
     */
    final void setFontIndex(int index) throws Exception {
        if (fontIndex >= 0) {
            engine.releaseResource(fontIndex);
        }
        font = null;
        fontIndex = index;
        engine.loadResource(fontIndex);
        selectGlyph();
    }

    final void release() {
        if (fontIndex >= 0) {
            engine.releaseResource(fontIndex);
        }
        fontIndex = -1;
        font = null;
    }

    final void setColor(int rgb) {
        colorRed = rgb >> 16 & 0xFF;
        colorGreen = rgb >> 8 & 0xFF;
        colorBlue = rgb & 0xFF;
        // Colour entries exist only for resource fonts; a device font takes the colour at draw
        // time.
        if (fontIndex >= 0) {
            selectGlyph();
        }
    }

    /**
     * Scans the font's color entries for the closest match to the current color.
     * Picks the entry with the smallest squared RGB distance; an entry whose red value
     * exceeds 255 is used only when no other entry exists.
     */
    final void selectGlyph() {
        int bestVal = Integer.MAX_VALUE;
        int bestEntry = -1;
        // The colour table offset is in the low half of the font's second word, and the entry
        // count in the high half of that table. An empty table leaves cachedGlyph at -1.
        int entriesOffset = (short) ((engine.resourceTable[fontIndex + 1] & 0xFFFF) >> 0);
        int nEntries = (short) ((engine.resourceTable[entriesOffset] & 0xFFFF0000) >> 16);
        for (int i = 0; i < nEntries; i++) {
            int entryIdx = engine.frameEntry(entriesOffset, i);
            int entryR = (short) ((engine.resourceTable[entryIdx] & 0xFFFF0000) >> 16);
            int entryG = (short) ((engine.resourceTable[entryIdx] & 0xFFFF) >> 0);
            int entryB = (short) ((engine.resourceTable[entryIdx + 1] & 0xFFFF0000) >> 16);
            if (entryR > 255) {
                if (bestEntry == -1) {
                    bestEntry = entryIdx;
                }
            } else {
                int diff = (entryR - colorRed) * (entryR - colorRed) + (entryG - colorGreen) * (entryG - colorGreen) + (entryB - colorBlue) * (entryB - colorBlue);
                // Only a strictly smaller distance replaces the best, so ties keep the earlier
                // entry; e.g. entry (250,0,0) against pure red scores 25.
                if (diff < bestVal) {
                    bestVal = diff;
                    bestEntry = entryIdx;
                }
            }
        }
        cachedGlyph = bestEntry;
    }

    /**
     * If a device font is set, returns its height. Otherwise calculates from glyph (height + 2).
     */
    final int getLineHeight() {
        if (font != null) {
            return font.getHeight();
        }
        // Cell height is in the low half of the font's first word; 2 pixels are added.
        return ((short) ((engine.resourceTable[fontIndex] & 0xFFFF) >> 0)) + 2;
    }

    /**
     * Renders characters only, no background fill or shadow.
     */
    final void drawGlyphs(int arrayRef, int entryRef, String text, int start, int length, int x, int y) {
        int cellW = (short) ((engine.resourceTable[arrayRef] & 0xFFFF0000) >> 16);
        int cellH = (short) ((engine.resourceTable[arrayRef] & 0xFFFF) >> 0);
        int sdDesc = (short) ((engine.resourceTable[arrayRef + 1] & 0xFFFF0000) >> 16);
        // A nonzero flag at arrayRef+1 folds the text to upper case before lookup.
        boolean uppercase = sdDesc != 0;
        int inner = (short) ((engine.resourceTable[entryRef + 1] & 0xFFFF) >> 0);
        int baseX = (short) ((engine.resourceTable[inner] & 0xFFFF0000) >> 16);
        int baseY = (short) ((engine.resourceTable[inner] & 0xFFFF) >> 0) - (short) ((engine.resourceTable[inner + 3] & 0xFFFF0000) >> 16);
        int strIdx = (short) ((engine.resourceTable[inner + 2] & 0xFFFF0000) >> 16);
        int imageIndex = (short) ((engine.resourceTable[strIdx] & 0xFFFF0000) >> 16);
        int end = start + length;
        int writePos = start;
        // Glyphs are drawn one pixel below y.
        y++;
        while (writePos < end) {
            char chr = text.charAt(writePos);
            if (uppercase) {
                chr = Character.toUpperCase(chr);
            }
            // Characters above 127 draw nothing but still advance the pen.
            if (chr >= 0 && chr <= 127) {
                // Glyph sheet is a 16-column grid; offset the image so the glyph lands in the clip cell
                int imageX = x - (chr & 15) * cellW + baseX;
                // e.g. 'A' (65) is column 1, row 4, so the sheet is shifted left one cell and up
                // four.
                int imageY = y - (chr >> 4) * cellH + baseY;
                engine.drawImageClipped(imageIndex, imageX, imageY, x, y, cellW, cellH, false);
            }
            writePos++;
            // The pen advances cellW + 1 per character, the same width measureWidth counts.
            x += cellW + 1;
        }
    }

    /**
     * For dedicated fonts, defers to standard substringWidth.
     * Otherwise sums (width + 1) per character.
     */
    final int measureWidth(String text, int start, int length) {
        if (font != null) {
            return font.substringWidth(text, start, length);
        }
        // Every character counts as cell width + 1; e.g. 5 characters of width 6 give 35.
        return (((short) ((engine.resourceTable[fontIndex] & 0xFFFF0000) >> 16)) + 1) * length;
    }

    /**
     * Applies horizontal (bit 0 center, bit 1 right) and vertical (bit 2 center, bit 3 bottom) alignment,
     * handles shadow, then renders.
     */
    final void drawString(String text, int start, int length, int x, int y, int anchor) {
        int textWidth = measureWidth(text, start, length);
        int lineHeight = getLineHeight();
        // When both bits of a pair are set, the lower bit wins.
        if ((anchor & 1) != 0) {
            x -= textWidth >> 1;
        } else if ((anchor & 2) != 0) {
            x -= textWidth;
        }
        if ((anchor & 4) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & 8) != 0) {
            y -= lineHeight;
        }
        engine.markDirty(x, y, textWidth, lineHeight);
        if (font != null) {
            AppCore.graphics.setFont(font);
            AppCore.graphics.setClip(engine.clipX, engine.clipY, engine.clipWidth, engine.clipHeight);
            if (shadow) {
                AppCore.graphics.setColor(shadowColor);
                // Anchor 20 is TOP|LEFT, because x and y were already aligned above.
                AppCore.graphics.drawSubstring(text, start, length, x + 1, y + 1, 20);
            }
            AppCore.graphics.setColor(colorRed, colorGreen, colorBlue);
            AppCore.graphics.drawSubstring(text, start, length, x, y, 20);
            return;
        }
        // Dirty tracking is paused during the glyph draws, since the whole string box was marked
        // above, and restored afterwards.
        boolean savedInProfile = engine.trackDirty;
        engine.trackDirty = false;
        int glyphRef = fontIndex;
        int styleRef = cachedGlyph;
        drawGlyphs(glyphRef, styleRef, text, start, length, x, y);
        engine.trackDirty = savedInProfile;
    }

    TextRenderer(AppCore appCore, Marker marker) {
        this(appCore);
    }
}
