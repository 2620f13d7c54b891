/*
 * Builds a read-only text screen with one Back command, showing either game instructions or an
 * about page, and routes Back by the mode fixed at construction. Mode 0 returns to the menu, mode
 * 1 resumes the game, and any other mode makes Back do nothing.
 */
package navigation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class AboutForm extends Form implements CommandListener
{
	public NavigationMidlet midlet;
	public int mode;

	public AboutForm(NavigationMidlet midlet, int mode) // show game info
	{
		super("游戏说明");
		this.midlet = midlet;
		this.mode = mode;
		append("为了梦想，为了财富，扬帆起航向着茫茫大海，向着未知的远方…西方人将15世纪到19世纪这段时间称为\u201C大航海时代\u201D。无论平民或贵族，都怀着出海远航的梦想为祖国开疆辟土，为自己争取名利探索，冒险，战争，血与火，财富与荣耀，交织成一幕幕震撼人心的历史场景。玩家将扮演3种海上职业，有3种主角选择，让玩家体会不同航海剧情。在海港中，玩家可以选择总督查看航海图与对该海港进行投资；选择交易可以进行商业买卖要交一定的商业税；选择船厂玩家可以对自己的船队进行船只改造，船只修理，船只买卖；在码头可以进行船队的补给，当补给完成后，那么你就可以出海航行。游戏中一切以金钱为主，游戏初期利用各个海港的商品价格差可以快速积累一定资金；那么咱们海上见！\n游戏操作\n在海港中，方向键上下控制菜单上下移动；方向键左右控制购买数量的加减；确定键确定选择功能；左功能键呼出主菜单；在航海中，方向键控制战船移动，右功能键弹出航海菜单；");
		this.addCommand(new Command("返回", Command.BACK, 0));
		this.setCommandListener(this);
	}

	public AboutForm(NavigationMidlet midlet, int mode, int i) // about
	{
		super("关于");
		this.midlet = midlet;
		this.mode = mode;

		// The text is chosen once, from the flag's value when the form is built, and is not
		// refreshed afterwards.
		if (!midlet.creditsUnlocked)
		{
			append("梦幻航海世纪\n发行公司：\n示例发行商\n客服电话：000-00000000\nEmail:support@publisher.example\n开发公司：\n示例开发商\n网址:wap.developer.example");

		} else
		{
			append("总监:张三\n策划:\n赵六\n美工:\n孙七\n程序:\n钱八");

		}

		this.addCommand(new Command("返回", Command.BACK, 0));
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable displayable)
	{
		if (c.getCommandType() == Command.BACK)
		{
			if (mode == 0)
			{
				midlet.showMenu();
				// Clearing the flag after leaving means the next about screen shows the publisher
				// text unless the flag is set again.
				midlet.creditsUnlocked = false;
			} else if (mode == 1)
			{
				midlet.returnToGame();
			}
		}
	}
}
