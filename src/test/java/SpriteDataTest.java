/*
 * Writes a small sprite pack in the byte layout SpriteData.load reads, once with its value tables
 * as bytes and once as shorts, and checks that both load the same tables, offsets, timing and
 * drawing. Drawing goes to RecordingGraphics through an Actor built without init, so no sprite
 * table or image file is needed.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** SpriteData on a small pack written here in the format load reads, played through Actor. */
public class SpriteDataTest {

    /**
     * Static stream the write helpers share; each pack replaces it before writing.
     */
    static DataOutputStream out;

    static void value(int type, int v) throws Exception {
        // Type 0 writes a byte and any other type a short, so one pack covers both widths.
        if (type == 0) out.writeByte(v); else out.writeShort(v);
    }

    static void shape(int op, int id, int vx, int vy, int w, int h, int color, int fill) throws Exception {
        out.writeByte(0); out.writeShort(op); out.writeShort(id); out.writeShort(vx);
        // The color is shifted 4 bits over the fill flag and split into high and low shorts:
        // 0xFF0000 with fill 1 gives 0xFF00001, written as 0xFF0 then 0x0001.
        int v = color << 4 | fill;
        out.writeShort(vy); out.writeShort(w); out.writeShort(h); out.writeShort(v >> 16); out.writeShort(v & 0xFFFF);
    }

