/*
 * Stands in for a screen in tests: each drawing call appends one text line to calls, in call
 * order, so a test can join them and compare what was painted.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Graphics that writes down each call it is asked to draw, one line a call. */
class RecordingGraphics extends Graphics {

    final List<String> calls = new ArrayList<>();
    private int color;

    /**
     * Hex is lowercase without leading zeros: 0x00FF00 is logged as ff00.
     */
    public void setColor(int rgb) { color = rgb; calls.add("setColor " + Integer.toHexString(rgb)); }
    public int getColor() { return color; }
    public void setClip(int x, int y, int w, int h) { calls.add("setClip " + x + " " + y + " " + w + " " + h); }
    public void fillRect(int x, int y, int w, int h) { calls.add("fillRect " + x + " " + y + " " + w + " " + h); }
    public void drawRect(int x, int y, int w, int h) { calls.add("drawRect " + x + " " + y + " " + w + " " + h); }
    public void drawLine(int x1, int y1, int x2, int y2) { calls.add("drawLine " + x1 + " " + y1 + " " + x2 + " " + y2); }
    /**
     * Arc angles are left out of the line.
     */
    public void fillArc(int x, int y, int w, int h, int s, int a) { calls.add("fillArc " + x + " " + y + " " + w + " " + h); }
    public void drawArc(int x, int y, int w, int h, int s, int a) { calls.add("drawArc " + x + " " + y + " " + w + " " + h); }
    /**
     * Only the text is kept, not its position.
     */
    public void drawString(String s, int x, int y, int anchor) { calls.add("drawString " + s); }
    public void drawImage(Image img, int x, int y, int anchor) { calls.add("drawImage " + x + " " + y); }
    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // Everything but the image and anchor is logged, so a mirrored draw shows its transform.
        calls.add("drawRegion " + sx + " " + sy + " " + w + " " + h + " " + transform + " " + x + " " + y);
    }
}
