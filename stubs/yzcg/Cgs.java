/*
 * 替身 (stand-in): 发行商平台 SDK "shadow" 的入口, 真 SDK 不可得。
 * 不显示任何画面, 直接交给游戏的 onGS()。
 */
package yzcg;

import javax.microedition.midlet.MIDlet;

public final class Cgs {

    /**
     * 启动平台, 随即开始游戏
     */
    public static void cg(MIDlet midlet, CL listener, int id, String name, boolean flag) {

        listener.onGS();
    }
}
