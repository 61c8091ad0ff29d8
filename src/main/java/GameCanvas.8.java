import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
	//---------------------------------------------------------------------------------------

	/** 現在のシーン */
	static Scene 		currentScene;

	/** ダイアログコントロールを定義 */
	static SceneNode 		dialog = null;
	static SceneNode 		infoPanel = null;
	/** 戦闘パネル */
	static SceneNode 		battlePanel = null;
	static SceneNode 		dialogPanel = null;
	static SceneNode		activeMenu = null;

	static int 			gameState;
	static int 			gameMode;

	static short 	cursorCol;
	static short 	cursorRow;
	static short 	cameraStepX;
	static short 	cameraStepY;

	/** 描画オフセット */
	static short 	offsetX;
	static short		moveCost;

	static int 			beginEnemyTurn;

	static Sprite 		selectedSprite = null;
	static Sprite 		targetSprite = null;

	static int 	   	currentCmd = -1;
	static int			cmdNext = -1;

	static Effect[] 	cellPool = new Effect[12];
	static Effect 		effectPool;

	/** ターン順バーの開始X座標 */
	static int 			turnBarX = 0;

	static byte[] keyStates;
	static byte[] prevKeyStates;

	static Graphics screenGraphics = null;

	static int[] 		rectParams = new int[4];
	static int[] 		slotValues = new int[16];
	static int[] 		slotTimers = new int[16];
	static byte[] 		slotFlags = new byte[16];

	static int 			gold = 0;

	static int[] 		pathNodes = null;
	static int[] 		pathCosts = null;

	static int 			effectWait = 0;
	static int   	musicVolume = 0;

	/** ゲーム内の時間 */
    static long frameTick = 0L;

	static boolean 			audioEnabled;

    /** バックバッファを定義 */
    static Image 		  backBuffer;

    /** バックバッファのグラフィックコンテキストを定義 */
    static Graphics 	backGraphics;

    static int mapPixelWidth = 0;
	static int mapPixelHeight = 0;

	/** 段階的な解放・初期化の進行ステップ */
	static int 			stateStep = 0;

	static int				lastChoice = -1;

	static int[] 		itemCounts = new int[255];

	/** 一般画像キャッシュを定義 */
	static Image[] 	imageCache = null;
	/** アイコンスプライトを定義 */
	static Sprite 		iconSprite = null;

	/** 描画対象スプライトの数 */
	static int			spriteCount = 0;
    static Sprite[] activeSprites = new Sprite[256];

	static Sprite			actors[] = null;

	static Image 		battleBackground = null;
	static Sprite 		cursorSprite2 = null;

    static Sprite[] heroes = null;
    static Sprite[] enemies = null;

	/** 対象ユニットのビットマスク */
	static int 			hitDamage = 0;

	static Sprite[] 	effects = new Sprite[16];
	static int				effectCount = 0;

	static int[][] 		dbRecords;
	static int[][][] 	cellData;
	static int[][] buildingTable;
	static int[][] 		cityTable;
	static int[][] enemyGroups;
	static int[][] cityLimits;

    static int cmdCounter = 0;

	static int[] 	actionParams = new int[64];

	static int 			selectionIndex = 0;

	/** 種別・インデックスと値の組を並べたイベント列 */
    static int[] eventQueue = new int[128];
    static int eventCount = 0;

    static int[] actionArgs = null;

	/** 戦闘画面の描画モード */
	static int 			battlePhase = 0;

	static int 			defaultMenu = -1;

	/** 回転順序 */
	static int[] 		turnOrder = new int[6];

	/** ユニット合計 */
	static int 				unitTotal;

	/** 選択中のユニットインデックス */
	static int				activeIndex = 0;

	/** 戦闘結果 */
    static int battleStep = 0;

	static boolean 			hasSave = false;

	static int 			turnCounter = 0;
	static int 			currentUnitIndex = 0;

	static int				menuState = 0;

	static int[]		menuParams = new int[4];

	/** アクションキューを定義 (1件につき4要素) */
	static int[] 		actionQueue = new int[1024];
	static int 			actionQueueSize = 0;
	/** 選択キューのインデックス */
	static int 			actionQueueIndex = 0;

	/** アクティブなエンティティ */
	static Sprite 		activeSprite = null;

	static int 			actionType = 0;
    static int actionTarget = 0;
	static int actionDelay = 0;

	static int			effectCount2;
	/** 1件につき6要素 (x, y, 値, 画像, 種別, 経過フレーム) */
	static int[] 		effectBuffer = new int[192];

	/** オーバーレイ表示フラグ */
	static int 			overlayFlags = 0;
	/** 描画フラグ */
	static int 			renderFlags = 0;

	static int damageBase = 0;

	static int[] 		cursorSteps = new int[32];

    static int nextScreenId;

	static int			heroCount = 0;
    static int[] partyIndices2 = new int[3];

	static byte[] keyBuffer = new byte[2];

	static boolean 			hasPendingSave = false;

	/**
	 *アクションを入力処理
	 */
  static void handleInput2(final SceneNode window)
  {
    boolean confirmed = false;
    boolean flag_next = false;
    switch (menuState)
    {
      case  0:
        if (wasJustPressed(264224))
          flag_next = true;
        if (wasJustPressed(524288))
        {
          changeMode(2);
          return;
        }
        if (wasJustPressed(258))
        {
          activeIndex = findNextActiveUnit(activeIndex,-1,true);
          break;
        }
        if (wasJustPressed(16388))
          activeIndex = findNextActiveUnit(activeIndex,1,true);
        break;

      case  1:
      case  2:
        // Enables the cursor background, the sprites and the unit bars, and leaves off the marker
        // drawn under bit 8.
        renderFlags = 7;
        advanceCommand(window);
        if (SceneNode.quitRequested)
        {
          // Moves the selection by the step stored for this window's screen id, then confirms.
          activeIndex = findNextActiveUnit(activeIndex, cursorSteps[window.screenId], true);
          flag_next   = true;
        }
        break;

      default:
        break;
    }

    if (flag_next)
    {
      // A menuParams[2] of 0 or more locks the choice to that unit, and confirming on any other
      // unit aborts instead.
      if((menuParams[2]>=0)&&(activeIndex!=menuParams[2]))
      {
        abortSelection();
        return;
      }

      switch (actionType)
      {
        case  0:
          overlayFlags &= ~0x400;
          overlayFlags |= 0x800;

          if(activeSprite.attrs[17]==0)
            actionDelay = cellData[activeSprite.attrs[22]][0][12];
          else
            actionDelay = dbRecords[activeSprite.attrs[22]][26];

          confirmed=true;
          break;

        case  1:
          {
            if(cityTable[actionTarget][3]>=0)
            {
              overlayFlags &= ~0x400;
              overlayFlags |= 0x100;
              // A non-negative cost is paid from attrs[5] and shows the 0x100 banner. A negative
              // cost is paid from gold by its absolute value, so -30 takes 30 gold.
              activeSprite.attrs[5] -= cityTable[actionTarget][3];
            }
            else
              gold -= Math.abs(cityTable[actionTarget][3]);

            actionDelay = cityTable[actionTarget][17];
            confirmed = true;
          }
          break;

        case  2:
          {
            // Targets up to damageBase units starting at the selection, or 3 when damageBase is 0
            // or less, but never more than the living units on that side.
            int maxTargets = damageBase > 0 ? damageBase : 3;
            int idx = activeIndex;
            int count = Math.min(maxTargets, countAliveUnits(activeSprite.attrs[17]));
            int hits = 0;
            for (int i = 0; i < count; i++)
            {
              final Sprite target = heroes[idx];
              applySkill(actionTarget, target);
              if (countSkillHits() > 0)
                hits++;
              clearSkillTargets();
              idx = findNextActiveUnit(idx, 1, true);
            }
            // The item is used and the action is confirmed only if at least one target was hit.
            // Otherwise the game returns to mode 2 and shows the message panel.
            if (hits > 0)
            {
              adjustItem(actionTarget, 7, -1);
              actionDelay = buildingTable[actionTarget][12];
              confirmed   = true;
              break;
            }
            changeMode(2);
            dialogPanel.configure(8,40,130,160,60,true);
            dialogPanel.show();
            nextScreenId = 1918;
          }
          break;

        default:
          break;
      }

      if (confirmed)
      {
        cursorSteps[16] = 0;
        currentScene = Scene.obtain();
        currentScene.setTiles(0,0);
        currentScene.setHint(currentUnitIndex,actionType,actionTarget,activeIndex,damageBase);
        // The scene runs the action for the delay chosen above.
        currentScene.timeout = actionDelay;
        changeMode(7);
      }
    }
  }

  private static void clearUnitFlags()
  {
    // Clears attrs[19] on every unit in heroes.
    for(int i=0;i<unitTotal;i++)
      heroes[i].attrs[19] = 0;
  }

  private static void resolveTurnEvents()
  {
    switch (battleStep)
    {
      case 0:
        {
          int goldBase      = 0;
          int[] levelReward = new int[4];
          int score         = 0;

          // Reset so that the loop below walks only the events added while resolving this battle.
          eventCount = 0;
          for (int e = 0; e < 3; e++)
          {
            int cid;
            if ((cid = enemyGroups[actionArgs[2]][0 + e]) >= 0)
            {
              goldBase += dbRecords[cid][2];
              score += dbRecords[cid][4];

              for (int i = 0; i < 4; i++)
              {
                final Sprite hero;
                // Units already at the last row of their cellData table earn nothing from this
                // enemy.
                if ((hero = actors[i]).attrs[13] < cellData[i].length - 1)
                {
                  int rate;
                  if ((hero.attrs[18] & 1) == 0)
                  {
                    if ((hero.flags[13] == 1) && hero.attrs[13] < itemCounts[2])
                      rate = 100;
                    else if ((hero.flags[12] == 1) && hero.attrs[13] < itemCounts[2])
                      rate = 100;
                    else
                      rate = 0;
                  }
                  else
                    rate = 0;
                  // Scales the rate down by 10 percent for each level the unit's attrs[13] is
                  // above the enemy's column 1 value, clamped to 0..10 levels. For example, level
                  // 7 against 5 gives 100 * 8 / 10 = 80, and an enemy reward of 50 then adds 50 *
                  // 80 / 100 = 40. A gap of 10 or more gives 0, and units at or below that value
                  // keep the full rate.
                  rate = rate * (10 - Math.min(10, Math.max(0, hero.attrs[13] - dbRecords[cid][1]))) / 10;

                  //get the level reward
                  levelReward[i] += dbRecords[cid][3] * rate / 100;
                }
              }

              for (int i = 0; i < 3; i++)
              {
                int id;
                int chance;
                // Each enemy row holds three (id, chance) drop pairs at columns 19 to 24. A
                // negative id or a chance of 0 or less means no drop.
                if ((id = dbRecords[cid][19 + (i << 1)]) >= 0 && (chance = dbRecords[cid][20 + (i << 1)]) > 0
                    && randomRange(0, 100) <= chance)
                  accumulate(id, 1);
              }
            }
          }

          for (int e = 0; e < eventCount; e++)
          {
            boolean captured = false;

            int type = getTableKind(eventQueue[e << 1] & 0xFFFF);
            int tid = getTableIndex(eventQueue[e << 1]);

            Effect item;
            // An item of kind 6 already held at or above its cityLimits cap is skipped entirely,
            // with no message queued.
            if ((type == 6) && ((item = cellPool[2].find(tid)) != null) && (item.amount >= cityLimits[tid][0]))
              captured = true;

            if (!captured)
            {
              // Kind 1 entries whose buildingTable column 4 is 1 are stored as kind 7.
              // runStateStep step 3 folds kind 7 back to 1.
              if ((type == 1) && (buildingTable[tid][4] == 1))
                type = 7;

              // Otherwise the gained amount is clamped to that cap before it is shown and added.
              if ((type == 6) && (eventQueue[(e << 1) + 1] >= cityLimits[tid][0]))
                eventQueue[(e << 1) + 1] = cityLimits[tid][0];

              queueAction(4, eventQueue[(e << 1) + 1], eventQueue[e << 1], 0);
              adjustItem(tid, type, eventQueue[(e << 1) + 1]);
            }
          }

          //add the money
          queueAction(5, goldBase, 0, 0);
          // The message shows goldBase, but the amount added is multiplied by itemCounts[1]. For
          // example, 40 gold with a multiplier of 2 adds 80.
          int total_gold = goldBase * itemCounts[1];
          gold += total_gold;

          for (int i = 0; i < 4; i++)
          {
            if (levelReward[i] > 0)
            {
              // The multiplier is applied after the per-enemy rewards have been summed.
              levelReward[i] *= itemCounts[0];
              boolean bonus;
              if (actors[i].flags[13] == 1)
                bonus = true;
              else
                bonus = false;

              if (bonus)
              {
                // Only party members get a message: type 0 while the next level is still below
                // itemCounts[2], type 10 otherwise. advanceAnimation runs for every unit with a
                // reward.
                if ((actors[i].attrs[13] + 1) < itemCounts[2])
                  queueAction(0,i,levelReward[i],0);
                else if ((actors[i].attrs[13] + 1) >= itemCounts[2])
                  queueAction(10,i,levelReward[i],0);
              }

              advanceAnimation(i, levelReward[i], bonus);
            }
          }
          queueAction(9, score,0,0);

          cmdCounter += score;
          return;
        }

      case 1:
        queueAction(7,0,0,0);
        return;

      case 2:
        queueAction(6,0,0,0);
        break;

      default:
        break;
    }
  }

  private static void advanceActiveUnit()
  {
    // Steps through turnOrder cyclically, skipping units with bit 0 of attrs[18] set. At least one
    // unit must have that bit clear, or the loop does not end. attrs[24] is reset on every unit
    // visited, skipped ones included.
    do
    {
      turnCounter++;
      // turnOrder holds six entries, so unitTotal must be between 1 and 6.
      currentUnitIndex = turnOrder[turnCounter % unitTotal];
      activeSprite = heroes[currentUnitIndex];
      activeSprite.attrs[24] = 0;
    } while ((activeSprite.attrs[18] & 1) != 0);

    battlePhase = 0;
  }

  private static void choosePhase()
  {
    // A positive status[30] always gives menu state 1. Otherwise a positive status[29] gives state
    // 3, units with attrs[17] of 0 get state 0, and the rest get state 1.
    if(activeSprite.status[30] <= 0)
    {
      if (activeSprite.status[29] > 0)
      {
        menuState = 3;
        return;
      }

      if (activeSprite.attrs[17] == 0)
      {
        menuState = 0;
        return;
      }
    }

    menuState = 1;
  }

  private static void queueAction(final int type, final int a, final int b, final int c)
  {
    // Each entry takes four ints (type, a, b, c). Entry 3 starts at offset 12, so the 1024-int
    // array holds at most 256 entries.
    final int offset = actionQueueSize << 2;
    actionQueue[offset + 0] = type;
    actionQueue[offset + 1] = a;
    actionQueue[offset + 2] = b;
    actionQueue[offset + 3] = c;
    actionQueueSize++;
  }

  private static void closeDialog()
  {
    dialog.update();
    overlayFlags = 31;
    if (null != dialog)
    {
      overlayFlags |= 0x40;
      return;
    }
    changeMode(defaultMenu);
  }

  private static void runActionQueue()
  {
    // Shows one entry per call, and moves to phase 6 once every entry has been shown.
    if(actionQueueIndex >= actionQueueSize)
    {
      setPhase((byte) 6);
      return;
    }

    int offset = actionQueueIndex<<2;

    //give different window
    switch(actionQueue[offset])
    {
      case 0:
        actionParams[2] = actionQueue[offset+1];
        actionParams[1] = actionQueue[offset+2];
        dialog = SceneNode.obtain();
        dialog.configure(10, 32, 135, 176, 50, true);
        changeMode(13);
        break;

      case 2:
        actionParams[2] = actionQueue[offset+1];
        actionParams[1] = actionQueue[offset+2];
        dialog = SceneNode.obtain();
        dialog.configure(11, 32, 95, 176, 130 + GameConstants.MB_BOX_EXTRA_HEIGHT, true);
        changeMode(13);
        break;

      case 3:
        actionParams[2] = actionQueue[offset+1];
        actionParams[3] = actionQueue[offset+2];
        dialog = SceneNode.obtain();
        dialog.configure(14, 32, 135, 176, 50, true);
        changeMode(13);
        break;

      case 4:
        {
          int kind = getTableKind(actionQueue[offset+2] & 0xFFFF);
          int index = getTableIndex(actionQueue[offset+2]);
          actionParams[0] = kind;
          actionParams[2] = index;
          actionParams[1] = actionQueue[offset+1];
          dialog = SceneNode.obtain();
          dialog.configure(9, 32, 135, 176, 50, true);
          changeMode(13);
          break;
        }

      case 5:
        actionParams[0] = 5;
        actionParams[1] = actionQueue[offset+1];
        dialog = SceneNode.obtain();
        dialog.configure(9, 32, 135, 176, 50, true);
        changeMode(13);
        break;

      case 7:
        actionParams[0] = 1978;
        dialog = SceneNode.obtain();
        dialog.configure(12, 32, 135, 176, 50, true);
        changeMode(13);
        break;

      case 8:
        actionParams[2] = actionQueue[offset+1];
        actionParams[1] = actionQueue[offset+2];
        dialog = SceneNode.obtain();
        dialog.configure(50, 32, 135, 176, 50, true);
        changeMode(13);
        break;

      case 9:
        dialog = SceneNode.obtain();
        dialog.configure(53, 32, GameConstants.SCORE_BOX_Y, 176, GameConstants.SCORE_BOX_HEIGHT, true);
        dialog.timeout = 1977;
        dialog.redrawPending = actionQueue[offset+1];
        changeMode(13);
        break;

      case 10:
        actionParams[2] = actionQueue[offset+1];
        actionParams[1] = actionQueue[offset+2];
        dialog = SceneNode.obtain();
        dialog.configure(54, 32, 135, 176, 50, true);
        changeMode(13);
        break;

      default:
        break;
    }

    if(dialog != null)
    {
      dialog.dirty = true;
      dialog.visible = true;
    }

    // The index also advances for types with no case above, so those entries are passed over.
    actionQueueIndex++;
  }

	private static void handleConfirm()
	{
		// On confirmation, actionType picks the next mode. Type 4 first resolves with battleStep
		// 2, which queues action type 6.
		if(wasJustPressed(264224))
		{
			switch(actionType)
			{
				case 4:
					battleStep = 2;
					resolveTurnEvents();
					changeMode(4);
					return;
				case 5:
					changeMode(12);
					return;
				case 6:
					changeMode(2);
					break;
				default:
					break;
			}
		}
	}

  private static void runStateStep()
  {
    // Performs one step per call and always advances stateStep, spreading release and reload work
    // across frames. Steps 0, 2 and 5 end with System.gc().
    switch (stateStep)
    {
      case 0:
        if (hasPendingSave)
          stopMusic();

        if (battleBackground != null)
        {
          battleBackground = null;

          cursorSprite2.release();
          cursorSprite2 = null;
        }

        System.gc();
        break;

      case 1:
        for (int i = 0; i < unitTotal; i++)
        {
          final Sprite hero = heroes[i];
          if (hero != null)
          {
            hero.frameData = null;
            imageCache[hero.imageIndex] = null;

            //clear the status
            for (int j = 0; j < 40; j++)
              hero.status[j] = 0;
          }
        }
        break;

      case 2:
        for (int i = 0; i < unitTotal; i++)
        {
          final Sprite hero = heroes[i];

          if (hero.attrs != null)
          {
            // Units with attrs[17] of 0 keep their attrs and only detach their effect list. All
            // others lose attrs and have every effect recycled.
            if (hero.attrs[17] == 0)
              hero.effectList.next = null;
            else
            {
              hero.attrs = null;

              Effect next;
              for (Effect n = hero.effectList.next; null != n; n = next)
              {
                // next is read before unlink, so the walk does not rely on the removed node's
                // link.
                next = n.next;
                n.unlink();
                n.recycle();
              }
            }
          }
        }
        System.gc();
        break;

      case 3:
        {
          // Moves every pending entry of cellPool[9] into the inventory, then empties the list.
          Effect n = cellPool[9].next;
          while (null != n)
          {
            int id = n.id;
            int rate = n.amount;
            byte type;
            if ((type = n.type) == 7)
              type = 1;
            adjustItem(id,type,rate);

            Effect old = n;
            n = n.next;
            old.unlink();
            old.recycle();
          }
          cellPool[9].next = null;
          break;
        }

      case 4:
        for (int i = 0; i < 4; i++)
        {
          // Party members left at 0 or less in attrs[3] are restored to 1.
          if (actors[i].flags[13] == 1 && actors[i].attrs[3] <= 0)
            actors[i].attrs[3] = 1;
        }

        activeSprite = null;
        break;

      case 5:
        if (battlePanel != null)
        {
          battlePanel.release();
          battlePanel = null;
        }

        dialogPanel = null;
        if (activeMenu != null)
        {
          activeMenu.release();
          activeMenu = null;
        }

        hasSave = false;
        menuState    = 0;
        selectionIndex = 0;
        System.gc();
        break;

      case 6:
        if (lastChoice >= 0)
          loadTiles();
        break;

      case 7:
        // The back buffer is created once and reused; only its Graphics is fetched again.
        if (backBuffer == null)
          backBuffer = Image.createImage(mapPixelWidth, mapPixelHeight);
        backGraphics = backBuffer.getGraphics();

        audioEnabled = true;
        break;

      case 8:
        if (hasPendingSave) playMusic(keyBuffer[0]);
        switch (battleStep)
        {
          case 0:
            setPhase((byte) 0);
            break;

          case 1:
            // When actionArgs[1] is 1, every party member is restored to at least 1 in attrs[3]
            // and has attrs[18] cleared before phase 0. Otherwise sub-phase 14 is entered.
            if (actionArgs[1] == 1)
            {
              itemCounts[21] = 1;

              for (int i = 0; i < 4; i++)
              {
                final Sprite hero = actors[i];

                if (hero.flags[13] == 1)
                {
                  hero.attrs[3] = Math
                    .max(hero.attrs[3], 1);
                  hero.attrs[18] = 0;
                }
              }

              setPhase((byte) 0);
              break;
            }
            setSubPhase((byte) 14);
            break;

          case 2:
            setPhase((byte) 0);
            break;

          default:
            break;
        }

        effectWait = 0;
        musicVolume = 0;
        break;

      default:
        break;
    }
    stateStep++;
  }

  private static void drawUnits2(final Graphics g, final int left, final int up)
  {
    Sprite si = null;
    if ((renderFlags&1) != 0)
      cursorSprite2.paint(g,left,up);
    else if (beginEnemyTurn > 0)
      fillClippedRect(g,0,0,0,240,250);

    randomRangeCheck(0,spriteCount-1);

    for (int i = 0; i < spriteCount; i++)
    {
      si = activeSprites[i];
      if (si.flags[1] == 1)
      {
        if ((renderFlags&2)!=0)
          si.paint(g,left,up);

        if ((renderFlags&4)!=0)
        {
          final int x = si.X - left;
          final int y = si.Y + si.attrs[23] - up;

          // alive
          if ((si.attrs[18] & 1) == 0 && si.attrs[17] == 1)
          {
            drawClippedRect(g,0x58181A, x - 19 - 1, y - 1, 39, 3);
            fillClippedRect(g,0xFFFFFF, x - 19, y, 38, 2);
            // The bar width is proportional to attrs[3] over attrs[4], so 30 of 60 fills 19 of 38
            // pixels. The dark outline is drawn one pixel around the fill.
            fillClippedRect(g,0xFF0000, x - 19, y, 38 * si.attrs[3] / si.attrs[4], 2);
          }
          paintUnitBars(g,si);
        }
      }
    }
  }

  private static void paintUnitBars(final Graphics g, final Sprite si)
  {
    for (int i = 0; i < 5; i++) // draw unit states
    {
      // Status slots 21 to 25 draw icon frames 101 to 105, 8 pixels apart, starting 16 pixels left
      // of the unit.
      if (si.status[21 + i] > 0)
        iconSprite.drawFrameTransformed(g,101+i,si.X+i*8-16, si.Y+si.attrs[23]-10,0);
    }
  }

  private static void paintEffects(final Graphics g)
  {
    // Each entry is six ints, so effectBuffer holds at most 32 entries.
    for(int i = 0; i<effectCount2; i++)
    {
      int count = i*6;

      // Entries are drawn for five frames, rising 8 pixels per frame. After that they stay in the
      // buffer but are no longer drawn.
      if(effectBuffer[count+5]<5)
      {
        switch(effectBuffer[count+4])
        {
          case 0:
            drawSignedNumber(g,effectBuffer[count+3],true,effectBuffer[count+2],effectBuffer[count+0],effectBuffer[count+1],20);
            break;
          case 1:
            iconSprite.drawFrameTransformed(g,effectBuffer[count+3],effectBuffer[count+0],effectBuffer[count+1],0);
            break;
          default:
            break;
        }
        effectBuffer[count+5]++;
        effectBuffer[count+1]-=8;
      }
    }
  }

  private static void paintAllSprites(final Graphics g)
  {
    for (int i = 0; i < enemies.length; i++)
    {
      if (!enemies[i].hidden)
      {
        enemies[i].paint(g,0,0);
      }
    }
  }

  private static void paintActiveSprite(final Graphics g)
  {
    if (!enemies[currentUnitIndex].hidden)
    {
      enemies[currentUnitIndex].paint(g,0,0);
    }
  }

  private static void paintScene(final Graphics g)
  {
    final Sprite activeSprite = GameCanvas.activeSprite;

    drawUnits2(g, offsetX, moveCost);

    drawUnits(g, offsetX, moveCost);

    //show the message box
    if (dialog != null)
      dialog.paint(g);

    // Phase-specific layers are drawn after the units and the dialog. paintOverlays runs last so
    // the overlays stay on top.
    switch (battlePhase)
    {
      case 1:
        paintEffects(g);
        break;

      case 2:
        if ((renderFlags&8)!=0)
          iconSprite.paintFrame(g, activeSprite.markerX - 5, activeSprite.markerY + activeSprite.attrs[23] - 15 + (int) GameCanvas.frameTick % 2, 72);
        break;

      case 3:
        paintRangeMarkers(activeSprite, g);
        break;

      case 5:
        paintMessage(g);
        break;

      case 6:
        paintAllSprites(g);
        break;

      case 7:
        paintEffects(g);
        break;

      case 10:
        paintActiveSprite(g);
        break;

      case 14:
      case 15:
        if (dialog != null) dialog.paint(g);
        break;

      default:
        break;
    }

    paintOverlays(g);
  }

  private static void paintRangeMarkers(final Sprite activeSprite, final Graphics g)
  {
    int idx = activeIndex;

    int cCount = damageBase > 0 ? damageBase : countAliveUnits(heroes[idx].attrs[17]);
    for (int i = 0; i < cCount; i++)
    {
      if (idx < 0)
        return;

      // mark every selected target
      if ((idx >= 0) && ((hitDamage & (1 << idx)) != 0) && ((renderFlags&8)!=0))
      {
        final Sprite hero = heroes[idx];
        iconSprite.paintFrame(g, hero.markerX - 5, hero.markerY + hero.attrs[23] - 15 + (int) GameCanvas.frameTick % 2, 72);
      }

      idx = findNextActiveUnit(idx, 1, true);
    }
  }

  private static void paintMessage(final Graphics g)
  {
    paintMode(g, 1);
  }

  private static void paintOverlays(final Graphics g)
  {
    if ((overlayFlags & 1) != 0)
    {
      drawFramedBox(g,0xF5E0C1,0,250,240,70,7,8,9);
      iconSprite.drawFrame(g,37,0,247);
      iconSprite.drawFrameTransformed(g,37,233,247,2);
    }

    if ((overlayFlags & 0x100) != 0)
      paintPauseBanner(g);

    if ((overlayFlags & 0x200) != 0)
      paintDefeatBanner(g);

    if ((overlayFlags & 0x800) != 0)
      paintVictoryBanner(g);

    if ((overlayFlags & 0x400) != 0)
      drawUnitNames(g);

    //drawheroBanner
    if ((overlayFlags & 0x2) != 0)
    {
      int x = 45;
      for (int i = 0; i < heroCount; i++)
      {
        final int pid = partyIndices2[i];
        final Sprite hero = actors[pid];

        //draw icon
        iconSprite.paintFrame(g,x,320, 68+pid);

        if ((overlayFlags & 0x8) != 0)
        {
          // The stat bars sit 30 pixels left of the icon, and the icon advances 75 pixels per
          // party member.
          drawStatBar(g,0,hero,x-30,302);
          drawStatBar(g,1,hero,x-30,312);
        }

        x += 75;
      }
    }

    // turn order bar
    if ((overlayFlags & 0x10) != 0)
    {
      drawFramedBox(g,0xFEE9CA,15,12,210,23,10,11,12);
      iconSprite.paintFrame(g,15,12, 66);
      iconSprite.paintFrame(g,225,12, 67);

      int x = turnBarX;
      for (int i = 0; i < unitTotal; i++)
      {
        // Lists living units starting from the one whose turn it is, wrapping around turnOrder.
        // Dead units leave no gap.
        final Sprite si = heroes[turnOrder[(turnCounter + i) % unitTotal]];

        if ((si.attrs[18] & 1) == 0) // alive
        {
          iconSprite.paintFrame(g,x,32, si.attrs[17] == 0 ? 77 : 78);
          si.paintFrame(g,x,32,0);
          x += 30;
        }
      }
    }

    //paint the menu state
    battlePanel.paint(g);

    if ((overlayFlags & 0x20) != 0)
      paintMenu(g);

    if(actionArgs[3] == 1)
    {
      for(int i=0; i<effectCount; i++)
      {
        effects[i].update();
        effects[i].paint(g,0,0);
      }
    }

    //show the message controls
    if ((overlayFlags & 0x40) != 0)
      dialog.paint(g);
  }

  private static void paintVictoryBanner(final Graphics g)
  {
    //draw small banner
    drawFramedBox(g,0xFEE9CA,0,220,240,25,-1,11,-1);
    drawLabel(g,1990,120,224,17,0,0);
  }

  private static void paintDefeatBanner(final Graphics g)
  {
    //draw small banner
    drawFramedBox(g,0xFEE9CA,0,220,240,25,-1,11,-1);
    drawLabel(g,actionTarget + 0,120,224,17,0,0);
  }

  private static void paintPauseBanner(final Graphics g)
  {
    //draw small banner
    drawFramedBox(g,0xFEE9CA,0,220,240,25,-1,11,-1);
    drawLabel(g,actionTarget + 1779,120,224,17,0,0);
  }
}
