import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
	static Scene currentScene;
	static SceneNode dialog = null;
	static SceneNode overlayNode = null;
	static SceneNode battlePanel = null;
	static SceneNode dialogPanel = null;
	static SceneNode activeMenu = null;
	static int frameCount;
	static int viewX;
	static int viewY;
	static short panelX;
	static short panelY;
	static short panelWidth;
	static short panelHeight;
	static short scrollOffset;
	static short cursorY;
	static short moveCost;
	static int playerX;
	static int playerY;
	static int playerDir;
	static int beginEnemyTurn;
	static int currentLevel;
	static short[] partyIds = new short[6];
	static Sprite heroSprite = null;
	static Sprite npcSprite = null;
	static Sprite markerSprite = null;
	static int selectedIndex = -1;
	static int selectedCount = 0;
	static Effect[] cellPool = new Effect[12];
	static Effect cellListHead;
	static int battleTimer = 0;
	static int[] keyStates = new int[16];
	static int[] keyTimes = new int[16];
	static int[] tempValues = null;
	static int cmdCounter = 0;
	static int musicVolume = 0;
	static byte[] cmdTypes = new byte[64];
	static short[] cmdActions = new short[64];
	static int[] flagTable = new int[448];
	static int lastKey = -1;
	static int activeLayers = 0;
	static Image backBuffer;
	static Graphics backGraphics;
	static Image[] tileImages;
	static int stateStep = 0;
	static int musicTrack = -1;
	static int[] itemCounts = new int[255];
	static Image[] imageCache = null;
	static Sprite cursorSprite = null;
	static int actionCount2 = 0;
	static Sprite[] heroes = null;
	static Image battleBackground = null;
	static Sprite cursorSprite2 = null;
	static Sprite[] actors = null;
	static Sprite[] enemies = null;
	static Sprite boss = null;
	static int hitDamage = 0;
	static Sprite[] effects = new Sprite[16];
	static int effectCount = 0;
	static int[][] cityTable;
	static int[][] dbRecords;
	static int[][] skillTable;
	static int[][] enemyGroups;
	static int callTarget = 0;
	static int[] actionParams = new int[64];
	static int callValue = 0;
	static int commandTail = 0;
	static int commandHead = 0;
	static int[] actionArgs = null;
	static int battleResult = 0;
	static int[] turnOrder = new int[6];
	static int unitTotal;
	static int activeIndex = 0;
	static int battleLevel = 0;
	static int currentAction = 0;
	static int currentUnitIndex = 0;
	static int[] enemyIds = new int[3];
	static int[] heroHp = new int[4];
	static int menuState = 0;
	static int[] menuParams = new int[4];
	static int actionQueueSize = 0;
	static int actionQueueIndex = 0;
	static Sprite activeSprite = null;
	static int actionType = 0;
	static int sceneParam = 0;
	static int renderFlags = 0;
	static int actionFlags = 0;
	static int targetMode = 0;
	static int damageBase = 0;
	static int[] cursorPositions = new int[32];
	static int actionMode = -1;
	static int nextScreenId;
	static int heroCount = 0;
	static byte[] keyBuffer = new byte[2];
	static boolean hasPendingSave = false;

	// Runs one step of the battle setup sequence per call.
	private static void runStateMachine() {
		switch (stateStep) {
			case 0:
				if (hasPendingSave) {
					stopMusic();
				}
				renderFlags = 0;
				unitTotal = 0;
				currentUnitIndex = 0;
				effectCount = 0;
				actionQueueSize = 0;
				actionQueueIndex = 0;
				clearEffects();
				break;
			case 1:
				if (tileImages != null) {
					for (int i = 0; i < activeLayers; i++) {
						tileImages[i] = null;
					}
				}
				backBuffer = null;
				backGraphics = null;
				// Tile images and the back buffer are dropped before collecting, which frees
				// memory before battle images are loaded.
				System.gc();
				break;
			case 2:
				{
					battlePanel = SceneNode.obtain();
					battlePanel.setKind(41);
					dialogPanel = SceneNode.obtain();
					dialogPanel.setKind(0);
					battlePanel.addChild(dialogPanel);
					activeMenu = SceneNode.obtain();
					activeMenu.setKind(40);
					battlePanel.visible = true;
					SceneNode node = SceneNode.obtain();
					node.setKind(47);
					node.timeout = 0;
					node.visible = false;
					battlePanel.addChild(node);
					break;
				}
			case 3:
				for (int i = 0; i < actionParams.length; i++) {
					actionParams[i] = 0;
				}
				cursorY = 0;
				moveCost = 0;
				currentLevel = 0;
				beginEnemyTurn = 0;
				itemCounts[21] = 0;
				break;
			case 4:
				{
					Effect node2 = cellPool[9];
					Effect node4;
					Effect node3 = node4 = cellPool[0].next;
					while (null != node3) {
						// Entries whose record field 4 is 0 or 1 move from the list after
						// cellPool[0] to the list after cellPool[9]; all others stay put.
						if (dbRecords[node3.id][4] != 1 && dbRecords[node3.id][4] != 0) {
							node3 = node4 = node4.next;
							// Save the successor before the node is released and unlinked, because
							// clearing its next pointer would otherwise end the walk early.
							continue;
						}
						node4 = node4.next;
						node3.release();
						node3.prev = null;
						node3.next = null;
						node2.add(node3);
						node2 = node2.next;
						node3 = node4;
					}
					break;
				}
			case 5:
				for (int i = 0; i < 3; i++) {
					int enemyId;
					// A negative entry in the enemy group marks an empty slot, stored as -1 so it
					// matches no image index.
					if ((enemyId = enemyGroups[actionArgs[2]][0 + i]) >= 0) {
						enemyIds[i] = 87 + cityTable[enemyId][0];
					} else {
						enemyIds[i] = -1;
					}
					System.out.println(new StringBuffer().append("enemyID: ").append(enemyId).toString());
				}
				// Load the images of the enemies in this group, drop the others
				for (int i = 87; i <= 109; i++) {
					boolean checked = false;
					for (int j = 0; j < 3; j++) {
						if (enemyIds[j] == i) {
							checked = true;
							break;
						}
					}
					if (checked) {
						if (null == imageCache[i]) {
							try {
								imageCache[i] = Image.createImage(new StringBuffer().append("/png").append(i).toString());
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					} else if (null != imageCache[i]) {
						imageCache[i] = null;
					}
				}
				break;
			case 6:
				{
					for (int i = 0; i < 4; i++) {
						Sprite sprite = heroes[i];
						heroHp[i] = sprite.heroValues[13];
						if (sprite.flags[13] == 1) {
							int freeIndex = getChoice();
							Sprite sprite2 = actors[freeIndex];
							for (int j = 0; j < 16; j++) {
								sprite2.flags[j] = 0;
							}
							sprite2.imageIndex = 110 + sprite.imageIndex;
							sprite2.baseImageIndex = sprite2.imageIndex;
							// With only one hero, the copy takes position slot 1 whatever its free
							// index.
							sprite2.homeX = GameListener.heroX[heroCount > 1 ? freeIndex : 1];
							sprite2.homeY = GameListener.heroY[heroCount > 1 ? freeIndex : 1];
							sprite2.copyFrom(sprite);
							for (int j = 0; j < 40; j++) {
								sprite2.heroMaxValues[j] = 0;
							}
							// A hero with no heroValues[3] left gets bit 1 of heroValues[18],
							// which step 7 shows as animation 8.
							if (sprite2.heroValues[3] <= 0) {
								sprite2.heroValues[18] |= 1;
							} else {
								sprite2.heroValues[18] = 0;
							}
							sprite2.heroValues[22] = i;
							sprite2.link.next = sprite.link.next;
							sprite2.flags[1] = 1;
							sprite2.heroValues[17] = 0;
							sprite2.heroValues[24] = 0;
							sprite2.heroValues[23] = -65;
							unitTotal++;
							// At most three hero units join a battle.
							if (unitTotal >= 3) {
								break;
							}
						}
					}
					break;
				}
			case 7:
				{
					for (int i = 0; i < 4; i++) {
						Sprite sprite = heroes[i];
						int imageIndex = 110 + i;
						if (sprite.flags[13] == 1) {
							try {
								imageCache[imageIndex] = Image.createImage(new StringBuffer().append("/png").append(imageIndex).toString());
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
					for (int i = 0; i < heroCount; i++) {
						Sprite sprite = actors[i];
						sprite.setImage(imageCache[sprite.imageIndex]);
						if ((sprite.heroValues[18] & 1) != 0) {
							sprite.setAnimation(8);
						} else if (sprite.heroValues[3] < sprite.heroValues[4] / 3) {
							sprite.setAnimation(9);
						} else {
							sprite.setAnimation(0);
						}
						sprite.setPosition(sprite.homeX, sprite.homeY);
						sprite.visible = true;
					}
					break;
				}
			case 8:
				for (int i = 0; i < 3; i++) {
					int enemyId = enemyGroups[actionArgs[2]][0 + i];
					// Enemies are appended after the heroes, so actors[unitTotal] is the next free
					// slot.
					Sprite sprite = actors[unitTotal];
					for (int j = 0; j < 16; j++) {
						sprite.flags[j] = 0;
					}
					if (enemyId >= 0) {
						sprite.baseImageIndex = 87 + cityTable[enemyId][0];
						sprite.imageIndex = sprite.baseImageIndex;
						sprite.setImage(imageCache[87 + cityTable[enemyId][0]]);
						sprite.setAnimation(0);
						sprite.flags[1] = 1;
						sprite.homeX = GameListener.enemyX[i];
						sprite.homeY = GameListener.enemyY[i];
						sprite.setPosition(sprite.homeX, sprite.homeY);
						sprite.visible = true;
						sprite.heroValues = new int[25];
						sprite.heroValues[3] = cityTable[enemyId][5];
						sprite.heroValues[4] = cityTable[enemyId][5];
						sprite.heroValues[5] = cityTable[enemyId][6];
						sprite.heroValues[6] = cityTable[enemyId][6];
						sprite.heroValues[7] = cityTable[enemyId][7];
						sprite.heroValues[8] = cityTable[enemyId][8];
						sprite.heroValues[9] = cityTable[enemyId][9];
						sprite.heroValues[10] = cityTable[enemyId][10];
						sprite.heroValues[11] = cityTable[enemyId][11];
						sprite.heroValues[12] = cityTable[enemyId][12];
						sprite.heroValues[21] = cityTable[enemyId][27];
						for (int j = 14; j <= 16; j++) {
							sprite.heroValues[j] = -1;
						}
						// Skill ids sit at fields 13, 15 and 17 with weights right after them; -1
						// means no skill.
						for (int j = 0; j <= 2; j++) {
							if (cityTable[enemyId][13 + j * 2] > -1) {
								sprite.addSkill(cityTable[enemyId][13 + j * 2], 1);
							}
						}
						sprite.heroValues[17] = 1;
						sprite.heroValues[18] = 0;
						sprite.heroValues[22] = enemyId;
						// Stored negated, as the heroes' -65 is.
						sprite.heroValues[23] = -cityTable[enemyId][25];
						sprite.heroValues[24] = 0;
						unitTotal++;
					}
				}
				break;
			case 9:
				for (int i = 0; i < 6; i++) {
					enemies[i].enabled = true;
					enemies[i].visible = false;
					enemies[i].setPosition(actors[i].homeX, actors[i].homeY);
				}
				boss.enabled = true;
				boss.visible = false;
				boss.setPosition(120, 160);
				break;
			case 10:
				actionCount2 = 0;
				for (int i = 0; i < unitTotal; i++) {
					addSprite(actors[i]);
				}
				for (int i = 0; i < 6; i++) {
					turnOrder[i] = -1;
				}
				// Insert each unit into the turn order, highest value first
				for (int i = 0; i < unitTotal; i++) {
					Sprite sprite2 = actors[i];
					int level = sprite2.heroValues[12];
					int insertAt = i;
					for (int j = 0; j < i; j++) {
						int otherLevel;
						if (turnOrder[j] >= 0) {
							Sprite sprite3 = actors[turnOrder[j]];
							otherLevel = sprite3.heroValues[12];
						} else {
							otherLevel = 0;
						}
						if (level > otherLevel) {
							insertAt = j;
							break;
						}
					}
					for (int j = i; j > insertAt; j--) {
						turnOrder[j] = turnOrder[j - 1];
					}
					turnOrder[insertAt] = i;
				}
				break;
			case 11:
				// A negative battleLevel keeps the current background.
				if (battleLevel >= 0) {
					loadResource("/battle.pak");
					byte[] data;
					battleBackground = Image.createImage(data = readResource(battleLevel), 0, data.length);
					closeResource();
					cursorSprite2 = new Sprite(119 + battleLevel, 119 + battleLevel, 0, battleBackground, true);
				}
				break;
			case 12:
				currentAction = -1;
				// The unit first in the turn order acts first.
				currentUnitIndex = turnOrder[0];
				activeSprite = actors[currentUnitIndex];
				changeMode(12);
				applyMode((byte) 3);
				// Music resumes only when a save is pending; otherwise it stays stopped.
				if (hasPendingSave) {
					playMusic(keyBuffer[1]);
				} else {
					stopMusic();
				}
				break;
			default:
				break;
		}
		// The step counter moves on after every call, including unknown steps, so each setup step
		// runs exactly once per sequence.
		stateStep++;
	}

	// Runs the script commands bound to the current action.
	private static boolean runEventScript() {
		int i = 1;
		boolean bl = false;
		while (i != 0) {
			// Only consecutive commands bound to the current action run, and never past
			// musicVolume entries.
			if (cmdActions[cmdCounter] != currentAction || cmdCounter >= musicVolume) {
				i = 0;
			} else {
				int n = cmdCounter * 7;
				// Each command owns 7 ints in flagTable starting at cmdCounter * 7.
				switch (cmdTypes[cmdCounter]) {
					case 41:
						{
							int n2 = -1;
							// Flag 0 matches battleResult 0 and flag 1 matches 2; any other flag
							// leaves n2 at -1, which never matches.
							switch (flagTable[n + 5]) {
								case 0:
									n2 = 0;
									break;
								case 1:
									n2 = 2;
							}
							if (battleResult == n2) {
								Scene scene = Scene.obtain();
								if (null == currentScene) {
									scene.start(11, 0);
									currentScene = scene;
								} else {
									scene.start(11, 0);
									currentScene.last().append(scene);
								}
								scene.scriptIndex = cmdCounter;
								Scene.kind = battleResult;
								++cmdCounter;
								actionArgs[3] = 0;
								changeMode(11);
								bl = true;
								break;
							}
							// On a mismatch the loop stops without advancing cmdCounter, so the
							// same command is checked again next time.
							i = 0;
							break;
						}
					case 42:
						commandHead = 0;
						commandTail = 0;
						queueCommand(4, 0);
						switch (flagTable[n + 1]) {
							case 0:
								queueCommand(1, 0);
								queueCommand(2, flagTable[n + 3]);
								break;
							case 1:
								queueCommand(1, 1);
								queueCommand(2, 0);
								queueCommand(1, flagTable[n + 3]);
								queueCommand(2, 0);
								queueCommand(1, flagTable[n + 2]);
								queueCommand(2, 0);
								if (flagTable[n + 5] >= 0) {
									lastKey = flagTable[n + 5];
								}
						}
						cursorPositions[16] = 0;
						menuState = 2;
						++cmdCounter;
						// Queuing an action ends this pass; types 43 to 45 only advance and let
						// the loop keep going.
						i = 0;
						break;
					case 43:
						Sprite sprite = getSprite(flagTable[n + 1]);
						sprite.setAnimation(flagTable[n + 2]);
						sprite.setPosition(flagTable[n + 3], flagTable[n + 4]);
						effects[effectCount] = sprite;
						++effectCount;
						++cmdCounter;
						break;
					case 44:
						menuParams[0] = flagTable[n + 1];
						menuParams[1] = flagTable[n + 3];
						menuParams[2] = flagTable[n + 2];
						++cmdCounter;
						break;
					case 45:
						menuParams[3] = cmdCounter;
						++cmdCounter;
						break;
					default:
						break;
				}
			}
		}
		return bl;
	}

	private static void enterBattleMenu() {
		for (int i = 0; i < 4; i++) {
			menuParams[i] = -1;
		}
		renderFlags = 31;
		lastKey = -1;
		for (int i = 0; i < 4; i++) {
			menuParams[i] = -1;
		}
		battleTimer = 40;
		currentScene = Scene.obtain();
		currentScene.start(12, 0);
		Scene.kind = 1;
		activeSprite.reset();
		choosePhase();
		battlePanel.selection = 6;
		if (activeSprite.animation == 6) {
			if (activeSprite.heroValues[3] < activeSprite.heroValues[4] / 3) {
				activeSprite.setAnimation(9);
			} else {
				activeSprite.setAnimation(0);
			}
		}
		changeMode(11);
	}

	private static void startEnemyScene() {
		currentScene = Scene.obtain();
		currentScene.start(9, 0);
		currentScene.queue(currentUnitIndex, 0, sceneParam, currentUnitIndex, 1);
	}

	private static void waitForScene() {
		if (currentScene == null) {
			startEnemyScene();
			return;
		}
		// The flag is raised before the update, and mode 10 follows only if it is still raised
		// afterwards.
		Scene.finished = true;
		currentScene.update();
		if (Scene.finished) {
			activeSprite.heroValues[19] = 0;
			changeMode(10);
		}
	}

	private static void closeCurrentScene() {
		renderFlags = 31;
		if (menuState == 1) {
			selectEnemyAction();
		}
		changeMode(2);
		currentScene.release();
		currentScene = null;
	}

	private static void refreshActorPositions() {
		for (int i = 0; i < unitTotal; i++) {
			actors[i].setPosition(actors[i].homeX, actors[i].homeY);
		}
	}

	// Picks a random skill or plain attack for the active enemy and queues it.
	private static void selectEnemyAction() {
		int i = 0;
		int n3 = -1;
		int n7 = 0;
		int i2 = randomRange(0, 100);
		int n8 = activeSprite.skillCount();
		int n9 = 0;
		// A positive heroMaxValues[30] skips the skill roll and forces a plain attack.
		if (activeSprite.heroMaxValues[30] > 0) {
			n9 = 0;
			n7 = countAliveUnits(activeSprite.heroValues[17]);
		} else {
			// Weighted roll: each skill's weight is subtracted until the roll drops below zero.
			// With weights 30 and 50 and a roll of 40, skill 1 is picked.
			for (int i3 = 0; i3 < n8; i3++) {
				int n10 = cityTable[activeSprite.heroValues[22]][14 + 2 * i3];
				if ((i2 -= n10) < 0) {
					int i4 = cityTable[activeSprite.heroValues[22]][13 + 2 * i3];
					if (activeSprite.heroValues[5] >= skillTable[i4][3]) {
						n9 = 1;
						n3 = i3;
						break;
					}
					// When the picked skill costs more than heroValues[5] holds, its weight is
					// given back and later skills get the same roll, so a later skill can still
					// fire; with none left the unit attacks plainly.
					i2 += n10;
				}
			}
		}
		int index;
		// The target side is normally the other value of heroValues[17]; with heroMaxValues[30]
		// positive and more than one living unit on its own side, the unit's own side is used
		// instead.
		if (activeSprite.heroValues[17] == 0) {
			if (activeSprite.heroMaxValues[30] <= 0 || n7 <= 1) {
				index = 1;
			} else {
				index = 0;
			}
		} else if (activeSprite.heroMaxValues[30] > 0 && n7 > 1) {
			index = 1;
		} else {
			index = 0;
		}
		i = randomRange(0, countAliveUnits(index));
		commandHead = 0;
		commandTail = 0;
		// The queue is 4, then 1/2 pairs: a plain attack picks entry 0 and then a target, while a
		// skill picks entry 1, then the skill slot, then the target.
		switch (n9) {
			case 0:
				queueCommand(4, 0);
				queueCommand(1, 0);
				queueCommand(2, 0);
				queueCommand(1, i);
				queueCommand(2, 0);
				break;
			case 1:
				queueCommand(4, 0);
				queueCommand(1, 1);
				queueCommand(2, 0);
				queueCommand(1, n3);
				queueCommand(2, 0);
				queueCommand(1, i);
				queueCommand(2, 0);
		}
		cursorPositions[16] = 0;
	}

	private static void stopBattlePanel() {
		renderFlags = 31;
		if (null != battlePanel && battleResult == 2) {
			battlePanel.dismiss();
		}
		cursorSprite.refresh();
	}

	static void handleMenuInput(SceneNode node) {
		boolean flag = true;
		switch (menuState) {
			case 0:
				if (node.slot == 1) {
					node.slot = 0;
					node.children[1].activate();
					return;
				}
				handleNavigation(node.screenId, node.selection, isKeyPressed(4112), isKeyPressed(1032), isKeyPressed(258), isKeyPressed(16388), isKeyPressed(264224), true);
				if (isKeyPressed(64)) {
					actionMode = 6;
				}
				node.visible = true;
				break;
			case 1:
			case 2:
				actionFlags = 7;
				advanceCommand(node);
				flag = false;
				break;
			case 3:
				changeMode(6);
				return;
		}
		if (actionMode >= 0) {
			node.visible = false;
			// Once menuParams[0] fixes a required action, choosing any other one runs the script
			// from the command index held in menuParams[3].
			if (menuParams[0] >= 0 && actionMode != menuParams[0]) {
				openResultScene();
				return;
			}
			switch (actionMode) {
				case 0:
					actionType = 0;
					// 40 with bit 1 or bit 2 added goes into the unit mask when heroMaxValues[30]
					// is set; otherwise the mask uses 34.
					if (activeSprite.heroMaxValues[30] > 0) {
						damageBase = 40;
						int n2;
						if (countAliveUnits(activeSprite.heroValues[17]) > 1) {
							n2 = 1;
						} else {
							n2 = 2;
						}
						damageBase |= n2;
					} else {
						damageBase = 34;
					}
					if (activeSprite.heroValues[17] == 0) {
						renderFlags |= 1024;
					}
					hitDamage = buildUnitMask(damageBase);
					activeIndex = findNextActiveUnit(currentUnitIndex, 1, true);
					targetMode = 1;
					activeSprite.heroValues[24] = 0;
					changeMode(3);
					break;
				case 1:
					actionType = 1;
					int count;
					if ((count = activeSprite.skillCount()) > 0) {
						dialogPanel.configure(32, 10, 60, 130, 142, true);
						dialogPanel.activate();
						dialogPanel.visible = flag;
					} else {
						nextScreenId = 1974;
						dialogPanel.configure(8, 40, 130, 160, 60, false);
						dialogPanel.activate();
					}
					activeSprite.heroValues[24] = 1;
					break;
				case 2:
					activeSprite.heroValues[24] = 3;
					activeSprite.setAnimation(6);
					changeMode(6);
					break;
				case 3:
					if (actionArgs[0] > 0) {
						int randomValue = randomRange(0, 100);
						// Rolls of 75 and up choose action type 4, lower rolls type 5; without
						// actionArgs[0] the type is always 6.
						if (randomValue >= 75) {
							actionType = 4;
							callTarget = 1980;
						} else {
							actionType = 5;
							callTarget = 1981;
						}
						cursorPositions[node.screenId] = 0;
					} else {
						actionType = 6;
						callTarget = 1982;
					}
					activeSprite.heroValues[24] = actionType;
					callValue = 20;
					enterMenuState(1, 3);
					changeMode(5);
					break;
				case 4:
					actionType = 2;
					int count2;
					// The list size less one must be positive, so a list holding a single entry
					// shows the empty message instead.
					if ((count2 = cellPool[9].size() - 1) > 0) {
						dialogPanel.configure(33, 10, 60, 130, 142, true);
						dialogPanel.activate();
						dialogPanel.visible = flag;
					} else {
						nextScreenId = 1975;
						dialogPanel.configure(8, 40, 130, 160, 60, false);
						dialogPanel.activate();
					}
					activeSprite.heroValues[24] = 2;
					break;
				case 5:
					releaseEffectList();
					Effect newProjectile;
					(newProjectile = Effect.obtain()).id = itemCounts[3] > 0 ? 7 : 13;
					newProjectile.amount = 1;
					cellListHead.add(newProjectile);
					dialog = SceneNode.obtain();
					dialog.configure(47, 0, 0, 240, 320, true);
					dialog.dirty = true;
					dialog.model = newProjectile;
					dialog.activate();
					changeMode(15);
					break;
				case 6:
					Effect node2 = cellPool[7];
					for (int i = 0; i < dbRecords.length; i++) {
						// The same field 4 filter of 0 or 1 as setup step 4 selects the records
						// listed here.
						if (dbRecords[i][4] == 1 || dbRecords[i][4] == 0) {
							Effect newNode = Effect.obtain();
							newNode.id = i;
							newNode.category = 7;
							node2.add(newNode);
							node2 = node2.next;
						}
					}
					dialogPanel.configure(43, 32, 56, 176, 208, true);
					dialogPanel.children[0].children[0].params[0] = 1;
					dialogPanel.children[1].children[0].params[0] = 1;
					dialogPanel.activate();
					break;
			}
		}
	}

	private static void openResultScene() {
		currentScene = Scene.obtain();
		currentScene.start(11, 0);
		currentScene.scriptIndex = menuParams[3];
		actionArgs[3] = 0;
		Scene.kind = 2;
		changeMode(11);
	}

	// Steps through the units until one whose bit is set in the mask.
	private static int findNextActiveUnit(int start, int step, boolean wrap) {
		int current = start;
		do {
			int next;
			// Adding unitTotal before the modulo keeps a negative step in range: with 5 units,
			// start 0 and step -1 give (−1 + 5) % 5 = 4.
			current = ((next = current + step) + unitTotal) % unitTotal;
			// Without wrap, coming back to the start after a full circle returns -1.
			if (!wrap && current == start) {
				return -1;
			}
		} while ((hitDamage & 1 << current) == 0);
		return current;
	}

	private static int computeSelectionDelta() {
		Sprite current = actors[currentUnitIndex];
		Sprite target = actors[activeIndex];
		int currentRow = countUnits(current.heroValues[17]);
		int targetRow = countUnits(target.heroValues[17]);
		int delta = activeIndex - currentRow;
		if (targetRow == 1) {
			delta = 1;
		}
		// With two units in the target row, a delta of 1 becomes 2.
		if (targetRow == 2 && delta == 1) {
			delta++;
		}
		return delta;
	}

	private static int getBonusFlag(int targetIndex) {
		int result = 0;
		int row;
		// Returns 1 only when the target's row count is 2 and the index is 1.
		if ((row = countUnits((actors[activeIndex]).heroValues[17])) == 2 && targetIndex == 1) {
			result++;
		}
		return result;
	}
}
