/*
 * Writes a save, quits through the menus, and checks the record store "sitanel". It should hold
 * one record of 202 bytes. A load must put every field back, and a new MenuScreen must enable
 * continue and the levels up to three from it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit saves the game, and a start reads it back. */
public class ExitTest {
    @Test
    public void exitSavesOneRecordThatAStartReadsBack() throws Exception {
        GameCanvas game = Phone.start();
        MenuScreen scenes = Phone.mainMenu();
        GameCanvas.maxLevel = 3;
        GameCanvas.levelData[1][0] = 17;
        GameCanvas.levelScores[1] = 420;
        GameCanvas.bestScores[0] = 900;
        GameCanvas.bestNames[0] = new char[] { 'Z', 'O', 'E', '_', '_', '_' };
        // This save comes before the quit. The single record asserted below shows that the quit's
        // save replaces it rather than adding a second one.
        Sitanel.saveGame(game);
        scenes.mainMenu.select(MenuScreen.optionsItem);
        // Fire opens the options, and fire on their first row changes the difficulty. The load
        // below expects that difficulty back as 1.
        Phone.press(-5);
        Phone.press(-5);
        Phone.press(-7);
        scenes.mainMenu.select(MenuScreen.quitItem);
        Phone.press(-5);
        assertSame(scenes.quitMenu, scenes.currentMenu);
        Phone.press(-5);
        assertEquals(100, GameCanvas.state);

        RecordStore store = RecordStore.openRecordStore("sitanel", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(202, store.getRecordSize(store.enumerateRecords(null, null, false).nextRecordId()));
        store.closeRecordStore();

        // Every saved field is overwritten before loadGame, so each assertion after it can pass
        // only from the stored record.
        GameCanvas.difficulty = 0;
        GameCanvas.maxLevel = 1;
        GameCanvas.levelData[1][0] = 0;
        GameCanvas.levelScores[1] = 0;
        GameCanvas.bestScores[0] = 0;
        GameCanvas.bestNames[0] = new char[6];
        GameCanvas.midlet.loadGame();
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(3, GameCanvas.maxLevel);
        assertEquals(17, GameCanvas.levelData[1][0]);
        assertEquals(420, GameCanvas.levelScores[1]);
        assertEquals(900, GameCanvas.bestScores[0]);
        assertEquals('Z', GameCanvas.bestNames[0][0]);

        scenes = new MenuScreen(game);
        assertTrue(MenuScreen.startItem.enabled);
        assertSame(MenuScreen.startItem, scenes.mainMenu.current());
        assertTrue(MenuScreen.levelThreeItem.enabled);
        assertFalse(MenuScreen.levelFourItem.enabled);
    }
}
