/*
 * Plays the shipped levels 2 and 4 to check combat. It covers shooting an enemy to death, enemies
 * that close in and drain fuel until the try-again menu appears, switching between picked-up
 * weapons by key, and the ammo of weapon five. All tests share one running game, so each starts
 * from reset weapons and level records and enters its level through Phone.play.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Weapons and enemies in the shipped levels 2 and 4, played with keys. */
public class FightTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        GameCanvas.difficulty = 0;
    }

    // Each test plays as a new game: the weapons and progress of the levels before are reset.
    @Before
    public void newGame() {
        // Only the first weapon is owned, so any weapon change later comes from a pickup made
        // within the test.
        GameCanvas.weaponsOwned = new boolean[] { true, false, false, false, false };
        GameCanvas.levelData = new byte[9][9];
        for (int level = 0; level < 9; level++) {
            GameCanvas.levelData[level][7] = -1;
        }
    }

    // Level 2 places its seven items first; the kind 1 enemy ahead of the start is unit 7.
    private static Unit enemyAhead() {
        return GameCanvas.units[7];
    }

    @Test
    public void fireWearsDownTheEnemyInFrontUntilItDiesAndLeavesAnItem() {
        Phone.play(2);
        final Unit enemy = enemyAhead();
        int score = GameCanvas.score;
        Phone.aimAndFire(enemy);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return !enemy.isEnemy;
            }
        });
        assertEquals(4, GameCanvas.state);
        assertTrue(enemy.energy <= 0);
        assertEquals(1, enemy.kind);
        // A killed enemy stays active as a unit of kind 1 but no longer counts as an enemy. The
        // kill adds killScores[0] times ten and raises kills to 1.
        assertTrue(enemy.active);
        assertEquals(score + GameCanvas.killScores[0] * 10, GameCanvas.score);
        assertEquals(1, GameCanvas.kills);
    }

    @Test
    public void enemiesCloseInAndHitAndAnEmptyTankOffersToTryAgain() {
        Phone.play(2);
        final Unit enemy = enemyAhead();
        Phone.printed.reset();
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.fuel < 25;
            }
        });
        // By the first hit the enemy has walked west of the middle of column 4, which is 4 * 64 +
        // 32 = 288 units.
        assertTrue(enemy.x < 4 * 64 + 32);
        assertTrue(Phone.printed.toString().contains("vibra"));
        // Setting fuel to 1 lets the next hit empty the tank without waiting through many more.
        GameCanvas.fuel = 1;
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.state == 1;
            }
        });
        assertSame(game.scenes.tryAgainMenu, game.scenes.currentMenu);
        assertTrue(Phone.screenText().contains(BitmapFontLoader.strings[40][0]));
        // Key -6 on the try-again menu restarts level 2 with the full 25 of fuel.
        Phone.press(-6);
        assertEquals(2, GameCanvas.state);
        assertEquals(2, GameCanvas.level);
        assertEquals(25, GameCanvas.fuel);
    }

    @Test
    public void sevenNineAndStarChangeToTheWeaponsPickedUp() {
        Phone.play(2);
        Phone.holdUntil(-1, new Phone.Condition() {
            public boolean met() {
                return GameCanvas.worldIndex == 1;
            }
        });
        assertNotNull(GameCanvas.levelImages[0]);
        // Key '7' (55) steps from weapon 1 back to 0 and '9' (57) forward to 1 again. Key '*' (42)
        // then gives 0 as well.
        Phone.press(55);
        assertEquals(0, GameCanvas.worldIndex);
        Phone.press(57);
        assertEquals(1, GameCanvas.worldIndex);
        Phone.press(42);
        assertEquals(0, GameCanvas.worldIndex);
    }

    @Test
    public void weaponFiveSpendsOneAmmoAShotAndNoneWhenEmpty() {
        Phone.play(4);
        Phone.holdUntil(-1, new Phone.Condition() {
            public boolean met() {
                return GameCanvas.worldIndex == 4;
            }
        });
        assertEquals(1, GameCanvas.bonusCount);
        Phone.press(-5);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return !GameCanvas.hintActive;
            }
        });
        assertEquals(0, GameCanvas.bonusCount);
        // With the ammo at zero, a further fire leaves it at zero.
        Phone.press(-5);
        Phone.sleep(300);
        assertEquals(0, GameCanvas.bonusCount);
    }
}
