/*
 * Drives the menus of the running game with keys. It covers cursor wrapping, opening and leaving
 * groups, options rows that change in place, the reset under extras, the text pages under more and
 * info, the high-score rows, the briefing pages and a locked level. Each test first calls
 * Phone.mainMenu, so it starts from the main menu whatever the previous test left behind.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, its lists and its pages, driven by keys. */
public class MenusTest {
    private static MenuScreen scenes;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static String[] text(int entry) {
        return BitmapFontLoader.strings[entry];
    }

    @Test
    public void theCursorWrapsFireOpensAndRightSoftGoesBack() {
        scenes = Phone.mainMenu();
        scenes.mainMenu.select(MenuScreen.startItem);
        // Up (-1) from the first item wraps to quit. Down (-2) twice goes through start to new
        // game, the second item.
        Phone.press(-1);
        assertSame(MenuScreen.quitItem, scenes.mainMenu.current());
        Phone.press(-2);
        Phone.press(-2);
        assertSame(MenuScreen.newGameItem, scenes.mainMenu.current());
        Phone.press(-5);
        assertSame(scenes.levelMenu, scenes.currentMenu);
        Phone.press(-7);
        assertSame(scenes.mainMenu, scenes.currentMenu);
        // Fire reopens the level list, and its back item returns to the main menu just as the
        // right soft key does.
        Phone.press(-5);
        scenes.levelMenu.select(MenuScreen.backItem);
        Phone.press(-5);
        assertSame(scenes.mainMenu, scenes.currentMenu);
    }

