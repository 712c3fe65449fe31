/*
 * Runs the game screen. showNotify starts a thread that ticks every 50 ms for as long as it is the
 * one stored in the static loop field, and suspend stops it by clearing that field. Key presses
 * arrive as bits in keys under the canvas lock, and each tick moves them to pressed. A tick hands
 * control to the top popup if there is one; otherwise the left soft key exits, and fire ends the
 * level with a rating popup whose callback advances, saves and restarts. Record 1 of store "save"
 * holds the name, a byte level and ten short ratings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * 游戏画布: 主循环, 按键, 浮空界面栈, 存档与资源
 */
public final class Game extends Canvas implements Runnable {

    /// <field /> 图片表
    public static Image[] images = new Image[64];
    /// <field /> 精灵数据表
    public static SpriteData[] sprites = new SpriteData[16];
    /// <field /> 按钮偏移 (按钮格的宽, 高)
    public static int buttonOffsetX = 17, buttonOffsetY = 12;
    /// <field /> 玩家名字
    public static String playerName;
    /// <field /> 当前关卡
    public static int currentLevel;
    /// <field /> 各关评价
    public static short[] levelRatings;
    /// <field /> 最高连击
    public static String maxCombo = "0";
    /// <field /> 减攻百分比
    public static int damageReduction;
    /// <field /> 攻击减半状态
    public static boolean halfDamage;
    /// <field /> 存档名
    private static final String SAVE = "save";
    /// <field /> 上一帧以来按下的键, 本帧的键 (位)
    private static int keys, pressed;
    /// <field /> 主循环线程
    private static Thread loop;
    /// <field /> MIDlet
    private final XConnection midlet;
    /// <field /> 浮空界面栈
    public Popup[] popups = new Popup[4];
    /// <field /> 浮空界面数
    public int popupCount;
    /// <field /> 是否显示主画面
    public boolean mainVisible = true;

