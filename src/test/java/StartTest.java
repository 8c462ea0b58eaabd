/*
 * Starts the game through Phone and checks that it leaves the splash state 0 for state 1, where
 * the splash is dropped, the seven-item main menu is current, both images are loaded, and the
 * screen and console show the menu and music.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void theSplashLeadsAfterSixtyFramesToTheMainMenuAndItsMusic() {
        GameCanvas game = Phone.start();
        assertEquals(0, GameCanvas.state);
        assertNotNull(game.splash);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.state == 1;
            }
        });
        assertNull(game.splash);
        assertSame(game.scenes.mainMenu, game.scenes.currentMenu);
        assertEquals(7, game.scenes.mainMenu.items.size());
        assertNotNull(game.titleImage);
        assertNotNull(game.logoImage);
        assertTrue(Phone.screenText().contains(BitmapFontLoader.strings[1][0]));
        // The Sound stub prints "sound: N bytes" when a clip starts to play, so this line proves
        // that soundData0 was played.
        assertTrue(Phone.printed.toString().contains("sound: " + SoundManager.soundData0.length + " bytes"));
    }
}
