/*
 * Sails a ship one tile at a time over NavigationMidlet.backgroundMap, draws the 13 by 11 tile
 * screen that holds it, and opens a three-item menu on the right soft key. keyPressed either moves
 * the ship through sail() in state 0 or moves the menu cursor in state 1, and picking help or back
 * to the main menu only sets state for the midlet to act on. load() and save() keep shipX and
 * shipY in record 1 of the "navsave" store. Sailing into the second screen column sets
 * midlet.buyIndex and pauses the midlet unless purchased[0] is 1.
 */
package navigation;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas {

    public NavigationMidlet midlet;
    // 0: sailing, 1: sailing menu; 2 and 7 are picked up by NavigationMidlet.run()
    public byte state;
    public int shipX;
    public int shipY;
    private Image ship;
    private int menuIndex;
    /**
     * At 16 pixels a tile, the 13 columns fill the 208-pixel width exactly, while the 11 rows
     * cover only 176 of the 208 rows, so the black fill in paint shows below them.
     */
    private int screenWidth = 208;
    private int screenHeight = 208;
    private final static int TILE = 16;
    private final static int COLUMNS = 13;
    private final static int ROWS = 11;
    // the chart's first screen column is all that the trial sails
    private final static int TRIAL_COLUMNS = 13;
    private final static String[] menuItems = {"继续航行", "游戏说明", "返回主菜单"};

    public GameCanvas(NavigationMidlet midlet) {
        this.midlet = midlet;
        midlet.loadResource("map");
        midlet.loadBackground(0);
        ship = NavigationMidlet.loadImage("ship.png");
        // (6, 5) is the middle tile of the first 13 by 11 screen.
        shipX = 6;
        shipY = 5;
    }

    public void load() {
        try {
            // Opens the store without creating it, so on a first run openRecordStore throws and
            // the catch leaves (6, 5); the two ints are read in the order save writes them.
            RecordStore rs = RecordStore.openRecordStore("navsave", false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            shipX = dis.readInt();
            shipY = dis.readInt();
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            // no saved voyage: the new one stays
        }
    }

    private void save() {
        try {
            // Stores the position as 8 bytes, x then y, which is what load reads back from record
            // 1.
            RecordStore rs = RecordStore.openRecordStore("navsave", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(shipX);
            dos.writeInt(shipY);
            // DataOutputStream writes straight through to baos, so the bytes are complete here,
            // before close.
            byte[] voyage = baos.toByteArray();
            dos.close();
            // A new store has no record, so the first save adds one, which becomes record 1; with
            // exactly one record it is overwritten. On failure the trace is printed, and
            // keyPressed still goes on to state 2.
            if (rs.getNumRecords() != 1) {
                rs.addRecord(voyage, 0, voyage.length);
            } else {
                rs.setRecord(1, voyage, 0, voyage.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        state = 0;
    }

    public void release() {
        ship = null;
    }

    /**
     * Checks the target cell before moving, so any nonzero cell is land and the ship stays put;
     * from (6, 5), RIGHT reaches (7, 5) only when backgroundMap[7][5] is 0.
     */
    private void sail(int dx, int dy) {
        if (NavigationMidlet.backgroundMap[shipX + dx][shipY + dy] != 0) {
            return;
        }
        shipX += dx;
        shipY += dy;
        // The move has already happened when this runs: every move at column 13 or beyond sets
        // buyIndex to 1 again, and pauses the midlet unless purchased[0] is 1.
        if (shipX >= TRIAL_COLUMNS) {
            midlet.buyIndex = 1;
            if (midlet.purchased[0] != 1) {
                midlet.paused = true;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Arrows and FIRE are matched through their game actions, while the soft keys, which have
        // none, are matched by raw key code.
        int action = getGameAction(keyCode);

        if (state == 0) {
            if (action == UP) {
                sail(0, -1);
            } else if (action == DOWN) {
                sail(0, 1);
            } else if (action == LEFT) {
                sail(-1, 0);
            } else if (action == RIGHT) {
                sail(1, 0);
            } else if (KEY_SOFTKEY2 == keyCode) {
                // The menu opens on its first item every time.
                menuIndex = 0;
                state = 1;
            }
        } else if (state == 1) {
            if (action == UP) {
                // Adding the length keeps the left side non-negative, since Java's % keeps the
                // sign: UP from item 0 gives (0 + 3 - 1) % 3 = 2.
                menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
            } else if (action == DOWN) {
                menuIndex = (menuIndex + 1) % menuItems.length;
            } else if (KEY_SOFTKEY2 == keyCode) {
                state = 0;
            } else if (action == FIRE || KEY_SOFTKEY1 == keyCode) {
                switch (menuIndex) {
                    case 0:  // sail on
                        state = 0;
                        break;

                    case 1:  // help
                        midlet.pendingState = 1;
                        state = 7;
                        break;

                    case 2:  // back to the main menu
                        // Saving before state 2 hands control back lets load() restore this
                        // position later.
                        save();
                        state = 2;
                        break;
                }
            }
        }
    }

    protected void paint(Graphics g) {
        // Integer division snaps the view to whole screens: shipX 14 gives left = 14 / 13 * 13 =
        // 13, so columns 13 to 25 are shown and the ship is drawn (14 - 13) * 16 = 16 pixels in.
        int left = shipX / COLUMNS * COLUMNS;
        int top = shipY / ROWS * ROWS;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                // Sea (0) is blue and every other value green, the same test sail uses for land.
                if (NavigationMidlet.backgroundMap[left + x][top + y] == 0) {
                    g.setColor(30, 90, 180);
                } else {
                    g.setColor(40, 140, 60);
                }
                g.fillRect(x * TILE, y * TILE, TILE, TILE);
            }
        }
        g.drawImage(ship, (shipX - left) * TILE, (shipY - top) * TILE, Graphics.TOP | Graphics.LEFT);

        if (state == 1) {
            // Each line is the font height plus 4 pixels, and menuTop centres the three lines in
            // the 208-pixel height.
            int lineHeight = g.getFont().getHeight() + 4;
            int menuTop = (screenHeight - lineHeight * menuItems.length) / 2;
            g.setColor(0);
            // The 120-pixel box starts at 44, so it is centred (44 + 120 + 44 = 208); the
            // highlight sits 4 pixels inside it on each side.
            g.fillRect(44, menuTop - 4, 120, lineHeight * menuItems.length + 8);
            for (int i = 0; i < menuItems.length; i++) {
                if (i == menuIndex) {
                    g.setColor(200, 160, 40);
                    g.fillRect(48, menuTop + i * lineHeight, 112, lineHeight);
                }
                g.setColor(255, 255, 255);
                g.drawString(menuItems[i], screenWidth / 2, menuTop + i * lineHeight + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
