/*
 * Plays one sprite's animation. The Actor shares a SpriteData and keeps a four-slot state
 * (sequence id, action, frame, timer) that SpriteData.advance and draw change and read in place.
 * data must be set before setAction, updateFrame or draw. Game overrides onAnimEnd to use an Actor
 * as a callback.
 */
import javax.microedition.lcdui.Graphics;

/*
 * 精灵实例: 播放并绘制 SpriteData 的动画
 */
public class Actor {

    /// <field /> 主角
    public static Actor hero;
    /// <field /> 动画数据
    public SpriteData data;
    /// <field /> 图片表 (图片标识)
    public short[] frames;
    /// <field /> 动画状态 (序列 ID, 动作, 帧, 计时)
    private final int[] state = new int[4];
    /// <field /> 是否循环播放
    private boolean loop;
    /// <field /> 血量, 最大血量
    public int hp, maxHp;

    /**
     * 初始化: 取已加载的精灵数据与图片
     */
    public final void init(int type, int spriteId, int action) {

        // Game.loadSprite must have filled this slot first.
        data = Game.sprites[spriteId];
        frames = new short[data.indices.length];
        for (int i = 0; i < frames.length; i++) {

            frames[i] = (short) data.indices[i];
            Game.getImage(frames[i]);
        }
        // The value -1 keeps setAction below from taking its same-action shortcut, so the state is
        // fully reset.
        state[1] = -1;
        setAction(action, true);
    }

    /**
     * 当前动作
     */
    public final int getAction() {

        return state[1];
    }

    /**
     * 开始动作 (与当前动作相同时继续播放)
     */
    public final void setAction(int action, boolean loop) {

        this.loop = loop;
        // Repeating the current action only updates loop; frame and timer go on.
        if (state[1] == action) return;
        state[1] = action;
        state[2] = 0;
        state[3] = 0;
        state[0] = data.getFrameId(action, 0);
    }

    /**
     * 推进动画
     */
    public final void updateFrame() {

        data.advance(state, loop);
    }

    /**
     * 绘制当前序列
     */
    public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY) {

        data.draw(g, this, x, y, state[0], flipX, flipY);
    }

    /**
     * 动画结束回调
     */
    public void onAnimEnd() {

    }

    /**
     * 两个矩形是否相交
     */
    public static boolean inRange(int x, int y, int w, int h, int rx, int ry, int rw, int rh) {

        // Edges are strict: with x 0, w 10 and rx 10 the rectangles only touch, so 10 < 10 fails.
        return x < rx + rw && rx < x + w && y < ry + rh && ry < y + h;
    }
}
