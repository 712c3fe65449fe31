/*
 * Shows the result screen for a finished level as a floating popup, drawing labels and values over
 * the shared popup sprite. The constructor stores the rating index, the completion flag, the star
 * value and an optional callback. Each paint picks a sprite action from the rating index. When key
 * code 64 is pressed while selected, the rating is written into Game.levelRatings for the current
 * level, the popup closes and the callback is notified.
 */
import javax.microedition.lcdui.Graphics;

/*
 * 关卡评价界面 （浮空界面）
 */
public final class AchievementPopup extends Popup {

    /// <field /> 评价等级 (决定显示的动作)
    private final int achievementIndex;
    /// <field /> 关闭时的回调
    private final Actor onDone;
    /// <field /> 关卡是否清除
    private final boolean achieved;
    /// <field /> 星级 (0 为一般)
    private final int star;

    /**
     * 构造函数
     */
    public AchievementPopup(Game game, String title, int x, int y, int width, int height, int index, Actor onDone, boolean achieved, int star) {

        // The base constructor loads sprite 11 and creates the animator that paint uses, so it
        // must run before any paint.
        super(game, title, x, y, width, height);

        achievementIndex = index;
        this.onDone = onDone;
        this.achieved = achieved;
        this.star = star;
    }

    /**
     * 命令消息
     */
    public final void onSelect() {

        // Only key code 64 reacts; on any other key the popup stays open and nothing is recorded.
        if (Game.isKeyPressed(64)) {

            /// 请求重绘
            Game.requestRepaint();

            /// 记录当前关卡的评价
            Game.levelRatings[Game.currentLevel] = (short)achievementIndex;

            /// 关闭窗口
            closeDialog();

            // The callback runs after closeDialog, so the popup or main view underneath is already
            // visible when it reacts; with a null callback nothing is notified.
            if (onDone != null) {

                /// 通知回调
                onDone.onAnimEnd();
            }
            return;
        }
    }

    public final void paint(Graphics g) {

        // The caller's color is saved here and restored at the end, so painting leaves the
        // Graphics color unchanged.
        int buffer = g.getColor();
        g.setColor(0);

        /// 设置Sprite
        animator.setAction(13 + achievementIndex - 1, false);
        // The action set just above is 12 + achievementIndex, e.g. index 1 selects action 13; each
        // paint advances one frame before drawing at the popup origin.
        animator.updateFrame();
        animator.draw(g, x, y, false, false);
        g.setColor(16776960);
        Game.drawString(g, "评价", x + 68, y + 14, 0);
        Game.drawString(g, "关卡清除", x + 12, y + 35, 0);
        Game.drawString(g, "最高连击", x + 10, y + 52, 0);
        Game.drawString(g, "剩余血量", x + 10, y + 69, 0);
        Game.drawString(g, "操作得分", x + 10, y + 69 + 17, 0);
        Game.drawString(g, "星级", x + 10, y + 95 + 17, 0);

        g.setColor(0);
        String clearedText = "未达成!";
        if(achieved) clearedText = "达成!";
        Game.drawString(g, clearedText, x + 95, y + 36, 0);
        Game.drawString(g, Game.maxCombo, x + 95, y + 54, 0);
        Game.drawString(g, "" + Actor.hero.hp + "/" + Actor.hero.maxHp, x + 95, y + 72, 0);
        // A star value of 0 shows 一般 and any other value, negative included, shows 绝佳.
        String starText = "绝佳";
        if(star == 0) starText = "一般";
        Game.drawString(g, starText, x + 95, y + 72 + 18, 0);

        // The button's y comes from the current action's frame height, so it follows the sprite
        // chosen above.
        super.drawRightButtonAtTop(g);
        g.setColor(buffer);
    }
}
