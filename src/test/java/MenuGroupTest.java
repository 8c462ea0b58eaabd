/*
 * Checks MenuGroup on the main menu. Moving past either end wraps around, exactly one item stays
 * highlighted, and selecting an item outside the group keeps the index.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuGroupTest {
    private static MenuScreen scenes;

    @BeforeClass
    public static void start() {
        scenes = Phone.start().scenes;
    }

    @Test
    public void nextAndPreviousWrapAroundWithOneHighlight() {
        MenuGroup menu = scenes.mainMenu;
        // Quit is the last item and start the first, so next from quit wraps round to start.
        menu.select(MenuScreen.quitItem);
        menu.next();
        assertSame(MenuScreen.startItem, menu.current());
        menu.previous();
        assertSame(MenuScreen.quitItem, menu.current());
        int highlighted = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            highlighted += ((MenuItem) menu.items.elementAt(i)).highlighted ? 1 : 0;
        }
        assertEquals(1, highlighted);
    }

    @Test
    public void selectOfAnItemOutsideTheGroupClearsTheHighlightAndKeepsTheIndex() {
        MenuGroup menu = scenes.mainMenu;
        menu.select(MenuScreen.scoresItem);
        assertEquals(4, menu.selected);
        // backItem is not in the main menu, so selected stays 4 and only the highlight is cleared.
        menu.select(MenuScreen.backItem);
        assertEquals(4, menu.selected);
        assertFalse(MenuScreen.scoresItem.highlighted);
    }
}
