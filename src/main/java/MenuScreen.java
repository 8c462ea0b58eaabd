/*
 * Builds the game's menu screens as MenuGroup lists of MenuItem entries, draws whichever group is
 * current, and turns key codes into navigation or game actions. The constructor creates the items,
 * disables level entries above GameCanvas.maxLevel and links each group to a parent. After that,
 * currentMenu names the one group that paint, handleKeyPress, goBack and selectItem act on. List
 * groups move a wrapping cursor with next and previous. Page groups keep selected at 0 and turn
 * pages by inserting the new page at the front of their vector. selectItem does one of three
 * things: it switches currentMenu, flips a setting in place, or hands control to GameCanvas by
 * setting its state, nextState and images and by starting a level.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	/**
	 * Supplies the images paint draws (roadTile, carsImage, iconImage, titleImage, logoImage) and
	 * the state, image and level calls that selectItem makes.
	 */
	public GameCanvas canvas;

	/**
	 * Top-level list, holding start, new game, options, more, scores, info and quit in that order.
	 */
	public MenuGroup mainMenu;

	/**
	 * Holds the help entry, the ten level entries and backItem, and is reached from the new game
	 * entry.
	 */
	public MenuGroup levelMenu;

	/**
	 * Hint pages, reached from levelMenu's help entry; back from the first hint returns to
	 * levelMenu.
	 */
	public MenuGroup helpMenu;

	/**
	 * Holds one entry per setting at fixed indices: difficulty at 0, sound at 1, vibration at 2,
	 * then extras. Toggling a setting swaps the entry at its index for its twin.
	 */
	public MenuGroup optionsMenu;

	/**
	 * Holds story, tutorial, credits and backItem, and is reached from the main list's more entry.
	 */
	public MenuGroup moreMenu;

	public MenuGroup storyMenu;

	public MenuGroup tutorialMenu;

	public MenuGroup creditsMenu;

	/**
	 * Page showing the best-score table, which paint builds from GameCanvas.bestScores and
	 * bestNames.
	 */
	public MenuGroup scoresMenu;

	public MenuGroup infoMenu;

	/**
	 * Single-entry prompt; handleKeyPress lets only key code -6 choose its entry.
	 */
	public MenuGroup tryAgainMenu;

	/**
	 * Confirmation prompt; any of the three select codes ends the application while it is current.
	 */
	public MenuGroup quitMenu;

	/**
	 * Opened from options; opening it calls canvas.resetProgress in selectItem.
	 */
	public MenuGroup extrasMenu;

	/**
	 * Four-page sequence whose last page sets GameCanvas.state to 5.
	 */
	public MenuGroup endingMenu;

	/**
	 * The group that is drawn and driven by key input; every handler reads it and most transitions
	 * reassign it. It starts as mainMenu.
	 */
	public MenuGroup currentMenu;

	/**
	 * The items are static and each MenuScreen construction reassigns them, so the most recently
	 * built screen's items are the ones these fields hold.
	 */
	public static MenuItem startItem;

	public static MenuItem newGameItem;

	public static MenuItem optionsItem;

	public static MenuItem scoresItem;

	public static MenuItem moreItem;

	public static MenuItem infoItem;

	public static MenuItem quitItem;

	public static MenuItem helpItem;

	public static MenuItem levelOneItem;

	public static MenuItem levelTwoItem;

	public static MenuItem levelThreeItem;

	public static MenuItem levelFourItem;

	public static MenuItem levelFiveItem;

	public static MenuItem levelSixItem;

	public static MenuItem levelSevenItem;

	public static MenuItem levelEightItem;

	public static MenuItem levelNineItem;

	public static MenuItem levelTenItem;

	/**
	 * Only one of the three difficulty entries is in optionsMenu at a time, at index 0, and the
	 * others are swapped in by the left key or by selectItem.
	 */
	public static MenuItem difficultyEasyItem;

	public static MenuItem difficultyNormalItem;

	public static MenuItem difficultyHardItem;

	/**
	 * Only one of the two sound entries sits in optionsMenu, at index 1.
	 */
	public static MenuItem soundOnItem;

	public static MenuItem soundOffItem;

	/**
	 * Only one of the two vibration entries sits in optionsMenu, at index 2.
	 */
	public static MenuItem vibrationOnItem;

	public static MenuItem vibrationOffItem;

	public static MenuItem extrasItem;

	public static MenuItem storyItem;

	public static MenuItem tutorialItem;

	public static MenuItem creditsItem;

	/**
	 * Pages of helpMenu, turned in order from one to five; after five the sequence wraps to one.
	 */
	public static MenuItem hintOneItem;

	public static MenuItem hintTwoItem;

	public static MenuItem hintThreeItem;

	public static MenuItem hintFourItem;

	public static MenuItem hintFiveItem;

	public static MenuItem storyPageOneItem;

	public static MenuItem storyPageTwoItem;

	public static MenuItem tutorialPageOneItem;

	public static MenuItem tutorialPageTwoItem;

	public static MenuItem creditsBackItem;

	public static MenuItem infoBackItem;

	/**
	 * Shared by levelMenu and moreMenu; both have mainMenu as parent, so choosing it lands on the
	 * main list from either.
	 */
	public static MenuItem backItem;

	public static MenuItem tryAgainItem;

	public static MenuItem quitConfirmItem;

	public static MenuItem extrasBackItem;

	public static MenuItem endingPageOneItem;

	public static MenuItem endingPageTwoItem;

	public static MenuItem endingPageThreeItem;

	public static MenuItem endingPageFourItem;

	public static MenuItem scoresBackItem;

	/**
	 * Every item is built before any group, because the groups add them by reference. The enabled
	 * flags and the choice of setting entries depend on GameCanvas.maxLevel, difficulty, soundOn
	 * and vibeOn as they stand at this moment. Enabled flags are set only here.
	 */
	public MenuScreen(GameCanvas g) {

		canvas = g;

		// The numbers passed to MenuItem are taken as given. Everything below tells items apart by
		// object identity with ==, not by these numbers.
		startItem = new MenuItem(0);

		newGameItem = new MenuItem(1);

		optionsItem = new MenuItem(2);

		scoresItem = new MenuItem(4);

		moreItem = new MenuItem(3);

		infoItem = new MenuItem(5);

		quitItem = new MenuItem(6);

		helpItem = new MenuItem(7);

		levelOneItem = new MenuItem(8);

		levelTwoItem = new MenuItem(9);

		levelThreeItem = new MenuItem(10);

		levelFourItem = new MenuItem(11);

		levelFiveItem = new MenuItem(12);

		levelSixItem = new MenuItem(13);

		levelSevenItem = new MenuItem(14);

		levelEightItem = new MenuItem(15);

		levelNineItem = new MenuItem(16);

		levelTenItem = new MenuItem(17);

		// Each level n from two to ten is disabled when maxLevel is below n; level one is never
		// disabled. With maxLevel 3, levels four to ten are disabled, leaving help, one, two,
		// three and back choosable.
		if (GameCanvas.maxLevel < 2)
			levelTwoItem.enabled = false;

		if (GameCanvas.maxLevel < 3)
			levelThreeItem.enabled = false;

		if (GameCanvas.maxLevel < 4)
			levelFourItem.enabled = false;

		if (GameCanvas.maxLevel < 5)
			levelFiveItem.enabled = false;

		if (GameCanvas.maxLevel < 6)
			levelSixItem.enabled = false;

		if (GameCanvas.maxLevel < 7)
			levelSevenItem.enabled = false;

		if (GameCanvas.maxLevel < 8)
			levelEightItem.enabled = false;

		if (GameCanvas.maxLevel < 9)
			levelNineItem.enabled = false;

		if (GameCanvas.maxLevel < 10)
			levelTenItem.enabled = false;

		difficultyEasyItem = new MenuItem(18);

		difficultyNormalItem = new MenuItem(19);

		difficultyHardItem = new MenuItem(20);

		soundOnItem = new MenuItem(21);

		soundOffItem = new MenuItem(22);

		vibrationOnItem = new MenuItem(23);

		vibrationOffItem = new MenuItem(24);

		// Replaces the scoresItem created above. This later instance is the one added to mainMenu
		// and compared against in selectItem.
		scoresItem = new MenuItem(4);

		extrasItem = new MenuItem(25);

		storyItem = new MenuItem(26);

		tutorialItem = new MenuItem(27);

		creditsItem = new MenuItem(28);

		hintOneItem = new MenuItem(29);

		hintTwoItem = new MenuItem(30);

		hintThreeItem = new MenuItem(31);

		hintFourItem = new MenuItem(32);

		hintFiveItem = new MenuItem(33);

		storyPageOneItem = new MenuItem(34);

		storyPageTwoItem = new MenuItem(35);

		tutorialPageOneItem = new MenuItem(36);

		tutorialPageTwoItem = new MenuItem(37);

		creditsBackItem = new MenuItem(38);

		infoBackItem = new MenuItem(39);

		backItem = new MenuItem(42);

		tryAgainItem = new MenuItem(40);

		quitConfirmItem = new MenuItem(41);

		extrasBackItem = new MenuItem(56);

		endingPageOneItem = new MenuItem(57);

		endingPageTwoItem = new MenuItem(58);

		endingPageThreeItem = new MenuItem(59);

		endingPageFourItem = new MenuItem(60);

		// Separate object from scoresItem despite the same number, so selectItem sends it to the
		// back branch rather than reopening scores.
		scoresBackItem = new MenuItem(4);

		// Each group is an anonymous MenuGroup with the same list behaviour. The methods written
		// here are repeated unchanged for every group built below.
		mainMenu = new MenuGroup() {
			{
				// items holds MenuItem objects in display order. selected indexes into it and must
				// stay within 0 to size-1 for current, next and previous to work.
				items = new Vector();
				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			// Clears the old highlight, moves one step down and wraps from the last index to 0,
			// then highlights the new item. With 7 items and selected 6, selected becomes 0. On an
			// empty vector the first elementAt throws.
			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			// Mirror of next: from index 0 it wraps to size-1, so with 7 items and selected 0 the
			// new value is 6.
			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			// Returns the item at selected without any bounds handling. Page groups rely on this
			// always being index 0, where each new page is inserted.
			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			// Walks every element, highlighting the one equal to item and unhighlighting all the
			// others, and takes selected from indexOf, which gives the first match. If item is
			// absent, every highlight is cleared and selected keeps its old value.
			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// paint shows a three-row window over this order, and next and previous wrap around it.
		mainMenu.add(startItem);

		mainMenu.add(newGameItem);

		mainMenu.add(optionsItem);

		mainMenu.add(moreItem);

		mainMenu.add(scoresItem);

		mainMenu.add(infoItem);

		mainMenu.add(quitItem);

		// With only level one reached, there is nothing to continue. Start is disabled and the
		// cursor opens on new game instead.
		if (GameCanvas.maxLevel == 1) {
			startItem.enabled = false;

			mainMenu.select(newGameItem);
		}
		else {
			// Otherwise the cursor opens on start, which selectItem resumes according to
			// GameCanvas.nextState.
			mainMenu.select(startItem);
		}

		optionsMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// selectItem writes the sound entry at index 1 and the vibration entry at index 2. Those
		// slots hold only when one difficulty entry sits at 0, that is when difficulty is 0, 1 or
		// 2 here.
		if (GameCanvas.difficulty == 0)
			optionsMenu.add(difficultyEasyItem);

		else if (GameCanvas.difficulty == 1)
			optionsMenu.add(difficultyNormalItem);

		else if (GameCanvas.difficulty == 2)
			optionsMenu.add(difficultyHardItem);

		// Only the entry that matches the current setting is added. Its twin replaces it at the
		// same index when the setting is toggled.
		if (GameCanvas.soundOn)
			optionsMenu.add(soundOnItem);
		else
			optionsMenu.add(soundOffItem);

		if (GameCanvas.vibeOn)
			optionsMenu.add(vibrationOnItem);
		else
			optionsMenu.add(vibrationOffItem);

		optionsMenu.add(extrasItem);

		// The parent link lets goBack and the -7 key return from options to mainMenu.
		optionsMenu.parent = mainMenu;

		// Highlights the first entry, so the options cursor opens on difficulty.
		optionsMenu.select((MenuItem) optionsMenu.items.elementAt(0));

		levelMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		levelMenu.add(helpItem);
		levelMenu.add(levelOneItem);
		levelMenu.add(levelTwoItem);
		levelMenu.add(levelThreeItem);
		levelMenu.add(levelFourItem);
		levelMenu.add(levelFiveItem);
		levelMenu.add(levelSixItem);
		levelMenu.add(levelSevenItem);
		levelMenu.add(levelEightItem);
		levelMenu.add(levelNineItem);
		levelMenu.add(levelTenItem);
		// backItem is the same object in levelMenu and moreMenu, so highlighting it in one
		// group also affects the other.
		levelMenu.add(backItem);

		levelMenu.parent = mainMenu;

		// Opens with the help entry highlighted. goBack also reselects the first entry when
		// leaving, so each visit starts on help.
		levelMenu.select(helpItem);

		moreMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		moreMenu.add(storyItem);

		moreMenu.add(tutorialItem);

		moreMenu.add(creditsItem);

		moreMenu.add(backItem);

		moreMenu.parent = mainMenu;

		// Opens on story. Story, tutorial and credits each return here as their parent.
		moreMenu.select(storyItem);

		helpMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// Page groups such as help, story, tutorial and ending start with one item and keep
		// selected at 0. Turning a page inserts the new item at index 0, which makes it current
		// without changing selected. The vector grows with each turn.
		helpMenu.add(hintOneItem);

		// The first hint's back action returns to levelMenu through this link.
		helpMenu.parent = levelMenu;

		storyMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// Story starts on page one. Finishing or backing out of it returns to moreMenu.
		storyMenu.add(storyPageOneItem);

		storyMenu.parent = moreMenu;

		tutorialMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// Tutorial starts on page one, which paint decorates with icon strips.
		tutorialMenu.add(tutorialPageOneItem);

		tutorialMenu.parent = moreMenu;

		creditsMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// Credits is a single page. Its only entry is creditsBackItem, which selectItem handles as
		// a back entry.
		creditsMenu.add(creditsBackItem);

		creditsMenu.parent = moreMenu;

		infoMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// Info is a single page whose only entry, infoBackItem, returns to mainMenu.
		infoMenu.add(infoBackItem);

		infoMenu.parent = mainMenu;

		tryAgainMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// The parent is mainMenu, so leaving the prompt by back lands on the main list.
		tryAgainMenu.add(tryAgainItem);

		tryAgainMenu.parent = mainMenu;

		quitMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// quitConfirmItem has no branch in selectItem; the select keys end the application
		// directly in handleKeyPress instead.
		quitMenu.add(quitConfirmItem);

		quitMenu.parent = mainMenu;

		extrasMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// extrasBackItem is handled in selectItem by switching straight to optionsMenu.
		extrasMenu.add(extrasBackItem);

		extrasMenu.parent = optionsMenu;

		endingMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		endingMenu.add(endingPageOneItem);

		// endingMenu gets a parent, but nothing in selectItem shown here switches to it.
		endingMenu.parent = mainMenu;

		scoresMenu = new MenuGroup() {
			{
				items = new Vector();

				selected = 0;
			}

			public final void add(MenuItem item) {

				items.addElement(item);

			}

			public final void next() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected + 1 == items.size()) {
					selected = 0;
				}
				else {
					++selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final void previous() {

				((MenuItem) items.elementAt(selected)).highlighted = false;

				if (selected - 1 == -1) {
					selected = items.size() - 1;
				}
				else {
					--selected;
				}

				((MenuItem) items.elementAt(selected)).highlighted = true;

			}

			public final MenuItem current() {
				return (MenuItem) items.elementAt(selected);

			}

			public final void select(MenuItem item) {

				Object temp;

				for (Enumeration e = items.elements(); e.hasMoreElements();)
					if ((temp = e.nextElement()) instanceof MenuItem) {
						if (temp.equals(item)) {
							selected = items.indexOf(item);

							((MenuItem) temp).highlighted = true;
						}
						else
							((MenuItem) temp).highlighted = false;
					}
			}

		};

		// The only entry is scoresBackItem; the table rows themselves are drawn by paint, not by
		// items.
		scoresMenu.add(scoresBackItem);

		scoresMenu.parent = mainMenu;

		// The main list is the first group shown.
		currentMenu = mainMenu;
	}

	/**
	 * Draws one of three layouts: full-screen text pages, a short confirmation box for try again,
	 * quit and extras, or the scrolling main list. Translations applied to g are not undone before
	 * returning.
	 */
	public final void paint(Graphics g, DirectGraphics dg) {

		// Page layout: a tall road strip of 52 tiles stepping 2 pixels from y 9 to y 111, with
		// carsImage mirrored into the four corners.
		if (currentMenu == helpMenu || currentMenu == storyMenu
				|| currentMenu == tutorialMenu || currentMenu == creditsMenu
				|| currentMenu == infoMenu || currentMenu == endingMenu
				|| currentMenu == scoresMenu) {
			for (int i = 0; i < 52; ++i)
				g.drawImage(canvas.roadTile, 7, 9 + i * 2,
						Graphics.TOP | Graphics.LEFT);

			// One corner image is flipped to fill all four corners.
			dg
					.drawImage(canvas.carsImage, 5, 3, Graphics.TOP
							| Graphics.LEFT, 0);

			dg.drawImage(canvas.carsImage, 64, 3, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

			dg.drawImage(canvas.carsImage, 5, 112, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);

			dg.drawImage(canvas.carsImage, 64, 112, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_VERTICAL
					| DirectGraphics.FLIP_HORIZONTAL);

			// The tutorial pages draw a column of icons cut from iconImage. Each clip is a 15 by 8
			// window at x 9, with rows 11 pixels apart starting at y 12. The image is shifted left
			// so the wanted 15-pixel strip falls inside the window. Drawing at x -66 shows image
			// columns 75 to 89, since 9 minus -66 is 75.
			if (currentMenu.current() == tutorialPageOneItem) {

				g.setClip(9, 12, 15, 8);
				g.drawImage(canvas.iconImage, -66, 12, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 23, 15, 8);
				g.drawImage(canvas.iconImage, -81, 23, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 34, 15, 8);
				g.drawImage(canvas.iconImage, -96, 34, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 45, 15, 8);
				g.drawImage(canvas.iconImage, -111, 45, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 56, 15, 8);
				g.drawImage(canvas.iconImage, -6, 56, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 67, 15, 8);
				g.drawImage(canvas.iconImage, -216, 67, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 78, 15, 8);
				g.drawImage(canvas.iconImage, -21, 78, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 89, 15, 8);
				g.drawImage(canvas.iconImage, -201, 89, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 100, 15, 8);
				g.drawImage(canvas.iconImage, -231, 100, Graphics.TOP
						| Graphics.LEFT);

			}
			else if (currentMenu.current() == tutorialPageTwoItem) {

				// Page two fills rows 12, 23, 34, 67, 78 and 89 and leaves rows 45 and 56 empty.
				// Here the image is drawn at x 9, so the strip shows image columns 0 to 14.
				g.setClip(9, 12, 15, 8);
				g.drawImage(canvas.iconImage, 9, 12, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 23, 15, 8);
				g.drawImage(canvas.iconImage, -36, 23, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 34, 15, 8);
				g.drawImage(canvas.iconImage, -51, 34, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 67, 15, 8);
				g.drawImage(canvas.iconImage, -246, 67, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 78, 15, 8);
				g.drawImage(canvas.iconImage, -261, 78, Graphics.TOP
						| Graphics.LEFT);

				g.setClip(9, 89, 15, 8);
				g.drawImage(canvas.iconImage, -276, 89, Graphics.TOP
						| Graphics.LEFT);

			}

			// Restores a full 128 by 128 clip after the icon windows, before any text is drawn.
			g.setClip(0, 0, 128, 128);

			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);

			// The left label, strings[45][0], is left off the info, credits and scores pages.
			if (currentMenu != infoMenu && currentMenu != creditsMenu
					&& currentMenu != scoresMenu) {
				BitmapFontLoader.drawText(BitmapFontLoader.strings[45][0], 1,
						119, font, 0xbebfba, g);
			}

			// The right label is hidden only on the first ending page.
			if (!(currentMenu == endingMenu && currentMenu.current() == endingPageOneItem)) {
				// The measured width right-aligns strings[44][0] one pixel from the 128-pixel
				// edge. A label 30 pixels wide starts at x 97.
				final int leftWidth = font
						.stringWidth(BitmapFontLoader.strings[44][0]);

				BitmapFontLoader.drawText(BitmapFontLoader.strings[44][0], 128
						- leftWidth - 1, 119, font, 0xbebfba, g);
			}

			// Tutorial content is shifted 18 pixels further right than other pages, where the icon
			// windows occupy x 9 to 23.
			if (currentMenu == tutorialMenu) {
				g.translate(18, 12);
			}
			else {
				g.translate(0, 12);
			}

			// Only element 0 is drawn, because page groups keep their current page at index 0.
			MenuItem temp = (MenuItem) currentMenu.items.elementAt(0);

			// The boolean passed to draw differs for help, ending, scores, info and credits.
			if (currentMenu != helpMenu && currentMenu != endingMenu
					&& currentMenu != scoresMenu && currentMenu != infoMenu
					&& currentMenu != creditsMenu) {
				temp.draw(g, -2, false);
			}
			else {
				temp.draw(g, -2, true);
			}

			// One row per bestScores entry, 13 pixels apart starting at y=26. bestNames must have
			// at least nameChars.length columns for each row.
			if (currentMenu == scoresMenu) {
				// One row is drawn per entry in bestScores, and each row reads the same index of
				// bestNames.
				for (int i = 0; i < GameCanvas.bestScores.length; ++i) {
					String padding = "";

					// Each row starts with its 1-based rank, so the first row begins with "1 ".
					String text = Integer.toString(i + 1) + " ";

					// empty slots show as '_', stored '_' as a blank
					for (int j = 0; j < GameCanvas.nameChars.length; ++j) {
						if (GameCanvas.bestNames[i][j] == 0)
							text += '_';

						else if (GameCanvas.bestNames[i][j] == '_') {
							text += ' ';
						}

						else

							text += GameCanvas.bestNames[i][j];
					}

					// The name at x 12 and the score at x 65 share the row's y of 26 + 13i, so the
					// second row sits at y 39.
					BitmapFontLoader.drawText(text, 12, 26 + i * 13, font,
							0xfff8e8, g);

					// pad the score to six digits
					if (GameCanvas.bestScores[i] <= 9) {
						// Leading zeros bring scores up to six digits. A score of 42 falls in the
						// 99 bucket and becomes 000042. Scores of 100000 or more get no padding.
						padding = padding + "00000";
					}
					else if (GameCanvas.bestScores[i] <= 99) {
						padding = padding + "0000";
					}
					else if (GameCanvas.bestScores[i] <= 999) {
						padding = padding + "000";
					}
					else if (GameCanvas.bestScores[i] <= 9999) {
						padding = padding + "00";
					}
					else if (GameCanvas.bestScores[i] <= 99999) {
						padding = padding + "0";
					}

					text = padding
							+ Integer.toString(GameCanvas.bestScores[i]);

					BitmapFontLoader.drawText(text, 65, 26 + i * 13, font,
							0xeadcce, g);
				}

				// Returns with g still translated 12 pixels down by the step above.
				return;
			}

		}
		else if (currentMenu == tryAgainMenu || currentMenu == quitMenu
				|| currentMenu == extrasMenu) {
			// Prompt layout: a shorter strip of 26 tiles from y 38 to y 88 and corners at y 32 and
			// 90. The bottom labels strings[46][0] and strings[47][0] are always shown.
			for (int i = 0; i < 26; ++i)
				g.drawImage(canvas.roadTile, 7, 38 + i * 2,
						Graphics.TOP | Graphics.LEFT);

			dg
					.drawImage(canvas.carsImage, 5, 32, Graphics.TOP
							| Graphics.LEFT, 0);

			dg.drawImage(canvas.carsImage, 64, 32, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

			dg.drawImage(canvas.carsImage, 5, 90, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);

			dg.drawImage(canvas.carsImage, 64, 90, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_VERTICAL
					| DirectGraphics.FLIP_HORIZONTAL);

			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);

			BitmapFontLoader.drawText(BitmapFontLoader.strings[46][0], 1, 119,
					font, 0xeadcce, g);

			final int rightWidth = font
					.stringWidth(BitmapFontLoader.strings[47][0]);

			BitmapFontLoader.drawText(BitmapFontLoader.strings[47][0], 128
					- rightWidth - 1, 119, font, 0xeadcce, g);

			// Moves the origin 40 pixels down so the single entry draws inside the shorter box.
			g.translate(0, 40);

			MenuItem temp = (MenuItem) currentMenu.items.elementAt(0);

			temp.draw(g, 0, true);

			return;
		}
		else {

			// List layout, used for the remaining groups such as mainMenu, optionsMenu, levelMenu
			// and moreMenu: title and logo on top, a 22-tile strip from y 68 to y 110, and the
			// three-row window below.
			g.drawImage(canvas.titleImage, 2, 2, Graphics.TOP | Graphics.LEFT);

			g.drawImage(canvas.logoImage, 44, 39, Graphics.TOP
					| Graphics.LEFT);

			for (int i = 0; i < 22; ++i)
				g.drawImage(canvas.roadTile, 7, 68 + i * 2, Graphics.TOP
						| Graphics.LEFT);

			dg
					.drawImage(canvas.carsImage, 5, 62, Graphics.TOP
							| Graphics.LEFT, 0);

			dg.drawImage(canvas.carsImage, 64, 62, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

			dg.drawImage(canvas.carsImage, 5, 112, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);

			dg.drawImage(canvas.carsImage, 64, 112, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_VERTICAL
					| DirectGraphics.FLIP_HORIZONTAL);

			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);

			// The left label strings[43][0] is always shown in this layout.
			BitmapFontLoader.drawText(BitmapFontLoader.strings[43][0], 1, 119,
					font, 0xbebfba, g);

			// The right label appears only when the group has a parent, which is the same test the
			// -7 key applies before calling goBack.
			if (currentMenu.parent != null) {
				final int rightWidth = font
						.stringWidth(BitmapFontLoader.strings[44][0]);

				BitmapFontLoader.drawText(BitmapFontLoader.strings[44][0], 128
						- rightWidth - 1, 119, font, 0xbebfba, g);
			}

			// Rows start 73 pixels down and step 13 pixels each, so the three rows fall at 73, 86
			// and 99 below g's origin at entry.
			g.translate(0, 73);

			// draws the entries before, at and after the selection, wrapping around
			for (int numItems = currentMenu.items.size(), j = 0; j < 3; ++j) {
				// index runs from selected-1 to selected+1 and wraps by one step at either end.
				// With 7 items and selected 0, the rows show items 6, 0 and 1; with selected 6
				// they show 5, 6 and 0. A single item is shown three times, since -1 and 1 both
				// wrap to 0.
				int index = j + currentMenu.selected - 1;

				if (index == numItems)
					index -= numItems;
				else if (index == -1) {
					index += numItems;

				}

				MenuItem temp = (MenuItem) currentMenu.items.elementAt(index);

				temp.draw(g, 0, true);

				g.translate(0, 13);

			}

			return;
		}

	}

	/**
	 * Reads the static GameCanvas.keyCode, which carries both number-key constants and negative
	 * codes, and acts on currentMenu. List groups use these keys to move the cursor; page and
	 * prompt groups treat the same keys as back and forward.
	 */
	public final void handleKeyPress() {

		switch (GameCanvas.keyCode) {

			case Canvas.KEY_NUM2:
			case -1:
				// The ten page and prompt groups are excluded from cursor movement. For them this
				// key steps back one page or leaves the prompt through goBack.
				if (!(currentMenu == helpMenu || currentMenu == storyMenu
						|| currentMenu == tutorialMenu
						|| currentMenu == creditsMenu || currentMenu == infoMenu
						|| currentMenu == tryAgainMenu || currentMenu == quitMenu
						|| currentMenu == extrasMenu
						|| currentMenu == endingMenu || currentMenu == scoresMenu)) {
					currentMenu.previous();
				}
				else {
					goBack();
				}
				break;

			case Canvas.KEY_NUM8:
			case -2:
				if (!(currentMenu == helpMenu || currentMenu == storyMenu
						|| currentMenu == tutorialMenu
						|| currentMenu == creditsMenu || currentMenu == infoMenu
						|| currentMenu == tryAgainMenu || currentMenu == quitMenu
						|| currentMenu == extrasMenu
						|| currentMenu == endingMenu || currentMenu == scoresMenu)) {
					currentMenu.next();
				}
				else {
					// Forward on a page selects its current entry in selectItem. That entry turns
					// the page, leaves a single page through a back entry, or restarts the level
					// on the try-again prompt.
					if (currentMenu.parent != null) {
						selectItem(currentMenu.current());

					}
				}
				break;

			case Canvas.KEY_NUM4:
			case -3:
				// Left acts only in optionsMenu, on an enabled entry other than extras. Sound and
				// vibration toggle through selectItem, so left and right do the same thing for
				// them.
				if (currentMenu == optionsMenu
						&& currentMenu.current() != extrasItem
						&& currentMenu.current().enabled) {
					if (currentMenu.current() != difficultyEasyItem
							&& currentMenu.current() != difficultyNormalItem
							&& currentMenu.current() != difficultyHardItem) {
						selectItem(currentMenu.current());

						break;
					}

					// difficulty cycles backwards on this key
					if (currentMenu.current() == difficultyEasyItem) {
						// Easy goes to hard (2), normal to easy (0) and hard to normal (1), which
						// is the reverse of selectItem's order. Each change clears the game state
						// and sets nextState to 1. The start entry's switch sends 1 to its default
						// case, restarting GameCanvas.level.
						GameCanvas.difficulty = 2;

						difficultyNormalItem.highlighted = false;

						currentMenu.items.setElementAt(difficultyHardItem, 0);

						difficultyHardItem.highlighted = true;

						canvas.clearGameState();

						GameCanvas.nextState = 1;

						break;
					}

					if (currentMenu.current() == difficultyNormalItem) {
						GameCanvas.difficulty = 0;

						difficultyHardItem.highlighted = false;

						currentMenu.items.setElementAt(difficultyEasyItem, 0);

						difficultyEasyItem.highlighted = true;

						canvas.clearGameState();

						GameCanvas.nextState = 1;

						break;
					}

					if (currentMenu.current() == difficultyHardItem) {
						GameCanvas.difficulty = 1;

						difficultyEasyItem.highlighted = false;

						currentMenu.items.setElementAt(difficultyNormalItem, 0);

						difficultyNormalItem.highlighted = true;

						canvas.clearGameState();

						GameCanvas.nextState = 1;
					}
				}
				break;

			case Canvas.KEY_NUM6:
			case -4:
				// Right does nothing on page or prompt groups and, among list groups, acts only in
				// options.
				if (!(currentMenu == helpMenu || currentMenu == storyMenu
						|| currentMenu == tutorialMenu
						|| currentMenu == creditsMenu || currentMenu == infoMenu
						|| currentMenu == tryAgainMenu || currentMenu == quitMenu
						|| currentMenu == extrasMenu
						|| currentMenu == endingMenu || currentMenu == scoresMenu)) {
					if (currentMenu == optionsMenu
							&& currentMenu.current() != extrasItem
							&& currentMenu.current().enabled)
						selectItem(currentMenu.current());
				}
				break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// On the quit prompt, any of the three select codes ends the application through
				// the MIDlet's destroyApp(true). An exception from it is only printed, and the
				// method then goes on to the reset below.
				if (currentMenu == quitMenu) {
					try {
						GameCanvas.midlet.destroyApp(true);
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}

				// tryAgainMenu accepts only the -6 code; 5 and -5 are ignored there. Elsewhere,
				// disabled items cannot be chosen.
				if ((!(currentMenu == tryAgainMenu))
						&& currentMenu.current().enabled
						|| (currentMenu == tryAgainMenu
								&& GameCanvas.keyCode != Canvas.KEY_NUM5 && GameCanvas.keyCode != -5)) {
					selectItem(currentMenu.current());
				}
				break;

			case -7:
				// -7 goes back from any group with a parent; for a group without one it does
				// nothing.
				if (currentMenu.parent != null) {
					goBack();
				}
				break;

			default:
				break;
		}

		// Both key handlers finish the same way. keyCode is cleared unless keyHeld is set, so only
		// a held key keeps its code for the next call.
		canvas.keyPressed(0);

		if (!GameCanvas.keyHeld)
			GameCanvas.keyCode = 0;

	}

	/**
	 * Acts only for codes 5, -5, -4, -3, -1 and -2; -6, -7 and the 2, 4, 6 and 8 number keys go
	 * straight to the reset below. It sets GameCanvas.state to 1 and plays sound 3 while scores is
	 * shown, or sound 0 otherwise.
	 */
	public final void handleKeyRelease() {

		if (GameCanvas.keyCode == Canvas.KEY_NUM5
				|| GameCanvas.keyCode == -5
				|| GameCanvas.keyCode == -4
				|| GameCanvas.keyCode == -3
				|| GameCanvas.keyCode == -1
				|| GameCanvas.keyCode == -2) {
			GameCanvas.state = 1;

			if (currentMenu == scoresMenu) {
				SoundManager.playSound(3);
			}
			else {
				SoundManager.playSound(0);
			}
		}

		canvas.keyPressed(0);

		if (!GameCanvas.keyHeld)
			GameCanvas.keyCode = 0;

	}

	/**
	 * Multi-page groups show the previous page, or return to their parent from the first page.
	 * Prompt and single-page groups return straight to their parent, and list groups reset their
	 * cursor before leaving.
	 */
	public final void goBack() {

		if (currentMenu == helpMenu) {
			if (currentMenu.current() == hintOneItem) {
				// From the first hint, back returns to levelMenu. The help vector is left as it
				// is, so re-entering shows hint one again.
				currentMenu = currentMenu.parent;

				return;
			}

			else if (currentMenu.current() == hintTwoItem) {
				// The previous page is shown by inserting it at index 0 rather than removing the
				// current one, so the vector keeps growing. Starting from [one], forward gives
				// [two, one] and back then gives [one, two, one].
				currentMenu.items.insertElementAt(hintOneItem, 0);

				return;
			}

			else if (currentMenu.current() == hintThreeItem) {
				currentMenu.items.insertElementAt(hintTwoItem, 0);

				return;
			}

			else if (currentMenu.current() == hintFourItem) {
				currentMenu.items.insertElementAt(hintThreeItem, 0);

				return;
			}

			else if (currentMenu.current() == hintFiveItem) {
				currentMenu.items.insertElementAt(hintFourItem, 0);

				return;
			}

		}
		else if (currentMenu == storyMenu) {
			if (currentMenu.current() == storyPageOneItem) {
				// From story page one, back returns to moreMenu with page one still on top.
				currentMenu = currentMenu.parent;

				return;
			}

			else if (currentMenu.current() == storyPageTwoItem) {
				currentMenu.items.insertElementAt(storyPageOneItem, 0);

				return;
			}

		}
		else if (currentMenu == tutorialMenu) {
			if (currentMenu.current() == tutorialPageOneItem) {
				// From tutorial page one, back returns to moreMenu with page one still on top.
				currentMenu = currentMenu.parent;

				return;
			}

			else if (currentMenu.current() == tutorialPageTwoItem) {
				currentMenu.items.insertElementAt(tutorialPageOneItem, 0);

				return;
			}

		}
		else if (currentMenu == infoMenu || currentMenu == quitMenu
				|| currentMenu == extrasMenu || currentMenu == scoresMenu
				|| currentMenu == tryAgainMenu || currentMenu == creditsMenu) {
			// Scores is the only one of these groups to play sound 0 on leaving, matching the
			// scoresBackItem branch in selectItem.
			if (currentMenu == scoresMenu) {
				SoundManager.playSound(0);
			}
			else if (currentMenu == tryAgainMenu) {
				// Leaving the try-again prompt sets nextState to 1.
				GameCanvas.nextState = 1;
			}

			// These groups have no earlier page, so back always leaves them for their parent.
			currentMenu = currentMenu.parent;

			return;
		}
		else if (currentMenu == endingMenu) {
			// On the first ending page, back does nothing.
			if (currentMenu.current() != endingPageOneItem) {
				if (currentMenu.current() == endingPageTwoItem) {
					currentMenu.items.insertElementAt(endingPageOneItem, 0);

					return;
				}

				if (currentMenu.current() == endingPageThreeItem) {
					currentMenu.items.insertElementAt(endingPageTwoItem, 0);

					return;
				}

				if (currentMenu.current() == endingPageFourItem) {
					currentMenu.items.insertElementAt(endingPageThreeItem, 0);

					return;
				}
			}

		}
		else if (!(currentMenu == creditsMenu || currentMenu == tryAgainMenu)) {
			// Only list groups reach this point, and in the shown code only through the -7 key.
			// The first entry is reselected before leaving, so the list reopens at its top:
			// difficulty for options, help for levelMenu, story for moreMenu.
			currentMenu.select((MenuItem) currentMenu.items.elementAt(0));

			currentMenu = currentMenu.parent;

			return;
		}

	}

	/**
	 * Dispatches on item identity with ==, one branch per item, and each branch returns. An item
	 * with no branch, or a disabled level entry, does nothing. Callers pass currentMenu.current(),
	 * and the setting branches write into currentMenu's vector, assuming it is optionsMenu.
	 */
	public final void selectItem(MenuItem item) {

		if (item == newGameItem) {
			currentMenu = levelMenu;

			return;
		}

		if (item == optionsItem) {
			currentMenu = optionsMenu;

			return;
		}

		// Selecting cycles difficulty forward: easy (0) to normal (1), normal to hard (2), hard
		// back to easy (0). The new entry replaces the old one at index 0, and nextState 1 makes a
		// later start restart GameCanvas.level.
		if (item == difficultyEasyItem) {
			GameCanvas.difficulty = 1;

			difficultyEasyItem.highlighted = false;

			currentMenu.items.setElementAt(difficultyNormalItem, 0);

			difficultyNormalItem.highlighted = true;

			canvas.clearGameState();

			GameCanvas.nextState = 1;
			return;
		}

		if (item == difficultyNormalItem) {
			GameCanvas.difficulty = 2;

			difficultyNormalItem.highlighted = false;

			currentMenu.items.setElementAt(difficultyHardItem, 0);

			difficultyHardItem.highlighted = true;

			canvas.clearGameState();

			GameCanvas.nextState = 1;
			return;
		}

		if (item == difficultyHardItem) {
			GameCanvas.difficulty = 0;

			difficultyHardItem.highlighted = false;

			currentMenu.items.setElementAt(difficultyEasyItem, 0);

			difficultyEasyItem.highlighted = true;

			canvas.clearGameState();

			GameCanvas.nextState = 1;
			return;
		}

		// Turning sound off stops anything playing, and the off entry takes the on entry's slot at
		// index 1.
		if (item == soundOnItem) {
			GameCanvas.soundOn = false;
			SoundManager.stopSounds();

			soundOnItem.highlighted = false;

			currentMenu.items.setElementAt(soundOffItem, 1);

			soundOffItem.highlighted = true;

			return;
		}

		if (item == soundOffItem) {
			// soundOn is set to true before playSound(0) is called. The on entry returns to the
			// same slot, index 1.
			GameCanvas.soundOn = true;

			SoundManager.playSound(0);

			soundOffItem.highlighted = false;

			currentMenu.items.setElementAt(soundOnItem, 1);

			soundOnItem.highlighted = true;

			return;
		}

		// Vibration swaps its entry at index 2 and changes only GameCanvas.vibeOn here.
		if (item == vibrationOnItem) {
			GameCanvas.vibeOn = false;

			vibrationOnItem.highlighted = false;

			currentMenu.items.setElementAt(vibrationOffItem, 2);

			vibrationOffItem.highlighted = true;

			return;
		}

		if (item == vibrationOffItem) {
			GameCanvas.vibeOn = true;

			vibrationOffItem.highlighted = false;

			currentMenu.items.setElementAt(vibrationOnItem, 2);

			vibrationOnItem.highlighted = true;

			return;
		}

		// Level one has no enabled check because the constructor never disables it. Every level
		// branch clears the game state, frees the menu images, loads the fallback images, sets
		// state 2, and then calls startLevel with its level number.
		if (item == levelOneItem) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(1);

			return;
		}

		// A disabled level skips this branch and matches none of the later ones, so choosing it
		// does nothing.
		if (item == levelTwoItem && item.enabled) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(2);

			return;
		}

		if (item == levelThreeItem && item.enabled) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(3);

			return;
		}

		if (item == levelFourItem && item.enabled) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(4);

			return;
		}

		if (item == levelFiveItem && item.enabled) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(5);

			return;
		}

		if (item == levelSixItem && item.enabled) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(6);

			return;
		}

		if (item == levelSevenItem && item.enabled) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(7);

			return;
		}

		if (item == levelEightItem && item.enabled) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(8);

			return;
		}

		if (item == levelNineItem && item.enabled) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(9);

			return;
		}

		if (item == levelTenItem && item.enabled) {
			canvas.clearGameState();

			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(10);

			return;
		}

		if (item == moreItem) {
			currentMenu = moreMenu;

			return;
		}

		if (item == helpItem) {
			currentMenu = helpMenu;

			return;
		}

		// Hints advance by inserting the next page at index 0: one leads to two, two to three, and
		// so on up to five.
		if (item == hintOneItem) {
			helpMenu.items.insertElementAt(hintTwoItem, 0);

			return;
		}

		if (item == hintTwoItem) {
			helpMenu.items.insertElementAt(hintThreeItem, 0);

			return;
		}

		if (item == hintThreeItem) {
			helpMenu.items.insertElementAt(hintFourItem, 0);

			return;
		}

		if (item == hintFourItem) {
			helpMenu.items.insertElementAt(hintFiveItem, 0);

			return;
		}

		// After the last hint, hint one is put back on top and level one starts at once through
		// its own branch. currentMenu is left as helpMenu.
		if (item == hintFiveItem) {
			helpMenu.items.insertElementAt(hintOneItem, 0);

			selectItem(levelOneItem);

			return;
		}

		if (item == storyItem) {
			currentMenu = storyMenu;

			return;
		}

		if (item == storyPageOneItem) {
			// Story page one turns to page two by inserting it at index 0.
			storyMenu.items.insertElementAt(storyPageTwoItem, 0);

			return;
		}

		if (item == storyPageTwoItem) {
			// Finishing the story resets it to page one and returns to moreMenu.
			storyMenu.items.insertElementAt(storyPageOneItem, 0);

			currentMenu = storyMenu.parent;

			return;
		}

		if (item == tutorialItem) {
			currentMenu = tutorialMenu;

			return;
		}

		if (item == tutorialPageOneItem) {
			// Tutorial page one turns to page two, which paint decorates with its own icon rows.
			tutorialMenu.items.insertElementAt(tutorialPageTwoItem, 0);

			return;
		}

		if (item == tutorialPageTwoItem) {
			tutorialMenu.items.insertElementAt(tutorialPageOneItem, 0);

			// storyMenu.parent is moreMenu, so the tutorial also returns there.
			currentMenu = storyMenu.parent;

			return;
		}

		if (item == creditsItem) {
			currentMenu = creditsMenu;

			return;
		}

		if (item == infoItem) {
			currentMenu = infoMenu;

			return;
		}

		// Resumes according to GameCanvas.nextState. States 2, 6 and 8 reload the fallback images
		// and set that state. State 4 loads the map or play images depending on mapMode. Any other
		// value, including the 1 set after a difficulty change or after leaving try-again, starts
		// GameCanvas.level afresh.
		if (item == startItem) {
			SoundManager.stopSounds();

			// resume whatever was running before the menu opened
			switch (GameCanvas.nextState) {

				case 2:
					canvas.freeMenuImages();

					canvas.loadFallbackImages();

					GameCanvas.state = 2;

					SoundManager.stopSounds();

					return;

				case 4:
					canvas.freeMenuImages();

					// mapMode chooses which image set state 4 gets.
					if (GameCanvas.mapMode) {
						canvas.loadMapImage();
					}
					else {
						canvas.loadPlayImages();
					}

					GameCanvas.state = 4;

					SoundManager.stopSounds();

					return;

				case 6:
					canvas.freeMenuImages();

					canvas.loadFallbackImages();

					GameCanvas.state = 6;

					SoundManager.stopSounds();

					return;

				case 8:
					canvas.freeMenuImages();

					canvas.loadFallbackImages();

					GameCanvas.state = 8;

					SoundManager.stopSounds();

					return;

				default:
					// The default case is the only one that calls startLevel; the others re-enter
					// a state without reloading the level.
					canvas.freeMenuImages();

					canvas.loadFallbackImages();

					GameCanvas.state = 2;

					canvas.startLevel(GameCanvas.level);

					SoundManager.stopSounds();

					return;
			}

		}

		// Restarts the current level like the default start case. Unlike the level entries, it
		// does not call clearGameState first.
		if (item == tryAgainItem) {
			canvas.freeMenuImages();

			canvas.loadFallbackImages();

			GameCanvas.state = 2;

			canvas.startLevel(GameCanvas.level);

			return;
		}

		if (item == quitItem) {
			// Opens the confirmation prompt; the application itself ends only from handleKeyPress
			// while quitMenu is current.
			currentMenu = quitMenu;

			return;
		}

		if (item == extrasItem) {
			// Progress is reset after the switch, so the extras page tells that it is done.
			currentMenu = extrasMenu;

			canvas.resetProgress();

			return;
		}

		if (item == extrasBackItem) {
			// Goes straight to optionsMenu, the same group that is extrasMenu's parent.
			currentMenu = optionsMenu;

			return;
		}

		if (item == endingPageOneItem) {
			// Only page one plays a sound as it turns; pages two and three turn silently.
			SoundManager.playSound(3);

			endingMenu.items.insertElementAt(endingPageTwoItem, 0);

			return;
		}

		if (item == endingPageTwoItem) {
			endingMenu.items.insertElementAt(endingPageThreeItem, 0);

			return;
		}

		if (item == endingPageThreeItem) {
			endingMenu.items.insertElementAt(endingPageFourItem, 0);

			return;
		}

		if (item == endingPageFourItem) {
			canvas.freeMenuImages();

			// Page one is put back on top so the pages restart from the first one. State 5 is
			// entered with the menu images freed.
			endingMenu.items.insertElementAt(endingPageOneItem, 0);

			GameCanvas.state = 5;

			return;
		}

		if (item == scoresItem) {
			// Opening scores plays sound 3; leaving it by back or by scoresBackItem plays sound 0.
			currentMenu = scoresMenu;

			SoundManager.playSound(3);

			return;
		}

		if (item == infoBackItem || item == scoresBackItem || item == creditsBackItem
				|| item == backItem) {
			// Back entries return to currentMenu's parent. backItem sits in both levelMenu and
			// moreMenu, and either way the parent is mainMenu.
			if (currentMenu == scoresMenu) {
				SoundManager.playSound(0);
			}

			currentMenu = currentMenu.parent;

			return;
		}

	}

}
