import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game screen and loop. It also loads levels, strings and saved data, and publishes itself in
 * instance so static helpers can reach it.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    public String message;
    public boolean hasMoreGames;

    public static MainCanvas instance;
    public static int loadProgress;
    private static int baseCount = 5;
    public Entity focus;
    public Entity specialActor;
    public Entity currentActor;
    public int maxMoves;
    public String headline;
    public String caption;
    public static String[] labels;

    public Image[] icons;
    public Image[] frames;
    public Image[] images;
    public Image[] extraImages;
    public Entity[] actors;
    public int actorCount;
    public int[] actionQueue;
    public int actionQueueSize;
    public Entity[] inventory;
    public int inventoryCount;
    public int menuIndex;
    public int menuOffset;

    public Image ui;
    public Image[][] images2;
    public boolean busy;
    public int heroWidth;
    public int heroHeight;
    public boolean[] blocked;

    public TileMap mainLayer;
    public TileMap overlayLayer;

    public int mapSize;
    public int viewX;
    public int viewY;
    public int heroX;
    public int heroY;
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    public int facing;
    public int boundLeft;
    public int boundRight;
    public int boundTop;
    public int boundBottom;

    public Entity[] allActors;
    public Entity[] npcs;
    public Entity[] actors2;
    public Entity[] effects;
    public Entity cursorActor;
    public int npcCount;
    public int dynamicCount;
    public int effectCount;

    public int visibleCols;
    public int visibleRows;
    public static int screenWidth;
    public static int screenHeight;
    public int shiftX;
    public int shiftY;
    public String introText;
    private static int[][] animFrames;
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
    private static boolean timerRunning;
    private static long timerStart;
    public int dialogState;
    public int dialogLine;
    public int dialogPage;
    public int soundChoice;
    public static int gameState;
    public static int nextState;
    public String[] menuItems;
    public static int level;
    public static int chapter = -2;
    public static int lastId = -1;
    public boolean dialogOpen;
    public int dialogTimer;
    public Entity heldActor;
    public String currentString;
    public int selX;
    public int selY;
    public boolean hardMode;

    // Level boundaries table: [minX, minY, maxX, maxY]
    public int[][] levelBounds = {{0x80, 0x60, 0x1e0, 0x1f0}, {0xa0, 0x80, 0x1f0, 0x200}, {0xa0, 0x80, 0x1f0, 0x200},
            {0xb0, 0x80, 0x190, 0x190}, {0xa0, 0x80, 0x1f0, 0x200}, {0xb0, 0x80, 0x1c0, 0x1c0},
            {0xa0, 0x70, 0x210, 0x210}, {0xd0, 0xb0, 0x1f0, 0x200}, {0x80, 0xc0, 0x170, 0x1e0},
            {0x80, 0x70, 0x1e0, 0x1c0}, {0x90, 0x60, 0x1a0, 0x1a0}, {0x90, 0x70, 0x190, 0x1a0},
            {0xc0, 0x90, 0x170, 0x170}, {0x90, 0x60, 0x1b0, 0x1b0}};

    /**
     * One offset per string id. Ids run from 0 to 307, and labels caches the decoded strings under
     * the same id.
     */
    public static int[] stringOffsets = new int[308];
    public static byte[] stringBytes;
    public RecordStore recordStore;
    public Image backImage;
    public Image frontImage;
    public long startTime;
    public int pendingX;
    public int pendingY;

    public boolean[] doneFlags;

    public int extraCounter;
    private static int dialogBoxWidth;
    private static int dialogBoxHeight;
    public int itemCount;
    public int[] itemSlots = new int[12];
    public int itemIndex;
    private static String[] pauseMenu = {"Resume", "Sound : Yes", "Back to menu"};
    private static String[] mainMenu = {"Play", "Sound", "Help", "Information", "Quit"};
    private static String[] mainMenuWithMore = {"Play", "Sound", "Help", "Information", "More games", "Quit"};
    private static final String[] MENU_CONFIRM = {"Yes", "No"};
    private static final String[] CONTINUE_MENU = {"Continue", "Restart"};
    private static final String[] ACTION_MENU = {"Observe", "Take", "Move", "Open", "Back"};
    private static final String[] USE_MENU = {"Use"};
    public static boolean animating = true;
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
    /**
     * Order in which code-length code lengths are stored in a dynamic Deflate block header.
     */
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
    public static final byte[] PNG_IEND;
    public static byte[] pngData;
    public boolean soundOn;
    public InputStream musicStream;
    public Player player;
    public int trackId;
    public int nextTrackId;
    public int trackLoops;
    public long trackStartTime;

    static {
        // Builds the reflected CRC-32 table with polynomial 0xedb88320, the one PNG chunks use.
        // For example, crcTable[1] works out to 0x77073096.
        for (int i = 0; i <= 255; i++) {
            int value = i;
            for (int bit = 8; bit > 0; bit--) {
                value = (value & 1) == 1 ? value >>> 1 ^ 0xedb88320 : value >>> 1;
            }
            crcTable[i] = value;
        }
        // A complete zero-length chunk: four length bytes, four type bytes and four CRC bytes, so
        // it can be appended without computing a CRC.
        PNG_IEND = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    }

    public MainCanvas() throws Exception {
        // Passing false keeps key events flowing to the usual key callbacks.
        super(false);

        message = "";
        hasMoreGames = false;
        doneFlags = new boolean[51];

        super.setFullScreenMode(true);
        // This must be set before loadResources, because pumpFrame draws through this static
        // reference.
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // For a 176x208 screen the box is 176*4/5+4 = 144 wide and 208*2/3 = 138 high.
        dialogBoxWidth = screenWidth * 4 / 5 + 4;
        dialogBoxHeight = screenHeight * 2 / 3;
        // Tiles are 32 pixels. One column is added, plus another when the width is not a multiple
        // of 32, so 176 gives 5+1+1 = 7. Rows only get the first extra.
        visibleCols = screenWidth / 0x20 + 1;
        if ((screenWidth % 0x20) != 0) {
            visibleCols++;
        }
        visibleRows = screenHeight / 0x20 + 1;
        menuItems = MENU_CONFIRM;
        // Reads record 1, so the store is opened and closed before resources load.
        readSoundSetting();
        nextState = 32;
        loadResources();
        soundChoice = soundOn ? 0 : 1;

        // Check for a "more games" link in the application properties
        String propName;
        // Two-step lookup: EXL_MG_FIELD names another property, and that property's value becomes
        // message. Both must be non-empty before "More games" joins the main menu.
        if ((propName = ((MIDlet) SH.instance).getAppProperty("EXL_MG_FIELD")) != null
                && !propName.equals("")) {
            message = ((MIDlet) SH.instance).getAppProperty(propName);
            if (message != null && !message.equals("")) {
                hasMoreGames = true;
                mainMenu = mainMenuWithMore;
            }
        }

        // Start game thread
        new Thread(this).start();
    }

    /**
     * Called after each loading step. It always counts, but redraws only while gameState is 0x20,
     * and then only every fifth step or at count 0x73.
     */
    private static void pumpFrame() {
        loadProgress++;
        if (gameState == 0x20) {
            if (loadProgress % 5 == 0 || loadProgress == 0x73) {
                instance.render();
                instance.flushGraphics();
            }
        }
    }

    private void loadLevel() throws Exception {
        // Reset game state
        timerRunning = false;
        busy = false;
        specialActor = null;

        // Open level stream
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/m/l"));

        // Seek to current level data
        for (int i = 0; i < level; i++) {
            // Each level block starts with its own length as a short, so skipping level blocks
            // lands on the current one. The next readShort reads and discards the current block's
            // length.
            stream.skip(stream.readShort());
        }
        pumpFrame();

        // Read level dimensions
        stream.readShort();
        // The stored size excludes a one-cell border on each side. Border rows and edge cells are
        // filled with 0x13 without reading from the stream.
        mapSize = stream.read() + 2;
        visibleRows = Math.min(mapSize, visibleRows);
        visibleCols = Math.min(mapSize, visibleCols);

        shiftY = 0;
        shiftX = 0;
        effectCount = 0;
        dynamicCount = 0;
        npcCount = 0;

        // Create layer tiles
        mainLayer = new TileMap(mapSize - 1, mapSize, icons, 0x20, 0x20);
        // The two layers interleave. Main is mapSize-1 wide and mapSize tall, overlay the reverse,
        // shifted half a tile left and down, so together they form a diagonal grid.
        overlayLayer = new TileMap(mapSize, mapSize - 1, icons, 0x20, 0x20);
        overlayLayer.setPosition(-0x10, 0x10);

        // Fill background
        mainLayer.fillTiles(0, 0, mapSize - 1, mapSize, 0x13);
        overlayLayer.fillTiles(0, 0, mapSize, mapSize - 1, 0x13);

        // Room for 128 sprite halves per level, and each cell can add two.
        effects = new Entity[0x80];

        // Process level tile data
        for (int r = 0; r < mapSize; r++) {
            // Each stream row walks one diagonal: the start column moves left every second row,
            // and column and row both advance with c. With mapSize 10 and r 3, main starts at
            // column 9/2-1 = 3, row 2.
            int mainCol = mainLayer.cols / 2 - (r / 2);
            int mainRow = (1 + r) / 2;
            int overlayCol = overlayLayer.cols / 2 - ((1 + r) / 2);
            int overlayRow = r / 2;

            // c steps by 2 because each iteration consumes up to two bytes, one per layer.
            for (int c = 0; c < mapSize; c += 2) {
                int so1, so2;

                if (r == 0 || r == mapSize - 1) {
                    so1 = 0x13;
                    so2 = 0x13;
                } else if ((r % 2) == 0) {
                    // Even rows store the main-layer byte first. Reversing this order misreads the
                    // rest of the level.
                    so1 = (c == 0) ? 0x13 : stream.read();
                    so2 = (c == mapSize - 2) ? 0x13 : stream.read();

                    // Values below 0xf become sprites, not tiles. n = value/3 picks frames 2n and
                    // 2n+1, and value%3 picks both, only 2n (16 px right), or only 2n+1. For
                    // example, 7 gives n 2 and remainder 1, so only frame 4.
                    if (so1 < 0xf) {
                        int n = so1 / 3;
                        switch (so1 % 3) {
                            case 0:
                                effects[effectCount++] = new Entity((n * 2) + 0, icons, 0x10 + mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                effects[effectCount++] = new Entity((n * 2) + 1, icons, mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                            case 1:
                                effects[effectCount++] = new Entity((n * 2) + 0, icons, 0x10 + mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                            case 2:
                                effects[effectCount++] = new Entity((n * 2) + 1, icons, mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                        }
                    }
                    if (so2 < 0xf) {
                        int n = so2 / 3;
                        switch (so2 % 3) {
                            case 0:
                                effects[effectCount++] = new Entity((n * 2) + 0, icons, overlayCol * 0x20,
                                        1 + (overlayRow * 0x20) - 0x10);
                                effects[effectCount++] = new Entity((n * 2) + 1, icons, (overlayCol * 0x20) - 0x10,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                            case 1:
                                effects[effectCount++] = new Entity((n * 2) + 0, icons, overlayCol * 0x20,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                            case 2:
                                effects[effectCount++] = new Entity((n * 2) + 1, icons, (overlayCol * 0x20) - 0x10,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                        }
                    }
                } else {
                    // Odd rows store the overlay byte first, the reverse of even rows.
                    so2 = (c == 0) ? 0x13 : stream.read();
                    so1 = (c == mapSize - 2) ? 0x13 : stream.read();

                    if (so2 < 0xf) {
                        int n = so2 / 3;
                        switch (so2 % 3) {
                            case 0:
                                effects[effectCount++] = new Entity((n * 2) + 0, icons, overlayCol * 0x20,
                                        1 + (overlayRow * 0x20) - 0x10);
                                effects[effectCount++] = new Entity((n * 2) + 1, icons, (overlayCol * 0x20) - 0x10,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                            case 1:
                                effects[effectCount++] = new Entity((n * 2) + 0, icons, overlayCol * 0x20,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                            case 2:
                                effects[effectCount++] = new Entity((n * 2) + 1, icons, (overlayCol * 0x20) - 0x10,
                                        1 + (overlayRow * 0x20) - 0x10);
                                break;
                        }
                    }
                    if (so1 < 0xf) {
                        int n = so1 / 3;
                        switch (so1 % 3) {
                            case 0:
                                effects[effectCount++] = new Entity((n * 2) + 0, icons, 0x10 + mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                effects[effectCount++] = new Entity((n * 2) + 1, icons, mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                            case 1:
                                effects[effectCount++] = new Entity((n * 2) + 0, icons, 0x10 + mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                            case 2:
                                effects[effectCount++] = new Entity((n * 2) + 1, icons, mainCol * 0x20,
                                        1 + (mainRow * 0x20) - 0x20);
                                break;
                        }
                    }
                }

                // Cells that became sprites are drawn as empty tiles
                if (so1 < 0xf) {
                    so1 = 0x13;
                }
                if (so2 < 0xf) {
                    so2 = 0x13;
                }
                // Tiles are stored as the value plus 1, so the filler 0x13 becomes 0x14.
                mainLayer.setTile(mainCol, mainRow, so1 + 1);
                overlayLayer.setTile(overlayCol, overlayRow, so2 + 1);
                mainCol++;
                mainRow++;
                overlayCol++;
                overlayRow++;
            }
            pumpFrame();
        }

        // Set level boundaries
        boundLeft = levelBounds[level][0];
        // Indexed by level, so level must stay within the 14 rows of levelBounds.
        boundTop = levelBounds[level][1];
        boundRight = levelBounds[level][2];
        boundBottom = levelBounds[level][3];

        // Read sprite data
        short spriteCount = stream.readShort();
        npcs = new Entity[spriteCount];
        actors2 = new Entity[spriteCount / 2];
        allActors = new Entity[spriteCount];
        boolean saveNeeded = false;

        for (int id = 0; id < spriteCount; id++) {
            // allActors keeps every entity in file order, including those filtered out below, so
            // linkId and saved indices refer to file positions.
            Entity en = new Entity(stream, frames, id);
            allActors[id] = en;
            pumpFrame();

            // Locked entities only exist in hard mode, hidden ones only in normal mode
            if ((hardMode || !en.locked) && (!hardMode || !en.hidden)) {
                // Entities without an image are markers. 0x2a sets the start only in the listed
                // chapter and level pairs, and 0x2c does so when its linkId equals chapter.
                if (en.image == null) {
                    switch (en.spriteType) {
                        case 0x2a:
                            if ((chapter == 0 && level == 0) || (level == 6 && chapter != 7)
                                    || (level == 0xa && chapter == 7)) {
                                // Centers the marker on screen. heroX and heroY are zeroed so the
                                // later check puts the hero at screen center.
                                viewX = -en.x + screenWidth / 2;
                                viewY = -en.y + screenHeight / 2;
                                heroY = 0;
                                heroX = 0;
                                facing = 3;
                            }
                            break;
                        case 0x2c:
                            npcs[npcCount++] = en;
                            if (en.linkId == chapter) {
                                viewX = -en.x + screenWidth / 2;
                                viewY = -en.y + screenHeight / 2;
                                heroY = 0;
                                heroX = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Add to dynamic or NPC array
                    if (en.linkId > -1) {
                        actors2[dynamicCount++] = en;
                    } else {
                        npcs[npcCount++] = en;
                    }
                }

                // Special handling by level and sprite type
                if (level == 0x9 && en.spriteType == 0x22 && specialActor == null) {
                    specialActor = en;
                } else if ((level == 0 && matchesStringAt(en.text, 0xa)) || en.spriteType == 0x2
                        || (level == 0xa && en.spriteType == 0x24) || (level == 0x7 && en.spriteType == 0x12)
                        || (level == 0x1 && en.spriteType == 0x18) || (level == 0x5 && en.spriteType == 0x33)) {
                    focus = en;
                } else if (en.spriteType == 0x7 || matchesStringAt(en.text, 0x69)) {
                    saveNeeded = true;
                    timerRunning = true;
                    timerStart = System.currentTimeMillis();
                } else if (hardMode && level == 0xd && en.spriteType == 0x39) {
                    en.maxX = 0;
                    en.maxY = 0;
                    en.maxWidth = -100;
                    en.rows = -100;
                    en.cols = -200;
                    en.maxHeight = -200;
                } else if (hardMode && !isFlagClear(0x2a) && en.spriteType == 0x17) {
                    // Unless action -19 is already queued, the 0x17 entity becomes solid and
                    // carries -19 as its parameter.
                    boolean barrierRemoved = false;
                    for (int j = 0; j < actionQueueSize; j++) {
                        if (actionQueue[j] == -19) // Check if action -19 is queued
                        {
                            barrierRemoved = true;
                        }
                    }
                    if (barrierRemoved == false) {
                        en.solid = true;
                        en.animated = true;
                        en.text = getString(0xc);
                        en.params = new int[]{-19};
                    }
                }
            }
        }

        // Build dynamic-to-static parent references
        for (int i = 0; i < dynamicCount; i++) {
            Entity dn = actors2[i];
            // linkId indexes allActors, so it must be a valid file position, not a position in
            // npcs or actors2.
            dn.parent = allActors[dn.linkId];
        }

        if (matchesCurrentString(0x71)) {
            frames[0x3a] = loadImage("/sprites", 0x3a, true);
            frames[0x3b] = loadImage("/sprites", 0x3b, true);
            npcs[npcCount++] = new Entity(0x3a, frames, 0x100, 0xc6);
            npcs[npcCount++] = new Entity(0x3b, frames, 0xe6, 0xe8);
        }

        stream.close();

        // Zero in both means no marker placed the hero.
        if (heroX == 0 && heroY == 0) {
            heroX = (screenWidth - heroWidth) / 2;
            heroY = (screenHeight - heroHeight) / 2;
        }

        // Initialize cursor
        cursorActor = new Entity(0x8, 0x15, 0x8, 0x8);
        cursorActor.translate(heroX - viewX, heroY - viewY);

        // Initialize walk allowed flags
        blocked = new boolean[25];
        // Tiles are stored plus one, so index 20 is the stored 0x13 filler: border and sprite
        // cells block movement.
        for (int i = 0; i < 0xc; i++) {
            blocked[i + 1] = true;
        }
        blocked[0x14] = true;

        // Keeps the pause menu's sound label equal to the main menu's.
        pauseMenu[1] = mainMenu[1];

        // Show intro texts once
        if (chapter == 0 && level == 0 && isFlagClear(0x1e)) {
            // Flags 0x1e to 0x21 make each of these intro texts show only once.
            setFlag(0x1e);
            introText = getString(0x104);
            pumpFrame();

            // These calls only fill the string cache during loading, so later lookups skip
            // decoding.
            getString(0x1b);

            // Preload help messages
            for (int i = 0; i < 15; i++) {
                getString(0x125 + i);
                pumpFrame();
            }

            dialogState = 0x85;
        } else if (chapter == 0x5 && level == 6 && isFlagClear(0x1f)) {
            setFlag(0x1f);
            introText = getString(0x105);
            dialogState = 0x85;
        } else if (chapter == 0x7 && level == 0xa && isFlagClear(0x20)) {
            setFlag(0x20);
            introText = getString(0x106);
            dialogState = 0x85;
        } else if (hardMode && level == 0xd && isFlagClear(0x21)) {
            setFlag(0x21);
            introText = getString(0x107);
            dialogState = 0x85;
        } else if (hardMode && level == 6 && isFlagClear(0x22)) {
            currentString = getString(0x6e);
            dialogState = 0x100;
        }

        if (saveNeeded) {
            saveGame();
        }

        // Caches both strings for each carried actor at 0xae + 2*params[0]; param 3 gives 0xb4 and
        // 0xb5.
        for (int i2 = 0; i2 < actorCount; i2++) {
            getString(0xae + (actors[i2].params[0] * 2));
            getString(0xaf + (actors[i2].params[0] * 2));
        }
        loadProgress = 0x73;
        pumpFrame();
        lastFrameTime = System.currentTimeMillis();
    }

    private void loadHeroFrames() throws Exception {
        Image[] images = loadImageSet("/hero");
        // Each direction cycles stand, step, stand, other step, and the last row holds a single
        // frame. This needs 13 images.
        images2 = new Image[][]{{images[0], images[1], images[0], images[2]},
                {images[3], images[4], images[3], images[5]}, {images[6], images[7], images[6], images[8]},
                {images[9], images[10], images[9], images[11]}, {images[12]}};
        // All hero frames are taken to share the first frame's size.
        heroWidth = images2[0][0].getWidth();
        heroHeight = images2[0][0].getHeight();
    }

    /**
     * Compares references, not contents. It is true only when text is the very String cached in
     * labels, which getString returns for an id once loaded.
     */
    private static boolean matchesStringAt(String text, int index) {
        if (labels[index] != null && text == labels[index]) {
            return true;
        }
        return false;
    }

    private boolean matchesCurrentString(int index) {
        if (labels[index] != null && currentString == labels[index]) {
            return true;
        }
        return false;
    }

    private void loadStringTables() {
        try {
            // Load string offsets
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/m/s"));
            // Offsets count from the start of /m/s, because the whole file, offset table included,
            // is later read into stringBytes.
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

    public static String getString(int index) {
        if (labels[index] == null) {
            try {
                // Create stream positioned at string
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(stringBytes));
                // Reads and discards offset bytes to reach the string, then readUTF consumes a
                // two-byte length and modified UTF-8.
                stream.read(new byte[stringOffsets[index]]);
                labels[index] = stream.readUTF();
                stream.close();
            } catch (Exception e) {
                // A failed read caches "S" plus the id, so the lookup is not retried.
                labels[index] = "S" + index;
            }
        }
        return labels[index];
    }

    private static String[] getStringPair(int id) throws Exception {
        // Negative ids map to consecutive string pairs from 118: -1 gives 118 and 119, and -19
        // gives 154 and 155.
        int index = 118 + (-id - 1) * 2;
        return new String[]{getString(index), getString(index + 1)};
    }

    private void openRecordStore() throws Exception {
        recordStore = RecordStore.openRecordStore("shm", true);
        // Record 1 holds sound, 2 the game state, 3 actors, queue and flags, and 4 to 17 one per
        // level (level + 4 for levels 0 to 13). Records added here start as 4 zero bytes.
        if (recordStore.getNumRecords() != 17)
            for (int i = 0; i < 17; i++)
                recordStore.addRecord(new byte[4], 0, 4);
    }

    private void closeRecordStore() throws Exception {
        recordStore.closeRecordStore();
        recordStore = null;
    }

    private void readSaveState() throws Exception {
        if (recordStore == null)
            openRecordStore();
        // Read game state (chapter, level, lastId, difficulty)
        byte[] state = recordStore.getRecord(2);
        // Bytes are signed, so chapter -2 and a negative lastId survive a round trip.
        chapter = state[0];
        level = state[1];
        lastId = state[2];
        hardMode = state[3] == 1;

        byte[] spriteData = recordStore.getRecord(3);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(spriteData));

        // A fresh record of 4 zero bytes yields zero actors, zero queue entries and zero flags, so
        // the positions below are not read.
        actorCount = stream.read();
        inventoryCount = 0;
        actors = new Entity[0x20];
        for (int i = 0; i < actorCount; i++) {
            actors[i] = new Entity(stream.read());
        }

        // Read action queue
        actionQueueSize = stream.readByte();
        actionQueue = new int[20];
        for (int i = 0; i < actionQueueSize; i++) {
            // Read as signed bytes, so negative action ids such as -19 fit.
            actionQueue[i] = stream.readByte();
        }

        // Read special flags
        byte flagCount = stream.readByte();
        doneFlags = new boolean[0x33];
        for (int i = 0; i < flagCount; i++) {
            doneFlags[i] = stream.readBoolean();
        }

        // Positions are present only when at least one flag was saved.
        if (flagCount > 0) {
            viewX = stream.readShort();
            viewY = stream.readShort();
            heroX = stream.readShort();
            heroY = stream.readShort();
            facing = stream.readShort();
        }

        // Setup cursor
        cursorActor = new Entity(0x6, 0x22, 0x4, 0x4);
        cursorActor.translate(heroX - viewX, heroY - viewY);

        stream.close();
        closeRecordStore();
    }

    private void readObjectRecords() throws Exception {
        if (recordStore == null)
            openRecordStore();
        // This must run after loadLevel, because the stored indices point into allActors.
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

        // Once flags 0x12 to 0x15 are all set, every animated NPC gets string 0xc.
        if (level == 0xc && !isFlagClear(0x12) && !isFlagClear(0x13) && !isFlagClear(0x14) && !isFlagClear(0x15)) {
            for (int i = 0; i < npcCount; i++) {
                if (npcs[i].animated)
                    npcs[i].text = getString(0xc);
            }
        }
        if (level == 3 || level == 0xb) {
            for (int i = 0; i < npcCount; i++) {
                if (npcs[i].spriteType == 0x31)
                    npcs[i].text = getString(0xc);
            }
        }
    }

    private void readSoundSetting() throws Exception {
        if (recordStore == null)
            openRecordStore();
        byte[] data = recordStore.getRecord(1);
        // A fresh record of zeros means sound off.
        soundOn = data[0] == 1;
        closeRecordStore();
    }

    private void saveSoundSetting() {
        try {
            if (recordStore == null)
                openRecordStore();
            byte[] data = new byte[1];
            // Replaces the 4-byte record with a single byte. Failures are ignored and leave the
            // stored setting unchanged.
            data[0] = (byte) (soundOn ? 1 : 0);
            recordStore.setRecord(1, data, 0, data.length);
            closeRecordStore();
        } catch (Exception e) {
        }
    }
}
