import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with an optional drop shadow.
 */
final class ActorList {
    /**
     * Font.
     */
    Font    font;

    /**
     * Red component.
     */
    int     red;

    /**
     * Green component.
     */
    int     green;

    /**
     * Blue component.
     */
    int     blue;

    /**
     * Draws a drop shadow?
     */
    boolean outlined;

    /**
     * Shadow color.
     */
    int     shadowColor;

    /**
     * Owning canvas.
     */
    private final GameCanvas outer;

    /**
     * Creates the text renderer.
     *
     * @param newOuter the owning canvas, a <code>GameCanvas</code> instance
     */
    ActorList(GameCanvas newOuter) {
        // init reference
        outer = newOuter;
    }

    /**
     * Resets the list.
     */
    final void reset() {
        font        = null;
        red         = 0;
        green       = 0;
        blue        = 0;
        outlined    = false;
        shadowColor = 0;
    }

    /**
     * Clears the text font.
     */
    final void releaseFont() {
        // Unlike reset, this keeps the color and shadow settings.
        font = null;
    }

    /**
     * Sets the text color.
     *
     * @param color the color
     */
    final void setColor(int color) {
         // Splits a 0xRRGGBB value and drops any higher bits; for example 0x336699 gives red 51,
         // green 102, blue 153.
         red =  color >> 16 & 255;
       green =  color >>  8 & 255;
        blue =  color >>  0 & 255;
    }

    /**
     * Returns the font height.
     *
     * @return the font height, or <code>-1</code> if the text font is not set
     */
    final int getFontHeight() {
        if (font != null) {
            return font.getHeight();
        } else {
            return -1;
        }
    }

    /**
     * Returns the text width.
     *
     * @param  text   the string
     * @param  offset the start offset of the substring
     * @param  length the length of the substring
     *
     * @return the text width, or <code>-1</code> if the text font is not set
     */
    final int getTextWidth(String text, int offset, int length) {
        if (font != null) {
            return font.substringWidth(text, offset, length);
        } else {
            return -1;
        }
    }

    /**
     * Renders text.
     *
     * @param text   the string
     * @param offset the start offset of the substring
     * @param length the length of the substring
     * @param renderX the global x position
     * @param renderY the global y position
     * @param anchor the anchor flags: 1 horizontal center, 2 right, 4 vertical center, 8 bottom
     */
    final void drawText(String text, int offset, int length, int renderX, int renderY, int anchor) {
        // Without a font both are -1; the update rectangle is still adjusted, but nothing is
        // drawn.
        int width  = getTextWidth(text, offset, length);
        int height = getFontHeight();

        // Horizontal centering wins over right alignment when both bits are set; width 40 centered
        // at x 100 starts at 80.
        if ((anchor & 1) != 0) {
            renderX -= width >> 1;
        } else if ((anchor & 2) != 0) {
            renderX -= width;
        }

        // Vertical centering likewise wins over bottom alignment.
        if ((anchor & 4) != 0) {
            renderY -= height >> 1;
        } else if ((anchor & 8) != 0) {
            renderY -= height;
        }

        // adjust update rectangle
        outer.updateRect(renderX, renderY, width, height);

        // The static Graphics is shared, so font, clip and color are set on every call rather than
        // assumed.
        if (font != null) {
            // set font
            GameCanvas.graphics.setFont(font);

            // set clip
            GameCanvas.graphics.setClip(outer.clipX, outer.clipY, outer.clipWidth, outer.clipHeight);

            // The shadow goes first, one pixel down and right, so the main text covers all but its
            // edge.
            if (outlined) {
                // set color
                GameCanvas.graphics.setColor(shadowColor);

                GameCanvas.graphics.drawSubstring(text, offset, length, renderX + 1,  renderY + 1, Graphics.LEFT | Graphics.TOP);
            }

            // set color
            GameCanvas.graphics.setColor(red, green, blue);

            // Anchoring was already applied to the position, so the text is always drawn from its
            // top-left corner.
            GameCanvas.graphics.drawSubstring(text, offset, length, renderX,  renderY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
