/*
 * A form for the trial-expired offer and the purchase result, where mode decides what each command
 * does. The two-argument constructor builds the offer with buy and exit commands; the
 * three-argument one builds a single-OK message, with closeForm choosing success or failure text.
 * commandAction routes the commands: exit in mode 5 quits; buy sends the SMS and shows a waiting
 * text; OK in mode 4 resumes the game; OK in mode 6 quits. NavigationMidlet's SMS thread replaces
 * this form with the result form.
 */
package navigation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class PurchaseForm extends Form implements CommandListener {
    public Command primaryCommand;
    public Command cancelCommand;
    public NavigationMidlet midlet;
    public int mode = 0;

    /**
     * Offer screen: a notice that the trial has ended and that buying sends one charged SMS, with
     * buy (OK) and exit (BACK) commands.
     */
    public PurchaseForm(NavigationMidlet midlet, int mode) {
        super("试玩版到期");
        this.midlet = midlet;
        this.mode = mode;
        String functionName = null;
        String noticeText = "";
        noticeText = "该游戏试玩已经到期，风帆刚扬起航程并未结束，是否想继续向着未知的远方航行？请选择“购买”激活激活后继续本游戏。购买将发送1条短信，每条1.5元。感谢支持！发送不成功不收取任何费用。\n";
        this.append(noticeText);
        functionName = "购买";
        primaryCommand = new Command(functionName, Command.OK, 0);
        functionName = "退出";
        cancelCommand = new Command(functionName, Command.BACK, 1);
        this.addCommand(primaryCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * Result screen with OK as its only command; closeForm true gives the success text and false
     * the failure text.
     */
    public PurchaseForm(NavigationMidlet midlet, int mode, boolean closeForm) {
        super("购买游戏");
        this.midlet = midlet;
        this.mode = mode;
        String noticeText = null;
        String functionName = null;
        if (closeForm) {
            noticeText = "感谢您购买正版游戏！请继续您的航程，祝您好运";
        } else {
            noticeText = "购买没有成功，请下次再试！";
        }

        this.append(noticeText);
        functionName = "确定";
        primaryCommand = new Command(functionName, Command.OK, 0);

        this.addCommand(primaryCommand);

        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable displayable) {
        int commandType = c.getCommandType();


        // BACK only has an effect in mode 5; in any other mode it does nothing.
        if (commandType == Command.BACK) {
            if (this.mode == 5) {
                midlet.quitApp();
                return;
            }
        } else if (commandType == Command.OK) {
            if (this.mode == 6) {
                midlet.quitApp();
                return;
            }
            if (this.mode == 4) {
                midlet.resumeGame();
                return;
            }

            // Reached by buy on the offer screen. The commands are then removed so buy cannot be
            // pressed again while the SMS thread runs.
            midlet.sendPurchaseSms();

            if (primaryCommand != null) {
                this.removeCommand(primaryCommand);
                primaryCommand = null;
            }
            if (cancelCommand != null) {
                this.removeCommand(cancelCommand);
                cancelCommand = null;
            }

            // Shows a waiting message until the SMS thread displays the result form.
            this.deleteAll();
            this.append("短信发送中，请稍候！");
        }
    }
}
