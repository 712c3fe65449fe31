/*
 * Boots the MIDlet in a headless MicroEmulator with an in-memory record store and a 240 by 340
 * device, then drives it by calling the canvas and command handlers directly. The tests run in
 * name order and build on each other: test1 names the player, test2 plays two levels, and test3
 * pauses, resumes and exits.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet as the phone starts it, in this JVM, on an empty in-memory record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XConnectionTest {

    static XConnection midlet;

    @BeforeClass
    public static void startPhone() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "340", "XConnection"});
        // Startup runs on other threads, so the test waits for the bridge to report the MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof XConnection);
        midlet = (XConnection) MIDletBridge.getCurrentMIDlet();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails after 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static Object current() { return Display.getDisplay(midlet).getCurrent(); }

    /**
     * Calls keyPressed directly; the bit is read by the next tick, not at once.
     */
    static void press(int keyCode) { XConnection.gameCanvas.keyPressed(keyCode); }

    static String savedName() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Only the leading name is read from the record.
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(record)).readUTF();
    }

    @Test
    public void test1_newGameAsksForTheNameAndTheNextStartFindsIt() throws Exception {
        waitFor(() -> current() instanceof Form);
        Form form = (Form) current();
        TextField field = (TextField) form.get(0);
        assertEquals("费蒙德", field.getString());

        field.setString("");
        // An empty name keeps the form up and creates no store; listRecordStores returns null when
        // none exist.
        midlet.commandAction(midlet.okCommand, form);
        assertSame(form, current());
        assertNull(RecordStore.listRecordStores());

        field.setString("阿明");
        midlet.commandAction(midlet.okCommand, form);
        waitFor(() -> current() == XConnection.gameCanvas && XConnection.gameCanvas.isShown());
        assertEquals("阿明", savedName());
    }

    @Test
    public void test2_levelEndShowsTheRatingAndTheRightSoftKeyMovesOn() throws Exception {
        Game game = XConnection.gameCanvas;
        // Taken from the device's mapping, so getGameAction turns it back into FIRE.
        int fire = game.getKeyCode(Canvas.FIRE);

        press(fire);
        waitFor(() -> game.popupCount == 1);
        assertFalse(game.mainVisible);
        assertTrue(game.popups[0] instanceof AchievementPopup);
        RecordingGraphics full = new RecordingGraphics();
        // paint is called directly; with the main screen hidden, the level line is left out.
        game.paint(full);
        assertFalse(full.calls.contains("drawString 第 1 关"));
        assertTrue(full.calls.contains("fillRect 40 95 160 150"));
        assertTrue(full.calls.contains("drawString 达成!"));
        assertTrue(full.calls.contains("drawString 100/100"));
        assertTrue(full.calls.contains("drawString 绝佳"));

        press(-6);   // not the right soft key: the popup stays, the game goes on
        Thread.sleep(200);
        assertEquals(1, game.popupCount);
        assertNotNull(XConnection.gameCanvas);

        // The right soft key closes the popup, leaving rating 1 stored for level 0 and level 1
        // current.
        press(-7);
        waitFor(() -> game.popupCount == 0);
        assertTrue(game.mainVisible);
        assertEquals(1, Game.levelRatings[0]);
        assertEquals(1, Game.currentLevel);
        Game.currentLevel = 5;
        // A new Game rereads the save over the changed level, and also makes a fresh hero with 100
        // HP.
        new Game(midlet);   // the next start reads what was saved
        assertEquals("阿明", Game.playerName);
        assertEquals(1, Game.currentLevel);
        assertEquals(1, Game.levelRatings[0]);

        // low HP: a lower rating, another panel and the plain star word
        Actor.hero.hp = 10;
        // HP 10 of 100 rates 3 - 20 / 100 = 3.
        press(fire);
        waitFor(() -> game.popupCount == 1);
        RecordingGraphics low = new RecordingGraphics();
        game.paint(low);
        assertTrue(low.calls.contains("drawString 10/100"));
        assertTrue(low.calls.contains("drawString 一般"));
        assertTrue(low.calls.contains("setColor cc6666"));
        press(-7);
        waitFor(() -> game.popupCount == 0);
        assertEquals(3, Game.levelRatings[1]);
        assertEquals(2, Game.currentLevel);
    }

    @Test
    public void test3_hiddenCanvasPausesAndTheLeftSoftKeyExits() throws Exception {
        Game game = XConnection.gameCanvas;
        // The test expects cgpau to stop the loop, so the fire press stays unread in keys.
        midlet.cgpau();
        Thread.sleep(100);   // the tick under way ends
        press(game.getKeyCode(Canvas.FIRE));
        Thread.sleep(200);
        assertEquals(0, game.popupCount);

        // The restarted loop reads the fire bit still waiting, so the popup opens with no new
        // press.
        game.showNotify();
        waitFor(() -> game.popupCount == 1);
        press(-7);
        waitFor(() -> game.popupCount == 0);

        // The left soft key exits, which leaves no game canvas.
        press(-6);
        waitFor(() -> XConnection.gameCanvas == null);
    }
}
