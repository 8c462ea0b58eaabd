import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator does, headless and in this JVM, and presses its keys the way
 * the emulator hands them to GameCanvas. One MIDlet a JVM: the game keeps its state in statics.
 */
public final class Phone {
    public static GameCanvas game;

    public static GameCanvas start() {
        if (game == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Sitanel" });
            game = GameCanvas.midlet.game;
        }
        return game;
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
