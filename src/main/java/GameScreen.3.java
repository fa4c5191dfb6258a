import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public String message = "";

	public boolean paused = false;

	public static GameScreen instance;
	public static int sceneId;
	public SceneObject focus;
	public SceneObject anchor;
	public int maxMoves;
	public String dialogText;
	public static String[] labels;

	public SceneObject[] actors;
	public int actorCount;

	public int[] actionQueue;
	public int actionQueueSize;

	public SceneObject[] inventory;
	public int inventoryCount;

	public int cameraX;
	public int cameraY;
	public boolean busy;

	public int heroWidth;
	public int tick;
	public int timer;

	public int cursorX;

	public int boxLeft;
	public int cameraX3;
	public int anchorX;
	public int anchorY;

	public int heroY;
	public int facing;

	public int offsetX2;
	public int columnCount;

	public SceneObject[] npcs;
	public SceneObject[] dynamicActors;
	public int npcCount;
	public int dynamicCount;

	private static int[] assigned;
	private static final int[] buttonXs = {64, 44, 64, 84};
	public int state;
	public int dialogProgress;
	public int selectedAction;

	public static int level;
	public static int lastId = -1;
	public SceneObject current;
	public String currentString;
	public int offsetX;
	public boolean hardMode;
	public int actionCount;
	public int dialogIndex;

	// Carries out the chosen action (selectedAction) on the current object.
	private void updateCursorAction() {
		SceneObject sprite;
		// Flag 47 makes this reset of currentString happen only on the first call.
		if (isFlagClear(47)) {
			setFlag(47);
			currentString = null;
		}
		// In these level and object cases the action is redirected to focus, but only while
		// focus.frame is below 15 (or flag 1 is clear on level 5). Everything below then acts on
		// focus.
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
		switch (selectedAction) {
		case 0:
			if (current.spriteType != 44
					|| (current.reversed || current.frame == -1) && current.text != null) {
				if (hardMode || level != 13 || current.spriteType != 55
						|| current.text != null) {
					offsetX = 0;
					dialogText = current.text;
					state = 132;
					return;
					}
				{
					int solved = 0;
					for (int i = 0; i < dynamicCount; ++i) {
						sprite = dynamicActors[i];
						// 123456 in frame marks a piece as placed. Four placed pieces give string
						// 109.
						if (sprite.spriteType == 31 && sprite.frame == 123456) {
							++solved;
						}
					}
					currentString = (solved == 4) ? getString(109) : getString(83);
					offsetX = 0;
					state = 256;
					return;
				}
			}
			currentString = current.reversed ? getString(17) : (current.frame == -1 ? getString(40) : getString(268));
			offsetX = 0;
			state = 256;
			return;
		case 1:
			// This fails when there is nothing to spawn, or on level 12 until flag 23 has been set
			// by activateTriggers.
			if (!current.animated || current.frames == null
					|| current.frames.length <= 0 || current.spriteType == 1
					|| level == 12 && isFlagClear(23)) {
				dialogText = getString(6);
				state = 132;
				busy = true;
				return;
			}
			{
				int[] frames = current.frames;
				// The entry count is also left in cameraX.
				int count = cameraX = frames.length;
				int first;
				// Only the first entry's sign picks the branch, and every entry follows it.
				// Non-negative entries become new actors, negative ones are queued as actions.
				// frames is non-empty here because of the length check above.
				if ((first = frames[0]) > -1) {
					for (int i = 0; i < count; ++i) {
						actors[actorCount++] = new SceneObject(frames[i]);
					}
				} else {
					for (int i = 0; i < count; ++i) {
						actionQueue[actionQueueSize++] = frames[i];
					}
				}

				current.animated = false;
				if (current.flipped) {
					current.image = null;
					current.x = current.y = current.minX = current.minY
							= current.maxX = current.maxY = 123456;
				} else {
					current.text = null;
				}
				cameraY = 0;
				// For queued actions, dialogProgress points at the last entry just queued, and
				// state 4 starts playing it. Spawned actors use state 8 instead.
				if (first < 0) {
					dialogProgress = actionQueueSize - 1;
					offsetX = 0;
					state = 4;
				} else {
					state = 8;
				}
				return;
			}
		case 2:
			// Levels 7 and 12 never allow this action.
			if (!current.hasOffset || level == 7 || level == 12) {
				dialogText = getString(7);
				state = 132;
				busy = true;
				return;
			}
			{
				current.hasOffset = false;
				current.text = null;

				anchor = current;
				// maxMoves is the larger absolute offset. For example, an offset of (-3, 5) gives
				// 5.
				maxMoves = Math.max(Math.abs(anchor.offsetX),
						Math.abs(anchor.offsetY));
				state = 16;
				return;
			}
		case 3:
			// Same blocking answer as for item 2 in case 5, checked before the generic opening
			// rule below.
			if ((level == 11 && current.frame == 12 || level == 2
					&& current.frame == 3)
					&& current.reversed && isOnlySelected(2)) {
				currentString = getString(32);
				offsetX = 0;
				state = 256;
				return;
			}
			if (level == 11 && current.spriteType == 44 && current.frame == 13
					&& isFlagClear(23)) {
				currentString = getString(269);
				offsetX = 0;
				state = 256;
				return;
			}
			if (level == 4 && !hardMode && current.frame == 5 && current.reversed)
			{
				currentString = current.text;
				offsetX = 0;
				state = 256;
				return;
			}
			if (current.spriteType == 44) {
				if (current.reversed) {
					if (isOnlySelected(2)) {
						current.reversed = false;
						lastId = current.frame;
						dialogIndex = 0;
						clearSelection();
						removeEntity(2);
						// Save failures are only printed. lastId and dialogIndex are already
						// updated, so play continues either way.
						try {
							saveGame();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						currentString = current.text != null ? current.text : getString(17);
						offsetX = 0;
						state = 256;
					}
				}
				else if (current.frame == -1) {
					currentString = current.text != null ? current.text : getString(40);
					offsetX = 0;
					state = 256;
				}
				else {
					dialogIndex = 0;
					lastId = current.frame;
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
				state = 132;
				busy = true;
				return;
			}
		case 4:
			state = 0;
			return;
		case 5:
			// This counts selected items whose id is 0 or 38. Two items with the same id also
			// reach 2.
			if (matchesStringAt(current.text, 102) && inventoryCount == 2) {
				int matches = 0;
				for (int j = 0; j < inventoryCount; ++j) {
					switch (inventory[j].frames[0]) {
					case 0:
					case 38:
						++matches;
					}
				}
				if (matches == 2) {
					clearSelection();
					removeEntity(0);
					removeEntity(38);
					for (int i = 0; i < npcCount; ++i) {
						sprite = npcs[i];
						if (sprite.frame == 6) {
							sprite.reversed = false;
						}
					}
					dialogIndex = 0;
					lastId = 6;
					// Leaves the switch rather than returning. Nothing follows the switch, so the
					// effect is the same.
					break;
				} else {
					currentString = getString(270);
					state = 256;
					return;
				}
			}
			if (matchesStringAt(current.text, 98)
					&& (isOnlySelected(22) || isOnlySelected(13))
					&& isFlagClear(24)) {
				clearSelection();
				setFlag(24);
				current.text = null;
				// Queues a single negative action and points dialogProgress at it, the same path
				// that case 1 takes for negative frames.
				actionQueue[actionQueueSize++] = -18;
				dialogProgress = actionQueueSize - 1;
				offsetX = 0;
				state = 4;
				return;
			}
			if (level == 10 && current.spriteType == 44 && current.frame == 0
					&& isOnlySelected(5)) {
				clearSelection();
				current.reversed = false;
				state = 0;
				return;
			}
			if (level == 10 && current.spriteType == 44 && isOnlySelected(39)) {
				clearSelection();

				removeEntity(39);
				current.text = getString(95);

				state = 132;
				return;
			}
			if (level == 13 && current.spriteType == 55
					&& (isOnlySelected(32) || isOnlySelected(33)
							|| isOnlySelected(34) || isOnlySelected(35))) {
				// Any piece whose parent is the target is snapped to (x+2, y-16) and marked
				// placed. Placed pieces are counted in the same pass, so the piece set just now
				// counts too.
				int solved = 0;
				for (int i = 0; i < dynamicCount; ++i) {
					sprite = dynamicActors[i];
					if (sprite.parent == current) {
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
					// Only the first type-55 object without text gets string 109, because of the
					// break.
					for (int i = 0; i < npcCount; ++i) {
						sprite = npcs[i];
						if (sprite.spriteType == 55 && sprite.text == null) {
							sprite.text = getString(109);
							sprite.solid = true;
							break;
						}
					}
				}

				clearSelection();
				removeEntity(inventory[0].frames[0]);

				state = 0;
				return;
			}
			if (level == 11 && current.spriteType == 44 && current.frame == 13
					&& isFlagClear(23)) {
				currentString = getString(269);
				offsetX = 0;
				state = 256;
				return;
			}
			if (level == 12 && matchesStringAt(current.text, 80)
					&& isFlagClear(21)) {
				if (isOnlySelected(26)) {
					setFlag(21);
					clearSelection();
					removeEntity(26);
					currentString = getString(267);
					state = 256;
				} else {
					currentString = getString(266);
					state = 256;
				}
				return;
			}
			if (level == 12 && matchesStringAt(current.text, 79)
					&& isFlagClear(20)) {
				if (isOnlySelected(0)) {
					setFlag(20);
					clearSelection();
					removeEntity(0);
					currentString = getString(267);
					state = 256;
				} else {
					currentString = getString(266);
					state = 256;
				}
				return;
			}
			if (level == 12 && matchesStringAt(current.text, 78)
					&& isFlagClear(19)) {
				if (isOnlySelected(25)) {
					setFlag(19);
					clearSelection();
					removeEntity(25);
					currentString = getString(267);
					state = 256;
				} else {
					currentString = getString(266);
					state = 256;
				}
				return;
			}
			if (level == 12 && matchesStringAt(current.text, 77)
					&& isFlagClear(18)) {
				if (isOnlySelected(36)) {
					setFlag(18);
					clearSelection();
					removeEntity(36);
					currentString = getString(267);
					state = 256;
				} else {
					currentString = getString(266);
					state = 256;
				}
				return;
			}
			if (level == 10 && matchesStringAt(current.text, 60)
					&& inventoryCount == 5 && isFlagClear(17)) {
				int matches = 0;
				// All five selected items must fall in 27..31. Matching actors are then removed
				// and reversed NPCs are cleared.
				for (int i = 0; i < inventoryCount; ++i) {
					switch (inventory[i].frames[0]) {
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
					for (int i = 0; i < actorCount; ++i) {
						switch (actors[i].frames[0]) {
						case 27:
						case 28:
						case 29:
						case 30:
						case 31:
							// Removes actors[i] by shifting the tail left one slot. actorCount is
							// decremented first, so the copy length is the new count minus i, and
							// i-- makes the loop look again at the element that slid into slot i.
							// Example: with 5 actors and i = 1, the count becomes 4 and 3 entries
							// move from 2..4 to 1..3.
							System.arraycopy(actors, i + 1, actors, i,
									--actorCount - i--);
						}
					}
					for (int i = 0; i < npcCount; ++i) {
						sprite = npcs[i];
						if (sprite.reversed) {
							sprite.reversed = false;
						}
					}

					currentString = getString(61);
					offsetX = 0;
				} else {
					currentString = getString(270);
				}

				state = 256;
				return;
			}
			if (level == 10 && current.spriteType == 48
					&& isOnlySelected(5) && isFlagClear(16)) {
				setFlag(16);
				current.x = current.y = current.minX = current.minY
						= current.maxX = current.maxY = 123456;
				addEntity(32);
				return;
			}
			// String 70 is also matched below with item 21 and flag 15. This check runs first, so
			// each item reaches only its own branch.
			if (matchesStringAt(current.text, 70) && isOnlySelected(21)
					&& isFlagClear(15)) {
				setFlag(15);
				removeEntity(21);
				addEntity(2);
				return;
			}
			if (matchesStringAt(current.text, 72) && isOnlySelected(20)
					&& isFlagClear(14)) {
				setFlag(14);
				removeEntity(20);
				currentString = getString(58);
				state = 256;
				// Each of these one-item placements sets its own flag and a distinct actionCount
				// from 16 to 21.
				actionCount = 21;
				return;
			}
			if (matchesStringAt(current.text, 71) && isOnlySelected(19)
					&& isFlagClear(13)) {
				setFlag(13);
				removeEntity(19);
				currentString = getString(58);
				state = 256;
				actionCount = 20;
				return;
			}
			if (matchesStringAt(current.text, 70) && isOnlySelected(18)
					&& isFlagClear(12)) {
				setFlag(12);
				removeEntity(18);
				currentString = getString(58);
				state = 256;
				actionCount = 19;
				return;
			}
			if (matchesStringAt(current.text, 69) && isOnlySelected(17)
					&& isFlagClear(11)) {
				setFlag(11);
				removeEntity(17);
				currentString = getString(58);
				state = 256;
				actionCount = 18;
				return;
			}
			if (matchesStringAt(current.text, 68) && isOnlySelected(16)
					&& isFlagClear(10)) {
				setFlag(10);
				removeEntity(16);
				currentString = getString(58);
				state = 256;
				actionCount = 17;
				return;
			}
			if (matchesStringAt(current.text, 67) && isOnlySelected(15)
					&& isFlagClear(9)) {
				setFlag(9);
				removeEntity(15);
				currentString = getString(58);
				state = 256;
				actionCount = 16;
				return;
			}
			if (level == 8 && current.spriteType == 5
					&& (isOnlySelected(22) || isOnlySelected(13))
					&& isFlagClear(8)) {
				setFlag(8);
				clearSelection();
				current.text = null;
				actionQueue[actionQueueSize++] = -8;
				dialogProgress = actionQueueSize - 1;
				offsetX = 0;
				state = 4;
				return;
			}
			if (level == 7 && current.spriteType == 18 && inventoryCount == 2
					&& isFlagClear(7)) {
				int matches = 0;
				for (int i = 0; i < inventoryCount; ++i) {
					switch (inventory[i].frames[0]) {
					case 23:
					case 24:
						++matches;
					}
				}
				if (matches == 2) {
					setFlag(7);
					clearSelection();
					for (int i = 0; i < actorCount; ++i) {
						switch (actors[i].frames[0]) {
						case 23:
						case 24:
							System.arraycopy(actors, i + 1, actors, i,
									--actorCount - i--);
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
					state = 16;
				} else {
					currentString = getString(270);
					state = 256;
				}
				return;
			}
			// Level 11 and level 2 each need both items 2 and 3 selected.
			if (level == 11 && current.frame == 12 && current.reversed
					&& inventoryCount == 2 && isFlagClear(22)) {
				int matches = 0;
				for (int i = 0; i < inventoryCount; ++i) {
					switch (inventory[i].frames[0]) {
					case 2:
					case 3:
						++matches;
					}
				}
				if (matches == 2) {
					setFlag(22);
					current.reversed = false;
					clearSelection();
					for (int i = 0; i < actorCount; ++i) {
						switch (actors[i].frames[0]) {
						case 2:
						case 3:
							System.arraycopy(actors, i + 1, actors, i,
									--actorCount - i--);
						}
					}
					lastId = current.frame;
					dialogIndex = 0;
					try {
						saveGame();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					currentString = getString(270);
					state = 256;
				}
				return;
			}
			// With only item 2 selected the count test above fails, so this gives string 32
			// instead of opening.
			if (level == 11 && current.frame == 12 && current.reversed
					&& isOnlySelected(2)) {
				currentString = getString(32);
				offsetX = 0;
				state = 256;
				return;
			}
			if (level == 2 && current.frame == 3 && current.reversed
					&& inventoryCount == 2 && isFlagClear(6)) {
				int matches = 0;
				for (int i = 0; i < inventoryCount; ++i) {
					switch (inventory[i].frames[0]) {
					case 2:
					case 3:
						++matches;
					}
				}
				if (matches == 2) {
					setFlag(6);
					current.reversed = false;
					clearSelection();
					for (int i = 0; i < actorCount; ++i) {
						switch (actors[i].frames[0]) {
						case 2:
						case 3:
							System.arraycopy(actors, i + 1, actors, i,
									--actorCount - i--);
						}
					}
					lastId = current.frame;
					dialogIndex = 0;
					try {
						saveGame();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					currentString = getString(270);
					state = 256;
				}
				return;
			}
			if (level == 2 && current.frame == 3 && current.reversed
					&& isOnlySelected(2)) {
				currentString = getString(32);
				offsetX = 0;
				state = 256;
				return;
			}
			// The generic open-with-item-2 rule must stay after the level 11 and level 2 rules.
			// Otherwise those two would open with item 2 alone.
			if (current.spriteType == 44 && current.reversed
					&& isOnlySelected(2)) {
				current.reversed = false;
				lastId = current.frame;
				dialogIndex = 0;
				clearSelection();
				removeEntity(2);
				try {
					saveGame();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			if (level == 2 && current.spriteType == 48
					&& isOnlySelected(13) && isFlagClear(4)) {
				setFlag(4);
				clearSelection();
				current.text = null;
				current.x = current.y = current.minX = current.minY
						= current.maxX = current.maxY = 123456;
				addEntity(2);
				return;
			}
			if (current.spriteType == 1 && isOnlySelected(5)
					&& (level == 3 && isFlagClear(3) || level == 11
							&& isFlagClear(25))) {
				if (matchesStringAt(current.text, 36)) {
					// Level 3 records flag 3 and level 11 records flag 25.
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
					state = 0;
				} else {
					offsetX = 0;
					currentString = getString(35);
					state = 256;
				}
				return;
			}
			if (current.spriteType == 8 && isFlagClear(2)) {
				int matches = 0;
				for (int i = 0; i < inventoryCount; ++i) {
					switch (inventory[i].frames[0]) {
					case 0:
					case 4:
					case 6:
					case 14:
						++matches;
					}
				}
				// Exactly four items, all from {0, 4, 6, 14}, are required. With no selection at
				// all it returns without any message.
				if (inventoryCount == 4 && matches == 4) {
					setFlag(2);
					current.text = null;
					currentString = getString(51);
					state = 256;
					clearSelection();
					for (int i = 0; i < actorCount; ++i) {
						switch (actors[i].frames[0]) {
						case 0:
						case 4:
						case 6:
						case 14:
							System.arraycopy(actors, i + 1, actors, i,
									--actorCount - i--);
						}
					}
				} else if (inventoryCount > 0) {
					currentString = getString(270);
					state = 256;
				}
				return;
			}
			// Needs flag 2, so this only works after the four-item step above has succeeded.
			if (current.spriteType == 51 && isOnlySelected(7)
					&& isFlagClear(1) && !isFlagClear(2)) {
				setFlag(1);
				for (int i = 0; i < npcCount; ++i) {
					sprite = npcs[i];
					if (sprite.spriteType == 44 && sprite.reversed) {
						sprite.reversed = false;
					} else if (sprite.spriteType == 51) {
						sprite.x = sprite.y = sprite.minX = sprite.minY
								= sprite.maxX = sprite.maxY = 123456;
					}
				}
				removeEntity(7);
				currentString = getString(265);
				offsetX = 0;
				clearSelection();
				state = 256;
				return;
			}
			// This is the fallback when no combination matched.
			offsetX = 0;
			currentString = getString(8);
			state = 256;
			busy = true;
			return;
		}
	}

	/**
	 * Same completion check as the placement branch in case 5, without placing a piece. Four
	 * placed pieces give the first text-less type-55 object string 109.
	 */
	private void checkFinalPieces() {
		int solved = 0;
		for (int i = 0; i < dynamicCount; ++i) {
			SceneObject sprite = dynamicActors[i];
			if (sprite.frame == 123456) {
				++solved;
			}
		}
		if (solved == 4) {
			for (int i = 0; i < npcCount; ++i) {
				SceneObject sprite = npcs[i];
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
	 * an offset. If none has an offset, state still becomes 16 with maxMoves unchanged. Flag 23
	 * then lifts the level 11 and 12 blocks that check it.
	 */
	private void activateTriggers() {
		if (!isFlagClear(18) && !isFlagClear(19) && !isFlagClear(20)
				&& !isFlagClear(21)) {
			for (int i = 0; i < npcCount; ++i) {
				final SceneObject sprite = npcs[i];
				if (sprite.hasOffset) {
					anchor = sprite;
					maxMoves = Math.max(Math.abs(anchor.offsetX),
							Math.abs(anchor.offsetY));
				}
				if (sprite.animated) {
					sprite.text = getString(12);
				}
			}
			state = 16;
			setFlag(23);
		}
	}

}