    @Test
    public void continueIsOffUntilALevelWasReached() {
        scenes = Phone.mainMenu();
        assertFalse(MenuScreen.startItem.enabled);
        scenes.mainMenu.select(MenuScreen.startItem);
        Phone.press(-5);
        // Fire on the disabled continue item changes nothing: the main menu and state 1 both stay.
        assertSame(scenes.mainMenu, scenes.currentMenu);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void optionsCycleDifficultyAndToggleSoundAndVibration() {
        scenes = Phone.mainMenu();
        scenes.mainMenu.select(MenuScreen.optionsItem);
        Phone.press(-5);
        assertSame(scenes.optionsMenu, scenes.currentMenu);
        GameCanvas.difficulty = 0;
        // Row 0 of the options shows the item for the current difficulty. The test puts the easy
        // item there to match difficulty 0.
        scenes.optionsMenu.items.setElementAt(MenuScreen.difficultyEasyItem, 0);
        scenes.optionsMenu.select(MenuScreen.difficultyEasyItem);
        // Right (-4) and fire raise the difficulty and left (-3) lowers it, wrapping both ways.
        // The sequence goes 0, 1, 2, then right gives 0 and left from 0 gives 2.
        Phone.press(-4);
        assertEquals(1, GameCanvas.difficulty);
        Phone.press(-5);
        assertEquals(2, GameCanvas.difficulty);
        assertSame(MenuScreen.difficultyHardItem, scenes.optionsMenu.current());
        Phone.press(-4);
        assertEquals(0, GameCanvas.difficulty);
        Phone.press(-3);
        assertEquals(2, GameCanvas.difficulty);
        Phone.press(-3);
        assertEquals(1, GameCanvas.difficulty);

        Phone.press(-2);
        assertTrue(GameCanvas.soundOn);
        Phone.press(-5);
        assertFalse(GameCanvas.soundOn);
        assertSame(MenuScreen.soundOffItem, scenes.optionsMenu.current());
        // The printout is cleared so the check below sees only what turning sound back on writes:
        // a line with the length of soundData0.
        Phone.printed.reset();
        Phone.press(-5);
        assertTrue(GameCanvas.soundOn);
        assertTrue(Phone.printed.toString().contains("sound: " + SoundManager.soundData0.length + " bytes"));

        Phone.press(-2);
        Phone.press(-5);
        assertFalse(GameCanvas.vibeOn);
        // On the vibration row, fire turned vibration off and right turns it back on.
        Phone.press(-4);
        assertTrue(GameCanvas.vibeOn);
        assertSame(MenuScreen.vibrationOnItem, scenes.optionsMenu.current());
    }

    @Test
    public void theExtrasItemResetsProgressAndRecords() {
        scenes = Phone.mainMenu();
        GameCanvas.maxLevel = 4;
        // Progress and a record are raised first so that the reset has something to clear.
        MenuScreen.levelThreeItem.enabled = true;
        GameCanvas.levelData[2][0] = 20;
        GameCanvas.bestScores[0] = 1500;
        GameCanvas.bestNames[0][0] = 'A';
        scenes.mainMenu.select(MenuScreen.optionsItem);
        Phone.press(-5);
        scenes.optionsMenu.select(MenuScreen.extrasItem);
        Phone.press(-5);
        assertSame(scenes.extrasMenu, scenes.currentMenu);
        // Opening extras clears the progress at once and shows strings 46 and 47.
        Vector shown = Phone.screenText();
        assertTrue(shown.contains(text(46)[0]) && shown.contains(text(47)[0]));
        assertEquals(1, GameCanvas.maxLevel);
        assertFalse(MenuScreen.levelThreeItem.enabled);
        assertEquals(0, GameCanvas.levelData[2][0]);
        assertEquals(0, GameCanvas.bestScores[0]);
        assertEquals(0, GameCanvas.bestNames[0][0]);
        Phone.press(-7);
        assertSame(scenes.optionsMenu, scenes.currentMenu);
    }

    @Test
    public void moreOpensStoryControlsAndCreditsPagesAndAboutItsPage() {
        scenes = Phone.mainMenu();
        scenes.mainMenu.select(MenuScreen.moreItem);
        Phone.press(-5);
        // The first fire opens more, and the second opens its first row, the story.
        Phone.press(-5);
        assertSame(scenes.storyMenu, scenes.currentMenu);
        Vector shown = Phone.screenText();
        assertTrue(shown.containsAll(java.util.Arrays.asList(text(34))));
        assertTrue(shown.contains(text(45)[0]) && shown.contains(text(44)[0]));
        // Down turns to the story's next page and up goes back to the first. Two fires then pass
        // both pages and return to more.
        Phone.press(-2);
        assertTrue(Phone.screenText().contains(text(35)[0]));
        Phone.press(-1);
        assertSame(MenuScreen.storyPageOneItem, scenes.storyMenu.current());
        Phone.press(-5);
        Phone.press(-5);
        assertSame(scenes.moreMenu, scenes.currentMenu);

        Phone.press(-2);
        Phone.press(-5);
        assertSame(scenes.tutorialMenu, scenes.currentMenu);
        assertTrue(Phone.screenText().containsAll(java.util.Arrays.asList(text(36))));
        // Fire also turns the tutorial pages, and on the last page it returns to more.
        Phone.press(-5);
        assertTrue(Phone.screenText().contains(text(37)[0]));
        Phone.press(-5);
        assertSame(scenes.moreMenu, scenes.currentMenu);

        Phone.press(-2);
        Phone.press(-5);
        assertSame(scenes.creditsMenu, scenes.currentMenu);
        assertTrue(Phone.screenText().contains(text(38)[0]));
        // Two presses of back leave credits and then more, reaching the main menu.
        Phone.press(-7);
        Phone.press(-7);
        scenes.mainMenu.select(MenuScreen.infoItem);
        Phone.press(-5);
        assertTrue(Phone.screenText().containsAll(java.util.Arrays.asList(text(39))));
    }

    @Test
    public void highScoresShowFiveRowsOfRankNameAndScore() {
        scenes = Phone.mainMenu();
        GameCanvas.bestScores[0] = 1234;
        GameCanvas.bestNames[0] = new char[] { 'A', 'B', 'C', '_', '_', '_' };
        scenes.mainMenu.select(MenuScreen.scoresItem);
        Phone.press(-5);
        assertSame(scenes.scoresMenu, scenes.currentMenu);
        Vector shown = Phone.screenText();
        // A name's padding underscores show as spaces, while an empty row shows them as
        // underscores. Scores show as six digits with leading zeros, so 1234 appears as 001234.
        assertTrue(shown.contains("1 ABC   "));
        assertTrue(shown.contains("001234"));
        assertTrue(shown.contains("5 ______"));
        assertTrue(shown.contains("000000"));
    }

    @Test
    public void upOnAPageGoesBackAndOnItsFirstPageLeavesIt() {
        scenes = Phone.mainMenu();
        scenes.mainMenu.select(MenuScreen.newGameItem);
        Phone.press(-5);
        Phone.press(-5);
        assertSame(scenes.helpMenu, scenes.currentMenu);
        Phone.press(-2);
        Phone.press(-2);
        assertSame(MenuScreen.hintThreeItem, scenes.helpMenu.current());
        // Up moves back one page, and on the first page it leaves the briefing for the level list.
        Phone.press(-1);
        Phone.press(-1);
        assertSame(MenuScreen.hintOneItem, scenes.helpMenu.current());
        Phone.press(-1);
        assertSame(scenes.levelMenu, scenes.currentMenu);
    }

    @Test
    public void aLockedLevelCannotBeChosen() {
        scenes = Phone.mainMenu();
        scenes.mainMenu.select(MenuScreen.newGameItem);
        Phone.press(-5);
        // Level two is locked in a game that has not reached it, so fire on it leaves the list
        // open in state 1.
        assertFalse(MenuScreen.levelTwoItem.enabled);
        scenes.levelMenu.select(MenuScreen.levelTwoItem);
        Phone.press(-5);
        assertEquals(1, GameCanvas.state);
        assertSame(scenes.levelMenu, scenes.currentMenu);
    }
}
