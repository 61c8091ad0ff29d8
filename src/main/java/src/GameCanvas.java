import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import uc.payment.PayPlatform;

public final class GameCanvas extends Canvas implements Runnable, GameListener 
{
	static Scene currentScene;
	static SceneNode menuMain = null;
	static SceneNode menuSub = null;
	static SceneNode menuExtra = null;
	static SceneNode menuPause = null;
	static int keyMask;
	static int activeKeyMask;
	static int keyRepCounter;
	static short cameraX;
	static short cameraY;
	static short cursorCol;
	static short cursorRow;
	static short cursorY2;
	static short cameraStepX;
	static short cameraStepY;
	static short moveCost;
	static short mapOffsetX;
	static short mapOffsetY;
	/**
	 * cellPool[11] heads the owned item list walked by saveRecords, updateItemCounts and
	 * buildItemList.
	 */
	static Effect[] cellPool = new Effect[12];
	static Effect playerActor;
	static Graphics screenGraphics = null;
	static int gold = 0;
	static int actionCount = 0;
	static int stringCountBase = 0;
	static int stringIndex = 0;
	static int[]   enemyTable = null;
	static int[]   blockStart = null;
	static int[]   entryTimers = null;
	static short[] entrySpriteIds = null;
	static short[] attrTable = null;
	static short[] cmdOpcodes = null;
	static short[] cmdArgOffsets = null;
	static int activeSlot = -1;
	static int menuCursor = 0;
	static int cmdCounter = 0;
	static byte[] keyState = new byte[ 64 ];
	static short[] keyTimers = new short[ 64 ];
	static int[] flagTable = new int[ 448 ];
	static int lastKey = -1;
	static long  frameTick = 0;
	static int tileCount = 0;
	static byte[] layerKinds;
	static int mapCols;
	static Image[] tileImages;
	static int      tickCounter = 0;
	static int lastChoice = -1;
	static int[]    itemCounts = new int[ 0xff ];
	static int[]    portraitValues = new int[ 6 ];
	static Sprite[] heroes = null;
	static Sprite[] actors = null;
	static Sprite[] enemies = null;
	static int damageBase = 0;
	static Image[]  portraitImages = null;
	static Sprite[] mediaItems = null;
	static String   errorText = "";
	static int[][][] cellData;
	static int[][] cityTable;
	static int[][] itemData;
	static int bonusPoints2 = 0;
	static int cursorOffsetX = -1;
	static int cursorOffsetY = -1;
	static boolean exitRequested = false;
	static boolean flagDirty = false;
	static boolean repaintNeeded = false;
	static DataInputStream inputStream;
	/**
	 * Shared scratch: saveRecords zeroes and fills it, readStringTable keeps string lengths in it.
	 */
	static byte[] recordBuffer = new byte[ 8 * 1024 ];
	static byte[] stringBuffer = new byte[ 8 * 1024 ];
	static int saveOffset = 0;
	static byte[] saveData;
	static int activeIndex = 0;
	static int battleStep = 0;
	static int currentUnitIndex = 0;
	static int actionTarget = 0;
	static int inputDelay = 0;
	static int cityBaseValue = 0;
	static int actionFlags = 0;
	static int[] cursorPositions = new int[ 32 ];
	static int actionMode = -1;
	static int nextScreenId;
	static int heroCount = 0;
	static Sprite activeLayer;
	static int loadingTextId = 0;
	static int gameState;
	static int[] itemCounts2;
	static String paymentDescription;
	static String paymentOrderId;
	static int paymentAmount;
	static int paymentItemId;
	
	static String[] stringTable;

	private static void loadPortraits()
	{
		for( int i = 243; i <= 248; ++i )
		{
			// Each portrait has a value at itemCounts 243 to 248; portrait 2 reads
			// itemCounts[245].
			portraitValues[ i - 243 ] = itemCounts[ i ];
		}
		loadResource( "/portrait.pak" );
		for( int i = 0; i < 6; i++ )
		{
			if( ( actionCount != 3 ) )
			{
				System.out.println( "角色 " + i + " 头像载入剧情值: " + itemCounts[ 243 + i ] );
			}
			else if( actionCount == 3 ) 
			{
				System.out.println( "读档时补充载入 角色 " + i + " 头像载入剧情值: " + itemCounts[ 243 + i ] );
			}
			// A non-positive value drops a loaded portrait; a positive value, or an existing
			// sprite or image, reloads it from pack entry i.
			if( itemCounts[ 243 + i ] <= 0 && mediaItems[ i ] != null && portraitImages[ i ] != null )
			{
				mediaItems[ i ].release();
				if( null != mediaItems[ i ] )
				{
					mediaItems[ i ] = null;
				}
				portraitImages[ i ] = null;
				continue;
			}
			if( itemCounts[ 243 + i ] > 0 || mediaItems[ i ] != null || portraitImages[ i ] != null )
			{
				mediaItems[ i ] = new Sprite( 120 + i, 120 + i, -1 );
				byte[] array = readResource( i );
				portraitImages[ i ] = Image.createImage( array, 0, array.length );
				mediaItems[ i ].setImage( portraitImages[ i ] );
			}
		}
		// The pack stays open across all six readResource calls.
		closeResource();
	}
	
