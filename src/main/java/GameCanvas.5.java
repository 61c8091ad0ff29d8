import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameListener 
{ 
    /** Current scene. */
    static Scene scene;

    /** Widgets. */
    static Widget mainWidget = null, menuWidget = null, popupWidget = null;

    /** Map size. */
    static int mapWidth, mapHeight;

    /** Camera limits and movement. */
    static short cameraMinX, cameraMinY, cameraMaxX, cameraMaxY, cameraTargetX, cameraTargetY, cameraSpeed;

    static int sceneState;

    /** Controlled actor. */
    static Sprite heroSprite = null, 
    /** Last controlled actor. */
    defaultSprite = null;

    static int currentCmd = -1;
    
    /** Graphics for double buffering. */
    static Graphics screenGraphics = null;
    /** Cleared once the scene's topmost sprite has finished. */
    static boolean sceneRunning = true;

    static int[] partyIndices = new int[4];
    
    static long frameTick = 0L;
    static int scrollOffsetX= 0, scrollOffsetY= 0;

    /** State to return to when the dialog closes. */
    static byte returnState = 0;

    static int selectedSlot = -1;

    /** Script variables. */
    static int[] variables = new int[255];

    /** All actors of the scene. */
    static Sprite[] actorList = null;

    /** Sprites collected for drawing this frame. */
    static Sprite[] activeSprites = new Sprite[256];

    /** Drawn under sprites that carry the cursor flag. */
    static Sprite cursorSprite = null;

    /** Party heroes. */
    static Sprite[] heroes = null;

    /** Dialog portraits. */
    static Sprite[] portraits = null;

    static int[][] cityTable;

    static int frameCounter = 0;

    /** Target position of a blocked actor, -1 if none. */
    static int lastSlot = -1;             
    static int lastTarget = -1;

    /** Id of the controlled actor, -999 for none. */
    static int dialogIndex = -1;
    static int pendingCommand = -1;
    static int selectedIndex = 0;
    
    private static void findFreeSpot(Sprite sprite)
    {
    	int x = sprite.X;
    	int y = sprite.Y;
    	int direction = sprite.action % 4;
    	int baseX = sprite.collisionBox[0];
    	int baseY = sprite.collisionBox[1];
    	int width = sprite.collisionBox[2];
    	int height = sprite.collisionBox[3];
    	
    	GameCanvas.lastSlot = -1;
    	GameCanvas.lastTarget = -1;

    	// Tests the current position, then up to two 16-pixel steps in the facing direction given
    	// by action % 4 (0 up, 1 right, 2 down, 3 left). The third step is computed but never
    	// tested.
    	for (int i = 0;i < 3; i++)
    	{
    		// A spot is free only when all four corners of the collision box give a negative tile
    		// value.
    		if (GameCanvas.tileAtPixel(x + baseX, y + baseY) < 0
				&& GameCanvas.tileAtPixel(x + baseX + width, y + baseY) < 0
				&& GameCanvas.tileAtPixel(x + baseX, y + baseY + height) < 0
				&& GameCanvas.tileAtPixel(x + baseX + width, y + baseY + height) < 0)
			{
				GameCanvas.lastSlot = x;
				GameCanvas.lastTarget = y;
				break;
			}
    		
			switch (direction)
			{
				case 0:
					y -= 16;
					break;
				case 1:
					x += 16;
					break;
				case 2:
					y += 16;
					break;
				case 3:
					x -= 16;
					break;
			}
			
			// Stops once a step leaves the world. lastSlot and lastTarget stay -1 when no spot was
			// found.
			if (GameCanvas.isOutsideWorld( x , y ))
			{
				break;
			}
    	}
    }

    static Sprite iconSprite = null; 
    static short cameraX;  
    static short cameraY;  
    /** Number of sprites in activeSprites. */
    static int actionCount2 = 0;
    
    private static void moveTowardTarget(Sprite sprite)
    {
    	// On arrival the target is dropped. The move itself is cancelled only if no active actor
    	// (flags[1] == 1, flags[0] not 4) overlaps the sprite.
    	if (sprite.X == GameCanvas.lastSlot && sprite.Y == GameCanvas.lastTarget)
    	{
    		boolean isOverlap = false;
    		
			for (int i = 0; i < GameCanvas.actorList.length; i++)
			{
				Sprite   other = GameCanvas.actorList[ i ];
				if (other.flags[ 0 ] != 4 &&
					other.flags[ 1 ] == 1 &&
					GameCanvas.rectsOverlap( other.X + other.collisionBox[ 0 ], other.Y + other.collisionBox[ 1 ], other.collisionBox[ 2 ], other.collisionBox[ 3 ],
											 sprite.X + sprite.collisionBox[ 0 ], sprite.Y + sprite.collisionBox[ 1 ], sprite.collisionBox[ 2 ], sprite.collisionBox[ 3 ] ) ) {
					isOverlap = true;
					break;
				}
			}

			if (isOverlap)
	    	{
	    		GameCanvas.lastSlot = -1;
	    		GameCanvas.lastTarget = -1;
	    	}
			else
			{
				cancelMove(sprite);
			}
    	}
    	else
    	{
    		// Each axis moves at most flags[15] pixels per call and never overshoots: X 100,
    		// target 90, speed 4 gives 96, then 92, then 90.
    		if (sprite.X > GameCanvas.lastSlot)
	    	{
				sprite.X -= Math.min( sprite.flags[ 15], (sprite.X - GameCanvas.lastSlot) );
			} 
    		else if (sprite.X < GameCanvas.lastSlot) 
    		{	
    			sprite.X += Math.min( sprite.flags[ 15], (GameCanvas.lastSlot - sprite.X) );
			}

    		if (sprite.Y > GameCanvas.lastTarget)
	    	{
    			sprite.Y -= Math.min( sprite.flags[ 15], (sprite.Y - GameCanvas.lastTarget) );
			} 
			else if (sprite.Y < GameCanvas.lastTarget) 
			{	
				sprite.Y += Math.min( sprite.flags[ 15], (GameCanvas.lastTarget - sprite.Y) );
			}
    	}
    }
    
    private static void cancelMove(Sprite sprite)
    {
 		sprite.flags[5] = 0;
	
		// Undoes the +8 that adjustFacing adds, keeping action % 4.
		sprite.action -= 8;
		GameCanvas.lastSlot = -1; 
		GameCanvas.lastTarget = -1;
    }
    
    private static void adjustFacing(Sprite sprite)
    {
    	sprite.flags[14] = 1;
		// Actions 0-3 and 4-7 both end up in 8-11 with the same action % 4. Actions of 8 and above
		// are left alone.
		if (sprite.action < 4) {
			sprite.action += 8;
		} 
		else if (sprite.action < 8)
		{
			sprite.action += 4;

		}
    }
    
    /** Distance to the nearest active actor within Distance in the given direction, or -1. */
    static int probeBlockDistance(int x, int y, int W, int H, int direction, int Distance)
    {
    	// Stays -1 when no active actor lies in the swept box.
    	int blockDist = -1;
    	
    	int rangeOfDetectionX = x;
    	int rangeOfDetectionY = y;
    	int rangeOfDetectionW = W;
    	int rangeOfDetectionH = H;
    	
		// Grows the box by Distance on the facing side only. For direction 0 the top moves up and
		// the height grows by the same amount, so the bottom edge stays put.
		switch( direction )
		{
			case 0:
				rangeOfDetectionY -= Distance;
				rangeOfDetectionH += Distance;
				break;
			case 1:
				rangeOfDetectionW += Distance;
				break;
			case 2:
				rangeOfDetectionH += Distance;
				break;
			case 3:
				rangeOfDetectionX -= Distance;
				rangeOfDetectionW += Distance;
				break;
		}
    						 						 
    	for (int i = 0; i < GameCanvas.actorList.length; i++) 
		{
			Sprite   other = GameCanvas.actorList[ i ];
			if (other.flags[ 1 ] == 1 &&
				GameCanvas.rectsOverlap( rangeOfDetectionX, rangeOfDetectionY, rangeOfDetectionW, rangeOfDetectionH,
        			                     other.X + other.collisionBox[ 0 ], other.Y + other.collisionBox[ 1 ], other.collisionBox[ 2 ], other.collisionBox[ 3 ]) )
			{
				// The gap runs from this box's leading edge to the other box's near edge:
				// direction 1, x 10, W 16 and another left edge at 30 give 4. The largest gap
				// among the hits is kept.
				switch (direction)
				{
					case 0:
						blockDist = Math.max( blockDist , y - (other.Y + other.collisionBox[ 1 ] + other.collisionBox[ 3 ]) );
						break;
					case 1:
						blockDist = Math.max( blockDist , (other.X + other.collisionBox[ 0 ]) - (x + W) );
						break;
					case 2:
						blockDist = Math.max( blockDist , (other.Y + other.collisionBox[ 1 ]) - (y + H) );
						break;
					case 3:
						blockDist = Math.max( blockDist , x - (other.X + other.collisionBox[ 0 ] + other.collisionBox[ 2 ]) );
						break;
				}
			}
		}

    	return blockDist;
    }   

    private static void setActorAttribute(int actorIndex, int attribute, int value)
    {
		Sprite actor = GameCanvas.heroes[ actorIndex ];
		switch (attribute) 
		{ 
			case 0:
				actor.stats[ 1 ] = value;
				break;
				
			case 1:
				// Current values are clamped to their maximums, stats[4] and stats[6]. Setting a
				// maximum through attribute 2 or 4 does not re-clamp the current value.
				actor.stats[ 3 ] = Math.min( value, actor.stats[ 4 ] );
				break;
				
			case 2:
				actor.stats[ 4 ] = value;
				break;
				
			case 3:
				actor.stats[ 5 ] = Math.min( value, actor.stats[ 6 ] );
				break;
				
			case 4:
				actor.stats[ 6 ] = value;
				break;
				
			case 5:
				actor.stats[ 7 ] = value;
				break;
				
			case 6:
				actor.stats[ 8 ] = value;
				break;
				
			case 7:
				actor.stats[ 9 ] = value;
				break;
				
			case 8:
				actor.stats[ 10 ] = value;
				break;
				
			case 9:
				actor.stats[ 11 ] = value;
				break;
				
			case 10:
				actor.stats[ 13 ] = value;
				// Must follow the stats[13] write so the reload sees the new value. stats[1] is
				// copied from stats[0] afterwards, so it takes whatever loadCellState leaves
				// there.
				GameCanvas.loadCellState( actorIndex );
				actor.stats[ 1 ] = actor.stats[ 0 ];
				break;
				
			case 11:
				actor.stats[ 12 ] = value;
				break;
		}
	}

    /**
     * Add the active sprites to the double-buffer.
     * Draw the double-buffer to screen.
     * @param graphics Graphics
     */
    private static void paintWorld2(Graphics graphics)
    {
                // activeSprites is refilled from scratch every frame and holds at most 256
                // sprites.
                actionCount2 = 0;
                graphics.setClip( 0, 0, 240, 320 );
                GameCanvas.actionCount2 = 0;

                for (int i = 0; i < GameCanvas.actorList.length; i++)
			    {
                        if (GameCanvas.actorList[ i ].flags[ 1 ] == 1 &&
                        	GameCanvas.actorList[ i ].kind != 8 &&
                        	GameCanvas.actorList[ i ].isInView( GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.scrollOffsetY, GameCanvas.scrollOffsetX )) {
                                GameCanvas.addSprite( GameCanvas.actorList[ i ] );
                        }
                }

                int index = 0;

                // Runs once: only the hero at selectedIndex is drawn, and only if selectedIndex is
                // below 4 and that hero's flags[5] is at most 10.
                for (int i = 0; i < 1 && (index = selectedIndex + i) < 4 ; ++i )
			    {
                        if (GameCanvas.heroes[ index ].flags[ 1 ] == 1 &&
							GameCanvas.heroes[ index ].isInView( GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.scrollOffsetY, GameCanvas.scrollOffsetX ) &&
							GameCanvas.heroes[ index ].flags[ 5 ] <= 10) {
							GameCanvas.addSprite( GameCanvas.heroes[ index ] );
                        }
                }

                // With no sprites collected this passes an upper bound of -1.
                GameCanvas.sortSprites( 0, actionCount2 - 1 );

                for (int i = 0; i < GameCanvas.actionCount2; i++)
		        {
        			// The cursor is painted before the sprite so it sits underneath.
        			if ( GameCanvas.activeSprites[ i ].flags[ 2 ] == 1) { 
        				GameCanvas.cursorSprite.setPosition( GameCanvas.activeSprites[ i ].X, GameCanvas.activeSprites[ i ].Y ); 
        				GameCanvas.cursorSprite.paint( graphics, cameraX, cameraY ); 
        			}
        			
        			GameCanvas.activeSprites[ i ].paint( graphics, cameraX, cameraY );
        			GameCanvas.activeSprites[ i ].paintOverlay( graphics, GameCanvas.cameraX, GameCanvas.cameraY );
                }

                // The scene stops once the topmost sprite's state reaches 100
                if (GameCanvas.actionCount2 > 0 && GameCanvas.activeSprites[ actionCount2 - 1 ].flags[ 5 ] >= 100) {
					GameCanvas.sceneRunning = false;
                }
                else{
					GameCanvas.sceneRunning = true;
                }
    }
    
    private static void selectActor(int actorIndex)
    {
        GameCanvas.dialogIndex = actorIndex;

        // -999 releases control. A hero in actions 4-7 is turned back to 0-3, and that value is
        // stored as lastAction.
        if (actorIndex == -999)  {
            if (null != GameCanvas.heroSprite &&
                GameCanvas.heroSprite.action >= 4 &&
                GameCanvas.heroSprite.action <= 7) {        //面朝向
            	GameCanvas.heroSprite.action -= 4;
            	GameCanvas.heroSprite.lastAction = GameCanvas.heroSprite.action;
            }
            
            GameCanvas.heroSprite = null;
            return;
        }

        Sprite   actor = GameCanvas.getSprite( actorIndex );

        // dialogIndex already holds actorIndex when this returns.
        if (null == actor)
        {
            System.out.println( "Err: ControlActor" );            
            return;
        }
        
        GameCanvas.heroSprite = actor;
        
                    // Ids -1 to -4 select heroes 0 to 3. Ids below -4 take the previous
                    // pendingCommand instead and leave selectedIndex unchanged. Non-negative ids
                    // are used as the hero index directly.
                    if (-GameCanvas.dialogIndex > 4)
			        {
                        GameCanvas.dialogIndex = GameCanvas.pendingCommand;
                    }
                    else if (GameCanvas.dialogIndex < 0){
                            selectedIndex = -GameCanvas.dialogIndex - 1;
                    }
                    else{
                            selectedIndex = GameCanvas.dialogIndex;
                    }
                    
                    // All four heroes get flags[5] reset. Those marked by adjustFacing (flags[14]
                    // == 1) get action partyIndices[3] + 8.
                    for (int i = 0; i < 4 ; ++i ) {
						GameCanvas.heroes[ i ].flags[ 5 ] = 0;
						
                        //角色镜像翻转恢复
						if (GameCanvas.heroes[ i ].flags[ 14 ] == 1) {
                            GameCanvas.heroes[i].action = GameCanvas.partyIndices[ 3 ] + 8;  
                        }
                    }

          GameCanvas.pendingCommand = GameCanvas.dialogIndex;
          GameCanvas.defaultSprite = GameCanvas.heroSprite;
    }
    
    private static void clearSelection()
    {
    	GameCanvas.heroSprite = null;
    }

    private static void advanceAnimation(int actorIndex, int delta, boolean updateSibling)
    {
		Sprite   actor = GameCanvas.heroes[ actorIndex ];

		boolean updated = false;
		int addedLv = 0;


		// Experience is added only while stats[13] + 1 is below variables[2], so a hero at the cap
		// gains nothing.
		if (actor.stats[ 13 ] + 1 < GameCanvas.variables[ 2 ] )
		{
			actor.stats[ 1 ] += delta;
		}
		else 
		{
			actor.stats[ 1 ] += 0; 
		}
		
		// Each pass raises stats[13] and reloads through loadCellState. Nothing else here changes
		// stats[1] or stats[2], so that call must lift stats[2] above stats[1] or this loop never
		// ends.
		while (actor.stats[ 1 ] >= actor.stats[ 2 ])
		{
			updated = true;
			actor.stats[ 13 ]++;
			addedLv++;
			GameCanvas.loadCellState( actorIndex );
		}

		// A level gain refills stats[3] and stats[5] to their maximums.
		if (updated)
		{
			 //回复状态
			actor.stats[ 3 ] = actor.stats[ 4 ];
			actor.stats[ 5 ] = actor.stats[ 6 ];
			
			if (updateSibling) {
				// The level is reported one-based, as stats[13] + 1.
				GameCanvas.queueAction(2, actorIndex, actor.stats[ 13 ] + 1, 0);
			}
			
			GameCanvas.syncRecordStore( actorIndex, updateSibling, addedLv );
		}


                // Check the actor's skill list against the skill table
		if (0 < GameCanvas.skillCheckMode)
		{
			// Entries 1 to count() - 1 are checked, and entry 0 serves as the base of the queued
			// id. Only the first qualifying entry is queued, and the method returns right after
			// it.
			for (int i = 0; i < actor.skills.count() - 1; i++)
                {
                        if (GameCanvas.cityTable[ actor.skillAt( 1 + i ) ][ 12 ] >= 0 &&
                            actor.stats[ 13 ] + 1 >= GameCanvas.cityTable[ actor.skillAt( 1 + i ) + 1 ][ 19 ]) {
				GameCanvas.queueAction(8, actorIndex, actor.skillAt( 0 ) + i, 0);
                                return;
                        }
                }
		}
    }

    private static void setActorFlag12(int actorIndex, int value)
    {
		GameCanvas.heroes[ actorIndex ].flags[ 12 ] = (short) value;
    }
    
    private static void setActorFlag13(int actorIndex, int value)
    {
		GameCanvas.heroes[ actorIndex ].flags[ 13 ] = (short) value;
    }

    /**
     * Toggles an actor's flag 13.
     * @param actorIndex int
     * @return 0 when toggled, 1 or 2 when refused
     */
    private static byte toggleChoice(int actorIndex)
    {
	
		byte _ret = 0;

		// flags[13] == 1 marks a party member. Leaving is refused with 1 when heroCount is at most
		// 1, and joining is refused with 2 when heroCount is above 2. heroCount itself is not
		// changed here.
		if (GameCanvas.heroes[ actorIndex ].flags[ 13 ] == 1)
		{
			if (GameCanvas.heroCount <= 1) { //保留最后角色
				_ret = 1;
			} else {
				GameCanvas.heroes[ actorIndex ].flags[ 13 ] = 0; //exclude from party list
			}
		}
		else
		{
			if (GameCanvas.heroCount > 2)  {
				_ret = 2;
			} else {
				GameCanvas.heroes[ actorIndex ].flags[ 13 ] = 1;  //add into party list
			}
		}

		return _ret;
    }

    /** Enables the skill check in advanceAnimation when above zero. */
    static int skillCheckMode = 0;

    /**
     * Restores the heroes' stats.
     * @param repeat restore every hero, not only those with stat 3 above zero
     */
    private static void resetAnimations(boolean repeat)
    {
			Sprite actor;
		
			for (int j = 0; j < 4; j++)
			{
				actor = GameCanvas.heroes[ j ];
				if (actor.stats[ 3 ] > 0 || repeat)
				{
					actor.stats[ 3 ] = actor.stats[ 4 ];
					actor.stats[ 5 ] = actor.stats[ 6 ];
					actor.stats[ 18 ] = 0;
				}
			}
    }

    /** Text table. */
    static String[] stringTable;
    static int 
  	unitTotal;
    static int[] cursorPositions = new int[32];

    static int   actionMode = -1; 
    
    private static int getChoice()
    {
		int choice = GameCanvas.unitTotal;
		
		if (GameCanvas.heroCount > 1)
		{
	    	// With more than one hero, choices 0 and 1 are swapped. Other values pass through
	    	// unchanged.
	    	if (choice == 0)
	   	 	{
                choice = 1;
	    	} else if (choice == 1)
	    	{
                choice = 0;
	    	}
		}

		return choice;
    }

    /** Number of party heroes */
    static int
      heroCount = 0;

    /** Moves the other heroes onto the controlled actor. */
    private static void syncActorsToSelected()
    {
    	// Needs heroSprite set. Every hero except the one at selectedIndex is moved to its
    	// position.
    	for (int i = 0; i < 4; ++i)
		{
			if (i != selectedIndex)
			{
				GameCanvas.heroes[i].X = GameCanvas.heroSprite.X;
				GameCanvas.heroes[i].Y = GameCanvas.heroSprite.Y;
			}
		}
    }

    /** Dialog state. */
    static int 
    dialogResult = 0, choiceVariable = 0, dialogMode = 0, choiceTitle = 0,
    messageId = 0, portraitId = 0, portraitAlign = 0, dialogPosition = 0, portraitAnim = 0,
    /** Scrolling text. */
    scrollPosY = 0, scrollTextHeight = 0, scrollLimit = 0;

    /** Choice string ids. */
    static int[] callTargets = new int[3];
    /** Number of choices. */
    static int callArg,

    callIndex = -1, dialogX = 0, dialogY = 0,
    dialogWidth = 0,
    dialogHeight = 0,
    textX = 0,
    textY = 0, callValue = 0;

    /** Queued pointer positions as x, y pairs. */
    static int[] commandQueue = new int[128];
    static int 
    /** Read position in commandQueue. */
    menuMode = 0,
    /** Number of queued pairs. */
    moveFlag = 0;

    static int 
    textLength = 0, 
    textWidth = 0;

    /** Characters of the current text. */
    static char[] textChars;

    /** Text cursor. */
    static int 
    textPos = 0,
    textLines = 3,
    textWrapWidth = 240,
    textLineStart = 0,
    textLineEnd = 0;
    
    static boolean textPendingBreak = false;

    /** 2 while typing, 1 when the page is full, 0 at the end of the text. */
    static int textState = 0;

    static void showDialog(int messageId, int portraitAlign, int dialogPosition, int portraitId, int portraitAnim)
    {
        GameCanvas.messageId = messageId;
        GameCanvas.portraitAlign = portraitAlign;
        GameCanvas.dialogPosition = dialogPosition;
        GameCanvas.portraitId = portraitId;
        GameCanvas.portraitAnim = portraitAnim;
        openDialog(0, 0);
    }

    static void paintDialog(Graphics graphics, int mode)
    {
        switch (mode)
        {
            case 0:
                paintMessage(graphics);
                return;
            case 1:
                paintNotice();
                break;
            case 2:
                paintChoiceMenu(graphics);
                return;
        }
    }

    private static void paintMessage(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        int panelY = 0;
        // Portrait id 6 means scrolling text without a portrait, clipped to the top or bottom half
        // according to dialogPosition.
        if (portraitId == 6)
        {
            switch (dialogPosition)
            {
                case 3:
                    graphics.setClip(0, 0, 240, 160);
                    break;
                case 5:
                    graphics.setClip(0, 160, 240, 160 - GameListener.lineHeight - 5);
                    break;
            }
            drawWrappedString(graphics, messageId, 30, scrollPosY, 20, 16777215, 16777215, 11, 0);
            graphics.setClip(0, 160, 240, 160);
            drawOutlinedString(graphics, 1998, 5, 315, 36, 16777215, 16777215);
            drawOutlinedString(graphics, 1999, 235, 315, 40, 16777215, 16777215);
            return;
        }
        switch (dialogPosition)
        {
            case 3:
                panelY = portraitId == -1 ? 0 : 91;
                break;
            case 4:
                // With a portrait the panel sits 45 pixels above the centred position.
                panelY = 160 - (GameListener.panelHeight >> 1) - (portraitId == -1 ? 0 : 45);
                break;
            case 5:
                panelY = 320 - GameListener.panelHeight;
                break;
        }
        if (portraitId >= 0)
        {
            portraits[portraitId].paint(graphics, 0, 0);
        }
        drawPanel(screenGraphics, 16113857, 0, panelY, 240, GameListener.panelHeight, 7, 8, 9);
        iconSprite.drawFrame(graphics, 37, 0, panelY - 3);
        iconSprite.drawFrameTransformed(graphics, 37, 233, panelY - 3, 2);
        drawText(graphics, 25, panelY + 4);
    }

    private static void paintChoiceMenu(Graphics graphics)
    {
        // Ten characters per title line: a 25-character title takes 3 lines.
        int titleLines = stringLength(choiceTitle) / 10 + 1;
        int menuHeight = (callArg + titleLines) * GameListener.lineHeight;
        // The highlight colour alternates every 3 frame ticks.
        int blink = (int) (frameTick % 6L);
        int highlightColor = blink < 3 ? 13595513 : 9527245;
        int menuY = 160 - (menuHeight >> 1);
        drawPanel(screenGraphics, 16113857, 0, menuY - 5, 240, menuHeight + 10, 3, 4, 5);
        drawWrappedString(screenGraphics, choiceTitle, 120, menuY + 2, 17, 0, 16777215, 10, 0);
        int itemsY = menuY + GameListener.lineHeight * titleLines;
        for (int i = 0; i < callArg; i++)
        {
            if (cursorPositions[15] == i)
            {
                drawOutlinedString(screenGraphics, callTargets[i], 120, itemsY + GameListener.lineHeight * i, 17, 16711680, 16768274);
                fillBar(graphics, highlightColor, 15, itemsY + GameListener.lineHeight * i - 2, 210, GameListener.lineHeight);
            }
            else
            {
                drawOutlinedString(screenGraphics, callTargets[i], 120, itemsY + GameListener.lineHeight * i, 17, 16777215, 0);
            }
        }
    }

    private static void paintNotice()
    {
        dialogWidth = textWidth + 30;
        dialogHeight = 40;
        dialogX = 120 - (dialogWidth >> 1);
        dialogY = 160 - (dialogHeight >> 1);
        textX = 120 - (textWidth >> 1);
        textY = 160 - (GameListener.lineHeight >> 1);
        drawPanel(screenGraphics, 16705994, dialogX, dialogY, dialogWidth, dialogHeight, 3, 4, 5);
        drawText(screenGraphics, textX, textY);
    }

    static void updateDialog(int mode)
    {
        boolean confirm = isKeyPressed(264224);
        switch (mode)
        {
            case 0:
                if (portraitId >= 0 && portraitId != 6)
                {
                    portraits[portraitId].updateAnimation();
                }
                switch (callIndex)
                {
                    case 0:
                        if (isKeyPressed(64))
                        {
                            dialogResult = 1;
                            callIndex = -1;
                            return;
                        }
                        return;
                    default:
                    {
                        if (portraitId == 6)
                        {
                            if (dialogPosition == 1)
                            {
                                if (confirm)
                                {
                                    dialogResult = 1;
                                    return;
                                }
                                dialogResult = 0;
                                return;
                            }
                            // The text scrolls up 1 pixel per call, or 8 while the key is held.
                            // Key 524288 jumps so the text bottom sits on scrollLimit, and the
                            // next call then finishes.
                            scrollPosY -= isKeyHeld(264224) ? 8 : 1;
                            if (isKeyPressed(524288))
                            {
                                scrollPosY = scrollLimit - scrollTextHeight;
                            }
                            // The scroll is finished once the bottom of the text has passed above
                            // scrollLimit.
                            if (scrollPosY + scrollTextHeight < scrollLimit)
                            {
                                dialogResult = 1;
                                return;
                            }
                            dialogResult = 0;
                            return;
                        }
                        int state = advanceText(confirm);
                        if (confirm)
                        {
                            if (state == 0)
                            {
                                dialogResult = 1;
                            }
                            else
                            {
                                dialogResult = 0;
                            }
                            callIndex = -1;
                            return;
                        }
                        return;
                    }
                }
            case 1:
            {
                int state = advanceText(confirm);
                if (state == 0)
                {
                    // While the text is fully shown, callValue counts down once per call, so the
                    // notice closes by itself at zero or earlier on confirm.
                    callValue--;
                }
                if (confirm && state == 0 || callValue <= 0)
                {
                    break;
                }
                return;
            }
            case 2:
            {
                if (confirm)
                {
                    // The chosen index is stored in the script variable choiceVariable before the
                    // dialog reports done.
                    variables[choiceVariable] = cursorPositions[15];
                    break;
                }
                moveCursor(15, callArg, isKeyPressed(16388), isKeyPressed(258), confirm, true);
                return;
            }
            default:
                return;
        }
        // This is reached only through the breaks above, once the notice or the choice has
        // finished.
        dialogResult = 1;
    }

    private static void openDialog(int dialogMode, int nextState)
    {
        GameCanvas.dialogMode = dialogMode;
        dialogResult = 0;
        // Slot 15 of cursorPositions is the choice cursor, and it restarts at the first item.
        cursorPositions[15] = 0;
        switch (dialogMode)
        {
            case 0:
            {
                int portraitX = 0;
                int portraitY = 0;
                if (portraitId != 6)
                {
                    setText(messageId, 200, 3);
                }
                else
                {
                    initScroll();
                }
                if (portraitId >= 0 && portraitId != 6)
                {
                    switch (portraitAlign)
                    {
                        case 0:
                            portraitX = 0;
                            // Left alignment adds 4 to the stored portraitAnim before it is
                            // applied.
                            portraitAnim += 4;
                            break;
                        case 1:
                            portraitX = 120;
                            break;
                        case 2:
                            portraitX = 240;
                            break;
                    }
                    switch (dialogPosition)
                    {
                        case 3:
                            portraitY = 320;
                            break;
                        case 4:
                            portraitY = 160 - (GameListener.panelHeight >> 1);
                            break;
                        case 5:
                            portraitY = 320 - GameListener.panelHeight;
                            break;
                    }
                    portraits[portraitId].setPosition(portraitX, portraitY);
                    portraits[portraitId].setAnimation(portraitAnim);
                }
                break;
            }
            case 1:
                setText(messageId, 240, 1);
                break;
        }
        returnState = (byte) nextState;
    }

    private static void initScroll()
    {
        switch (dialogPosition)
        {
            case 3:
                scrollPosY = 0;
                scrollLimit = -30;
                break;
            case 4:
                scrollPosY = 160 - (GameListener.panelHeight >> 1);
                scrollLimit = 0;
                break;
            case 5:
                scrollPosY = 320 - GameListener.panelHeight;
                scrollLimit = 130;
                break;
        }
        // Twelve characters per line: a 30-character text gives 3 lines of height.
        scrollTextHeight = (getString(messageId).length() / 12 + 1) * GameListener.lineHeight;
    }

    private static void queuePointer(int x, int y)
    {
        // Holds at most 64 pairs. Nothing here bounds or resets moveFlag.
        commandQueue[moveFlag * 2] = x;
        commandQueue[moveFlag * 2 + 1] = y;
        moveFlag++;
    }

    /** Feeds the next queued pointer position to the widget. */
    private static void replayPointer(Widget widget)
    {
        actionMode = -1;
        // While Widget.delay is positive each call only counts it down. After that, one queued
        // position is replayed per call.
        if (Widget.delay > 0)
        {
            Widget.delay--;
            return;
        }
        if (moveFlag > 0 && menuMode < moveFlag && null != widget)
        {
            Widget.pointerActive = true;
            Widget.pointerX = commandQueue[menuMode * 2];
            Widget.pointerY = commandQueue[menuMode * 2 + 1];
            menuMode++;
            widget.handlePointer();
            if (Widget.hit)
            {
                // actionMode stays -1 unless the widget reports a hit.
                actionMode = cursorPositions[widget.slot];
            }
        }
    }

    private static void setText(int id, int textWrapWidth, int textLines)
    {
        textChars = stringTable[id].toCharArray();
        textLength = textChars.length;
        GameCanvas.textWrapWidth = textWrapWidth;
        GameCanvas.textLines = textLines;
        textPos = 0;
        textLineStart = 0;
        textLineEnd = 0;
        textState = 2;
        textPendingBreak = false;
        textWidth = measureText(id);
    }

    /** Draws the current page of text; "/x" switches the colour. */
    private static void drawText(Graphics graphics, int startX, int startY)
    {
        if (textChars == null)
        {
            return;
        }
        graphics.setColor(0);
        int x = startX;
        int y = startY;
        int line = 0;
        // The colour restarts at black on every draw. Only codes from textLineStart onward take
        // effect, so a colour set on an earlier page does not carry over.
        textPos = textLineStart;
        while (true)
        {
            if (textPos < textLineEnd)
            {
                // A '/' consumes the following character as a colour code. Unknown codes are
                // dropped without drawing anything.
                if (textChars[textPos] == '/')
                {
                    textPos++;
                    switch (textChars[textPos])
                    {
                        case 'b':
                            graphics.setColor(0);
                            break;
                        case 'c':
                            graphics.setColor(255);
                            break;
                        case 'g':
                            graphics.setColor(851712);
                            break;
                        case 'o':
                            graphics.setColor(16672514);
                            break;
                        case 'p':
                            graphics.setColor(10223871);
                            break;
                        case 'r':
                            graphics.setColor(16711680);
                            break;
                    }
                    textPos++;
                    continue;
                }
                graphics.drawChar(textChars[textPos], x, y, 0);
                x += GameListener.font.charWidth(textChars[textPos]);
                textPos++;
                if (textPos < textLength)
                {
                    // The line wraps when the next character would reach textWrapWidth past
                    // startX. After textLines wraps the page is full and the state becomes 1.
                    if (x + GameListener.font.charWidth(textChars[textPos]) < textWrapWidth + startX)
                    {
                        continue;
                    }
                    x = startX;
                    y += GameListener.lineHeight;
                    line++;
                    if (line != textLines)
                    {
                        continue;
                    }
                    textState = 1;
                }
                else
                {
                    textState = 0;
                    textPos = textLength;
                }
            }
            if (textState != 2)
            {
                break;
            }
            // Each frame reveals one more character. With textPendingBreak set, the loop keeps
            // extending until the page fills or the text ends, so confirming during typing shows
            // the whole page at once.
            textLineEnd++;
            if (!textPendingBreak)
            {
                break;
            }
        }
        if (textPendingBreak)
        {
            textPendingBreak = false;
        }
    }

    private static int advanceText(boolean confirm)
    {
        if (confirm)
        {
            if (textState == 2)
            {
                textPendingBreak = true;
            }
            else if (textState == 1)
            {
                // The next page starts where the previous one stopped.
                textState = 2;
                textLineStart = textLineEnd;
            }
            else if (textState == 0)
            {
                // Confirming at the end of the text resets every text field to its default and
                // returns 0. drawText then returns early because textChars is null.
                textChars = null;
                textLength = 0;
                textWrapWidth = 240;
                textLines = 3;
                textPos = 0;
                textLineStart = 0;
                textLineEnd = 0;
                textState = 2;
                textPendingBreak = false;
                return 0;
            }
        }
        return textState;
    }

    /** Width of a text without its colour codes. */
    private static int measureText(int id)
    {
        char[] chars = stringTable[id].toCharArray();
        int width = 0;
        for (int i = 0; i < chars.length; i++)
        {
            // A '/' and the code after it add no width: "/rAB" measures A plus B.
            if (chars[i] == '/')
            {
                i++;
            }
            else
            {
                width += GameListener.font.charWidth(chars[i]);
            }
        }
        return width;
    }

    /** Division that rounds away from zero for positive and negative dividends. */
    static int divRoundAway(int value, int divisor)
    {
        // 7 / 2 gives 4 and -7 / 2 gives -4. Exact quotients and 0 are unchanged.
        int sign = value > 0 ? 1 : -1;
        return value / divisor + (value % divisor == 0 ? 0 : sign);
    }

    /** Applies a comparison (0-5, giving 1 or 0) or an arithmetic operation (6-11). */
    static int evalOp(int left, int op, int right)
    {
        int result = left;
        switch (op)
        {
            case 0:
                result = left == right ? 1 : 0;
                break;
            case 1:
                result = left != right ? 1 : 0;
                break;
            case 2:
                result = left < right ? 1 : 0;
                break;
            case 3:
                result = left > right ? 1 : 0;
                break;
            case 4:
                result = left <= right ? 1 : 0;
                break;
            case 5:
                result = left >= right ? 1 : 0;
                break;
            case 6:
                result = right;
                break;
            case 7:
                result = left + right;
                break;
            case 8:
                result = left - right;
                break;
            case 9:
                result = left * right;
                break;
            case 10:
                // right must not be 0 for ops 10 and 11, which would throw ArithmeticException.
                // Unknown ops return left.
                result = left / right;
                break;
            case 11:
                result = left % right;
                break;
        }
        return result;
    }
    
    /** Writes an int into the array as four big-endian bytes. */
    private static void writeInt(byte bytes[], int offset, int value) {
        for (int i = 0; i < 4; ++i) {
            // Fills from the last byte back: 0x01020304 is written as 01 02 03 04.
            bytes[offset + (4 - 1 - i)] = (byte)(value & 0xff);
            value >>>= 8;
        }
    }

    /** Writes a short into the array as two big-endian bytes. */
    private static void writeShort(byte bytes[], int offset, short value) {
        for (int i = 0; i < 2; ++i) {
            bytes[offset + (2 - 1 - i)] = (byte)(value & 0xff);
            // Shifting the sign-extended short still leaves the high byte in the low eight bits
            // for the second pass.
            value >>>= 8;
        }
    }
}
