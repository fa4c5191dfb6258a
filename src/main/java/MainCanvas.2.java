import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game screen that owns the key mask, the menu states, the dialogue chain, the selected items and
 * the per-level event flags.
 */
public final class MainCanvas
extends GameCanvas
implements Runnable
{

    /**
     * Passed to platformRequest when Quit is chosen while paused is true.
     */
    public String message = "";
    public boolean paused = false;

    public static MainCanvas instance;

    public static int sceneId;

    public Sprite       focus;
    public Sprite       goal;
    public Sprite       anchor;

    public int          score;
    public String       levelName;
    public Image[]      images;

    public  Sprite[]         actors;
    public  int              actorCount;
    public  Sprite[]         inventory;
    public  int              inventoryCount;

    public int cameraX;
    public int cameraY;
    public boolean          busy;

    public int                  anchorX;
    public int                  heroY;
    public int                  heroWidth;
    public int                  facing;
    public int                  limitLeft;
    public int                  tick;
    public int                  timer;
    public int                  scrollY;
    public int                  scrollX;
    public int                  maxMoves;
    public int                  moveCount;

    public  Sprite[]         npcs;
    public  int              npcCount;
    public  int              objectCount;
    public  int              objectIndex;

    public String           dialogText;
    private static int[][]    animFrames;

    public int          cursorCol;

    /**
     * Five RGB colours held as ints. Static, so a shuffle carries over to every instance and later
     * levels.
     */
    private static int[] barColors = new int[]{8323327, 32767, 65280, 16776960, 16711680};
    private static int        selectedColor;
    private static int        colorIndex;

    public int          screenMode;
    public int          cursorIndex;
    public int          selectedIndex;

    public static int      gameMode;
    public static int      frameDelay;

    public String[] menuItems;

    public static int level;
    public static int lastId = -1;

    public boolean          actionReady;   // Whether player has selected something
    public Sprite       current;
    public String           currentString;
    public int              offsetX;
    public boolean          hardMode;

    public RecordStore          recordStore;

    public int         keyMask;
    public int             actionCount;
    /**
     * One flag per event, indices 0 to 50. A set flag stops that event from starting again.
     */
    public boolean[]       doneFlags = new boolean[51];
    public int              dialogIndex;

    private static String[]   pauseMenu            = {"Resume","Sound : Yes","Back to menu"};
    private static String[] mainMenu = {
        "Play",
        "Sound",
        "Help",
        "Information",
        "Quit"
    };
    private static final String[] yesNoOptions = {"Yes", "No"};
    private static final String[] continueLabels = {"Continue", "Restart"};
    private static final String[] actionVerbs = {
        "Observe",
        "Take",
        "Move",
        "Open",
        "Back"
    };

    public boolean soundOn;


    /**
     * Game actions map to bits as 1 << action, so UP is bit 1, LEFT bit 2, RIGHT bit 5 and DOWN
     * bit 6.
     */
    public final void keyReleased(int keyCode) {
        // Clear this key from the current input mask
        keyMask &= ~(1 << getGameAction(keyCode));
        switch (keyCode) {
            // The diagonal number keys also clear a direction bit: -33 is ~32, which drops bit 5
            // (RIGHT) for key 9.
            case KEY_NUM9:
                keyMask &= -33;
                break;
            case KEY_NUM3:
                // -3 is ~2 and drops bit 1 (UP).
                keyMask &= -3;
                break;
            case KEY_NUM1:
                // -5 is ~4 and drops bit 2 (LEFT).
                keyMask &= -5;
                break;
            case KEY_NUM7:
                // -65 is ~64 and drops bit 6 (DOWN).
                keyMask &= -65;
                break;
        }
    }


    /**
     * Advances the dialogue by one step per call. The first match wins, and any string not listed
     * closes the dialogue.
     */
    private void selectAction() {
        offsetX = 0;
        busy = false;

        // Each dialogue line either leads on to the next one or ends in an action
        if (matchesCurrentString(27)) {
            currentString = MainCanvas.getString(293);
            return;
        }
        if (matchesCurrentString(293))
        {
            currentString = MainCanvas.getString(294);
            return;
        }
        if (matchesCurrentString(294))
        {
            currentString = MainCanvas.getString(295);
            return;
        }
        if (matchesCurrentString(295))
        {
            currentString = MainCanvas.getString(296);
            return;
        }
        if (matchesCurrentString(296))
        {
            currentString = MainCanvas.getString(297);
            return;
        }

        // End of the 113 to 117 chain: instead of showing another line, it switches gameMode.
        if (matchesCurrentString(117)) {
            gameMode = 124;
            return;
        }
        if (matchesCurrentString(116))
        {
            currentString = MainCanvas.getString(117);
            return;
        }
        if (matchesCurrentString(115))
        {
            currentString = MainCanvas.getString(116);
            return;
        }
        if (matchesCurrentString(114))
        {
            currentString = MainCanvas.getString(115);
            return;
        }
        if (matchesCurrentString(113))
        {
            currentString = MainCanvas.getString(114);
            return;
        }
        if (matchesCurrentString(267))
        {
            currentString = null;
            screenMode = 0;
            activateTriggers();
            return;
        }
        if (matchesCurrentString(112)) {
            currentString = null;
            setFlag(34);
            dialogText = MainCanvas.getString(264);
            screenMode = 133;
            return;
        }
        if (matchesCurrentString(111))
        {
            currentString = MainCanvas.getString(112);
            return;
        }
        if (matchesCurrentString(110))
        {
            currentString = MainCanvas.getString(111);
            return;
        }
        if (matchesCurrentString(58))
        {
            currentString = null;
            addEntity(actionCount);
            return;
        }
        if (matchesCurrentString(88))
        {
            currentString = MainCanvas.getString(89);
            return;
        }
        // The type is changed even when the image fails to load, so the sprite keeps its old image
        // under the new type.
        if (matchesCurrentString(89))             // swap every sprite of type 56 for type 57
        {
            currentString = MainCanvas.getString(90);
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
            hardMode = true;
            currentString = null;
            dialogIndex = 0;
            lastId = 13;
            return;
        }
        currentString = null;
        screenMode = 0;
    }


    /**
     * frameDelay holds the menu state: 0 is the main menu, 4 Continue/Restart, 8 Help, 1
     * Information and 16 quit confirmation.
     */
    private void updateMenu() {
        switch (frameDelay) {
            case 0: {
                switch (selectedIndex) {
                    case 0: { // "Play"
                        int n2 = 0;
                        // If the store cannot be read, n2 stays 0 and Play starts a new game
                        // without offering Continue.
                        try {
                            openRecordStore();
                            n2 = recordStore.getRecordSize(3);
                            closeRecordStore();
                        } catch (Exception ignore) {
                        }

                        // The Continue/Restart choice only appears when record 3 holds more than 4
                        // bytes.
                        if (n2 > 4) {
                            selectedIndex = 0;
                            menuItems = continueLabels;
                            frameDelay = 4;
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
                        offsetX = 0;
                        frameDelay = 8;
                        break;
                    }
                    case 3: {              // "Information"
                        offsetX = 0;
                        frameDelay = 1;
                        break;
                    }
                    case 4: {              // "Quit"
                        // While paused, Quit opens message through the platform instead of asking
                        // for confirmation.
                        if (paused) {
                            try {
                                ((MIDlet) SH.instance).platformRequest(message);
                            } catch (Exception ignore) {
                            }
                        } else {
                            menuItems = yesNoOptions;
                            selectedIndex = 0;
                            frameDelay = 16;
                        }
                        break;
                    }
                    case 5: {
                        menuItems = yesNoOptions;
                        selectedIndex = 0;
                        frameDelay = 16;
                        break;
                    }
                    case 1: {              // Toggle sound
                        System.out.println("aferfezfef 2");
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
            case 16: { // Confirm Yes/No
                if (selectedIndex == 0) {
                    SH.exitApp();
                } else {
                    // Back to top-level menu
                    selectedIndex = 0;
                    menuItems = mainMenu;
                    frameDelay = 0;
                }
                break;
            }
            case 8:    // Help screen
            case 1: {     // Information screen
                selectedIndex = 0;
                frameDelay = 0;
                offsetX = 0;
                break;
            }
            // Both menu arrays get the same label here, so the pause menu and the main menu agree.
            case 32: {      // Sound yes/no prompt
                System.out.println("dfjnsdkfqjndkfjns");
                if (selectedIndex == 0) {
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
                selectedIndex = 0;
                menuItems = mainMenu;
                frameDelay = 0;
                break;
            }
            case 4: {      // Continue / Restart
                // Restart drops the whole "shm" store and resets lastId. A failed delete is
                // ignored and the level still starts.
                if (selectedIndex == 1) {  // Restart
                    try {
                        RecordStore.deleteRecordStore("shm");
                    } catch (RecordStoreException ignore) {
                    }
                    lastId = 0;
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
     * visible marks membership in inventory. Turning it on appends the item, so inventory must
     * have room for one more.
     */
    private void toggleInventory() {
        if (actorCount <= 0) {
            return;
        }
        Sprite it = actors[cursorIndex];
        if (it.visible) {
            for (int i = 0; i < inventoryCount; i++) {
                if (inventory[i] == it) {
                    System.arraycopy(inventory, i + 1, inventory, i, --inventoryCount);
                }
            }
        } else {
            inventory[inventoryCount++] = it;
        }
        // Flipped last, so the visible state always matches whether the item was just added or
        // removed.
        it.visible = !it.visible;
    }

    /**
     * Returns false on levels 1, 4, 5 and 6 once that level's flag is set. Every other level
     * always allows the action.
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

    private void handleInteraction() {
        if (!actionReady) {
            return;
        }
        // On these levels, while focus.frame is below 15, the interaction is redirected from the
        // chosen sprite to focus.
        if (level == 7 && current.frame == 10 && focus.frame < 15) {
            current = focus;
        }
        if ((level == 2 || level == 10) && current.spriteType == 48 && focus.frame < 15) {
            current = focus;
        }
        if (level == 1 && current.spriteType == 44 && current.frame == 11 && focus.frame < 15) {
            current = focus;
        }
        if (current.spriteType == 44 && !isFlagClear(36) && isFlagClear(49)) {
            setFlag(49);
            currentString = MainCanvas.getString(306);
            screenMode = 0x100;
            return;
        }
        if (isFlagClear(47)) {
            currentString = MainCanvas.getString(299);
        }
        if (level == 11 && current.spriteType == 17 && isFlagClear(40)) {
            startEvent(40);
            return;
        }

        // && binds tighter than ||. Type 7 alone qualifies, while text 105 also needs exactly item
        // 22 or item 13 selected.
        if (hardMode && (current.spriteType == 7 || matchesStringAt(current.text, 105) && (isOnlySelected(22) || isOnlySelected(13))) && isActionAllowed()) {
            if (isOnlySelected(42) || matchesStringAt(current.text, 105)) {
                // Shuffle the bar colours at random
                block14:
                {
                    // Random pairwise swaps only reorder the colours, so each of the five still
                    // appears exactly once.
                    Random rand = new Random();
                    int i = 0;
                    while (true) {
                        if (i >= barColors.length) break block14;
                        int j = i;
                        while (j < barColors.length) {
                            int tmp;
                            if ((rand.nextInt() & 1) == 1) {
                                tmp = barColors[i];
                                barColors[i] = barColors[j];
                                barColors[j] = tmp;
                            }
                            ++j;
                        }
                        ++i;
                    }
                }
                // Each level's colour equals one entry of barColors. Level 11 uses -1, which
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
                startEvent(44);
                colorIndex = 0;
                cursorCol = 2;
                // The selection is cleared after the event starts, so the items used do not stay
                // selected.
                clearSelection();
                return;
            }
            currentString = MainCanvas.getString(104);
            offsetX = 0;
            screenMode = 0x100;
            return;
        }
        if (hardMode && level == 0 && current.frame == 7 && isFlagClear(43)) {
            startEvent(43);
            return;
        }
        if (level == 13 && current.spriteType == 40 && isFlagClear(41)) {
            current.text = null;
            startEvent(41);
            return;
        }
        // Counts matching actors, not distinct ones, so a duplicate of one item also raises n
        // toward 5.
        if (level == 4 && (current.spriteType == 51 || current.spriteType == 44 && current.frame == 5) && isFlagClear(37)) {
            // Needs all five items 8..12 among the actors
            int n = 0;
            for (int i = 0; i < actorCount; ++i) {
                switch (actors[i].frames[0]) {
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
                startEvent(37);
                return;
            }
            currentString = MainCanvas.getString(34);
            offsetX = 0;
            screenMode = 0x100;
            return;
        }
        if (level == 9 && current == goal && isFlagClear(39)) {
            startEvent(39);
            return;
        }
        if (level == 7 && current.spriteType == 33 && isFlagClear(38)) {
            startEvent(38);
            return;
        }
        if (level == 0 && current.spriteType == 33) {
            if (focus.frame >= 16 && isFlagClear(36)) {
                // Allocated once on first use and kept in a static field.
                if (animFrames == null) {
                    animFrames = new int[4][4];
                }
                startEvent(36);
            }
            return;
        }
        // With items selected, the index starts at actionVerbs.length (5), one past the last verb.
        selectedIndex = inventoryCount > 0 ? actionVerbs.length : 0;
        screenMode = 1;
    }

    /**
     * Precondition: actors has a free slot. The new item leaves every selection cleared and
     * switches to screen 8.
     */
    private void addEntity(int frameId) {
        actors[actorCount++] = new Sprite(frameId);
        cameraX = 1;
        cameraY = 0;
        clearSelection();
        screenMode = 8;
    }

    /**
     * Matches on the first frame id, shifts the later actors left over each match and lowers
     * actorCount by one.
     */
    private void removeEntity(int entityId) {
        for (int i = 0; i < this.actorCount; ++i) {
            if (actors[i].frames[0] != entityId) {
                continue;
            }
            System.arraycopy(actors, i + 1, actors, i, --actorCount - i);
        }
    }

    /**
     * True only when exactly one item is selected and it is the given one.
     */
    private boolean isOnlySelected(int itemId) {
        if (inventoryCount == 1 && inventory[0].frames[0] == itemId) {
            return true;
        }
        return false;
    }

    /**
     * index must lie within 0 to 50, the size of doneFlags.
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
     * Empties the inventory and marks every actor as unselected, so visible stays in step with
     * membership.
     */
    private void clearSelection() {
        inventoryCount = 0;
        for (int i = 0; i < this.actorCount; ++i) {
            actors[i].visible = false;
        }
    }
}
