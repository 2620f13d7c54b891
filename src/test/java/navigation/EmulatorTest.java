/*
 * Runs NavigationMidlet in MicroEmulator's headless device at 208 by 208 and waits for its main
 * menu. The static helpers reach the running MIDlet's display through MIDletBridge to send keys,
 * take commands and read the current screen. Every wait goes through await(), which polls a
 * condition every 20 ms for up to 10 seconds, and quit() ends the MIDlet after each test.
 */
package navigation;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts NavigationMidlet in the headless emulator and drives it with the key codes the device sends. */
abstract class EmulatorTest {

    /**
     * SOFTKEY1 and SOFTKEY2 equal FullCanvas's soft-key codes, so GameCanvas treats them as soft
     * keys; digit keys are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFTKEY1 = -6, SOFTKEY2 = -7;

    NavigationMidlet midlet;
    /** The menu canvas's screen states, in the order they were seen while starting. */
    final List<Byte> screens = new ArrayList<>();

    void start() {
        Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclassloader", "system",
                NavigationMidlet.class.getName()});
        awaitMenu();
    }

    void awaitMenu() {
        screens.clear();
        // Reading the MIDlet again from the bridge keeps midlet on the new instance after a
        // restart.
        midlet = (NavigationMidlet) MIDletBridge.getCurrentMIDlet();
        await(() -> {
            byte screen = midlet.menuCanvas.screenState;
            // Only changes are kept, so a first start yields a short sequence such as 1, 8, 2.
            if (screens.isEmpty() || screens.get(screens.size() - 1) != screen) {
                screens.add(screen);
            }
            return screen == 2 && current() == midlet.menuCanvas;
        });
    }

    @After
    public void quit() {
        // Null when start() failed before the MIDlet was read.
        if (midlet != null) {
            midlet.quitApp();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Keys go out back to back without waiting for the MIDlet to handle each one.
            display().keyPressed(key);
        }
    }

    /** Takes the current screen's command with this label, as the device's soft button does. */
    static void command(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current());
                return;
            }
        }
        fail("no command " + label + " on " + current());
    }

    static void awaitForm(String title, String text) {
        // A cast failure while another screen is current is caught by await and retried.
        await(() -> title.equals(current().getTitle())
                && ((StringItem) ((Form) current()).get(0)).getText().contains(text));
    }

    void awaitDestroyed() {
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static void await(BooleanSupplier condition) {
        // The condition is tried before the deadline check, so it always gets at least one try.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException racing) {
                // the MIDlet's threads are still changing what the condition reads
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
