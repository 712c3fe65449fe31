/*
 * 替身 (stand-in): 发行商平台 SDK "shadow" 的回调接口, 真 SDK 不可得, 仅含游戏实现的方法。
 */
package yzcg;

import javax.microedition.midlet.MIDletStateChangeException;

public interface CL {

    /** 平台销毁 */
    void cgdes(boolean unconditional) throws MIDletStateChangeException;

    /** 平台暂停 */
    void cgpau();

    /** 平台启动应用 */
    void cgappstart() throws MIDletStateChangeException;

    /** 平台创建内容 */
    void cgconstart();

    /** 开始游戏 */
    void onGS();

    /** 退出 */
    void onEx();
}
