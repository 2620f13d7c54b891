/*
 * Shows the menu side of the game on a full-screen canvas: a two-image splash, a title that slides
 * in piece by piece, the main menu with a scrolling label strip, and a sound on/off screen. The
 * canvas never drives its own redraws. NavigationMidlet.run() calls repaint about every 80 ms, and
 * paint advances the splash and slide-in using the midlet's frameCounter together with slideX and
 * slideStep. Key presses only change screenState and menuIndex; the midlet's loop polls
 * screenState to swap in the game, a form or the purchase page. All images are cut from the
 * midlet's shared resource blob, so it must be loaded before any loadSprite call.
 */
package navigation;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MenuCanvas extends FullCanvas {

      /**
       * Used when coming back from a game: decodes the five menu frames and both sound buttons at
       * once and jumps straight to the main menu, skipping splash and slide-in. It relies on the
       * constructor having just loaded the resource blob.
       */
      public void loadMenuImages() {
        for (int i = 0; i < frames.length; i++) {
            // Menu frames are sprite ids 7 to 11; this overwrites the splash images the
            // constructor put in slots 0 and 1.
            frames[i] = NavigationMidlet.loadSprite(FIRST_MENU_FRAME + i);
        }
        buttonImages[0] = NavigationMidlet.loadSprite(SOUND_ON_BUTTON);
        buttonImages[1] = NavigationMidlet.loadSprite(SOUND_OFF_BUTTON);
        screenState = 2;
        // Unblocks keyPressed, which ignores every key while ready is false.
        ready = true;
    }

    public NavigationMidlet midlet;
    // 1: splash, 8: title slide-in, 2: main menu, 3: sound settings;
    // 4, 5, 6, 7 and 10 are picked up by NavigationMidlet.run()
    public byte screenState;
    /**
     * False during splash and slide-in, so keys pressed before the menu is fully drawn are
     * dropped.
     */
    private boolean ready;
    /**
     * During the splash, slots 0 and 1 hold the two splash images. Afterwards, slot 0 is drawn
     * full-screen at the origin and slot 4 is the label strip that is clipped to one entry.
     */
    private Image[] frames;
    private Image[] cachedImages;
    private Image[] buttonImages;
    // counts the DOWN, 7, 3 key sequence that unlocks the credits
    private int creditsKeyCount;
    /**
     * X position of whichever piece is currently sliding in screen state 8.
     */
    private int slideX;
    /**
     * Cursor: 0 to 5 on the main menu, 0 (on) or 1 (off) on the sound screen, 0 to 2 in state 6.
     * It also selects which label of the strip is shown.
     */
    private int menuIndex;
    /**
     * Screen size is fixed at 208 by 208 rather than read from the canvas.
     */
    private int screenWidth = 208;
    private int screenHeight = 208;
    /**
     * Slide-in phase: 0 moves the image in slot 1 in from the right, 1 moves slot 2 in from the
     * left, 2 moves the bar in slot 3 in from the left.
     */
    private int slideStep;
    private final static int FIRST_MENU_FRAME = 7;
    private final static int SOUND_ON_BUTTON = 23;
    private final static int SOUND_OFF_BUTTON = 24;

    /**
     * Starts on the splash (state 1). It loads the blob and decodes only sprites 4 and 5; the rest
     * of the menu frames are decoded in paint once the splash ends.
     */
    public MenuCanvas(NavigationMidlet midlet) {
        this.midlet = midlet;
        screenState = 1;
        frames = new Image[5];
        
        buttonImages = new Image[2];

         midlet.loadResource("image");
        frames[0] = NavigationMidlet.loadSprite(4);
        frames[1] = NavigationMidlet.loadSprite(5);

        cachedImages = new Image[5];
    }

    /**
     * Stops the music whenever the canvas is hidden. Main-menu paint restarts it once the player
     * is back in PREFETCHED.
     */
    protected void hideNotify() {
        if (midlet.soundEnabled) {
            midlet.stopMusic();
        }
    }

    protected void keyPressed(int keyCode) {
        if (!ready) {
            return;
        }
        int action = getGameAction(keyCode);

        // Main menu: the cursor wraps 0 to 5 both ways.
        if (screenState == 2) {
            if (action == DOWN) {
                if (menuIndex == 5) {
                    menuIndex = 0;
                } else {
                    menuIndex++;
                }

                // DOWN can only raise the credits counter from 0 to 1, so after any DOWN it stays
                // at least 1 until entry 4 is chosen.
                if (creditsKeyCount < 1) {
                    creditsKeyCount++;
                }
            } else if (action == UP) {
                if (menuIndex == 0) {
                    menuIndex = 5;
                } else {
                    menuIndex--;
                }
            }
            else if (action == FIRE || KEY_SOFTKEY1 == keyCode) {
                switch (menuIndex) {
                    case 0:  // new game
                        // State 4 makes run() build a fresh GameCanvas without calling load().
                        // buyIndex is reset to 0.
                        screenState = 4;
                        midlet.buyIndex = 0;
                        break;

                    case 1:  // continue
                        // State 5 makes run() call load() and start() on the new GameCanvas.
                        screenState = 5;
                        break;

                    case 2:  // sound settings
                        screenState = 3;
                        // Presets the cursor to the current setting, so paint draws the matching
                        // button.
                        if (midlet.soundEnabled) {
                            menuIndex = 0;
                        }                       
                        else {
                            menuIndex = 1;
                        }
                        
                        break;

                    case 3:
                         // run() answers state 6 by showing AboutForm(midlet, 0).
                         screenState = 6;                            
                        break;
                        
                    case 4:
                        // run() answers state 7 by showing AboutForm(midlet, 0, 0); the credits
                        // sequence must then be keyed again.
                        screenState = 7;                           
                        creditsKeyCount=0;
                        break;
                        
                    case 5:  // exit
                        midlet.quitApp();
                        break;
                }
            }
            else if (KEY_SOFTKEY2 == keyCode) {
                // State 10 makes run() call openPurchasePage, which ends the application.
                screenState = 10;
            }
            else{
                if (KEY_NUM3 == keyCode) {
                    // The counter only moves past 2 once DOWN and 7 have been seen; further 3
                    // presses keep raising it, but the flag stays set.
                    if (creditsKeyCount >= 2) {
                        creditsKeyCount++;
                    }
                    if (creditsKeyCount == 3) {
                        midlet.creditsUnlocked = true;
                    }

                } else if (KEY_NUM7 == keyCode) {
                    if (creditsKeyCount == 1) {
                        creditsKeyCount++;
                    }
                }
            }

        } else if (screenState == 3) {
            // Sound screen: DOWN turns sound off and stops the player.
            if (action == DOWN) {
                if (midlet.soundEnabled) {
                    midlet.stopMusic();
                    midlet.soundEnabled = false;
                }
                menuIndex = 1;
            } else if (action == UP) {
                // UP turns sound on. The stopMusic call leaves the player PREFETCHED, which is the
                // state the main-menu paint checks before restarting the music.
                if (!midlet.soundEnabled) {
                    midlet.soundEnabled = true;
                    midlet.stopMusic();
                }
                menuIndex = 0;
            } else if (action == FIRE || KEY_SOFTKEY1 == keyCode || KEY_SOFTKEY2 == keyCode) {
                // Leaving the sound screen puts the cursor back on the sound entry.
                menuIndex = 2;
                screenState = 2;
            }
        } else if (screenState == 6) {
            // Cursor wraps through 0 to 2 while in state 6.
            if (action == DOWN) {
                if (menuIndex == 2) {
                    menuIndex = 0;
                } else {
                    menuIndex++;
                }
            } else if (action == UP) {
                if (menuIndex == 0) {
                    menuIndex = 2;
                } else {
                    menuIndex--;
                }
            } else if (action == FIRE || KEY_SOFTKEY1 == keyCode || KEY_SOFTKEY2 == keyCode) {
                // Returning puts the cursor back on entry 3.
                menuIndex = 3;
                screenState = 2;
            }
        } else if (screenState == 7) {
            if (action == FIRE || KEY_SOFTKEY1 == keyCode || KEY_SOFTKEY2 == keyCode) {
                // Returning puts the cursor back on entry 4.
                menuIndex = 4;
                screenState = 2;
            }
        }


    }

    protected void paint(Graphics g) {
        if (screenState == 1) {
            // frameCounter rises once per run-loop pass (about 80 ms), so each splash image stays
            // up for about 20 passes, roughly 1.6 seconds.
            if (midlet.frameCounter < 20) {
                g.setColor(255, 255, 255);                
                g.fillRect(0, 0, screenWidth, screenHeight);
               g.drawImage(frames[0], (screenWidth / 2), ((screenHeight) / 2), Graphics.HCENTER|Graphics.VCENTER);
            } else if (midlet.frameCounter < 40) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(frames[1], screenWidth / 2,
                        ((screenHeight) / 2), Graphics.HCENTER|Graphics.VCENTER);

            } else {
                // Drops the splash images and collects before decoding the menu frames, so both
                // sets are never held together.
                frames[0] = null;
                frames[1] = null;
                System.gc();
                for (int i = 0; i < 5; i++) {
                    frames[i] = NavigationMidlet.loadSprite(FIRST_MENU_FRAME +i);
                }
                buttonImages[0] = NavigationMidlet.loadSprite(SOUND_ON_BUTTON);
                buttonImages[1] = NavigationMidlet.loadSprite(SOUND_OFF_BUTTON);
                // Once the menu frames are decoded the blob is freed; later loadSprite calls
                // return null until a new load.
                NavigationMidlet.releaseResources();
                slideX = screenWidth;
                // A loop count of -1 makes the MIDI player repeat indefinitely.
                midlet.playMusic("/res/sound/battle.mid", -1);
                screenState = 8;
            }

        } else if (screenState == 8) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(frames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            if (slideStep == 0) {
                // The image in slot 1 moves left 16 px per frame from x 208: it is drawn at 208,
                // 192, down to 0. It then reaches -16, which ends phase 0.
                g.drawImage(frames[1], slideX, 9, Graphics.TOP | Graphics.LEFT);
                slideX -= 16;
                if (slideX < 0) {
                    // Phase 1 starts its panel 160 px off the left edge.
                    slideX = -160;
                    slideStep = 1;
                }
            } else if (slideStep == 1) {
                g.drawImage(frames[2], slideX, 53, Graphics.TOP | Graphics.LEFT);
                slideX += 16;
                // The limit is (208 - 126) / 2 = 41. Starting at -160, the panel passes 32 and
                // stops after being drawn at 32; x is then 48, which ends phase 1.
                if (slideX > (screenWidth - 126) / 2) {
                    slideX = -147;
                    slideStep = 2;
                }

                // Drawn after the panel so the title overlaps it.
                g.drawImage(frames[1], 0, 9, Graphics.TOP | Graphics.LEFT);
            } else if (slideStep == 2) {
                g.drawImage(frames[2], 25, 53, Graphics.TOP | Graphics.LEFT);
                g.drawImage(frames[1], 0, 9, Graphics.TOP | Graphics.LEFT);


                // The bar comes in from -147. The limit is (208 - 147) / 2 = 30, so the phase ends
                // after 12 steps, when x reaches 45.
                g.drawImage(frames[3], slideX, 165, Graphics.TOP | Graphics.LEFT);
                // The strip is clipped to a 57 by 11 window and shifted up 16 px per entry. For
                // menuIndex 2 it is drawn at y 144, so strip rows 32 to 42 are visible. The clip
                // stays set after paint returns.
                g.setClip(slideX + 51, 176, 57, 11);
                g.drawImage(frames[4], slideX + 51, 176 - (menuIndex * 16), Graphics.TOP | Graphics.LEFT);
                slideX += 16;
                if (slideX > (screenWidth - 147) / 2) {
                    screenState = 2;
                    ready = true;
                }
            }

        } else if (screenState == 2) {

            // Restarts the music when sound is on but the player was stopped (for example by
            // hideNotify or the sound screen) and is sitting in PREFETCHED.
            if (midlet.soundEnabled) {
                if (midlet.player.getState() == Player.PREFETCHED) {
                    midlet.playMusic("/res/sound/battle.mid", -1);
                }

            }
            // Clears the clip left over from the strip window of the previous frame.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(frames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(frames[2], 25, 53, Graphics.TOP | Graphics.LEFT);
            g.drawImage(frames[1], 0, 9, Graphics.TOP | Graphics.LEFT);

            g.drawImage(frames[3], 15, 165, Graphics.TOP | Graphics.LEFT);

            g.setClip(70, 176, 57, 11);

            g.drawImage(frames[4], 70, 176 - (menuIndex * 16), Graphics.TOP | Graphics.LEFT);
        } else if (screenState == 3) {
            g.drawImage(frames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(frames[2], 25, 53, Graphics.TOP | Graphics.LEFT);
            g.drawImage(frames[1], 0, 9, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);
            // menuIndex 0 draws the sound-on button and 1 draws the sound-off button.
            if (menuIndex == 0) {
                g.drawImage(buttonImages[0], 70, 134, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(buttonImages[1], 70, 134, Graphics.TOP | Graphics.LEFT);
            }

        }

       
    }

    /**
     * Drops all image references so run() can collect them before building the game canvas. The
     * canvas cannot be painted again afterwards.
     */
    public void releaseImages() {
        for (int i = 0; i < 5; i++) {
            frames[i] = null;
        }
        
        for (int i = 0; i < 2; i++) {
            buttonImages[i] = null;
        }


        for (int i = 0; i < cachedImages.length; i++) {
            cachedImages[i] = null;
        }
        
    }
}
