/*
 * Plays level 10 through to the boss and checks how the game ends: the boss's kill score, the four
 * ending pages shown in turn, the results, and a return to the main menu. Fire there starts level
 * 10 again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 10 of the shipped m.all: through its doors to the boss, and on to the ending. */
public class BossTest {
    @Test
    public void killingTheBossShowsTheEndingPagesThenTheResultsThenTheMainMenu() {
        final GameCanvas game = Phone.start();
        GameCanvas.difficulty = 0;
        Phone.play(10);
        // Right soft leaves play for the main menu, and fire on continue goes straight back to
        // play, as PlayTest shows.
        Phone.press(-7);
        Phone.press(-5);
        Phone.holdUntil(-1, new Phone.Condition() {
            public boolean met() {
                return GameCanvas.playerX >> 6 >= 13;
            }
        });
        int score = GameCanvas.score;
        // The third unit from the end is the boss. Its kill is worth killScores[5 * 3] times ten.
        Phone.aimAndFire(GameCanvas.units[GameCanvas.units.length - 3]);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.state == 1;
            }
        });
        assertEquals(score + GameCanvas.killScores[5 * 3] * 10, GameCanvas.score);
        assertSame(game.scenes.endingMenu, game.scenes.currentMenu);
        // Strings 57 to 60 are the ending's pages, and each fire turns to the next one.
        for (int page = 57; page <= 60; page++) {
            assertTrue(Phone.screenText().contains(BitmapFontLoader.strings[page][0]));
            Phone.press(-5);
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.state == 6;
            }
        });
        // Two fires take the results on to the main menu, where fire starts level 10 again.
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(1, GameCanvas.state);
        assertSame(game.scenes.mainMenu, game.scenes.currentMenu);
        Phone.press(-5);
        assertEquals(2, GameCanvas.state);
        assertEquals(10, GameCanvas.level);
    }
}
