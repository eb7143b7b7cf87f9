/*
 * Static drawing helpers over a MIDP Graphics. Small negative constants select fixed gray-scale
 * palette colours, and any other value is used directly as a packed RGB colour. Each coloured
 * helper saves the current colour, applies the requested one and restores it afterwards, so the
 * caller's colour is left unchanged. The screen clear and clip reset both use CannonCanvas's
 * static screen size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
    public static final int COLOR_WHITE = -1;
    public static final int COLOR_BACKGROUND = -2;
    public static final int COLOR_LIGHT_GRAY = -3;
    public static final int COLOR_DARK_GRAY = -4;
    public static final int COLOR_BLACK = -5;
    public static final int COLOR_NONE = 0;

    /**
     * Maps the negative palette codes to RGB triples. COLOR_NONE (0) and any other value fall to
     * the default and are used as 0xRRGGBB, so 0 draws black.
     */
    private static void setPaletteColor(Graphics g, int color) {
        switch (color) {
            case COLOR_BACKGROUND:
                g.setColor(255, 255, 255);
                break;
            case COLOR_BLACK:
                g.setColor(0, 0, 0);
                break;
            case COLOR_DARK_GRAY:
                g.setColor(85, 85, 85);
                break;
            case COLOR_LIGHT_GRAY:
                g.setColor(170, 170, 170);
                break;
            case COLOR_WHITE:
                g.setColor(255, 255, 255);
                break;
            default:
                g.setColor(color);
                break;
        }
    }

    public static int rgb(int r, int g, int b) {
        // Packs the channels into 0xRRGGBB, for example rgb(170, 170, 170) gives 0xAAAAAA.
        // Channels are not masked, so a value above 255 spills into the next channel.
        return (r << 16) | (g << 8) | b;
    }

    public static void clearScreen(Graphics g) {
        int oldColor = g.getColor();
        setPaletteColor(g, COLOR_BACKGROUND);
        g.fillRect(0, 0, CannonCanvas.screenWidth, CannonCanvas.screenHeight);
        g.setColor(oldColor);
    }

    public static void drawImage(Graphics g, int posX, int posY, Image image) {
        g.drawImage(image, posX, posY, 0);
    }

    public static void drawClippedImage(Graphics g, Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
        g.setClip(x, y, width, height);
        // Shifting the draw origin back by the offset shows only the width-by-height window of the
        // image that starts at (offsetX, offsetY), such as one frame of a strip. The clip is then
        // reset to the full screen for later draws.
        g.drawImage(image, x - offsetX, y - offsetY, 0);
        g.setClip(0, 0, CannonCanvas.screenWidth, CannonCanvas.screenHeight);
    }

    public static void drawText(Graphics g, int posX, int posY, String text) {
        g.drawString(text, posX, posY, 0);
    }

    public static void drawColoredText(Graphics g, int posX, int posY, int textColor, int backColor, String text) {
        int oldColor = g.getColor();
        setPaletteColor(g, textColor);
        g.drawString(text, posX, posY, 0);
        g.setColor(oldColor);
    }

    public static void drawRect(Graphics g, int x, int y, int width, int height, int color) {
        int oldColor = g.getColor();
        setPaletteColor(g, color);
        // Graphics.drawRect outlines width+1 by height+1 pixels, so one is subtracted to make the
        // outline cover exactly width by height.
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(oldColor);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        int oldColor = g.getColor();
        setPaletteColor(g, color);
        g.fillRect(x, y, width, height);
        g.setColor(oldColor);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        int oldColor = g.getColor();
        setPaletteColor(g, color);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(oldColor);
    }
}
