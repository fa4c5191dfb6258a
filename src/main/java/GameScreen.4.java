import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose render draws a frame chosen by gameMode: splash screens, menu, loading bar,
 * the level with its HUD, and end screens. In the level, hudMode further picks the overlay or
 * puzzle.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public String message = "";
    public boolean paused = false;
    public static GameScreen instance;
    public static int sceneId;
    public GameObject focus;
    public GameObject anchor;
    public int maxMoves;
    public String currentText;
    public String dialogText;
    public static String[] labels;
    public Image[] icons;
    public Image[] frames;
    public Image[] uiImages;
    public Image[] images;
    public GameObject[] actors;
    public int actorCount;
    public int[] actionQueue;
    public int actionQueueSize;
    public GameObject[] inventory;
    public int inventoryCount;
    /**
     * In HUD 8 this counts items from the end of actors.
     */
    public int cameraY;
    public Image[][] heroFrames;
    public boolean busy;
    public int heroWidth;
    public int tick;
    public boolean[] blocked;
    public TileMap mainLayer;
    public TileMap overlayLayer;
    public int timer;
    public int cameraX2;
    public int cameraY2;
    public int cursorX;
    public int boxLeft;
    public int cameraX3;
    public int anchorX;
    public int anchorY;
    public int heroY;
    public int facing;
    public int limitLeft;
    public int limitRight;
    public int limitTop;
    public int limitBottom;
    public GameObject[] allActors;
    public GameObject[] npcs;
    public GameObject[] dynamicActors;
    public GameObject[] effects;
    public GameObject cursorActor;
    public int npcCount;
    public int dynamicCount;
    public int effectCount;
    public static int screenWidth;
    public static int screenHeight;
    public int animFrame;
    public int animTick;
    public String dialogText2;
    private static int[][] animFrames;
    public int cursorCol;
    public int cursorRow;
    public boolean editing;
    private static int[] enteredCode;
    private static final String[] godNames = {"ANUBIS", "THOT", "NOUT", "BES"};
    private static int[][] godAnimations;
    private static Image[] enigmaTiles;
    private static Image dialImage;
    private static int[] assigned;
    /**
     * Button offsets are relative to the dial image, which is drawn at ((screenWidth - 144) / 2,
     * (screenHeight - 141) / 2).
     */
    private static final int[] buttonXs = {64, 44, 64, 84};
    private static final int[] buttonYs = {27, 62, 97, 62};
    private static int[] buttonIds;
    private static final int[] dialTarget = {69, 71, 89, 80, 84};
    private static Image cursorImage;
    /**
     * Cell offsets are relative to the panel, indexed cursorCol + cursorRow * 3.
     */
    private static final int[] cellX = {23, 63, 117, 19, 63, 111};
    private static final int[] cellY = {0, 71, 29, 104, 88, 104};
    public int barLeft;
    public int barRight;
    private static int[] choices;
    private static Image[] backgroundImages;
    private static Image[] iconImages;
    /**
     * One colour per bar of HUD 44, in bar order 0..4.
     */
    private static int[] barColors = {8323327, 32767, 65280, 16776960, 16711680};
    private static boolean[] barFilled;
    private static int selectedColor;
    private static boolean timerRunning;
    private static long alertTime;
    public int hudMode;
    public int dialogProgress;
    public int cursorIndex;
    public int menuIndex;
    public static int gameMode;
    public static int frameDelay;
    public String[] menuItems;
    public static int level;
    public static int previousLevel = -2;
    /**
     * -1 means no level change pending; render in mode 64 loads the level lastId names, then
     * clears it.
     */
    public static int lastId = -1;
    public boolean actionReady;
    public int nearestDistance;
    public GameObject current;
    public String currentString;
    public int offsetX;
    public Image heroSprite;
    public Image background;
    public long saveTime;
    public int keyMask;
    public int dialogIndex;
    private static int boxWidth;
    private static int boxHeight2;
    private static String[] pauseMenu = {"Resume", "Sound : Yes", "Back to menu"};
    private static final String[] yesNoOptions = {"Yes", "No"};
    private static final String[] continueLabels = {"Continue", "Restart"};
    private static final String[] actionVerbs = {"Observe", "Take", "Move", "Open", "Back"};
    private static final String[] useLabels = {"Use"};

    /**
     * Draws one frame and also advances state. It moves the hero and camera, loads pending levels,
     * switches splash screens, and runs the countdown. It is therefore not free of side effects
     * and should be called once per frame.
     */
    private void render() {
        Graphics graphics = ((GameCanvas) this).getGraphics();
        // Screen size is read on every frame, so layout follows the current canvas size.
        screenWidth = ((Displayable) this).getWidth();
        screenHeight = ((Displayable) this).getHeight();
        // The whole frame is drawn holding this instance's lock, so code synchronized on the same
        // instance cannot change state midway through it.
        synchronized (this) {
            try {
                switch (gameMode) {
                    case -1:
                        break;
                    case 0:
                    case 1:
                        // Modes 0 and 1 load image 10 here and then fall to the shared splash code
                        // after the switch. Mode -1 reaches it directly and loads image 11.
                        if (background == null) {
                            background = loadImage("/misc", 10, false);
                            saveTime = System.currentTimeMillis();
                        }
                        break;
                    case 2:
                        {
                            // Menu resources are loaded the first time the menu is drawn, when
                            // heroSprite is still null.
                            if (heroSprite == null) {
                                loadResources();
                            }
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(heroSprite, (screenWidth - heroSprite.getWidth()) / 2, 0, 0);
                            GameScreen self;
                            Graphics panelGraphics;
                            String[] menuStrings;
                            int lineY;
                            // frameDelay picks which menu page is shown. 4, 16 and 32 add a menu
                            // under their text; 1 and 8 are text only.
                            switch (frameDelay) {
                                case 1:
                                    {
                                        // offsetX is 0 for the first text only and restored for
                                        // the second.
                                        int savedOffset = offsetX;
                                        offsetX = 0;
                                        int textHeight = drawWrappedText(graphics, getString(286), screenHeight / 4, 0);
                                        offsetX = savedOffset;
                                        drawWrappedText(graphics, getString(287), screenHeight / 4 + textHeight + 5, 0);
                                        break;
                                    }
                                case 4:
                                    {
                                        int textHeight = drawWrappedText(graphics, getString(290), screenHeight / 3, 0);
                                        self = this;
                                        panelGraphics = graphics;
                                        menuStrings = continueLabels;
                                        lineY = screenHeight / 3 + textHeight + 5;
                                        self.drawMenu(panelGraphics, menuStrings, lineY, 1);
                                        break;
                                    }
                                case 8:
                                    {
                                        int savedOffset = offsetX;
                                        offsetX = 0;
                                        int textHeight = drawWrappedText(graphics, getString(288), screenHeight / 4, 0);
                                        offsetX = savedOffset;
                                        drawWrappedText(graphics, getString(289), screenHeight / 4 + textHeight + 5, 0);
                                        break;
                                    }
                                case 16:
                                    {
                                        int textHeight = drawWrappedText(graphics, getString(291), screenHeight / 3, 0);
                                        self = this;
                                        panelGraphics = graphics;
                                        menuStrings = menuItems;
                                        lineY = screenHeight / 3 + textHeight + 5;
                                        self.drawMenu(panelGraphics, menuStrings, lineY, 1);
                                        break;
                                    }
                                case 32:
                                    {
                                        int textHeight = drawWrappedText(graphics, getString(285), screenHeight / 3, 0);
                                        self = this;
                                        panelGraphics = graphics;
                                        menuStrings = yesNoOptions;
                                        lineY = screenHeight / 3 + textHeight + 5;
                                        self.drawMenu(panelGraphics, menuStrings, lineY, 1);
                                        break;
                                    }
                                default:
                                    self = this;
                                    panelGraphics = graphics;
                                    menuStrings = menuItems;
                                    lineY = screenHeight / 3;
                                    self.drawMenu(panelGraphics, menuStrings, lineY, 1);
                                    break;
                            }
                            // Page 32 hides the left soft key image.
                            if (frameDelay != 32) {
                                graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                            }
                            graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                            // Returning here keeps the menu from reaching the splash code after
                            // the switch.
                            return;
                        }
                    case 32:
                        {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            // The bar spans 80 % of the width at 80 % of the height. The fill is
                            // sceneId out of 115, capped at 115. At width 176 the bar is 140 px,
                            // and sceneId 46 fills 140 * 46 / 115 = 56 px.
                            int barX = screenWidth / 10;
                            int barY = screenHeight * 8 / 10;
                            int barWidth = screenWidth * 8 / 10;
                            int offset = 0;
                            graphics.setColor(16777215);
                            graphics.fillRect(barX - 2, barY - 2, barWidth + 3, 14);
                            graphics.setColor(7718825);
                            graphics.fillRect(barX, barY, barWidth * Math.min(sceneId, 115) / 115, 11);
                            graphics.setColor(16776960);
                            graphics.drawRect(barX - 2, barY - 2, barWidth + 3, 14);
                            // The bar caption needs labels, so it is left out until they exist.
                            if (labels != null) {
                                drawText(graphics, getString(16), (screenWidth - barWidth) / 2 + 4, barY + 2);
                            }
                            return;
                        }
                    case 64:
                        {
                            if (lastId > -1) {
                                // A pending level change (lastId > -1) spends its first frame only
                                // drawing the loading image, and returns so that it shows before
                                // the slow load. The load happens from the next frame on.
                                if (dialogIndex++ == 0) {
                                    graphics.drawImage(this.uiImages[35], (screenWidth - this.uiImages[35].getWidth()) / 2,
                                            (screenHeight - this.uiImages[35].getHeight()) / 2, 0);
                                    return;
                                }
                                // previousLevel keeps the level being left before level takes the
                                // new id.
                                previousLevel = level;
                                level = lastId;
                                // HUD modes 256 and 133 survive a level change; any other is reset
                                // to the plain walking HUD.
                                if (hudMode != 256 && hudMode != 133) {
                                    hudMode = 0;
                                }
                                actionReady = false;
                                current = null;
                                // The comparison is by reference: labels are kept only when
                                // currentString is the very object getString(113) returns.
                                if (currentString != getString(113)) {
                                    labels = new String[308];
                                }
                                icons = new Image[24];
                                frames = new Image[120];
                                // Every reference to the old level's maps, tile images and actors
                                // is dropped before System.gc(). The old level's images can then
                                // be reclaimed before loadLevel allocates the new ones.
                                overlayLayer = null;
                                this.mainLayer = null;
                                TileMap.tileImages = null;
                                npcs = null;
                                allActors = null;
                                dynamicActors = null;
                                effects = null;
                                System.gc();
                                loadLevel();
                                readObjectRecords();
                                // Clearing lastId makes the load run once. Clearing keyMask keeps
                                // a key held during the load from moving the hero on the first new
                                // frame.
                                lastId = -1;
                                keyMask = 0;
                            }
                            // Brings the translation back to zero, so that the camera offset
                            // applied below is absolute and not added to one left over.
                            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                            // Without a held direction key, or with any HUD open, animFrame goes
                            // to -1. The walk cycle then restarts, and the drawn frame this pass
                            // is the standing one.
                            if ((keyMask & 0x66) == 0 || hudMode != 0) {
                                animFrame = -1;
                            }
                            if (hudMode == 0) {
                                int prevCursorX = this.cursorX;
                                int prevBoxLeft = this.boxLeft;
                                int prevOffsetX = this.cameraX2;
                                int prevOffsetY = this.cameraY2;
                                GameScreen self;
                                int boxNext;
                                // The four bits are the values of GameCanvas LEFT_PRESSED (4),
                                // RIGHT_PRESSED (0x20), UP_PRESSED (2) and DOWN_PRESSED (0x40);
                                // 0x66 above is their union. Every key changes both axes by 3 px,
                                // so motion is diagonal: left goes up-left, right goes down-right,
                                // up goes up-right and down goes down-left. Only the first set
                                // bit, in this order, is handled.
                                if ((keyMask & 4) != 0) {
                                    this.facing = 3;
                                    // The hero sprite itself moves while it is right of the screen
                                    // centre, or when the camera already sits at limitLeft.
                                    // Otherwise the camera scrolls and the hero keeps its screen
                                    // x.
                                    if (this.cursorX > screenWidth / 2 || this.cameraX2 >= -limitLeft) {
                                        this.cursorX -= 3;
                                    } else {
                                        this.cameraX2 += 3;
                                    }
                                    // Vertically the hero moves while below the screen centre.
                                    // Past that point the camera scrolls until cameraY2 reaches
                                    // -limitTop, and then the hero moves again.
                                    if (this.boxLeft > screenHeight / 2) {
                                        self = this;
                                        boxNext = self.boxLeft - 3;
                                        self.boxLeft = boxNext;
                                    } else if (this.cameraY2 < -limitTop) {
                                        this.cameraY2 += 3;
                                    } else {
                                        self = this;
                                        boxNext = self.boxLeft - 3;
                                        self.boxLeft = boxNext;
                                    }
                                } else if ((keyMask & 0x20) != 0) {
                                    this.facing = 2;
                                    if (this.cursorX < screenWidth / 2 || this.cameraX2 <= -limitRight + screenWidth) {
                                        this.cursorX += 3;
                                    } else {
                                        this.cameraX2 -= 3;
                                    }
                                    // Moving down, the camera scrolls only once the hero is at or
                                    // below the centre and the camera has not reached -limitBottom
                                    // + screenHeight.
                                    if (this.boxLeft >= screenHeight / 2) {
                                        if (this.cameraY2 > -limitBottom + screenHeight) {
                                            this.cameraY2 -= 3;
                                        } else {
                                            self = this;
                                            boxNext = self.boxLeft + 3;
                                            self.boxLeft = boxNext;
                                        }
                                    } else {
                                        self = this;
                                        boxNext = self.boxLeft + 3;
                                        self.boxLeft = boxNext;
                                    }
                                } else if ((keyMask & 2) != 0) {
                                    this.facing = 1;
                                    if (this.cursorX < screenWidth / 2 || this.cameraX2 <= -limitRight + screenWidth) {
                                        this.cursorX += 3;
                                    } else {
                                        this.cameraX2 -= 3;
                                    }
                                    if (this.boxLeft > screenHeight / 2) {
                                        self = this;
                                        boxNext = self.boxLeft - 3;
                                        self.boxLeft = boxNext;
                                    } else if (this.cameraY2 < -limitTop) {
                                        this.cameraY2 += 3;
                                    } else {
                                        self = this;
                                        boxNext = self.boxLeft - 3;
                                        self.boxLeft = boxNext;
                                    }
                                } else if ((keyMask & 0x40) != 0) {
                                    this.facing = 0;
                                    if (this.cursorX > screenWidth / 2 || this.cameraX2 >= -limitLeft) {
                                        this.cursorX -= 3;
                                    } else {
                                        this.cameraX2 += 3;
                                    }
                                    if (this.boxLeft >= screenHeight / 2 && this.cameraY2 > -limitBottom + screenHeight) {
                                        this.cameraY2 -= 3;
                                    } else {
                                        self = this;
                                        boxNext = self.boxLeft + 3;
                                        self.boxLeft = boxNext;
                                    }
                                }
                                // cursorActor follows the hero in world coordinates, so it moves
                                // by the change in (screen position - camera offset). Say cursorX
                                // goes 90 to 87 while cameraX2 stays put: it moves -3. Say instead
                                // cursorX stays put while cameraX2 goes 0 to 3: it also moves -3.
                                cursorActor.translate(this.cursorX - this.cameraX2 - (prevCursorX - prevOffsetX), this.boxLeft - this.cameraY2 - (prevBoxLeft - prevOffsetY));
                                // These are world coordinates, meaning screen position minus
                                // camera offset, of a point 8 px right of and 32 px below the
                                // hero's drawn corner. The tile test below is made from this
                                // point.
                                cameraX3 = this.cursorX + 8 - this.cameraX2;
                                anchorX = this.boxLeft + 32 - this.cameraY2;
                                GameScreen self1;
                                int heroNextY;
                                GameScreen self2;
                                int anchorNext;
                                // The probe point (anchorY, heroY) is 3 px ahead of the reference
                                // point, in the same diagonal its key moves. Facing 0 steps
                                // x-3,y+3, facing 1 steps x+3,y-3, facing 2 steps +3,+3 and facing
                                // 3 steps -3,-3. It is worked out even when no key is held, from
                                // the last facing.
                                switch (this.facing) {
                                    case 0:
                                        self2 = this;
                                        anchorNext = cameraX3 - 3;
                                        self2.anchorY = anchorNext;
                                        self1 = this;
                                        heroNextY = anchorX + 3;
                                        self1.heroY = heroNextY;
                                        break;
                                    case 1:
                                        anchorY = cameraX3 + 3;
                                        self1 = this;
                                        heroNextY = anchorX - 3;
                                        self1.heroY = heroNextY;
                                        break;
                                    case 2:
                                        self2 = this;
                                        anchorNext = cameraX3 + 3;
                                        self2.anchorY = anchorNext;
                                        self1 = this;
                                        heroNextY = anchorX + 3;
                                        self1.heroY = heroNextY;
                                        break;
                                    case 3:
                                        anchorY = cameraX3 - 3;
                                        self1 = this;
                                        heroNextY = anchorX - 3;
                                        self1.heroY = heroNextY;
                                        break;
                                    default:
                                        break;
                                }
                                int tileCol;
                                int tileRow;
                                int tileId;
                                // rotate the offset inside the tile by 45 degrees (46341 = 65536 * sqrt(2) / 2)
                                // to decide whether the point lies in the main or the staggered layer
                                int tileOffX = (anchorY & 0x1f) - 16;
                                // For non-negative coordinates both offsets lie in -16..15 around
                                // the centre of a 32 px tile. The products then stay near 1.5
                                // million at most, far from int overflow.
                                int tileOffY = (heroY & 0x1f) - 16;
                                int rotatedX = tileOffX * 46341 - tileOffY * 46341;
                                int rotatedY = tileOffY * 46341 + tileOffX * 46341;
                                TileMap layer;
                                // The two bounds together mean |dx - dy| < 16 and |dx + dy| < 16,
                                // which is |dx| + |dy| < 16: a diamond whose corners touch the
                                // middle of each tile edge. 741455 is just under 16 * 46341.
                                // Inside the diamond the point is on the main layer's tile;
                                // outside it, it is on the staggered layer's tile. Offset (10, 4)
                                // gives 6 * 46341 = 278046 and 14 * 46341 = 648774, both under the
                                // bound, so main layer. Offset (12, 8) gives a sum of 20 * 46341 =
                                // 926820, so overlay layer.
                                if (rotatedX > -741455 && rotatedX < 741455 && rotatedY > -741455 && rotatedY < 741455) {
                                    tileCol = anchorY / 32;
                                    tileRow = heroY / 32;
                                    layer = this.mainLayer;
                                } else {
                                    // x and y are shifted by 16 before dividing, so the staggered
                                    // grid is offset half a tile from the main grid. The probe is
                                    // then looked up in that layer's own cell.
                                    tileCol = (anchorY + 16) / 32;
                                    tileRow = (heroY - 16) / 32;
                                    layer = overlayLayer;
                                }
                                tileId = layer.getTile(tileCol, tileRow);
                                // A blocked tile, or any NPC overlapping cursorActor after the
                                // step, undoes the whole step. cursorX, boxLeft, cameraX2,
                                // cameraY2 and cursorActor must be restored together. Restoring
                                // only some of them would leave the drawn hero out of step with
                                // cursorActor, which the overlap tests use. actionReady is cleared
                                // only when the step is allowed.
                                if (!blocked[tileId]) {
                                    actionReady = false;
                                    for (int i = 0; i < npcCount; i++) {
                                        GameObject npc;
                                        if ((npc = npcs[i]).overlaps(cursorActor)) {
                                            // This is the exact inverse of the translate made
                                            // after the key handling, so cursorActor ends where it
                                            // was at the start of the frame.
                                            cursorActor.translate(prevCursorX - prevOffsetX - (this.cursorX - this.cameraX2), prevBoxLeft - prevOffsetY - (this.boxLeft - this.cameraY2));
                                            this.cursorX = prevCursorX;
                                            this.boxLeft = prevBoxLeft;
                                            this.cameraX2 = prevOffsetX;
                                            this.cameraY2 = prevOffsetY;
                                            break;
                                        }
                                    }
                                } else {
                                    cursorActor.translate(prevCursorX - prevOffsetX - (this.cursorX - this.cameraX2), prevBoxLeft - prevOffsetY - (this.boxLeft - this.cameraY2));
                                    this.cursorX = prevCursorX;
                                    this.boxLeft = prevBoxLeft;
                                    this.cameraX2 = prevOffsetX;
                                    this.cameraY2 = prevOffsetY;
                                }
                            }
                            // World objects are drawn in camera space from here on. The
                            // translation is undone before the HUD, so HUD coordinates are screen
                            // coordinates.
                            graphics.translate(this.cameraX2, this.cameraY2);
                            this.mainLayer.render(graphics);
                            overlayLayer.render(graphics);
                            for (int i = 0; i < effectCount; i++) {
                                effects[i].draw(graphics);
                            }
                            // Reset each frame before the checkInteraction passes, so no value
                            // from an earlier frame carries over into them.
                            nearestDistance = Integer.MAX_VALUE;
                            // checkInteraction runs for every NPC and dynamic actor, on screen or
                            // not; only the drawing is limited to visible ones. Active ones are
                            // drawn a second time after the hero, so they appear over it.
                            for (int i = 0; i < npcCount; i++) {
                                GameObject actor = npcs[i];
                                if (isOnScreen(actor)) {
                                    actor.draw(graphics);
                                }
                                checkInteraction(actor);
                            }
                            for (int i = 0; i < dynamicCount; i++) {
                                GameObject actor = dynamicActors[i];
                                // Dynamic actors are tested by their parent's visibility and
                                // active flag, never their own.
                                if (isOnScreen(actor.parent)) {
                                    actor.draw(graphics);
                                }
                                checkInteraction(actor);
                            }
                            Graphics heroGraphics;
                            Image heroImage;
                            int heroX;
                            int heroOffset;
                            // While busy, the hero is drawn with heroFrames[4][0], 3 px left of
                            // its normal position, whatever the facing.
                            if (busy) {
                                heroGraphics = graphics;
                                heroImage = heroFrames[4][0];
                                heroX = this.cursorX - this.cameraX2;
                                heroOffset = 3;
                            } else {
                                heroGraphics = graphics;
                                // Walking frames advance every 4 calls. With animFrame -1 the
                                // index is ((-1 >> 2) + 1) % 4 = 0. animFrame 0..3 gives 1, 4..7
                                // gives 2, 8..11 gives 3, and 12..15 wraps to 0.
                                heroImage = heroFrames[this.facing][((animFrame >> 2) + 1) % 4];
                                heroX = this.cursorX;
                                heroOffset = this.cameraX2;
                            }
                            heroGraphics.drawImage(heroImage, heroX - heroOffset, this.boxLeft - this.cameraY2, 0);
                            for (int i = 0; i < npcCount; i++) {
                                GameObject npc;
                                if ((npc = npcs[i]).active) {
                                    npc.draw(graphics);
                                }
                            }
                            for (int i = 0; i < dynamicCount; i++) {
                                GameObject dyn;
                                if ((dyn = dynamicActors[i]).parent.active) {
                                    dyn.draw(graphics);
                                }
                            }
                            if (actionReady) {
                                Graphics markGraphics;
                                Image markImage;
                                int markX;
                                int markY;
                                int markOffset;
                                // The mark is centred on the current object, 9 px left of its
                                // middle. For spriteType 44 it uses uiImages[28] 28 px above the
                                // top, except on level 10 with reversed set and on level 9 at
                                // frame 6. Those cases get uiImages[5] 25 px above.
                                if (current.spriteType == 44 && (level != 10 || !current.reversed) && (level != 9 || current.frame != 6)) {
                                    markGraphics = graphics;
                                    markImage = this.uiImages[28];
                                    markX = current.x + current.width / 2 - 9;
                                    markY = current.y;
                                    markOffset = 28;
                                } else {
                                    markGraphics = graphics;
                                    markImage = this.uiImages[5];
                                    markX = current.x + current.width / 2 - 9;
                                    markY = current.y;
                                    markOffset = 25;
                                }
                                markGraphics.drawImage(markImage, markX, markY - markOffset, 0);
                            }
                            animFrame++;
                            animTick++;
                            // Must mirror the translate before the layers; the HUD and the
                            // countdown assume an untranslated origin.
                            graphics.translate(-this.cameraX2, -this.cameraY2);
                            switch (hudMode) {
                                case 0:
                                    graphics.drawImage(this.uiImages[15], 0, screenHeight - 13, 0);
                                    graphics.drawImage(this.uiImages[8], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                    graphics.drawImage(this.uiImages[10], screenWidth - 19, screenHeight - 13, 0);
                                    // Only on the frame where animTick equals 1 is the level's
                                    // intro text (string 160 + level) put up in HUD 512.
                                    if (animTick == 1) {
                                        currentString = getString(160 + level);
                                        offsetX = 0;
                                        hudMode = 512;
                                    }
                                    // Inventory items are stacked down the right edge, one 16 px
                                    // cell each, from the top.
                                    if (this.inventoryCount > 0) {
                                        for (int i = 0; i < this.inventoryCount; i++) {
                                            graphics.setColor(0);
                                            graphics.fillRect(screenWidth - 17, 16 * i, 16, 16);
                                            graphics.setColor(16776960);
                                            graphics.drawRect(screenWidth - 17, 16 * i, 16, 16);
                                            graphics.drawImage(getInvImage(inventory[i].frames[0]), screenWidth - 1 - 15, 1 + i * 16, 0);
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        GameScreen self;
                                        int verbCount;
                                        // The Use list has one entry, which sits below the
                                        // inventory column. menuIndex is set to 0 for the Use call
                                        // when Use is the selection (menuIndex == 5), and to -1
                                        // otherwise, then restored. Only one of the two lists is
                                        // then shown as selected.
                                        if (menuIndex == actionVerbs.length) {
                                            drawMenu(graphics, actionVerbs, 0, 0);
                                            menuIndex = 0;
                                            drawMenu(graphics, useLabels, 1 + this.inventoryCount * 17, 8);
                                            self = this;
                                            verbCount = actionVerbs.length;
                                            self.menuIndex = verbCount;
                                        } else {
                                            drawMenu(graphics, actionVerbs, 0, 0);
                                            if (this.inventoryCount > 0) {
                                                int savedIndex = menuIndex;
                                                menuIndex = -1;
                                                drawMenu(graphics, useLabels, 1 + this.inventoryCount * 17, 8);
                                                self = this;
                                                verbCount = savedIndex;
                                                self.menuIndex = verbCount;
                                            }
                                        }
                                        if (this.inventoryCount > 0) {
                                            for (int i = 0; i < this.inventoryCount; i++) {
                                                graphics.setColor(0);
                                                graphics.fillRect(screenWidth - 17, 16 * i, 16, 16);
                                                graphics.setColor(16776960);
                                                graphics.drawRect(screenWidth - 17, 16 * i, 16, 16);
                                                graphics.drawImage(getInvImage(inventory[i].frames[0]), screenWidth - 1 - 15, 1 + i * 16, 0);
                                            }
                                        }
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
                                        // Item x is startX + (index + dialogProgress - half) * 15.
                                        // With 5 items, half is 2 and dialogProgress 0 puts item 2
                                        // at startX; dialogProgress 1 shifts everything 15 px
                                        // right and centres item 1.
                                        int startX = (screenWidth - 15) / 2;
                                        int half = actorCount / 2;
                                        for (int index = 0; index < actorCount; index++) {
                                            int itemX;
                                            // Only items lying fully between x 0 and screenWidth -
                                            // 15 are drawn.
                                            if ((itemX = startX + (index + dialogProgress - half) * 15) > 0 && itemX < screenWidth - 15) {
                                                graphics.drawImage(getInvImage(actors[index].frames[0]), itemX, 1, 0);
                                                if (actors[index].visible) {
                                                    graphics.drawImage(this.uiImages[19], itemX + 5, 8, 0);
                                                }
                                                // The item within 8 px of startX is the centred one:
                                                // its two text entries are shown and cursorIndex
                                                // records it.
                                                if (itemX > startX - 8 && itemX < startX + 8) {
                                                    int textHeight = drawWrappedText(graphics, getString(174 + actors[index].frames[0] * 2), 17, 0);
                                                    drawWrappedText(graphics, getString(175 + actors[index].frames[0] * 2), 17 + textHeight, 0);
                                                    cursorIndex = index;
                                                }
                                            }
                                        }
                                        graphics.setColor(14794672);
                                        graphics.drawRect(0, 0, screenWidth - 1, 16);
                                        // With no items a grey box holding string 283 is shown in
                                        // place of the selection frame.
                                        if (actorCount == 0) {
                                            graphics.setColor(8355711);
                                            graphics.fillRect((screenWidth - 28) / 2, 4, 28, 9);
                                            drawCenteredText(graphics, getString(283), 5);
                                        } else {
                                            graphics.setColor(14540032);
                                            graphics.drawRect(startX - 1, 0, 16, 16);
                                        }
                                        // dialogProgress runs from -actorCount / 2 (plus 1 when
                                        // the count is even) up to actorCount / 2. For 4 items
                                        // that is -1..2, which centres items 3..0. Each arrow
                                        // shows while the range allows a further step that way.
                                        if (dialogProgress < actorCount / 2) {
                                            // The clip shows only a 7 x 8 part of uiImages[0] for
                                            // each arrow.
                                            graphics.setClip(5, 4, 7, 8);
                                            graphics.drawImage(this.uiImages[0], -2, 4, 0);
                                        }
                                        if (dialogProgress > -actorCount / 2 + ((actorCount & 1) == 0 ? 1 : 0)) {
                                            graphics.setClip(screenWidth - 15, 4, 7, 8);
                                            graphics.drawImage(this.uiImages[0], screenWidth - 15, 4, 0);
                                        }
                                        // The clip is reset here, else every later draw in this
                                        // frame would be cut to the last arrow's rectangle.
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        break;
                                    }
                                case 4:
                                    {
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        String[] parts;
                                        // Pages come from actionQueue. The arrows show when a page
                                        // exists before or after dialogProgress, which stays in
                                        // 0..actionQueueSize - 1.
                                        String title = (parts = getStringPair(actionQueue[dialogProgress]))[0];
                                        String body = parts[1];
                                        // hudMode and offsetX are switched for the title call only
                                        // and put back before anything else in this frame reads
                                        // them.
                                        hudMode = 0;
                                        int savedOffset = offsetX;
                                        offsetX = 0;
                                        drawWrappedText(graphics, title, 0, 1);
                                        offsetX = savedOffset;
                                        hudMode = 4;
                                        if (dialogProgress > 0) {
                                            graphics.drawImage(this.uiImages[25], 3, 5, 0);
                                        }
                                        if (dialogProgress < actionQueueSize - 1) {
                                            graphics.drawImage(this.uiImages[24], screenWidth - 3 - 7, 5, 0);
                                        }
                                        int boxX = (screenWidth - boxWidth) / 2;
                                        int boxY = (screenHeight - boxHeight2) / 2;
                                        graphics.setColor(16777215);
                                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight2);
                                        graphics.setColor(0);
                                        graphics.drawRect(boxX, boxY, boxWidth, boxHeight2);
                                        drawWrappedText(graphics, body, (screenHeight - boxHeight2) / 2, 4);
                                        break;
                                    }
                                case 8:
                                    {
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        // cameraY counts from the end of actors, so 0 shows the
                                        // last item.
                                        int itemIndex = actorCount - 1 - cameraY;
                                        int itemId = actors[itemIndex].frames[0];
                                        int descHeight;
                                        // The description (odd entry) is drawn upward from the
                                        // bottom bar, and the name (even entry) directly above it.
                                        // Their summed height then places the icon and its two
                                        // frames above both.
                                        int textHeight = (descHeight = drawWrappedText(graphics, getString(175 + itemId * 2), screenHeight - 1 - 13, 32))
                                                + drawWrappedText(graphics, getString(174 + itemId * 2), screenHeight - 1 - 13 - descHeight, 32);
                                        graphics.drawImage(getInvImage(itemId), (screenWidth - 15) / 2, screenHeight - 13 - 15 - textHeight - 2, 0);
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
                                            // Each step moves by moveX / maxMoves and moveY /
                                            // maxMoves, truncated. moveX 50 with maxMoves 8 goes 6
                                            // a step, 48 in all. While it overlaps cursorActor the
                                            // hero is pushed 2 px down-right together with
                                            // cursorActor.
                                            anchor.translate(anchor.moveX / maxMoves, anchor.moveY / maxMoves);
                                            if (anchor.overlaps(cursorActor)) {
                                                this.cursorX += 2;
                                                this.boxLeft += 2;
                                                cursorActor.translate(2, 2);
                                            }
                                            break;
                                        }
                                        // Once all maxMoves steps are done, event 48 switches to
                                        // message 305 in HUD 256. Without it the result text stays
                                        // up.
                                        if (checkEvent(48)) {
                                            handleEvent(48);
                                            currentString = getString(305);
                                            hudMode = 256;
                                            break;
                                        }
                                        drawWrappedText(graphics, currentText != null ? currentText : getString(267), screenHeight - 1 - 13, 32);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        break;
                                    }
                                case 36:
                                    {
                                        drawOverlay(graphics);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        // Label and grid x scale with a 176 px reference width: at
                                        // 176 they are 24 and 80, at 128 they are 17 and 58. Rows
                                        // are 22 px apart from top + 22.
                                        int top = (screenHeight - 132) / 2;
                                        drawPanel(graphics, (screenHeight - 110) / 2, 110);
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
                                                drawText(graphics, String.valueOf(animFrames[row][col]), gridX + 4 + col * 16,
                                                        (row + 1) * 22 + 4 + top);
                                            }
                                        }
                                        // While editing, a marker is drawn above the cell;
                                        // otherwise the cell gets a double outline.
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
                                        drawOverlay(graphics);
                                        if (screenHeight >= 128) {
                                            drawWrappedText(graphics, getString(279), 0, 0);
                                        }
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int slotWidth = screenWidth / 4;
                                        // Screens under 128 px drop the title text and put the
                                        // slots at y 19 so the panel still fits.
                                        int slotY = screenHeight >= 128 ? screenHeight * 2 / 5 : 19;
                                        drawPanel(graphics, slotY - 19, 72);
                                        for (int god = 0; god < 4; god++) {
                                            // Each god owns a quarter of the width. Its name is
                                            // centred at 3 px per character, half of a 6 px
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
                                            // -1 marks an empty slot; any other code n shows item
                                            // icon 8 + n.
                                            if ((code = enteredCode[god]) != -1) {
                                                graphics.drawImage(getInvImage(8 + code), slotX, slotY, 0);
                                            }
                                        }
                                        int centerX = screenWidth / 2 - 8;
                                        slotY += 25;
                                        graphics.drawImage(this.uiImages[33], centerX - 9, slotY + 4, 0);
                                        graphics.setColor(12502594);
                                        graphics.drawRect(centerX - 1, slotY - 1, 16, 16);
                                        // menuIndex is the candidate shown between the two arrows.
                                        // The text below is the odd, description, entry of item 8
                                        // + menuIndex.
                                        graphics.drawImage(getInvImage(8 + menuIndex), centerX, slotY, 0);
                                        graphics.drawImage(this.uiImages[34], centerX + 16, slotY + 4, 0);
                                        drawWrappedText(graphics, getString(174 + (8 + menuIndex) * 2 + 1), screenHeight - 13 - 1, 32);
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 38:
                                    {
                                        // The first frame of this puzzle loads 16 tiles and sets a
                                        // solved 4 x 4 layout with cell [3][3] empty (-1). The
                                        // cursor starts on that empty cell.
                                        if (enigmaTiles == null) {
                                            enigmaTiles = new Image[16];
                                            for (int tile = 0; tile < 16; tile++) {
                                                enigmaTiles[tile] = loadImage("/e4", tile, false);
                                            }
                                            System.out.println("ENIGMA 222222222");
                                            for (int row = 0; row < 4; row++) {
                                                for (int col = 0; col < 4; col++) {
                                                    godAnimations[row][col] = col + row * 4;
                                                }
                                            }
                                            godAnimations[3][3] = -1;
                                            cursorRow = 3;
                                            cursorCol = 3;
                                        }
                                        drawOverlay(graphics);
                                        drawWrappedText(graphics, getString(282), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        int gridX = (screenWidth - 88) / 2;
                                        int gridY = (screenHeight - 104) / 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(gridX, gridY, 88, 104);
                                        for (int col = 0; col < 4; col++) {
                                            for (int row = 0; row < 4; row++) {
                                                // Drawing treats the first index as the column, 22
                                                // px wide, and the second as the row, 26 px tall.
                                                // The empty [3][3] cell is bottom-right either way.
                                                if (godAnimations[col][row] > -1) {
                                                    graphics.drawImage(enigmaTiles[godAnimations[col][row]], gridX + col * 22, gridY + row * 26, 0);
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
                                        drawOverlay(graphics);
                                        drawWrappedText(graphics, getString(281), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int dialX = (screenWidth - 144) / 2;
                                        int dialY = (screenHeight - 141) / 2;
                                        graphics.drawImage(dialImage, dialX, dialY, 0);
                                        for (int button = 0; button < 4; button++) {
                                            graphics.setColor(cursorCol == button ? 16776960 : 5263440);
                                            graphics.drawRect(dialX + buttonXs[button], dialY + buttonYs[button], 16, 16);
                                            // cursorRow counts the steps chosen so far.
                                            // assigned[step] names the button picked at each step,
                                            // and that button shows step + 1.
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
                                        drawOverlay(graphics);
                                        drawWrappedText(graphics, getString(277), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int rowY = screenHeight * 3 / 7;
                                        // Five 20 px slots make a 100 px row, centred by
                                        // (screenWidth - 100) / 2.
                                        int startX = (screenWidth - 100) / 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(0, rowY - 8, screenWidth, 30);
                                        for (int slot = 0; slot < 5; slot++) {
                                            graphics.setColor(16777215);
                                            graphics.fillRect(startX + slot * 20, rowY, 12, 14);
                                            graphics.setColor(7811377);
                                            graphics.drawRect(startX + slot * 20, rowY, 12, 14);
                                            // Each buttonIds entry is drawn as a single character.
                                            drawText(graphics, String.valueOf((char) buttonIds[slot]), startX + 4 + slot * 20, rowY + 4);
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
                                        if (cursorImage == null) {
                                            cursorImage = loadImage("/e5", 1, false);
                                        }
                                        drawOverlay(graphics);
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
                                        // Bars rise from panelY + 102, 15 px per unit. barLeft 3
                                        // fills 45 px, from panelY + 57.
                                        graphics.fillRect(panelX, panelY + 102 - 15 * barLeft, 77, 15 * barLeft);
                                        graphics.fillRect(panelX + 75, panelY + 102 - 15 * barRight, 77, 15 * barRight);
                                        graphics.drawImage(cursorImage, panelX, panelY, 0);
                                        // Six cells, 3 across and 2 down; cursorCol must stay 0..2
                                        // and cursorRow 0..1 to index cellX and cellY.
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
                                        if (backgroundImages == null) {
                                            backgroundImages = new Image[4];
                                            for (int part = 0; part < 4; part++) {
                                                backgroundImages[part] = loadImage("/misc", part, false);
                                            }
                                        }
                                        drawOverlay(graphics);
                                        drawWrappedText(graphics, getString(274), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int centerY = screenHeight / 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(0, screenHeight / 2 - 24 - 16, screenWidth, 80);
                                        for (int lever = 0; lever < 3; lever++) {
                                            int leverX = screenWidth / 4 * (lever + 1);
                                            graphics.drawImage(backgroundImages[0], leverX - 6, centerY - 24, 0);
                                            if (cursorCol == lever) {
                                                graphics.setColor(16776960);
                                                graphics.drawRect(leverX - 6, centerY - 24, 12, 48);
                                            }
                                            Graphics leverGraphics;
                                            Image leverImage;
                                            int partX;
                                            int partY;
                                            // Choices 0, 1 and 2 each draw a different part at a
                                            // different height. Any other value draws only the
                                            // base.
                                            switch (choices[lever]) {
                                                case 0:
                                                    leverGraphics = graphics;
                                                    leverImage = backgroundImages[1];
                                                    partX = leverX;
                                                    partY = centerY - 30;
                                                    break;
                                                case 1:
                                                    leverGraphics = graphics;
                                                    leverImage = backgroundImages[2];
                                                    partX = leverX;
                                                    partY = centerY - 4;
                                                    break;
                                                case 2:
                                                    leverGraphics = graphics;
                                                    leverImage = backgroundImages[3];
                                                    partX = leverX;
                                                    partY = centerY;
                                                    break;
                                                default:
                                                    continue;
                                            }
                                            leverGraphics.drawImage(leverImage, partX, partY, 0);
                                        }
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 44:
                                    {
                                        if (iconImages == null) {
                                            iconImages = new Image[2];
                                            iconImages[0] = loadImage("/misc", 4, false);
                                            iconImages[1] = loadImage("/misc", 5, false);
                                        }
                                        drawOverlay(graphics);
                                        // String 272 shows while selectedColor is -1, string 273
                                        // once a choice exists.
                                        drawWrappedText(graphics, getString(selectedColor == -1 ? 272 : 273), 0, 0);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[20], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int panelX = (screenWidth - iconImages[0].getWidth()) / 2;
                                        panelX += 16;
                                        int panelY = (screenHeight - iconImages[0].getHeight()) / 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(0, panelY, screenWidth, iconImages[0].getHeight());
                                        graphics.drawImage(iconImages[0], panelX, panelY, 0);
                                        for (int wire = 0; wire < 5; wire++) {
                                            graphics.setColor(barColors[wire]);
                                            graphics.fillRect(panelX + 23 + 19 * wire, panelY + 66, 2, 32);
                                            // A filled bar has a 12 px middle segment blanked in
                                            // colour 0.
                                            if (barFilled[wire]) {
                                                graphics.setColor(0);
                                                graphics.fillRect(panelX + 23 + 19 * wire, panelY + 76, 2, 12);
                                            }
                                        }
                                        // The pointer moves 19 px per cursorCol, the same spacing
                                        // as the bars.
                                        graphics.drawImage(iconImages[1], panelX + 24 - 4 + cursorCol * 19, panelY + 80, 0);
                                        if (currentString != null) {
                                            drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        }
                                        break;
                                    }
                                case 128:
                                    {
                                        drawOverlay(graphics);
                                        graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        int textHeight = drawWrappedText(graphics, getString(14), screenHeight / 3, 0);
                                        drawMenu(graphics, pauseMenu, screenHeight / 3 + textHeight + 5, 1);
                                        break;
                                    }
                                case 129:
                                    {
                                        drawOverlay(graphics);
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
                                        // description, then to string 5.
                                        drawWrappedText(graphics, dialogText != null ? dialogText : current.description != null ? current.description : getString(5), screenHeight - 13 - 1,
                                                32);
                                        break;
                                    }
                                case 133:
                                    {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        drawWrappedText(graphics, dialogText2, screenHeight / 3, 0);
                                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                                        break;
                                    }
                                case 256:
                                    {
                                        Graphics buttonGraphics;
                                        Image[] buttons;
                                        int buttonIndex;
                                        // While none of messages 294, 295, 296 is shown, only the
                                        // right soft key image appears. Otherwise the full walking
                                        // toolbar is drawn.
                                        if (!isMessageShown(294) && !isMessageShown(295) && !isMessageShown(296)) {
                                            buttonGraphics = graphics;
                                            buttons = this.uiImages;
                                            buttonIndex = 23;
                                        } else {
                                            graphics.drawImage(this.uiImages[15], 0, screenHeight - 13, 0);
                                            graphics.drawImage(this.uiImages[8], (screenWidth - 19) / 2, screenHeight - 13, 0);
                                            buttonGraphics = graphics;
                                            buttons = this.uiImages;
                                            buttonIndex = 10;
                                        }
                                        buttonGraphics.drawImage(buttons[buttonIndex], screenWidth - 19, screenHeight - 13, 0);
                                        drawWrappedText(graphics, currentString, screenHeight - 13 - 1, 32);
                                        break;
                                    }
                                case 512:
                                    {
                                        drawWrappedText(graphics, currentString, 0, 0);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // 60 second countdown; when it runs out the game switches to mode 123
                            if (timerRunning && hudMode != 128 && hudMode != 129 && hudMode != 133) {
                                int secondsLeft;
                                // Seconds left is 60 minus whole seconds since alertTime: 7500 ms
                                // elapsed shows 53. The display reaches 00 and switches mode only
                                // at -1, i.e. after 61 s.
                                if ((secondsLeft = 60 - (int) (System.currentTimeMillis() - alertTime) / 1000) < 0) {
                                    hudMode = 0;
                                    offsetX = 0;
                                    // The wire puzzle images are released before the timeout
                                    // screen.
                                    iconImages = null;
                                    System.gc();
                                    gameMode = 123;
                                    return;
                                }
                                // In HUD modes other than 0 and 2 the timer still runs out but is
                                // not drawn.
                                if (hudMode != 0 && hudMode != 2) {
                                    return;
                                }
                                String countdown;
                                // Single digits are padded, so 5 shows as "05".
                                if ((countdown = String.valueOf(secondsLeft)).length() < 2) {
                                    countdown = new StringBuffer().append("0").append(countdown).toString();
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
                            graphics.drawImage(loadImage("/misc", 7, false), (screenWidth - 64) / 2, (screenHeight - 54) / 2, 0);
                            drawWrappedText(graphics, getString(271), screenHeight * 2 / 3, 0);
                            graphics.drawImage(this.uiImages[22], 0, screenHeight - 13, 0);
                            graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                            return;
                        }
                    case 124:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(loadImage("/misc", 6, false), (screenWidth - 80) / 2, (screenHeight - 80) / 2, 0);
                        graphics.drawImage(this.uiImages[23], screenWidth - 19, screenHeight - 13, 0);
                        return;
                    default:
                        return;
                }
                // splash screens of modes -1, 0 and 1, each shown for two seconds
                if (background == null) {
                    background = loadImage("/misc", 11, false);
                    saveTime = System.currentTimeMillis();
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(background, (screenWidth - background.getWidth()) / 2, (screenHeight - background.getHeight()) / 2, 0);
                String footer = getString(284);
                // Right-aligned at 6 px per character, 1 px from the edge.
                drawText(graphics, footer, screenWidth - 1 - footer.length() * 6, screenHeight - 10);
                // Each splash screen stays 2 s, counted from when its image was loaded. The order
                // is 0, then 1, then -1, then the menu (mode 2). background is cleared between
                // screens so that the next one loads its own image and resets saveTime.
                if (System.currentTimeMillis() - saveTime > 2000L) {
                    if (gameMode == 0) {
                        background = null;
                        gameMode = 1;
                        return;
                    }
                    if (gameMode == 1) {
                        background = null;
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
}
