import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	public String message = "";
	public static int sharedStep;
	public Actor anchor;
	public static String[] labels;
	public Image[] icons;
	public Image[] frames;
	public Image[] uiImages;
	public Image[] images;
	public Actor[] actors;
	public int actorCount;
	public int[] actionQueue;
	public int actionQueueSize;
	public Actor[] inventory;
	public int inventoryCount;
	public int cameraX;
	public int cameraY;
	public Image backImage;
	public int heroWidth;
	public int tick;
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
	public int facing;
	public Actor[] allActors;
	public Actor[] npcs;
	private static int[][] animFrames;
	private static int[] enteredCode;
	private static int[][] godAnimations;
	private static int[] assigned;
	private static int[] buttonIds;
	private static int[] choices;
	public int levelStep;
	public int loadStep;
	public static int gameMode;
	public static int level;
	public static int prevId = -2;
	public static int lastId = -1;
	public boolean hardMode;
	public RecordStore recordStore;
	public Image heroSprite;
	public Image background;
	public long saveTime;
	public int keyMask;
	public boolean[] doneFlags = new boolean[51];

	/**
	 * Record ids 2, 3 and level + 4 must already exist, since setRecord does not create records.
	 */
	private void saveGame() throws Exception {
		if (recordStore == null)
			openRecordStore();
		// The casts keep only the low byte of each id, so negative ids such as -1 are stored as
		// 0xFF.
		recordStore.setRecord(2, new byte[] { (byte) prevId, (byte) level, (byte) lastId, hardMode ? (byte) 1 : 0 }, 0,
				4);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream stream1;
		(stream1 = new DataOutputStream(stream)).write(actorCount);
		for (int i = 0; i < actorCount; i++) {
			stream1.write(actors[i].frames[0]);
		}
		stream1.writeByte(actionQueueSize);
		for (int i = 0; i < actionQueueSize; i++) {
			stream1.writeByte(actionQueue[i]);
		}
		stream1.write(doneFlags.length);
		for (int i = 0; i < doneFlags.length; i++) {
			stream1.writeBoolean(doneFlags[i]);
		}
		// writeShort keeps the low 16 bits, so these values must fit in a short.
		stream1.writeShort(cameraX2);
		stream1.writeShort(cameraY2);
		stream1.writeShort(cursorX);
		stream1.writeShort(boxLeft);
		stream1.writeShort(facing);
		stream1.close();
		recordStore.setRecord(3, stream.toByteArray(), 0, stream.size());
		ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
		DataOutputStream stream3 = new DataOutputStream(stream2);
		int i = 0;
		// The entries are counted first because the count is written before them. This filter must
		// match the one in the write loop below.
		for (int i1 = 0; i1 < allActors.length; i1++) {
			Actor sprite;
			if ((sprite = allActors[i1]).solid || sprite.spriteType == 55 || sprite.spriteType == 31) {
				i++;
			}
		}
		stream3.writeShort(i);
		for (int i1 = 0; i1 < allActors.length; i1++) {
			Actor sprite;
			if ((sprite = allActors[i1]).solid || sprite.spriteType == 55 || sprite.spriteType == 31) {
				stream3.writeShort(sprite.layer);
				sprite.save(stream3);
			}
		}
		stream2.close();
		// Each level has its own record. The level must be at least 0, or this overwrites record
		// 3.
		recordStore.setRecord(level + 4, stream2.toByteArray(), 0, stream2.size());
		closeRecordStore();
	}

	private void loadResources() throws Exception {
		labels = new String[308];
		loadStringTables();
		uiImages = loadImageSet("/ui");
		backImage = loadImage("/t", 0, false);
		heroSprite = loadImage("/misc", 8, false);
		background = loadImage("/misc", 9, false);
		saveTime = System.currentTimeMillis();
		loadStep = 0;
	}

	private void releaseImages() {
		heroSprite = null;
		background = null;
		System.gc();
	}

	private void initLevel() throws Exception {
		sharedStep = 0;
		level = -1;
		lastId = -1;
		gameMode = 32;
		frames = new Image[120];
		animFrames = (int[][]) null;
		enteredCode = null;
		godAnimations = (int[][]) null;
		assigned = null;
		buttonIds = null;
		choices = null;
		loadHeroFrames();
		icons = new Image[24];
		readSaveState();
		if (lastId == -1)
			lastId = level;
		images = new Image[43];
		// An empty queue is seeded with -1 and -2, so actionQueue needs room for at least two
		// entries.
		if (actionQueueSize == 0) {
			actionQueue[actionQueueSize++] = -1;
			actionQueue[actionQueueSize++] = -2;
		}
		inventory = new Actor[8];
		initLevelState();
		levelStep = 0;
		loadLevel();
		readObjectRecords();
		// Reset after loading, so the fallback above applies only while the level loads.
		lastId = -1;
		keyMask = 0;
		gameMode = 64;
	}

	private void releaseLevel() {
		overlayLayer = null;
		mainLayer = null;
		npcs = null;
		images = null;
		frames = null;
		icons = null;
		// The same 308 slots as in loadResources, with every label cleared.
		labels = new String[308];
		System.gc();
	}

	// Key '5' acts as FIRE
	public final int getGameAction(int i) {
		if (i == 53)
			return 8;
		return super.getGameAction(i);
	}
}
