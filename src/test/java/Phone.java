import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game as MicroEmulator does, headless and in this JVM, and presses its keys the way
 * the emulator hands them to GameCanvas. One MIDlet a JVM: the game keeps its state in statics.
 */
public final class Phone {
    public static GameCanvas game;

    public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public static GameCanvas start() {
        if (game == null) {
            final PrintStream out = System.out;
            // Everything the game prints also goes to printed, where tests look for lines such as
            // vibra and sound.
            System.setOut(new PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    out.write(b);
                    printed.write(b);
                }
            }, true));
            // With the system class loader the game's classes are the tests' own, so both read the
            // same statics; records are kept in memory.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Sitanel" });
            game = GameCanvas.midlet.game;
        }
        return game;
    }

    // Waits out the splash, then goes back from wherever the game is to the main menu.
    public static MenuScreen mainMenu() {
        start();
        // State 0 lasts until the splash ends.
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.state != 0;
            }
        });
        // The splash's end sets the menu state before it clears the key: a key pressed between is lost.
        sleep(300);
        // Right soft backs out until the main menu shows in state 1.
        while (GameCanvas.state != 1 || game.scenes.currentMenu != game.scenes.mainMenu) {
            press(-7);
        }
        return game.scenes;
    }

    // Starts a level from the level list, as a saved game that has reached it would, and plays it.
    public static void play(int level) {
        MenuScreen scenes = mainMenu();
        MenuItem item = (MenuItem) scenes.levelMenu.items.elementAt(level);
        // Enabled directly, as if a saved game had reached that level.
        item.enabled = true;
        scenes.mainMenu.select(MenuScreen.newGameItem);
        press(-5);
        scenes.levelMenu.select(item);
        press(-5);
        // PlayTest reads the intro at slideOffset 55; fire there starts play in state 4.
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.slideOffset == 55;
            }
        });
        press(-5);
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.state == 4;
            }
        });
    }

    // Holds the key down until the condition is met.
    public static void holdUntil(int key, Condition condition) {
        sleep(400);
        game.keyPressed(key);
        waitFor(condition);
        game.keyReleased(key);
        sleep(200);
    }

    // Turns toward the enemy and shoots, a shot at a time, until its energy is gone.
    public static void aimAndFire(Unit enemy) {
        // Gives up after 30 s, or as soon as play leaves state 4.
        long end = System.currentTimeMillis() + 30000;
        while (enemy.energy > 0 && GameCanvas.state == 4 && System.currentTimeMillis() < end) {
            int center = enemy.screenX + (enemy.width >> 1);
            // The screen is 128 wide. A centre within 54 to 74 counts as aimed; otherwise turn
            // left or right toward it.
            if (center < 54) {
                press(-3);
            } else if (center > 74) {
                press(-4);
            } else {
                press(-5);
                sleep(350);
            }
        }
    }

    // The strings that one frame of the game draws, in their order.
    public static Vector screenText() {
        final Vector texts = new Vector();
        // One frame painted offscreen at 128 x 128; drawString collects the text instead of
        // drawing it.
        java.awt.Graphics2D screen = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB).createGraphics();
        screen.setClip(0, 0, 128, 128);
        game.paint(new J2SEDisplayGraphics(screen, new J2SEMutableImage(128, 128)) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.addElement(text);
            }
        });
        return texts;
    }

    // Holds the key until the game's loop has read it, then lets it go: in play, one step.
    public static void press(int key) {
        game.keyPressed(key);
        waitFor(new Condition() {
            public boolean met() {
                // In play the key is let go at once, so each press is one step; elsewhere wait
                // until the loop has taken it.
                return GameCanvas.keyCode == 0 || GameCanvas.state == 4;
            }
        });
        game.keyReleased(key);
        // keyCode must be 0 again before the next key is pressed.
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.keyCode == 0;
            }
        });
        sleep(60);
    }

    public interface Condition {
        boolean met();
    }

    public static void waitFor(Condition condition) {
        // Polls every 10 ms and fails the test after 20 s instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there in 20 s");
            }
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
