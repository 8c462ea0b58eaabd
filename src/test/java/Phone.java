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
            System.setOut(new PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    out.write(b);
                    printed.write(b);
                }
            }, true));
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Sitanel" });
            game = GameCanvas.midlet.game;
        }
        return game;
    }

    // Waits out the splash, then goes back from any menu page to the main menu.
    public static MenuScreen mainMenu() {
        start();
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.state == 1;
            }
        });
        while (game.scenes.currentMenu != game.scenes.mainMenu) {
            press(-7);
        }
        return game.scenes;
    }

    // The strings that one frame of the game draws, in their order.
    public static Vector screenText() {
        final Vector texts = new Vector();
        java.awt.Graphics2D screen = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB).createGraphics();
        screen.setClip(0, 0, 128, 128);
        game.paint(new J2SEDisplayGraphics(screen, new J2SEMutableImage(128, 128)) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.addElement(text);
            }
        });
        return texts;
    }

    // Holds the key until the game's loop has read it, then lets it go.
    public static void press(int key) {
        hold(key, 0);
    }

    public static void hold(int key, long millis) {
        game.keyPressed(key);
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.keyCode == 0 || GameCanvas.state == 4;
            }
        });
        sleep(millis);
        game.keyReleased(key);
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
        long end = System.currentTimeMillis() + 5000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there in 5 s");
            }
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