    /** Two sequences (0: a frame image with offsets; 1: every shape op), two actions. */
    static SpriteData pack(int t) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeByte(t); out.writeShort(1); out.writeByte(t); out.writeShort(2); out.writeByte(1);
        out.writeByte(t); out.writeShort(2); out.writeByte(t); out.writeByte(2);
        out.writeShort(3); out.writeShort(1); out.writeShort(1); out.writeShort(1);
        out.writeShort(7); out.writeShort(9);
        for (int v : new int[] {1, 2, 3, 10, 20}) value(t, v);
        out.writeByte(0x11);
        for (int v = 1; v <= 8; v++) value(t, v);
        out.writeShort(1); out.writeByte(0); out.writeShort(0); out.writeShort(5); out.writeShort(6);
        out.writeByte(0); out.writeShort(6);
        // At origin 100, 100 this shape is filled at 110, 120, and the next one, with fill 0, is
        // outlined, as SHAPES expects.
        shape(-1, 0, 10, 20, 30, 40, 0xFF0000, 1);
        shape(-1, 1, 0, 0, 5, 5, 0x00FF00, 0);
        // This op leaves only its setColor ff in SHAPES.
        shape(-2, 0, 1, 2, 3, 4, 0x0000FF, 0);
        shape(-3, 0, 0, 0, 10, 10, 0x123456, 0);
        shape(-4, 0, 0, 0, 8, 8, 0xABCDEF, 1);
        // An x of 300 puts this shape past the right edge, so SHAPES lists nothing for it.
        shape(-1, 2, 300, 0, 5, 5, 0xFFFFFF, 1);
        out.writeShort(2); value(t, 0); out.writeByte(2); value(t, 1); out.writeByte(1);
        out.writeByte(0x31); for (int v : new int[] {40, 50, 0, 0}) value(t, v);
        out.writeShort(1); value(t, 0); out.writeByte(1); out.writeByte(0);
        SpriteData data = new SpriteData();
        data.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return data;
    }

    static Actor actor(SpriteData data) {
        Actor actor = new Actor();
        actor.data = data;
        // These are the same ids the pack's index table holds; setting data and frames directly
        // skips init and Game.sprites.
        actor.frames = new short[] {7, 9};
        return actor;
    }

    static String drawn(SpriteData data, int x, int seq, boolean flipX) {
        RecordingGraphics g = new RecordingGraphics();
        data.draw(g, actor(data), x, 100, seq, flipX, false);
        return String.join(", ", g.calls);
    }

    /**
     * The frame image is clipped to a 10 by 20 area and drawn, then the clip goes back to the full
     * 240 by 340 screen.
     */
    static final String IMAGE = "setClip 105 106 10 20, drawImage 103 103, setClip 0 0 240 340";
    static final String SHAPES = "setColor ff0000, fillRect 110 120 30 40, setColor ff00, drawRect 100 100 5 5, "
            + "setColor ff, setColor 123456, drawLine 100 100 110 110, setColor abcdef, fillArc 100 100 8 8";

    @Test
    public void loadReadsEveryTableInByteAndShortTypes() throws Exception {
        // Byte and short packs must give identical results.
        for (int t = 0; t <= 1; t++) {
            SpriteData data = pack(t);
            assertArrayEquals(new int[] {7, 9}, data.indices);
            assertEquals("[3, 40, 50, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(data.frameParams));
            assertEquals(1, data.getFrameId(0, 1));
            assertEquals(2, data.getOffsetX(0, 1, false));
            assertEquals(8, data.getOffsetY(0, 3, false));
            assertEquals(IMAGE, drawn(data, 100, 0, false));
            assertEquals(SHAPES, drawn(data, 100, 1, false));
        }
    }

    @Test
    public void byteShapeOpsAndShortFrameIdsKeepTheirValues() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeByte(0); out.writeShort(0); out.writeByte(0); out.writeShort(1); out.writeByte(0);
        out.writeByte(1); out.writeShort(1); out.writeByte(0); out.writeByte(0);
        out.writeShort(1); out.writeShort(0); out.writeShort(0); out.writeShort(0);
        out.write(new byte[] {0, 0, 1, 0, -1, 0, 10, 20, 30, 40, 0, 0x71});
        out.writeShort(1); out.writeShort(300); out.write(new byte[] {1, 0});
        SpriteData data = new SpriteData();
        data.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // 300 is beyond one byte, so this shows the id was read as a short.
        assertEquals(300, data.getFrameId(0, 0));
        // setColor 7 with a fillRect follows from the color << 4 | fill packing, as in shape, of
        // 0x71.
        assertEquals("setColor 7, fillRect 110 120 30 40", drawn(data, 100, 0, false));
    }

    @Test
    public void advanceWaitsTheDurationThenLoopsOrHolds() throws Exception {
        SpriteData data = pack(0);
        for (boolean loop : new boolean[] {true, false}) {
            // Same layout as Actor's state: sequence id, action, frame, timer.
            int[] sprite = {0, 0, 0, 0};
            // The first call only counts time; the second moves to frame 1, whose sequence is 1.
            assertFalse(data.advance(sprite, loop));
            assertEquals(0, sprite[2]);
            assertFalse(data.advance(sprite, loop));
            assertArrayEquals(new int[] {1, 0, 1, 0}, sprite);
            // The third call reports the action's end: looping resets to frame 0, holding keeps
            // frame 1.
            assertTrue(data.advance(sprite, loop));
            assertArrayEquals(loop ? new int[] {0, 0, 0, 0} : new int[] {1, 0, 1, 0}, sprite);
        }
    }

    @Test
    public void drawFlipsTheFrameImageAndSkipsWhatIsOffScreen() throws Exception {
        SpriteData data = pack(1);
        // Mirroring switches to drawRegion with transform 2, the MIDP mirror transform, and moves
        // x to 85.
        assertEquals("drawRegion 2 3 10 20 2 85 106", drawn(data, 100, 0, true));
        // Off-screen frames and shapes produce no call at all, not even a clip.
        assertEquals("", drawn(data, 300, 0, false));
        assertEquals("", drawn(data, 300, 1, false));
    }

    @Test
    public void offsetsFlipAroundTheOrigin() throws Exception {
        SpriteData data = pack(0);
        assertEquals(-3, data.getOffsetX(0, 0, true));
        assertEquals(2, data.getOffsetX(0, 1, true));
        assertEquals(-1, data.getOffsetX(0, 2, true));
        assertEquals(-7, data.getOffsetY(0, 0, true));
        assertEquals(-5, data.getOffsetY(0, 2, true));
    }

    @Test
    public void actorPlaysAnActionAndARepeatGoesOn() throws Exception {
        Actor actor = actor(pack(0));
        actor.setAction(0, false);
        actor.updateFrame();
        actor.updateFrame();
        // Repeating action 0 keeps frame 1, so sequence 1's shapes are drawn.
        actor.setAction(0, false);
        RecordingGraphics g = new RecordingGraphics();
        actor.draw(g, 100, 100, false, false);
        assertEquals(SHAPES, String.join(", ", g.calls));

        // A different action resets to its first frame, which draws sequence 0's image.
        actor.setAction(1, true);
        assertEquals(1, actor.getAction());
        g.calls.clear();
        actor.draw(g, 100, 100, false, false);
        assertEquals(IMAGE, String.join(", ", g.calls));
    }
}