	private static void loadTiles()
	{
		for( int i = 0; i < tileCount - 1; i++ )
	    {
			loadResource( "/tile.pak" );
	        int j = 0;
	        for( int k = 0; k < i; k++ )
	        {
	            // Indexes with the same layer kind share one Image, so each kind is decoded once.
	            if( layerKinds[ i ] != layerKinds[ k ] )
	            {
	                continue;
	            }
	            tileImages[ i ] = tileImages[ k ];
	            j = 1;
	            break;
	        }
	        // A decode failure is only printed and leaves the entry null.
	        if( j == 0 && tileImages[ i ] == null )
	        {
	            seekResource( layerKinds[ i ] );
	            try
	            {
	                tileImages[ i ] = Image.createImage( inputStream );
	            }
	            catch( IOException e )
	            {
	                e.printStackTrace();
	            }
	        }
	        closeResource();
	    }
	}
	
	private static void releaseSprites()
	{
		if (GameCanvas.actors != null) 
		{
            for (int i = 0; i < 6; ++i) {
                if (GameCanvas.actors[i] != null) {
                    GameCanvas.actors[i].release();
                    GameCanvas.actors[i] = null;
                }
                // enemies must be non-null whenever actors is, and both must hold six entries.
                if (GameCanvas.enemies[i] != null) {
                    GameCanvas.enemies[i].release();
                    GameCanvas.enemies[i] = null;
                }
            }
            GameCanvas.actors = null;
            GameCanvas.enemies = null;
        }
        if (GameCanvas.boss != null) {
        	GameCanvas.boss.release();
            GameCanvas.boss = null;
        }
        if (GameCanvas.battleBackground != null) {
            GameCanvas.battleBackground = null;
            // cursorSprite2 must exist whenever battleBackground does.
            GameCanvas.cursorSprite2.release();
            GameCanvas.cursorSprite2 = null;
        }
        System.gc();
	}
	
	private static void drawLoadPercent( Graphics g, int loaded, int total )
	{
		fillClippedRect( g, 0, 0, 0, 240, 320 );
		mapBackground.drawAt( g, 0, 0 );
		mapBackground.show();
		// Truncated integer percent: 3 of 16 shows 18%. total must not be zero.
		drawOutlinedText( g, ( loaded * 100 / total ) + "%", 120, 210, 65, 0xffffff, 0xffffff );
	}
	
	private static void drawLoadStep20()
	{
		drawLoadPercent( screenGraphics, tickCounter, 20 );
		drawWrappedText( screenGraphics, loadingTextId, 120, 40, 17, 0xffffff, 0, 11, 0 );
	}
	
	private static void drawLoadStep16()
	{
		drawLoadPercent( screenGraphics, tickCounter, 16 );
		drawWrappedText( screenGraphics, loadingTextId, 120, 40, 17, 0xffffff, 0, 11, 0 );
	}

	private static void drawEnterScreen( Graphics screenGraphics ) 
	{
		fillClippedRect( screenGraphics, 0, 0, 0, 240, 320 );
		drawOutlinedText( screenGraphics, "正在进入游戏...", 120, 160, 65, 0xffffff, 0xffffff );
	}

	static byte[][] sfxData;
	private static void initSfxSlots()
	{
		sfxData = new byte[ 8 ][];
	}

