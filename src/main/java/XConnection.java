/*
 * MIDlet that owns the game canvas and switches the display between that canvas and a name-entry
 * form. The no-argument constructor hands itself to Cgs.cg; onGS then builds a new Game through
 * cgconstart and shows it. A non-zero screen request suspends the game and opens the form.
 * Confirming a non-empty name stores it, notifies the saved callback, calls Game.resetSave and
 * Game.saveRecord, and returns to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import yzcg.CL;
import yzcg.Cgs;

/*
 * 游戏 MIDlet: 游戏画布 + 命名界面
 */
public class XConnection extends MIDlet implements CommandListener, CL {

    /// <field /> 主画布
    public static Game gameCanvas;
    /// <field /> "确定" 命令 - 命名界面
    public Command okCommand;
    /// <field /> 名字输入文本框
    private static TextField nameField;
    /// <field /> 玩家名字
    public static String playerName = "";
    /// <field /> 回调对象
    public Actor callback;
        
    /**
     * 构造函数
     */
    public XConnection(int ignored) {
        
        // This constructor builds and shows the canvas directly, without going through Cgs.
        gameCanvas = new Game(this);
        switchScreen(0, null);
    }
    
    /**
     * 切换画面
     * @param screen 画面标识 (0: 游戏画布, 其他: 命名界面) ; callback 回调对象
     */
    public final void switchScreen(int screen, Actor callback) {
        
        // Screen 0 shows the canvas. Any other value builds a fresh form, text field and command
        // on each call.
        if(screen == 0) {
            
            Display.getDisplay(this).setCurrent(gameCanvas);
            return;
        }
        
        // The game is suspended before the form replaces the canvas.
        Game.suspend();
        
        /// 保存回调对象
        this.callback = callback;
        
        /// 命名界面
        Form form = new Form("请输入名字");
        form.setCommandListener(this);
        
        /// 名字输入文本框
        nameField = new TextField("名字", "费蒙德", 6, TextField.ANY);
        
        /// "确定" 指令
        okCommand = new Command("确定", Command.SCREEN, 1);
        
        /// 组装并显示界面
        form.append(nameField);
        // The field accepts at most 6 characters and starts with a default name. commandAction
        // matches the command by identity with the okCommand created here.
        form.addCommand(okCommand);
        Display.getDisplay(this).setCurrent(form);
    }
    
    /**
     * (接口方法)
     */
    public void cgdes(boolean unconditional) throws MIDletStateChangeException {}
    
    /**
     * (接口方法)
     */
    public void cgpau() {
        
        // A platform pause is forwarded to the canvas's hideNotify.
        gameCanvas.hideNotify();
    }
    
    /**
     * (接口方法)
     */
    public void cgappstart() {}
    
    /**
     * 退出游戏
     */
    public final void exitGame() {

        // The static canvas reference is cleared before the MIDlet reports itself destroyed.
        gameCanvas = null;
        notifyDestroyed();
    }
    
    /**
     * 命令响应
     */
    public void commandAction(Command command, Displayable displayable) {
        
        //// 名字
        if(command == okCommand) {
            
            // A null or empty name returns early, keeping the form and callback in place so the
            // player can retry.
            String name = nameField.getString();
            if(name == null || name.equals("")) return;
            
            /// 释放命名界面
            nameField = null;
            okCommand = null;
            playerName = name;
            
            /// 继续游戏
            callback.onAnimEnd();
            
            /// 释放回调并记录名字
            callback = null;
            // The callback has already run at this point, so it saw the new name only in
            // XConnection.playerName. After this, Game.resetSave and Game.saveRecord run in that
            // order, and then the canvas is shown.
            Game.playerName = playerName;
        
            Game.resetSave();
            Game.saveRecord();
            switchScreen(0, null);
        }
    }
    
    /**
     * (接口方法)
     */
    public void cgconstart() {
        
        // Each call replaces gameCanvas with a new Game.
        gameCanvas = new Game(this);
        switchScreen(0, null);
    }
    
    /**
     * (接口方法)
     */
    public void startApp() {}
    
    /**
     * (接口方法)
     */
    public void pauseApp() {}
    
    /**
     * (接口方法)
     */
    public void destroyApp(boolean unconditional) {
        
        notifyDestroyed();
    }
    
    /**
     * 启动游戏
     */
    public void onGS() {
        
        cgconstart();
        cgappstart();
    }
    
    /**
     * 退出
     */
    public void onEx() {
    
        // destroyApp(false) itself calls notifyDestroyed before this method calls it again.
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * 构造函数 (由 Cgs 启动)
     */
    public XConnection() {

        // This constructor creates no canvas; it passes this object as both arguments to Cgs.cg.
        Cgs.cg(this, this, 8, "shadow", true);
    }
}
