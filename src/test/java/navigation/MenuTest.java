/*
 * Drives the main menu from start: the buy store made on first start, the screen states shown
 * before the menu, music, the wrap from the first item to exit, sound settings, the help and about
 * forms, and the right soft key's purchase page, which ends the MIDlet.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.log.Logger;

public class MenuTest extends EmulatorTest {

    @Test
    public void firstStartCreatesBuyStoreAndShowsSplashTitleThenMenuWithMusic() {
        start();
        // listRecordStores lists only this MIDlet suite's stores.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("navbuy"));
        assertEquals(Arrays.asList((byte) 1, (byte) 8, (byte) 2), screens);
        await(() -> midlet.player.getState() == Player.STARTED);
    }

    @Test
    public void upOnFirstItemWrapsToExit() {
        start();
        press(UP, FIRE);
        awaitDestroyed();
    }

    @Test
    public void soundSettingsTurnMusicOffAndOn() {
        start();
        await(() -> midlet.player.getState() == Player.STARTED);
        // The third item opens screen 3, where DOWN turns music off and UP back on, and FIRE
        // returns to the menu with music restarted.
        press(DOWN, DOWN, FIRE);
        await(() -> midlet.menuCanvas.screenState == 3);
        press(DOWN);
        await(() -> !midlet.soundEnabled && midlet.player.getState() == Player.PREFETCHED);
        press(UP);
        await(() -> midlet.soundEnabled);
        press(FIRE);
        await(() -> midlet.menuCanvas.screenState == 2 && midlet.player.getState() == Player.STARTED);
    }

    @Test
    public void musicRequestedWhileATrackPlaysLeavesSoundOn() throws InterruptedException {
        start();
        await(() -> midlet.player.getState() == Player.STARTED);
        // Requests another track while one plays; half a second later sound must still be on.
        midlet.playMusic("/res/sound/battle.mid", -1);
        Thread.sleep(500);
        assertTrue(midlet.soundEnabled);
    }

    @Test
    public void helpFormBackReturnsToMenu() {
        start();
        press(DOWN, DOWN, DOWN, FIRE);
        awaitForm("游戏说明", "游戏操作");
        command("返回");
        await(() -> current() == midlet.menuCanvas && midlet.menuCanvas.screenState == 2);
    }

    @Test
    public void aboutShowsCreditsOnlyAfterTheKeySequence() {
        start();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        awaitForm("关于", "发行公司");
        command("返回");
        // The digit keys go between the moves that bring the cursor back to the about item; only
        // this sequence shows the credits.
        press(DOWN, '7', '3', UP, FIRE);
        awaitForm("关于", "总监");
        command("返回");
        // A plain FIRE afterwards shows the normal about text again.
        press(FIRE);
        awaitForm("关于", "发行公司");
    }

    @Test
    public void rightSoftKeyOpensPurchasePageAndQuits() {
        List<String> log = new Vector<>();
        // The emulator logs the page the MIDlet asks the platform to open, which this appender
        // collects.
        Logger.addAppender(event -> log.add(event.getMessage()));
        start();
        press(SOFTKEY2);
        awaitDestroyed();
        await(() -> log.stream().anyMatch(line -> line.contains("URL: http://3g.qq.com/forward.jsp")));
    }
}
