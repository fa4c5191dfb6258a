import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable {
    public String inputText = "";
    public boolean initialized = false;
    public static int frameCount;
    // Number of text lines shown on one page.
    private static int linesPerPage = 5;
    public Actor firstActor;
    public Actor puzzleActor;
    public Actor waitActor;
    public int maxMoves;
    public String currentText;
    public String dialogText;
    // Objects held by the player.
    public Actor[] actors;
    // Number of entries in use in actors[].
    public int actorCount;
    public int actionQueueSize;
    public int inventoryCount;
    public int cameraX;
    public int timer;
    public boolean busy;
    public int viewX;
    public int viewY;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int screenWidth;
    public int screenHeight;
    public int playerX;
    public int playerY;
    public int speedX;
    public int speedY;
    public int stepCount;
    public Actor[] npcs;
    // Number of entries in use in npcs[].
    public int npcCount;
    public int columnCount;
    public int rowCount;
    public String dialogText2;
    private static int[][] animFrames;
    public int cursorCol;
    public int cursorRow;
    /**
     * Solution for the playState 36 grid, compared as layoutTable[row][col] with animFrames.
     */
    private static final int[][] layoutTable = {{2, 2, 0, 0}, {1, 6, 5, 0}, {1, 0, 6, 9}, {0, 3, 3, 2}};
    public boolean editing;
    private static int[] enteredCode;
    /**
     * Code for playState 37. Each entry is one of the selection values 0..4.
     */
    private static final int[] targetCode = {4, 3, 2, 1};
    private static int[][] godAnimations;
    private static int[] assigned;
    private static int[] buttonIds;
    /**
     * Required dial values for playState 40. Each lies within the dial range 65..90.
     */
    private static final int[] dialTarget = {69, 71, 89, 80, 84};
    public int barLeft;
    public int barRight;
    private static int[] choices;
    private static Image[] backgroundImages;
    private static Image[] iconImages;
    /**
     * Bar values for playState 44. A press matches when barColors[col] equals selectedColor or the
     * next colorSequence entry.
     */
    private static int[] barColors = {8323327, 32767, 65280, 16776960, 16711680};
    private static int[] colorSequence = {8323327, 32767, 65280, 16776960, 16711680};
    private static boolean[] barFilled;
    private static int selectedColor;
    private static int colorIndex;
    // True while the timed sequence is running.
    private static boolean timerRunning;
    private static long alertTime;
    public int playState;
    public int dialogProgress;
    // Menu/cursor index used while menus, prompts and waiting dialogs are active.
    public int selection;
    public static int gameMode;
    public static int frameDelay;
    public String[] menuItems;
    public static int level;
    public static int previousLevel = -2;
    public static int lastId = -1;
    public String currentString;
    public int offsetX;
    public int lineCount;
    public boolean hardMode;
    public Image background;
    public int keyMask;
    public int dialogIndex;
    private static String[] pauseMenu = {"Resume", "Sound : Yes", "Back to menu"};
    private static String[] mainMenu = {"Play", "Sound", "Help", "Information", "Quit"};
    private static final String[] yesNoOptions = {"Yes", "No"};
    private static final String[] actionVerbs = {"Observe", "Take", "Move", "Open", "Back"};
    public boolean soundOn;
    public Player audioPlayer;
    public int fadeLevel;
    public int savedState;
    public int fadeTarget;
    public long audioStartTime;

    /**
     * Every state change from a key happens under this object's lock, so it cannot interleave with
     * other code synchronized on the same instance.
     */
    public final void keyPressed(int code) {
        synchronized (this) {
            // Codes 21 and 22 are folded into -21 and -22, so every branch below tests only the
            // negative soft-key codes.
            if (code == 21 || code == 22)
                code = -code;
            // gameMode selects the screen. Screens 0, 1 and -1 advance in that order on confirm
            // and end at 2, the main menu. 64 is play, 123 follows a failed puzzle, and 124
            // deletes the save store.
            switch (gameMode) {
                case -1:
                    if (code == -22 || getGameAction(code) == FIRE) {
                        background = null;
                        gameMode = 2; // main
                        break;
                    }
                    break;
                case 0:
                    if (code == -22 || getGameAction(code) == FIRE) {
                        background = null;
                        gameMode = 1;
                        break;
                    }
                    break;
                case 1:
                    if (code == -22 || getGameAction(code) == FIRE) {
                        background = null;
                        gameMode = -1;
                        break;
                    }
                    break;
                case 2: // main
                    // The first soft key toggles between the yes/no prompt (frameDelay 16) and the
                    // main menu (frameDelay 0). offsetX and selection are reset because the two
                    // lists differ in length (2 and 5).
                    if (code == -21) {
                        if (frameDelay == 0) {
                            menuItems = yesNoOptions;
                            frameDelay = 16;
                        } else {
                            menuItems = mainMenu;
                            frameDelay = 0;
                        }
                        offsetX = 0;
                        selection = 0;
                    } else if (code == -22
                            || getGameAction(code) == FIRE)
                    {
                        selectMenuItem();
                    } else if (frameDelay == 1 || frameDelay == 8) {
                        switch (getGameAction(code)) {
                            case DOWN:
                                if (offsetX < lineCount - linesPerPage)
                                    offsetX++;
                                break;
                            case UP:
                                if (offsetX > 0)
                                    offsetX--;
                                break;
                        }
                    } else {
                        switch (getGameAction(code)) {
                            case DOWN:
                                if (++selection > menuItems.length - 1) {
                                    selection = 0;
                                }
                                break;
                            case UP:
                                if (--selection < 0) {
                                    selection = menuItems.length - 1;
                                }
                                break;
                        }
                    }
                    break;
                case 64:
                    switch (playState) {
                        // Game controls
                        case 0:
                            try {
                                // Each game action sets bit 1 << action in keyMask. getGameAction
                                // may throw IllegalArgumentException for a key with no game
                                // action. The exception is swallowed so the digit-key cases below
                                // still run.
                                keyMask |= 1 << getGameAction(code);
                            } catch (Exception e) {}
                            switch (code) {
                                case -21: // FIRST SOFT : menu
                                    try {
                                        // The game saves on opening the pause menu, except while
                                        // the timed sequence runs or while an actor with frames[0]
                                        // == 42 is held. A failed save is ignored so the menu
                                        // still opens.
                                        if (!timerRunning) {
                                            boolean chip = false;
                                            for (int n = 0; n < actorCount; ++n)
                                                if (actors[n].frames[0] == 42)
                                                    chip = true;
                                            if (!chip)
                                                saveGame();
                                        }
                                    } catch (Exception e) {}
                                    selection = 0;
                                    offsetX = 0;
                                    // Music stops here and restarts through playMidi(0) on Resume
                                    // or Cancel, when sound is on.
                                    stopMidi();
                                    saveState();
                                    playState = 128;
                                    break;
                                case -22: // SECOND SOFT : object
                                    dialogProgress = 0;
                                    playState = 2;
                                    break;
                                case 51:
                                    // In Canvas, UP=1, LEFT=2, RIGHT=5 and DOWN=6, so 2, 4, 32 and
                                    // 64 are the same bits those actions set. Keypad 3, 1, 9 and 7
                                    // (codes 51, 49, 57, 55) therefore add the UP, LEFT, RIGHT and
                                    // DOWN bits to keyMask.
                                    keyMask |= 2;
                                    break;
                                case 49:
                                    keyMask |= 4;
                                    break;
                                case 57:
                                    keyMask |= 32;
                                    break;
                                case 55:
                                    keyMask |= 64;
                                    break;
                                case 48:
                                    offsetX = 0;
                                    dialogProgress = 0;
                                    playState = 4;
                                    break;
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
                                    updateCursorAction();
                                    break;
                                case -21: // CANCEL
                                    // While flag 47 is clear, moving through the verbs shows
                                    // string 300 + selection, which ranges over 300..304.
                                    // Cancelling sets the flag and clears the text, so this
                                    // happens only until the first cancel.
                                    if (isFlagClear(47)) {
                                        setFlag(47);
                                        currentString = null;
                                    }
                                    playState = 0;
                                    break;
                                default: // Arrows
                                    switch (getGameAction(code)) {
                                        case UP:
                                            if (--selection < 0)
                                                selection = actionVerbs.length - 1;
                                            if (isFlagClear(47))
                                                currentString = getString(300 + selection);
                                            break;
                                        case DOWN:
                                            if (++selection > actionVerbs.length - 1)
                                                selection = 0;
                                            if (isFlagClear(47))
                                                currentString = getString(300 + selection);
                                            break;
                                        case LEFT:
                                            // RIGHT puts selection at actionVerbs.length, one past
                                            // the verbs, and LEFT brings it back to 0. Both apply
                                            // only while inventoryCount > 0.
                                            if (inventoryCount > 0)
                                                selection = 0;
                                            break;
                                        case RIGHT:
                                            if (inventoryCount > 0)
                                                selection = actionVerbs.length;
                                            break;
                                        case FIRE:
                                            updateCursorAction();
                                            break;
                                    }
                            }
                            break;
                        case 2:
                            boolean k = false;
                            switch (code) {
                                case -22: // ACTION
                                case -21: // CANCEL
                                    // Cancel clears the selection before the check. Both keys then
                                    // show string 307 once, and set flag 50, when only item 2 is
                                    // selected.
                                    if (code == -21)
                                        clearSelection();
                                    if (isOnlySelected(2) && isFlagClear(50)) {
                                        setFlag(50);
                                        currentString = getString(307);
                                        playState = 256;
                                    } else {
                                        playState = 0;
                                    }
                                    break;
                                case 48:
                                    playState = 4;
                                    offsetX = 0;
                                    // Key 0 opens the log at its newest entry, actionQueueSize -
                                    // 1.
                                    dialogProgress = actionQueueSize - 1;
                                    break;
                                default: // Arrows
                                    switch (getGameAction(code)) {
                                        case FIRE:
                                            enterMenu();
                                            break;
                                        case RIGHT:
                                            // dialogProgress moves through the held actors around
                                            // 0. RIGHT lowers it and LEFT raises it. The low limit
                                            // gains 1 when actorCount is even, so there are always
                                            // exactly actorCount positions. Example: 4 actors
                                            // allow -1..2 and 5 actors allow -2..2.
                                            if (dialogProgress > -actorCount / 2 + (actorCount & 1 ^ 1))
                                                dialogProgress--;
                                            break;
                                        case LEFT:
                                            if (dialogProgress < actorCount / 2)
                                                dialogProgress++;
                                            break;
                                        case UP:
                                            if (--selection < 0)
                                                selection = actionVerbs.length - 1;
                                            break;
                                        case DOWN:
                                            if (++selection > actionVerbs.length - 1)
                                                selection = 0;
                                            break;
                                    }
                            }
                            break;
                        case 4:
                            switch (code) {
                                case -21: // CANCEL
                                    playState = 0;
                                    offsetX = 0;
                                    break;
                                default: // Arrows
                                    switch (getGameAction(code)) {
                                        case UP:
                                            // Each press scrolls up to three lines. Every step is
                                            // clamped on its own, so the range 0..lineCount -
                                            // linesPerPage is never left.
                                            if (offsetX > 0)
                                                --offsetX;
                                            if (offsetX > 0)
                                                --offsetX;
                                            if (offsetX > 0)
                                                --offsetX;
                                            break;
                                        case DOWN:
                                            if (offsetX < lineCount - linesPerPage)
                                                ++offsetX;
                                            if (offsetX < lineCount - linesPerPage)
                                                ++offsetX;
                                            if (offsetX < lineCount - linesPerPage)
                                                ++offsetX;
                                            break;
                                        case LEFT:
                                            // LEFT and RIGHT page between log entries
                                            // 0..actionQueueSize - 1 and restart each page at its
                                            // top.
                                            if (dialogProgress > 0) {
                                                dialogProgress--;
                                                offsetX = 0;
                                            }
                                            break;
                                        case RIGHT:
                                            if (dialogProgress < actionQueueSize - 1) {
                                                dialogProgress++;
                                                offsetX = 0;
                                            }
                                            break;
                                    }
                            }
                            break;
                        case 8:
                            if (code == -22 || getGameAction(code) == FIRE) {
                                // Each confirm advances timer. Play resumes once timer reaches
                                // cameraX.
                                if (++timer > cameraX - 1) {
                                    playState = 0;
                                    // On level 6 outside hard mode, string 86 is shown when the
                                    // last held actor has frames[0] == 15. This branch relies on
                                    // actorCount being at least 1.
                                    if (!hardMode && level == 6 && actors[actorCount - 1].frames[0] == 15) {
                                        currentString = getString(86);
                                        playState = 256;
                                        offsetX = 0;
                                    }
                                }
                            }
                            break;
                        case 16:
                            // Keys are ignored until waitActor.frame reaches maxMoves.
                            if (waitActor.frame >= maxMoves) {
                                currentText = null;
                                playState = 0;
                                if (level == 8)
                                    addEntity(24);
                            }
                            break;
                        case 36:
                            // In the puzzle states, a non-null currentString means a result text
                            // is showing. The next key only dismisses it, and the reward applies
                            // only when that text is string 265, which is the success text (266 is
                            // the failure text).
                            if (currentString != null) {
                                if (matchesCurrentString(265))
                                    addEntity(2);
                                currentString = null;
                            } else if (code == -21) {
                                playState = 0;
                            } else if (code == -22) {
                                k = true;
                                // The grid is solved only when all 16 cells equal layoutTable,
                                // compared as animFrames[row][col].
                                for (int i = 0; i < 4; ++i)
                                    for (int j = 0; j < 4; ++j)
                                        k &= (animFrames[i][j] == layoutTable[i][j]);
                                if (k) {
                                    setFlag(36);
                                    for (int n = 0; n < npcCount; ++n) {
                                        Actor s;
                                        // Success parks every spriteType 33 npc at 123456 for its
                                        // position and all of its bounds, which moves it far off
                                        // the playfield.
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
                                        // FIRE toggles editing. While editing, UP and DOWN cycle
                                        // the digit under the cursor through 0..9 with
                                        // wrap-around. Otherwise they move the cursor row. LEFT
                                        // and RIGHT always leave editing.
                                        if (editing) {
                                            if (++animFrames[cursorRow][cursorCol] > 9)
                                                animFrames[cursorRow][cursorCol] = 0;
                                        } else if (--cursorRow < 0)
                                            cursorRow = 3;
                                        break;
                                    case DOWN:
                                        if (editing) {
                                            if (--animFrames[cursorRow][cursorCol] < 0)
                                                animFrames[cursorRow][cursorCol] = 9;
                                        } else if (++cursorRow > 3)
                                            cursorRow = 0;
                                        break;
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
                        case 37:
                            if (currentString != null) {
                                if (matchesCurrentString(265)) {
                                    // Dismissing the success text of the code lock takes every
                                    // held actor whose frames[0] is 8 to 12 out of actors[]. It
                                    // also zeroes inventoryCount, parks spriteType 51 npcs and
                                    // clears reversed on spriteType 44 npcs.
                                    for (int i = 0; i < actorCount; ++i)
                                        switch (actors[i].frames[0]) {
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                                // Removes the entry at i in place. actorCount is
                                                // decremented first, and then the actorCount - i
                                                // entries after i move down one slot. The trailing
                                                // i-- makes the loop look again at the entry that
                                                // just slid into slot i. Example: with actorCount 5
                                                // and a match at i = 1, actorCount becomes 4,
                                                // actors[2..4] are copied to actors[1..3], and the
                                                // loop continues at i = 1.
                                                System.arraycopy(actors, i + 1, actors, i, --actorCount - i--);
                                                break;
                                        }
                                    inventoryCount = 0;
                                    for (int n = 0; n < npcCount; ++n) {
                                        Actor s;
                                        if ((s = npcs[n]).spriteType == 51) {
                                            s.maxY = 123456;
                                            s.maxX = 123456;
                                            s.minY = 123456;
                                            s.minX = 123456;
                                            s.y = 123456;
                                            s.x = 123456;
                                        } else if (s.spriteType == 44) {
                                            s.reversed = false;
                                        }
                                    }
                                    playState = 0;
                                }
                                currentString = null;
                            } else if (code == -21) {
                                playState = 0;
                            } else if (code == -22) {
                                k = true;
                                for (int i = 0; i < 4; ++i)
                                    k &= (enteredCode[i] == targetCode[i]);
                                if (k) {
                                    setFlag(37);
                                    currentString = getString(265);
                                } else {
                                    // On a wrong code, the entry restarts from slot 0 with every
                                    // slot set back to -1.
                                    currentString = getString(266);
                                    cursorRow = 0;
                                    for (int i = 0; i < 4; ++i)
                                        enteredCode[i] = -1;
                                }
                            } else {
                                switch (getGameAction(code)) {
                                    case RIGHT:
                                        if (--selection < 0)
                                            selection = 4;
                                        break;
                                    case LEFT:
                                        if (++selection > 4)
                                            selection = 0;
                                        break;
                                    case FIRE:
                                        // FIRE stores the chosen 0..4 value in the next slot. When
                                        // the fourth slot is filled, the lock is checked at once
                                        // through a nested keyPressed(-22). Java monitors are
                                        // reentrant, so the nested call can enter the synchronized
                                        // block again.
                                        if (cursorRow < 4)
                                            enteredCode[cursorRow++] = selection;
                                        if (cursorRow == 4)
                                            keyPressed(-22);
                                        break;
                                }
                            }
                            break;
                        case 38:
                            if (currentString != null) {
                                if (matchesCurrentString(265))
                                    addEntity(2);
                                currentString = null;
                                break;
                            }
                            if (code == -21) {
                                playState = 0;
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
                                            int x = cursorCol + row;
                                            int y = cursorRow + column;
                                    System.out.println("ENIGMA 111111111");
                                            // The sum-of-squares test below 2 admits only the four
                                            // orthogonal neighbours and the cell itself, never a
                                            // diagonal. Together with the 0..3 bounds, this means
                                            // the tile can only slide into an adjacent empty cell
                                            // inside the 4x4 grid.
                                            if (row * row + column * column < 2
                                                    && x <= 3
                                                    && x >= 0
                                                    && y <= 3
                                                    && y >= 0
                                                    && godAnimations[x][y] == -1)
                                            {
                                                // godAnimations is indexed [column][row], and -1
                                                // marks the empty cell. The selected tile moves into
                                                // the empty cell and leaves -1 behind it.
                                                godAnimations[x][y] = godAnimations[cursorCol][cursorRow];
                                                godAnimations[cursorCol][cursorRow] = -1;
                                                // also ends the outer loop
                                                row = 2;
                                                break;
                                            }
                                        }
                            }
                            // The solved check runs after every key that reaches this point,
                            // arrows included. Cell [j][i] must hold i * 4 + j or be the empty
                            // cell. Example: godAnimations[1][2] must be 9.
                            k = true;
                            for (int j = 0; j < 4; ++j)
                                for (int i = 0; i < 4; ++i)
                                    k &= (godAnimations[j][i] == i * 4 + j || godAnimations[j][i] == -1);
                            if (k) {
                                setFlag(38);
                                for (int i = 0; i < npcCount; ++i) {
                                    Actor s;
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
                        case 39:
                            if (currentString != null) {
                                if (matchesCurrentString(265))
                                    addEntity(23);
                                currentString = null;
                                cursorRow = 0;
                                break;
                            }
                            if (code == -21) {
                                playState = 0;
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
                                    // Each direction may be used only once per attempt. The return
                                    // leaves keyPressed entirely, and this is harmless only
                                    // because nothing follows the switch. The required order is
                                    // UP, LEFT, DOWN, RIGHT, matching assigned[i] == i.
                                    for (int i = 0; i < 4; ++i)
                                        if (assigned[i] == cursorCol)
                                            return;
                                    assigned[cursorRow++] = cursorCol;
                                    if (cursorRow == 4) {
                                        k = true;
                                        // After four entries the answer is checked. A wrong answer
                                        // resets assigned to -1 so the reuse check above starts
                                        // fresh.
                                        for (int i = 0; i < 4; ++i)
                                            k &= (assigned[i] == i);
                                        if (k) {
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
                        case 40:
                            if (currentString != null) {
                                if (matchesCurrentString(265))
                                    addEntity(34);
                                currentString = null;
                            } else if (code == -21) {
                                playState = 0;
                            } else if (code == -22) {
                                k = true;
                                for (int i = 0; i < 5; i++)
                                    k &= (buttonIds[i] == dialTarget[i]);
                                if (k) {
                                    setFlag(40);
                                    for (int n = 0; n < npcCount; ++n) {
                                        Actor s;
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
                                        // Each dial holds a value from 65 to 90 and wraps at
                                        // either end.
                                        if (--buttonIds[cursorCol] < 65)
                                            buttonIds[cursorCol] = 90;
                                        break;
                                    case UP:
                                        if (++buttonIds[cursorCol] > 90)
                                            buttonIds[cursorCol] = 65;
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
                        case 41:
                            if (currentString != null) {
                                if (matchesCurrentString(265)) {
                                    playState = 0;
                                }
                                currentString = null;
                                cursorRow = 0;
                            } else if (code == -21) {
                                playState = 0;
                            } else if (code == -22) {
                                // Only barLeft == 4 solves this puzzle. Example: fill left (5,0),
                                // pour right (2,3), empty right (2,0), pour right (0,2), fill left
                                // (5,2), pour right (4,3).
                                k = (barLeft == 4);
                                if (k) {
                                    setFlag(41);
                                    currentString = getString(265);
                                    // The v1/v2 pairs are handed out in npc order to spriteType 55
                                    // npcs. At most five such npcs can be given a position before
                                    // index runs past the arrays.
                                    int[] v1 = {218, 281, 281, 345, 281};
                                    int[] v2 = {265, 200, 265, 265, 329};
                                    int index = 0;
                                    for (int i = 0; i < npcCount; ++i) {
                                        Actor s;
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
                                        // Column 0 fills (row 0) or empties (row 1) the left bar,
                                        // which holds 0..5. Column 2 does the same for the right
                                        // bar, which holds 0..3. Column 1 pours one unit at a time
                                        // until the source is empty or the target is full.
                                        switch (cursorCol) {
                                            case 0:
                                                if (cursorRow == 0)
                                                    barLeft = 5;
                                                else
                                                    barLeft = 0;
                                                break;
                                            case 1:
                                                if (cursorRow == 0) {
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
                        case 43:
                            if (currentString != null) {
                                if (matchesCurrentString(265)) {
                                    for (int n = 0; n < npcCount; ++n) {
                                        Actor s;
                                        if ((s = npcs[n]).spriteType == 44 && s.frame == 7) {
                                            s.reversed = false;
                                        }
                                    }
                                    setFlag(43);
                                    playState = 0;
                                    backgroundImages = null;
                                    System.gc();
                                }
                                currentString = null;
                                cursorRow = 0;
                            } else if (code == -21) {
                                playState = 0;
                                // Cancel drops the background images without System.gc(). The
                                // success path calls it.
                                backgroundImages = null;
                            } else if (code == -22) {
                                k = true;
                                // The answer is choices = {2, 1, 0}. Each choice is clamped to
                                // 0..2 and does not wrap.
                                for (int i = 0; i < 3; ++i)
                                    k &= (choices[i] == 2 - i);
                                currentString = getString(k ? 265 : 266);
                            } else
                                switch (getGameAction(code)) {
                                    case UP:
                                        if (choices[cursorCol] > 0)
                                            --choices[cursorCol];
                                        break;
                                    case DOWN:
                                        if (choices[cursorCol] < 2)
                                            ++choices[cursorCol];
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
                        case 44:
                            if (currentString != null) {
                                if (matchesCurrentString(265)) {
                                    setFlag(43+1);
                                    for (int n = 0; n < npcCount; ++n) {
                                        Actor s;
                                        if ((s = npcs[n]).spriteType == 7) {
                                            s.text = null;
                                        }
                                    }
                                    // With no selectedColor, dismissing the success text leads
                                    // straight into dialog string 113 from index 0 instead of
                                    // returning to play.
                                    if (selectedColor == -1) {
                                        dialogIndex = 0;
                                        lastId = 0;
                                        currentString = getString(113);
                                        playState = 256;
                                    } else {
                                        for (int n = 0; n < npcCount; ++n) {
                                            Actor s;
                                            if (matchesStringAt((s = npcs[n]).text, 108)) {
                                                s.text = null;
                                                s.reversed = false;
                                            }
                                        }
                                        playState = 0;
                                    }
                                    iconImages = null;
                                    System.gc();
                                }
                                if (currentString != getString(113)) {
                                    currentString = null;
                                }
                                cursorRow = 0;
                            } else if (code == -21) {
                                playState = 0;
                                iconImages = null;
                            } else {
                                switch (getGameAction(code)) {
                                    case FIRE:
                                        // When selectedColor is set, a single press decides the
                                        // puzzle: the matching bar succeeds, and any other bar
                                        // sends the game to gameMode 123.
                                        if (selectedColor > -1) {
                                            if (barColors[cursorCol] == selectedColor) {
                                                barFilled[cursorCol] = true;
                                                // The flag set on success depends on the level: 1
                                                // sets 29, 4 sets 28, 5 sets 27 and 6 sets 26. Other
                                                // levels set none of these.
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
                                                iconImages = null;
                                                System.gc();
                                                gameMode = 123;
                                            }
                                        } else if(!barFilled[cursorCol]) {
                                            // In ordered mode, colorIndex advances on every new
                                            // press, right or wrong, and a wrong color ends in
                                            // gameMode 123. With colorSequence equal to barColors
                                            // as initialised, the bars must be pressed from 0 to
                                            // 4. A bar already filled is ignored.
                                            if (barColors[cursorCol] == colorSequence[colorIndex++]) {
                                                barFilled[cursorCol] = true;
                                                if (colorIndex == 5) {
                                                    timerRunning = false;
                                                    currentString = getString(265);
                                                }
                                            } else {
                                                iconImages = null;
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
                         case 1 << 7:// submenu
                            if (code == -21) { // CANCEL
                                if (soundOn)
                                    playMidi(0);
                                if (timerRunning) {
                                    // While the timed sequence runs, alertTime is set from
                                    // audioStartTime on the way back to play. Resume below does
                                    // the same.
                                    alertTime = System.currentTimeMillis() - audioStartTime;
                                }
                                offsetX = fadeLevel;
                                selection = fadeTarget;
                                playState = savedState;
                                break;
                            }
                            // Keys other than Action and FIRE only move the cursor, and DOWN wraps
                            // through the modulo.
                            if (code != -22 && getGameAction(code) != FIRE) {
                                switch (getGameAction(code)) {
                                    case DOWN:
                                        selection = ++selection % pauseMenu.length;
                                        break;
                                    case UP:
                                        if (--selection < 0)
                                            selection = pauseMenu.length - 1;
                                        break;
                                }
                                break;
                            }
                            switch (selection) {
                                // Resume
                                case 0: {
                                    if (soundOn)
                                        playMidi(0);
                                    if (timerRunning) {
                                        alertTime = System.currentTimeMillis() - audioStartTime;
                                    }
                                    offsetX = fadeLevel;
                                    selection = fadeTarget;
								
                                    playState = savedState;
                                    break;
                                }
                                // Sound
                                case 1: {
                                    soundOn = !soundOn;
                                    // The label is written into pauseMenu[1]. Leaving to the main
                                    // menu copies pauseMenu[1] into mainMenu[1], so both menus
                                    // show the same sound setting.
                                    pauseMenu[selection] = (soundOn ? "Sound: Yes" : "Sound: No");
                                    saveSoundSetting();
                                    break;
                                }
                                // Back to menu
                                case 2:
                                    // The confirmation starts on 1, so an immediate confirm
                                    // returns to the pause menu. Only selection 0 leaves the game.
                                    selection = 1;
                                    playState = 128 + 1;
                                    break;
                            }
                            break;
                        case (1 << 7) + 1:// confirm return to menu
                            if (code == -21) { // CANCEL
                                playState = 128;

                                break;
                            }
                            if (code == -22 || getGameAction(code) == FIRE) { // ACTION
                                if (selection == 0) {
                                    try {
                                        if (!timerRunning) {
                                            boolean chip = false;
                                            for (int n = 0; n < actorCount; ++n)
                                                if (actors[n].frames[0] == 42)
                                                    chip = true;
                                            if (!chip)
                                                saveGame();
                                        }
                                    } catch (Exception e) {}
                                    releaseLevel();
                                    frameDelay = 0;
                                    menuItems = mainMenu;
                                    selection = 0;
                                    mainMenu[1] = pauseMenu[1];
                                    if (soundOn)
                                        playMidi(0);
                                    gameMode = 2;
                                } else
                                    playState = 128;
                                break;
                            }
                            // Any other key flips the choice between 0 and 1.
                            selection ^= 1;
                            break;
                        // Dialog
                        case 256:
                            if (code == -22) { // ACTION
                                submitChoice();
                            } else
                                switch (getGameAction(code)) {
                                    case UP:
                                        if (offsetX > 0)
                                            --offsetX;
                                        break;
                                    case DOWN:
                                        if (offsetX < lineCount - linesPerPage)
                                            ++offsetX;
                                        break;
                                    case FIRE:
                                        submitChoice();
                                        break;
                                }
                            break;
                        case 512:
                            currentString = null;
                            playState = 0;
                            break;
                        case 132:
                            if (code == -22 || getGameAction(code) == FIRE) {
                                playState = 0;
                                // When dialogText is string 109, the first spriteType 56 npc is
                                // placed at (253, 231) and dialog string 88 follows. Any other
                                // text just clears busy.
                                if (matchesStringAt(dialogText, 109)) {
                                    for (int n = 0; n < npcCount; ++n) {
                                        Actor s;
                                        if ((s = npcs[n]).spriteType == 56) {
                                            s.x = 253;
                                            s.y = 231;
                                            // This break leaves only the npc loop, so only the
                                            // first spriteType 56 npc is moved.
                                            break;
                                        }
                                    }
                                    currentString = getString(88);
                                    playState = 256;
                                } else
                                    busy = false;
                                dialogText = null;
                                offsetX = 0;
                            } else
                                switch (getGameAction(code)) {
                                    case UP:
                                        if (offsetX > 0)
                                            --offsetX;
                                        break;
                                    case DOWN:
                                        if (offsetX < lineCount - linesPerPage)
                                            ++offsetX;
                                        break;
                                }
                            break;
                        case 133:
                            // Any key closes this state. A confirm also starts the music if sound
                            // is on and no player exists.
                            if ((code == -22 || getGameAction(code) == FIRE) && soundOn && audioPlayer == null)
                                playMidi(0);
                            // A level 0 start with previousLevel 0 goes on to string 27.
                            // Otherwise, dialog text 264 starts the timed sequence.
                            if (previousLevel == 0 && level == 0) {
                                currentString = getString(27);
                                playState = 256;
                            } else {
                                if (matchesStringAt(dialogText2, 264)) {
                                    timerRunning = true;
                                    alertTime = System.currentTimeMillis();
                                }
                                playState = 0;
                            }
                            break;
                    }
                    break;
                case 123:
                    boolean retry = false;
                    switch (code) {
                        case -21: // CANCEL
                            releaseLevel();
                            frameDelay = 0;
                            menuItems = mainMenu;
                            selection = 0;
                            mainMenu[1] = pauseMenu[1];
                            gameMode = 2; // main
                            break;
                        // Action falls through on purpose with retry set, so Action and FIRE both
                        // retry while other keys do nothing.
                        case -22: // ACTION
                            retry = true;
                            // no break here is intended
                        default:
                            if (!retry && getGameAction(code) != FIRE)
                                break;
                            try {
                                // If initLevel throws, the exception is dropped and gameMode is
                                // not changed here, so the retry screen stays active.
                                initLevel();
                            } catch (Exception ex) {
                                break;
                            }
                            break;
                    }
                    break;
                case 124:
                    if (code == -22 || getGameAction(code) == FIRE) {
                        try {
                            // Deleting the store throws RecordStoreNotFoundException, a
                            // RecordStoreException, when it does not exist. That exception is
                            // ignored so the return to the main menu still happens.
                            RecordStore.deleteRecordStore("shm");
                        } catch (RecordStoreException exception) {}
                        releaseLevel();
                        frameDelay = 0;
                        menuItems = mainMenu;
                        selection = 0;
                        mainMenu[1] = pauseMenu[1];
                        gameMode = 2; // main
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
