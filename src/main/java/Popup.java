/*
 * Base class for floating dialogs, which the game keeps in a stack of popups. The constructor
 * stores the bounds, loads sprite 11, creates an animator and requests a repaint. Width and height
 * for button placement come from the animator's current action through the sprite's frameParams,
 * not from the stored fields. Each button helper sets color 0 before drawing and restores the
 * caller's color afterward. closeDialog pops this dialog and reveals the next one down, or the
 * main view when none remain.
 */
import javax.microedition.lcdui.Graphics;

/*
 * 浮空界面基类
 */
public class Popup {

    /// <field /> (X, Y)
    public short x, y;
    /// <field /> 宽, 高
    public short width, height;
    /// <field /> 游戏引用
    public Game game;
    /// <field /> 是否显示
    public boolean visible = true;
    /// <field /> 标签
    public short tag;
    /// <field /> 光标
    public short cursor;
    /// <field /> Sprite
    public Actor animator;

    /**
     * 构造函数
     */
    public Popup(Game game, String title, int x, int y, int width, int height) {

        /// 方位
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
        this.game = game;

        //// 加载精灵资源(11)
        ensureSprite();

        /// 请求重绘
        Game.requestRepaint();
    }

    /**
     * Sprite 11 is loaded on every call, but the animator is created and initialised only once.
     */
    private void ensureSprite() {

        Game.loadSprite(11);
        if (animator == null) {

            animator = new Actor();
            animator.init(0, 11, 0);
        }
    }

    public final int getWidth() {

        // frameParams holds 5 bytes per row, and the current action is used as the row; byte 1 is
        // masked with 0xFF so it reads 0..255. For example, action 13 reads frameParams[66].
        return animator.data.frameParams[animator.getAction() * 5 + 1] & 0xFF;
    }

    public final int getHeight() {

        // Byte 2 of the same 5-byte row, read the same way, gives the height.
        return animator.data.frameParams[animator.getAction() * 5 + 2] & 0xFF;
    }

    // <editor-fold defaultstate="collapsed" desc=" 工具栏按钮 ">

    /**
     * 工具栏按钮 (左)「最下」
     */
    public final void drawLeftButtonAtBottom(Graphics g) {

        // The button row sits at the popup top plus the frame height, minus Game.buttonOffsetY and
        // 2 more pixels.
        drawLeftButton(g, y + getHeight() - Game.buttonOffsetY - 2);
    }

    /**
     * 工具栏按钮 (右)「最下」
     */
    public final void drawRightButtonAtBottom(Graphics g) {

        drawRightButton(g, y + getHeight() - Game.buttonOffsetY - 2);
    }

    /**
     * 工具栏按钮 (右)「最下」
     */
    public final void drawRightButtonAtTop(Graphics g) {

        drawRightButtonMid(g, y + getHeight() - Game.buttonOffsetY - 2);
    }

    /**
     * 工具栏按钮 (右)「最下」
     */
    public final void drawLeftButtonAtTop(Graphics g) {

        drawRightButtonLow(g, y + getHeight() - Game.buttonOffsetY - 2);
    }


    /**
     * 工具栏按钮 (左)
     */
    public final void drawLeftButton(Graphics g, int yy) {

        int colorCash = g.getColor();
        g.setColor(0);
        // The button image is Game.getImage(52). The left variant places it at a fixed 8 pixels
        // from the popup's left edge.
        Game.drawButton(g, 1, Game.getImage(52), x + 8, yy, 0, 20, 17, 12);
        g.setColor(colorCash);
    }

    /**
     * 工具栏按钮 (右)
     */
    public final void drawRightButton(Graphics g, int yy) {

        int colorCash = g.getColor();
        g.setColor(0);
        // The right edge is x plus the frame width, less 3 and twice Game.buttonOffsetX. With
        // width 200, offset 10 and x 20, the button is drawn at 197.
        Game.drawButton(g, 0, Game.getImage(52), x + getWidth() - 3 - Game.buttonOffsetX * 2, yy, 0, 20, 17, 12);
        g.setColor(colorCash);
    }

    /**
     * 工具栏按钮 (右)
     */
    public final void drawRightButtonMid(Graphics g, int yy) {

        int colorCash = g.getColor();
        g.setColor(0);
        Game.drawButton(g, 0, Game.getImage(52), x + getWidth() - 3 - Game.buttonOffsetX * 2, yy, 0, 20, 17, 12);
        g.setColor(colorCash);
    }

    /**
     * 工具栏按钮 (右)
     */
    public final void drawRightButtonLow(Graphics g, int yy) {

        int colorCash = g.getColor();
        g.setColor(0);
        Game.drawButton(g, 0, Game.getImage(52), x + getWidth() - 3 - Game.buttonOffsetX * 2, yy, 0, 20, 17, 12);
        g.setColor(colorCash);
    }

    // </editor-fold>
       
    /**
     * 可见时绘制浮空画面, 之后恢复全屏裁剪区
     */
    public final void paintIfVisible(Graphics g) {

        if (visible) {

            paint(g);
        }
        // The clip is reset even when the popup is hidden, so later drawing is never limited by a
        // clip that paint or sprite drawing left behind.
        g.setClip(0, 0, 240, 340);
    }

    /**
     * 绘制
     */
    public void paint(Graphics g) {

    }

    /**
     * 命令消息
     */
    public void onSelect() {

    }

    /**
     * 移除并显示上一级浮空界面
     */
    public final void closeDialog() {

        /// 从浮空栈中移除
        game.removePopup(this);
        // After removal, popupCount counts the remaining dialogs, so popups[popupCount - 1] is the
        // new top; with none left, the main view is shown instead.
        if (game.popupCount > 0) {

            game.popups[game.popupCount - 1].visible = true;
        } else {

            game.mainVisible = true;
        }

        /// 请求重绘
        Game.requestRepaint();
    }

    /**
     * 消息回调
     */
    public void onMessage(String message, short context) {

    }

    /**
     * 工具栏按钮 (屏幕底部, 左)
     */
    public final void drawBottomLeftButton(Graphics g) {

        // Uses the fixed screen row 264 rather than the popup's position, so these buttons stay at
        // the screen bottom wherever the popup is.
        Popup.drawLeftBarButton(g, 264 - Game.buttonOffsetY - 2);
    }

    /**
     * 工具栏按钮 (屏幕底部, 右)
     */
    public final void drawBottomRightButton(Graphics g) {

        Popup.drawRightBarButton(g, 264 - Game.buttonOffsetY - 2);
    }

    /**
     * 工具栏按钮 (左)
     */
    public static void drawLeftBarButton(Graphics g, int yy) {

        int colorCash = g.getColor();
        g.setColor(0);
        // The static left bar button uses a fixed x of 40, independent of any popup.
        Game.drawButton(g, 1, Game.getImage(52), 40, yy, 0, 20, 17, 12);
        g.setColor(colorCash);
    }

    /**
     * 工具栏按钮 (右)
     */
    public static void drawRightBarButton(Graphics g, int yy) {

        int colorCash = g.getColor();
        g.setColor(0);
        // The static right bar button's x is 205 minus twice Game.buttonOffsetX.
        Game.drawButton(g, 0, Game.getImage(52), 205 - Game.buttonOffsetX * 2, yy, 0, 20, 17, 12);
        g.setColor(colorCash);
    }
}
