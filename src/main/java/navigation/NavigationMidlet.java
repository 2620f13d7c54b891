/*
 * Runs the application. A single worker thread loops every 80 ms, switches the display between the
 * menu canvas, the game canvas and forms by polling their state fields, and repaints whichever
 * canvas is current. The class keeps a static resource blob, loaded by loadResource and indexed by
 * an offset and length table; sprites and maps are cut from it and it is then released to free
 * memory. It also plays MIDI music on a helper thread, keeps purchase flags in a record store, and
 * runs the trial-expired and SMS purchase flow together with PurchaseForm. startApp, pauseApp and
 * destroyApp are empty: all work begins in the constructor.
 */
package navigation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class NavigationMidlet extends MIDlet implements Runnable {

    // 0: show the menu, 1: menu running, 2: game running, 99 / -99: a form has taken over
    public int state;
    /**
     * One-based slot into purchased used by sendPurchaseSms, which reads index buyIndex - 1. It is
     * saved with the flags.
     */
    public int buyIndex;
    public boolean creditsUnlocked;
    /**
     * When set, the next loop pass stops the music, ends the loop and shows the trial-expired
     * form.
     */
    public boolean paused;
    /**
     * Copied into gameScreen.state by returnToGame.
     */
    public byte pendingState;

    /**
     * Six flags where 1 means bought; they are saved in this order, followed by buyIndex.
     */
    public int[] purchased = {0, 0, 0, 0, 0, 0};
    private int smsAttempts = 0;
    public NavigationMidlet midlet;
    /**
     * playMusic also uses this as a busy flag: the loader thread clears it while it works, and
     * playMusic calls made in that time do nothing.
     */
    public boolean soundEnabled = true;
    public int musicLoops;
    /**
     * 13 by 11 cells filled row by row by loadMap.
     */
    public static byte tileMap[][] = new byte[13][11];
    public MenuCanvas menuCanvas;
    public GameCanvas gameScreen;
    public Thread thread;
    public int frameCounter;
    /**
     * 78 rows of 110 bytes (8580 in total) filled by loadBackground.
     */
    public static byte[][] backgroundMap = new byte[78][110];
    Display display = Display.getDisplay(this);
    public Player player;
    public String musicPath = null;
    private PlayerListener playerListener;
    public static byte[] resourceData = null;
    /**
     * For each resource id: [0] is the start offset into resourceData and [1] is its length in
     * bytes.
     */
    private static int resourceOffsets[][] = null;
    private static int resourceCount;
    /**
     * Ends the run loop after its current pass.
     */
    public boolean exiting;
    public AboutForm aboutForm = null;
    private PurchaseForm purchaseForm = null;

    public NavigationMidlet() {
        midlet = this;
        // restore the purchase flags, then start on the splash / menu canvas
        loadBuyState();
        menuCanvas = new MenuCanvas(midlet);
        // The loop thread is started from the constructor, before startApp runs.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Copies 78 × 110 bytes of resource mapId row-major; for example, cell [2][5] reads start + 2
     * × 110 + 5 = start + 225. It frees the blob afterwards, so each loadResource supports one map
     * load. Errors are printed and leave the map partly filled.
     */
    public void loadBackground(int mapId) {
        try {
            int i, j;
            for (i = 0; i < backgroundMap.length; i++) {

                for (j = 0; j < backgroundMap[i].length; j++) {
                    backgroundMap[i][j] = resourceData[resourceOffsets[mapId][0] + i * backgroundMap[i].length + j];
                }

            }
            releaseResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Header format: an int total size, an unsigned 16-bit resource count, then one unsigned
     * 16-bit length per resource. Offsets are running sums starting at 0: lengths 100 and 50 give
     * offsets 0 and 100. No single resource can exceed 65535 bytes.
     */
    public static void loadResourceTable(DataInputStream inputStream) {
        int totalResourceSize;
        try {
            totalResourceSize = inputStream.readInt();
            resourceData = new byte[totalResourceSize];
            resourceCount = inputStream.readChar();
            resourceOffsets = new int[resourceCount][2];

            int offset = 0;
            int id;
            for (id = 0; id < resourceCount; id++) {
                resourceOffsets[id][0] = offset;
                resourceOffsets[id][1] = inputStream.readChar();
                offset += resourceOffsets[id][1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when /res/name cannot be read or decoded.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for an id outside the table or a failed decode. After releaseResources the
     * table lookup throws; the exception is caught and null is returned.
     */
    public static Image loadSprite(int id) {
        Image image = null;
        try {
            if (0 <= id && id < resourceCount) {
                image = Image.createImage(resourceData, resourceOffsets[id][0], resourceOffsets[id][1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    public static void releaseResources() {
        resourceData = null;
        resourceOffsets = null;
        System.gc();
    }

    /**
     * Same row-major copy as loadBackground for the 13 by 11 tile map, but errors are swallowed
     * silently.
     */
    public void loadMap(int mapId) {
        try {
            for (int i = 0; i < tileMap.length; i++) {
                for (int j = 0; j < tileMap[i].length; j++) {
                    tileMap[i][j] = resourceData[resourceOffsets[mapId][0] + i * tileMap[i].length + j];
                }
            }
            releaseResources();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the header, then fills resourceData with exactly the declared total; readFully throws
     * if the file is shorter, and the exception is printed.
     */
    public void loadResource(String fileName) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/" + fileName + ".out"));
            loadResourceTable(stream);
            stream.readFully(resourceData);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {

        while (!exiting) {
            if (!paused) {
                // Shows the menu once, then moves to state 1, which polls it.
                if (this.state == 0) {

                    display.setCurrent(menuCanvas);
                    state = 1;

                } else if (this.state == 1) {

                    // Menu images are freed and the canvas is dropped before GameCanvas is built,
                    // so both image sets never sit in memory together.
                    if (menuCanvas.screenState == 4) {
                        menuCanvas.releaseImages();
                        menuCanvas = null;
                        System.gc();
                        System.out.println(Runtime.getRuntime().freeMemory() + "free menu");
                        gameScreen = new GameCanvas(midlet);


                        if (soundEnabled) {
                            stopMusic();
                        }

                        state = 2;
                        display.setCurrent(gameScreen);

                    } else if (menuCanvas.screenState == 5) {
                        menuCanvas.releaseImages();
                        menuCanvas = null;
                        System.gc();
                        gameScreen = new GameCanvas(midlet);

                        gameScreen.load();

                        gameScreen.start();
                        if (soundEnabled) {
                            stopMusic();
                        }
                        state = 2;
                        display.setCurrent(gameScreen);

                    } else if (menuCanvas.screenState == 10) {

                        // openPurchasePage ends the application; state 99 leaves the loop idle
                        // until then.
                        openPurchasePage();
                        state = 99;
                    } else if (menuCanvas.screenState == 6) {

                        // State 99 makes the loop do nothing more until showMenu or returnToGame
                        // sets the state again.
                        aboutForm = new AboutForm(midlet, 0);
                        display.setCurrent(aboutForm);
                        state = 99;
                    } else if (menuCanvas.screenState == 7) {

                        aboutForm = new AboutForm(midlet, 0, 0);
                        display.setCurrent(aboutForm);
                        state = 99;
                    } else {
                        menuCanvas.repaint();

                    }


                } else if (this.state == 2) {

                    // When the game returns to its menu, the new menu canvas is built and shown
                    // before the game canvas is released.
                    if (gameScreen.state == 2) {
                        System.out.println(Runtime.getRuntime().freeMemory() + "free game");
                        menuCanvas = new MenuCanvas(midlet);

                        menuCanvas.loadMenuImages();
                        display.setCurrent(menuCanvas);
                        gameScreen.release();
                        gameScreen = null;
                        System.gc();
                        state = 1;
                    } else if (gameScreen.state == 7) {
                        display.setCurrent(null);
                        aboutForm = new AboutForm(midlet, 1);
                        display.setCurrent(aboutForm);
                        // -99 likewise leaves the loop idle while the form is shown.
                        state = -99;
                    } else {
                        gameScreen.repaint();
                    }


                }


                // Collects garbage on every tenth pass.
                if (this.frameCounter % 10 == 9) {
                    System.gc();
                }
                this.frameCounter++;
                // The check can only match at Integer.MAX_VALUE, which resets the counter before
                // it would wrap negative.
                if (this.frameCounter >= Integer.MAX_VALUE) {
                    this.frameCounter = 0;
                }
            } else { // if it is in paused status
                // The paused branch ends this thread; resumeGame starts a new one.
                if (this.soundEnabled) {
                    stopMusic();
                }
                exiting = true;
                showTrialExpired();
            }

            try {
                // 80 ms per pass gives about 12 frames per second.
                Thread.sleep(80);
            } catch (Exception e) {
                System.out.println("thread.sleep");
            }
        }


    }

    /**
     * Records the path and loop count in fields that the helper thread reads, so the latest call
     * decides what plays. Loading runs off the loop thread because realize and prefetch can block.
     */
    public void playMusic(final String file, final int loopCount) {
        musicPath = file;
        musicLoops = loopCount;

        if (this.soundEnabled) {
            (new Thread() {

                public void run() {
                    InputStream is = null;
                    midlet.soundEnabled = false;
                    try {
                        if (player != null) {
                            // An already playing player is left alone, so repeated calls do not
                            // restart the track.
                            if (midlet.player.getState() == Player.STARTED) {
                                midlet.soundEnabled = true;
                                return;
                            }
                            if (midlet.player.getState() == Player.PREFETCHED) {
                                // The old player is released and closed before a new one is
                                // created from musicPath.
                                midlet.player.deallocate();
                            }
                            midlet.player.removePlayerListener(midlet.playerListener);
                            midlet.player.close();
                            midlet.player = null;
                        }
                        is = getClass().getResourceAsStream(musicPath);
                        player = Manager.createPlayer(is, "audio/midi");
                        if (player.getState() == Player.UNREALIZED) {
                            player.realize();
                        }
                        // Each state is checked before its step so the player moves UNREALIZED →
                        // REALIZED → PREFETCHED, and starts only if it got that far.
                        if (midlet.player.getState() == Player.REALIZED) {
                            midlet.player.prefetch();
                        }
                        midlet.player.addPlayerListener(midlet.playerListener);
                        midlet.player.setLoopCount(musicLoops);
                        midlet.soundEnabled = true;
                        if (midlet.player.getState() == Player.PREFETCHED) {
                            midlet.player.start();
                        }
                        is.close();
                        return;
                    } catch (Exception e) {
                        // On failure, sound stays enabled only if a player object exists.
                        midlet.soundEnabled = midlet.player != null;
                        try {
                            is.close();
                        } catch (Exception ex) {
                        }
                        return;
                    }


                }
            }).start();
        }
    }

    /**
     * Player.stop leaves the player PREFETCHED, ready to start again; errors are ignored.
     */
    public void stopMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    protected void pauseApp() {
    }

    /**
     * Jumps straight to the main menu and resumes menu polling; menuCanvas must exist.
     */
    public void showMenu() {
        menuCanvas.screenState = 2;
        display.setCurrent(menuCanvas);
        state = 1;
    }

    /**
     * Hands the page request to the platform, then quits whether or not the request succeeded.
     */
    public void openPurchasePage() {
        String gameURL = "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4";
        try {
            midlet.platformRequest(gameURL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        quitApp();
    }

    /**
     * Gives the game back the state saved in pendingState and resumes game polling.
     */
    public void returnToGame() {
        gameScreen.state = pendingState;
        display.setCurrent(gameScreen);
        state = 2;
    }

    /**
     * Mode 5 form: buy or exit.
     */
    public void showTrialExpired() {
        exiting = true;
        purchaseForm = new PurchaseForm(midlet, 5);
        display.setCurrent(purchaseForm);
    }

    /**
     * Starts a fresh loop thread, since the paused branch ended the old one, and resumes the music
     * if it was stopped in PREFETCHED.
     */
    public void resumeGame() {

        thread = null;
        paused = false;
        exiting = false;

        thread = new Thread(this);
        thread.start();

        if (this.soundEnabled) {
            if (player.getState() == Player.PREFETCHED) {
                try {
                    player.start();
                } catch (Exception ex) {
                }
            }
        }

        Display.getDisplay(this).setCurrent(gameScreen);
        state = 2;
    }

    /**
     * Setting exiting stops the loop after its current pass.
     */
    public void quitApp() {
        exiting = true;
        thread = null;

        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    /**
     * Record 1 holds the six flags followed by buyIndex, 28 bytes in all. If the store does not
     * exist yet, opening it throws, and saveBuyState then creates it with the current values.
     */
    public void loadBuyState() {
        try {
            RecordStore rs = RecordStore.openRecordStore("navbuy", false);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < purchased.length; i++) {
                purchased[i] = dis.readInt();
            }
            buyIndex = dis.readInt();
            bais.close();
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            saveBuyState();
            e.printStackTrace();
        }
    }

    /**
     * Adds the record when the store does not hold exactly one, otherwise overwrites record 1; in
     * a new store the first record added gets id 1.
     */
    public void saveBuyState() {
        try {
            RecordStore rs = RecordStore.openRecordStore("navbuy", true);
            byte[] buys = null;

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < purchased.length; i++) {
                    dos.writeInt(purchased[i]);
                }
                dos.writeInt(buyIndex);
                System.out.println("Write successful");
                buys = baos.toByteArray();

                baos.close();
                dos.close();
            } catch (Exception e) {
            }
            if (rs.getNumRecords() != 1) {
                rs.addRecord(buys, 0, buys.length);
            } else {
                rs.setRecord(1, buys, 0, buys.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the billing SMS on its own thread because send blocks. The counter rises on success
     * and falls on failure and is reset to 0 after each attempt, so a value of at least 1 means
     * this send succeeded.
     */
    public void sendPurchaseSms() {

        (new Thread() {

            private final NavigationMidlet midlet;

            {
                midlet = NavigationMidlet.this;
            }

            public void run() {
                String destination = "sms://4321";
                MessageConnection connection = null;
                TextMessage message = null;
                try {
                    connection = (MessageConnection) Connector.open(destination);
                    message = (TextMessage) connection.newMessage("text");
                    String content = "SMS_BILLING_CODE";
                    message.setPayloadText(content);
                    connection.send(message);
                    smsAttempts++;
                } catch (Exception ex) {
                    --smsAttempts;
                }
                if (smsAttempts >= 1) {

                    // buyIndex must be 1 to 6 here, since it indexes purchased at buyIndex - 1.
                    if (midlet.purchased[midlet.buyIndex - 1] != 1) {
                        midlet.purchased[midlet.buyIndex - 1] = 1;

                    }
                    System.out.print("\n buyID = " + midlet.purchased[midlet.buyIndex - 1]);
                    saveBuyState();
                    // Mode 4 success form; its OK button resumes the game.
                    purchaseForm = new PurchaseForm(midlet, 4, true);
                    display.setCurrent(purchaseForm);

                    smsAttempts = 0;

                } else {

                    // Mode 6 failure form; its OK button quits.
                    purchaseForm = new PurchaseForm(midlet, 6, false);
                    display.setCurrent(purchaseForm);
                    smsAttempts = 0;
                }
            }
        }).start();
    }

    /**
     * Empty: the loop thread started in the constructor sets the display.
     */
    protected void startApp() throws MIDletStateChangeException {
    }
}
