/*
 * Runs a tile-based game with inventory, dialogue and puzzles on a MIDP GameCanvas. The
 * constructor starts a thread whose run loop calls render and flushGraphics about every 40 ms,
 * while keyPressed changes the same fields under the object lock that render also holds. gameMode
 * selects the screen (splash, menu, loading bar, level, failure, end), and inside a level hudMode
 * selects the overlay, puzzle or text box, so keyPressed and render must handle the same mode
 * values. Levels, strings and images come from packed resources under "/m"; strings are cached in
 * labels and often recognised by object identity. Progress is kept in the "shm" record store:
 * record 1 holds the sound flag, record 2 the level bytes, record 3 inventory, queue, flags and
 * position, and record level + 4 each level's saved actors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game canvas whose render draws a frame chosen by gameMode: splash screens, menu, loading bar,
 * the level with its HUD, and end screens. In the level, hudMode further picks the overlay or
 * puzzle.
 * <p>
 * Game screen and loop. It also loads levels, strings and saved data, and publishes itself in
 * instance so static helpers can reach it.
 * <p>
 * Game screen that owns the key mask, the menu states, the dialogue chain, the selected items and
 * the per-level event flags.
 */
public final class GameScreen extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
	/**
	 * Font sheet that drawText cuts 5x10 glyph cells from. loadResources loads it as image 0 of
	 * "/t".
	 */
	public Image fontImage;
	/**
	 * Open handle to the "shm" store, or null. Every reader and writer opens it when it is null,
	 * and closeRecordStore puts null back, so a completed save or load leaves it null for the next
	 * caller.
	 */
	public RecordStore recordStore;
	/**
	 * Event flags numbered 0 to 50. isFlagClear and setFlag read and write them, saveGame stores
	 * every entry, and readSaveState refills as many as were saved, so a flag set before a save
	 * stays set when the game is continued later.
	 */
	public boolean[] doneFlags = new boolean[51];

	/**
	 * Writes progress to three records. Record 2 gets the four level bytes, record 3 the carried
	 * items, action queue, flags and camera and hero position, and record level + 4 the actors of
	 * the current level. The store is opened if needed and closed after the last write.
	 * readSaveState and readObjectRecords read the fields back in exactly this order, so any
	 * change to the layout must be made on both sides.
	 */
	private void saveGame() throws Exception {
		if (recordStore == null)
			openRecordStore();
		// Each value is narrowed to a signed byte, so level numbers must stay within -128..127.
		// readSaveState reads them back as signed bytes, so a nextLevel of -1 (no change pending)
		// comes back as -1.
		recordStore.setRecord(2, new byte[] { (byte) previousLevel, (byte) level, (byte) nextLevel, hardMode ? (byte) 1 : 0 }, 0,
				4);
		ByteArrayOutputStream stateBytes = new ByteArrayOutputStream();
		DataOutputStream state = new DataOutputStream(stateBytes);
		// write keeps only the low 8 bits of the count and of each item id, so both must be
		// 0..255. readSaveState reads them with read(), which returns the same value unsigned.
		state.write(heldCount);
		for (int i = 0; i < heldCount; i++) {
			// Only itemIds[0] of each carried Sprite is stored. readSaveState rebuilds each item
			// with new Sprite(id), so the selected mark and any other state of a carried item
			// start fresh after loading.
			state.write(heldItems[i].itemIds[0]);
		}
		// Queued action ids are negative. writeByte keeps the sign within the byte and
		// readSaveState reads it back with readByte, so -18 is written as one byte and read back
		// as -18.
		state.writeByte(actionQueueSize);
		for (int i = 0; i < actionQueueSize; i++) {
			state.writeByte(actionQueue[i]);
		}
		// The count comes first so the reader knows how many booleans follow. Here it is always
		// 51. readSaveState reads the five position shorts only when this count is above 0, which
		// is how a real save differs from the zero record of a fresh store.
		state.write(doneFlags.length);
		for (int i = 0; i < doneFlags.length; i++) {
			state.writeBoolean(doneFlags[i]);
		}
		// Camera, hero screen position and facing are written as shorts, which limits each to
		// -32768..32767.
		state.writeShort(cameraX);
		state.writeShort(cameraY);
		state.writeShort(heroScreenX);
		state.writeShort(heroScreenY);
		state.writeShort(facing);
		state.close();
		recordStore.setRecord(3, stateBytes.toByteArray(), 0, stateBytes.size());
		ByteArrayOutputStream objectBytes = new ByteArrayOutputStream();
		DataOutputStream objects = new DataOutputStream(objectBytes);
		// Both passes over allActors use the same filter: solid actors plus every spriteType 55
		// and 31 actor. The first pass only counts, so the count can be written before the
		// entries. If the two filters ever differ, readObjectRecords reads the wrong number of
		// entries.
		int count = 0;
		for (int i = 0; i < allActors.length; i++) {
			Sprite sprite;
			if ((sprite = allActors[i]).solid || sprite.spriteType == 55 || sprite.spriteType == 31) {
				count++;
			}
		}
		objects.writeShort(count);
		for (int i = 0; i < allActors.length; i++) {
			Sprite sprite;
			if ((sprite = allActors[i]).solid || sprite.spriteType == 55 || sprite.spriteType == 31) {
				// Each entry is the saved index followed by what sprite.save writes.
				// readObjectRecords picks allActors[index] and calls load on it, so save and load
				// must agree on the layout, and the index must be the actor's position in
				// allActors for this level.
				objects.writeShort(sprite.index);
				sprite.save(objects);
			}
		}
		objectBytes.close();
		// Actors are kept per level in record level + 4. openRecordStore creates 17 records, so
		// level numbers 0 to 13 map to records 4 to 17.
		recordStore.setRecord(level + 4, objectBytes.toByteArray(), 0, objectBytes.size());
		closeRecordStore();
	}

	/**
	 * Loads what the menu needs: a fresh string cache, the string data, the UI image set, the font
	 * sheet and the title and splash images. The constructor calls it, and render calls it again
	 * in gameMode 2 whenever titleImage is null, which is the case after releaseImages ran before
	 * play started.
	 */
	private void loadResources() throws Exception {
		// A new array empties the string cache. getString reads each entry again on first use, so
		// strings cached before this point are no longer the same objects for identity checks.
		labels = new String[308];
		loadStringTables();
		uiImages = loadImageSet("/ui");
		fontImage = loadImage("/t", 0, false);
		titleImage = loadImage("/misc", 8, false);
		splashImage = loadImage("/misc", 9, false);
		// Because splashImage is already set here, splash mode 0 shows image 9 and times its two
		// seconds from this moment instead of loading image 10 itself.
		splashTime = System.currentTimeMillis();
		// The constructor overrides this right after the call, setting 0 or 1 from soundOn for the
		// sound prompt.
		menuIndex = 0;
	}

	/**
	 * Drops the title and splash images before a level starts. render in gameMode 2 reloads them
	 * through loadResources when the menu is drawn again.
	 */
	private void releaseImages() {
		titleImage = null;
		splashImage = null;
		System.gc();
	}

	/**
	 * Starts play from the saved records. It switches to the loading bar (gameMode 32), loads the
	 * hero frames, reads records 2 and 3, loads the level and its saved actors, then switches to
	 * gameMode 64. readSaveState must run before initLevelState so nextLevel is known, and
	 * readObjectRecords must run after loadLevel because it writes into allActors. An exception
	 * leaves gameMode at 32; every caller catches and ignores it.
	 */
	private void initLevel() throws Exception {
		// render in gameMode 32 draws the bar from loadProgress, so each load starts it at 0;
		// pumpFrame adds one per loading step.
		loadProgress = 0;
		// level and nextLevel are cleared before readSaveState overwrites them from record 2.
		level = -1;
		nextLevel = -1;
		// With gameMode 32, loadImage and loadLevel call pumpFrame, which redraws the loading bar
		// while the steps below run.
		gameMode = 32;
		// The image caches are emptied; loadLevel, Sprite and getItemImage fill their slots by
		// image number as images are needed.
		spriteImages = new Image[120];
		// Puzzle state is dropped, so startPuzzle creates fresh arrays and every puzzle starts
		// over after a new game or a retry.
		numberGrid = null;
		enteredCode = null;
		slideGrid = null;
		assigned = null;
		dialLetters = null;
		leverPositions = null;
		loadHeroFrames();
		tileImages = new Image[24];
		// A freshly created store holds 17 zero records of 4 bytes, so for a new game this reads
		// previousLevel 0, level 0, nextLevel 0, normal mode, no items, an empty queue and no
		// flags. loadLevel relies on previousLevel 0 with level 0 to show the opening intro.
		readSaveState();
		// A door saves its destination in nextLevel before saveGame runs, so Continue resumes in
		// the destination level. A saved -1 means no change was pending, and the saved level is
		// used again.
		if (nextLevel == -1)
			nextLevel = level;
		itemImages = new Image[43];
		// An empty queue gets the two starting entries -1 and -2, which hudMode 4 shows through
		// getStringPair as string pairs 118/119 and 120/121.
		if (actionQueueSize == 0) {
			actionQueue[actionQueueSize++] = -1;
			actionQueue[actionQueueSize++] = -2;
		}
		// The selection holds up to eight items; readSaveState has already set selectedCount to 0.
		selectedItems = new Sprite[8];
		// Moves level into previousLevel and nextLevel into level, so loadLevel sees the pair it
		// uses to choose the start marker and the intro text.
		initLevelState();
		hudMode = 0;
		loadLevel();
		// Saved actor state overwrites the data freshly read from the level resource, so it must
		// be applied after loadLevel has built allActors.
		readObjectRecords();
		// nextLevel is cleared so that render in gameMode 64 does not load the same level a second
		// time.
		nextLevel = -1;
		// Keys held while loading are forgotten, so the hero does not walk on the first frame of
		// play.
		keyMask = 0;
		gameMode = 64;
	}

	/**
	 * Advances the level pair: the old level becomes previousLevel and the pending one becomes
	 * current. render in gameMode 64 repeats these two assignments inline for level changes during
	 * play.
	 */
	private void initLevelState() {
		previousLevel = level;
		level = nextLevel;
	}

	/**
	 * Frees level-sized data when leaving play for the menu, from the pause menu, the failure
	 * screen or the end screen. Callers set gameMode themselves afterwards, and nothing is rebuilt
	 * until initLevel runs again.
	 */
	private void releaseLevel() {
		overlayLayer = null;
		mainLayer = null;
		npcs = null;
		itemImages = null;
		spriteImages = null;
		tileImages = null;
		// A new array discards all cached strings, including their identities; getString fills
		// entries again from stringBytes on demand.
		labels = new String[308];
		System.gc();
	}

	// Key '5' acts as FIRE
	public final int getGameAction(int i) {
		// Every input switch in keyPressed goes through this method, so keypad 5 confirms in
		// menus, puzzles and text boxes alike.
		if (i == KEY_NUM5)
			return FIRE;
		return super.getGameAction(i);
	}
    public String inputText = "";
    public boolean initialized = false;
    public static int frameCount;
    // Number of text lines shown on one page.
    private static int linesPerPage = 5;
    public Sprite firstActor;
    /**
     * Set by loadLevel to the first spriteType 34 actor on level 9. handleInteraction starts the
     * button puzzle (hudMode 39) when this actor is current, and solving that puzzle clears its
     * text.
     */
    public Sprite puzzleActor;
    /**
     * How many new items hudMode 8 pages through. performAction sets it to the number of ids taken
     * from an object, and addItem sets it to 1.
     */
    public int newItemCount;
    public int viewX;
    public int viewY;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int playerX;
    public int playerY;
    public int speedX;
    public int speedY;
    public int stepCount;
    public int columnCount;
    public int rowCount;
    /**
     * Solution for the hudMode 36 grid, compared as layoutTable[row][col] with numberGrid.
     */
    private static final int[][] layoutTable = {{2, 2, 0, 0}, {1, 6, 5, 0}, {1, 0, 6, 9}, {0, 3, 3, 2}};
    /**
     * Code for hudMode 37. Each entry is one of the menuIndex values 0..4.
     */
    private static final int[] targetCode = {4, 3, 2, 1};
    /**
     * Order the hudMode 44 bars must be pressed in when selectedColor is -1. Only wireColors is
     * shuffled, so this array keeps its initial order.
     */
    private static int[] colorSequence = {8323327, 32767, 65280, 16776960, 16711680};
    /**
     * Position in colorSequence. handleInteraction resets it to 0 when the bar puzzle starts, and
     * reaching 5 solves the puzzle.
     */
    private static int colorIndex;
    /**
     * Number of wrapped lines in the text drawWrappedText drew last. keyPressed scroll limits
     * compare textScroll with lineCount - linesPerPage, so scrolling follows whichever text was
     * drawn in the last frame.
     */
    public int lineCount;
    /**
     * Stored as byte 3 of record 2. loadLevel uses it to choose which actors exist, and many level
     * rules test it; advanceDialogue switches it on after string 90.
     */
    public boolean hardMode;
    /**
     * Shared, mutable menu. Entry 1 is rewritten with the sound label, and the constructor may
     * replace the whole array with mainMenuWithMore. In that case index 4 opens the more-games
     * link and Quit moves to index 5, which selectMenuItem handles separately.
     */
    private static String[] mainMenu = {"Play", "Sound", "Help", "Information", "Quit"};
    public boolean soundOn;
    /**
     * Player for the MIDI track, or null. playMidi creates it and stopMidi clears it, and hudMode
     * 133 checks it for null before starting the music again.
     */
    public Player audioPlayer;
    /**
     * These three hold the HUD state that savePausedState copies when the pause menu opens; Resume
     * and Cancel put them back.
     */
    public int pausedTextScroll;
    public int pausedHudMode;
    public int pausedMenuIndex;
    /**
     * Milliseconds of the countdown already used when the game was paused. Resuming sets
     * timerStart back by this amount, so time spent in the pause menu does not count.
     */
    public long timerElapsed;

    /**
     * Turns each key press into a state change, chosen first by gameMode and, during play, by
     * hudMode. Codes 21 and 22 are negated so that both sign conventions give the same codes:
     * throughout, -21 is the first soft key (menu or cancel) and -22 the second (action or
     * confirm). Most screens also accept FIRE as a confirm.
     */
    public final void keyPressed(int code) {
        // The handler runs under the same lock that render takes, so a frame never sees a
        // half-applied key. The nested keyPressed call in hudMode 37 re-enters this lock on the
        // same thread, which Java allows.
        synchronized (this) {
            if (code == 21 || code == 22)
                code = -code;
            switch (gameMode) {
                // Splash modes can be skipped with a confirm key. Each skip moves one step along
                // 0, 1, -1 and then the menu, the same order render follows when two seconds pass.
                case -1:
                    if (code == -22 || getGameAction(code) == FIRE) {
                        splashImage = null;
                        gameMode = 2; // main
                        break;
                    }
                    break;
                case 0:
                    if (code == -22 || getGameAction(code) == FIRE) {
                        splashImage = null;
                        gameMode = 1;
                        break;
                    }
                    break;
                case 1:
                    if (code == -22 || getGameAction(code) == FIRE) {
                        splashImage = null;
                        gameMode = -1;
                        break;
                    }
                    break;
                case 2: // main
                    // The first soft key toggles between the yes/no prompt (menuPage 16) and the
                    // main menu (menuPage 0). textScroll and menuIndex are reset because the two
                    // lists differ in length (2 and 5).
                    if (code == -21) {
                        if (menuPage == 0) {
                            menuItems = yesNoOptions;
                            menuPage = 16;
                        } else {
                            menuItems = mainMenu;
                            menuPage = 0;
                        }
                        textScroll = 0;
                        menuIndex = 0;
                    } else if (code == -22
                            || getGameAction(code) == FIRE)
                    {
                        selectMenuItem();
                    } else if (menuPage == 1 || menuPage == 8) {
                        switch (getGameAction(code)) {
                            case DOWN:
                                if (textScroll < lineCount - linesPerPage)
                                    textScroll++;
                                break;
                            case UP:
                                if (textScroll > 0)
                                    textScroll--;
                                break;
                        }
                    } else {
                        // On other pages the cursor wraps: DOWN past the last item returns to 0
                        // and UP from 0 goes to the last item of menuItems.
                        switch (getGameAction(code)) {
                            case DOWN:
                                if (++menuIndex > menuItems.length - 1) {
                                    menuIndex = 0;
                                }
                                break;
                            case UP:
                                if (--menuIndex < 0) {
                                    menuIndex = menuItems.length - 1;
                                }
                                break;
                        }
                    }
                    break;
                // During play hudMode picks the handler: 0 free walking, 1 the verb menu, 2 the
                // inventory strip, 4 the queued text pages, 8 the new-item screen, 16 a moving
                // object, 36 to 44 the puzzles, 128 and 129 the pause menu and its confirmation,
                // and 132, 133, 256 and 512 text boxes.
                case 64:
                    switch (hudMode) {
                        // Game controls
                        case 0:
                            try {
                                // Game actions are small numbers, so 1 << action lands on the
                                // matching *_PRESSED bit. getGameAction may throw
                                // IllegalArgumentException for a code with no mapping; the empty
                                // catch ignores it and the switch below still runs.
                                keyMask |= 1 << getGameAction(code);
                            } catch (Exception e) {}
                            switch (code) {
                                case -21: // FIRST SOFT : menu
                                    try {
                                        // The game saves on opening the pause menu, except while
                                        // the timed sequence runs or while an actor with itemIds[0]
                                        // == 42 is held. A failed save is ignored so the menu
                                        // still opens.
                                        if (!timerRunning) {
                                            boolean chip = false;
                                            for (int n = 0; n < heldCount; ++n)
                                                if (heldItems[n].itemIds[0] == 42)
                                                    chip = true;
                                            if (!chip)
                                                saveGame();
                                        }
                                    } catch (Exception e) {}
                                    menuIndex = 0;
                                    textScroll = 0;
                                    // Music stops before savePausedState copies textScroll,
                                    // hudMode and menuIndex; menuIndex and textScroll were reset
                                    // just before, so Resume restores them as 0.
                                    stopMidi();
                                    savePausedState();
                                    hudMode = 128;
                                    break;
                                // The inventory strip opens centred on dialogProgress 0, the
                                // middle of the carried items.
                                case -22: // SECOND SOFT : object
                                    dialogProgress = 0;
                                    hudMode = 2;
                                    break;
                                case KEY_NUM3:
                                    // 1 << UP is UP_PRESSED, and so on, so keypad 3, 1, 9 and 7
                                    // add the UP, LEFT, RIGHT and DOWN bits to keyMask.
                                    keyMask |= UP_PRESSED;
                                    break;
                                case KEY_NUM1:
                                    keyMask |= LEFT_PRESSED;
                                    break;
                                case KEY_NUM9:
                                    keyMask |= RIGHT_PRESSED;
                                    break;
                                case KEY_NUM7:
                                    keyMask |= DOWN_PRESSED;
                                    break;
                                // Key 0 opens the queued text pages at the first entry, with no
                                // scrolling.
                                case KEY_NUM0:
                                    textScroll = 0;
                                    dialogProgress = 0;
                                    hudMode = 4;
                                    break;
                                // Only FIRE does something here. handleInteraction returns at once
                                // when no object is in reach, that is when actionReady is false.
                                default: // Arrows
                                    switch (getGameAction(code)) {
                                        case FIRE:
                                            handleInteraction();
                                            break;
                                    }
                                    break;
                            }
                            break;
                        // Actions
                        case 1:
                            switch (code) {
                                case -22: // ACTION
                                    performAction();
                                    break;
                                case -21: // CANCEL
                                    // While flag 47 is clear, moving through the verbs shows
                                    // string 300 + menuIndex, which ranges over 300..304.
                                    // Cancelling sets the flag and clears the text, so this
                                    // happens only until the first cancel.
                                    if (isFlagClear(47)) {
                                        setFlag(47);
                                        currentString = null;
                                    }
                                    hudMode = 0;
                                    break;
                                default: // Arrows
                                    switch (getGameAction(code)) {
                                        case UP:
                                            if (--menuIndex < 0)
                                                menuIndex = actionVerbs.length - 1;
                                            if (isFlagClear(47))
                                                currentString = getString(300 + menuIndex);
                                            break;
                                        case DOWN:
                                            if (++menuIndex > actionVerbs.length - 1)
                                                menuIndex = 0;
                                            if (isFlagClear(47))
                                                currentString = getString(300 + menuIndex);
                                            break;
                                        case LEFT:
                                            // RIGHT puts menuIndex at actionVerbs.length, one past
                                            // the verbs, and LEFT brings it back to 0. Both apply
                                            // only while selectedCount > 0.
                                            if (selectedCount > 0)
                                                menuIndex = 0;
                                            break;
                                        case RIGHT:
                                            if (selectedCount > 0)
                                                menuIndex = actionVerbs.length;
                                            break;
                                        case FIRE:
                                            performAction();
                                            break;
                                    }
                            }
                            break;
                        // Inventory strip. FIRE toggles the centred item in the selection, RIGHT
                        // and LEFT move the strip, and UP and DOWN change menuIndex, which this
                        // strip does not draw.
                        case 2:
                            // Shared by the puzzle cases below; each one assigns it before reading
                            // it.
                            boolean solved = false;
                            switch (code) {
                                case -22: // ACTION
                                case -21: // CANCEL
                                    // Cancel clears the menuIndex before the check. Both keys then
                                    // show string 307 once, and set flag 50, when only item 2 is
                                    // selected.
                                    if (code == -21)
                                        clearSelection();
                                    if (isOnlySelected(2) && isFlagClear(50)) {
                                        setFlag(50);
                                        currentString = getString(307);
                                        hudMode = 256;
                                    } else {
                                        hudMode = 0;
                                    }
                                    break;
                                // Key 0 jumps to the queued text pages at the newest entry rather
                                // than the first.
                                case KEY_NUM0:
                                    hudMode = 4;
                                    textScroll = 0;
                                    dialogProgress = actionQueueSize - 1;
                                    break;
                                default: // Arrows
                                    switch (getGameAction(code)) {
                                        case FIRE:
                                            toggleSelected();
                                            break;
                                        case RIGHT:
                                            // dialogProgress moves through the held actors around
                                            // 0. RIGHT lowers it and LEFT raises it. The low limit
                                            // gains 1 when heldCount is even, so there are always
                                            // exactly heldCount positions. Example: 4 actors
                                            // allow -1..2 and 5 actors allow -2..2.
                                            if (dialogProgress > -heldCount / 2 + (heldCount & 1 ^ 1))
                                                dialogProgress--;
                                            break;
                                        case LEFT:
                                            if (dialogProgress < heldCount / 2)
                                                dialogProgress++;
                                            break;
                                        case UP:
                                            if (--menuIndex < 0)
                                                menuIndex = actionVerbs.length - 1;
                                            break;
                                        case DOWN:
                                            if (++menuIndex > actionVerbs.length - 1)
                                                menuIndex = 0;
                                            break;
                                    }
                            }
                            break;
                        // Queued text pages. UP and DOWN move three lines per press, each step
                        // checked against its limit, so textScroll is never decreased below 0 nor
                        // increased past lineCount - linesPerPage. LEFT and RIGHT change the page
                        // and return to its top.
                        case 4:
                            switch (code) {
                                case -21: // CANCEL
                                    hudMode = 0;
                                    textScroll = 0;
                                    break;
                                default: // Arrows
                                    switch (getGameAction(code)) {
                                        case UP:
                                            if (textScroll > 0)
                                                --textScroll;
                                            if (textScroll > 0)
                                                --textScroll;
                                            if (textScroll > 0)
                                                --textScroll;
                                            break;
                                        case DOWN:
                                            if (textScroll < lineCount - linesPerPage)
                                                ++textScroll;
                                            if (textScroll < lineCount - linesPerPage)
                                                ++textScroll;
                                            if (textScroll < lineCount - linesPerPage)
                                                ++textScroll;
                                            break;
                                        case LEFT:
                                            if (dialogProgress > 0) {
                                                dialogProgress--;
                                                textScroll = 0;
                                            }
                                            break;
                                        case RIGHT:
                                            if (dialogProgress < actionQueueSize - 1) {
                                                dialogProgress++;
                                                textScroll = 0;
                                            }
                                            break;
                                    }
                            }
                            break;
                        // Other keys do nothing here, so the item screen stays until a confirm key
                        // is pressed.
                        case 8:
                            if (code == -22 || getGameAction(code) == FIRE) {
                                // Each confirm advances newItemShown. Play resumes once newItemShown reaches
                                // newItemCount.
                                if (++newItemShown > newItemCount - 1) {
                                    hudMode = 0;
                                    // On level 6 outside hard mode, string 86 is shown when the
                                    // last held actor has itemIds[0] == 15. This branch relies on
                                    // heldCount being at least 1.
                                    if (!hardMode && level == 6 && heldItems[heldCount - 1].itemIds[0] == 15) {
                                        currentString = getString(86);
                                        hudMode = 256;
                                        textScroll = 0;
                                    }
                                }
                            }
                            break;
                        // render advances anchor.frame by one per frame in hudMode 16, so every
                        // key is ignored until the slide animation has finished.
                        case 16:
                            // Keys are ignored until anchor.frame reaches maxMoves.
                            if (anchor.frame >= maxMoves) {
                                currentText = null;
                                hudMode = 0;
                                // On level 8, ending the slide also gives item 24; addItem
                                // switches to hudMode 8, replacing the hudMode 0 set just above.
                                if (level == 8)
                                    addItem(24);
                            }
                            break;
                        // Number grid puzzle. Arrows move the cursor, FIRE toggles editing, and
                        // while editing UP and DOWN change the cell by one with wraparound between
                        // 0 and 9. The second soft key checks the grid and the first soft key
                        // leaves.
                        case 36:
                            // While a result message is up, any key dismisses it. After success
                            // string 265 the reward item is added, and addItem switches to hudMode
                            // 8, which also leaves the puzzle.
                            if (currentString != null) {
                                if (matchesCurrentString(265))
                                    addItem(2);
                                currentString = null;
                            } else if (code == -21) {
                                hudMode = 0;
                            } else if (code == -22) {
                                solved = true;
                                // The grid is solved only when all 16 cells equal layoutTable,
                                // compared as numberGrid[row][col].
                                for (int i = 0; i < 4; ++i)
                                    for (int j = 0; j < 4; ++j)
                                        solved &= (numberGrid[i][j] == layoutTable[i][j]);
                                if (solved) {
                                    setFlag(36);
                                    // Success moves every spriteType 33 NPC and its bounds to
                                    // 123456, and flag 36 keeps handleInteraction from opening the
                                    // grid again.
                                    for (int n = 0; n < npcCount; ++n) {
                                        Sprite s;
                                        if ((s = npcs[n]).spriteType == 33) {
                                            s.maxY = 123456;
                                            s.maxX = 123456;
                                            s.minY = 123456;
                                            s.minX = 123456;
                                            s.y = 123456;
                                            s.x = 123456;
                                        }
                                    }
                                    currentString = getString(265);
                                } else
                                    currentString = getString(266);
                            } else {
                                switch (getGameAction(code)) {
                                    case UP:
                                        if (editing) {
                                            if (++numberGrid[cursorRow][cursorCol] > 9)
                                                numberGrid[cursorRow][cursorCol] = 0;
                                        } else if (--cursorRow < 0)
                                            cursorRow = 3;
                                        break;
                                    case DOWN:
                                        if (editing) {
                                            if (--numberGrid[cursorRow][cursorCol] < 0)
                                                numberGrid[cursorRow][cursorCol] = 9;
                                        } else if (++cursorRow > 3)
                                            cursorRow = 0;
                                        break;
                                    // Moving sideways always ends editing, so UP and DOWN go back
                                    // to moving the cursor.
                                    case LEFT:
                                        if (--cursorCol < 0)
                                            cursorCol = 3;
                                        editing = false;
                                        break;
                                    case RIGHT:
                                        if (++cursorCol > 3)
                                            cursorCol = 0;
                                        editing = false;
                                        break;
                                    case FIRE:
                                        editing = !editing;
                                        break;
                                }
                            }
                            break;
                        // Code lock with four slots. LEFT and RIGHT cycle menuIndex through 0..4
                        // (RIGHT counts down), FIRE writes it into the next slot, and filling the
                        // fourth slot checks the code at once through a nested -22 key press.
                        case 37:
                            if (currentString != null) {
                                if (matchesCurrentString(265)) {
                                    // Dismissing the success text of the code lock takes every
                                    // held actor whose itemIds[0] is 8 to 12 out of heldItems[]. It
                                    // also zeroes selectedCount, parks spriteType 51 npcs and
                                    // clears locked on spriteType 44 npcs.
                                    for (int i = 0; i < heldCount; ++i)
                                        switch (heldItems[i].itemIds[0]) {
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                                // Removes the entry at i in place. heldCount is
                                                // decremented first, and then the heldCount - i
                                                // entries after i move down one slot. The trailing
                                                // i-- makes the loop look again at the entry that
                                                // just slid into slot i. Example: with heldCount 5
                                                // and a match at i = 1, heldCount becomes 4,
                                                // heldItems[2..4] are copied to heldItems[1..3], and the
                                                // loop continues at i = 1.
                                                System.arraycopy(heldItems, i + 1, heldItems, i, --heldCount - i--);
                                                break;
                                        }
                                    selectedCount = 0;
                                    for (int n = 0; n < npcCount; ++n) {
                                        Sprite s;
                                        if ((s = npcs[n]).spriteType == 51) {
                                            s.maxY = 123456;
                                            s.maxX = 123456;
                                            s.minY = 123456;
                                            s.minX = 123456;
                                            s.y = 123456;
                                            s.x = 123456;
                                        } else if (s.spriteType == 44) {
                                            s.locked = false;
                                        }
                                    }
                                    hudMode = 0;
                                }
                                currentString = null;
                            } else if (code == -21) {
                                hudMode = 0;
                            } else if (code == -22) {
                                solved = true;
                                for (int i = 0; i < 4; ++i)
                                    solved &= (enteredCode[i] == targetCode[i]);
                                if (solved) {
                                    setFlag(37);
                                    currentString = getString(265);
                                } else {
                                    currentString = getString(266);
                                    cursorRow = 0;
                                    for (int i = 0; i < 4; ++i)
                                        enteredCode[i] = -1;
                                }
                            } else {
                                switch (getGameAction(code)) {
                                    case RIGHT:
                                        if (--menuIndex < 0)
                                            menuIndex = 4;
                                        break;
                                    case LEFT:
                                        if (++menuIndex > 4)
                                            menuIndex = 0;
                                        break;
                                    // cursorRow counts filled slots. When it reaches 4, the
                                    // recursive call runs the -22 branch above, because
                                    // currentString is still null at this point, and that branch
                                    // either solves the lock or resets it.
                                    case FIRE:
                                        if (cursorRow < 4)
                                            enteredCode[cursorRow++] = menuIndex;
                                        if (cursorRow == 4)
                                            keyPressed(-22);
                                        break;
                                }
                            }
                            break;
                        // Sliding tile puzzle on slideGrid; render sets up its tiles and start
                        // layout the first time it draws hudMode 38. Arrows wrap the cursor, FIRE
                        // slides the cursor's tile into the empty cell when that cell is an
                        // orthogonal neighbour, and the first soft key leaves.
                        case 38:
                            if (currentString != null) {
                                if (matchesCurrentString(265))
                                    addItem(2);
                                currentString = null;
                                break;
                            }
                            if (code == -21) {
                                hudMode = 0;
                                break;
                            }
                            switch (getGameAction(code)) {
                                case UP:
                                    if (--cursorRow < 0)
                                        cursorRow = 3;
                                    break;
                                case DOWN:
                                    if (++cursorRow > 3)
                                        cursorRow = 0;
                                    break;
                                case LEFT:
                                    if (--cursorCol < 0)
                                        cursorCol = 3;
                                    break;
                                case RIGHT:
                                    if (++cursorCol > 3)
                                        cursorCol = 0;
                                    break;
                                case FIRE:
                                    int value = 0;
                                    int index = 0;
                                    // Slide the selected tile into a free neighbouring cell.
                                    for (int row = -1; row <= 1; ++row)
                                        for(int column = -1; column <= 1; ++column) {
                                            // row and column are offsets added to cursorCol and
                                            // cursorRow. The test row * row + column * column < 2
                                            // keeps the cursor cell and its four orthogonal
                                            // neighbours and drops the diagonals, whose sum is 2.
                                            int x = cursorCol + row;
                                            int y = cursorRow + column;
                                            if (row * row + column * column < 2
                                                    && x <= 3
                                                    && x >= 0
                                                    && y <= 3
                                                    && y >= 0
                                                    && slideGrid[x][y] == -1)
                                            {
                                                // slideGrid is indexed [column][row], and -1
                                                // marks the empty cell. The selected tile moves into
                                                // the empty cell and leaves -1 behind it.
                                                slideGrid[x][y] = slideGrid[cursorCol][cursorRow];
                                                slideGrid[cursorCol][cursorRow] = -1;
                                                // also ends the outer loop
                                                row = 2;
                                                break;
                                            }
                                        }
                            }
                            // The solved check runs after every key that reaches this point,
                            // arrows included. Cell [j][i] must hold i * 4 + j or be the empty
                            // cell. Example: slideGrid[1][2] must be 9.
                            solved = true;
                            for (int j = 0; j < 4; ++j)
                                for (int i = 0; i < 4; ++i)
                                    solved &= (slideGrid[j][i] == i * 4 + j || slideGrid[j][i] == -1);
                            // Success moves every spriteType 33 NPC to 123456 and shows string
                            // 265; the next key then gives item 2 through the branch at the top of
                            // this case.
                            if (solved) {
                                setFlag(38);
                                for (int i = 0; i < npcCount; ++i) {
                                    Sprite s;
                                    if ((s = npcs[i]).spriteType == 33) {
                                        s.maxY = 123456;
                                        s.maxX = 123456;
                                        s.minY = 123456;
                                        s.minX = 123456;
                                        s.y = 123456;
                                        s.x = 123456;
                                    }
                                }
                                currentString = getString(265);
                            }
                            break;
                        // Button order puzzle. Each arrow picks one of four buttons into cursorCol
                        // (UP 0, LEFT 1, DOWN 2, RIGHT 3), and FIRE records that button as the
                        // next step in assigned unless it has already been used.
                        case 39:
                            if (currentString != null) {
                                if (matchesCurrentString(265))
                                    addItem(23);
                                currentString = null;
                                cursorRow = 0;
                                break;
                            }
                            if (code == -21) {
                                hudMode = 0;
                                break;
                            }
                            switch (getGameAction(code)) {
                                case UP:
                                    cursorCol = 0;
                                    break;
                                case DOWN:
                                    cursorCol = 2;
                                    break;
                                case LEFT:
                                    cursorCol = 1;
                                    break;
                                case RIGHT:
                                    cursorCol = 3;
                                    break;
                                case FIRE:
                                    // A button already in assigned makes FIRE do nothing; return
                                    // leaves keyPressed at once and releases the lock.
                                    for (int i = 0; i < 4; ++i)
                                        if (assigned[i] == cursorCol)
                                            return;
                                    assigned[cursorRow++] = cursorCol;
                                    // After the fourth step the order must be 0, 1, 2, 3, that is
                                    // UP, LEFT, DOWN, RIGHT. Success clears puzzleActor's text;
                                    // failure clears every step, and dismissing the message resets
                                    // cursorRow to the first step.
                                    if (cursorRow == 4) {
                                        solved = true;
                                        for (int i = 0; i < 4; ++i)
                                            solved &= (assigned[i] == i);
                                        if (solved) {
                                            setFlag(39);
                                            puzzleActor.text = null;
                                            currentString = getString(265);
                                        } else {
                                            for (int i = 0; i < 4; ++i)
                                                assigned[i] = -1;
                                            currentString = getString(266);
                                        }
                                    }
                                    break;
                            }
                            break;
                        // Letter dial puzzle. Five slots hold character codes kept within 65..90
                        // by wrapping, LEFT and RIGHT pick a slot with wraparound, and the second
                        // soft key compares all five with dialTarget.
                        case 40:
                            if (currentString != null) {
                                if (matchesCurrentString(265))
                                    addItem(34);
                                currentString = null;
                            } else if (code == -21) {
                                hudMode = 0;
                            } else if (code == -22) {
                                solved = true;
                                for (int i = 0; i < 5; i++)
                                    solved &= (dialLetters[i] == dialTarget[i]);
                                if (solved) {
                                    setFlag(40);
                                    // Success clears the text of every spriteType 17 NPC.
                                    // handleInteraction starts this puzzle on level 11 from a
                                    // spriteType 17 object while flag 40 is clear.
                                    for (int n = 0; n < npcCount; ++n) {
                                        Sprite s;
                                        if ((s = npcs[n]).spriteType == 17) {
                                            s.text = null;
                                        }
                                    }
                                    currentString = getString(265);
                                } else {
                                    currentString = getString(266);
                                }
                            } else
                                switch (getGameAction(code)) {
                                    case DOWN:
                                        if (--dialLetters[cursorCol] < 65)
                                            dialLetters[cursorCol] = 90;
                                        break;
                                    case UP:
                                        if (++dialLetters[cursorCol] > 90)
                                            dialLetters[cursorCol] = 65;
                                        break;
                                    case LEFT:
                                        if (--cursorCol < 0)
                                            cursorCol = 4;
                                        break;
                                    case RIGHT:
                                        if (++cursorCol > 4)
                                            cursorCol = 0;
                                        break;
                                }
                            break;
                        // Two-bar puzzle: barLeft holds 0..5 and barRight 0..3. The cursor moves
                        // on a 3x2 grid of cells. FIRE in column 0 or 2 fills (row 0) or empties
                        // (row 1) one bar, and column 1 pours from one bar into the other. The
                        // second soft key accepts only when barLeft is exactly 4.
                        case 41:
                            if (currentString != null) {
                                // Only the success message closes the puzzle. Dismissing the
                                // failure text leaves it open and puts cursorRow back on the top
                                // row.
                                if (matchesCurrentString(265)) {
                                    hudMode = 0;
                                }
                                currentString = null;
                                cursorRow = 0;
                            } else if (code == -21) {
                                hudMode = 0;
                            } else if (code == -22) {
                                solved = (barLeft == 4);
                                if (solved) {
                                    setFlag(41);
                                    currentString = getString(265);
                                    // On success the spriteType 55 NPCs, taken in npcs order, move
                                    // to these five positions one after another, so a level using
                                    // this puzzle must have no more than five of them.
                                    int[] v1 = {218, 281, 281, 345, 281};
                                    int[] v2 = {265, 200, 265, 265, 329};
                                    int index = 0;
                                    for (int i = 0; i < npcCount; ++i) {
                                        Sprite s;
                                        if ((s = npcs[i]).spriteType == 55) {
                                            s.setPosition(v1[index], v2[index++]);
                                        }
                                    }
                                } else
                                    currentString = getString(266);
                            }
                            else
                                switch (getGameAction(code)) {
                                    case FIRE:
                                        switch (cursorCol) {
                                            case 0:
                                                if (cursorRow == 0)
                                                    barLeft = 5;
                                                else
                                                    barLeft = 0;
                                                break;
                                            case 1:
                                                if (cursorRow == 0) {
                                                    // Pouring moves one unit at a time until the
                                                    // receiving bar is full or the other is empty.
                                                    // Example: barLeft 5 and barRight 1 pour to barLeft
                                                    // 3 and barRight 3.
                                                    while (barRight < 3 && barLeft > 0) {
                                                        barRight++;
                                                        barLeft--;
                                                    }
                                                } else {
                                                    while (barRight > 0 && barLeft < 5) {
                                                        barRight--;
                                                        barLeft++;
                                                    }
                                                }
                                                break;
                                            case 2:
                                                if (cursorRow == 0)
                                                    barRight = 3;
                                                else
                                                    barRight = 0;
                                                break;
                                        }
                                        break;
                                    case LEFT:
                                        if (cursorCol > 0)
                                            --cursorCol;
                                        break;
                                    case RIGHT:
                                        if (cursorCol < 2)
                                            ++cursorCol;
                                        break;
                                    case UP:
                                        if (cursorRow > 0)
                                            --cursorRow;
                                        break;
                                    case DOWN:
                                        if (cursorRow < 1)
                                            cursorRow = 1;
                                        break;
                                }
                            break;
                        // Lever puzzle. Three levers each sit in position 0..2; LEFT and RIGHT
                        // pick a lever and UP and DOWN move it. Success unlocks spriteType 44 NPCs
                        // whose frame is 7 and sets flag 43, which stops handleInteraction from
                        // starting it again.
                        case 43:
                            if (currentString != null) {
                                if (matchesCurrentString(265)) {
                                    for (int n = 0; n < npcCount; ++n) {
                                        Sprite s;
                                        if ((s = npcs[n]).spriteType == 44 && s.frame == 7) {
                                            s.locked = false;
                                        }
                                    }
                                    setFlag(43);
                                    hudMode = 0;
                                    // The lever images are freed when the puzzle closes; render
                                    // reloads them the next time it draws hudMode 43 with
                                    // leverImages null.
                                    leverImages = null;
                                    System.gc();
                                }
                                currentString = null;
                                cursorRow = 0;
                            } else if (code == -21) {
                                hudMode = 0;
                                leverImages = null;
                            } else if (code == -22) {
                                solved = true;
                                // The answer is leverPositions = {2, 1, 0}. Each choice is clamped to
                                // 0..2 and does not wrap.
                                for (int i = 0; i < 3; ++i)
                                    solved &= (leverPositions[i] == 2 - i);
                                currentString = getString(solved ? 265 : 266);
                            } else
                                switch (getGameAction(code)) {
                                    case UP:
                                        if (leverPositions[cursorCol] > 0)
                                            --leverPositions[cursorCol];
                                        break;
                                    case DOWN:
                                        if (leverPositions[cursorCol] < 2)
                                            ++leverPositions[cursorCol];
                                        break;
                                    case LEFT:
                                        if (cursorCol > 0)
                                            --cursorCol;
                                        break;
                                    case RIGHT:
                                        if (cursorCol < 2)
                                            ++cursorCol;
                                        break;
                                }
                            break;
                        // Coloured bar puzzle. When selectedColor is set (levels 1, 4, 5 and 6),
                        // one FIRE on the bar of that colour solves it and stops the countdown,
                        // and any other bar ends play in gameMode 123. When selectedColor is -1,
                        // all five bars must be pressed in colorSequence order.
                        case 44:
                            if (currentString != null) {
                                // Dismissing success sets flag 44 and clears the text of
                                // spriteType 7 NPCs. In ordered mode it requests level 0
                                // (nextLevel 0) and shows string 113, which starts the 113..117
                                // chain in advanceDialogue that ends on the end screen. Otherwise
                                // NPCs whose text is string 108 lose that text and are unlocked.
                                if (matchesCurrentString(265)) {
                                    setFlag(44);
                                    for (int n = 0; n < npcCount; ++n) {
                                        Sprite s;
                                        if ((s = npcs[n]).spriteType == 7) {
                                            s.text = null;
                                        }
                                    }
                                    if (selectedColor == -1) {
                                        loadFrameCount = 0;
                                        nextLevel = 0;
                                        currentString = getString(113);
                                        hudMode = 256;
                                    } else {
                                        for (int n = 0; n < npcCount; ++n) {
                                            Sprite s;
                                            if (matchesStringAt((s = npcs[n]).text, 108)) {
                                                s.text = null;
                                                s.locked = false;
                                            }
                                        }
                                        hudMode = 0;
                                    }
                                    wireImages = null;
                                    System.gc();
                                }
                                // String 113 has to stay up across the level load, so it is the
                                // only message not cleared here. render also keeps the string
                                // cache while 113 is shown, so this identity test and the chain in
                                // advanceDialogue keep matching.
                                if (currentString != getString(113)) {
                                    currentString = null;
                                }
                                cursorRow = 0;
                            } else if (code == -21) {
                                hudMode = 0;
                                wireImages = null;
                            } else {
                                switch (getGameAction(code)) {
                                    case FIRE:
                                        if (selectedColor > -1) {
                                            if (wireColors[cursorCol] == selectedColor) {
                                                wireCut[cursorCol] = true;
                                                // Each level records its own solved flag (29, 28,
                                                // 27, 26); isActionAllowed reads these so the puzzle
                                                // cannot be started again on that level.
                                                switch (level) {
                                                    case 1:
                                                        setFlag(29);
                                                        break;
                                                    case 4:
                                                        setFlag(28);
                                                        break;
                                                    case 5:
                                                        setFlag(27);
                                                        break;
                                                    case 6:
                                                        setFlag(26);
                                                        break;
                                                }
                                                timerRunning = false;
                                                currentString = getString(265);
                                            } else {
                                                wireImages = null;
                                                System.gc();
                                                gameMode = 123;
                                            }
                                        } else if(!wireCut[cursorCol]) {
                                            // In ordered mode, colorIndex advances on every new
                                            // press, right or wrong, and a wrong color ends in
                                            // gameMode 123. With colorSequence equal to wireColors
                                            // as initialised, the bars must be pressed from 0 to
                                            // 4. A bar already filled is ignored.
                                            if (wireColors[cursorCol] == colorSequence[colorIndex++]) {
                                                wireCut[cursorCol] = true;
                                                if (colorIndex == 5) {
                                                    timerRunning = false;
                                                    currentString = getString(265);
                                                }
                                            } else {
                                                wireImages = null;
                                                System.gc();
                                                gameMode = 123;
                                            }
                                        }
                                        break;
                                    case LEFT:
                                        if (cursorCol > 0)
                                            --cursorCol;
                                        break;
                                    case RIGHT:
                                        if (cursorCol < 4)
                                            ++cursorCol;
                                        break;
                                }
                            }
                            break;
                         // Pause menu. Resume and the first soft key both restore the saved HUD
                         // state and restart the music; Sound toggles and stores the setting; Back
                         // to menu asks for confirmation in hudMode 129.
                         case 128:// submenu
                            if (code == -21) { // CANCEL
                                if (soundOn)
                                    playMidi(0);
                                if (timerRunning) {
                                    // While the timed sequence runs, timerStart is set from
                                    // timerElapsed on the way back to play. Resume below does
                                    // the same.
                                    timerStart = System.currentTimeMillis() - timerElapsed;
                                }
                                textScroll = pausedTextScroll;
                                menuIndex = pausedMenuIndex;
                                hudMode = pausedHudMode;
                                break;
                            }
                            // Keys other than confirm keys only move the cursor; a confirm falls
                            // through to the action for menuIndex below.
                            if (code != -22 && getGameAction(code) != FIRE) {
                                switch (getGameAction(code)) {
                                    case DOWN:
                                        // DOWN wraps through the remainder, while UP wraps with an
                                        // explicit check.
                                        menuIndex = ++menuIndex % pauseMenu.length;
                                        break;
                                    case UP:
                                        if (--menuIndex < 0)
                                            menuIndex = pauseMenu.length - 1;
                                        break;
                                }
                                break;
                            }
                            switch (menuIndex) {
                                // Resume
                                case 0: {
                                    if (soundOn)
                                        playMidi(0);
                                    if (timerRunning) {
                                        timerStart = System.currentTimeMillis() - timerElapsed;
                                    }
                                    textScroll = pausedTextScroll;
                                    menuIndex = pausedMenuIndex;
								
                                    hudMode = pausedHudMode;
                                    break;
                                }
                                // Sound
                                case 1: {
                                    // The Sound entry toggles in place and its label shows the new
                                    // state. saveSoundSetting stores it in record 1 at once, and
                                    // the label reaches mainMenu[1] when play is left.
                                    soundOn = !soundOn;
                                    pauseMenu[menuIndex] = (soundOn ? "Sound: Yes" : "Sound: No");
                                    saveSoundSetting();
                                    break;
                                }
                                // Back to menu
                                case 2:
                                    // The confirmation starts on 1, so an immediate confirm
                                    // returns to the pause menu. Only menuIndex 0 leaves the game.
                                    menuIndex = 1;
                                    hudMode = 129;
                                    break;
                            }
                            break;
                        // Yes/No confirmation where menuIndex 0 is Yes. Any key that is neither
                        // the first soft key nor a confirm flips between the two entries with XOR.
                        case 129:// confirm return to menu
                            if (code == -21) { // CANCEL
                                hudMode = 128;

                                break;
                            }
                            if (code == -22 || getGameAction(code) == FIRE) { // ACTION
                                if (menuIndex == 0) {
                                    // Leaving to the menu saves under the same conditions as
                                    // opening the pause menu: not while the countdown runs and not
                                    // while an item with id 42 is carried.
                                    try {
                                        if (!timerRunning) {
                                            boolean chip = false;
                                            for (int n = 0; n < heldCount; ++n)
                                                if (heldItems[n].itemIds[0] == 42)
                                                    chip = true;
                                            if (!chip)
                                                saveGame();
                                        }
                                    } catch (Exception e) {}
                                    releaseLevel();
                                    menuPage = 0;
                                    menuItems = mainMenu;
                                    menuIndex = 0;
                                    // Carries the current sound label from the pause menu back
                                    // into the main menu.
                                    mainMenu[1] = pauseMenu[1];
                                    if (soundOn)
                                        playMidi(0);
                                    gameMode = 2;
                                } else
                                    hudMode = 128;
                                break;
                            }
                            menuIndex ^= 1;
                            break;
                        // Dialog
                        case 256:
                            // Both the second soft key and FIRE go through advanceDialogue, which
                            // either shows the next string of a chain or closes the box.
                            if (code == -22) { // ACTION
                                advanceDialogue();
                            } else
                                switch (getGameAction(code)) {
                                    case UP:
                                        if (textScroll > 0)
                                            --textScroll;
                                        break;
                                    case DOWN:
                                        if (textScroll < lineCount - linesPerPage)
                                            ++textScroll;
                                        break;
                                    case FIRE:
                                        advanceDialogue();
                                        break;
                                }
                            break;
                        // Level title box shown by render on the first frame of a level; any key
                        // closes it.
                        case 512:
                            currentString = null;
                            hudMode = 0;
                            break;
                        // hudMode 132 shows dialogText, or fallbacks. A confirm closes it. If the
                        // text was string 109, the first spriteType 56 NPC moves to 253, 231 and
                        // string 88 starts the chain that ends in hard mode on level 13. Otherwise
                        // busy is cleared, which ends the hero's busy frame.
                        case 132:
                            if (code == -22 || getGameAction(code) == FIRE) {
                                hudMode = 0;
                                if (matchesStringAt(dialogText, 109)) {
                                    for (int n = 0; n < npcCount; ++n) {
                                        Sprite s;
                                        if ((s = npcs[n]).spriteType == 56) {
                                            s.x = 253;
                                            s.y = 231;
                                            break;
                                        }
                                    }
                                    currentString = getString(88);
                                    hudMode = 256;
                                } else
                                    busy = false;
                                dialogText = null;
                                textScroll = 0;
                            } else
                                switch (getGameAction(code)) {
                                    case UP:
                                        if (textScroll > 0)
                                            --textScroll;
                                        break;
                                    case DOWN:
                                        if (textScroll < lineCount - linesPerPage)
                                            ++textScroll;
                                        break;
                                }
                            break;
                        // Intro screen opened by loadLevel or advanceDialogue. A confirm starts
                        // the music if none is playing, and any key continues. On the opening
                        // start (previousLevel 0 and level 0), string 27 follows and begins the
                        // 27, 293..297 chain. If the intro was string 264, the 60-second countdown
                        // starts now.
                        case 133:
                            if ((code == -22 || getGameAction(code) == FIRE) && soundOn && audioPlayer == null)
                                playMidi(0);
                            if (previousLevel == 0 && level == 0) {
                                currentString = getString(27);
                                hudMode = 256;
                            } else {
                                if (matchesStringAt(introText, 264)) {
                                    timerRunning = true;
                                    timerStart = System.currentTimeMillis();
                                }
                                hudMode = 0;
                            }
                            break;
                    }
                    break;
                // Failure screen. The first soft key returns to the menu. The second soft key or
                // FIRE calls initLevel, which reloads from the saved records, so play resumes from
                // the last save.
                case 123:
                    boolean retry = false;
                    switch (code) {
                        case -21: // CANCEL
                            releaseLevel();
                            menuPage = 0;
                            menuItems = mainMenu;
                            menuIndex = 0;
                            mainMenu[1] = pauseMenu[1];
                            gameMode = 2; // main
                            break;
                        case -22: // ACTION
                            retry = true;
                            // no break here is intended
                        default:
                            // The second soft key reaches here with retry set, and other keys only
                            // when they map to FIRE; both reload, and all remaining keys break out
                            // unchanged.
                            if (!retry && getGameAction(code) != FIRE)
                                break;
                            try {
                                initLevel();
                            } catch (Exception ex) {
                                break;
                            }
                            break;
                    }
                    break;
                // End screen. A confirm deletes the whole save store, so the next Play starts a
                // new game, then returns to the main menu.
                case 124:
                    if (code == -22 || getGameAction(code) == FIRE) {
                        try {
                            RecordStore.deleteRecordStore("shm");
                        } catch (RecordStoreException exception) {}
                        releaseLevel();
                        menuPage = 0;
                        menuItems = mainMenu;
                        menuIndex = 0;
                        mainMenu[1] = pauseMenu[1];
                        gameMode = 2; // main
                    }
                    break;
                default:
                    break;
            }
        }
    }


	public int offsetX2;
	/**
	 * Item that advanceDialogue gives when string 58 is dismissed; every one-item placement in
	 * performAction that shows 58 sets its own value first.
	 */
	public int rewardItem;

	// Carries out the chosen action (menuIndex) on the current object.
	private void performAction() {
		// Each verb ends by choosing what is shown next: a text box (132 or 256), the new-item
		// screen (8), the slide animation (16), the queued text pages (4) or play (0). Level
		// changes are only requested, by setting nextLevel and loadFrameCount for render to act
		// on. Use is a list of level- and item-specific rules tried in order, and the first rule
		// whose condition holds wins.
		Sprite sprite;
		// The first verb used also ends the verb hints shown in the verb menu.
		if (isFlagClear(47)) {
			setFlag(47);
			currentString = null;
		}
		// On some levels one part of an object is redirected to focus, the actor loadLevel marked
		// for that level, while focus.frame is below 15. handleInteraction applies the first three
		// of these same redirects.
		if (level == 7 && current.frame == 10 && focus.frame < 15) {
			current = focus;
		}
		if ((level == 2 || level == 10) && current.spriteType == 48
				&& focus.frame < 15) {
			current = focus;
		}
		if (level == 1 && current.spriteType == 44 && current.frame == 11
				&& focus.frame < 15) {
			current = focus;
		}
		if (level == 5 && current.spriteType == 44 && current.frame == 6
				&& isFlagClear(1)) {
			current = focus;
		}
		switch (menuIndex) {
		case 0:
			// Observe. Doors (spriteType 44) show their own text only when they are locked or have
			// frame -1 and carry text; any other door falls through to the fixed door messages at
			// the end of this case. Non-door objects go on to the next test.
			if (current.spriteType != 44
					|| (current.locked || current.frame == -1) && current.text != null) {
				// In normal mode on level 13, observing a spriteType 55 NPC without text counts
				// the spriteType 31 actors already placed (frame 123456) and shows string 109 when
				// all four are in place, else string 83.
				if (hardMode || level != 13 || current.spriteType != 55
						|| current.text != null) {
					textScroll = 0;
					dialogText = current.text;
					hudMode = 132;
					return;
					}
				{
					int solved = 0;
					for (int i = 0; i < dynamicCount; ++i) {
						sprite = dynamicActors[i];
						if (sprite.spriteType == 31 && sprite.frame == 123456) {
							++solved;
						}
					}
					currentString = (solved == 4) ? getString(109) : getString(83);
					textScroll = 0;
					hudMode = 256;
					return;
				}
			}
			// Door messages: string 17 when locked, 40 when frame is -1, and 268 otherwise.
			currentString = current.locked ? getString(17) : (current.frame == -1 ? getString(40) : getString(268));
			textScroll = 0;
			hudMode = 256;
			return;
		case 1:
			// Take fails with string 6 when the object has nothing to give, is spriteType 1, or is
			// on level 12 before flag 23; busy stays set while that box is open.
			if (!current.hasItems || current.itemIds == null
					|| current.itemIds.length <= 0 || current.spriteType == 1
					|| level == 12 && isFlagClear(23)) {
				dialogText = getString(6);
				hudMode = 132;
				busy = true;
				return;
			}
			{
				int[] itemIds = current.itemIds;
				// The entry count is also left in newItemCount.
				int count = newItemCount = itemIds.length;
				int first;
				// Only the first entry's sign picks the branch, and every entry follows it.
				// Non-negative entries become new actors, negative ones are queued as actions.
				// itemIds is non-empty here because of the length check above.
				if ((first = itemIds[0]) > -1) {
					for (int i = 0; i < count; ++i) {
						// Each taken id becomes a new carried Sprite. heldItems has 32 slots, so
						// the carried total must stay within that.
						heldItems[heldCount++] = new Sprite(itemIds[i]);
					}
				} else {
					for (int i = 0; i < count; ++i) {
						actionQueue[actionQueueSize++] = itemIds[i];
					}
				}

				// Taking empties the object. Objects that vanish also lose their image and move
				// with their bounds to 123456; others only lose their text.
				current.hasItems = false;
				if (current.vanishesWhenTaken) {
					current.image = null;
					current.x = current.y = current.minX = current.minY
							= current.maxX = current.maxY = 123456;
				} else {
					current.text = null;
				}
				newItemShown = 0;
				// For queued actions, dialogProgress points at the last entry just queued, and
				// hudMode 4 starts playing it. Spawned actors use hudMode 8 instead.
				if (first < 0) {
					dialogProgress = actionQueueSize - 1;
					textScroll = 0;
					hudMode = 4;
				} else {
					hudMode = 8;
				}
				return;
			}
		case 2:
			// Move fails with string 7 for fixed objects, and always on levels 7 and 12. Otherwise
			// the object becomes anchor and render slides it by its offset over maxMoves frames in
			// hudMode 16.
			if (!current.movable || level == 7 || level == 12) {
				dialogText = getString(7);
				hudMode = 132;
				busy = true;
				return;
			}
			{
				// movable is cleared, so each object can be moved only once.
				current.movable = false;
				current.text = null;

				anchor = current;
				// maxMoves is the larger absolute offset, so the slide takes one frame per pixel
				// of the longer axis. Example: offsets 12 and -30 give maxMoves 30.
				maxMoves = Math.max(Math.abs(anchor.offsetX),
						Math.abs(anchor.offsetY));
				hudMode = 16;
				return;
			}
		case 3:
			// Open on the two-key doors, level 11 frame 12 and level 2 frame 3, refuses item 2
			// alone with string 32; these need items 2 and 3 together under Use.
			if ((level == 11 && current.frame == 12 || level == 2
					&& current.frame == 3)
					&& current.locked && isOnlySelected(2)) {
				currentString = getString(32);
				textScroll = 0;
				hudMode = 256;
				return;
			}
			if (level == 11 && current.spriteType == 44 && current.frame == 13
					&& isFlagClear(23)) {
				currentString = getString(269);
				textScroll = 0;
				hudMode = 256;
				return;
			}
			// On level 4 in normal mode, the locked frame 5 door shows its own text instead of
			// opening.
			if (level == 4 && !hardMode && current.frame == 5 && current.locked)
			{
				currentString = current.text;
				textScroll = 0;
				hudMode = 256;
				return;
			}
			// Doors keep their target level in frame. A locked door opens with item 2 alone
			// selected, and the item is used up. An unlocked door with frame -1 only shows text,
			// and any other door saves and requests its level.
			if (current.spriteType == 44) {
				if (current.locked) {
					if (isOnlySelected(2)) {
						current.locked = false;
						// loadFrameCount 0 makes render draw the loading image for one frame
						// before it loads nextLevel.
						nextLevel = current.frame;
						loadFrameCount = 0;
						clearSelection();
						removeItem(2);
						// Save failures are only printed. nextLevel and loadFrameCount are already
						// updated, so play continues either way.
						try {
							// saveGame runs after nextLevel is set, so record 2 stores the
							// destination and Continue resumes there.
							saveGame();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// A locked door without the key shows its own text if it has any, else
						// string 17.
						currentString = current.text != null ? current.text : getString(17);
						textScroll = 0;
						hudMode = 256;
					}
				}
				else if (current.frame == -1) {
					currentString = current.text != null ? current.text : getString(40);
					textScroll = 0;
					hudMode = 256;
				}
				else {
					// Unlocked doors request their level and save straight away, with no message.
					loadFrameCount = 0;
					nextLevel = current.frame;
					try {
						saveGame();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return;
			}
			else {
				dialogText = getString(8);
				hudMode = 132;
				busy = true;
				return;
			}
		// Back returns to walking without acting.
		case 4:
			hudMode = 0;
			return;
		// Use rules. Each compares the selected items by itemIds[0]; isOnlySelected(n) means
		// exactly one item, with id n, is selected.
		case 5:
			// Object with string 102 and two items selected: both ids must be 0 or 38. It removes
			// them, unlocks every NPC with frame 6 and requests level 6; the break ends the method
			// just as a return would.
			if (matchesStringAt(current.text, 102) && selectedCount == 2) {
				int matches = 0;
				for (int j = 0; j < selectedCount; ++j) {
					switch (selectedItems[j].itemIds[0]) {
					case 0:
					case 38:
						++matches;
					}
				}
				if (matches == 2) {
					clearSelection();
					removeItem(0);
					removeItem(38);
					for (int i = 0; i < npcCount; ++i) {
						sprite = npcs[i];
						if (sprite.frame == 6) {
							sprite.locked = false;
						}
					}
					loadFrameCount = 0;
					nextLevel = 6;
					break;
				} else {
					currentString = getString(270);
					hudMode = 256;
					return;
				}
			}
			// Object with string 98 and item 22 or 13 alone, once (flag 24): action -18 is queued
			// and its page opened at once. The selected item is not used up.
			if (matchesStringAt(current.text, 98)
					&& (isOnlySelected(22) || isOnlySelected(13))
					&& isFlagClear(24)) {
				clearSelection();
				setFlag(24);
				current.text = null;
				actionQueue[actionQueueSize++] = -18;
				dialogProgress = actionQueueSize - 1;
				textScroll = 0;
				hudMode = 4;
				return;
			}
			if (level == 10 && current.spriteType == 44 && current.frame == 0
					&& isOnlySelected(5)) {
				clearSelection();
				current.locked = false;
				hudMode = 0;
				return;
			}
			// Level 10: item 39 on a door is used up and the door's text becomes string 95. The
			// same String object is stored in both fields, so later identity checks against string
			// 95 match it.
			if (level == 10 && current.spriteType == 44 && isOnlySelected(39)) {
				clearSelection();

				removeItem(39);
				dialogText = current.text = getString(95);

				hudMode = 132;
				return;
			}
			// Level 13: one of items 32..35 on a spriteType 55 NPC snaps that NPC's child actors
			// (parent == current) onto it, makes them solid and sets their frame to 123456. All
			// placed children are then counted, and four placed gives the first textless
			// spriteType 55 NPC string 109.
			if (level == 13 && current.spriteType == 55
					&& (isOnlySelected(32) || isOnlySelected(33)
							|| isOnlySelected(34) || isOnlySelected(35))) {
				int solved = 0;
				for (int i = 0; i < dynamicCount; ++i) {
					sprite = dynamicActors[i];
					if (sprite.parent == current) {
						// Children are placed 2 px right of and 16 px above the target's position.
						sprite.x = current.x + 2;
						sprite.y = current.y - 16;
						sprite.solid = true;

						sprite.frame = 123456;
					}
					if (sprite.frame == 123456) {
						++solved;
					}
				}
				if (solved == 4) {
					for (int i = 0; i < npcCount; ++i) {
						sprite = npcs[i];
						if (sprite.spriteType == 55 && sprite.text == null) {
							sprite.text = getString(109);
							sprite.solid = true;
							break;
						}
					}
				}

				// clearSelection only resets the count and the selected marks, so selectedItems[0]
				// still holds the used item when removeItem reads it below.
				clearSelection();
				removeItem(selectedItems[0].itemIds[0]);

				hudMode = 0;
				return;
			}
			if (level == 11 && current.spriteType == 44 && current.frame == 13
					&& isFlagClear(23)) {
				currentString = getString(269);
				textScroll = 0;
				hudMode = 256;
				return;
			}
			// Level 12 has four sockets (strings 80, 79, 78 and 77) taking items 26, 0, 25 and 36
			// and setting flags 21, 20, 19 and 18. Success shows string 267, whose dismissal calls
			// activateTriggers; once all four flags are set that starts the level 12 slide.
			if (level == 12 && matchesStringAt(current.text, 80)
					&& isFlagClear(21)) {
				if (isOnlySelected(26)) {
					setFlag(21);
					clearSelection();
					removeItem(26);
					currentString = getString(267);
					hudMode = 256;
				} else {
					currentString = getString(266);
					hudMode = 256;
				}
				return;
			}
			if (level == 12 && matchesStringAt(current.text, 79)
					&& isFlagClear(20)) {
				if (isOnlySelected(0)) {
					setFlag(20);
					clearSelection();
					removeItem(0);
					currentString = getString(267);
					hudMode = 256;
				} else {
					currentString = getString(266);
					hudMode = 256;
				}
				return;
			}
			if (level == 12 && matchesStringAt(current.text, 78)
					&& isFlagClear(19)) {
				if (isOnlySelected(25)) {
					setFlag(19);
					clearSelection();
					removeItem(25);
					currentString = getString(267);
					hudMode = 256;
				} else {
					currentString = getString(266);
					hudMode = 256;
				}
				return;
			}
			if (level == 12 && matchesStringAt(current.text, 77)
					&& isFlagClear(18)) {
				if (isOnlySelected(36)) {
					setFlag(18);
					clearSelection();
					removeItem(36);
					currentString = getString(267);
					hudMode = 256;
				} else {
					currentString = getString(266);
					hudMode = 256;
				}
				return;
			}
			// Level 10: exactly five selected items, every one from 27..31, once (flag 17).
			if (level == 10 && matchesStringAt(current.text, 60)
					&& selectedCount == 5 && isFlagClear(17)) {
				int matches = 0;
				// All five selected items must fall in 27..31. Matching actors are then removed
				// and locked NPCs are unlocked.
				for (int i = 0; i < selectedCount; ++i) {
					switch (selectedItems[i].itemIds[0]) {
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
						++matches;
					}
				}
				if (matches == 5) {
					setFlag(17);
					clearSelection();
					for (int i = 0; i < heldCount; ++i) {
						switch (heldItems[i].itemIds[0]) {
						case 27:
						case 28:
						case 29:
						case 30:
						case 31:
							// Removes heldItems[i] by shifting the tail left one slot. heldCount is
							// decremented first, so the copy length is the new count minus i, and
							// i-- makes the loop look again at the element that slid into slot i.
							// Example: with 5 actors and i = 1, the count becomes 4 and 3 entries
							// move from 2..4 to 1..3.
							System.arraycopy(heldItems, i + 1, heldItems, i,
									--heldCount - i--);
						}
					}
					// Every locked NPC on the level is unlocked, not only the object used.
					for (int i = 0; i < npcCount; ++i) {
						sprite = npcs[i];
						if (sprite.locked) {
							sprite.locked = false;
						}
					}

					currentString = getString(61);
					textScroll = 0;
				} else {
					currentString = getString(270);
				}

				hudMode = 256;
				return;
			}
			// Level 10: item 5 on a spriteType 48 object moves it to 123456 and gives item 32;
			// item 5 is kept, and addItem clears the selection.
			if (level == 10 && current.spriteType == 48
					&& isOnlySelected(5) && isFlagClear(16)) {
				setFlag(16);
				current.x = current.y = current.minX = current.minY
						= current.maxX = current.maxY = 123456;
				addItem(32);
				return;
			}
			// An object with string 70 takes item 21 once (flag 15) and gives item 2 at once. The
			// later rule for string 70 with item 18 is reached only when this one does not match.
			if (matchesStringAt(current.text, 70) && isOnlySelected(21)
					&& isFlagClear(15)) {
				setFlag(15);
				removeItem(21);
				addItem(2);
				return;
			}
			// These six placements show string 58 instead of giving the reward directly;
			// advanceDialogue calls addItem(rewardItem) when 58 is dismissed.
			if (matchesStringAt(current.text, 72) && isOnlySelected(20)
					&& isFlagClear(14)) {
				setFlag(14);
				removeItem(20);
				currentString = getString(58);
				hudMode = 256;
				// Each of these one-item placements sets its own flag and a distinct rewardItem
				// from 16 to 21.
				rewardItem = 21;
				return;
			}
			if (matchesStringAt(current.text, 71) && isOnlySelected(19)
					&& isFlagClear(13)) {
				setFlag(13);
				removeItem(19);
				currentString = getString(58);
				hudMode = 256;
				rewardItem = 20;
				return;
			}
			if (matchesStringAt(current.text, 70) && isOnlySelected(18)
					&& isFlagClear(12)) {
				setFlag(12);
				removeItem(18);
				currentString = getString(58);
				hudMode = 256;
				rewardItem = 19;
				return;
			}
			if (matchesStringAt(current.text, 69) && isOnlySelected(17)
					&& isFlagClear(11)) {
				setFlag(11);
				removeItem(17);
				currentString = getString(58);
				hudMode = 256;
				rewardItem = 18;
				return;
			}
			if (matchesStringAt(current.text, 68) && isOnlySelected(16)
					&& isFlagClear(10)) {
				setFlag(10);
				removeItem(16);
				currentString = getString(58);
				hudMode = 256;
				rewardItem = 17;
				return;
			}
			if (matchesStringAt(current.text, 67) && isOnlySelected(15)
					&& isFlagClear(9)) {
				setFlag(9);
				removeItem(15);
				currentString = getString(58);
				hudMode = 256;
				rewardItem = 16;
				return;
			}
			// Level 8: item 22 or 13 on a spriteType 5 object, once (flag 8), queues action -8 and
			// opens its page.
			if (level == 8 && current.spriteType == 5
					&& (isOnlySelected(22) || isOnlySelected(13))
					&& isFlagClear(8)) {
				setFlag(8);
				clearSelection();
				current.text = null;
				actionQueue[actionQueueSize++] = -8;
				dialogProgress = actionQueueSize - 1;
				textScroll = 0;
				hudMode = 4;
				return;
			}
			// Level 7: items 23 and 24 together on a spriteType 18 object, once (flag 7), remove
			// both, turn the object into spriteType 15 with that image and then slide it like
			// Move. A failed image load is ignored.
			if (level == 7 && current.spriteType == 18 && selectedCount == 2
					&& isFlagClear(7)) {
				int matches = 0;
				for (int i = 0; i < selectedCount; ++i) {
					switch (selectedItems[i].itemIds[0]) {
					case 23:
					case 24:
						++matches;
					}
				}
				if (matches == 2) {
					setFlag(7);
					clearSelection();
					for (int i = 0; i < heldCount; ++i) {
						switch (heldItems[i].itemIds[0]) {
						case 23:
						case 24:
							System.arraycopy(heldItems, i + 1, heldItems, i,
									--heldCount - i--);
						}
					}
					try {
						current.spriteType = 15;
						current.image = loadImage("/sprites", 15, false);
					} catch (Exception e) {
					}
					anchor = current;
					maxMoves = Math.max(Math.abs(anchor.offsetX),
							Math.abs(anchor.offsetY));
					hudMode = 16;
				} else {
					currentString = getString(270);
					hudMode = 256;
				}
				return;
			}
			// Level 11 frame 12 door: items 2 and 3 together unlock it, remove both, request the
			// level in frame and save. The level 2 frame 3 door below works the same way with flag
			// 6.
			if (level == 11 && current.frame == 12 && current.locked
					&& selectedCount == 2 && isFlagClear(22)) {
				int matches = 0;
				for (int i = 0; i < selectedCount; ++i) {
					switch (selectedItems[i].itemIds[0]) {
					case 2:
					case 3:
						++matches;
					}
				}
				if (matches == 2) {
					setFlag(22);
					current.locked = false;
					clearSelection();
					for (int i = 0; i < heldCount; ++i) {
						switch (heldItems[i].itemIds[0]) {
						case 2:
						case 3:
							System.arraycopy(heldItems, i + 1, heldItems, i,
									--heldCount - i--);
						}
					}
					nextLevel = current.frame;
					loadFrameCount = 0;
					try {
						saveGame();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					currentString = getString(270);
					hudMode = 256;
				}
				return;
			}
			if (level == 11 && current.frame == 12 && current.locked
					&& isOnlySelected(2)) {
				currentString = getString(32);
				textScroll = 0;
				hudMode = 256;
				return;
			}
			if (level == 2 && current.frame == 3 && current.locked
					&& selectedCount == 2 && isFlagClear(6)) {
				int matches = 0;
				for (int i = 0; i < selectedCount; ++i) {
					switch (selectedItems[i].itemIds[0]) {
					case 2:
					case 3:
						++matches;
					}
				}
				if (matches == 2) {
					setFlag(6);
					current.locked = false;
					clearSelection();
					for (int i = 0; i < heldCount; ++i) {
						switch (heldItems[i].itemIds[0]) {
						case 2:
						case 3:
							System.arraycopy(heldItems, i + 1, heldItems, i,
									--heldCount - i--);
						}
					}
					nextLevel = current.frame;
					loadFrameCount = 0;
					try {
						saveGame();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					currentString = getString(270);
					hudMode = 256;
				}
				return;
			}
			if (level == 2 && current.frame == 3 && current.locked
					&& isOnlySelected(2)) {
				currentString = getString(32);
				textScroll = 0;
				hudMode = 256;
				return;
			}
			// Any other locked door opens with item 2 alone, exactly as under Open.
			if (current.spriteType == 44 && current.locked
					&& isOnlySelected(2)) {
				current.locked = false;
				nextLevel = current.frame;
				loadFrameCount = 0;
				clearSelection();
				removeItem(2);
				try {
					saveGame();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			// Level 2: item 13 on a spriteType 48 object, once (flag 4), moves the object to
			// 123456 and gives item 2; item 13 is kept.
			if (level == 2 && current.spriteType == 48
					&& isOnlySelected(13) && isFlagClear(4)) {
				setFlag(4);
				clearSelection();
				current.text = null;
				current.x = current.y = current.minX = current.minY
						= current.maxX = current.maxY = 123456;
				addItem(2);
				return;
			}
			// Item 5 on a spriteType 1 object with string 36, on level 3 (flag 3) or level 11
			// (flag 25), turns it into spriteType 49 with string 12, bounds min 0, size -100, max
			// -200 and the spriteType 49 image; item 5 is kept. A spriteType 1 object with other
			// text shows string 35.
			if (current.spriteType == 1 && isOnlySelected(5)
					&& (level == 3 && isFlagClear(3) || level == 11
							&& isFlagClear(25))) {
				if (matchesStringAt(current.text, 36)) {
					setFlag(level == 3 ? 3 : 25);
					current.spriteType = 49;
					current.minX = current.minY = 0;
					current.sizeX = current.sizeY = -100;
					current.maxX = current.maxY = -200;
					current.text = getString(12);
					try {
						current.image = loadImage("/sprites", 49, false);
					} catch (Exception e) {
					}

					clearSelection();
					hudMode = 0;
				} else {
					textScroll = 0;
					currentString = getString(35);
					hudMode = 256;
				}
				return;
			}
			// spriteType 8 object until flag 2: exactly four selected items, all from 0, 4, 6 and
			// 14, are required and then removed. Any other non-empty selection shows string 270,
			// and with nothing selected the method just returns.
			if (current.spriteType == 8 && isFlagClear(2)) {
				int matches = 0;
				for (int i = 0; i < selectedCount; ++i) {
					switch (selectedItems[i].itemIds[0]) {
					case 0:
					case 4:
					case 6:
					case 14:
						++matches;
					}
				}
				if (selectedCount == 4 && matches == 4) {
					setFlag(2);
					current.text = null;
					currentString = getString(51);
					hudMode = 256;
					clearSelection();
					for (int i = 0; i < heldCount; ++i) {
						switch (heldItems[i].itemIds[0]) {
						case 0:
						case 4:
						case 6:
						case 14:
							System.arraycopy(heldItems, i + 1, heldItems, i,
									--heldCount - i--);
						}
					}
				} else if (selectedCount > 0) {
					currentString = getString(270);
					hudMode = 256;
				}
				return;
			}
			// spriteType 51 NPC with item 7 alone, after flag 2 and before flag 1: unlocks every
			// locked door, moves every spriteType 51 NPC to 123456 and uses up item 7.
			if (current.spriteType == 51 && isOnlySelected(7)
					&& isFlagClear(1) && !isFlagClear(2)) {
				setFlag(1);
				for (int i = 0; i < npcCount; ++i) {
					sprite = npcs[i];
					if (sprite.spriteType == 44 && sprite.locked) {
						sprite.locked = false;
					} else if (sprite.spriteType == 51) {
						sprite.x = sprite.y = sprite.minX = sprite.minY
								= sprite.maxX = sprite.maxY = 123456;
					}
				}
				removeItem(7);
				currentString = getString(265);
				textScroll = 0;
				clearSelection();
				hudMode = 256;
				return;
			}
			// No rule matched: string 8 is shown with busy set, so the hero shows the busy frame
			// until the box closes.
			textScroll = 0;
			currentString = getString(8);
			hudMode = 256;
			busy = true;
			return;
		}
	}

	/**
	 * Recounts placed actors after level 13 is loaded in normal mode, with the frame test the
	 * level 13 Use rule applies: four dynamic actors at frame 123456 give the first textless
	 * spriteType 55 NPC string 109 and make it solid. This count does not check the actors'
	 * spriteType.
	 */
	private void checkFinalPieces() {
		int solved = 0;
		for (int i = 0; i < dynamicCount; ++i) {
			Sprite sprite = dynamicActors[i];
			if (sprite.frame == 123456) {
				++solved;
			}
		}
		if (solved == 4) {
			for (int i = 0; i < npcCount; ++i) {
				Sprite sprite = npcs[i];
				if (sprite.spriteType == 55 && sprite.text == null) {
					sprite.text = getString(109);
					sprite.solid = true;
					break;
				}
			}
		}
	}

	/**
	 * Runs only once all four level 12 flags (18 to 21) are set. anchor ends on the last NPC with
	 * an offset. If none has an offset, hudMode still becomes 16 with maxMoves unchanged. Flag 23
	 * then lifts the level 11 and 12 blocks that check it.
	 */
	private void activateTriggers() {
		if (!isFlagClear(18) && !isFlagClear(19) && !isFlagClear(20)
				&& !isFlagClear(21)) {
			for (int i = 0; i < npcCount; ++i) {
				final Sprite sprite = npcs[i];
				if (sprite.movable) {
					anchor = sprite;
					maxMoves = Math.max(Math.abs(anchor.offsetX),
							Math.abs(anchor.offsetY));
				}
				// Every NPC that still has items gets string 12, the same text readObjectRecords
				// gives on level 12 once flags 18..21 are all set.
				if (sprite.hasItems) {
					sprite.text = getString(12);
				}
			}
			hudMode = 16;
			setFlag(23);
		}
	}

    /**
     * Filled by the constructor from the application properties and used only when hasMoreGames is
     * true.
     */
    public String moreGamesUrl = "";
    public boolean hasMoreGames = false;
    /**
     * Set by the constructor; static code such as pumpFrame draws through it.
     */
    public static GameScreen instance;
    /**
     * Count of loading steps; render in gameMode 32 draws it against a full bar of 115.
     */
    public static int loadProgress;
    /**
     * Actor loadLevel marks on certain levels. performAction and handleInteraction redirect to it
     * while its frame is below 15, and on level 0 the number grid opens only once its frame
     * reaches 16.
     */
    public Sprite focus;
    /**
     * Object being slid in hudMode 16; its frame field doubles as the step counter that render
     * compares with maxMoves.
     */
    public Sprite anchor;
    public int maxMoves;
    /**
     * Result text shown when a slide ends; null falls back to string 267.
     */
    public String currentText;
    /**
     * Text for the 132 box. A confirm in hudMode 132 clears it, and render falls back to
     * current.text and then string 5.
     */
    public String dialogText;
    /**
     * String cache with one slot per entry of stringOffsets (308). Many checks compare strings by
     * identity with these entries, so a message stays recognisable only while the same cache array
     * is kept.
     */
    public static String[] labels;
    public Image[] tileImages;
    public Image[] spriteImages;
    public Image[] uiImages;
    public Image[] itemImages;
    /**
     * Carried items, of which heldCount are used; readSaveState allocates 32 slots.
     */
    public Sprite[] heldItems;
    public int heldCount;
    /**
     * Queue of negative action ids, of which actionQueueSize are used; readSaveState allocates 20
     * slots. hudMode 4 shows the string pair for entry dialogProgress.
     */
    public int[] actionQueue;
    public int actionQueueSize;
    /**
     * Items chosen in the inventory strip, of which selectedCount are used; their selected field
     * mirrors membership.
     */
    public Sprite[] selectedItems;
    public int selectedCount;
    /**
     * In HUD 8 this counts items from the end of heldItems.
     */
    public int newItemShown;
    /**
     * Four walk rows of four frames indexed by facing, plus row 4 holding the single busy frame.
     */
    public Image[][] heroFrames;
    /**
     * While true, render draws the busy frame; closing a 132 box or any dialogue step clears it.
     */
    public boolean busy;
    public int heroWidth;
    public int tick;
    /**
     * Walkability by stored tile id, 25 entries. Stored ids are the level value plus 1, and level
     * values below 15 become sprites whose cell is stored as 20, which is blocked.
     */
    public boolean[] blocked;
    /**
     * Two tile layers offset by half a tile; render decides per probe point which one it lies in.
     */
    public TileMap mainLayer;
    public TileMap overlayLayer;
    public int timer;
    /**
     * Translation applied before drawing the world, so a world point appears at its x plus cameraX
     * on screen. The hero's world position is heroScreenX - cameraX.
     */
    public int cameraX;
    public int cameraY;
    public int heroScreenX;
    public int heroScreenY;
    /**
     * World point 8 px right of and 32 px below the hero's screen corner; checkInteraction
     * measures distances from it.
     */
    public int footX;
    public int footY;
    /**
     * World point tested for a blocked tile each frame, 3 px ahead of the foot point along the
     * facing diagonal.
     */
    public int probeX;
    public int probeY;
    /**
     * Value 0..3 that picks the heroFrames row, the probe direction and the interaction area in
     * checkInteraction; saveGame stores it.
     */
    public int facing;
    /**
     * World bounds copied from levelBounds; camera scrolling stops at them.
     */
    public int limitLeft;
    public int limitRight;
    public int limitTop;
    public int limitBottom;
    /**
     * Every actor in file order, including markers and mode-excluded actors; linkId and the saved
     * indexes both point into it.
     */
    public Sprite[] allActors;
    /**
     * Independent actors of the level, npcCount of them.
     */
    public Sprite[] npcs;
    /**
     * Actors linked to a parent through linkId, dynamicCount of them; they are drawn and layered
     * by their parent.
     */
    public Sprite[] dynamicActors;
    /**
     * Sprites made from level cells with values below 15; render draws them before the actors.
     */
    public Sprite[] effects;
    /**
     * Collision box in world coordinates. Walking translates it with the hero, and isBehindHero
     * and the overlap tests use it.
     */
    public Sprite heroBox;
    public int npcCount;
    public int dynamicCount;
    public int effectCount;
    /**
     * Also changed briefly by drawPanel to draw narrower panels, and put back afterwards.
     */
    public static int screenWidth;
    public static int screenHeight;
    public int animFrame;
    public int animTick;
    public String introText;
    /**
     * Puzzle state is static, kept across level loads, and cleared only by initLevel.
     */
    private static int[][] numberGrid;
    public int cursorCol;
    public int cursorRow;
    public boolean editing;
    private static int[] enteredCode;
    private static final String[] godNames = {"ANUBIS", "THOT", "NOUT", "BES"};
    private static int[][] slideGrid;
    private static Image[] slideTiles;
    private static Image dialImage;
    private static int[] assigned;
    /**
     * Offsets of the four hudMode 39 buttons inside the dial image, indexed like cursorCol.
     */
    private static final int[] buttonXs = {64, 44, 64, 84};
    private static final int[] buttonYs = {27, 62, 97, 62};
    private static int[] dialLetters;
    /**
     * Five character codes that hudMode 40 compares dialLetters with.
     */
    private static final int[] dialTarget = {69, 71, 89, 80, 84};
    private static Image barsImage;
    /**
     * Offsets of the six hudMode 41 cursor cells, indexed by cursorCol + cursorRow * 3.
     */
    private static final int[] cellX = {23, 63, 117, 19, 63, 111};
    private static final int[] cellY = {0, 71, 29, 104, 88, 104};
    public int barLeft;
    public int barRight;
    private static int[] leverPositions;
    private static Image[] leverImages;
    private static Image[] wireImages;
    /**
     * Colours of the five hudMode 44 bars. handleInteraction shuffles them in place in hard mode,
     * so the last order persists until the next shuffle.
     */
    private static int[] wireColors = {8323327, 32767, 65280, 16776960, 16711680};
    /**
     * Bars already pressed correctly; startPuzzle replaces the array each time a puzzle starts.
     */
    private static boolean[] wireCut;
    /**
     * Colour whose bar solves hudMode 44, or -1 for the ordered mode; handleInteraction sets it by
     * level.
     */
    private static int selectedColor;
    /**
     * True while the 60-second countdown runs. render ends play when it passes, and saving on
     * pause is skipped while it runs.
     */
    private static boolean timerRunning;
    private static long timerStart;
    /**
     * Overlay or puzzle shown during play; keyPressed and render both switch on it.
     */
    public int hudMode;
    /**
     * Shared index: the strip offset in hudMode 2 and the page number in hudMode 4, so callers set
     * it when switching modes.
     */
    public int dialogProgress;
    /**
     * Set by render to the item drawn in the middle of the strip; toggleSelected acts on it.
     */
    public int centredItem;
    public int menuIndex;
    /**
     * Top screen: -1, 0 and 1 splash, 2 menu, 32 loading, 64 play, 123 failure, 124 end.
     */
    public static int gameMode;
    /**
     * Main menu page: 0 main list, 1 Information, 4 Continue/Restart, 8 Help, 16 quit
     * confirmation, 32 start-up sound prompt.
     */
    public static int menuPage;
    public String[] menuItems;
    public static int level;
    /**
     * -2 until a save is read. loadLevel uses it with level to choose the start marker and the
     * intro text.
     */
    public static int previousLevel = -2;
    /**
     * -1 means no level change pending; render in mode 64 loads the level nextLevel names, then
     * clears it.
     */
    public static int nextLevel = -1;
    /**
     * Set by checkInteraction when an actor lies in the interaction area; the action mark and
     * handleInteraction depend on it.
     */
    public boolean actionReady;
    /**
     * Squared distance of the best candidate this frame; render resets it before the actors are
     * checked.
     */
    public int nearestDistance;
    /**
     * Object the verbs act on, chosen by checkInteraction and sometimes redirected to focus.
     */
    public Sprite current;
    /**
     * Message in the text boxes; compared by identity with labels entries to tell which message it
     * is.
     */
    public String currentString;
    /**
     * First visible line of the wrapped text; scroll keys keep it within 0..lineCount -
     * linesPerPage.
     */
    public int textScroll;
    public Image titleImage;
    public Image splashImage;
    public long splashTime;
    /**
     * Bits 1 << game action for keys held; walking reads the four direction bits.
     */
    public int keyMask;
    /**
     * Frames since a level change was requested: 0 draws the loading image, and the load runs on
     * the next frame.
     */
    public int loadFrameCount;
    /**
     * Size of the hudMode 4 text box, set in the constructor: four fifths of the width plus 4, by
     * two thirds of the height.
     */
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Entry 1 is the sound label; loadLevel copies mainMenu[1] into it and the pause menu rewrites
     * it.
     */
    private static String[] pauseMenu = {"Resume", "Sound : Yes", "Back to menu"};
    private static final String[] yesNoOptions = {"Yes", "No"};
    private static final String[] continueLabels = {"Continue", "Restart"};
    private static final String[] actionVerbs = {"Observe", "Take", "Move", "Open", "Back"};
    private static final String[] useLabels = {"Use"};

    /**
     * Draws one frame for the current gameMode and, during play, also advances the game: it loads
     * a pending level, moves the hero from keyMask with collision, picks the object to act on,
     * runs the slide and the countdown. It holds the canvas lock for the whole frame, so key
     * handling waits for it. The splash modes break out of the switch to the shared splash drawing
     * at the end.
     */
    private void render() {
        Graphics graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
        synchronized (this) {
            try {
                switch (gameMode) {
                    // Mode -1 loads nothing here; the shared code after the switch loads image 11
                    // for it.
                    case -1:
                        break;
                    // Modes 0 and 1 use image 10 when no image is loaded yet; splashImage is
                    // cleared between screens so each gets its own image and start time.
                    case 0:
                    case 1:
                        if (splashImage == null) {
                            splashImage = loadImage("/misc", 10, false);
                            splashTime = System.currentTimeMillis();
                        }
                        break;
                    case 2:
                        {
                            // Menu resources are loaded the first time the menu is drawn, when
                            // titleImage is still null.
                            if (titleImage == null) {
                                loadResources();
                            }
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, 0, 0);
                            // menuPage picks which menu page is shown. 4, 16 and 32 add a menu
                            // under their text; 1 and 8 are text only.
                            switch (menuPage) {
                                case 1:
                                    {
                                        // textScroll is 0 for the first text only and restored for
                                        // the second.
                                        int savedOffset = textScroll;
                                        textScroll = 0;
                                        // drawWrappedText returns the panel height, so the second
                                        // text starts 5 px under the first.
                                        int textHeight = drawWrappedText(graphics, getString(286), screenHeight / 4, 0);
                                        textScroll = savedOffset;
                                        drawWrappedText(graphics, getString(287), screenHeight / 4 + textHeight + 5, 0);
                                        break;
                                    }
                                case 4:
                                    {
                                        int textHeight = drawWrappedText(graphics, getString(290), screenHeight / 3, 0);
                                        drawMenu(graphics, continueLabels, screenHeight / 3 + textHeight + 5, 1);
                                        break;
                                    }
                                case 8:
                                    {
                                        int savedOffset = textScroll;
                                        textScroll = 0;
                                        int textHeight = drawWrappedText(graphics, getString(288), screenHeight / 4, 0);
                                        textScroll = savedOffset;
                                        drawWrappedText(graphics, getString(289), screenHeight / 4 + textHeight + 5, 0);
                                        break;
                                    }
                                case 16:
                                    {
                                        int textHeight = drawWrappedText(graphics, getString(291), screenHeight / 3, 0);
                                        drawMenu(graphics, menuItems, screenHeight / 3 + textHeight + 5, 1);
                                        break;
                                    }
                                case 32:
                                    {
                                        int textHeight = drawWrappedText(graphics, getString(285), screenHeight / 3, 0);
                                        drawMenu(graphics, yesNoOptions, screenHeight / 3 + textHeight + 5, 1);
                                        break;
                                    }
                                default:
                                    drawMenu(graphics, menuItems, screenHeight / 3, 1);
                                    break;
                            }
                            // The first soft key image is left out on the start-up sound prompt
                            // only.
                            if (menuPage != 32) {
                                graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                            }
                            graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                            return;
                        }
                    case 32:
                        {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            // The bar spans 80 % of the width at 80 % of the height. The fill is
                            // loadProgress out of 115, capped at 115. At width 176 the bar is 140 px,
                            // and loadProgress 46 fills 140 * 46 / 115 = 56 px.
                            int barX = screenWidth / 10;
                            int barY = screenHeight * 8 / 10;
                            int barWidth = screenWidth * 8 / 10;
                            int offset = 0;
                            graphics.setColor(16777215);
                            graphics.fillRect(barX - 2, barY - 2, barWidth + 3, 14);
                            graphics.setColor(7718825);
                            // Math.min keeps the fill inside the frame when the step count passes
                            // 115.
                            graphics.fillRect(barX, barY, barWidth * Math.min(loadProgress, 115) / 115, 11);
                            graphics.setColor(16776960);
                            graphics.drawRect(barX - 2, barY - 2, barWidth + 3, 14);
                            // Strings may not be loaded during the first loading frames, so the
                            // caption is drawn only once labels exists.
                            if (labels != null) {
                                drawText(graphics, getString(16), (screenWidth - barWidth) / 2 + 4, barY + 2);
                            }
                            return;
                        }
                    case 64:
                        {
                            if (nextLevel > -1) {
                                // A pending level change (nextLevel > -1) spends its first frame only
                                // drawing the loading image, and returns so that it shows before
                                // the slow load. The load happens from the next frame on.
                                if (loadFrameCount++ == 0) {
                                    graphics.drawImage(this.uiImages[35], (screenWidth - this.uiImages[35].getWidth()) / 2,
                                            (screenHeight - this.uiImages[35].getHeight()) / 2, 0);
                                    return;
                                }
                                previousLevel = level;
                                level = nextLevel;
                                // A text box or intro screen already chosen, such as string 113 or
                                // a hudMode 133 intro, stays up across the load; every other HUD
                                // mode returns to play.
                                if (hudMode != 256 && hudMode != 133) {
                                    hudMode = 0;
                                }
                                actionReady = false;
                                current = null;
                                // While string 113 is shown the cache is kept, so that same String
                                // object stays in labels and advanceDialogue can still match it
                                // after the load.
                                if (currentString != getString(113)) {
                                    labels = new String[308];
                                }
                                tileImages = new Image[24];
                                spriteImages = new Image[120];
                                overlayLayer = null;
                                this.mainLayer = null;
                                // TileMap.tileImages is static, so it is cleared here along with
                                // the instance arrays before the garbage collector runs.
                                TileMap.tileImages = null;
                                npcs = null;
                                allActors = null;
                                dynamicActors = null;
                                effects = null;
                                System.gc();
                                loadLevel();
                                readObjectRecords();
                                // Clearing nextLevel makes the load run once. Clearing keyMask keeps
                                // a key held during the load from moving the hero on the first new
                                // frame.
                                nextLevel = -1;
                                keyMask = 0;
                            }
                            // Removes any translation left from the last frame, so the camera
                            // translation below starts from the screen origin.
                            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                            // With animFrame -1, (animFrame >> 2) + 1 is 0, so a standing hero
                            // shows frame 0; walking then steps through frames 1, 2, 3 and 0, four
                            // frames each.
                            if ((keyMask & (LEFT_PRESSED | RIGHT_PRESSED | UP_PRESSED | DOWN_PRESSED)) == 0 || hudMode != 0) {
                                animFrame = -1;
                            }
                            if (hudMode == 0) {
                                int prevHeroX = this.heroScreenX;
                                int prevHeroY = this.heroScreenY;
                                int prevCameraX = this.cameraX;
                                int prevCameraY = this.cameraY;
                                // Every key changes both axes by 3 px,
                                // so motion is diagonal: left goes up-left, right goes down-right,
                                // up goes up-right and down goes down-left. Only the first set
                                // bit, in this order, is handled.
                                if ((keyMask & LEFT_PRESSED) != 0) {
                                    this.facing = 3;
                                    // The hero walks on screen until it reaches the centre or the
                                    // camera is at the world edge; otherwise the camera scrolls by
                                    // the same 3 px and the hero stays put.
                                    if (this.heroScreenX > screenWidth / 2 || this.cameraX >= -limitLeft) {
                                        this.heroScreenX -= 3;
                                    } else {
                                        this.cameraX += 3;
                                    }
                                    // Vertically the hero moves while below the screen centre.
                                    // Past that point the camera scrolls until cameraY reaches
                                    // -limitTop, and then the hero moves again.
                                    if (this.heroScreenY > screenHeight / 2) {
                                        this.heroScreenY -= 3;
                                    } else if (this.cameraY < -limitTop) {
                                        this.cameraY += 3;
                                    } else {
                                        this.heroScreenY -= 3;
                                    }
                                } else if ((keyMask & RIGHT_PRESSED) != 0) {
                                    this.facing = 2;
                                    if (this.heroScreenX < screenWidth / 2 || this.cameraX <= -limitRight + screenWidth) {
                                        this.heroScreenX += 3;
                                    } else {
                                        this.cameraX -= 3;
                                    }
                                    // Going down-right, while the hero is at or below the centre,
                                    // the camera scrolls until the bottom limit and the hero walks
                                    // after that.
                                    if (this.heroScreenY >= screenHeight / 2) {
                                        if (this.cameraY > -limitBottom + screenHeight) {
                                            this.cameraY -= 3;
                                        } else {
                                            this.heroScreenY += 3;
                                        }
                                    } else {
                                        this.heroScreenY += 3;
                                    }
                                } else if ((keyMask & UP_PRESSED) != 0) {
                                    this.facing = 1;
                                    if (this.heroScreenX < screenWidth / 2 || this.cameraX <= -limitRight + screenWidth) {
                                        this.heroScreenX += 3;
                                    } else {
                                        this.cameraX -= 3;
                                    }
                                    if (this.heroScreenY > screenHeight / 2) {
                                        this.heroScreenY -= 3;
                                    } else if (this.cameraY < -limitTop) {
                                        this.cameraY += 3;
                                    } else {
                                        this.heroScreenY -= 3;
                                    }
                                } else if ((keyMask & DOWN_PRESSED) != 0) {
                                    this.facing = 0;
                                    if (this.heroScreenX > screenWidth / 2 || this.cameraX >= -limitLeft) {
                                        this.heroScreenX -= 3;
                                    } else {
                                        this.cameraX += 3;
                                    }
                                    if (this.heroScreenY >= screenHeight / 2 && this.cameraY > -limitBottom + screenHeight) {
                                        this.cameraY -= 3;
                                    } else {
                                        this.heroScreenY += 3;
                                    }
                                }
                                // heroBox follows the hero in world coordinates, so it moves
                                // by the change in (screen position - camera offset). Say heroScreenX
                                // goes 90 to 87 while cameraX stays put: it moves -3. Say instead
                                // heroScreenX stays put while cameraX goes 0 to 3: it also moves -3.
                                heroBox.translate(this.heroScreenX - this.cameraX - (prevHeroX - prevCameraX), this.heroScreenY - this.cameraY - (prevHeroY - prevCameraY));
                                // heroScreenX - cameraX is the hero's world x; the foot point adds
                                // 8 px across and 32 px down.
                                footX = this.heroScreenX + 8 - this.cameraX;
                                footY = this.heroScreenY + 32 - this.cameraY;
                                // The probe point (probeX, probeY) is 3 px ahead of the reference
                                // point, in the same diagonal its key moves. Facing 0 steps
                                // x-3,y+3, facing 1 steps x+3,y-3, facing 2 steps +3,+3 and facing
                                // 3 steps -3,-3. It is worked out even when no key is held, from
                                // the last facing.
                                switch (this.facing) {
                                    case 0:
                                        probeX = footX - 3;
                                        probeY = footY + 3;
                                        break;
                                    case 1:
                                        probeX = footX + 3;
                                        probeY = footY - 3;
                                        break;
                                    case 2:
                                        probeX = footX + 3;
                                        probeY = footY + 3;
                                        break;
                                    case 3:
                                        probeX = footX - 3;
                                        probeY = footY - 3;
                                        break;
                                    default:
                                        break;
                                }
                                int tileCol;
                                int tileRow;
                                int tileId;
                                // rotate the offset inside the tile by 45 degrees (46341 = 65536 * sqrt(2) / 2)
                                // to decide whether the point lies in the main or the staggered layer
                                int tileOffX = (probeX & 0x1f) - 16;
                                int tileOffY = (probeY & 0x1f) - 16;
                                int rotatedX = tileOffX * 46341 - tileOffY * 46341;
                                int rotatedY = tileOffY * 46341 + tileOffX * 46341;
                                TileMap layer;
                                // 741455 is just below 16 * 46341, so the test keeps points whose
                                // rotated offsets lie within 16 px of the tile centre. Example:
                                // tile offsets 0, 0 rotate to 0 and use the main layer; offsets
                                // -16, -16 give rotatedY -1482912 and use the overlay layer.
                                if (rotatedX > -741455 && rotatedX < 741455 && rotatedY > -741455 && rotatedY < 741455) {
                                    tileCol = probeX / 32;
                                    tileRow = probeY / 32;
                                    layer = this.mainLayer;
                                } else {
                                    tileCol = (probeX + 16) / 32;
                                    tileRow = (probeY - 16) / 32;
                                    layer = overlayLayer;
                                }
                                // Both layers use the same tile-id space, so one blocked table
                                // serves both.
                                tileId = layer.getTile(tileCol, tileRow);
                                // A blocked tile, or any NPC overlapping heroBox after the
                                // step, undoes the whole step. heroScreenX, heroScreenY, cameraX,
                                // cameraY and heroBox must be restored together. Restoring
                                // only some of them would leave the drawn hero out of step with
                                // heroBox, which the overlap tests use. actionReady is cleared
                                // only when the step is allowed.
                                if (!blocked[tileId]) {
                                    actionReady = false;
                                    for (int i = 0; i < npcCount; i++) {
                                        Sprite npc;
                                        if ((npc = npcs[i]).overlaps(heroBox)) {
                                            // This is the exact inverse of the translate made
                                            // after the key handling, so heroBox ends where it
                                            // was at the start of the frame.
                                            heroBox.translate(prevHeroX - prevCameraX - (this.heroScreenX - this.cameraX), prevHeroY - prevCameraY - (this.heroScreenY - this.cameraY));
                                            this.heroScreenX = prevHeroX;
                                            this.heroScreenY = prevHeroY;
                                            this.cameraX = prevCameraX;
                                            this.cameraY = prevCameraY;
                                            break;
                                        }
                                    }
                                } else {
                                    heroBox.translate(prevHeroX - prevCameraX - (this.heroScreenX - this.cameraX), prevHeroY - prevCameraY - (this.heroScreenY - this.cameraY));
                                    this.heroScreenX = prevHeroX;
                                    this.heroScreenY = prevHeroY;
                                    this.cameraX = prevCameraX;
                                    this.cameraY = prevCameraY;
                                }
                            }
                            // After this translation, world coordinates draw directly; it is
                            // undone before the HUD is drawn.
                            graphics.translate(this.cameraX, this.cameraY);
                            this.mainLayer.render(graphics);
                            overlayLayer.render(graphics);
                            for (int i = 0; i < effectCount; i++) {
                                effects[i].draw(graphics);
                            }
                            // Reset each frame, so the first actor found in range always qualifies
                            // and nearer ones replace it.
                            nearestDistance = Integer.MAX_VALUE;
                            // checkInteraction runs for every NPC and dynamic actor. Those behind
                            // the hero are drawn now; the others are marked inFront and drawn
                            // after the hero, so they appear over it.
                            for (int i = 0; i < npcCount; i++) {
                                Sprite actor = npcs[i];
                                if (isBehindHero(actor)) {
                                    actor.draw(graphics);
                                }
                                checkInteraction(actor);
                            }
                            for (int i = 0; i < dynamicCount; i++) {
                                Sprite actor = dynamicActors[i];
                                // Dynamic actors are tested by their parent's position and
                                // inFront flag, never their own.
                                if (isBehindHero(actor.parent)) {
                                    actor.draw(graphics);
                                }
                                checkInteraction(actor);
                            }
                            Image heroImage;
                            int heroX;
                            int heroOffset;
                            // Both branches draw at heroScreenX - cameraX in world coordinates,
                            // which is heroScreenX on screen; the busy frame is shifted 3 px
                            // further left.
                            if (busy) {
                                heroImage = heroFrames[4][0];
                                heroX = this.heroScreenX - this.cameraX;
                                heroOffset = 3;
                            } else {
                                heroImage = heroFrames[this.facing][((animFrame >> 2) + 1) % 4];
                                heroX = this.heroScreenX;
                                heroOffset = this.cameraX;
                            }
                            graphics.drawImage(heroImage, heroX - heroOffset, this.heroScreenY - this.cameraY, 0);
                            for (int i = 0; i < npcCount; i++) {
                                Sprite npc;
                                if ((npc = npcs[i]).inFront) {
                                    npc.draw(graphics);
                                }
                            }
                            for (int i = 0; i < dynamicCount; i++) {
                                Sprite dyn;
                                if ((dyn = dynamicActors[i]).parent.inFront) {
                                    dyn.draw(graphics);
                                }
                            }
                            if (actionReady) {
                                Image markImage;
                                int markX;
                                int markY;
                                int markOffset;
                                // The mark is centred on the current object, 9 px left of its
                                // middle. For spriteType 44 it uses uiImages[28] 28 px above the
                                // top, except on level 10 with locked set and on level 9 at
                                // frame 6. Those cases get uiImages[5] 25 px above.
                                if (current.spriteType == 44 && (level != 10 || !current.locked) && (level != 9 || current.frame != 6)) {
                                    markImage = this.uiImages[28];
                                    markX = current.x + current.width / 2 - 9;
                                    markY = current.y;
                                    markOffset = 28;
                                } else {
                                    markImage = this.uiImages[5];
                                    markX = current.x + current.width / 2 - 9;
                                    markY = current.y;
                                    markOffset = 25;
                                }
                                graphics.drawImage(markImage, markX, markY - markOffset, 0);
                            }
                            animFrame++;
                            animTick++;
                            graphics.translate(-this.cameraX, -this.cameraY);
                            switch (hudMode) {
                                case 0:
                                    graphics.drawImage(this.uiImages[15], 0, screenHeight - 13, 0);
                                    graphics.drawImage(this.uiImages[8], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                    graphics.drawImage(this.uiImages[10], screenWidth - 19, screenHeight - 13, 0);
                                    // animTick is 1 only on the first frame after loadLevel. If
                                    // that frame is in hudMode 0, the level title (string 160 +
                                    // level) is shown; if an intro is up instead, no title is
                                    // shown.
                                    if (animTick == 1) {
                                        currentString = getString(160 + level);
                                        textScroll = 0;
                                        hudMode = 512;
                                    }
                                    // Selected items are listed as 16 px framed squares down the
                                    // right edge, one per selection.
                                    if (this.selectedCount > 0) {
                                        for (int i = 0; i < this.selectedCount; i++) {
                                            graphics.setColor(0);
                                            graphics.fillRect(screenWidth - 17, 16 * i, 16, 16);
                                            graphics.setColor(16776960);
                                            graphics.drawRect(screenWidth - 17, 16 * i, 16, 16);
                                            graphics.drawImage(getItemImage(selectedItems[i].itemIds[0]), screenWidth - 1 - 15, 1 + i * 16, 0);
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        // drawMenu highlights items[menuIndex], so menuIndex is
                                        // swapped around the Use call: 0 highlights Use while the
                                        // verbs show no highlight, and -1 draws Use plain.
                                        if (menuIndex == actionVerbs.length) {
                                            drawMenu(graphics, actionVerbs, 0, 0);
                                            menuIndex = 0;
                                            drawMenu(graphics, useLabels, 1 + this.selectedCount * 17, 8);
                                            menuIndex = actionVerbs.length;
                                        } else {
                                            drawMenu(graphics, actionVerbs, 0, 0);
                                            if (this.selectedCount > 0) {
                                                int savedIndex = menuIndex;
                                                menuIndex = -1;
                                                drawMenu(graphics, useLabels, 1 + this.selectedCount * 17, 8);
                                                menuIndex = savedIndex;
                                            }
                                        }
                                        if (this.selectedCount > 0) {
                                            for (int i = 0; i < this.selectedCount; i++) {
                                                graphics.setColor(0);
                                                graphics.fillRect(screenWidth - 17, 16 * i, 16, 16);
                                                graphics.setColor(16776960);
                                                graphics.drawRect(screenWidth - 17, 16 * i, 16, 16);
                                                graphics.drawImage(getItemImage(selectedItems[i].itemIds[0]), screenWidth - 1 - 15, 1 + i * 16, 0);
                                            }
                                        }
                                        // Verb hints (string 300 + menuIndex) appear here until
                                        // flag 47 is set.
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[36], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[37], screenWidth - 19, screenHeight - 13, 0);
                                        graphics.setColor(0);
                                        graphics.fillRect(1, 1, screenWidth - 2, 15);
                                        // Items are 15 px apart, and item index is drawn at startX
                                        // + (index + dialogProgress - half) * 15, so the centred
                                        // item is half - dialogProgress. Example: with 5 items,
                                        // dialogProgress 0 centres item 2 and dialogProgress 2
                                        // centres item 0.
                                        int startX = (screenWidth - 15) / 2;
                                        int half = heldCount / 2;
                                        for (int index = 0; index < heldCount; index++) {
                                            int itemX;
                                            // Items whose x would fall outside the strip are
                                            // skipped.
                                            if ((itemX = startX + (index + dialogProgress - half) * 15) > 0 && itemX < screenWidth - 15) {
                                                graphics.drawImage(getItemImage(heldItems[index].itemIds[0]), itemX, 1, 0);
                                                if (heldItems[index].selected) {
                                                    graphics.drawImage(this.uiImages[19], itemX + 5, 8, 0);
                                                }
                                                // The item within 8 px of startX is the centred one:
                                                // its two text entries are shown and centredItem
                                                // records it.
                                                if (itemX > startX - 8 && itemX < startX + 8) {
                                                    // Each item has two strings, 174 + 2 * id and 175 +
                                                    // 2 * id, drawn one under the other.
                                                    int textHeight = drawWrappedText(graphics, getString(174 + heldItems[index].itemIds[0] * 2), 17, 0);
                                                    drawWrappedText(graphics, getString(175 + heldItems[index].itemIds[0] * 2), 17 + textHeight, 0);
                                                    centredItem = index;
                                                }
                                            }
                                        }
                                        graphics.setColor(14794672);
                                        graphics.drawRect(0, 0, screenWidth - 1, 16);
                                        if (heldCount == 0) {
                                            graphics.setColor(8355711);
                                            graphics.fillRect((screenWidth - 28) / 2, 4, 28, 9);
                                            drawCenteredText(graphics, getString(283), 5);
                                        } else {
                                            graphics.setColor(14540032);
                                            graphics.drawRect(startX - 1, 0, 16, 16);
                                        }
                                        // dialogProgress runs from -heldCount / 2 (plus 1 when
                                        // the count is even) up to heldCount / 2. For 4 items
                                        // that is -1..2, which centres items 3..0. Each arrow
                                        // shows while the range allows a further step that way.
                                        if (dialogProgress < heldCount / 2) {
                                            graphics.setClip(5, 4, 7, 8);
                                            graphics.drawImage(this.uiImages[0], -2, 4, 0);
                                        }
                                        if (dialogProgress > -heldCount / 2 + ((heldCount & 1) == 0 ? 1 : 0)) {
                                            graphics.setClip(screenWidth - 15, 4, 7, 8);
                                            graphics.drawImage(this.uiImages[0], screenWidth - 15, 4, 0);
                                        }
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        break;
                                    }
                                case 4:
                                    {
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        String[] parts;
                                        // getStringPair maps action -n to strings 118 + 2 * (n -
                                        // 1) and the next one, so -18 uses 152 and 153.
                                        String title = (parts = getStringPair(actionQueue[dialogProgress]))[0];
                                        String body = parts[1];
                                        // hudMode and textScroll are switched for the title call only
                                        // and put back before anything else in this frame reads
                                        // them.
                                        hudMode = 0;
                                        int savedOffset = textScroll;
                                        textScroll = 0;
                                        drawWrappedText(graphics, title, 0, 1);
                                        textScroll = savedOffset;
                                        hudMode = 4;
                                        if (dialogProgress > 0) {
                                            graphics.drawImage(this.uiImages[25], 3, 5, 0);
                                        }
                                        if (dialogProgress < actionQueueSize - 1) {
                                            graphics.drawImage(this.uiImages[24], screenWidth - 3 - 7, 5, 0);
                                        }
                                        // The body is drawn in the centred white box with flag 4,
                                        // which wraps to boxWidth and left-aligns the lines.
                                        int boxX = (screenWidth - boxWidth) / 2;
                                        int boxY = (screenHeight - boxHeight) / 2;
                                        graphics.setColor(16777215);
                                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                                        graphics.setColor(0);
                                        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                                        drawWrappedText(graphics, body, (screenHeight - boxHeight) / 2, 4);
                                        break;
                                    }
                                case 8:
                                    {
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        // newItemShown counts from the end of heldItems, so 0 shows the
                                        // last item.
                                        int itemIndex = heldCount - 1 - newItemShown;
                                        int itemId = heldItems[itemIndex].itemIds[0];
                                        int descHeight;
                                        // The text (odd entry) is drawn upward from the
                                        // bottom bar, and the name (even entry) directly above it.
                                        // Their summed height then places the icon and its two
                                        // frames above both.
                                        int textHeight = (descHeight = drawWrappedText(graphics, getString(175 + itemId * 2), screenHeight - 1 - 13, 32))
                                                + drawWrappedText(graphics, getString(174 + itemId * 2), screenHeight - 1 - 13 - descHeight, 32);
                                        graphics.drawImage(getItemImage(itemId), (screenWidth - 15) / 2, screenHeight - 13 - 15 - textHeight - 2, 0);
                                        graphics.setColor(14540032);
                                        graphics.drawRect((screenWidth - 15) / 2 - 1, screenHeight - 13 - 15 - textHeight - 3, 16, 16);
                                        graphics.setColor(0);
                                        graphics.drawRect((screenWidth - 15) / 2 - 2, screenHeight - 13 - 15 - textHeight - 4, 18, 18);
                                        break;
                                    }
                                case 16:
                                    {
                                        // slide the anchor object step by step, pushing the hero away on contact
                                        if (anchor.frame++ < maxMoves) {
                                            // Each step moves by offsetX / maxMoves and offsetY /
                                            // maxMoves, truncated. offsetX 50 with maxMoves 8 goes 6
                                            // a step, 48 in all. While it overlaps heroBox the
                                            // hero is pushed 2 px down-right together with
                                            // heroBox.
                                            anchor.translate(anchor.offsetX / maxMoves, anchor.offsetY / maxMoves);
                                            if (anchor.overlaps(heroBox)) {
                                                this.heroScreenX += 2;
                                                this.heroScreenY += 2;
                                                heroBox.translate(2, 2);
                                            }
                                            break;
                                        }
                                        // The first slide finished in a game shows string 305 once
                                        // (flag 48) instead of the result text.
                                        if (isFlagClear(48)) {
                                            setFlag(48);
                                            currentString = getString(305);
                                            hudMode = 256;
                                            break;
                                        }
                                        // After the slide, the result text stays until a key
                                        // arrives; keyPressed in hudMode 16 then clears
                                        // currentText and returns to play.
                                        drawWrappedText(graphics, currentText != null ? currentText : getString(267), screenHeight - 1 - 13, 32);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        break;
                                    }
                                case 36:
                                    {
                                        drawBackground(graphics);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        // Rows are 22 px apart, starting 22 px below top.
                                        // Positions scale from a 176 px wide layout: labels at
                                        // 24/176 and the grid at 80/176 of the width.
                                        int top = (screenHeight - 132) / 2;
                                        drawPanelFrame(graphics, (screenHeight - 110) / 2, 110);
                                        String[] rowLabels = {"AE", "ME", "NE", "LP"};
                                        int labelX = screenWidth * 24 / 176;
                                        int gridX = screenWidth * 80 / 176;
                                        for (int row = 0; row < 4; row++) {
                                            graphics.setColor(7811377);
                                            graphics.drawRect(labelX, (row + 1) * 22 + top, 20, 14);
                                            drawText(graphics, rowLabels[row], labelX + 5, (row + 1) * 22 + 4 + top);
                                            for (int col = 0; col < 4; col++) {
                                                graphics.setColor(7811377);
                                                graphics.drawRect(gridX + col * 16, (row + 1) * 22 + top, 12, 14);
                                                drawText(graphics, String.valueOf(numberGrid[row][col]), gridX + 4 + col * 16,
                                                        (row + 1) * 22 + 4 + top);
                                            }
                                        }
                                        // While editing, an image marks the cell from above;
                                        // otherwise two nested rectangles frame it.
                                        if (editing) {
                                            graphics.drawImage(this.uiImages[21], gridX + cursorCol * 16, (cursorRow + 1) * 22 - 7 + top, 0);
                                        } else {
                                            graphics.setColor(12502594);
                                            graphics.drawRect(gridX + 1 + cursorCol * 16, (cursorRow + 1) * 22 + 1 + top, 10, 12);
                                            graphics.setColor(7811377);
                                            graphics.drawRect(gridX + 2 + cursorCol * 16, (cursorRow + 1) * 22 + 2 + top, 8, 10);
                                        }
                                        drawWrappedText(graphics, getString(278), 0, 0);
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 37:
                                    {
                                        drawBackground(graphics);
                                        // Screens under 128 px tall leave out the instruction text
                                        // and move the slots up to y 19.
                                        if (screenHeight >= 128) {
                                            drawWrappedText(graphics, getString(279), 0, 0);
                                        }
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int slotWidth = screenWidth / 4;
                                        int slotY = screenHeight >= 128 ? screenHeight * 2 / 5 : 19;
                                        drawPanelFrame(graphics, slotY - 19, 72);
                                        for (int god = 0; god < 4; god++) {
                                            // Names are centred in their quarter using 6 px per
                                            // character.
                                            drawText(graphics, godNames[god], slotWidth * god + slotWidth / 2 - godNames[god].length() * 3, slotY - 12);
                                            int slotX = god * slotWidth + slotWidth / 2 - 8 + 1;
                                            graphics.setColor(7811377);
                                            graphics.drawRect(slotX - 1, slotY - 1, 16, 16);
                                            if (cursorRow == god) {
                                                graphics.setColor(16776960);
                                                graphics.drawRect(slotX - 2, slotY - 2, 18, 18);
                                                graphics.setColor(7811377);
                                                graphics.drawRect(slotX - 3, slotY - 3, 20, 20);
                                            }
                                            int code;
                                            // Slot values 0..4 show the images of items 8..12, the
                                            // same items handleInteraction requires before opening
                                            // this lock.
                                            if ((code = enteredCode[god]) != -1) {
                                                graphics.drawImage(getItemImage(8 + code), slotX, slotY, 0);
                                            }
                                        }
                                        int centerX = screenWidth / 2 - 8;
                                        slotY += 25;
                                        graphics.drawImage(this.uiImages[33], centerX - 9, slotY + 4, 0);
                                        graphics.setColor(12502594);
                                        graphics.drawRect(centerX - 1, slotY - 1, 16, 16);
                                        // menuIndex is the candidate shown between the two arrows.
                                        // The text below is the odd, text, entry of item 8
                                        // + menuIndex.
                                        graphics.drawImage(getItemImage(8 + menuIndex), centerX, slotY, 0);
                                        graphics.drawImage(this.uiImages[34], centerX + 16, slotY + 4, 0);
                                        drawWrappedText(graphics, getString(174 + (8 + menuIndex) * 2 + 1), screenHeight - 13 - 1, 32);
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 38:
                                    {
                                        // First draw of this puzzle: loads the 16 tiles from
                                        // "/e4", lays out the grid and empties cell [3][3].
                                        // startPuzzle nulls slideTiles only when it creates a new
                                        // slideGrid, so an existing grid keeps its layout.
                                        if (slideTiles == null) {
                                            slideTiles = new Image[16];
                                            for (int tile = 0; tile < 16; tile++) {
                                                slideTiles[tile] = loadImage("/e4", tile, false);
                                            }
                                            for (int row = 0; row < 4; row++) {
                                                for (int col = 0; col < 4; col++) {
                                                    slideGrid[row][col] = col + row * 4;
                                                }
                                            }
                                            slideGrid[3][3] = -1;
                                            cursorRow = 3;
                                            cursorCol = 3;
                                        }
                                        drawBackground(graphics);
                                        drawWrappedText(graphics, getString(282), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        // The board is 88x104 px, four cells of 22x26 px, centred
                                        // on screen.
                                        int gridX = (screenWidth - 88) / 2;
                                        int gridY = (screenHeight - 104) / 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(gridX, gridY, 88, 104);
                                        for (int col = 0; col < 4; col++) {
                                            for (int row = 0; row < 4; row++) {
                                                if (slideGrid[col][row] > -1) {
                                                    graphics.drawImage(slideTiles[slideGrid[col][row]], gridX + col * 22, gridY + row * 26, 0);
                                                }
                                            }
                                        }
                                        graphics.setColor(16776960);
                                        graphics.drawRect(gridX + cursorCol * 22, gridY + cursorRow * 26, 22, 26);
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 39:
                                    {
                                        if (dialImage == null) {
                                            dialImage = loadImage("/e5", 0, false);
                                        }
                                        drawBackground(graphics);
                                        drawWrappedText(graphics, getString(281), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        // The dial image is centred as a 144x141 px area; buttonXs
                                        // and buttonYs place the four outlines inside it.
                                        int dialX = (screenWidth - 144) / 2;
                                        int dialY = (screenHeight - 141) / 2;
                                        graphics.drawImage(dialImage, dialX, dialY, 0);
                                        for (int button = 0; button < 4; button++) {
                                            graphics.setColor(cursorCol == button ? 16776960 : 5263440);
                                            graphics.drawRect(dialX + buttonXs[button], dialY + buttonYs[button], 16, 16);
                                            // Buttons already used show their step number,
                                            // counting from 1.
                                            for (int step = 0; step < cursorRow; step++) {
                                                if (assigned[step] == button) {
                                                    drawText(graphics, String.valueOf(step + 1), dialX + buttonXs[button] + 6,
                                                            dialY + buttonYs[button] + 5);
                                                }
                                            }
                                        }
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 40:
                                    {
                                        drawBackground(graphics);
                                        drawWrappedText(graphics, getString(277), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        // The letter row sits at three sevenths of the height;
                                        // five 12x14 px slots 20 px apart form a centred 100 px
                                        // row.
                                        int rowY = screenHeight * 3 / 7;
                                        int startX = (screenWidth - 100) / 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(0, rowY - 8, screenWidth, 30);
                                        for (int slot = 0; slot < 5; slot++) {
                                            graphics.setColor(16777215);
                                            graphics.fillRect(startX + slot * 20, rowY, 12, 14);
                                            graphics.setColor(7811377);
                                            graphics.drawRect(startX + slot * 20, rowY, 12, 14);
                                            // Each dialLetters entry is drawn as a single character.
                                            drawText(graphics, String.valueOf((char) dialLetters[slot]), startX + 4 + slot * 20, rowY + 4);
                                            if (slot == cursorCol) {
                                                graphics.drawImage(this.uiImages[21], startX + slot * 20, rowY - 7, 0);
                                            }
                                        }
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 41:
                                    {
                                        if (barsImage == null) {
                                            barsImage = loadImage("/e5", 1, false);
                                        }
                                        drawBackground(graphics);
                                        drawWrappedText(graphics, getString(280), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int panelX = (screenWidth - 152) / 2;
                                        int panelY = (screenHeight - 119) / 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(0, panelY, screenWidth, 119);
                                        graphics.setColor(16777215);
                                        graphics.fillRect(panelX, panelY, 152, 119);
                                        graphics.setColor(255);
                                        // Each unit of a bar is 15 px, measured up from 102 px
                                        // into the panel, so barLeft 4 fills 60 px.
                                        graphics.fillRect(panelX, panelY + 102 - 15 * barLeft, 77, 15 * barLeft);
                                        graphics.fillRect(panelX + 75, panelY + 102 - 15 * barRight, 77, 15 * barRight);
                                        graphics.drawImage(barsImage, panelX, panelY, 0);
                                        // Row 0 uses cells 0..2 and row 1 cells 3..5 of cellX and
                                        // cellY.
                                        int cell = cursorCol + cursorRow * 3;
                                        graphics.setColor(16776960);
                                        graphics.drawRect(panelX + cellX[cell], panelY + cellY[cell], 25, 17);
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 43:
                                    {
                                        if (leverImages == null) {
                                            leverImages = new Image[4];
                                            for (int part = 0; part < 4; part++) {
                                                leverImages[part] = loadImage("/misc", part, false);
                                            }
                                        }
                                        drawBackground(graphics);
                                        drawWrappedText(graphics, getString(274), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int centerY = screenHeight / 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(0, screenHeight / 2 - 24 - 16, screenWidth, 80);
                                        for (int lever = 0; lever < 3; lever++) {
                                            // Levers sit at one, two and three quarters of the
                                            // width; position 0, 1 or 2 chooses the handle image
                                            // and its height.
                                            int leverX = screenWidth / 4 * (lever + 1);
                                            graphics.drawImage(leverImages[0], leverX - 6, centerY - 24, 0);
                                            if (cursorCol == lever) {
                                                graphics.setColor(16776960);
                                                graphics.drawRect(leverX - 6, centerY - 24, 12, 48);
                                            }
                                            Image leverImage;
                                            int partX;
                                            int partY;
                                            switch (leverPositions[lever]) {
                                                case 0:
                                                    leverImage = leverImages[1];
                                                    partX = leverX;
                                                    partY = centerY - 30;
                                                    break;
                                                case 1:
                                                    leverImage = leverImages[2];
                                                    partX = leverX;
                                                    partY = centerY - 4;
                                                    break;
                                                case 2:
                                                    leverImage = leverImages[3];
                                                    partX = leverX;
                                                    partY = centerY;
                                                    break;
                                                default:
                                                    // A position outside 0..2 draws no handle; continue
                                                    // moves on to the next lever.
                                                    continue;
                                            }
                                            graphics.drawImage(leverImage, partX, partY, 0);
                                        }
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 44:
                                    {
                                        if (wireImages == null) {
                                            wireImages = new Image[2];
                                            wireImages[0] = loadImage("/misc", 4, false);
                                            wireImages[1] = loadImage("/misc", 5, false);
                                        }
                                        drawBackground(graphics);
                                        drawWrappedText(graphics, getString(selectedColor == -1 ? 272 : 273), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        // The panel is centred and then shifted 16 px right; bars
                                        // start 23 px in and are 19 px apart.
                                        int panelX = (screenWidth - wireImages[0].getWidth()) / 2;
                                        panelX += 16;
                                        int panelY = (screenHeight - wireImages[0].getHeight()) / 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(0, panelY, screenWidth, wireImages[0].getHeight());
                                        graphics.drawImage(wireImages[0], panelX, panelY, 0);
                                        for (int wire = 0; wire < 5; wire++) {
                                            graphics.setColor(wireColors[wire]);
                                            graphics.fillRect(panelX + 23 + 19 * wire, panelY + 66, 2, 32);
                                            // A pressed bar is drawn with a 12 px gap in its
                                            // middle.
                                            if (wireCut[wire]) {
                                                graphics.setColor(0);
                                                graphics.fillRect(panelX + 23 + 19 * wire, panelY + 76, 2, 12);
                                            }
                                        }
                                        // The marker sits under the bar at cursorCol, moving 19 px
                                        // per bar.
                                        graphics.drawImage(wireImages[1], panelX + 24 - 4 + cursorCol * 19, panelY + 80, 0);
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 128:
                                    {
                                        drawBackground(graphics);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int textHeight = drawWrappedText(graphics, getString(14), screenHeight / 3, 0);
                                        drawMenu(graphics, pauseMenu, screenHeight / 3 + textHeight + 5, 1);
                                        break;
                                    }
                                case 129:
                                    {
                                        drawBackground(graphics);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int textHeight = drawWrappedText(graphics, getString(292), screenHeight / 3, 0);
                                        drawMenu(graphics, yesNoOptions, screenHeight / 3 + textHeight + 5, 1);
                                        break;
                                    }
                                case 132:
                                    {
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        // Text falls back from dialogText to the current object's
                                        // text, then to string 5.
                                        drawWrappedText(graphics, dialogText != null ? dialogText : current.text != null ? current.text : getString(5), screenHeight - 13 - 1,
                                                32);
                                        break;
                                    }
                                case 133:
                                    {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        drawWrappedText(graphics, introText, screenHeight / 3, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        break;
                                    }
                                case 256:
                                    {
                                        int buttonIndex;
                                        // Strings 294 to 296 of the opening chain are shown with
                                        // the same three soft key images as play (15, 8 and 10);
                                        // every other message uses only image 23 on the right.
                                        if (!matchesCurrentString(294) && !matchesCurrentString(295) && !matchesCurrentString(296)) {
                                            buttonIndex = 23;
                                        } else {
                                            graphics.drawImage(this.uiImages[15], 0, screenHeight - 13, 0);
                                            graphics.drawImage(this.uiImages[8], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                            buttonIndex = 10;
                                        }
                                        graphics.drawImage(this.uiImages[buttonIndex], screenWidth - 19, screenHeight - 13, 0);
                                        drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        break;
                                    }
                                case 512:
                                    {
                                        // The level title is drawn as a panel at the top of the
                                        // screen.
                                        drawWrappedText(graphics, currentString, 0, 0);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // 60 second countdown; when it runs out the game switches to mode 123
                            if (timerRunning && hudMode != 128 && hudMode != 129 && hudMode != 133) {
                                int secondsLeft;
                                // Seconds left is 60 minus whole seconds since timerStart: 7500 ms
                                // elapsed shows 53. The display reaches 00 and switches mode only
                                // at -1, i.e. after 61 s.
                                if ((secondsLeft = 60 - (int) (System.currentTimeMillis() - timerStart) / 1000) < 0) {
                                    hudMode = 0;
                                    textScroll = 0;
                                    wireImages = null;
                                    System.gc();
                                    gameMode = 123;
                                    return;
                                }
                                // The countdown is drawn only over plain play and the inventory
                                // strip, but it keeps counting in every other HUD mode except the
                                // pause screens and intros.
                                if (hudMode != 0 && hudMode != 2) {
                                    return;
                                }
                                String countdown;
                                // Pads single digits to two characters, so 5 shows as 05.
                                if ((countdown = String.valueOf(secondsLeft)).length() < 2) {
                                    countdown = "0" + countdown;
                                }
                                graphics.setColor(16711680);
                                graphics.fillRect(screenWidth - 22, screenHeight - 27, 14, 11);
                                drawText(graphics, countdown, screenWidth - 20, screenHeight - 25);
                            }
                            return;
                        }
                    case 123:
                        {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            // The failure screen centres image 7 of "/misc" as a 64x54 area and
                            // shows string 271 at two thirds of the height.
                            graphics.drawImage(loadImage("/misc", 7, false), (screenWidth - 64) / 2, (screenHeight - 54) / 2, 0);
                            drawWrappedText(graphics, getString(271), screenHeight * 2 / 3, 0);
                            graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                            graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                            return;
                        }
                    case 124:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // The end screen centres image 6 of "/misc" as an 80x80 area and waits for
                        // a confirm in keyPressed.
                        graphics.drawImage(loadImage("/misc", 6, false), (screenWidth - 80) / 2, (screenHeight - 80) / 2, 0);
                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                        return;
                    default:
                        return;
                }
                // splash screens of modes -1, 0 and 1, each shown for two seconds
                if (splashImage == null) {
                    // Mode -1 arrives with splashImage null and loads image 11 here.
                    splashImage = loadImage("/misc", 11, false);
                    splashTime = System.currentTimeMillis();
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
                // The footer is right-aligned using 6 px per character.
                String footer = getString(284);
                drawText(graphics, footer, screenWidth - 1 - footer.length() * 6, screenHeight - 10);
                // Each splash screen stays 2 s, counted from when its image was loaded. The order
                // is 0, then 1, then -1, then the menu (mode 2). splashImage is cleared between
                // screens so that the next one loads its own image and resets splashTime.
                if (System.currentTimeMillis() - splashTime > 2000L) {
                    if (gameMode == 0) {
                        splashImage = null;
                        gameMode = 1;
                        return;
                    }
                    if (gameMode == 1) {
                        splashImage = null;
                        gameMode = -1;
                        return;
                    }
                    gameMode = 2;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }
    private static int baseCount = 5;
    public Sprite currentActor;
    public String headline;
    public String caption;
    public Image[] extraImages;
    public int menuOffset;

    public Image ui;
    public int heroHeight;

    public int mapSize;
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;

    public int visibleCols;
    public int visibleRows;
    public int animIndex;
    public int animTimer;
    private static final int[][] GRID_TABLE = {{2, 2, 0, 0}, {1, 6, 5, 0}, {1, 0, 6, 9}, {0, 3, 3, 2}};
    public boolean gridActive;
    private static int[] gridState;
    private static final int[] GOD_VALUES = {4, 3, 2, 1};
    private static final String[] GOD_NAMES = {"ANUBIS", "THOT", "NOUT", "BES"};
    private static int[][] godGrid;
    private static Image[] godImages;
    private static Image godBackground;
    private static int[] godSelection;
    private static final int[] SLOT_X = {64, 44, 64, 84};
    private static final int[] SLOT_Y = {27, 62, 97, 62};
    private static int[] slotState;
    private static final int[] LETTER_CODES = {69, 71, 89, 80, 84};
    private static Image panelImage;
    private static final int[] POINTS_X = {23, 63, 117, 19, 63, 111};
    private static final int[] POINTS_Y = {0, 71, 29, 104, 88, 104};
    public int markerX;
    public int markerY;
    private static int[] colorIndices;
    private static Image[] pieceImages;
    private static Image[] pieceOverlays;
    private static int[] colors = {8323327, 32767, 65280, 16776960, 16711680};
    private static int[] defaultColors = {8323327, 32767, 65280, 16776960, 16711680};
    private static boolean[] pieceFlags;
    private static int pieceCount;
    private static int pieceIndex;
    public int dialogLine;
    public int dialogPage;
    public boolean dialogOpen;
    public int dialogTimer;
    public Sprite heldActor;
    public int selX;
    public int selY;

    // Level boundaries table: [minX, minY, maxX, maxY]
    public int[][] levelBounds = {{0x80, 0x60, 0x1e0, 0x1f0}, {0xa0, 0x80, 0x1f0, 0x200}, {0xa0, 0x80, 0x1f0, 0x200},
            {0xb0, 0x80, 0x190, 0x190}, {0xa0, 0x80, 0x1f0, 0x200}, {0xb0, 0x80, 0x1c0, 0x1c0},
            {0xa0, 0x70, 0x210, 0x210}, {0xd0, 0xb0, 0x1f0, 0x200}, {0x80, 0xc0, 0x170, 0x1e0},
            {0x80, 0x70, 0x1e0, 0x1c0}, {0x90, 0x60, 0x1a0, 0x1a0}, {0x90, 0x70, 0x190, 0x1a0},
            {0xc0, 0x90, 0x170, 0x170}, {0x90, 0x60, 0x1b0, 0x1b0}};

    /**
     * Byte offset of each of the 308 strings, read from the start of "/m/s", counted from the
     * start of that same resource.
     */
    public static int[] stringOffsets = new int[308];
    /**
     * First 21085 bytes of "/m/s", the offset table included, which is why the offsets count from
     * the start of the file.
     */
    public static byte[] stringBytes;
    public Image frontImage;
    public long startTime;
    public int pendingX;
    public int pendingY;

    public int recentItemCount;
    public int itemCount;
    public int[] itemSlots = new int[12];
    public int itemIndex;
    private static String[] mainMenuWithMore = {"Play", "Sound", "Help", "Information", "More games", "Quit"};
    private static final String[] CONTINUE_MENU = {"Continue", "Restart"};
    private static final String[] ACTION_MENU = {"Observe", "Take", "Move", "Open", "Back"};
    private static final String[] USE_MENU = {"Use"};
    /**
     * The game loop runs while this is true.
     */
    public static boolean animating = true;
    /**
     * Start time of the last frame; run opens the pause menu when the gap between frames during
     * play exceeds 5 s.
     */
    public long lastFrameTime;

    // Deflate decoding tables
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4,
            5, 5, 5, 5, 0, 99, 99};
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
            67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
    private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10,
            11, 11, 12, 12, 13, 13};
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513,
            769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private static int bitBuffer;
    private static int bitCount;
    private static int readPos;
    public static int pngWidth;
    public static int pngHeight;
    public static int pngDepth;
    public static int pngColorType;
    public static int pngOffset;
    // CRC-32 lookup table for PNG chunks
    public static int[] crcTable = new int[256];
    private static int crcValue;
    /**
     * Closing 12 bytes appended after the image data of every rebuilt PNG.
     */
    public static final byte[] PNG_IEND;
    public static byte[] pngData;
    public InputStream musicStream;
    public Player player;
    public int trackId;
    public int nextTrackId;
    public int trackLoops;
    public long trackStartTime;

    static {
        // Builds the table-driven CRC-32 used for PNG chunks: each entry is its byte shifted right
        // eight times, XORed with the polynomial whenever a 1 bit is shifted out.
        for (int i = 0; i <= 255; i++) {
            int value = i;
            for (int bit = 8; bit > 0; bit--) {
                value = (value & 1) == 1 ? value >>> 1 ^ 0xedb88320 : value >>> 1;
            }
            crcTable[i] = value;
        }
        PNG_IEND = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    }

    /**
     * Sets up the canvas and its screen-dependent sizes, reads the sound setting, loads the menu
     * resources and starts the game thread. gameMode starts at 0, so the splash screens run first
     * and then the main menu opens on the sound prompt (menuPage 32) with Yes preselected when
     * sound was on.
     */
    public GameScreen() throws Exception {
        super(false);

        moreGamesUrl = "";
        hasMoreGames = false;
        doneFlags = new boolean[51];

        // Full-screen mode is set before getWidth and getHeight are read, so the sizes below cover
        // the whole display.
        super.setFullScreenMode(true);
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        boxWidth = screenWidth * 4 / 5 + 4;
        boxHeight = screenHeight * 2 / 3;
        // Columns of 32 px tiles that fit, plus one, plus one more when the width is not a
        // multiple of 32. Example: width 176 gives 5 + 1 + 1 = 7. loadLevel later caps both counts
        // at the map size.
        visibleCols = screenWidth / 0x20 + 1;
        if ((screenWidth % 0x20) != 0) {
            visibleCols++;
        }
        visibleRows = screenHeight / 0x20 + 1;
        menuItems = yesNoOptions;
        readSoundSetting();
        menuPage = 32;
        loadResources();
        // Preselects Yes when the saved setting was on and No otherwise.
        menuIndex = soundOn ? 0 : 1;

        // Check for a "more games" link in the application properties
        String propName;
        // Two-step lookup: EXL_MG_FIELD names another property, and that property's value becomes
        // moreGamesUrl. Both must be non-empty before "More games" joins the main menu.
        if ((propName = SH.instance.getAppProperty("EXL_MG_FIELD")) != null
                && !propName.equals("")) {
            moreGamesUrl = SH.instance.getAppProperty(propName);
            if (moreGamesUrl != null && !moreGamesUrl.equals("")) {
                hasMoreGames = true;
                mainMenu = mainMenuWithMore;
            }
        }

        // Start game thread
        new Thread(this).start();
    }

    /**
     * Called after each loading step. It always counts, but redraws only while gameMode is 0x20,
     * and then only every fifth step or at count 0x73.
     */
    private static void pumpFrame() {
        // Called for each loading step by loadLevel and loadImage.
        loadProgress++;
        if (gameMode == 0x20) {
            if (loadProgress % 5 == 0 || loadProgress == 0x73) {
                // Renders and flushes from the loading code itself, so the bar moves even though
                // the load runs inside keyPressed or render; render's lock is re-entered on the
                // same thread.
                instance.render();
                instance.flushGraphics();
            }
        }
    }

    /**
     * Builds the current level from "/m/l": it skips earlier levels, reads the tile rows into two
     * staggered TileMaps (cells below 15 become Sprites in effects), then reads every actor and
     * sorts it into npcs, dynamicActors or the start markers. After level-specific setup it places
     * the hero, links dynamic actors to parents and may choose an intro. level, previousLevel and
     * hardMode must be set first, and readObjectRecords must follow to apply saved state.
     */
    private void loadLevel() throws Exception {
        // Reset game state
        timerRunning = false;
        busy = false;
        puzzleActor = null;

        // Open level stream
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/m/l"));

        // Seek to current level data
        for (int i = 0; i < level; i++) {
            // Each level block starts with its length as a short, so skipping that many bytes
            // lands on the next block; the current block's own length is read and dropped below.
            stream.skip(stream.readShort());
        }
        pumpFrame();

        // Read level dimensions
        stream.readShort();
        // The map is square; the stored size plus 2 adds the border rows filled with 0x13 below.
        mapSize = stream.read() + 2;
        visibleRows = Math.min(mapSize, visibleRows);
        visibleCols = Math.min(mapSize, visibleCols);

        animTick = 0;
        animFrame = 0;
        effectCount = 0;
        dynamicCount = 0;
        npcCount = 0;

        // Create layer tiles
        mainLayer = new TileMap(mapSize - 1, mapSize, tileImages, 0x20, 0x20);
        // The main layer is one column narrower and the overlay one row shorter, and the overlay
        // is shifted half a tile (16 px) left and down, so together they form the staggered grid
        // that render's rotated test tells apart.
        overlayLayer = new TileMap(mapSize, mapSize - 1, tileImages, 0x20, 0x20);
        overlayLayer.setOffset(-0x10, 0x10);

        // Fill background
        mainLayer.fillTiles(0, 0, mapSize - 1, mapSize, 0x13);
        overlayLayer.fillTiles(0, 0, mapSize, mapSize - 1, 0x13);

        effects = new Sprite[0x80];

        // Process level tile data
        for (int r = 0; r < mapSize; r++) {
            // Row r of the data runs diagonally through both layers: each step c += 2 moves one
            // cell right and one cell down in each layer, starting from the layer's middle column
            // minus half of r.
            int mainCol = mainLayer.cols / 2 - (r / 2);
            int mainRow = (1 + r) / 2;
            int overlayCol = overlayLayer.cols / 2 - ((1 + r) / 2);
            int overlayRow = r / 2;

            for (int c = 0; c < mapSize; c += 2) {
                int mainTile, overlayTile;

                // The first and last rows are all border and read nothing from the stream.
                if (r == 0 || r == mapSize - 1) {
                    mainTile = 0x13;
                    overlayTile = 0x13;
                } else if ((r % 2) == 0) {
                    // Even rows read a main cell and then an overlay cell, odd rows the other way
                    // round. The edge cell that would fall outside a layer is border and is not
                    // read.
                    mainTile = (c == 0) ? 0x13 : stream.read();
                    overlayTile = (c == mapSize - 2) ? 0x13 : stream.read();

                    // Values 0..14 become Sprites: n = value / 3 picks image pair 2n and 2n + 1,
                    // and value % 3 picks both halves, only the first, or only the second.
                    // Example: value 7 gives n 2 with remainder 1, so only image 4 is added.
                    if (mainTile < 0xf) {
                        int n = mainTile / 3;
                        switch (mainTile % 3) {
                            case 0:
                                effects[effectCount++] = new Sprite((n * 2) + 0, tileImages, 0x10 + mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                effects[effectCount++] = new Sprite((n * 2) + 1, tileImages, mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                            case 1:
                                effects[effectCount++] = new Sprite((n * 2) + 0, tileImages, 0x10 + mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                            case 2:
                                effects[effectCount++] = new Sprite((n * 2) + 1, tileImages, mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                        }
                    }
                    if (overlayTile < 0xf) {
                        int n = overlayTile / 3;
                        switch (overlayTile % 3) {
                            case 0:
                                effects[effectCount++] = new Sprite((n * 2) + 0, tileImages, overlayCol * 0x20,
                                        1 + (overlayRow * 0x20) - 0x10);
                                effects[effectCount++] = new Sprite((n * 2) + 1, tileImages, (overlayCol * 0x20) - 0x10,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                            case 1:
                                effects[effectCount++] = new Sprite((n * 2) + 0, tileImages, overlayCol * 0x20,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                            case 2:
                                effects[effectCount++] = new Sprite((n * 2) + 1, tileImages, (overlayCol * 0x20) - 0x10,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                        }
                    }
                } else {
                    overlayTile = (c == 0) ? 0x13 : stream.read();
                    mainTile = (c == mapSize - 2) ? 0x13 : stream.read();

                    if (overlayTile < 0xf) {
                        int n = overlayTile / 3;
                        switch (overlayTile % 3) {
                            case 0:
                                effects[effectCount++] = new Sprite((n * 2) + 0, tileImages, overlayCol * 0x20,
                                        1 + (overlayRow * 0x20) - 0x10);
                                effects[effectCount++] = new Sprite((n * 2) + 1, tileImages, (overlayCol * 0x20) - 0x10,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                            case 1:
                                effects[effectCount++] = new Sprite((n * 2) + 0, tileImages, overlayCol * 0x20,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                            case 2:
                                effects[effectCount++] = new Sprite((n * 2) + 1, tileImages, (overlayCol * 0x20) - 0x10,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                        }
                    }
                    if (mainTile < 0xf) {
                        int n = mainTile / 3;
                        switch (mainTile % 3) {
                            case 0:
                                effects[effectCount++] = new Sprite((n * 2) + 0, tileImages, 0x10 + mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                effects[effectCount++] = new Sprite((n * 2) + 1, tileImages, mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                            case 1:
                                effects[effectCount++] = new Sprite((n * 2) + 0, tileImages, 0x10 + mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                            case 2:
                                effects[effectCount++] = new Sprite((n * 2) + 1, tileImages, mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                        }
                    }
                }

                // Cells that became sprites are drawn as empty tiles
                if (mainTile < 0xf) {
                    mainTile = 0x13;
                }
                if (overlayTile < 0xf) {
                    overlayTile = 0x13;
                }
                // Stored ids are the value plus 1, so border 0x13 becomes 20; blocked is indexed
                // by these stored ids.
                mainLayer.setTile(mainCol, mainRow, mainTile + 1);
                overlayLayer.setTile(overlayCol, overlayRow, overlayTile + 1);
                mainCol++;
                mainRow++;
                overlayCol++;
                overlayRow++;
            }
            // One loading step per row.
            pumpFrame();
        }

        // Set level boundaries
        limitLeft = levelBounds[level][0];
        // levelBounds has 14 rows, so level must be 0..13.
        limitTop = levelBounds[level][1];
        limitRight = levelBounds[level][2];
        limitBottom = levelBounds[level][3];

        // Read sprite data
        short spriteCount = stream.readShort();
        npcs = new Sprite[spriteCount];
        // dynamicActors holds half the actor count, so a level may contain at most that many
        // linked actors.
        dynamicActors = new Sprite[spriteCount / 2];
        allActors = new Sprite[spriteCount];
        boolean saveNeeded = false;

        for (int id = 0; id < spriteCount; id++) {
            Sprite en = new Sprite(stream, spriteImages, id);
            allActors[id] = en;
            pumpFrame();

            // hardModeOnly entities only exist in hard mode, normalModeOnly ones only in normal mode
            if ((hardMode || !en.hardModeOnly) && (!hardMode || !en.normalModeOnly)) {
                // Entities without an image are markers. 0x2a sets the start only in the listed
                // previousLevel and level pairs, and 0x2c does so when its linkId equals previousLevel.
                if (en.image == null) {
                    switch (en.spriteType) {
                        case 0x2a:
                            if ((previousLevel == 0 && level == 0) || (level == 6 && previousLevel != 7)
                                    || (level == 0xa && previousLevel == 7)) {
                                // Centers the marker on screen. heroScreenX and heroScreenY are zeroed so the
                                // later check puts the hero at screen center.
                                cameraX = -en.x + screenWidth / 2;
                                cameraY = -en.y + screenHeight / 2;
                                heroScreenY = 0;
                                heroScreenX = 0;
                                facing = 3;
                            }
                            break;
                        case 0x2c:
                            npcs[npcCount++] = en;
                            if (en.linkId == previousLevel) {
                                cameraX = -en.x + screenWidth / 2;
                                cameraY = -en.y + screenHeight / 2;
                                heroScreenY = 0;
                                heroScreenX = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Add to dynamic or NPC array
                    if (en.linkId > -1) {
                        // Actors with a linkId belong to the actor at that file index and are
                        // drawn with it; the others are independent NPCs.
                        dynamicActors[dynamicCount++] = en;
                    } else {
                        npcs[npcCount++] = en;
                    }
                }

                // Special handling by level and sprite type
                if (level == 0x9 && en.spriteType == 0x22 && puzzleActor == null) {
                    // Only the first spriteType 34 actor on level 9 is kept. The else-if chain
                    // gives each actor at most one of the special cases that follow.
                    puzzleActor = en;
                } else if ((level == 0 && matchesStringAt(en.text, 0xa)) || en.spriteType == 0x2
                        || (level == 0xa && en.spriteType == 0x24) || (level == 0x7 && en.spriteType == 0x12)
                        || (level == 0x1 && en.spriteType == 0x18) || (level == 0x5 && en.spriteType == 0x33)) {
                    focus = en;
                } else if (en.spriteType == 0x7 || matchesStringAt(en.text, 0x69)) {
                    // A spriteType 7 actor, or one with string 105, starts the 60-second countdown
                    // when the level loads and makes the level save once loading is done.
                    saveNeeded = true;
                    timerRunning = true;
                    timerStart = System.currentTimeMillis();
                } else if (hardMode && level == 0xd && en.spriteType == 0x39) {
                    // In hard mode on level 13, spriteType 57 actors get bounds min 0, size -100
                    // and max -200.
                    en.minX = 0;
                    en.minY = 0;
                    en.sizeX = -100;
                    en.sizeY = -100;
                    en.maxX = -200;
                    en.maxY = -200;
                } else if (hardMode && !isFlagClear(0x2a) && en.spriteType == 0x17) {
                    // In hard mode after flag 42, every spriteType 23 actor becomes solid and
                    // offers action -19 to take, unless -19 is already in the queue.
                    boolean barrierRemoved = false;
                    for (int j = 0; j < actionQueueSize; j++) {
                        if (actionQueue[j] == -19) // Check if action -19 is queued
                        {
                            barrierRemoved = true;
                        }
                    }
                    if (barrierRemoved == false) {
                        en.solid = true;
                        en.hasItems = true;
                        en.text = getString(0xc);
                        en.itemIds = new int[]{-19};
                    }
                }
            }
        }

        // Build dynamic-to-static parent references
        for (int i = 0; i < dynamicCount; i++) {
            Sprite dn = dynamicActors[i];
            // linkId indexes allActors, so it must be a valid file position, not a position in
            // npcs or dynamicActors.
            dn.parent = allActors[dn.linkId];
        }

        // While string 113 is shown after the level 0 reload, two extra NPCs of spriteType 58 and
        // 59 are added at fixed positions. npcs has one slot per actor, so the level needs two
        // unused slots for them.
        if (matchesCurrentString(0x71)) {
            spriteImages[0x3a] = loadImage("/sprites", 0x3a, true);
            spriteImages[0x3b] = loadImage("/sprites", 0x3b, true);
            npcs[npcCount++] = new Sprite(0x3a, spriteImages, 0x100, 0xc6);
            npcs[npcCount++] = new Sprite(0x3b, spriteImages, 0xe6, 0xe8);
        }

        stream.close();

        // A start marker zeroes the hero position, and 0, 0 either way puts the hero in the middle
        // of the screen.
        if (heroScreenX == 0 && heroScreenY == 0) {
            heroScreenX = (screenWidth - heroWidth) / 2;
            heroScreenY = (screenHeight - heroHeight) / 2;
        }

        // Initialize cursor
        heroBox = new Sprite(0x8, 0x15, 0x8, 0x8);
        // Replaces the box made by readSaveState and places it at the hero's world position.
        heroBox.translate(heroScreenX - cameraX, heroScreenY - cameraY);

        // Initialize walk allowed flags
        blocked = new boolean[25];
        // Stored tile ids 1..12 and 20 block walking.
        for (int i = 0; i < 0xc; i++) {
            blocked[i + 1] = true;
        }
        blocked[0x14] = true;

        // Keeps the pause menu's sound label the same as the main menu's.
        pauseMenu[1] = mainMenu[1];

        // Show intro texts once
        if (previousLevel == 0 && level == 0 && isFlagClear(0x1e)) {
            // Each intro is shown once, guarded by flags 30 to 33. The hard mode level 6 message
            // is not guarded here; it shows on each load until flag 34 is set, which
            // advanceDialogue does after string 112.
            setFlag(0x1e);
            introText = getString(0x104);
            pumpFrame();

            // Reading strings here only fills the cache ahead of use; the return values are not
            // needed.
            getString(0x1b);

            // Preload help messages
            for (int i = 0; i < 15; i++) {
                getString(0x125 + i);
                pumpFrame();
            }

            hudMode = 0x85;
        } else if (previousLevel == 0x5 && level == 6 && isFlagClear(0x1f)) {
            setFlag(0x1f);
            introText = getString(0x105);
            hudMode = 0x85;
        } else if (previousLevel == 0x7 && level == 0xa && isFlagClear(0x20)) {
            setFlag(0x20);
            introText = getString(0x106);
            hudMode = 0x85;
        } else if (hardMode && level == 0xd && isFlagClear(0x21)) {
            setFlag(0x21);
            introText = getString(0x107);
            hudMode = 0x85;
        } else if (hardMode && level == 6 && isFlagClear(0x22)) {
            currentString = getString(0x6e);
            hudMode = 0x100;
        }

        // The save runs after all actors are set up, so a level with a countdown stores its state
        // on entry.
        if (saveNeeded) {
            saveGame();
        }

        // Caches both strings for each carried actor at 0xae + 2*itemIds[0]; param 3 gives 0xb4 and
        // 0xb5.
        for (int i = 0; i < heldCount; i++) {
            getString(0xae + (heldItems[i].itemIds[0] * 2));
            getString(0xaf + (heldItems[i].itemIds[0] * 2));
        }
        // Setting 114 before the final pumpFrame makes it 115, the full bar and one of the counts
        // pumpFrame redraws on.
        loadProgress = 0x72;
        pumpFrame();
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Builds the walk table from the images of "/hero". Each facing row uses its first image
     * twice, as frames 0 and 2, around two others (row 0 is images 0, 1, 0, 2), and row 4 holds
     * only image 12.
     */
    private void loadHeroFrames() throws Exception {
        Image[] heroImages = loadImageSet("/hero");
        heroFrames = new Image[][]{{heroImages[0], heroImages[1], heroImages[0], heroImages[2]},
                {heroImages[3], heroImages[4], heroImages[3], heroImages[5]}, {heroImages[6], heroImages[7], heroImages[6], heroImages[8]},
                {heroImages[9], heroImages[10], heroImages[9], heroImages[11]}, {heroImages[12]}};
        heroWidth = heroFrames[0][0].getWidth();
        heroHeight = heroFrames[0][0].getHeight();
    }

    /**
     * Identity test: true only when text is the very String object cached at labels[index]. Equal
     * characters read again after the cache was replaced do not match, and an empty cache entry
     * never matches.
     */
    private static boolean matchesStringAt(String text, int index) {
        if (labels[index] != null && text == labels[index]) {
            return true;
        }
        return false;
    }

    /**
     * Same identity test as matchesStringAt, applied to currentString.
     */
    private boolean matchesCurrentString(int index) {
        if (labels[index] != null && currentString == labels[index]) {
            return true;
        }
        return false;
    }

    /**
     * Reads the 308 offsets from the start of "/m/s", then reopens the resource and reads its
     * first 21085 bytes in one go. Errors are printed and leave the tables as they were.
     */
    private void loadStringTables() {
        try {
            // Load string offsets
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/m/s"));
            for (int i = 0; i < 308; i++) {
                stringOffsets[i] = stream.readShort();
            }
            stream.close();

            // Load the whole string file
            stringBytes = new byte[21085];
            stream = new DataInputStream(getClass().getResourceAsStream("/m/s"));
            stream.readFully(stringBytes);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached string or reads it. A stream over stringBytes skips stringOffsets[index]
     * bytes by reading them into a throwaway array, then readUTF decodes the length-prefixed
     * string. Any failure caches "S" followed by the index instead, so later calls return that
     * text. labels must exist before the first call.
     */
    public static String getString(int index) {
        if (labels[index] == null) {
            try {
                // Create stream positioned at string
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(stringBytes));
                stream.read(new byte[stringOffsets[index]]);
                labels[index] = stream.readUTF();
                stream.close();
            } catch (Exception e) {
                labels[index] = "S" + index;
            }
        }
        return labels[index];
    }

    /**
     * Action ids count down from -1 and each uses two consecutive strings from 118 on. Example: id
     * -2 gives strings 120 and 121.
     */
    private static String[] getStringPair(int id) throws Exception {
        int index = 118 + (-id - 1) * 2;
        return new String[]{getString(index), getString(index + 1)};
    }

    /**
     * Opens "shm", creating it if needed. A store without exactly 17 records gets 17 records of 4
     * zero bytes appended, so a new store has ids 1..17 that every reader can parse as an empty
     * save.
     */
    private void openRecordStore() throws Exception {
        recordStore = RecordStore.openRecordStore("shm", true);
        if (recordStore.getNumRecords() != 17)
            for (int i = 0; i < 17; i++)
                recordStore.addRecord(new byte[4], 0, 4);
    }

    /**
     * Clearing recordStore lets the next access reopen the store.
     */
    private void closeRecordStore() throws Exception {
        recordStore.closeRecordStore();
        recordStore = null;
    }

    /**
     * Reads the level bytes from record 2 and inventory, action queue, flags and position from
     * record 3, in the order saveGame writes them. The selection is emptied and heroBox rebuilt at
     * the loaded position.
     */
    private void readSaveState() throws Exception {
        if (recordStore == null)
            openRecordStore();
        // Read game state (previousLevel, level, nextLevel, difficulty)
        byte[] state = recordStore.getRecord(2);
        // Bytes are signed, so previousLevel -2 and a negative nextLevel survive a round trip.
        previousLevel = state[0];
        level = state[1];
        nextLevel = state[2];
        hardMode = state[3] == 1;

        byte[] spriteData = recordStore.getRecord(3);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(spriteData));

        // read returns the count as 0..255, matching the low byte saveGame wrote.
        heldCount = stream.read();
        selectedCount = 0;
        heldItems = new Sprite[0x20];
        for (int i = 0; i < heldCount; i++) {
            heldItems[i] = new Sprite(stream.read());
        }

        // Read action queue
        actionQueueSize = stream.readByte();
        actionQueue = new int[20];
        for (int i = 0; i < actionQueueSize; i++) {
            actionQueue[i] = stream.readByte();
        }

        // Read special flags
        byte flagCount = stream.readByte();
        // doneFlags always gets 51 entries; only the first flagCount are filled from the record,
        // the rest stay clear.
        doneFlags = new boolean[0x33];
        for (int i = 0; i < flagCount; i++) {
            doneFlags[i] = stream.readBoolean();
        }

        // A zero flag count marks a record without position data, so the camera and hero keep
        // their current values.
        if (flagCount > 0) {
            cameraX = stream.readShort();
            cameraY = stream.readShort();
            heroScreenX = stream.readShort();
            heroScreenY = stream.readShort();
            facing = stream.readShort();
        }

        // Setup cursor
        heroBox = new Sprite(0x6, 0x22, 0x4, 0x4);
        heroBox.translate(heroScreenX - cameraX, heroScreenY - cameraY);

        stream.close();
        closeRecordStore();
    }

    private void readObjectRecords() throws Exception {
        if (recordStore == null)
            openRecordStore();
        // Record level + 4 holds a short count and then, per entry, an allActors index and that
        // actor's saved data.
        byte[] data = recordStore.getRecord(level + 4);

        DataInputStream oin = new DataInputStream(new ByteArrayInputStream(data));
        short count = oin.readShort();
        for (int i = 0; i < count; i++) {
            int index = oin.readShort();
            allActors[index].load(oin);
        }
        oin.close();
        closeRecordStore();

        // Level-specific post-load
        if (level == 0xd && !hardMode)
            checkFinalPieces();

        // Once flags 0x12 to 0x15 are all set, every NPC with items gets string 0xc.
        if (level == 0xc && !isFlagClear(0x12) && !isFlagClear(0x13) && !isFlagClear(0x14) && !isFlagClear(0x15)) {
            for (int i = 0; i < npcCount; i++) {
                if (npcs[i].hasItems)
                    npcs[i].text = getString(0xc);
            }
        }
        // On levels 3 and 11, spriteType 49 actors, the result of the item 5 rule in
        // performAction, get string 12 again after loading.
        if (level == 3 || level == 0xb) {
            for (int i = 0; i < npcCount; i++) {
                if (npcs[i].spriteType == 0x31)
                    npcs[i].text = getString(0xc);
            }
        }
    }

    /**
     * Byte 0 of record 1 equal to 1 means sound on; a fresh store's zero means off.
     */
    private void readSoundSetting() throws Exception {
        if (recordStore == null)
            openRecordStore();
        byte[] data = recordStore.getRecord(1);
        soundOn = data[0] == 1;
        closeRecordStore();
    }

    /**
     * Writes a one-byte record 1. Failures are ignored so the menu keeps working.
     */
    private void saveSoundSetting() {
        try {
            if (recordStore == null)
                openRecordStore();
            byte[] data = new byte[1];
            data[0] = (byte) (soundOn ? 1 : 0);
            recordStore.setRecord(1, data, 0, data.length);
            closeRecordStore();
        } catch (Exception e) {
        }
    }

    public int          score;
    public String       levelName;
    public int                  scrollY;
    public int                  scrollX;
    public int                  moveCount;
    public  int              objectCount;
    public  int              objectIndex;


    /**
     * Game actions map to bits as 1 << action, so the UP bit is UP_PRESSED, and so on.
     */
    public final void keyReleased(int keyCode) {
        // Clear this key from the current input mask
        keyMask &= ~(1 << getGameAction(keyCode));
        switch (keyCode) {
            // The diagonal number keys also clear their direction bit.
            case KEY_NUM9:
                keyMask &= ~RIGHT_PRESSED;
                break;
            case KEY_NUM3:
                keyMask &= ~UP_PRESSED;
                break;
            case KEY_NUM1:
                keyMask &= ~LEFT_PRESSED;
                break;
            case KEY_NUM7:
                keyMask &= ~DOWN_PRESSED;
                break;
        }
    }


    /**
     * Steps the message box in hudMode 256: each known string leads to the next string of its
     * chain, and the last one of a chain acts. Chains: 27 then 293..297; 113..117 ending on the
     * end screen; 110..112 ending in intro 264; 88..90 ending in hard mode on level 13. String 267
     * runs activateTriggers, 58 gives rewardItem, and any other string closes the box.
     */
    private void advanceDialogue() {
        textScroll = 0;
        // busy is cleared on every step, ending the hero's busy frame.
        busy = false;

        // Each dialogue line either leads on to the next one or ends in an action
        if (matchesCurrentString(27)) {
            currentString = GameScreen.getString(293);
            return;
        }
        if (matchesCurrentString(293))
        {
            currentString = GameScreen.getString(294);
            return;
        }
        if (matchesCurrentString(294))
        {
            currentString = GameScreen.getString(295);
            return;
        }
        if (matchesCurrentString(295))
        {
            currentString = GameScreen.getString(296);
            return;
        }
        if (matchesCurrentString(296))
        {
            currentString = GameScreen.getString(297);
            return;
        }

        // 117 is tested before the strings that lead to it, so reaching 117 ends the game on the
        // next confirm.
        if (matchesCurrentString(117)) {
            gameMode = 124;
            return;
        }
        if (matchesCurrentString(116))
        {
            currentString = GameScreen.getString(117);
            return;
        }
        if (matchesCurrentString(115))
        {
            currentString = GameScreen.getString(116);
            return;
        }
        if (matchesCurrentString(114))
        {
            currentString = GameScreen.getString(115);
            return;
        }
        if (matchesCurrentString(113))
        {
            currentString = GameScreen.getString(114);
            return;
        }
        if (matchesCurrentString(267))
        {
            currentString = null;
            hudMode = 0;
            activateTriggers();
            return;
        }
        if (matchesCurrentString(112)) {
            currentString = null;
            setFlag(34);
            introText = GameScreen.getString(264);
            hudMode = 133;
            return;
        }
        if (matchesCurrentString(111))
        {
            currentString = GameScreen.getString(112);
            return;
        }
        if (matchesCurrentString(110))
        {
            currentString = GameScreen.getString(111);
            return;
        }
        if (matchesCurrentString(58))
        {
            currentString = null;
            addItem(rewardItem);
            return;
        }
        if (matchesCurrentString(88))
        {
            currentString = GameScreen.getString(89);
            return;
        }
        if (matchesCurrentString(89))             // swap every sprite of type 56 for type 57
        {
            currentString = GameScreen.getString(90);
            for (int i = 0; i < this.npcCount; ++i) {
                Sprite witness;
                if ((witness = this.npcs[i]).spriteType != 56) continue;
                witness.spriteType = 57;
                try {
                    witness.image = loadImage("/sprites", 57, false);
                } catch (Exception e) {
                    // ignore failure
                }
            }
            return;
        }
        if (matchesCurrentString(90)) {
            // hardMode is set before nextLevel 13 is loaded, so loadLevel already creates the hard
            // mode actors.
            hardMode = true;
            currentString = null;
            loadFrameCount = 0;
            nextLevel = 13;
            return;
        }
        currentString = null;
        hudMode = 0;
    }


    /**
     * menuPage holds the menu state: 0 is the main menu, 4 Continue/Restart, 8 Help, 1
     * Information and 16 quit confirmation.
     */
    private void selectMenuItem() {
        // Confirms the highlighted entry of the current menuPage.
        switch (menuPage) {
            case 0: {
                switch (menuIndex) {
                    case 0: { // "Play"
                        int recordSize = 0;
                        // If the store cannot be read, recordSize stays 0 and Play starts a new game
                        // without offering Continue.
                        try {
                            openRecordStore();
                            recordSize = recordStore.getRecordSize(3);
                            closeRecordStore();
                        } catch (Exception ignore) {
                        }

                        // A record 3 longer than the 4 bytes of a fresh store means a save exists,
                        // so Continue/Restart is offered.
                        if (recordSize > 4) {
                            menuIndex = 0;
                            menuItems = continueLabels;
                            menuPage = 4;
                        } else {
                            releaseImages();
                            try {
                                initLevel();
                            } catch (Exception ignore) {
                            }
                        }
                        break;
                    }
                    case 2: {              // "Help"
                        textScroll = 0;
                        menuPage = 8;
                        break;
                    }
                    case 3: {              // "Information"
                        textScroll = 0;
                        menuPage = 1;
                        break;
                    }
                    case 4: {              // "Quit"
                        // With hasMoreGames, Quit opens moreGamesUrl through the platform instead of asking
                        // for confirmation.
                        if (hasMoreGames) {
                            try {
                                SH.instance.platformRequest(moreGamesUrl);
                            } catch (Exception ignore) {
                            }
                        } else {
                            menuItems = yesNoOptions;
                            menuIndex = 0;
                            menuPage = 16;
                        }
                        break;
                    }
                    case 5: {
                        menuItems = yesNoOptions;
                        menuIndex = 0;
                        menuPage = 16;
                        break;
                    }
                    // Toggling sound from the main menu saves it at once and starts or stops the
                    // music.
                    case 1: {              // Toggle sound
                        if (soundOn) {
                            soundOn = false;
                            mainMenu[1] = "Sound: No";
                            stopMidi();
                        } else {
                            soundOn = true;
                            mainMenu[1] = "Sound: Yes";
                            playMidi(0);
                        }
                        saveSoundSetting();
                        break;
                    }
                }
                break;
            }
            // Yes (menuIndex 0) calls SH.exitApp; No returns to the main list.
            case 16: { // Confirm Yes/No
                if (menuIndex == 0) {
                    SH.exitApp();
                } else {
                    // Back to top-level menu
                    menuIndex = 0;
                    menuItems = mainMenu;
                    menuPage = 0;
                }
                break;
            }
            case 8:    // Help screen
            case 1: {     // Information screen
                menuIndex = 0;
                menuPage = 0;
                textScroll = 0;
                break;
            }
            // Answer to the start-up sound prompt: sets the label in both menus, stores it and
            // goes to the main list.
            case 32: {      // Sound yes/no prompt
                if (menuIndex == 0) {
                    soundOn = true;
                    pauseMenu[1] = "Sound: Yes";
                    mainMenu[1] = "Sound: Yes";
                    playMidi(0);
                } else {
                    soundOn = false;
                    pauseMenu[1] = "Sound: No";
                    mainMenu[1] = "Sound: No";
                }
                saveSoundSetting();
                menuIndex = 0;
                menuItems = mainMenu;
                menuPage = 0;
                break;
            }
            case 4: {      // Continue / Restart
                // Restart drops the whole "shm" store and resets nextLevel. A failed delete is
                // ignored and the level still starts.
                if (menuIndex == 1) {  // Restart
                    try {
                        RecordStore.deleteRecordStore("shm");
                    } catch (RecordStoreException ignore) {
                    }
                    nextLevel = 0;
                }
                releaseImages();
                try {
                    initLevel();
                } catch (Exception ignore) {
                }
                break;
            }
        }
    }

    /**
     * selected marks membership in selectedItems. Turning it on appends the item, so selectedItems must
     * have room for one more.
     */
    private void toggleSelected() {
        // With nothing carried there is nothing to toggle.
        if (heldCount <= 0) {
            return;
        }
        Sprite item = heldItems[centredItem];
        if (item.selected) {
            // Removing shifts the later entries down one slot. selectedCount is decremented first,
            // so the copy length is the number of entries after i. Example: with 3 selected and i
            // = 0, the count becomes 2 and entries 1..2 move to 0..1.
            for (int i = 0; i < selectedCount; i++) {
                if (selectedItems[i] == item) {
                    System.arraycopy(selectedItems, i + 1, selectedItems, i, --selectedCount - i);
                }
            }
        } else {
            selectedItems[selectedCount++] = item;
        }
        // Flipped last, so the selected state always matches whether the item was just added or
        // removed.
        item.selected = !item.selected;
    }

    /**
     * Returns false once the coloured bar puzzle of level 1, 4, 5 or 6 is solved (flags 29, 28,
     * 27, 26); every other level allows it.
     */
    private boolean isActionAllowed() {
        switch (level) {
            case 1: {
                return this.isFlagClear(29);
            }
            case 4: {
                return this.isFlagClear(28);
            }
            case 5: {
                return this.isFlagClear(27);
            }
            case 6: {
                return this.isFlagClear(26);
            }
        }
        return true;
    }

    /**
     * Reacts to FIRE during play. With no object in reach nothing happens. Otherwise it redirects
     * some objects to focus, shows one-time hints, and then either starts a puzzle when the object
     * and flags call for one or opens the verb menu.
     */
    private void handleInteraction() {
        if (!actionReady) {
            return;
        }
        if (level == 7 && current.frame == 10 && focus.frame < 15) {
            current = focus;
        }
        if ((level == 2 || level == 10) && current.spriteType == 48 && focus.frame < 15) {
            current = focus;
        }
        if (level == 1 && current.spriteType == 44 && current.frame == 11 && focus.frame < 15) {
            current = focus;
        }
        // After the grid puzzle is solved, the next door interaction shows string 306 once (flag
        // 49) and stops there.
        if (current.spriteType == 44 && !isFlagClear(36) && isFlagClear(49)) {
            setFlag(49);
            currentString = GameScreen.getString(306);
            hudMode = 0x100;
            return;
        }
        // Until the first verb has been used, opening the verb menu shows hint 299.
        if (isFlagClear(47)) {
            currentString = GameScreen.getString(299);
        }
        if (level == 11 && current.spriteType == 17 && isFlagClear(40)) {
            startPuzzle(40);
            return;
        }

        // In hard mode, a spriteType 7 object, or an object with string 105 when item 22 or 13
        // alone is selected, leads to the coloured bar puzzle unless this level's bar flag is set.
        // The puzzle starts with item 42 alone or string 105; otherwise string 104 is shown.
        if (hardMode && (current.spriteType == 7 || matchesStringAt(current.text, 105) && (isOnlySelected(22) || isOnlySelected(13))) && isActionAllowed()) {
            if (isOnlySelected(42) || matchesStringAt(current.text, 105)) {
                // Shuffle the bar colours at random
                // Random pairwise swaps only reorder the colours, so each of the five still
                // appears exactly once.
                Random rand = new Random();
                // Each pair i <= j is swapped on a coin flip; i == j swaps an entry with itself
                // and changes nothing.
                for (int i = 0; i < wireColors.length; ++i) {
                    for (int j = i; j < wireColors.length; ++j) {
                        if ((rand.nextInt() & 1) == 1) {
                            int tmp = wireColors[i];
                            wireColors[i] = wireColors[j];
                            wireColors[j] = tmp;
                        }
                    }
                }
                // Each level's colour equals one entry of wireColors. Level 11 uses -1, which
                // matches none.
                switch (level) {
                    case 1: {
                        selectedColor = 0xFFFF00;
                        break;
                    }
                    case 4: {
                        selectedColor = 65280;
                        break;
                    }
                    case 5: {
                        selectedColor = 32767;
                        break;
                    }
                    case 6: {
                        selectedColor = 8323327;
                        break;
                    }
                    case 11: {
                        selectedColor = -1;
                    }
                }
                // startPuzzle resets wireCut and the cursor, so colorIndex and cursorCol are set
                // after it; the cursor starts on the middle bar.
                startPuzzle(44);
                colorIndex = 0;
                cursorCol = 2;
                clearSelection();
                return;
            }
            currentString = GameScreen.getString(104);
            textScroll = 0;
            hudMode = 0x100;
            return;
        }
        if (hardMode && level == 0 && current.frame == 7 && isFlagClear(43)) {
            startPuzzle(43);
            return;
        }
        if (level == 13 && current.spriteType == 40 && isFlagClear(41)) {
            current.text = null;
            startPuzzle(41);
            return;
        }
        // Level 4 code lock: starts only when all five items 8..12 are carried, counted by
        // itemIds[0]; otherwise string 34 is shown.
        if (level == 4 && (current.spriteType == 51 || current.spriteType == 44 && current.frame == 5) && isFlagClear(37)) {
            // Needs all five items 8..12 among the actors
            int n = 0;
            for (int i = 0; i < heldCount; ++i) {
                switch (heldItems[i].itemIds[0]) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12: {
                        ++n;
                        break;
                    }
                }
            }
            if (n == 5) {
                startPuzzle(37);
                return;
            }
            currentString = GameScreen.getString(34);
            textScroll = 0;
            hudMode = 0x100;
            return;
        }
        if (level == 9 && current == puzzleActor && isFlagClear(39)) {
            startPuzzle(39);
            return;
        }
        if (level == 7 && current.spriteType == 33 && isFlagClear(38)) {
            startPuzzle(38);
            return;
        }
        // The level 0 number grid opens only once focus.frame is at least 16 and flag 36 is clear;
        // otherwise this object does nothing, not even open the verb menu.
        if (level == 0 && current.spriteType == 33) {
            if (focus.frame >= 16 && isFlagClear(36)) {
                if (numberGrid == null) {
                    numberGrid = new int[4][4];
                }
                startPuzzle(36);
            }
            return;
        }
        // With items selected the menu starts on Use (index 5), otherwise on Observe.
        menuIndex = selectedCount > 0 ? actionVerbs.length : 0;
        hudMode = 1;
    }

    /**
     * Precondition: heldItems has a free slot. The new item leaves every selection cleared and
     * switches to screen 8.
     */
    private void addItem(int frameId) {
        // heldItems has 32 slots; newItemShown 0 shows this new item, which is now the last entry.
        heldItems[heldCount++] = new Sprite(frameId);
        newItemCount = 1;
        newItemShown = 0;
        clearSelection();
        hudMode = 8;
    }

    /**
     * Matches on the first frame id, shifts the later actors left over each match and lowers
     * heldCount by one for each; i-- looks again at the actor that slid into slot i.
     */
    private void removeItem(int entityId) {
        // The loop reads heldCount on every pass, so it sees the shortened count after each
        // removal.
        for (int i = 0; i < this.heldCount; ++i) {
            if (heldItems[i].itemIds[0] != entityId) {
                continue;
            }
            System.arraycopy(heldItems, i + 1, heldItems, i, --heldCount - i--);
        }
    }

    /**
     * True only when exactly one item is selected and its first id matches.
     */
    private boolean isOnlySelected(int itemId) {
        if (selectedCount == 1 && selectedItems[0].itemIds[0] == itemId) {
            return true;
        }
        return false;
    }

    /**
     * Flags are numbered 0..50.
     */
    private boolean isFlagClear(int index) {
        if (!doneFlags[index]) {
            return true;
        }
        return false;
    }

    private void setFlag(int index) {
        doneFlags[index] = true;
    }

    /**
     * Empties selectedItems and marks every held item as unselected, so selected stays in step with
     * membership.
     */
    private void clearSelection() {
        // The selectedItems slots are left as they are; only the count and the marks change.
        selectedCount = 0;
        for (int i = 0; i < this.heldCount; ++i) {
            heldItems[i].selected = false;
        }
    }
    public int[] slots;
    public int stage;
    public int depth;
    public int panelHeight;
    public int[] recentItemIds = new int[12];
    private static final int[] lengthExtraBits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
    private static final int[] lengthBase = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
    private static final int[] distExtraBits = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    private static final int[] distBase = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] codeLengthOrder = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private static int inPos;
    private static int bitBuf;
    public static int imgWidth;
    public static int imgHeight;
    public static int bitDepth;
    public static int rowBytes;
    public static int dataOffset;


    /**
     * Compares only the hero box's max corner with sprite's min corner. It also marks sprite as
     * not inFront whenever it returns true.
     */
    private boolean isBehindHero(Sprite sprite) {
        // Positive dx and dy mean the hero box's lower-right corner is past the sprite's
        // upper-left corner on both axes.
        int dx = heroBox.maxX - sprite.minX;
        int dy = heroBox.maxY - sprite.minY;

        boolean inside = dx > 0 && dy > 0;
        sprite.inFront = !inside;

        return inside;
    }

    /**
     * Opens puzzle hudMode mode with the cursor at 0, 0 and no message. Grid digits, code slots,
     * letters, lever positions and tile layout persist between attempts, while the two bars start
     * at 0 each time. Callers may set further cursor or colour state after it returns.
     */
    private void startPuzzle(int mode) {

        currentString = null;
        cursorCol = 0;
        cursorRow = 0;
        // These arrays keep their contents across calls once created. assigned and wireCut are
        // reset on every call.
        if (numberGrid == null) {
            numberGrid = new int[4][4];
        }
        if (enteredCode == null) {
            enteredCode = new int[]{-1, -1, -1, -1};
        }

        if (slideGrid == null) {
            slideGrid = new int[4][4];
            slideTiles = null;
        }

        assigned = new int[]{-1, -1, -1, -1};
        if (dialLetters == null) {
            dialLetters = new int[]{65, 65, 65, 65, 65};
        }
        barRight = 0;
        barLeft = 0;
        if (leverPositions == null) {
            leverPositions = new int[]{1, 1, 1};
        }

        wireCut = new boolean[5];
        hudMode = mode;
    }

    /**
     * Tiles uiImages[38] over the whole screen in 32 px steps.
     */
    private void drawBackground(Graphics graphics) {
        for (int x = 0; x < screenWidth; x += 32) {
            for (int y = 0; y < screenHeight; y += 32) {
                graphics.drawImage(uiImages[38], x, y, 0);
            }
        }
    }

    /**
     * Tests a solid actor against an area in front of the hero and makes it current when it lies
     * inside and is nearer than the best so far. dx and dy run from the foot point to the actor's
     * centre, with dy shifted 14 px. In rotated units each facing allows a rectangle reaching 48
     * px forward, 12 px back and 32 px to each side.
     */
    private void checkInteraction(Sprite target) {
        if (target.solid) {

            int dx = target.x + target.width / 2 - footX;            //角色中心坐标
            int dy = target.y + target.height / 2 - footY + 14;

            // When actionReady is false, any actor in the area is taken; once one is found this
            // frame, only nearer ones replace it.
            if (!actionReady || dx * dx + dy * dy < nearestDistance) {

                // 旋转 45 度 (46341 ≈ 2^16 / √2)
                int rx = dx * 46341 - dy * 46341;
                int ry = dy * 46341 + dx * 46341;

                int minX = 0, maxX = 0, minY = 0, maxY = 0;

                switch (facing) {
                    case 0:
                        minX = -3145728;
                        maxX = 786432;
                        minY = -2097152;
                        maxY = 2097152;
                        break;

                    case 1:
                        minX = -786432;
                        maxX = 3145728;
                        minY = -2097152;
                        maxY = 2097152;
                        break;

                    case 2:
                        minX = -2097152;
                        maxX = 2097152;
                        minY = -786432;
                        maxY = 3145728;
                        break;

                    case 3:
                        minX = -2097152;
                        maxX = 2097152;
                        minY = -3145728;
                        maxY = 786432;
                        break;
                }

                if (rx >= minX && rx <= maxX && ry >= minY && ry <= maxY) {
                    actionReady = true;
                    nearestDistance = dx * dx + dy * dy;
                    current = target;
                    // The first time anything comes within reach during play, string 298 is shown
                    // once (flag 46).
                    if (hudMode == 0 && isFlagClear(46)) {
                        setFlag(46);
                        currentString = getString(298);
                        hudMode = 256;
                    }
                }
            }
        }
    }

    /**
     * Wraps text at 6 px per character, draws a framed panel at y index and the visible lines from
     * textScroll, and returns the panel height. Flag 4 wraps to boxWidth and left-aligns, and flag
     * 32 makes index the bottom edge. It also sets lineCount and linesPerPage, which keyPressed
     * uses as scroll limits, and draws no frame in hudMode 4.
     */
    private int drawWrappedText(Graphics graphics, String text, int index, int flags) {
        String[] lines = new String[256];
        lineCount = 0;
        int i = 0;
        int textWidth = 0;
        // A line breaks once its width passes availWidth - 20; it ends at the last space or
        // newline seen, and the text after that starts the next line. Example: width 176 gives
        // availWidth 168, so lines break at the 26th character.
        int availWidth = (flags & 4) != 0 ? boxWidth : screenWidth - 8;
        int lastSpace = 0;
        int lineStart = -1;

        lines[0] = "";
        for (i = 0; i < text.length(); i++) {
            char c;
            if ((c = text.charAt(i)) == ' ' || c == '\n') {
                lastSpace = i;
            }

            textWidth += 6;
            if (c == '\n' || textWidth - 6 > availWidth - 20) {
                lines[lineCount + 1] = text.substring(lastSpace + 1, i + 1);
                lines[lineCount++] = text.substring(lineStart + 1, lastSpace);
                textWidth = lines[lineCount].length() * 6;
                lineStart = lastSpace;
            } else {
                lines[lineCount] += c;
            }
        }
        lineCount++;

        // linesPerPage is 5 outside the main menu and the hudMode 4 pages. There it is the number
        // of 11 px lines that fit: a third of the screen on Help and Information, the box height
        // otherwise. Example: box height 138 gives (138 - 4) / 11 = 12.
        linesPerPage = (gameMode != 64 || hudMode != 4) && gameMode != 2 ? 5 : menuPage == 8 || menuPage == 1 ? screenHeight / 3 / 11 : (boxHeight - 4) / 11;

        int pageEnd = linesPerPage + textScroll;
        int shownLines = Math.min(linesPerPage, lineCount);
        // The panel is 12 px per shown line plus 8, while lines are placed 11 px apart.
        panelHeight = shownLines * 12 + 8;

        // With flag 32 index is the bottom of the panel, so the panel grows upward from it.
        if ((flags & 0x20) != 0) {
            index -= panelHeight - 1;
        }

        if (hudMode != 4) {
            drawPanelFrame(graphics, index, panelHeight);
        }

        for (i = textScroll; i < Math.min(pageEnd, lineCount); i++) {
            if ((flags & 4) != 0) {
                drawText(graphics, lines[i], (screenWidth - boxWidth) / 2 + 4, index + 6 + (i - textScroll) * 11);
            } else {
                drawCenteredText(graphics, lines[i], index + 6 + (i - textScroll) * 11);
            }
        }

        // 上下翻页箭头
        if (hudMode == 4) {
            if (textScroll > 0) {
                graphics.drawImage(uiImages[27], (screenWidth + boxWidth) / 2 - 10, index + 6, 0);
            }
            if (textScroll < lineCount - linesPerPage) {
                graphics.drawImage(uiImages[26], (screenWidth + boxWidth) / 2 - 10, index + boxHeight - 4 - 8, 0);
            }
        } else {
            if (textScroll > 0) {
                graphics.drawImage(uiImages[27], screenWidth - 12, index + 6, 0);
            }
            if (textScroll < lineCount - linesPerPage) {
                graphics.drawImage(uiImages[26], screenWidth - 12, index + panelHeight - 6 - 8, 0);
            }
        }

        return panelHeight;
    }


    /**
     * Draws items one per 12 px row, highlighting items[menuIndex] when menuIndex is in range. In
     * the main menu and pause screens it uses a full-width panel with centred text; elsewhere the
     * panel is as wide as the longest item and is centred (style 1) or placed against the right
     * edge (style 8) by a temporary translation that is undone afterwards.
     */
    private void drawMenu(Graphics graphics, String[] items, int startY, int style) {
        int count = items.length;
        int maxWidth = 16;

        for (int i = 0; i < count; i++) {
            // Each item needs 6 px per character plus 12, and the panel is at least 16 px wide.
            maxWidth = Math.max(maxWidth, items[i].length() * 6 + 12);
        }

        int menuHeight = count * 12 + 4;

        if (gameMode == 2 || hudMode == 128 || hudMode == 129) {
            drawPanelFrame(graphics, startY, menuHeight);

            if (menuIndex >= 0 && menuIndex < count) {
                graphics.setColor(7718825);
                int highlightWidth = (items[menuIndex].length() + 1) * 6;
                graphics.fillRect((screenWidth - highlightWidth) / 2, startY + 2 + menuIndex * 12, highlightWidth, 12);
            }

            for (int j = 0; j < count; j++) {
                drawCenteredText(graphics, items[j], startY + 4 + j * 12);
            }
        } else {
            if ((style & 1) != 0) {
                graphics.translate((screenWidth - maxWidth) / 2, 0);
            } else if ((style & 8) != 0) {
                graphics.translate(screenWidth - maxWidth, 0);
            }

            drawPanel(graphics, startY, maxWidth, menuHeight);

            if (menuIndex >= 0 && menuIndex < count) {
                graphics.setColor(7718825);
                graphics.fillRect(2, startY + 2 + menuIndex * 12, maxWidth - 4, 12);
            }

            for (int k = 0; k < count; k++) {
                drawText(graphics, items[k], 6, startY + 4 + k * 12);
            }

            if ((style & 1) != 0) {
                graphics.translate(-(screenWidth - maxWidth) / 2, 0);
            } else if ((style & 8) != 0) {
                graphics.translate(-screenWidth + maxWidth, 0);
            }
        }
    }

    /**
     * Reuses drawPanelFrame for a narrower panel by swapping screenWidth during the call; callers
     * translate first to position it.
     */
    private void drawPanel(Graphics graphics, int y, int width, int height) {
        int originalWidth = screenWidth;
        screenWidth = width;
        drawPanelFrame(graphics, y, height);
        screenWidth = originalWidth;
    }

    /**
     * Builds a frame at y across screenWidth from top and bottom pieces every 4 px, filler tiles
     * every 8 px down, and side pieces every 4 px, then draws the four corners last so they cover
     * the joins.
     */
    private void drawPanelFrame(Graphics graphics, int y, int height) {
        int i;

        for (i = 8; i < screenWidth - 8; i += 4) {
            graphics.drawImage(uiImages[4], i, y, 0);

            for (int j = 8; j < height - 8; j += 8) {
                graphics.drawImage(uiImages[9], i, y + j, 0);
            }

            graphics.drawImage(uiImages[3], i, y + height - 8, 0);
        }

        for (i = 4; i < height - 4; i += 4) {
            graphics.drawImage(uiImages[1], 0, y + i, 0);
            graphics.drawImage(uiImages[2], screenWidth - 8, y + i, 0);
        }

        graphics.drawImage(uiImages[11], 0, y, 0);
        graphics.drawImage(uiImages[12], screenWidth - 8, y, 0);
        graphics.drawImage(uiImages[14], 0, y + height - 4, 0);
        graphics.drawImage(uiImages[13], screenWidth - 8, y + height - 4, 0);
    }

    /**
     * Centres using 6 px per character, the same advance drawText uses.
     */
    private void drawCenteredText(Graphics graphics, String text, int y) {
        drawText(graphics, text, (screenWidth - text.length() * 6) / 2, y);
    }

    /**
     * Draws each character by clipping a 5x10 cell and drawing the whole font sheet offset so that
     * the glyph lands in it; characters advance 6 px. Codes from 32 index the sheet 16 per row.
     * Codes above 128 are counted from 192 and taken 60 px (six rows) lower.
     */
    private void drawText(Graphics graphics, String s, int x, int y) {
        // 保存原始裁剪区域
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipWidth = graphics.getClipWidth();
        int originalClipHeight = graphics.getClipHeight();

        for (int i = 0; i < s.length(); i++) {     //遍历文本字符
            char t = s.charAt(i);

            int startCharCode = t > 0x80 ? 0xC0 : 0x20;
            int charIndex = (t - startCharCode);
            int frameX = charIndex & 0xF;
            int frameY = charIndex >> 4;

            // 从字体图中裁出 5x10 的字符
            graphics.setClip(x, y, 5, 10);
            int drawY = y - frameY * 10;
            if (t > 0x80) {
                drawY -= 60;
            }
            graphics.drawImage(fontImage, x - frameX * 5, drawY, 0);
            x += 6;
        }

        // 恢复原始裁剪区域
        graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * 加载背包
     */
    private Image getItemImage(int id) throws Exception {
        // Any slot whose id is not among the last 12 loaded is freed first. Because recentItemIds
        // starts at all zeros, id 0 is kept until it is overwritten.
        for (int i = 0; i < itemImages.length; i++) {     //卸载不用的
            // Slot i is kept only when some recentItemIds entry equals i.
            boolean keep = false;
            for (int j = 0; j < recentItemIds.length; j++) {
                if (recentItemIds[j] == i) {
                    keep = true;
                }
            }
            if (!keep) {
                itemImages[i] = null;
            }
        }

        // A miss loads the image from "/inv" and records its id in the ring; a hit returns the
        // cached image without touching the ring.
        if (itemImages[id] == null) {
            itemImages[id] = loadImage("/inv", id, false);
            // recentItemIds is a ring of the 12 most recent id.
            recentItemIds[recentItemCount++ % recentItemIds.length] = id;
        }
        return itemImages[id];
    }

    /**
     * Game loop. Each pass renders and flushes a frame, then sleeps in 4 ms steps until at least
     * 40 ms have passed since the frame began. A gap of more than 5 s between frames in play,
     * strip or page mode opens the pause menu. Any exception calls SH.exitApp.
     */
    public final void run() {
        try {
            while (animating) {
                long startTime = System.currentTimeMillis();

                long idleTime = startTime - lastFrameTime;
                if (idleTime > 5000L && gameMode == 64 && (hudMode == 0 || hudMode == 4 || hudMode == 2)) {
                    pauseGame();
                }
                lastFrameTime = startTime;

                render();
                flushGraphics();
                do {
                    Thread.sleep(4L);
                } while (System.currentTimeMillis() - startTime < 40L);
            }
        } catch (Exception e) {
            SH.exitApp();
        }
    }

    /**
     * Wraps data in one final stored deflate block: the byte 1, the length and its complement in
     * little-endian order, then the data and its big-endian Adler-32. Swapping with length << 8 |
     * length >> 8 makes writeShort emit the low byte first. Example: length 300 is written as 2C
     * 01.
     */
    private static byte[] deflateStored(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos;
        (dos = new DataOutputStream(bos)).writeByte(1);

        int length = data.length;
        length = length << 8 | length >> 8;
        dos.writeShort(length);
        dos.writeShort(~length);
        dos.write(data);
        int sum = (int) updateAdler32(1L, data, 0, data.length);
        dos.writeInt(sum);
        dos.close();
        byte[] compressed = bos.toByteArray();

        return compressed;
    }

    /**
     * Decodes a raw deflate stream from compressed[offset] into a new array of uncompressedSize
     * bytes, handling stored, fixed Huffman and dynamic Huffman blocks until a block with the
     * final bit ends. Its read state lives in the static bitCount, bitBuf and inPos, so calls must
     * not overlap.
     */
    private static byte[] inflate(byte[] compressed, int offset, int uncompressedSize) throws IOException {
        bitCount = 0;
        bitBuf = 0;
        inPos = offset;
        byte[] output = new byte[uncompressedSize];
        int outPos = 0;
        while (true) {
            int bfinal = readBits(compressed, 1);
            int btype = readBits(compressed, 2);
            if (btype == 0) {
                // A stored block begins on a byte boundary; bitCount 0 drops the rest of the
                // current byte, so the next read fetches a new one.
                bitCount = 0;
                int len = readBits(compressed, 16);
                readBits(compressed, 16);    // NLEN
                System.arraycopy(compressed, inPos, output, outPos, len);
                inPos += len;
                outPos += len;
            } else {
                int[] litTable;
                int distTable[];

                if (btype == 2) {
                    // Dynamic header: the numbers of literal/length, distance and code-length
                    // codes, then the code-length code lengths in codeLengthOrder.
                    int hLit = readBits(compressed, 5) + 257;
                    int hDist = readBits(compressed, 5) + 1;
                    int hCode = readBits(compressed, 4) + 4;
                    byte[] codeLenLengths = new byte[19];
                    for (int i = 0; i < hCode; ++i) {
                        codeLenLengths[codeLengthOrder[i]] = (byte) readBits(compressed, 3);
                    }
                    int[] codeLenTable = buildHuffman(codeLenLengths, 18);
                    byte[] litLengths = readCodeLengths(compressed, codeLenTable, hLit);
                    litTable = buildHuffman(litLengths, hLit - 1);
                    byte[] distLengths = readCodeLengths(compressed, codeLenTable, hDist);
                    distTable = buildHuffman(distLengths, hDist - 1);
                } else {
                    // Fixed block: code lengths 8 for 0..143, 9 for 144..255, 7 for 256..279 and 8
                    // for 280..287, with 5 bits for all 32 distances.
                    int i2;
                    byte[] fixedCodes = new byte[288];
                    for (i2 = 0; i2 < 144; ++i2) {
                        fixedCodes[i2] = 8;
                    }
                    for (i2 = 144; i2 < 256; ++i2) {
                        fixedCodes[i2] = 9;
                    }
                    for (i2 = 256; i2 < 280; ++i2) {
                        fixedCodes[i2] = 7;
                    }
                    for (i2 = 280; i2 < 288; ++i2) {
                        fixedCodes[i2] = 8;
                    }


                    litTable = buildHuffman(fixedCodes, 287);

                    byte[] fixedDist = new byte[32];
                    for (i2 = 0; i2 < fixedDist.length; ++i2) {
                        fixedDist[i2] = 5;
                    }
                    distTable = buildHuffman(fixedDist, 31);
                }
                int sym;
                do {
                    if ((sym = decodeSymbol(compressed, litTable)) == 256) {
                        break;
                    }
                    // Symbols above 256 are lengths: a base plus extra bits, followed by a
                    // distance symbol with its own base and extra bits. Example: symbol 266 is
                    // index 9, base 13 with one extra bit, giving 13 or 14.
                    if (sym > 256) {
                        int len, dist;
                        len = lengthBase[sym -= 257];
                        int bits;
                        if ((bits = lengthExtraBits[sym]) > 0) {
                            len += readBits(compressed, bits);
                        }
                        sym = decodeSymbol(compressed, distTable);
                        dist = distBase[sym];
                        if ((bits = distExtraBits[sym]) > 0) {
                            dist += readBits(compressed, bits);
                        }
                        // Example: distance 1 and length 5 copy 1 byte, then 2, then the last 2,
                        // repeating one byte five times.
                        int from = outPos - dist;
                        // 重叠复制：每次复制后已复制区域翻倍
                        for (; dist < len; len -= dist, dist <<= 1) {
                            System.arraycopy(output, from, output, outPos, dist);
                            outPos += dist;
                        }
                        System.arraycopy(output, from, output, outPos, len);
                        outPos += len;
                        continue;
                    }
                    output[outPos++] = (byte) sym;
                } while (true);
            }
            if (bfinal != 0) {
                break;
            }
        }
        return output;
    }

    /**
     * Returns count bits, least significant first. bitCount is the position inside the current
     * byte bitBuf, and 0 means a new byte must be fetched. Further bytes are ORed in above the
     * bits already taken, and the result is masked to count bits.
     */
    private static int readBits(byte[] compressed, int count) {
        int bits;
        if (bitCount == 0) {
            bitBuf = compressed[inPos++] & 255;
            bits = bitBuf;
        } else {
            bits = bitBuf >> bitCount;
        }
        for (int i = 8 - bitCount; i < count; i += 8) {
            bitBuf = compressed[inPos++] & 255;
            bits |= bitBuf << i;
        }
        bitCount = bitCount + count & 7;
        return bits & (1 << count) - 1;
    }

    /**
     * Walks the tree from buildHuffman one bit at a time from node 0 until it reaches a negative
     * entry, a leaf, whose low 16 bits are the symbol.
     */
    private static int decodeSymbol(byte[] compressed, int[] table) {
        int v = table[0];
        while (v >= 0) {
            if (bitCount == 0) {
                bitBuf = compressed[inPos++] & 255;
            }
            // 位为 0 走高 16 位的子节点，为 1 走低 16 位的子节点
            if ((bitBuf & 1 << bitCount) == 0) {
                v = table[v >> 16];
            } else {
                v = table[v & 0xFFFF];
            }
            bitCount = bitCount + 1 & 7;
        }
        return v & 0xFFFF;
    }

    /**
     * Expands code-length symbols into codeLen lengths: 0..15 are lengths, 16 repeats the previous
     * one 3..6 times, 17 repeats zero 3..10 times and 18 repeats zero 11..138 times.
     */
    private static byte[] readCodeLengths(byte[] compressed, int[] codeLenTable, int codeLen) {
        int last = 0;
        byte[] lengths = new byte[codeLen];
        int codeLenPos = 0;
        while (codeLenPos < codeLen) {
            int sym;
            int repeat = 1;
            if ((sym = decodeSymbol(compressed, codeLenTable)) < 16) {
                last = sym;
            } else if (sym == 16) {
                repeat = 3 + readBits(compressed, 2);
            } else {
                if (sym == 17) {
                    repeat = 3 + readBits(compressed, 3);
                } else {
                    repeat = 11 + readBits(compressed, 7);
                }
                last = 0;
            }

            while (repeat-- > 0) {
                lengths[codeLenPos++] = (byte) last;
            }
        }
        return lengths;
    }

    /**
     * Builds canonical codes for symbols 0..codeLen and stores them as a binary tree in an int
     * array. Each node keeps its 0-child in the high 16 bits and its 1-child in the low 16, and a
     * leaf is 0x80000000 | symbol. Codes are added from their most significant bit, the order in
     * which deflate sends them.
     */
    private static int[] buildHuffman(byte[] codeLengths, int codeLen) {
        int c;
        int[] histogram = new int[17];
        int codeCount = codeLengths.length;
        for (c = 0; c < codeCount; ++c) {
            int n = codeLengths[c];
            ++histogram[n];
        }
        // Length 0 marks unused symbols, which must not count towards the first codes.
        histogram[0] = 0;
        int[] codes = new int[17];
        int code = 0;
        for (c = 1; c <= 16; ++c) {
            codes[c] = code = code + histogram[c - 1] << 1;
        }
        // 节点：高 16 位为 0 分支，低 16 位为 1 分支；叶子最高位置 1
        int[] table = new int[(codeLen << 1) + 16];
        int p = 1;
        for (c = 0; c <= codeLen; ++c) {
            int len = codeLengths[c];
            if (len == 0) continue;
            code = codes[len]++;
            int bp = 0;
            for (int bit = len - 1; bit >= 0; --bit) {
                int child;
                if ((code & 1 << bit) == 0) {
                    if ((child = table[bp] >> 16) == 0) {
                        table[bp] |= p << 16;
                        child = p++;
                    }
                } else {
                    if ((child = table[bp] & 0xFFFF) == 0) {
                        table[bp] |= p;
                        child = p++;
                    }
                }
                bp = child;
            }
            table[bp] = 0x80000000 | c;
        }
        return table;
    }

    // 解压第一个 IDAT 数据，处理后以未压缩方式写回，再生成图片
    private static Image loadMirroredPng(InputStream stream) throws Exception {
        // Reads up to 4096 bytes of a PNG, walks its chunks to IHDR for size and bit depth,
        // inflates the first IDAT into rows, mirrors each row, and writes the rows back as one
        // stored block followed by a new chunk length, CRC and the closing bytes before
        // Image.createImage. dataOffset tracks the position inside bytes as chunks are passed.
        DataInputStream ds = new DataInputStream(stream);
        byte[] bytes = new byte[4096];
        try {
            // A short resource ends readFully with an exception; the bytes read before it stay in
            // the buffer and the rest remain zero.
            ds.readFully(bytes);
        } catch (IOException ex) {
        }
        ds.close();
        ds = new DataInputStream(new ByteArrayInputStream(bytes));
        int dataSize = 0;
        dataOffset = 0;
        while (true) {
            dataOffset += 4;
            switch (ds.readInt()) {
                case 1229472850:    // IHDR
                    byte[] ihdr = new byte[13];
                    ds.read(ihdr);
                    dataOffset += 13;
                    imgWidth = ((ihdr[2] & 255) << 8) + (ihdr[3] & 255);
                    imgHeight = ((ihdr[6] & 255) << 8) + (ihdr[7] & 255);
                    bitDepth = ihdr[8];
                    break;
                case -1991225785:    // PNG 文件头
                    break;
                case 1229209940:    // IDAT
                    dataOffset += 2;
                    ds.close();
                    // Each row is one filter byte plus width * bitDepth / 8 bytes, rounded up.
                    // Example: width 20 at depth 4 gives 10 + 1 = 11 bytes.
                    rowBytes = imgWidth * bitDepth / 8 + 1;
                    if ((imgWidth * bitDepth) % 8 != 0) {
                        rowBytes += 1;
                    }
                    byte[] rows = inflate(bytes, dataOffset, imgHeight * rowBytes);
                    flipImageBytes(rows);
                    byte[] storedBlock = deflateStored(rows);
                    // The stored block is larger than the compressed data. imgHeight * rowBytes +
                    // 11 bytes, plus CRC and IEND, must still fit in the 4096-byte buffer, or
                    // arraycopy throws.
                    System.arraycopy(storedBlock, 0, bytes, dataOffset, storedBlock.length);
                    bytes[dataOffset - 1] = 1;
                    int chunkLength = storedBlock.length + 2;
                    bytes[dataOffset - 2 - 4 - 4] = (byte) (chunkLength >> 24);
                    bytes[dataOffset - 2 - 4 - 4 + 1] = (byte) (chunkLength >> 16);
                    bytes[dataOffset - 2 - 4 - 4 + 2] = (byte) (chunkLength >> 8);
                    bytes[dataOffset - 2 - 4 - 4 + 3] = (byte) (chunkLength);
                    // The CRC covers the chunk type, the two bytes before the block and the new
                    // block, and is stored inverted.
                    int chunkCrc = ~(updateCrc32(bytes, dataOffset - 2 - 4, storedBlock.length + 2 + 4, -1));
                    bytes[dataOffset + storedBlock.length] = (byte) (chunkCrc >> 24);
                    bytes[dataOffset + storedBlock.length + 1] = (byte) (chunkCrc >> 16);
                    bytes[dataOffset + storedBlock.length + 2] = (byte) (chunkCrc >> 8);
                    bytes[dataOffset + storedBlock.length + 3] = (byte) (chunkCrc);
                    System.arraycopy(PNG_IEND, 0, bytes, (dataOffset + storedBlock.length) + 4, 12);
                    return Image.createImage(bytes, 0, bytes.length);
                default:
                    ds.skip(dataSize);
                    dataOffset += dataSize;
                    break;
            }
            ds.readInt();
            dataOffset += 4;
            // When the chunks run out before an IDAT case, the same rebuild runs from the current
            // offset.
            if (ds.available() == 0) {
                ds.close();
                rowBytes = imgWidth * bitDepth / 8 + 1;
                if ((imgWidth * bitDepth) % 8 != 0) {
                    rowBytes += 1;
                }
                byte[] rows = inflate(bytes, dataOffset, imgHeight * rowBytes);
                flipImageBytes(rows);
                byte[] storedBlock = deflateStored(rows);
                System.arraycopy(storedBlock, 0, bytes, dataOffset, storedBlock.length);
                bytes[dataOffset - 1] = 1;
                int chunkLength = storedBlock.length + 2;
                bytes[dataOffset - 2 - 4 - 4] = (byte) (chunkLength >> 24);
                bytes[dataOffset - 2 - 4 - 4 + 1] = (byte) (chunkLength >> 16);
                bytes[dataOffset - 2 - 4 - 4 + 2] = (byte) (chunkLength >> 8);
                bytes[dataOffset - 2 - 4 - 4 + 3] = (byte) (chunkLength);
                int chunkCrc = ~(updateCrc32(bytes, dataOffset - 2 - 4, storedBlock.length + 2 + 4, -1));
                bytes[dataOffset + storedBlock.length] = (byte) (chunkCrc >> 24);
                bytes[dataOffset + storedBlock.length + 1] = (byte) (chunkCrc >> 16);
                bytes[dataOffset + storedBlock.length + 2] = (byte) (chunkCrc >> 8);
                bytes[dataOffset + storedBlock.length + 3] = (byte) (chunkCrc);
                System.arraycopy(PNG_IEND, 0, bytes, (dataOffset + storedBlock.length) + 4, 12);
                return Image.createImage(bytes, 0, bytes.length);
            }
            // Length of the next chunk, used by the default case to skip its data.
            dataSize = ds.readInt();
            dataOffset += 4;
        }
    }
	public int alpha;
	public int clickY;
	public static byte[] pngBuffer;
	public InputStream audioStream;

	// Mirrors each row of packed pixel data horizontally, according to the bit depth.
	private static void flipImageBytes(byte[] bs) {
		// The image size and depth come from the IHDR values loadMirroredPng stored in the static
		// fields.
		for (int row = 0; row < imgHeight; ++row) {
			// The first byte of each row never moves. With rowBytes 6 the pairs are 1↔5 and 2↔4,
			// and byte 3 pairs with itself.
			for (int col = 1; col < rowBytes / 2 + 1; ++col) {
				int left = row * rowBytes + col;
				int right = row * rowBytes + (rowBytes - col);

				byte leftByte = bs[left];
				byte rightByte = bs[right];

				// Depth 8 swaps whole bytes; depths 4 and 2 also reverse the pixels inside each
				// byte, so 0xAB at depth 4 becomes 0xBA. Other depths are left unchanged.
				switch (bitDepth) {
					case 8:
						bs[right] = leftByte;
						bs[left] = rightByte;
						break;
					case 4:
						bs[left] = (byte) ((rightByte & 15) << 4 | (rightByte & 240) >> 4);
						bs[right] = (byte) ((leftByte & 15) << 4 | (leftByte & 240) >> 4);
						break;
					case 2:
						bs[left] = (byte) ((rightByte & 3) << 6 | (rightByte & 12) << 2 | (rightByte & 48) >> 2 | (rightByte & 192) >> 6);
						bs[right] = (byte) ((leftByte & 3) << 6 | (leftByte & 12) << 2 | (leftByte & 48) >> 2 | (leftByte & 192) >> 6);
						break;
				}
			}
		}
	}

	/**
	 * Adler-32 over len bytes from offset: s1 sums the bytes and s2 sums the running s1, both
	 * reduced modulo 65521 after at most 5552 bytes. Starting from 1 gives the checksum of the
	 * data alone.
	 */
	private static long updateAdler32(long adler, byte[] b, int offset, int len) {
		if (b == null) {
			return 1L;
		} else {
			long s1 = adler & 65535L;
			long s2 = (adler >> 16) & 65535L;

			while (len > 0) {
				int blockLen = len < 5552 ? len : 5552;
				len -= blockLen;

				int k;

				while (blockLen >= 16) {
					for (k = 0; k < 16; ++k) {
						s1 += b[offset++] & 255;
						s2 += s1;
					}

					blockLen -= 16;
				}

				if (blockLen != 0) {
					do {
						s1 += b[offset++] & 255;
						s2 += s1;
					} while (--blockLen != 0);
				}

				s1 %= 65521L;
				s2 %= 65521L;
			}

			return s2 << 16 | s1;
		}
	}

	/**
	 * Runs len bytes from start through the table, starting from crc; callers pass -1 and invert
	 * the result. The running value is kept in the static crcValue.
	 */
	private static int updateCrc32(byte[] b, int start, int len, int crc) {
		int idx = start;
		crcValue = crc;

		do {
			if (len-- == 0) {
				return crcValue;
			}

			crcValue = crcTable[(crcValue ^ b[idx++]) & 255] ^ crcValue >>> 8;
		} while (true);
	}

	/**
	 * Reads the image count from the first byte of "/m" + fileName, then loads each image in turn
	 * through loadImage, which reopens the resource for each one.
	 */
	private static Image[] loadImageSet(String fileName) throws Exception {
		DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream("/m" + fileName));
		int imageCount = dis.read();
		dis.close();
		Image[] result = new Image[imageCount];

		for (int i = 0; i < imageCount; ++i) {
			result[i] = loadImage(fileName, i, false);
		}

		return result;
	}

	// Rebuilds a PNG in pngBuffer from the "/m/h" header template and the stored image data.
	public static Image loadImage(String name, int imageIndex, boolean mirrored) throws Exception {
		// Rebuilds image imageIndex of "/m" + name as a PNG in pngBuffer. The first 244 bytes come
		// from the "/m/h" template; two stored bytes are patched in at 19 and 23 and that CRC
		// refreshed; then the image data follows as one chunk with a new length, CRC and the
		// closing bytes. The resource holds a count, a short length per image, and per image two
		// patch bytes before its data, so skipping one takes length + 2 bytes. An index past the
		// count returns null.
		if (pngBuffer == null) {
			pngBuffer = new byte[4852];
			DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream("/m/h"));
			dis.readFully(pngBuffer, 0, 244);
			dis.close();
		}

		DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream("/m" + name));

		int imageCount;
		int chunkSize;
		int i;

		int[] imageLengths = new int[imageCount = dis.read()];

		for (i = 0; i < imageCount; ++i) {
			imageLengths[i] = dis.readShort();
		}

		for (i = 0; i < imageCount; ++i) {
			chunkSize = imageLengths[i];
			if (i < imageIndex) {
				dis.skip(chunkSize + 2);
				continue;
			}

			pngBuffer[19] = dis.readByte();
			pngBuffer[23] = dis.readByte();
			// The CRC over the 17 bytes from offset 12 is refreshed after the patch and stored at
			// 29..32.
			int crc = ~updateCrc32(pngBuffer, 12, 17, -1);
			pngBuffer[29] = (byte) (crc >> 24);
			pngBuffer[30] = (byte) (crc >> 16);
			pngBuffer[31] = (byte) (crc >> 8);
			pngBuffer[32] = (byte) crc;
			pngBuffer[246] = (byte) ((chunkSize + 2) >> 8);
			pngBuffer[247] = (byte) (chunkSize + 2);
			pngBuffer[248] = 73;
			pngBuffer[249] = 68;
			pngBuffer[250] = 65;
			pngBuffer[251] = 84;
			pngBuffer[252] = 120;
			pngBuffer[253] = 94;
			dis.readFully(pngBuffer, 254, chunkSize);
			System.arraycopy(PNG_IEND, 0, pngBuffer, 254 + chunkSize + 4, 12);
			crc = ~updateCrc32(pngBuffer, 248, chunkSize + 2 + 4, -1);
			pngBuffer[254 + chunkSize] = (byte) (crc >> 24);
			pngBuffer[254 + chunkSize + 1] = (byte) (crc >> 16);
			pngBuffer[254 + chunkSize + 2] = (byte) (crc >> 8);
			pngBuffer[254 + chunkSize + 3] = (byte) crc;
			dis.close();
			// While the loading bar is shown, each image counts as one loading step.
			if (gameMode == 32) {
				pumpFrame();
			}

			if (mirrored) {
				return loadMirroredPng(new ByteArrayInputStream(pngBuffer));
			} else {
				// The length passed is the rebuilt PNG exactly: 254 header bytes, the data, 4 CRC
				// bytes and 12 closing bytes. Clearing pngBuffer makes the next call read the
				// template again; mirrored loads keep it.
				Image result = Image.createImage(pngBuffer, 0, 254 + chunkSize + 4 + 12);
				pngBuffer = null;
				System.gc();
				return result;
			}
		}

		dis.close();
		return null;
	}

	/**
	 * Restarts music when sound is on: stops any current player, opens "/m/sound1.mid" for mode 0,
	 * and creates and starts a player that loops without end in mode 0 or plays once otherwise.
	 * Failures at each stage are printed and the next stage still runs.
	 */
	private void playMidi(int mode) {
		if (soundOn) {
			try {
				stopMidi();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (mode == 0) {
				audioStream = this.getClass().getResourceAsStream("/m/sound1.mid");
			}

			try {
				audioPlayer = Manager.createPlayer(audioStream, "audio/midi");
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (mode == 0) {
					audioPlayer.setLoopCount(-1);
				} else {
					audioPlayer.setLoopCount(1);
				}

				audioPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void stopMidi() {
		try {
			audioPlayer.stop();

			try {
				audioPlayer.deallocate();
			} catch (Exception e) {
				e.printStackTrace();
			}

			audioPlayer = null;
			audioStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void hideNotify() {
		pauseGame();
	}

	private void savePausedState() {
		pausedTextScroll = textScroll;
		pausedHudMode = hudMode;
		pausedMenuIndex = menuIndex;
		if (timerRunning) {
			timerElapsed = System.currentTimeMillis() - timerStart;
		}
	}

	public final void pauseGame() {
		if (soundOn) {
			stopMidi();
		}

		if (gameMode == 64 && hudMode != 133 && hudMode != 128) {
			savePausedState();
			textScroll = 0;
			hudMode = 128;
			keyMask = 0;
			menuIndex = 0;
		}
	}

	public final void resumeMusic() {
		if (soundOn && gameMode == 2) {
			playMidi(0);
		}
	}

}