	private static void loadSfx( int i )
	{
		// A loaded sound is read only once.
		if( sfxData[ i ] != null )
		{
			return;
		}
		DataInputStream dataInputStream = new DataInputStream( "".getClass().getResourceAsStream( "/sfx" + i ) );
		try
		{
			// available() is taken as the whole resource length and read in one call. A missing
			// resource throws before allocation and leaves the slot null, so a later call retries
			// it.
			sfxData[ i ] = new byte[ dataInputStream.available() ];
			dataInputStream.read( sfxData[ i ] );
			dataInputStream.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private static void loadAllSfx()
	{
		for( int i = 0; i < 8; i++ )
		{
			loadSfx( i );
		}
	}

	static Player midiPlayer;
	static int currentMusic;

	private static void stopMusic() 
	{
		try 
		{
          	// Every exception, including one from a null player, is swallowed; a failure before
          	// the last step leaves midiPlayer set.
          	GameCanvas.midiPlayer.stop();
          	GameCanvas.midiPlayer.deallocate();
           	GameCanvas.midiPlayer.close();
           	GameCanvas.midiPlayer = null;
        }
        catch (Exception ex) 
        {
           	
	    }
	}

	private static void playMusic( int musicId ) 
	{
		playMidiLoop( musicId, -1 );
         GameCanvas.currentMusic = musicId;
    }

    private static void playMidiLoop( int musicId, int loopCount ) 
    {
		int n = loopCount;
		ByteArrayInputStream stream = null;
        if (loopCount < 0) 
        {
            // A negative count becomes 100 plays, not an endless loop.
            n = 100;
        }
		try 
		{
			if ( GameCanvas.midiPlayer != null) {
				// 400 is Player.STARTED: while a track plays, a new request returns without
				// switching, yet playMusic still records musicId as current.
				if ( GameCanvas.midiPlayer.getState() == 400) {
				     return;
				}
				stopMusic();
            }
            
			
			// sfxData[musicId] must already be loaded; a null slot throws inside the try and
			// leaves no music playing.
			GameCanvas.midiPlayer = Manager.createPlayer(stream = new ByteArrayInputStream( GameCanvas.sfxData[musicId]), "audio/midi" );
			GameCanvas.midiPlayer.prefetch();
			GameCanvas.midiPlayer.setLoopCount( n );
			GameCanvas.midiPlayer.start();
			GameCanvas.currentMusic = musicId;
			// Closing a ByteArrayInputStream has no effect, so the player keeps its data.
			stream.close();
		} 
		catch (Exception ex) 
		{
			
		}
	}
	
	private static boolean loadTileTables( DataInputStream stream )
	{
		try 
		{
			if( stream.available() <= 0 )
			{
				return false;
			}
			final int slot;
			// Slot 0xff ends the list; false also comes back on an empty stream or any read error.
			if( ( slot = readNumber( stream, 3 ) ) == 0xff )
			{
				return false;
			}
			int tmp = 0;
			// Fields must be read in file order: pixel shorts, per-colour counts, pixel bytes,
			// per-frame counts, then three attribute arrays.
			final int pixelCount = readNumber( stream, 4 );
			Sprite.pixelData[ slot ] = readShorts( stream, pixelCount << 2 );
			final int colorCount = readNumber( stream, 3 );
			Sprite.pixelOffsets[ slot ] = new short[ colorCount + 1 ];
			int pixelTotal = 0;
			for( int i = 1; i <= colorCount; i++ )
			{
				// Offsets are running totals with entry 0 left at 0: counts 2 and 3 give 0, 8, 20
				// and a 20-short pixelBytes. Totals above 32767 wrap in the short cast.
				pixelTotal += readNumber( stream, 3 ) * 4;
				Sprite.pixelOffsets[ slot ][ i ] = (short)pixelTotal;
			}
			Sprite.pixelBytes[ slot ] = readShorts( stream, pixelTotal );
			System.gc();
			final int frameCount = readNumber( stream, 3 );
			Sprite.attrOffsets[ slot ] = new short[ frameCount + 1 ];
			int attrTotal = 0;
			for( int i = 1; i <= frameCount; i++ )
			{
				attrTotal += readNumber( stream, 3 );
				Sprite.attrOffsets[ slot ][ i ] = (short)attrTotal;
			}
			Sprite.attrBytes[ slot ] = readBytes( stream, attrTotal );
			Sprite.flagBytes[ slot ] = readBytes( stream, attrTotal );
			// Two bytes per attribute entry here, against one each in attrBytes and flagBytes.
			Sprite.extraBytes[ slot ] = readBytes( stream, attrTotal << 1 );
			return true;
		} 
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return false;
	}

	static Sprite mapBackground = null;

	private static void drawTileLayer( Graphics graphics )
	{
		activeLayer.drawAt( graphics, 0, 0 );
	}

	private static void updateActiveLayer()
	{
		if( activeLayer.done )
		{
			// A finished layer is parked at (120, 290), anim state 7 is set and menuSub is shown.
			activeLayer.setPosition( 120, 290 );
			setAnimState( (byte)7 );
			menuSub.show();
			return;
		}
		activeLayer.show();
	}
	
	static Image battleBackground = null;
	static Sprite cursorSprite2 = null;
	static Sprite boss = null;

    static boolean paymentPending = false;
    private static void launchPayment()
	{
        // Success sets gameState 3 and failure sets 4, which the status screens show as label 2079
        // or 2080. Both paths clear paymentPending and put the game canvas back on the display.
        boolean launchPay = PayPlatform.launchPay( IMARPG7.midlet, null, GameCanvas.paymentDescription, "168", "04", GameCanvas.paymentOrderId, "01", paymentAmount );
        if (launchPay) 
        {
        	GameCanvas.paymentPending = false;
           	IMARPG7.display.setCurrent( IMARPG7.canvas );
           	GameCanvas.gameState = 3;
           	// The event is applied before saveRecords so the granted effect is in the saved data.
           	applyEvent( GameCanvas.paymentItemId );
           	saveRecords();
           	if (paymentItemId == 3  || paymentItemId == 6 || paymentItemId == 7 || paymentItemId == 12 ) 
           	{
               	PayPlatform.updatePaidMoney( GameCanvas.paymentOrderId, 0 );
           	}
        }
    	else 
        {
           	GameCanvas.paymentPending = false;
          	IMARPG7.display.setCurrent( IMARPG7.canvas );
           	GameCanvas.gameState = 4;
        }
    }
    
    private static void readSaveBlock( boolean skipValues ) 
	{
        int i = 0;
        while (i <= 15) 
        {
            if (!skipValues) 
            {
               	itemCounts[0 + i] = GameCanvas.readInt32(GameCanvas.saveData, GameCanvas.saveOffset);
            }
            // The offset moves 64 bytes even when values are skipped, so itemCounts2 is always
            // read from the same place.
            GameCanvas.saveOffset += 4;
            ++i;
        }
        i = 0;
        while (i < GameCanvas.itemCounts2.length) 
        {
            GameCanvas.itemCounts2[i] = GameCanvas.readInt32(GameCanvas.saveData, GameCanvas.saveOffset);
            GameCanvas.saveOffset += 4;
            ++i;
        }
    }

    private static void writeSaveBlock() 
    {
        int i = 0;
        while (i <= 15) 
        {
        	// Writes the 16 leading values, moving saveOffset by 64 bytes.
        	int n = GameCanvas.saveOffset;
        	GameCanvas.writeInt(GameCanvas.saveData, n, itemCounts[0 + i]);
        	GameCanvas.saveOffset = GameCanvas.saveOffset + 4;
        	++i;
        }
    }

    private static void updateItemCounts() 
    {
        for (Effect node = cellPool[11].next; node != null; node = node.next) 
        {
            // Inverse of saveRecords: a stored 2 gives count 3. Every itemId in this list must
            // index itemCounts2.
            node.count = GameCanvas.itemCounts2[node.itemId] + 1;
        }
    }
    
	private static void advanceScene()
	{
        inputDelay = 0;
        if (GameCanvas.menuMain == null) 
        {
            // gameState 3 follows a granted event; it returns to state 0 and screen 2082 instead
            // of running a turn step.
            if (gameState == 3) 
            {
            	changeMode(12);
               	gameState = 0;
               	nextScreenId = 2082;
                int i = 0;
                while (i < heroCount) 
                {
                	actors[i].setFrame( 0 );
                	actors[i].dirty = true;
                    ++i;
                }
            }
            else 
            {
            	battleStep = 1;
            	resolveTurnEvents();
            	changeMode( 4 );
               	inputDelay = 31;
            }
            releaseEffectList();
            return;
        }
        GameCanvas.menuMain.update();
    }
    
    private static void startBattleScene() 
    {
        inputDelay = 0;
        if ( menuMain == null ) 
        {
            if ( gameState == 3 ) 
            {
            	// actionTarget is set by effect type 8 in applyEvent; it indexes cityTable, whose
            	// columns 1 and 17 feed the scene.
            	actionFlags = getActionFlags( 1, actionTarget );
            	damageBase = GameCanvas.computeDamageBase(GameCanvas.actionFlags);
            	cityBaseValue = GameCanvas.cityTable[actionTarget][1];
            	activeIndex = GameCanvas.buildUnitMask(currentUnitIndex, 1, true);
            	GameCanvas.currentScene = Scene.obtain();
            	GameCanvas.currentScene.setPair(2, 0);
               	GameCanvas.currentScene.setValues(currentUnitIndex, 1, actionTarget, activeIndex, GameCanvas.cityTable[actionTarget][1]);
               	GameCanvas.currentScene.tiles = GameCanvas.cityTable[GameCanvas.actionTarget][17];
               	GameCanvas.changeMode(7);
               	inputDelay = 31;
            }
            else 
            {
            	changeMode(2);
               	inputDelay = 31;
            }
            releaseEffectList();
            return;
        }
        GameCanvas.menuMain.update();
    }
    
    static int scrollOffset;
    static void drawStatusMenu( Graphics g, SceneNode lc ) 
    {
    	int selectedId = lc.model.itemId;
    	int value1 = itemData[selectedId][8];
    	int value2 = itemData[selectedId][1];
        switch(gameState) 
        {
            case 0: 
            {
                GameCanvas.drawLabel( g, 1888 + selectedId, 120, 30 - scrollOffset, 17, 0xffffff, 0 );
               	GameCanvas.drawWrappedText( g, 1902 + selectedId, 120, 60 - scrollOffset, 17, 0xffffff, 0, 12, 0 );
                // Same text choice as the payment description in handleMenuKeys: value1 of 2 picks
                // string 2075; a negative flag or item 13 picks 2077.
                GameCanvas.drawWrappedText( g, itemCounts[ 0 + value2 ] >= 0 && selectedId != 13 ? 2074 + value1 - 1 : 2077, 120, 180 - scrollOffset, 17, 0xffffff, 0, 12, 0 );
                drawEdgeMarkers( g, 1971, 1972, 0, 0 );
               	break;
            }
            case 1: 
            case 2: 
            {
                GameCanvas.drawLabel( g, 2078, 120, 160, 65, 0, 0 );
               	break;
            }
            case 3: 
            {
                GameCanvas.drawLabel( g, 2079, 120, 120, 65, 0, 0 );
                if( itemData[lc.model.itemId][9] == 1 ) 
                {
                	GameCanvas.drawWrappedText( g, 2081, 120, 160, 65, 0xffffff, 0, 12, 0);
                }
                drawEdgeMarkers( g, -1, 2036, 0xffffff, 0 );
               	break;
            }
            case 4: 
            {
                GameCanvas.drawLabel( g, 2080, 120, 120, 65, 0, 0 );
                drawEdgeMarkers( g, -1, 2036, 0xffffff, 0 );
               	break;
            }
        }
    }
    
    static void drawSendResult( Graphics g, SceneNode lc ) 
    {
   		int sentCount = lc.entryCount;
        int totalCount = itemData[3][8];
        switch( gameState )
        {
            case 0: 
            {
                GameCanvas.drawLabel( g, 1891, 120, 30 - scrollOffset, 17, 0xffffff, 0 );
               	GameCanvas.drawWrappedText( g, 1905, 120, 60 - scrollOffset, 17, 0xffffff, 0, 12, 0 );
                GameCanvas.drawWrappedText( g, 2074 + totalCount - 1, 120, 180 - scrollOffset, 17, 0xffffff, 0, 12, 0 );
               	GameCanvas.drawOutlinedText( g, "已发送" + sentCount + "条，需再发送" + ( totalCount - sentCount ) + "条", 120, 250 - scrollOffset, 17, 0xffdd12, 0 );
                drawEdgeMarkers( g, 1971, 1972, 0xffffff, 0 );
               	break;
            }
            case 1: 
            case 2: 
            {
                GameCanvas.drawLabel( g, 2078, 120, 160, 65, 0, 0);
               	break;
            }
            case 3: 
            {
                GameCanvas.drawLabel( g, 2079, 120, 120, 65, 0, 0 );
                if ( itemData[ 3 ][ 9 ] == 1 ) 
                {
                	GameCanvas.drawWrappedText( g, 2081, 120, 160, 65, 0xffffff, 0, 12, 0 );
                }
                drawEdgeMarkers( g, -1, 2036, 0xffffff, 0 );
               	break;
            }
            case 4: 
            {
                GameCanvas.drawLabel( g, 2080, 120, 120, 65, 0, 0 );
                drawEdgeMarkers( g, -1, 2036, 0xffffff, 0 );
               	break;
            }
        }
    }
    
    static void drawItemList2( Graphics g, SceneNode lc )
    {
        int x = lc.bounds[0];
        int y = lc.bounds[1];
        int baseX = lc.bounds[2];
        Effect e = lc.modelCopy;
        for( int idx = 0; idx < lc.entryCount; idx++ )
        {
        	// Drawing stops at the list end or at an id with no itemData row.
        	if ( e == null )
        	{
                return;
            }
           	if ( e.itemId >= itemData.length )
           	{
                return;
            }
           	// Red marks the row at cursorPositions[27], a count above column 8 is dimmed, the rest
           	// white. Rows are 24 pixels apart, centred on the node width.
           	int clr = idx == GameCanvas.cursorPositions[27] ? 0xff0000 : e.count > GameCanvas.itemData[e.itemId][8] ? 0xb7a892 : 0xffffff;
           	drawLabel(g, 1888 + e.itemId, x + ( baseX >> 1 ), y + 15 + idx * 24, 17, clr, 0 );
           	e = e.next;
        }
    }
    
	static void updateSelection2( SceneNode lc )
	{
		final SceneNode m_node = lc.children[0];
		final SceneNode p_node = lc.children[1];
		cursorOffsetX = 79;
		cursorOffsetY = 80;
		// A counter of -1 marks a closed child screen: the list is rebuilt for the stored category
		// and selection returns to its first entry.
		if( m_node.counter == -1 )
		{
			setSelection( lc, m_node, 0 );
			m_node.counter = 0;
			m_node.clearChildren();
			m_node.reset();
			m_node.parent = lc;
			lc.entryCount = buildItemList( lc.timeout );
			lc.model = playerActor.next;
			System.out.println( "返回时的选中项的id: " + lc.model.itemId );
			lc.modelCopy = lc.model;
			return;
		}
		// The model moves one list node per cursor change, so resolveCursor is expected to move
		// one step at a time.
		int orgCur = cursorPositions[ lc.screenId ];
		int cur = resolveCursor( lc.screenId, lc.entryCount, wasJustPressed( lc.hintValues[ 0 ] ), 
				wasJustPressed( lc.hintValues[ 1 ] ), wasJustPressed( lc.hintValues[ 2 ] ), lc.hintEnabled );
		if( orgCur < cur )
		{
			lc.model = lc.model.next;
			System.out.println( "当前选中id: " + lc.model.itemId );
			return;
		}
		if( orgCur > cur )
		{
			lc.model = lc.model.prev;
			System.out.println( "当前选中id: " + lc.model.itemId );
			return;
		}
		// With a negative actionMode only key 0x80000 is handled, closing the list.
		if( actionMode < 0 )
		{
			if( wasJustPressed( 0x80000 ) )
			{
				lc.counter = -1;
				lc.hide();
				releaseEffectList();
			}
			return;
		}
		// Column 7 above zero marks a buyable item: a count over the column 8 limit shows the
		// notice with text 2073, otherwise screen 47 opens full size. Other rows open screen 46
		// listing their own category.
		if( itemData[ lc.model.itemId ][ 7 ] > 0 )
		{
			if( lc.model.count > itemData[ lc.model.itemId ][ 8 ] )
			{
				p_node.show();
				nextScreenId = 2073;
			}
			else
			{
				m_node.configure( 47, 0, 0, 240, 320, true );
				m_node.model = lc.model;
				m_node.show();
			}
		}
		else
		{
			// buildItemList appends, so the old copies are released first.
			releaseEffectList();
			m_node.configure( 46, 32, 56, 176, 208, true );
			m_node.timeout = lc.model.itemId;
			m_node.entryCount = buildItemList( m_node.timeout );
			m_node.model = playerActor.next;
			m_node.modelCopy = m_node.model;
			m_node.show();
		}
		return;
	}
	
	static void handleMenuKeys( SceneNode lc )
	{
		final int selectedId = lc.model.itemId;
		final int itemId = GameCanvas.itemData[ selectedId ][ 8 ];
	    int quantity = GameCanvas.itemData[ selectedId ][ 7 ];
	    final int flagIndex = GameCanvas.itemData[ selectedId ][ 1 ];
	    
	    cursorOffsetX = -1;
		cursorOffsetY = -1;
	    switch( gameState )
	    {
	        case 0: 
	        {
	            if ( wasJustPressed( 0x40000 ) )
	            {
	            	// Column 1 doubles as the first effect type in applyEvent and as the
	            	// itemCounts index tested here; -1 there, or item 13, skips payment and
	            	// applies the event at once.
	            	if( GameCanvas.itemCounts[ 0 + flagIndex ] != -1 && selectedId != 13 )
	            	{
                        GameCanvas.paymentPending = true;
                        GameCanvas.paymentItemId = selectedId;
                        GameCanvas.paymentDescription = GameCanvas.getString( 1902 + selectedId ) + GameCanvas.getString( GameCanvas.itemCounts[ 0 + flagIndex ] >= 0 && selectedId != 13 ? 2074 + itemId - 1 : 2077 );
                        GameCanvas.paymentOrderId = String.valueOf( selectedId );
                        // Column 8 times column 7 times 10: values 2 and 3 give 60. launchPayment
                        // passes these fields to PayPlatform.
                        paymentAmount = itemId * quantity * 10;
                    }
            		else
	            	{
	            		GameCanvas.gameState = 3;
	            		GameCanvas.applyEvent( selectedId );
	            	}
		            break;
		        }
	            // Items 5, 6, 7 and 13 keep the parent selection, others reset it to the first
	            // child; data is saved on close.
	            if ( wasJustPressed( 0x80000 ) )
	            {
	            	if( lc.model.itemId != 5 && lc.model.itemId != 7 && lc.model.itemId != 6 && lc.model.itemId != 13 )
	            	{
	            		GameCanvas.setSelection( lc.parent, lc.parent.children[ 0 ], 0 );
	            	}
	                lc.hide();
	            	lc.counter = -1;
	            	GameCanvas.saveRecords();
	            	GameCanvas.flagDirty = false;
	            	GameCanvas.repaintNeeded = true;
		            break;
		        }
	            break;
	        }
	        case 1: 
	        {
	        	// State 1 moves to 2 on the next call; state 2 waits for other code to change
	        	// gameState.
	        	GameCanvas.gameState = 2;
	        	GameCanvas.flagDirty = true;
		        break;
		    }
	        case 2: 
	        {
		        break;
		    }
	        case 3: 
	        case 4: 
	        {
	            if ( wasJustPressed( 0x80000 ) )
	            {
	            	lc.counter = -1;
	            	lc.goBack();
	            	GameCanvas.repaintNeeded = true;
	            	lc.visible = false;
	            	GameCanvas.releaseEffectList();
	            }
	            break;
	        }
	    }
	
	}
	
	static void handleMenuBack( SceneNode lc )
	{
	    cursorOffsetX = -1;
	    cursorOffsetY = -1;
	    switch( gameState )
	    {
	    	case 0: 
	        {
	            if ( wasJustPressed( 0x40000 ) )
	            {
	            	GameCanvas.gameState = 1;
	            	GameCanvas.flagDirty = true;
	            }
	            else if ( wasJustPressed( 0x80000 ) )
	            {
	            	GameCanvas.exitRequested = true;
	            	lc.hide();
	            	GameCanvas.flagDirty = false;
	            	GameCanvas.repaintNeeded = true;
	            }
	            break;
	        }
	        case 1: 
	        {
	        	GameCanvas.gameState = 2;
	        	GameCanvas.flagDirty = true;
		        break;
		    }
	        case 2: 
	        {
		        break;
		    }
	        case 3: 
	        {
	            if ( wasJustPressed( 0x80000 ) )
	            {
	            	lc.counter = -1;
	            	GameCanvas.gameState = 0;
	            	lc.hide();
	            	GameCanvas.repaintNeeded = true;
	            	GameCanvas.flagDirty = false;
		            GameCanvas.releaseEffectList();
	            }
	            break;
	        }
	        case 4: 
	        {
	            if ( wasJustPressed( 0x80000 ) )
	            {
	            	lc.counter = -1;
	            	lc.entryCount = 0;
	            	GameCanvas.gameState = 0;
	            	lc.hide();
	            	GameCanvas.repaintNeeded = true;
	            	lc.visible = false;
	            	GameCanvas.releaseEffectList();
	            }
	            break;
	        }
	    }
	}
	
	static void decrementCounter( final SceneNode m_node )
	{
	    --m_node.animSteps;
	}
	
	private static void applyEvent( final int eventId )
	{
        // Columns 1 to 6 of an itemData row hold three (type, value) pairs at 1/2, 3/4 and 5/6;
        // type 15 marks an unused pair.
        for( int i = 1; i <= 5; i += 2 )
        {
            final int effectType = GameCanvas.itemData[ eventId ][ i ];
            final int effectValue = GameCanvas.itemData[ eventId ][ i + 1 ];
            if( effectType != 15 )
            {
	            switch( effectType )
	            {
	                case 14:
	                {
	                    for( int k = 0; k < 4; k++ )
	                    {
	                        // values[13] is capped at 98, which also bounds the cellData row read
	                        // below; heroes must hold at least four entries.
	                        if( GameCanvas.heroes[ k ].values[ 13 ] + effectValue > 98 )
	                        {
	                        	GameCanvas.heroes[ k ].values[ 13 ] = 98;
	                        }
	                        else
	                        {
	                        	GameCanvas.heroes[ k ].values[ 13 ] += effectValue;
	                        }
	                        GameCanvas.refreshStats( k );
	                        GameCanvas.heroes[ k ].values[ 1 ] = GameCanvas.cellData[ k ][ GameCanvas.heroes[ k ].values[ 13 ] ][ 3 ];
	                        GameCanvas.restoreSpriteState( GameCanvas.heroes[ k ] );
	                        GameCanvas.syncRecordStore( k, false, effectValue );
	                    }
	                    break;
	                }
	                case 11:
	                {
	                    GameCanvas.adjustItem( 66, 4, 1 );
	                    break;
	                }
	                case 10:
	                {
	                    GameCanvas.adjustItem( 63, 4, 1 );
	                    break;
	                }
	                case 12:
	                {
	                    GameCanvas.adjustItem( 69, 4, 1 );
	                    break;
	                }
	                case 6:
	                {
	                    GameCanvas.gold += effectValue;
	                    break;
	                }
	                case 8:
	                {
	                    GameCanvas.actionTarget = effectValue;
	                    break;
	                }
	                case 9:
	                {
	                    GameCanvas.bonusPoints2 += effectValue;
	                    break;
	                }
	                case 7:
	                {
	                    GameCanvas.resetAnimations( true );
	                    break;
	                }
	                default:
	                {
	                    // Any unlisted type is an itemCounts index: pair (20, 5) sets
	                    // itemCounts[20] to 5.
	                    GameCanvas.itemCounts[ 0 + effectType ] = effectValue;
	                    break;
	                }
	            }
            }
        }
        if( eventId == 3 || eventId == 12 )
        {
            // A count of 1 makes the next saveRecords store 0 for this entry. find must return a
            // node, since its result is used directly.
            GameCanvas.cellPool[ 11 ].find( eventId ).count = 1;
        }
    }

    private static void saveRecords() 
    {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        int n = 0;
        int flag = 1;
        byte[] buffer = GameCanvas.recordBuffer;
        for ( int i = 0; i < buffer.length; ++i ) 
        {
               buffer[i] = 0;
        }
        try 
        {
              enumeration = (store = RecordStore.openRecordStore("RPG7_SEK790", true)).enumerateRecords(null, null, false);
        }
        catch (Exception ex) 
        {
               ex.printStackTrace();
               errorText = ( GameCanvas.errorText + ex.getMessage() );
        }
        try 
        {
              if ( !enumeration.hasNextElement() ) 
              {
					// A new store gets one zeroed record the size of recordBuffer, and its
					// returned id is the one rewritten below; an existing store always has record
					// 1 rewritten.
					flag = store.addRecord(buffer, 0, buffer.length);
              }
              else 
              {
                  // An existing record replaces the zeroed buffer, so bytes 0 to 83 keep what the
                  // record already held, and the record must be at least 1024 bytes long.
                  buffer = store.getRecord(1);
              }
        }
        catch (Exception ex2) 
        {
               ex2.printStackTrace();
        }
        try 
        {
              int n2 = 84;
              for (int j = 0; j <= 15; ++j) 
              {
                     GameCanvas.writeInt(buffer, n2, GameCanvas.itemCounts[j]);
                     n2 += 4;
             }
             for (Effect node = GameCanvas.cellPool[11].next; null != node; node = node.next) 
             {
                   // List counts are one above the stored value; updateItemCounts adds the one
                   // back, so a stored 0 loads as count 1.
                   GameCanvas.itemCounts2[node.itemId] = node.count - 1;
            }
            for (int k = 0; k < GameCanvas.itemCounts2.length; ++k) 
            {
                GameCanvas.writeInt(buffer, n2, GameCanvas.itemCounts2[k]);
                n2 += 4;
            }
            // Only the first 1024 bytes reach the record, so 84 header bytes, 16 ints and
            // itemCounts2 must fit: 1024 - 84 - 64 = 876 bytes, at most 219 itemCounts2 entries.
            store.setRecord(flag, buffer, 0, 1024);
            enumeration.destroy();
            store.closeRecordStore();
        }
        catch (Exception ex3) 
        {
            ex3.printStackTrace();
            errorText = ex3.getMessage();
        }
    }

    private static int buildItemList( final int n ) 
	{
		int n2 = 0;
		// Copies go into playerActor's list, so browsing never changes counts in cellPool[11].
		// Rows match when itemData column 0 equals n.
		for( Effect freeChar = GameCanvas.cellPool[11].next; freeChar != null; freeChar = freeChar.next )
		{
			if( GameCanvas.itemData[ freeChar.itemId ][ 0 ] == n )
			{
				final Effect value = Effect.obtain();
				value.itemId = freeChar.itemId;
				value.value = freeChar.value;
				value.count = freeChar.count;
				playerActor.getList().add( value );
				++n2;
			}
		}
		return n2;
	}
    
    private static void readStringTable( final DataInputStream stream ) 
	{
        int value;
        try 
        {
            value = stream.readShort();
            // The length table sits in recordBuffer, so one block holds at most 4096 strings, each
            // at most 8192 bytes in stringBuffer.
            stream.read(GameCanvas.recordBuffer, 0, value * 2);
            for (int n = 0; n < value; ++n) 
            {
                  final short int16 = GameCanvas.readInt16(GameCanvas.recordBuffer, n << 1);
                  stream.read(GameCanvas.stringBuffer, 0, int16);
                  // Strings append from stringIndex; the table holds 10240 in total.
                  GameCanvas.stringTable[stringIndex] = new String(GameCanvas.stringBuffer, 0, int16, "UTF-8");
                  GameCanvas.stringIndex++;
            }
        }
        catch (IOException ex) 
        {
           	ex.printStackTrace();
        }
    }
    
	private static void initStringTable()
	{
	    if( stringTable == null )
	    {
	    	// Allocated once; later calls only rewind both counters.
	    	stringTable = new String[ 10240 ];
	    }
	    stringCountBase = stringIndex = 0;
	}
	
	private static int divideByScale( final int n )
	{
	    return measureText( n ) / GameListener.SCALE;
	}
	
	private static void resetStringCount()
	{
	    // The next readStringTable overwrites everything loaded after stringCountBase.
	    stringIndex = stringCountBase;
	}
	
	private static String getString( final int stri )
	{
		// Null for an index nothing has been loaded into.
		return GameCanvas.stringTable[ stri ];
	}
	
}