    /**
     * 构造函数: 读取存档并开始关卡
     */
    public Game(XConnection midlet) {

        this.midlet = midlet;
        setFullScreenMode(true);
        // Resetting first means a missing or unreadable record leaves level 0 and zero ratings; a
        // record cut short keeps the fields read before the failure.
        resetSave();
        playerName = "";
        try {

            RecordStore store = RecordStore.openRecordStore(SAVE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The record is already copied into memory, so the store can close before parsing.
            store.closeRecordStore();
            playerName = in.readUTF();
            currentLevel = in.readByte();
            for (int i = 0; i < levelRatings.length; i++) levelRatings[i] = in.readShort();
        } catch (Exception e) {

            /// 没有存档
        }
        startLevel();
    }

    /**
     * 主循环: 没有名字时先打开命名界面
     */
    public void run() {

        // No name yet: hand over to screen 1 with a callback that restarts the level without
        // advancing, and end this thread without looping.
        if (playerName.length() == 0) {

            midlet.switchScreen(1, levelCallback(false));
            return;
        }
        while (loop == Thread.currentThread()) {

            synchronized (this) {

                // Swapping under the same lock keyPressed uses means each press lands in exactly
                // one tick.
                pressed = keys;
                keys = 0;
            }
            if (popupCount > 0) {

                popups[popupCount - 1].onSelect();
            } else if (isKeyPressed(32)) {

                /// 左软键: 退出游戏
                suspend();
                midlet.exitGame();
            } else if (isKeyPressed(16)) {

                /// 确定键: 关卡结束, 按主角血量评价
                int index = 3 - Actor.hero.hp * 2 / Actor.hero.maxHp;
                addPopup(new AchievementPopup(this, "评价", 40, 95, 160, 150, index, levelCallback(true), Actor.hero.hp > 0, index == 1 ? 1 : 0));
            }
            repaint();
            try {

                Thread.sleep(50);
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * 关卡回调: next 为真时先进入下一关并存档
     */
    private static Actor levelCallback(final boolean next) {

        // The callback Actor has no sprite data; it carries only its onAnimEnd override.
        return new Actor() {

            public void onAnimEnd() {

                if (next) {

                    // Stops at index 9, so the last level repeats instead of running past the
                    // ratings array.
                    if (currentLevel < levelRatings.length - 1) currentLevel++;
                    // Saved after the increment, so a restart reads the next level.
                    saveRecord();
                }
                startLevel();
            }
        };
    }

    /**
     * 开始关卡 (关卡内容不在此处, 只有主角)
     */
    private static void startLevel() {

        Actor.hero = new Actor();
        Actor.hero.hp = Actor.hero.maxHp = 100;
    }

    /**
     * 绘制主画面与浮空界面
     */
    protected void paint(Graphics g) {

        if (mainVisible) {

            g.setColor(0);
            g.fillRect(0, 0, 240, 340);
            g.setColor(16777215);
            drawString(g, "第 " + (currentLevel + 1) + " 关", 10, 10, 0);
            drawString(g, playerName, 10, 30, 0);
            drawString(g, "HP " + Actor.hero.hp + "/" + Actor.hero.maxHp, 10, 50, 0);
        }
        for (int i = 0; i < popupCount; i++) popups[i].paintIfVisible(g);
    }

    /**
     * 按键: 记为位 (64: 右软键, 32: 左软键, 16: 确定)
     */
    protected void keyPressed(int keyCode) {

        int bit = 0;
        // -7 and -6 are raw soft-key codes; any other key that is not FIRE adds no bit.
        if (keyCode == -7) bit = 64;
        else if (keyCode == -6) bit = 32;
        else if (getGameAction(keyCode) == FIRE) bit = 16;
        synchronized (this) {

            // OR keeps every distinct key pressed since the last tick.
            keys |= bit;
        }
    }

    /**
     * 本帧是否按下了键
     */
    public static boolean isKeyPressed(int mask) {

        return (pressed & mask) != 0;
    }

    /**
     * 显示: 恢复主循环
     */
    protected void showNotify() {

        // The new thread becomes the running one; an older thread, if any, leaves its loop at its
        // next check.
        loop = new Thread(this);
        loop.start();
    }

    /**
     * 隐藏: 暂停主循环
     */
    protected void hideNotify() {

        suspend();
    }

    /**
     * 暂停主循环
     */
    public static void suspend() {

        // There is no interrupt: the running tick, including its sleep, finishes before the loop
        // ends.
        loop = null;
    }

    /**
     * 请求重绘
     */
    public static void requestRepaint() {

        XConnection.gameCanvas.repaint();
    }

    /**
     * 压入浮空界面, 隐藏下面的画面
     */
    public final void addPopup(Popup popup) {

        // Only the current top is hidden; the array holds four, and a fifth push throws
        // ArrayIndexOutOfBoundsException.
        if (popupCount > 0) popups[popupCount - 1].visible = false;
        else mainVisible = false;
        popups[popupCount++] = popup;
    }

    /**
     * 移除浮空界面
     */
    public final void removePopup(Popup popup) {

        for (int i = 0; i < popupCount; i++) {

            if (popups[i] == popup) {

                // Moving later entries down keeps the stack gapless: removing index 1 of 3 copies
                // one entry.
                System.arraycopy(popups, i + 1, popups, i, popupCount - i - 1);
                // Clears the freed top slot; a popup not in the stack leaves everything unchanged.
                popups[--popupCount] = null;
                return;
            }
        }
    }

    /**
     * 新存档
     */
    public static void resetSave() {

        currentLevel = 0;
        levelRatings = new short[10];
    }

    /**
     * 写存档: 名字, 当前关卡, 各关评价
     */
    public static void saveRecord() {

        try {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerName);
            // Only the low 8 bits are kept, which is enough for levels 0 to 9.
            out.writeByte(currentLevel);
            for (int i = 0; i < levelRatings.length; i++) out.writeShort(levelRatings[i]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE, true);
            // The first record added to a new store gets id 1, which later saves overwrite.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {

            /// 存储失败: 不存档
        }
    }

    /**
     * 取图片 (首次使用时加载)
     */
    public static Image getImage(int id) {

        // The cache has 64 slots, so id must lie in 0 to 63.
        if (images[id] == null) {

            try {

                images[id] = Image.createImage("/" + id + ".png");
            } catch (Exception e) {

                // A load failure becomes an unchecked exception naming the file.
                throw new RuntimeException("/" + id + ".png");
            }
        }
        return images[id];
    }

    /**
     * 加载精灵数据 (只加载一次)
     */
    public static void loadSprite(int id) {

        if (sprites[id] != null) return;
        try {

            SpriteData data = new SpriteData();
            data.load(new DataInputStream(Game.class.getResourceAsStream("/" + id + ".spr")));
            // Stored only after a full load, so a failed load leaves the slot empty for a later
            // try.
            sprites[id] = data;
        } catch (Exception e) {

            throw new RuntimeException("/" + id + ".spr");
        }
    }

    /**
     * 绘制文字
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {

        g.drawString(text, x, y, anchor);
    }

    /**
     * 绘制按钮: 按钮图中第 type 格
     */
    public static void drawButton(Graphics g, int type, Image image, int x, int y, int sx, int sy, int w, int h) {

        // The cell's source x moves by whole widths: type 2 with w 17 starts at sx + 34.
        g.drawRegion(image, sx + type * w, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
