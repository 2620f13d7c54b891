/*
 * Plays the game through the emulator: a new voyage, a saved one, the sailing menu, and the trial
 * limit at the chart's second screen column with billing refused and accepted. Billing goes
 * through the Connection class in stubs, which refuses until setAccepting(true).
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.cldc.sms.Connection;

public class GameTest extends EmulatorTest {

    @After
    public void refuseBilling() {
        // Also clears the sent address and text, so each test starts refused and empty.
        Connection.setAccepting(false);
    }

    private GameCanvas game() {
        await(() -> current() == midlet.gameScreen && midlet.gameScreen.state == 0);
        return midlet.gameScreen;
    }

    private void assertShipOn(GameCanvas game, int x, int y) {
        // Comparing one string shows both coordinates when it fails.
        assertEquals(x + "," + y, game.shipX + "," + game.shipY);
    }

    /** Waits for run() to go round a few times, which it stops doing once the trial pauses it. */
    private void awaitTicks() {
        int frame = midlet.frameCounter;
        await(() -> midlet.frameCounter > frame + 3);
    }

    /** New game, then east from (6, 5) to the chart's second screen column. */
    private GameCanvas sailPastTheTrial() {
        press(FIRE);
        GameCanvas game = game();
        // Seven moves east take shipX from 6 to 13, the first column past the trial, if no land is
        // in the way.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        return game;
    }

    @Test
    public void newGameSailsOnSeaAndLandStopsTheShip() {
        start();
        press(FIRE);
        GameCanvas game = game();
        // During the game the music is prefetched, not started.
        assertEquals(Player.PREFETCHED, midlet.player.getState());
        assertEquals(0, midlet.buyIndex);
        assertShipOn(game, 6, 5);
        press(RIGHT);
        await(() -> game.shipX == 7);
        // Five UPs from row 5 would reach row 0; ending on row 1 shows sail refused one of them on
        // land.
        press(UP, UP, UP, UP, UP, LEFT);
        await(() -> game.shipX == 6);
        assertShipOn(game, 6, 1);
    }

    @Test
    public void backToMainMenuSavesVoyageThatContinueResumes() {
        start();
        press(DOWN, FIRE);
        GameCanvas game = game();
        assertShipOn(game, 6, 5);
        // RIGHT and DOWN reach (7, 6), SOFTKEY2 opens the menu, UP wraps to its third item and
        // FIRE saves and leaves.
        press(RIGHT, DOWN, SOFTKEY2, UP, FIRE);
        await(() -> current() == midlet.menuCanvas && midlet.menuCanvas.screenState == 2);
        Image screen = Image.createImage(208, 208);
        display().paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Checks the top-left pixel of the repainted main menu.
        assertEquals(0x14468c, pixel[0] & 0xffffff);
        press(DOWN, FIRE);
        assertShipOn(game(), 7, 6);
    }

    @Test
    public void sailingMenuHelpReturnsToTheOpenMenu() {
        start();
        press(FIRE);
        GameCanvas game = game();
        // The second SOFTKEY2 closes the menu, so RIGHT sails again.
        press(SOFTKEY2, SOFTKEY2, RIGHT);
        await(() -> game.shipX == 7);
        // SOFTKEY1 picks the highlighted item just as FIRE does.
        press(SOFTKEY2, DOWN, SOFTKEY1);
        awaitForm("游戏说明", "游戏操作");
        command("返回");
        await(() -> current() == game && game.state == 1);
    }

    @Test
    public void unpaidTrialEndsAtTheFirstScreenColumn() {
        start();
        sailPastTheTrial();
        awaitForm("试玩版到期", "购买");
        command("购买");
        awaitForm("购买游戏", "购买没有成功");
        command("确定");
        // The refused purchase is not kept: a second start still ends at the same column.
        awaitDestroyed();

        start();
        sailPastTheTrial();
        awaitForm("试玩版到期", "购买");
        command("退出");
        awaitDestroyed();
    }

    @Test
    public void purchaseSendsBillingSmsAndUnlocksTheSeaForGood() {
        Connection.setAccepting(true);
        start();
        sailPastTheTrial();
        awaitForm("试玩版到期", "购买");
        command("购买");
        awaitForm("购买游戏", "感谢");
        assertEquals("sms://4321", Connection.getSentAddress());
        assertEquals("SMS_BILLING_CODE", Connection.getSentText());
        assertEquals(1, midlet.purchased[0]);
        command("确定");
        GameCanvas game = game();
        press(RIGHT);
        // Once bought, one more move east reaches column 14, and the ticks show run() keeps going
        // unpaused.
        await(() -> game.shipX == 14);
        awaitTicks();
        assertFalse(midlet.paused);

        midlet.quitApp();
        awaitDestroyed();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitMenu();
        assertEquals(1, midlet.purchased[0]);
        GameCanvas again = sailPastTheTrial();
        await(() -> again.shipX == 13);
        awaitTicks();
        assertFalse(midlet.paused);
        // The game stays current, with no expiry form.
        assertSame(again, current());
    }
}
