import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import uc.payment.PayPlatform;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

    //---------------------------------------------------------------------------------------
    /** 現在のシーン */
  static Scene currentScene;
  static int targetIndex;

    // Frames since the last flash fill
  static int flashTimer;

    // Flash fill colour, and the frames between fills
  static int flashColor;
  static int flashInterval;

    // Camera position in map pixels
  static short cameraX;
  static short cameraY;
  static short cameraStepX;
  static short cameraStepY;
  static short cameraMaxX;
  static short cameraMaxY;

    /** 描画オフセット */
  static short wobbleX;
  static short wobbleY;
  static int backColorTop;
  static int backColorBottom;
  static int blackoutFrames;
  static int shakeTimer;
  static Effect cellListHead;

    /** ターン順バーの開始X座標 */
  static int actorRowX=0;
  static byte[] prevKeyStates;
  static byte[] keyStates;
  static byte transitionType;
  static int transitionProgress;
  static int transitionTarget;
  static int stringCount=0;
  static byte[] entryFlags=null;

    // Kind of each script entry
  static int[] cmdKinds=null;
  static int[] blockStart=null;
  static byte[] boundCmdOpcodes=new byte[64];
  static byte[] layerKinds;
  static int mapCols;
  static int mapRows;
  static boolean redrawBackground;

    /** バックバッファを定義 */
  static Image backBuffer;

    /** バックバッファのグラフィックコンテキストを定義 */
  static Graphics backGraphics;
  static Image[] tileImages;

    // Tiles per row of each layer's tile sheet
  static int[] sheetColumns;
  static short[][] tileIndexes;
  static byte[][] tileFlags;
  static int collisionLayer=-1;
  static int visibleWidth=0;
  static DataInputStream mapReader;
  static boolean hidden=false;
  static boolean running=true;
  static byte stateCode=0;
  static byte modeCode=0;
  static byte prevModeCode=0;

    /** State to return to when the dialog closes. */
  static byte subMode=0;
  static int pendingSub=-1;
  static int selectedSlot=-1;
  static Image uiImage=null;
  static Sprite hudRight=null;
  static Sprite loadingSprite=null;
  static Image loadingImage=null;
  static Image[] animImages;
  static int animIndex=0;
  static int animDelay=0;
  static Image[] splashFrames=null;
  static String serverUrl="http://portal.example/game/wap/";
  static Sprite[] effects=new Sprite[16];
  static int effectCount=0;
  static Image[] portraitImages=null;
  static String errorText="";
  static boolean transitionActive;

  static int viewLeft=0;
  /**
   * Screen size assumed by the drawing code, which uses 240×320 and a centre of 120,160 directly.
   */
  static int viewWidth=240;
  static int viewHeight=320;
  static int[][] dbRecords;
  static int[][][] cellData;
  static int[][] flagTable2;
  static int[][] cityTable;
  static int[][] enemyGroups;
  static int[][] itemDefs;
  static int[][] baseTable;
  static int[][] armorTable;
  static int[][] accessoryTable;
  static int[][] animTable;
  static int[][] buildingTable;
  static int[][] eventTable;
  static int[][] scriptTable;
  static int[][] itemData;
  static int itemCount=0;
  static boolean showOverlay=false;
  static long frameStart=System.currentTimeMillis();
  static long lastFrameStart=frameStart;
  static byte savedMode=0;
  static int[] cmdArgsTemp=new int[8];
  static int lastStartCol;
  static int lastEndCol;
  static int lastStartRow;
  static int lastEndRow;
  static String resourceName;
  static int[] resourceSizes;
  static int resourceCount;
  static DataInputStream inputStream;
  static long resourcePos=0L;
  static byte[] stringBuffer=new byte[8192];
  static int[] subItemIds;
  static int[] subItemCounts;
  static int[] subItemKinds;
  static Sprite triggerSprite;
  static Sprite triggerHero;
  static int[][] saveSummaries;
  static byte[] saveData;
  static byte[] slotBuffer;
  static int lastControlledId=-1;
  static int selectedIndex=0;
  static int modeKey=0;
  static boolean textPendingBreak=false;
  static int previousBattleMode=-1;
  static boolean hasSave=false;
  static int currentAction=0;
  static int[] enemyIds=new int[3];
  static int[] heroLevels=new int[4];
  static int actionQueueSize=0;
  static int actionType=0;
  static int actionScriptId=0;
  static int effectRecordCount;  static boolean unitsIdle;
  static short splashTimer;
  static short splashLimit;
  static boolean cursorWrapped;
  static int savedCursor;  static boolean pendingRedraw=false;
  static int noticeTextId;
  static int shopPrice;  static Image splashImage;
  static byte[][] sfxData;  static Player midiPlayer;
  static Sprite titleSprite;
  static int currentMusic;  static int gameState;static int[] itemCounts2=new int[14];  static int paymentItemId;
  static String[] paymentCodes;

 static
 {
   String[] codes={" 13 03 Z600"," 10 01 Z600"," 04 05 Z600"," 06 09 Z600"," 00 00 Z600"," 01 07 Z600",
       " 02 02 Z600"," 10 08 Z600"," 00 00 Z600"," 04 05 Z600"," 04 06 Z600"," 00 00 Z600"," 15 04 Z600",
       " 00 00 Z600"};
 }

 public GameCanvas()
 {
   setFullScreenMode(true);
   // Both key arrays are 20 entries, one per tracked key slot.
   prevKeyStates=new byte[20];
   keyStates=new byte[20];
 }

 public final void paint(Graphics graphics)
 {
   screenGraphics=graphics;
   screenGraphics.setFont(fontMain);
   // Any exception from the update or draw is caught here, so one bad frame is logged and the game
   // keeps running. frameTick still advances.
   try
   {
     tick();
     drawFrame();
   }
   catch(Exception error)
   {
     error.printStackTrace();
     errorText=error.getMessage();
     System.out.println(new StringBuffer().append("s_strErr: ").append(errorText).toString());
   }
   frameTick+=1L;
 }

 private static void tick()
 {
   advanceKeyStates();
   switch(stateCode)
   {
     // Start-up order: logo pack (0) → logo animation (2) → animation tables (1) → staged loading
     // (3) → sound choice (4) → state 6.
     case 0:
       loadResource("/logo.pak");
       animImages=new Image[resourceCount];
       for (int index=0;index<resourceCount;index++)
       {
         byte[] bytes=readResource(index);
         animImages[index]=Image.createImage(bytes,0,bytes.length);
       }
       closeResource();
       animDelay=40;
       setStateCode((byte) 2);
       return;
     case 1:
       loadAnims();
       setStateCode((byte) 3);
       return;
     // Each logo image stays up for 41 frames, as animDelay counts 40 down to -1. After the last
     // image the state moves to 1, whose screen never reads animImages, so the past-the-end
     // animIndex is never drawn.
     case 2:
       animDelay--;
       if(animDelay<0)
       {
         animIndex++;

         animDelay=40;
         if(animIndex>=animImages.length)
         {
           setStateCode((byte) 1);
           return;
         }
       }
       break;
     case 3:
       loadStage();
       return;
     // One key turns sound on and the other turns it off. Both continue to state 6.
     case 4:
       if(wasJustPressed(262144))
       {
         soundEnabled=true;
         setStateCode((byte) 6);
         return;
       }

       if(wasJustPressed(524288))
       {
         soundEnabled=false;
         setStateCode((byte) 6);
         return;
       }
       break;
     case 5:
       updateTitleIntro();
       return;
     case 6:
       updateReturnToTitle();
       return;
     case 7:
       if(null!=dialog)
       {
         dialog.update();
         return;
       }
       if(null!=titleMenu)
       {
         titleMenu.update();
         return;
       }
       break;
     case 8:
       runLoadStep();
       return;
     // The current savedSceneId is kept in pendingSub before moving to state 8.
     case 10:
       pendingSub=savedSceneId;
       // The loader reads its scene from lastResult: the saved scene taken from the slot summary.
       lastResult=savedSceneId;
       flags=6;
       setStateCode((byte) 8);
       return;
     case 11:
       updateGame();
       return;
     case 12:
       return;
     case 13:
       if(wasJustPressed(1048575))
       {
         setStateCode((byte) 6);
         return;
       }
       break;
     case 14:
       if(wasJustPressed(264224))
       {
         setStateCode((byte) 6);
         return;
       }
       break;
     // Whether the platform request succeeds or throws, the game goes to state 17 and exits.
     case 15:
       try
       {
         IMARPG7.instance.platformRequest(serverUrl);
         setStateCode((byte) 17);
         return;
       }
       catch(Exception ignored)
       {
         setStateCode((byte) 17);
         return;
       }
     case 16:
       restoreMenu();
       return;
     case 17:
       quit();
       break;
   }
 }

 private static void drawFrame()
 {
   switch(stateCode)
   {
     case 0:
     case 1:
       drawEnterScreen(screenGraphics);
       return;
     case 2:
       drawLogo(screenGraphics);
       return;
     case 3:
       drawLoadingScreen(screenGraphics);
       return;
     case 4:
       drawSoundChoice();
       return;
     case 5:
       drawTitleIntro(screenGraphics);
       return;
     case 6:
       drawReturnToTitleProgress();
       return;
     case 7:
       drawPanel(screenGraphics);
       return;
     case 8:
       drawSceneLoadProgress();
       return;
     case 10:
       return;
     case 11:
       drawModeScreen(screenGraphics);
       return;
     case 13:
       fillClippedRect(screenGraphics,0,0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
       return;
     case 14:
       drawSplash(screenGraphics);
       break;
     case 16:
       drawPaused();
       return;
   }
 }

 private static void drawLoadingScreen(Graphics graphics)
 {
   fillClippedRect(graphics,0,0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
   drawOutlinedText(graphics,"正在加载资源...",120,160,65,16777215,16777215);
 }

 private static void drawSplash(Graphics graphics)
 {
   drawFramedBox(graphics,16705994,0,0,SCREEN_WIDTH,SCREEN_HEIGHT,0,1,2);
   iconSprite.drawFrame(graphics,120,160,88);
   drawWrappedText(graphics,2006,120,160,65,16777215,0,8,0);
   drawLabel(graphics,2035,5,315,36,16777215,0);
 }
 private static void drawPanel(Graphics graphics)
 {
   if(null!=titleMenu)
   {
     titleMenu.paint(graphics);
   }
 }

 private static void drawSoundChoice()
 {
   fillClippedRect(screenGraphics,0,0,0,SCREEN_WIDTH,SCREEN_HEIGHT);

   drawLabel(screenGraphics,1997,120,160,65,16777215,16777215);

   drawLabel(screenGraphics,1971,4,backY,20,16777215,16777215);

   drawLabel(screenGraphics,1972,236,backY,24,16777215,16777215);
 }

 private static void drawLogo(Graphics graphics)
 {
   fillClippedRect(screenGraphics,16777215,0,0,SCREEN_WIDTH,SCREEN_HEIGHT);

   graphics.drawImage(animImages[animIndex],120,160,3);
 }

 /**
  * The previous mode is kept so mode 4 can return to it once its dialog closes; see updateGame
  * case 4.
  */
 private static void setMode(byte mode)
 {
   prevModeCode=modeCode;
   modeCode=mode;
   stateStep=0;
 }
 /**
  * stateStep is reset after the per-state work so every state starts its own frame count at 0.
  */
 private static void setStateCode(byte code)
 {
   stateCode=code;
   switch(stateCode)
   {
     // These states share the loading indicator: a text is picked and the sprite is rewound to
     // frame 0.
     case 6:
     case 8:
     case 9:
       loadingTextId=randomRange(2015,2031);
       loadingSprite.setFrame(0);
       break;
     case 16:
       stopMusic();
       hidden=false;
       break;
     case 17:
       exitRequested=true;
       break;
   }
   stateStep=0;
 }


 private static void drawModeScreen(Graphics graphics)
 {
 byte mode;

 // On the first frame after returning to mode 4 with a redraw pending, the previous mode's screen
 // is drawn once instead of the dialog.
 if(modeCode==4&&pendingRedraw)
 {
 pendingRedraw=false;
 mode=prevModeCode;
 }
 else
 {
 mode=modeCode;
 }
 switch(mode)
 {
 case 0:
 paintWorld(graphics);
 drawHud(graphics);
 drawTransition();

 return;
 case 1:
 paintWorld(graphics);

 drawTransition();
 paintDialog(graphics,modeKey);
 return;
 case 2:
 // Wipe width grows with stateStep up to 6, then stays at full width. For example, tick 3 gives
 // 3*240/6 = 120 px.
 fillClippedRect(graphics,0,0,0,Math.min(stateStep,6)*240/6,320);
 return;
 case 3:
 paintScene(graphics);
 return;
 case 4:
 if (!SceneNode.redrawPending)
 {
 // The world is redrawn under the dialog only once per request; otherwise the dialog paints over
 // the last frame.
 // The store and payment windows (kinds 47 and 55) ask for it under this name when they close.
 if(repaintNeeded)
 {
 flagDirty=true;
 repaintNeeded=false;
 }
 if(flagDirty)
 {
 paintWorld(graphics);
 flagDirty=false;
 }
 if(null!=dialog)
 {
 dialog.paint(graphics);
 // Kind 8 dialogs draw no corner labels or overlay, and kind 47 returns before them.
 if(dialog.kind!=8)
 {
 if(dialog.kind==47)
 {
 return;
 }
 if(menuEnabled)
 {
 drawSoftKeyIcons(graphics,43,197,253,leftKeyIcon,rightKeyIcon);
 }
 if(showOverlay)
 {
 graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

 iconSprite.drawFrame(graphics,60,79,36);
 iconSprite.drawFrame(graphics,208,215,37);
 return;
 }
 }
 }
 }
 break;
 case 5:
 drawSplashBars(graphics);
 drawTransition();
 return;
 case 6:
 fillClippedRect(graphics,0,0,0,Math.min(stateStep,6)*240/6,320);
 break;
 }
 }
 private static void updateWorld()
 {
   iconSprite.update();
   if(null!=heroSprite)
   {
     if(wasJustPressed(262144))
     {
       openHomeMenu();
       return;
     }
     if(wasJustPressed(8192))
     {
       initMenu();
       return;
     }

     if(wasJustPressed(32768))
     {
       // The key is ignored while controlledActorId is set.
       if(controlledActorId>=0)
       {
         return;
       }
       if((scriptVars[4]>0)||(scriptVars[18]>0))
       {
         // heroSprite.attrs[14] acts as a one-shot: it is cleared before the menu handler runs, so the
         // next press goes to adjustFacing.
         if(heroSprite.attrs[14]==1)
         {
           heroSprite.attrs[14]=0;
           findFreeSpot(heroSprite);
           return;
         }
         adjustFacing(heroSprite);
         return;
       }
       // With neither item counted, a short timed message is shown instead. Its text depends on
       // scriptVars[3].
       dialog=SceneNode.obtain();
       dialog.configure(8,40,130,160,60,false);
       dialog.setFrames(3,4,5,16705994);

       dialog.textId=20;
       dialog.ownsDialog=true;
       noticeTextId= scriptVars[3]>0 ? 1936 : 2091;

       dialog.show();
       setMode((byte) 4);
       return;
     }

     // The list opens only when the last pooled cell has a target. topEntry starts equal to
     // model.
     if(wasJustPressed(524288)&&null!=listHeads[11].next)
     {
       releaseEffectList();
       dialog=SceneNode.obtain();
       dialog.configure(46,32,56,176,208,true);
       dialog.maxIndex=buildItemList(-1);

       dialog.textId=-1;
       dialog.ownsDialog=true;

       dialog.model=cellListHead.next;
       dialog.topEntry=dialog.model;
       setMode((byte) 4);
     }
   }
 }

 private static void updateGame()
 {
   cursorSprite.update();

   hudRight.update();
   updateTransition();
   switch (modeCode)
   {
     case 0:
       updateEntries();
       updateCamera();
       updateSprites();
       usePendingItem();
       updateCameraShake();
       tickCounters();
       updateWorld();
       return;
     case 1:
       updateSprites();

       updateDialog(modeKey);
       updateCameraShake();
       // Any nonzero dialogResult returns to subMode.
       if(dialogResult!=0)
       {
         setMode(subMode);
         return;
       }
       break;
     case 2:
       runBattleSetupStep();
       return;
     case 3:
       updateBattle();
       return;
     case 4:
       // When the dialog is gone, the mode falls back to the one recorded by setMode.
       if(null!=dialog)
       {
         dialog.update();
         iconSprite.update();
         return;
       }

       setMode(prevModeCode);
       return;
     case 5:
       tickSplash();
       return;
     case 6:
       runBattleTeardownStep();
       break;
   }
 }

 protected final void hideNotify()
 {
   // While hidden, the run loop stops repainting and pauses the game via state 16.
   hidden=true;
   // Only a quit (state 17) keeps the game from pausing: the menus that also set exitRequested
   // must not stop the pause.
   exitRequested=stateCode==17;
 }

 protected final void showNotify()
 {
   hidden=false;
 }
 /**
  * Clearing running ends the run loop after the current pass.
  */
 private static void quit()
 {
   running=false;
   IMARPG7.instance.destroyApp(true);
 }

 public final void run()
 {
   while (running)
   {
     frameStart=System.currentTimeMillis();
     // A pending payment takes the whole frame: no repaint happens until launchPayment clears
     // paymentPending.
     if(paymentPending)
     {
       launchPayment();
     }
     else if(!hidden)
     {
       repaint();
       serviceRepaints();
     }
     else if(!exitRequested)
     {
       // The mode is saved only when leaving a running state. Later hidden frames already sit in
       // state 16, and without this check they would overwrite savedMode with 16, so restoreMenu
       // would have nothing to return to.
       if(stateCode!=16)
       {
         savedMode=stateCode;
       }
       setStateCode((byte) 16);
     }
     lastFrameStart=System.currentTimeMillis();
     // The loop waits until 50 ms have passed since the end of this frame's work, so each pass
     // takes the paint time plus at least 50 ms. This is not a fixed 20 frames per second.
     // Thread.yield keeps the wait from blocking other threads.
     while(System.currentTimeMillis()-lastFrameStart<50L)
     {
       Thread.yield();
     }
   }
 }
 private static void restoreMenu()
 {
   // Only this key leaves the pause. Modes 3 and 4 draw over the last frame, so the world is
   // flagged for a full redraw.
   if(wasJustPressed(524288))
   {
     setStateCode(savedMode);
     if(modeCode==4||modeCode==3)
     {
       flagDirty=true;
     }
     if(soundEnabled)
     {
       playMusic(currentMusic);
       return;
     }
     stopMusic();
   }
 }

 private static void drawPaused()
 {
   fillClippedRect(screenGraphics,0,0,0,SCREEN_WIDTH,SCREEN_HEIGHT);

   // Minus binds tighter than >>, so this is (240 - width) / 2. A 96 px string starts at x 72.
   drawOutlinedText(screenGraphics,"游戏已暂停...",240-GameListener.fontMain.stringWidth("游戏已暂停...")>>1,160,0,16777215,16777215);

   drawOutlinedText(screenGraphics,"返回",236,backY,24,16777215,16777215);
 }

 private static void loadAnims()
 {
   initSfxSlots();
   try
   {
     mapReader = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
     Sprite.modules = new short[126][];
     Sprite.frameOffsets = new short[126][];
     Sprite.frameParts = new short[126][];
     Sprite.animOffsets = new short[126][];
     Sprite.stepFrames = new byte[126][];
     Sprite.stepDurations = new byte[126][];
     Sprite.stepOffsets = new byte[126][];
     while(loadAnimSet(mapReader));
     mapReader.close();
     mapReader=null;

   }
   catch(IOException ex)
   {
     ex.printStackTrace();
   }
   try
   {
     loadingImage=Image.createImage("/loading.png");
   }
   catch(IOException ignored)
   {
   }
   loadingSprite=new Sprite(6,6,0,loadingImage,false);
   loadingSprite.setPosition(120,240);
 }

 private static void loadStage()
 {
   try
   {
     switch(stateStep)
     {
       // The logo frames are dropped before the first collection so their memory is freed before
       // the pools and tables are built.
       case 0:
         if(animImages!=null)
         {
           for (int index = 0; index < animImages.length; index++)
           {
             animImages[index]=null;
           }
           animImages=null;
         }
         System.gc();
         break;
       case 1:
         // The pools must be ready before SceneNode.obtain here and Effect.obtain in the next
         // step.
         Effect.initPool();
         Scene.initPool();
         SceneNode.initPool();
         // The null checks here and below mean entering this load again keeps the existing tables,
         // panel and cells rather than rebuilding them.
         if(saveSummaries==null)
         {
           saveSummaries=new int[3][7];
         }
         actionArgs=new int[4];
         resetCounters(2);
         if(titleMenu==null)
         {
           titleMenu=SceneNode.obtain();
         }
         break;
       case 2:
        System.gc();
         if(cellListHead==null)
         {
           // Twelve pooled cells fill listHeads, plus one extra as the list head. updateWorld reads
           // listHeads[11] and cellListHead.target.
           for (int index = 0; index < 12; index++)
           {
             listHeads[index]=Effect.obtain();
           }
           cellListHead= Effect.obtain();
         }
         if(imageCache==null)
         {
            imageCache=new Image[126];
         }
        break;
      case 3:
         if(uiImage==null)
         {
           uiImage= Image.createImage("/png4");

           iconSprite=new Sprite(4,4,-1,uiImage,false);
         }
         if(hudRight==null)
         {
           hudRight=new Sprite(4,4,3,uiImage,true);
         }
         SceneNode.setTiles(iconSprite);
         break;
       case 4:
       {
         initStringTable();
         loadResource("/string.pak");
         seekResource(0);
         readStringTable(inputStream);
         stringBase=stringCount;
         closeResource();
         break;
       }
       case 6:
         if(portraitImages==null)
         {
           portraitSprites=new Sprite[6];
            portraitImages=new Image[6];
         }
        break;
      case 7:
         loadDatabase();
         System.out.println("载入DB数据库");
         break;
       case 8:
         loadAllSfx();
         break;
       case 10:
        syncRecordStore(false,-1);
         break;
       case 13:
         if(heroes==null)
         {
           heroes=new Sprite[4];
           for (int index=0;index<4;index++)
           {

             heroes[index]=new Sprite(0+index,0+index,-1);
             Sprite sprite= heroes[index];
             sprite.shadow=new Sprite(32,32,-1);
             sprite.heroValues= new int[25];

             sprite.statusValues=new int[40];
             sprite.skills= Effect.obtain();
             sprite.skills.itemId=-1;
             sprite.skills.count=-1;
             // Hit box relative to the sprite position: x from -8 to 8 and y from -10 to 6.
             sprite.bounds[0]=-8;
             sprite.bounds[1]=-10;
             sprite.bounds[2]=16;
             sprite.bounds[3]=16;
           }
         }
         break;
       case 16:
         setStateCode((byte) 4);
         break;
     }
     // Each frame runs one loading step, keyed by stateStep, which setStateCode reset to 0. Steps
     // with no case (5, 9, 11, 12, 14, 15) just spend a frame, and step 16 moves on to state 4.
     stateStep++;
     return;
   }
   catch(Exception ignored)
   {
     // stateStep is not advanced here, so a step that throws is retried on the next frame rather
     // than skipped.
     return;
   }
 }

 static void drawMenuPanel(Graphics graphics,SceneNode node)
 {
   // The four lines are centred on y 160. With a line height of 16, the first is at 160 - 32 =
   // 128.
   int y=160-(4*GameListener.lineHeight>>1);
   for (int code=2044;code<=2047;code++)
   {
     int color;
     // Label codes 2044 to 2047 are highlighted for cursor values -2 to 1 respectively.
     if(code-2046==cursorPositions[node.screenId])
     {
       color= 16768274;
     }
     else
     {
       color=0;
     }

     drawLabel(graphics,code,120,y,17,color,0);

     y+=GameListener.lineHeight;
   }
   drawSoftKeyIcons(graphics,43,197,253,leftKeyIcon,rightKeyIcon);
 }
 static void drawInfoPanel(Graphics graphics,SceneNode node)
 {
   int top=node.bounds[1];
   int height=node.bounds[3];
   int y=top+GameListener.lineHeight;
   // The second bound is the one that applies: codes 2060 to 2071, twelve lines. Each is shifted
   // by the cursor value, which scrolls the list.
   for (int code=2060;code<2073&&code<=2071;code++)
   {
     drawLabel(graphics,code+cursorPositions[node.screenId],120,y,17,0,0);
     y+=GameListener.lineHeight;
   }
   // Frame 75 is shown while the cursor is above 0, and frame 76 while it is below -1.
   if(cursorPositions[node.screenId]>0)
   {

     iconSprite.drawFrame(graphics,170,top+height-15,75);
   }
   if(cursorPositions[node.screenId]<-1)
   {

     iconSprite.drawFrame(graphics,70,top+height-15,76);
   }
   drawSoftKeyIcons(graphics,43,230,310,leftKeyIcon,rightKeyIcon);
 }
 static void updateSpecial(SceneNode node)
 {
   // The corner-label position is reset every frame while this node handles input.
   leftKeyIcon=-1;
   rightKeyIcon=80;
   if(wasJustPressed(524288))
   {
     node.hide();
   }
 }
 static void drawSidePanel(Graphics graphics,SceneNode node)
 {
   int y=node.bounds[1]+GameListener.lineHeight;
   // Codes 2048 to 2059, twelve lines, offset by the cursor value as in drawInfoPanel.
   for (int code=2048;code<2061&&code<=2059;code++)
   {
     drawLabel(graphics,code+cursorPositions[node.screenId],120,y,17,0,0);
     y+=GameListener.lineHeight;
   }
   if(cursorPositions[node.screenId]>0)
   {

     iconSprite.drawFrame(graphics,105,node.bounds[1]+node.bounds[3]-15,75);
   }
   if(cursorPositions[node.screenId]<-1)
   {

     iconSprite.drawFrame(graphics,135,node.bounds[1]+node.bounds[3]-15,76);
   }
   drawSoftKeyIcons(graphics,43,230,310,leftKeyIcon,rightKeyIcon);
 }
 static void updateMenuPanel(SceneNode node)
 {
   leftKeyIcon=-1;
   rightKeyIcon=80;
   if(wasJustPressed(524288))
   {
     // In state 7 the overlay is turned off. Elsewhere the menu is re-enabled, the world is
     // flagged for a redraw under the dialog, and the overlay is shown.
     if(stateCode==7)
     {
       showOverlay=false;
     }
     else
     {
       menuEnabled=true;
       flagDirty=true;
       showOverlay=true;
     }
     node.hide();
   }
 }


    /** ダイアログコントロールを定義 */
    static SceneNode dialog = null;
    static SceneNode titleMenu = null;

    /** 戦闘パネル */
    static SceneNode battlePanel = null;
    static SceneNode dialogPanel = null;
    static SceneNode activeMenu = null;

    static int flashCount;
    static int stageState;

    static Sprite activeUnit = null;
    static int currentCmd = -1;

    static int[] partyIndices = new int[4];

    static int[] stateValues = new int[16];
    static int[] slotValues = new int[16];
    static byte[] counterModes = new byte[16];
    static int gold = 0;
    static int loadMode = 0;

    /*游戏画面*/
    static int activeLayers = 0;
    static int mapPixelWidth = 0;
    static int mapPixelHeight = 0;

    static int visibleHeight = 0;
    static int viewOriginY = 0;

    static int lastResult = -1;
    static int lastChoice = -1;


    /** 一般画像キャッシュを定義 */
    static Image[] imageCache = null;
    static boolean[] imageUsed = null;


    /** アイコンスプライトを定義 */
    static Sprite iconSprite = null;

    static int bonusPoints = 0;

    /**
     * Map layout: layer count, one kind per layer, columns, rows, tile indexes per layer, then
     * packed flags per layer. The last layer is for collision and the one before it is the
     * overlay. Only layers below those two go into the back buffer.
     */
    private static void loadMap() {
        mapReader = new DataInputStream(
                "".getClass().getResourceAsStream(new StringBuffer("/map").append(lastChoice).append(".bin").toString()));

        activeLayers = readNumber(mapReader, 0);
        collisionLayer = activeLayers - 1;
        layerKinds = new byte[activeLayers];
        tileImages = new Image[activeLayers];
        sheetColumns = new int[activeLayers];
        tileIndexes = new short[activeLayers][];
        tileFlags = new byte[activeLayers][];
        for (int layer = 0; layer < activeLayers; layer++) {
            layerKinds[layer] = (byte) readNumber(mapReader, 0);
        }

        // 读入宽和高
        mapCols = readNumber(mapReader, 1);
        mapRows = readNumber(mapReader, 1);

        for (int layer = 0; layer < activeLayers; layer++) {
            tileIndexes[layer] = new short[mapCols * mapRows];
            for (int cell = 0; cell < mapCols * mapRows; cell++) {
                tileIndexes[layer][cell] = (short) readNumber(mapReader, 1);
            }
        }
        // two bits per cell, four cells per byte
        for (int layer = 0; layer < activeLayers; layer++) {
            // Rounds up to whole bytes: 300 cells need 75 bytes, 301 need 76.
            int cellCount = (mapCols * mapRows >> 2) + (mapCols * mapRows % 4 == 0 ? 0 : 1);
            tileFlags[layer] = new byte[cellCount];
            for (int index = 0; index < cellCount; index++) {
                tileFlags[layer][index] = (byte) readNumber(mapReader, 0);
            }
        }

        try {
            mapReader.close();
        } catch (IOException error) {
            error.printStackTrace();
        }

        mapReader = null;
        System.gc();
    }

    private static void unloadMap() {
        layerKinds = null;
        sheetColumns = null;
        // sheetColumns becomes null here, so drawOverlay returns early until the next load.
        tileIndexes = new short[activeLayers][];
        tileFlags = new byte[activeLayers][];
        if (tileImages != null) {
            for (int layer = 0; layer < activeLayers; layer++) {
                tileImages[layer] = null;
            }

            tileImages = null;
        }

        if (null != tileIndexes) {
            for (int layer = 0; layer < tileIndexes.length; layer++) {
                tileIndexes[layer] = null;
            }
            tileIndexes = null;
        }

        if (null != tileFlags) {
            for (int layer = 0; layer < tileFlags.length; layer++) {
                tileFlags[layer] = null;
            }
            tileFlags = null;
        }
        System.gc();
    }

    private static void drawMapBackground(Graphics graphics) {
        // Integer division truncates toward zero, so negative offsets are floored by hand. cameraX
        // = -5 gives 0, which is corrected to column -1.
        int startCol = cameraX / 16;
        if (cameraX < 0 && cameraX % 16 != 0) {
            startCol--;
        }

        // 240 pixels is 15 columns; the sixteenth covers the partial column of an unaligned
        // scroll.
        int startRightCol = startCol + 15 + 0;
        int startRow = cameraY / 16;
        if (cameraY < 0 && cameraY % 16 != 0) {
            startRow--;
        }
        int startBottomRow = startRow + (visibleHeight / 16) + 1;

        // When this flag is set, the whole visible region is redrawn once and the flag is cleared.
        // Later frames draw only the edges.
        if (redrawBackground) {
            redrawBackground = false;
            drawTileRegion(backGraphics, startCol, startRow, startRightCol, startBottomRow);
            lastStartCol = startCol;
            lastStartRow = startRow;
            lastEndCol = startRightCol;
            lastEndRow = startBottomRow;
        }

        // redraw only the newly exposed columns and rows of the wrapped back buffer
        if (lastStartCol != startCol) {
            int startX;
            int lastX;
            if (lastStartCol < startCol) {
                startX = lastEndCol + 1;
                lastX = startRightCol;
            } else {
                startX = startCol;
                lastX = lastStartCol - 1;
            }
            drawTileRegion(backGraphics, startX, startRow, lastX, startBottomRow);
            lastStartCol = startCol;
            lastEndCol = startRightCol;
        }
        if (lastStartRow != startRow) {
            int startY;
            int lastY;
            if (lastStartRow < startRow) {
                startY = lastEndRow + 1;
                lastY = startBottomRow;
            } else {
                startY = startRow;
                lastY = lastStartRow - 1;
            }
            drawTileRegion(backGraphics, startCol, startY, startRightCol, lastY);
            lastStartRow = startRow;
            lastEndRow = startBottomRow;
        }

        // The back buffer wraps modulo mapPixelWidth by mapPixelHeight, so both must be nonzero
        // here. Adding the size once keeps the result non-negative for a cursor down to minus one
        // full width.
        int screenX = (cameraX + mapPixelWidth) % mapPixelWidth;
        int scrollY = (cameraY + mapPixelHeight) % mapPixelHeight;

        // If the view's right edge wraps past the buffer edge, the view is split into two pieces.
        // With width 256 and cameraX 200, screenX is 200 and lastRightX is 440 % 256 = 184, so the
        // left piece is 240 - 184 = 56 pixels wide.
        int lastRightX = (cameraX + 240) % mapPixelWidth;
        int lastBottomY = (cameraY + visibleHeight) % mapPixelHeight;
        // Up to four blits cover the view, depending on whether it wraps horizontally, vertically
        // or both. visibleHeight serves as the visible height in pixels.
        if (lastRightX > screenX) {
            if (lastBottomY > scrollY) {
                drawImageClipped(graphics, screenX, scrollY, 240, visibleHeight, 0, viewOriginY);
                return;
            }
            drawImageClipped(graphics, screenX, scrollY, 240, visibleHeight - lastBottomY, 0, viewOriginY);
            drawImageClipped(graphics, screenX, 0, 240, lastBottomY, 0, viewOriginY + visibleHeight - lastBottomY);
            return;
        }
        if (lastBottomY > scrollY) {
            drawImageClipped(graphics, screenX, scrollY, 240 - lastRightX, visibleHeight, 0, viewOriginY);
            drawImageClipped(graphics, 0, scrollY, lastRightX, visibleHeight, 240 - lastRightX, viewOriginY);
            return;
        }
        drawImageClipped(graphics, screenX, scrollY, 240 - lastRightX, visibleHeight - lastBottomY, 0, viewOriginY);
        drawImageClipped(graphics, screenX, 0, 240 - lastRightX, lastBottomY, 0, viewOriginY + visibleHeight - lastBottomY);
        drawImageClipped(graphics, 0, scrollY, lastRightX, visibleHeight - lastBottomY, 240 - lastRightX, viewOriginY);
        drawImageClipped(graphics, 0, 0, lastRightX, lastBottomY, 240 - lastRightX, viewOriginY + visibleHeight - lastBottomY);
    }

    /**
     * Draws the layer below the collision layer straight to the screen after the sprites, so it
     * covers them. The loop may run one cell past the view; cells outside the map are skipped.
     */
    private static void drawOverlay(Graphics graphics) {
        if (null == sheetColumns) {
            return;
        }

        int kind = sheetColumns[activeLayers - 2];
        int startCol = cameraX / 16;
        int startRow = cameraY / 16;
        int endCol = ceilDiv(cameraX + 240, 16);
        int endRow = ceilDiv(cameraY + 320, 16);
        if (overlayVisible) {
            for (int row = startRow; row <= endRow; row++) {
                int py = (row * 16) - cameraY;
                for (int col = startCol; col <= endCol; col++) {
                    int cell;
                    if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                        cell = row * mapCols + col;
                    } else {
                        cell = -1;
                    }

                    if (cell >= 0 && tileIndexes[activeLayers - 2][cell] >= 0) {
                        int px = col * 16 - cameraX;
                        // The two-bit value of a cell sits high bits first within its byte. For
                        // cell 5 that is byte 1, shifted right by (3-1)*2 = 4. The value goes
                        // straight to drawRegion as an MIDP transform: 0 none, 1
                        // mirror-rotate-180, 2 mirror, 3 rotate-180.
                        int flag = tileFlags[activeLayers - 2][cell / 4] >> ((3 - (cell % 4)) * 2) & 3;
                        int sx = (tileIndexes[activeLayers - 2][cell] % kind) * 16;
                        int sy = (tileIndexes[activeLayers - 2][cell] / kind) * 16;
                        graphics.setClip(px, py, 16, 16);
                        graphics.drawRegion(tileImages[activeLayers - 2], sx, sy, 16, 16, flag, px, py, 0);
                    }

                }
            }
        }
        // Restores the full-screen clip that the per-tile clips narrowed.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private static void drawTileRegion(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {

        int originX = (startCol * 16 + mapPixelWidth) % mapPixelWidth;
        int originY = (startRow * 16 + mapPixelHeight) % mapPixelHeight;
        for (int row = startRow; row <= endRow; row++) {
            int px = originX;
            for (int col = startCol; col <= endCol; col++) {
                int cell;
                if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                    cell = row * mapCols + col;
                } else {
                    cell = -1;
                }
                if (cell >= 0) {
                    for (int layer = 0; layer < activeLayers - 2; layer++) {
                        short tile;
                        if ((tile = tileIndexes[layer][cell]) > -1) {
                            // Only the low 12 bits select the tile. The overlay layer uses its
                            // index unmasked.
                            int index = tile & 4095;
                            int columns = sheetColumns[layer];
                            int sy = (index / columns) * 16;
                            int sx = (index % columns) * 16;
                            int flag = tileFlags[layer][cell / 4] >> ((3 - (cell % 4)) * 2) & 3;

                            graphics.setClip(px, originY, 16, 16);
                            graphics.drawRegion(tileImages[layer], sx, sy, 16, 16, flag, px, originY, 0);

                        }
                    }
                }
                px += 16;
                if (px >= mapPixelWidth) {
                    px -= mapPixelWidth;
                }
            }

            originY += 16;
            if (originY >= mapPixelHeight) {
                originY -= mapPixelHeight;
            }
        }

    }

    /**
     * Draws backBuffer so that buffer point (drawX, drawY) lands on screen at (regionX, regionY).
     * The clip is that screen region intersected with the view rectangle viewLeft, viewTop,
     * viewWidth, viewHeight.
     */
    private static void drawImageClipped(Graphics graphics,
            int drawX, int drawY,
            int regionW, int regionH,
            int regionX, int regionY) {
        int left = GameCanvas.viewLeft;
        int top = GameCanvas.viewTop;
        int clipRight = GameCanvas.viewLeft + viewWidth;
        int clipBottom = GameCanvas.viewTop + viewHeight;

        int right = regionX + regionW;
        int bottom = regionY + regionH;
        if (left < regionX) {
            left = regionX;
        }
        if (top < regionY) {
            top = regionY;
        }
        if (clipRight > right) {
            clipRight = right;
        }
        if (clipBottom > bottom) {
            clipBottom = bottom;
        }
        graphics.setClip(left, top, clipRight - left, clipBottom - top);
        graphics.drawImage(backBuffer, regionX - drawX, regionY - drawY, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Only the upper bound is checked; a past-the-end index returns -1.
     */
    private static int tileAtPixel(int x, int y) {
        int cellX = divide(x, 16);
        int cellY;
        int index;
        if ((index = (cellY = divide(y, 16)) * mapCols + cellX) < tileIndexes[collisionLayer].length) {
            return tileIndexes[collisionLayer][index];
        }
        return -1;
    }

    private static int tileAtIndex(int index) {
        if (index >= 0 && index < tileIndexes[collisionLayer].length) {
            return tileIndexes[collisionLayer][index];
        }
        return -1;
    }

    private static int cellIndexAt(int cellX, int cellY, int dx, int dy) {
        if (cellX + dx >= 0 && cellY + dy >= 0
                && cellX + dx < mapCols && cellY + dy < mapRows
                && cellX >= 0 && cellX < mapCols
                && cellY >= 0 && cellY < mapRows) {
            int index;
            return index = (cellY + dy) * mapCols + cellX + dx;
        }
        return -1;
    }

    /**
     * Uses collision-layer tiles, where a negative value means the cell holds no tile. Returns -1
     * if the cell ahead has no tile, and MAX_VALUE if the side cell or the diagonal cell has one.
     * Otherwise it returns the pixel distance along the travel axis to the diagonal cell's origin.
     * Heading east from x = 40 gives |40 - 48| = 8. Coordinates are assumed non-negative.
     */
    private static int edgeDistance(int x, int y, int direction, boolean forward) {
        int best = Integer.MAX_VALUE;
        int cellX = x / 16;
        int cellY = y / 16;
        int targetX = -1;
        int targetY = -1;
        switch (direction) {
        case 0: // 北
            if (tileAtIndex(cellIndexAt(cellX, cellY, 0, -1)) < 0) {
                return -1;
            }
            if (forward) {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 1, 0)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX + 1;
                targetY = cellY - 1;
            } else {
                if (tileAtIndex(cellIndexAt(cellX, cellY, -1, 0)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX - 1;
                targetY = cellY - 1;
            }
            best = Math.abs(y - (targetY * 16));
            break;
        case 1: // 东
            if (tileAtIndex(cellIndexAt(cellX, cellY, 1, 0)) < 0) {
                return -1;
            }

            if (forward) {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 0, 1)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX + 1;
                targetY = cellY + 1;
            } else {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 0, -1)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX + 1;
                targetY = cellY - 1;
            }
            best = Math.abs(x - (targetX * 16));
            break;
        case 2: // 南
            if (tileAtIndex(cellIndexAt(cellX, cellY, 0, 1)) < 0) {
                return -1;
            }

            if (forward) {
                if (tileAtIndex(cellIndexAt(cellX, cellY, -1, 0)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX - 1;
                targetY = cellY + 1;
            } else {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 1, 0)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX + 1;
                targetY = cellY + 1;
            }
            best = Math.abs(y - (targetY * 16));
            break;
        case 3: // 西
            if (tileAtIndex(cellIndexAt(cellX, cellY, -1, 0)) < 0) {
                return -1;
            }

            if (forward) {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 0, -1)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX - 1;
                targetY = cellY - 1;
            } else {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 0, 1)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX - 1;
                targetY = cellY + 1;
            }
            best = Math.abs(x - (targetX * 16));
            break;
        default:
            break;
        }
        int targetIndex;
        // The flat index is formed directly. For a direction outside 0..3, targetX and targetY
        // stay -1, the index is negative, and MAX_VALUE is returned.
        if (tileAtIndex(targetIndex = targetY * mapCols + targetX) >= 0) {
            best = Integer.MAX_VALUE;
        }
        return best;
    }

    /**
     * Directions run 0 north, 1 east, 2 south, 3 west, and right is clockwise. Each corner of the
     * leading edge is tested. The sprite turns toward the side whose corner is within 16 pixels of
     * an opening, preferring right on a tie. It returns -1 when neither corner is.
     */
    static int chooseDirection(int x, int y, int w, int h, int current) {
        int right = (current + 1) % 4;
        int left = (current + 3) % 4;
        int x1 = -1;
        int y1 = -1;
        int x2 = -1;
        int y2 = -1;
        switch (current) {
        case 0:
            x1 = x + w;
            y1 = y;
            x2 = x + 0;
            y2 = y;
            break;
        case 1:
            x1 = x + w;
            y1 = y + h;
            x2 = x + w;
            y2 = y;
            break;
        case 2:
            x1 = x;
            y1 = y + h;
            x2 = x + w;
            y2 = y + h;
            break;
        case 3:
            x1 = x;
            y1 = y + 0;
            x2 = x;
            y2 = y + h;
            break;
        default:
            break;
        }

        int distA = edgeDistance(x1, y1, current, true);
        int distB = edgeDistance(x2, y2, current, false);
        if (distA >= 17 && distB >= 17) {
            return -1;
        }
        if (distA <= distB) {
            return right;
        }
        return left;
    }

    /**
     * Points on the boundary count as outside. heroSprite must be non-null.
     */
    static boolean isOutsideWorld(int x, int y) {
        // the bottom edge gets 30 extra pixels when attribute 5 is at least 10
        int worldW = mapCols * 16;
        int worldH = mapRows * 16;
        if (heroSprite.attrs[5] >= 10) {
            if (x <= 0 || y <= 0 || x >= worldW + 0 || y >= worldH + 30) {
                return true;
            }
        } else {
            if (x <= 0 || y <= 0 || x >= worldW + 0 || y >= worldH + 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Layout: column count, row count, one kind per column, then the values column by column. A
     * column with an unknown kind stays zero.
     */
    private static int[][] readTable(DataInputStream stream) {
        int colCount = readNumber(stream, 1);
        int rowCount;
        int[][] table = new int[rowCount = readNumber(stream, 1)][colCount];
        byte[] kinds = new byte[colCount];
        try {
            stream.readFully(kinds);
        } catch (IOException error) {
            error.printStackTrace();
        }

        // 根据上面刚读取的类型，读取每个字节并将其设置为该字节的值
        for (int column = 0; column < colCount; column++) {
            for (int row = 0; row < rowCount; row++) {
                switch (kinds[column]) {
                case 0:
                    table[row][column] = readNumber(stream, 0);
                    break;
                case 2:
                    table[row][column] = readNumber(stream, 2);
                    break;
                case 1:
                    table[row][column] = readNumber(stream, 1);
                    break;
                default:
                    break;
                }
            }
        }
        return table;
    }

    private static void resetStage() {
        activeUnit = null;
        activeSpriteCount = 0;
        backBuffer = null;

        triggerSprite = null;
        triggerHero = null;

        int i;
        for (i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
        }
        if (null != actorList) {
            for (i = 0; i < actorList.length; i++) {
                if (null != actorList[i]) {
                    actorList[i].release();
                    actorList[i] = null;
                }
            }
            actorList = null;
        }
        // heroes must hold four non-null entries.
        for (i = 0; i < 4; i++) {
            heroes[i].image = null;
        }
        // Entries are cleared but the array itself is kept.
        if (null != imageCache) {
            for (i = 0; i < imageCache.length; i++) {
                if (null != imageCache[i]) {
                    imageCache[i] = null;
                }
            }
        }
        System.gc();
    }

    /**
     * loadResource must fill actorList and eventTable before the loop below. Each actor's
     * attributes[2] comes from column 0 of its type's row.
     */
    private static void startStage() {
        resetCounters(1);
        backColorTop = 0xFF000000;
        backColorBottom = 0xFF000000;
        stageState = -1;
        blackoutFrames = 0;
        flashCount = 0;
        flashTimer = 0;
        flashColor = 0;
        flashInterval = 0;
        for (int i = 0; i < actorList.length; i++) {
            actorList[i].reset();
            actorList[i].attrs[2] = (short) eventTable[actorList[i].kind][0];
        }
        for (int i = 0; i < 4; i++) {
            heroes[i].animationEnded = false;
            heroes[i].enabled = true;
            heroes[i].attrs[2] = 1;
        }
        // The cursor is reset before the camera targets heroSprite, or heroes[0] if that is
        // null. It is placed at partyIndices[0], [1] facing partyIndices[3].
        cameraX = cameraY = 0;
        Sprite sprite;
        (sprite = (heroSprite == null) ? heroes[0] : heroSprite).setPosition(partyIndices[0], partyIndices[1]);
        sprite.setAnim(partyIndices[3]);
        sprite.action = partyIndices[3];
        setCameraTarget(2, 0, 0, sprite, 0);
        updateCamera();
    }

    /**
     * Order matters: background, then a full clip so sprites are not cut by the last blit clip,
     * then sprites, then overlay.
     */
    private static void paintWorld(Graphics graphics) {
        drawMapBackground(graphics);
        setFullClip(graphics);
        paintSprites(graphics);
        drawOverlay(graphics);
        // One fill every flashInterval + 1 frames, flashCount times in all. With flashInterval 2,
        // flashTimer goes 0, 1, 2 and the third frame fills.
        if (flashCount > 0) {
            if (flashTimer >= flashInterval) {
                fillClippedRect(graphics, flashColor, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                flashCount--;
                flashTimer = 0;
                return;
            }
            flashTimer++;
        }
    }

    private static void drawHud(Graphics graphics) {
        // 画Hp图形
        if (counterModes[0] == 1 || counterModes[0] == 3) {
            // Anchor 24 is TOP|RIGHT, so the text ends at x = 237.
            drawOutlinedText(
                    graphics,
                    new StringBuffer().append("")
                            .append(stateValues[0])
                            .append("/")
                            .append(slotValues[0])
                            .toString(),
                    237 - (0), 3, 24, 0xFF00, 0);
        }
        // 如果有角色控制
        if (activeUnit != null) {
            drawIconByType(graphics, 81, 0, 0, 2); // 上面
            drawIconByType(graphics, 83, 0, 320, 2); // 下面
            hudRight.paint(graphics, -215, -301);
            // The icon shows only while no dialog is open.
            if ((scriptVars[4] > 0 || scriptVars[18] > 0) && controlledActorId < 0) {
                iconSprite.drawFrame(graphics, 120, 315, 86);
            }
        }
    }

    /**
     * imageUsed must have at least 33 entries.
     */
    private static void initUnlocks() {
        imageUsed[32] = true;
        for (int i = 0; i <= 3; i++) {
            imageUsed[i] = true;
        }
        imageUsed[5] = true;
    }

    private static void initItems() {
        lastResult = 54;
        gold = 0;
        bonusPoints = 0;
        if (scriptVars != null) {
            // Counts 0..16 are kept; the rest are cleared, then 243..248 are set to 1.
            for (int i = 17; i < 255; i++) {
                scriptVars[i] = 0;
            }
        }
        for (int i = 0; i < 6; i++) {
            scriptVars[243 + i] = 1;
        }
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                setHeroJoined(0, 1);
                setHeroInParty(0, 1);
            } else {
                setHeroJoined(i, 0);
                setHeroInParty(i, 0);
            }
        }
    }

    /**
     * The command is sent once and cleared, so it does not fire again next tick.
     */
    private static void usePendingItem() {
        if (currentCmd >= 0) {
            sendCommand(currentCmd, 1, 0);
            currentCmd = -1;
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
        markKeyDown(keyCode);
    }

    /**
     * Key state per slot: 0 is up, a positive n means held for n ticks, and a negative value means
     * released since the last tick. A press that is already positive is ignored, so auto-repeat is
     * not counted. A press during a pending release restarts the count at 1.
     */
    private static void markKeyDown(int keyCode) {
        int slot = keyToSlot(keyCode);
        if (keyStates[slot] > 0) {
            return;
        }
        if (keyStates[slot] < 0) {
            keyStates[slot] = 0;
        }
        // The cap of 126 keeps the byte counter from overflowing.
        if (keyStates[slot] < 126) {
            keyStates[slot]++;
        }
    }

    protected final void keyRepeated(int keyCode) {
        // do nothing
    }

    protected final void keyReleased(int keyCode) {
        markKeyUp(keyCode);
    }

    /**
     * Negating rather than zeroing keeps the key visible until advanceKeyStates runs.
     */
    private static void markKeyUp(int keyCode) {
        int slot = keyToSlot(keyCode);
        if (keyStates[slot] > 0) {
            keyStates[slot] *= -1;
        }
    }

    /**
     * The sign of the code is ignored. Canvas codes 48..57 (KEY_NUM0..9) map to slots 6..15, 42
     * (KEY_STAR) to 16 and 35 (KEY_POUND) to 17. Any other unlisted code maps to slot 0.
     */
    private static int keyToSlot(int keyCode) {
        int abs;
        if ((abs = Math.abs(keyCode)) == 1) {
            return 1;
        }
        if (abs == 3) {
            return 3;
        }
        if (abs == 4) {
            return 4;
        }
        if (abs == 2) {
            return 2;
        }
        if (abs == 35) {
            return 17;
        }
        if (abs == 42) {
            return 16;
        }
        if (abs == 48) {
            return 6;
        }
        if (abs == 49) {
            return 7;
        }
        if (abs == 50) {
            return 8;
        }
        if (abs == 51) {
            return 9;
        }
        if (abs == 52) {
            return 10;
        }
        if (abs == 53) {
            return 11;
        }
        if (abs == 54) {
            return 12;
        }
        if (abs == 55) {
            return 13;
        }
        if (abs == 56) {
            return 14;
        }
        if (abs == 57) {
            return 15;
        }
        if (abs == 6) {
            return 18;
        }
        if (abs == 7) {
            return 19;
        }
        if (abs == 5) {
            return 5;
        }
        return 0;
    }

    /**
     * prevKeyStates is copied before updating, so queries see the state as of this tick. A value
     * of 1 means the key was first seen pressed at this tick. A press and release between two
     * ticks reads as neither held nor just pressed.
     */
    private static void advanceKeyStates() {
        for (int i = 0; i < 20; i++) {
            prevKeyStates[i] = keyStates[i];
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 126) {
                    keyStates[i]++;
                    if (i >= 262144) {
                        keyStates[i] *= -1;
                    }
                }
            }
        }
    }

    private static void clearKeyStates() {
        for (int i = 0; i < 20; i++) {
            prevKeyStates[i] = 0;
            keyStates[i] = 0;
        }
    }

    /**
     * The mask has bit n set for slot n; slots 1 and 5 give 0x22.
     */
    static final boolean isKeyHeld(int mask) {
        for (int slot = 1; slot < 20; slot++) {
            if ((mask & 1 << slot) != 0 && prevKeyStates[slot] > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean wasJustPressed(int mask) {
        for (int slot = 1; slot < 20; slot++) {
            if ((mask & 1 << slot) != 0 && prevKeyStates[slot] == 1) {
                return true;
            }
        }
        // Slots run from 1, so slot 0, which collects unmapped keys, is never reported.
        return false;
    }

    /**
     * Holds at most 256 sprites; one more throws ArrayIndexOutOfBoundsException.
     */
    private static void addSprite(Sprite sprite) {
        activeSprites[activeSpriteCount] = sprite;
        activeSpriteCount++;
    }

    /**
     * Orders by a, then by b. It never returns 0: equal pairs count as less and land left of the
     * pivot.
     */
    private static int compareSprites(int layerA, int yA, int layerB, int yB) {
        if (layerA < layerB) {
            return -1;
        }
        if (layerA > layerB) {
            return 1;
        }
        if (yA > yB) {
            return 1;
        }
        if (yA <= yB) {
            return -1;
        }
        return 0;
    }

    /**
     * In-place quicksort of activeSprites[low..high] inclusive, keyed by attrs[5] then posY.
     * The middle element is swapped to low as the pivot. Every entry in range must be non-null.
     */
    private static void sortSprites(int low, int high) {
        if (low >= high) {
            return;
        }
        swapSprites(low, (low + high) / 2);
        int store = low;
        for (int i = low + 1; i <= high; i++) {
            if (compareSprites(activeSprites[i].attrs[5], activeSprites[i].posY, activeSprites[low].attrs[5],
                    activeSprites[low].posY) == -1) {
                store++;
                swapSprites(store, i);
            }
        }
        swapSprites(low, store);
        sortSprites(low, store - 1);
        sortSprites(store + 1, high);
    }

    private static void swapSprites(int a, int b) {
        Sprite sprite = activeSprites[a];
        activeSprites[a] = activeSprites[b];
        activeSprites[b] = sprite;
    }
  static int backColorSpan;
  static short[] shakeParams = new short[6];
  static int cameraMode = 0;
  static int cameraNextMode = -1;
  static short[] counterSlots = new short[16];
  static int transitionDirection = 0;
  static int stringBase = 0;

  static int[] entryPositions = null; // 各命令入口当前执行到的命令位置
  static int[] entryStates = null; // state of each script entry
  static int[] entryWaitTargets = null;
  static int[] entryWaitAttrs = null;
  static int[] entryCheckValues = null; // value a waiting entry's attribute must reach
  static short[] attrTable = null; // 命令参数表
  static short[] cmdArgOffsets = null; // 命令参数偏移表
  static short[] cmdOpcodes = null; // 命令操作码表
  static int cmdCounter = 0;
  static int boundCmdCount = 0;
  static short[] boundCmdActions = new short[64];
  static int[] boundCmdArgs = new int[448];
  static boolean scrollActive = false;
  static int battleLevel = 0;
  static int menuState = 0;
  static int menuPos = 0;
  static byte[] musicTracks = new byte[2];
  static boolean soundEnabled = false;

  /**
   * Parses the header. The first byte is the entry count, then each entry's length follows as a
   * base-128 number, low 7 bits first, with the high bit meaning more bytes follow. For example
   * 0x96 0x01 gives 22 + (1 << 7) = 150.
   */
  private static void loadResource(String resourceName) {
    int bytesRead = 0;
    // Counts bytes consumed from the stream so seekResource can work out how far to skip forward.
    resourcePos = 0L;
    try {
      inputStream = new DataInputStream("".getClass().getResourceAsStream(resourceName));
      resourceCount = inputStream.readByte();
      resourcePos += 1;
      bytesRead++;
      // Slot 0 is reserved for the header length. The prefix sum of slots 0..index is then the
      // start offset of entry index.
      resourceSizes = new int[resourceCount + 1];
      // 每个条目的长度以 7 位一组的变长整数存放
      for (int entry = 0; entry < resourceCount; entry++) {
        int shift = 0;
        int value;
        do {
          value = inputStream.readUnsignedByte();
          bytesRead++;
          resourcePos += 1;
          // Accumulates into a freshly allocated array, whose elements start at zero.
          resourceSizes[entry + 1] += (value & 127) << 7 * shift;
          shift++;
        } while ((value & 128) != 0);
      }
      resourceSizes[0] = bytesRead;
      // Kept so seekResource can reopen the same resource when it needs to go backwards.
      GameCanvas.resourceName = resourceName;
    } catch (IOException err) {
      err.printStackTrace();
      return;
    }

  }

  /** 读取指定资源条目到byte数组 */
  private static byte[] readResource(int index) {
    if (!seekResource(index)) {
      return null;
    }
    int length;
    byte[] data = new byte[length = resourceSizes[index + 1]];
    try {
      inputStream.readFully(data);
      // Moves the tracked position to the end of the entry, where the next seek computes its skip
      // from.
      resourcePos += length;
    } catch (IOException err) {
      err.printStackTrace();
      return data;
    }
    return data;
  }

  /**
   * Entry index starts at the header length plus the lengths of all earlier entries. With a 3-byte
   * header and entries of 10 and 20 bytes, entry 2 starts at 3 + 10 + 20 = 33. Returns false for
   * an index at or beyond resourceCount.
   */
  private static boolean seekResource(int index) {
    if (index >= resourceCount) {
      return false;
    }
    long target = 0L;
    for (int k = 0; k < index + 1; k++) {
      target += resourceSizes[k];
    }
    try {
      if (target != resourcePos) {
        if (target - resourcePos > 0L) {
          inputStream.skipBytes((int) (target - resourcePos));
          resourcePos += target - resourcePos;
        } else {
          // 无法向回跳，重新打开资源后再跳到目标位置
          closeResource();
          loadResource(resourceName);
          inputStream.skipBytes((int) (target - resourcePos));
          resourcePos = target;
        }
      }
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * With the count at zero and the sizes cleared, seekResource rejects every index until
   * loadResource runs again.
   */
  private static void closeResource() {
    try {
      inputStream.close();
      inputStream = null;
      resourceCount = 0;
      resourceSizes = null;
      System.gc();
    } catch (IOException err) {
      err.printStackTrace();
    }
  }

  /**
   * Puts the entry into state 5 and stores the three values in the per-entry tables for that slot.
   */
  private static void initStateSlot(int slot, int value, int arg1, int arg2) {
    entryStates[slot] = 5;
    entryWaitTargets[slot] = value;
    entryWaitAttrs[slot] = arg1;
    entryCheckValues[slot] = arg2;
  }

  /**
   * Scans the entry's block from its current command to the block's end and returns the absolute
   * command index of the closeCode that pairs with the current opener. If there is no such code it
   * returns Integer.MAX_VALUE, so a caller comparing two results picks the one that exists.
   */
  private static int findMatchingMarker(int entry, int openCode, int closeCode) {
    int result = Integer.MAX_VALUE;
    int timer = entryPositions[entry];
    int pos = blockStart[entry] + timer;
    int length = getEntryLength(entry);
    int end = blockStart[entry] + length;
    // Depth starts at -1 because the scan begins on the opener itself, which lifts depth to 0. For
    // the sequence open, open, close, close, the inner close drops depth from 1 to 0 and the
    // second close is returned.
    int depth = -1;
    for (int cursor = pos; cursor < end; cursor++) {
      if (cmdOpcodes[cursor] == closeCode) {
        if (depth == 0) {
          return cursor;
        }
        if (closeCode != 1) depth--;
      } else if (cmdOpcodes[cursor] == openCode) {
        depth++;
      } else if (cmdOpcodes[cursor] == 15) {
        // Looking for an else, a nested if closes at its endif; a nested else changes nothing.
        depth--;
      }
    }
    return result;
  }

  /**
   * Executes the one command at entryPositions[entry] within this entry's block. It returns true when
   * the caller should run the next command in the same pass, and false when the entry waits or has
   * finished.
   */
  private static boolean executeCommand(int entry) {
    boolean advance = false; // 返回值，是否转到下一命令
    Object placeholderA = null;
    Object placeholderB = null;
    Object placeholderC = null;
    int timer = entryPositions[entry];
    int pos = blockStart[entry] + timer;
    short opcode = cmdOpcodes[pos];
    int argCount = opcode >= 0 && opcode < GameListener.argCounts.length ? GameListener.argCounts[opcode] : 0;
    short argOffset = cmdArgOffsets[pos];
    if (opcode == Integer.MIN_VALUE) {
      System.out.println("if \u4e0e endif \u6570\u91cf\u4e0d\u5339\u914d");
    }
    // GameListener.argCounts decides how many args each opcode reads from attrTable. It must stay
    // at or below 8, the length of cmdArgsTemp.
    for (int k = 0; k < argCount; k++) {
      cmdArgsTemp[k] = attrTable[argOffset + k];
    }
    switch (opcode) {
      case 0:
        {
          // 条件不成立时跳到较近的匹配标记处
          int result;
          if ((result = compareValues(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2], cmdArgsTemp[3],
              cmdArgsTemp[4], cmdArgsTemp[5], cmdArgsTemp[6])) != 1) {
            int endPos = findMatchingMarker(entry, 0, 15);
            int elsePos = findMatchingMarker(entry, 0, 1);
            // Jumps to whichever of the codes 15 and 1 comes first at this nesting level. The
            // timer increment after the switch then moves execution past that marker.
            if (endPos < elsePos) {
              entryPositions[entry] = endPos - blockStart[entry];
            } else {
              entryPositions[entry] = elsePos - blockStart[entry];
            }
          }
          advance = true;
          break;
        }
      case 1:
        {
          // Reached at the end of a true branch: the else branch is skipped to its endif, which
          // the increment below passes.
          int depth = 0;
          int cursor = pos + 1;
          for (; cursor < cmdOpcodes.length - 1 && (depth > 0 || cmdOpcodes[cursor] != 15); cursor++) {
            if (cmdOpcodes[cursor] == 0) {
              depth++;
            } else if (cmdOpcodes[cursor] == 15) {
              depth--;
            }
          }
          entryPositions[entry] = cursor - blockStart[entry];
        }
        advance = true;
        break;
      case 2:
        finishStep(entry);
        advance = false;
        break;
      case 3:
        applyVariableOp(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2], cmdArgsTemp[3],
            cmdArgsTemp[4]);
        advance = true;
        break;
      case 4:
        partyIndices[2] = cmdArgsTemp[0];
        partyIndices[3] = cmdArgsTemp[3];
        partyIndices[0] = cmdArgsTemp[1];
        partyIndices[1] = cmdArgsTemp[2];
        finishStep(entry);
        resetSplash();
        setMode((byte) 5);
        lastResult = partyIndices[2];
        advance = false;
        break;
      case 5:
        setSpritePosition(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        advance = true;
        break;
      case 6:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).attrs[1] = (short) cmdArgsTemp[1];
          advance = true;
          break;
        }
      case 7:
        showMessage(stringBase + cmdArgsTemp[3], cmdArgsTemp[1], cmdArgsTemp[2], cmdArgsTemp[0],
            cmdArgsTemp[4]);
        if (triggerSprite != null) {
          triggerSprite.faceTowards(triggerHero.posX, triggerHero.posY, 0);
        }
        setMode((byte) 1);
        advance = false;
        break;
      case 8:
        setSpriteParam(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        setSpriteFrame(cmdArgsTemp[0], 1, true);
        advance = true;
        break;
      case 9:
        initStateSlot(entry, cmdArgsTemp[0], 0, 0);
        advance = false;
        break;
      case 10:
        setCameraTarget(3, cmdArgsTemp[0], cmdArgsTemp[1], null, cmdArgsTemp[2]);
        // A nonzero third arg puts the entry into state 6 and pauses it. A zero one lets the
        // script carry on.
        if (cmdArgsTemp[2] != 0) {
          entryStates[entry] = 6;
          advance = false;
          break;
        }
        advance = true;
        break;
      case 11:
        // A negative actor index targets heroes[0].
        if (cmdArgsTemp[0] < 0) {
          setCameraTarget(2, 0, 0, heroes[0], cmdArgsTemp[1]);
        } else {
          setCameraTarget(2, 0, 0, actorList[cmdArgsTemp[0]], cmdArgsTemp[1]);
        }
        if (cmdArgsTemp[1] != 0) {
          entryStates[entry] = 6;
          advance = false;
          break;
        }
        advance = true;
        break;
      case 12:
        setSpriteAnim(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2] == 1);
        advance = true;
        break;
      case 13:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).attrs[0] = 2;
          int moveDist = ceilDiv(cmdArgsTemp[2], cmdArgsTemp[3]);
          // Direction 0 lowers Y, 1 raises X, 2 raises Y and 3 lowers X. Any other value leaves
          // target and speed unchanged, but state[0] has already been set to 2.
          switch (cmdArgsTemp[1]) {
            case 0:
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY - cmdArgsTemp[2];
              sprite.speedX = 0;
              sprite.speedY = (short) -moveDist;
              break;
            case 1:
              sprite.targetX = sprite.posX + cmdArgsTemp[2];
              sprite.targetY = sprite.posY;
              sprite.speedX = (short) moveDist;
              sprite.speedY = 0;
              break;
            case 2:
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY + cmdArgsTemp[2];
              sprite.speedX = 0;
              sprite.speedY = (short) moveDist;
              break;
            case 3:
              sprite.targetX = sprite.posX - cmdArgsTemp[2];
              sprite.targetY = sprite.posY;
              sprite.speedX = (short) -moveDist;
              sprite.speedY = 0;
              break;
            default:
              break;
          }
          advance = false;
          break;
        }
      case 14:
        {
          int counterId = allocateCounter(cmdArgsTemp[0]);
          entryWaitTargets[entry] = counterId;
          entryStates[entry] = 1;
          advance = false;
          break;
        }
      case 15:
        System.out.println(new StringBuffer().append("unhandle cmdType: ").append(opcode).toString());
        advance = false;
        break;
      case 16:
        // Turns the script's relative string ids (the choice title and option labels) into
        // absolute ones by adding stringBase.
        choiceTitle = stringBase + cmdArgsTemp[1];
        choiceVariable = cmdArgsTemp[0];
        choiceIds[0] = stringBase + cmdArgsTemp[3];
        choiceIds[1] = stringBase + cmdArgsTemp[4];
        choiceIds[2] = stringBase + cmdArgsTemp[5];
        choiceCount = cmdArgsTemp[2];
        openDialog(2, 0);
        setMode((byte) 1);
        advance = false;
        break;
      case 17:
        {
          int slot = toSpriteIndex(cmdArgsTemp[0]);
          int mode = cmdArgsTemp[1];
          int flag = cmdArgsTemp[2];
          setHeroJoined(slot, mode);
          // Flag 13 is set only for mode 1 with flag 1 and cleared for any other mode. Mode 1 with
          // another flag leaves it unchanged.
          if (mode == 1) {
            if (flag == 1) {
              setHeroInParty(slot, flag);
            }
          } else {
            setHeroInParty(slot, 0);
          }
          collectSelections();
          advance = true;
          break;
        }
      case 18:
        {
          int mode = cmdArgsTemp[1];
          int dir;
          // Reverses the order: 0 maps to 2, 1 to 1, 2 to 0, anything else to -1.
          switch (cmdArgsTemp[0]) {
            case 0:
              dir = 2;
              break;
            case 1:
              dir = 1;
              break;
            case 2:
              dir = 0;
              break;
            default:
              dir = -1;
              break;
          }
          int flag = cmdArgsTemp[2];
          setTransition(dir, mode);
          scrollActive = flag == 1;
          // Flag 1 holds the entry on this command while the scroll runs.
          advance = flag != 1;
          break;
        }
      case 19:
        {
          // The mask reads the id as an unsigned 16-bit value, since attrTable holds signed
          // shorts.
          int kind = getTableKind(cmdArgsTemp[0] & 65535);
          int index;
          adjustItem(index = getTableIndex(cmdArgsTemp[0]), kind, cmdArgsTemp[1]);
          advance = false;
          break;
        }
      case 20:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite;
          (sprite = heroes[id]).setPose(valA, valB);
          advance = false;
          break;
        }
      case 21:
        sendCommand(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        advance = false;
        break;
      case 22:
        setStateCode((byte) 6);
        advance = false;
        break;
      case 23:
        setStateCode((byte) 14);
        System.out.println(new StringBuffer().append("unhandle cmdType: ").append(opcode).toString());
        advance = false;
        break;
      case 24:
        messageId = stringBase + cmdArgsTemp[0];
        noticeTicks = cmdArgsTemp[1];
        openDialog(1, 0);
        setMode((byte) 1);
        advance = false;
        break;
      case 25:
        {
          int id;
          int valA = getTableIndex(id = cmdArgsTemp[0] & 65535);
          int valB = getTableKind(id);
          scriptVars[cmdArgsTemp[1]] = getItemCount(valA, valB);
          advance = false;
          break;
        }
      case 26:
        {
          // 不存在则加入列表，已存在则移除
          int id = cmdArgsTemp[3];
          // Toggles the id. A new node goes after the last node of the list when arg0 is 0, and
          // otherwise after the node returned by locate(id).
          Effect effect = listHeads[10].find(id);
          if (null == effect) {
            Effect newEffect;
            (newEffect = Effect.obtain()).itemId = id;
            Effect slotEffect;
            if (cmdArgsTemp[0] == 0) {
              slotEffect = listHeads[10].at(listHeads[10].size() - 1);
            } else {
              slotEffect = listHeads[10].insertPoint(id);
            }
            slotEffect.insertAfter(newEffect);
          } else {
            effect.unlink();
            effect.recycle();
          }
          advance = false;
          break;
        }
      case 27:
        setCounter(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2], 65535 & cmdArgsTemp[3]);
        advance = false;
        break;
      case 28:
        selectActor(cmdArgsTemp[0]);
        advance = false;
        break;
      case 29:
        addSpriteWaypoint(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        break;
      case 30:
        flashCount = cmdArgsTemp[3];
        flashTimer = 0;
        // Packs two values into one int, the first shifted into the high half. Args 1 and 2 give
        // 65538.
        flashColor = ((cmdArgsTemp[0] & 65535) << 16) + (cmdArgsTemp[1] & 65535);
        flashInterval = cmdArgsTemp[2];
        break;
      case 31:
        // Builds each color from two 16-bit halves, arg0 high and arg1 low. The mask stops a
        // negative short from sign-extending: 0x00FF and (short) 0x8000 give 0x00FF8000.
        backColorTop = ((65535 & cmdArgsTemp[0]) << 16) + (65535 & cmdArgsTemp[1]);
        backColorBottom = ((65535 & cmdArgsTemp[2]) << 16) + (65535 & cmdArgsTemp[3]);
        backColorSpan = cmdArgsTemp[4];
        blackoutFrames = 0;
        break;
      case 32:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).attrs[5] = (short) cmdArgsTemp[1];
          advance = true;
          break;
        }
      case 33:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).speedX = (short) cmdArgsTemp[1];
          sprite.speedY = (short) cmdArgsTemp[2];
          sprite.accelX = (short) cmdArgsTemp[3];
          sprite.accelY = (short) cmdArgsTemp[4];
          advance = true;
          break;
        }
      case 34:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).attrs[6] = 1;
          sprite.attrs[8] = (short) cmdArgsTemp[1];
          sprite.attrs[7] = (short) cmdArgsTemp[2];
          // State 0 of the sprite becomes 0 for mode 0 and 4 for modes 1 and 2. In every case the
          // current position is recorded as home.
          switch (sprite.attrs[7]) {
            case 0:
              sprite.attrs[0] = 0;
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY;
              break;
            case 1:
              sprite.attrs[0] = 4;
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY;
              break;
            case 2:
              sprite.attrs[0] = 4;
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY;
              break;
            default:
              break;
          }
          sprite.homeX = sprite.posX;
          sprite.homeY = sprite.posY;
          advance = true;
          break;
        }
      case 35:
        addSpriteWaypoint(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        advance = true;
        break;
      case 36:
        {
          int k = 0;
          while (k < actorList.length) {
            // Applies only to actors marked with state[6] == 1 by opcode 34. Every element of
            // actorList must be non-null.
            if (actorList[k].attrs[6] == 1) {
              actorList[k].attrs[1] = (short) cmdArgsTemp[0];
            }
            k++;
          }
          advance = true;
          break;
        }
      case 37:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).attrs[11] = (short) cmdArgsTemp[1];
          sprite.attrs[10] = (short) cmdArgsTemp[2];
          sprite.shadow.setAnim(sprite.attrs[11]);
          sprite.shadow.attrs[1] = 1;
          sprite.shadow.dirty = true;
          advance = true;
          break;
        }
      case 38:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite = getSprite(id);
          scriptVars[valB] = sprite.heroValues[valA];
          advance = true;
          break;
        }
      case 39:
        setActorAttribute(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        advance = true;
        break;
      case 40:
        {
          int id;
          Sprite sprite;
          subItemIds = new int[(sprite = getSprite(id = cmdArgsTemp[0])).argCount()];
          subItemCounts = new int[subItemIds.length];
          subItemKinds = new int[subItemIds.length];
          Effect cur = listHeads[7];
          for (int k = 0; k < subItemIds.length; k++) {
            // argList holds pairs, so pair k is argList[2k] and argList[2k + 1]. Type 83 applies
            // the items at once, and other types chain them after listHeads[7].
            if (sprite.kind == 83) {
              subItemKinds[k] = getTableKind(sprite.argList[k << 1] & 65535);
              subItemIds[k] = getTableIndex(sprite.argList[k << 1]);
              subItemCounts[k] = sprite.argList[k * 2 + 1];
              adjustItem(subItemIds[k], subItemKinds[k], subItemCounts[k]);
            } else {
              Effect newEffect;
              (newEffect = Effect.obtain()).type = (byte) getTableKind(sprite.argList[k << 1] & 65535);
              newEffect.itemId = getTableIndex(sprite.argList[k << 1]);
              newEffect.count = sprite.argList[(k << 1) + 1];
              cur.insertAfter(newEffect);
              cur = cur.next;
            }
          }
          // A chest has handed its items over: no shop window.
          if (sprite.kind == 83) {
            advance = true;
            break;
          }
          menuPos = 0; // 重置列表项索引为0
          dialog = SceneNode.obtain();
          dialog.configure(43, 32, 56, 176, 208, true);
          dialog.children[0].children[0].params[0] = 0;
          dialog.children[1].children[0].params[0] = 0;
          dialog.ownsDialog = true;
          setMode((byte) 4);
          advance = false;
          break;
        }
      case 41:
        {
          // 每条登记占 flagTable 中的 7 个元素
          boundCmdOpcodes[boundCmdCount] = (byte) opcode;
          int slot = boundCmdCount * 7;
          boundCmdArgs[slot + 0] = cmdArgsTemp[0];
          boundCmdArgs[slot + 1] = cmdArgsTemp[1];
          boundCmdArgs[slot + 2] = cmdArgsTemp[2];
          // This opcode and 45 store arg3 relative to stringBase and start the timer from arg4.
          // Opcodes 42 to 44 start it from arg0.
          boundCmdArgs[slot + 3] = stringBase + cmdArgsTemp[3];
          boundCmdArgs[slot + 4] = cmdArgsTemp[4];
          boundCmdArgs[slot + 5] = cmdArgsTemp[5];
          boundCmdArgs[slot + 6] = cmdArgsTemp[6];
          boundCmdActions[boundCmdCount] = (short) cmdArgsTemp[4];
          boundCmdCount++;
          break;
        }
      case 42:
        {
          int slot = boundCmdCount * 7;
          boundCmdOpcodes[boundCmdCount] = (byte) opcode;
          boundCmdArgs[slot + 0] = cmdArgsTemp[0];
          boundCmdArgs[slot + 1] = cmdArgsTemp[1];
          boundCmdArgs[slot + 2] = cmdArgsTemp[2];
          boundCmdArgs[slot + 3] = cmdArgsTemp[3];
          boundCmdArgs[slot + 4] = cmdArgsTemp[4];
          boundCmdArgs[slot + 5] = cmdArgsTemp[5];
          boundCmdArgs[slot + 6] = cmdArgsTemp[6];
          boundCmdActions[boundCmdCount] = (short) cmdArgsTemp[0];
          boundCmdCount++;
          advance = true;
          break;
        }
      case 43:
        {
          int slot = (boundCmdCount) * 7;
          boundCmdOpcodes[boundCmdCount] = (byte) opcode;
          boundCmdArgs[slot + 0] = cmdArgsTemp[0];
          // This opcode and 45 leave the seventh element of the slot as it was.
          boundCmdArgs[slot + 2] = cmdArgsTemp[2];
          boundCmdArgs[slot + 1] = cmdArgsTemp[1];
          boundCmdArgs[slot + 3] = cmdArgsTemp[3];
          boundCmdArgs[slot + 4] = cmdArgsTemp[4];
          boundCmdArgs[slot + 5] = cmdArgsTemp[5];
          boundCmdActions[boundCmdCount] = (short) cmdArgsTemp[0];
          boundCmdCount++;
          advance = true;
          break;
        }
      case 44:
        {
          int slot = (boundCmdCount) * 7;
          boundCmdOpcodes[boundCmdCount] = (byte) opcode;
          boundCmdArgs[slot + 0] = cmdArgsTemp[0];
          boundCmdArgs[slot + 1] = cmdArgsTemp[1];
          boundCmdArgs[slot + 2] = cmdArgsTemp[2];
          boundCmdArgs[slot + 3] = cmdArgsTemp[3];
          boundCmdArgs[slot + 4] = cmdArgsTemp[4];
          boundCmdArgs[slot + 5] = cmdArgsTemp[5];
          boundCmdArgs[slot + 6] = cmdArgsTemp[6];
          boundCmdActions[boundCmdCount] = (short) cmdArgsTemp[0];
          boundCmdCount++;
          advance = true;
          break;
        }
      case 45:
        {
          boundCmdOpcodes[boundCmdCount] = (byte) opcode;
          int slot = (boundCmdCount) * 7;
          boundCmdArgs[slot + 0] = cmdArgsTemp[0];
          boundCmdArgs[slot + 1] = cmdArgsTemp[1];
          boundCmdArgs[slot + 2] = cmdArgsTemp[2];
          boundCmdArgs[slot + 3] = stringBase + cmdArgsTemp[3];
          boundCmdArgs[slot + 4] = cmdArgsTemp[4];
          boundCmdArgs[slot + 5] = cmdArgsTemp[5];
          boundCmdActions[boundCmdCount] = (short) cmdArgsTemp[4];
          boundCmdCount++;
          advance = true;
          break;
        }
      case 46:
        {
          restoreHeroes(false);
          advance = true;
          break;
        }
      case 47:
        {
          battleLevel = cmdArgsTemp[0];
          advance = true;
          break;
        }
      case 48:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite = heroes[id];
          scriptVars[valB] = sprite.heroValues[14 + valA];
          advance = true;
          break;
        }
      case 49:
        {
          int id = cmdArgsTemp[0];
          equipSlot(id, cmdArgsTemp[1], getTableIndex(cmdArgsTemp[2]), true);
          recomputeHeroStats(id);
          advance = true;
          break;
        }
      case 50:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite = getSprite(id);
          scriptVars[valB] = sprite.attrs[valA];
          advance = true;
          break;
        }
      case 51:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite = getSprite(id);
          int flag = 0;
          if (sprite.attrs[14] > 0) {
            flag = 1;
          }
          sprite.attrs[valA] = (short) valB;
          advance = true;
          // Energy drops by 8 only when this command takes a positive state[14] to zero or below.
          if (flag == 1 && valA == 14 && valB <= 0) {
            sprite.action -= 8;
          }
          break;
        }
      case 52:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          musicTracks[valA] = (byte) id;
          // Index 0 starts the track now only while soundEnabled holds and stateCode is 11.
          // Otherwise the id is just remembered in currentMusic. musicTracks has two slots, so valA
          // must be 0 or 1.
          if (valA == 0) {
            if (soundEnabled && stateCode == 11) {
              stopMusic();
              playMusic(id);
            } else {
              currentMusic = id;
            }
          }
          advance = true;
          break;
        }
      case 53:
        messageId = stringBase + cmdArgsTemp[1];
        callIndex = cmdArgsTemp[0];
        dialogPosition = 5;
        openDialog(0, 0);
        setMode((byte) 1);
        advance = false;
        break;
      case 54:
        shakeParams[2] = (short) cmdArgsTemp[0];
        shakeParams[3] = (short) cmdArgsTemp[1];
        shakeParams[4] = (short) cmdArgsTemp[2];
        shakeParams[5] = (short) cmdArgsTemp[3];
        shakeTimer = cmdArgsTemp[4];
        advance = true;
        break;
      case 55:
        {
          int sub = cmdArgsTemp[0];
          int arg = cmdArgsTemp[1];
          advance = true;
          // Subcommands 0 and 6 open a dialog and pause the entry. The others queue a command and
          // let the script continue.
          switch (sub) {
            case 0:
              dialog = SceneNode.obtain();
              dialog.configure(arg, 32, 56, 176, 208, true);
              dialog.ownsDialog = true;
              menuState = 2;
              commandReadIndex = 0;
              setMode((byte) 4);
              advance = false;
              break;
            case 1:
              queueCommand(2, 0);
              break;
            case 2:
              queueCommand(1, arg);
              break;
            case 3:
              queueCommand(3, 0);
              break;
            case 4:
              queueCommand(0, arg);
              break;
            case 5:
              queueCommand(5, 0);
              break;
            case 6:
              {
                // The list is emptied first, so the dialog model is the only node after
                // cellListHead.
                releaseEffectList();
                Effect newEffect;
                (newEffect = Effect.obtain()).itemId = arg;
                newEffect.count = itemCounts2[arg] + 1;
                cellListHead.insertAfter(newEffect);
                dialog = SceneNode.obtain();
                dialog.configure(DIALOG_TEXT_INFO, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
                dialog.ownsDialog = true;
                dialog.model = newEffect;
                setMode((byte) 4);
                advance = false;
                break;
              }
            default:
              break;
          }
          break;
        }
      case 56:
        {
          int kind = cmdArgsTemp[0];
          int index = cmdArgsTemp[1];
          int value = cmdArgsTemp[2];
          if (kind == 8) {
            // Kind 8 with a positive existing count uses that count plus one instead of the script
            // value.
            value = itemCounts2[index] > 0 ? itemCounts2[index] + 1 : value;
          }
          adjustItem(index, kind, value);
          break;
        }
      case 57:
        scriptVars[cmdArgsTemp[0]] = bonusPoints;
        break;
      default:
        System.out.println(new StringBuffer().append("unhandle cmdType: ").append(opcode).toString());
        finishStep(entry);
        advance = false;
        break;
    }
    // Runs after every command, including a jump from case 0. The next command therefore starts
    // one past the stored position.
    entryPositions[entry]++;
    // Reaching the next entry's block start ends this entry, so blockStart needs one more element
    // than there are entries.
    if (entryPositions[entry] + blockStart[entry] >= blockStart[entry + 1]) {
      finishStep(entry);
      advance = false;
    }
    return advance;
  }

  /**
   * Entries of kind 2 end in state 9 and every other kind ends in state 8.
   */
  private static void finishStep(int entry) {
    if (cmdKinds[entry] == 2) {
      entryStates[entry] = 9;
      return;
    }
    entryStates[entry] = 8;
  }
   static int scriptEntryCount = 0;
   static short[] entrySpriteIds = null;
   static int startEntry = -1;
   static int[] portraitValues = new int[6];
   static int saveOffset = 0;
   static int moveTargetY = -1;

   // Checks the trigger condition of a script entry; on a hit remembers the sprite and the hero.
   private static boolean isEntryReady(int entry) {
      boolean ready = false;
      Sprite sprite = null;
      // Kind 0 fires at once, kind 1 needs the hero nearby plus a key press, and kind 2 needs only
      // contact. Any other kind never fires here.
      switch(cmdKinds[entry]) {
      case 0:
         ready = true;
         break;
      case 1:
         if (null != heroSprite) {
            sprite = getSprite(entrySpriteIds[entry]);
            // The sprite box grows by attrs[15] on each side, plus one more pixel at the left and
            // top. With bounds[0]=0, bounds[2]=16 and attrs[15]=4, it spans posX-5 to posX+20.
            if (rectsOverlap(
                  sprite.posX + sprite.bounds[0] - 1 - sprite.attrs[15],
                  sprite.posY + sprite.bounds[1] - 1 - sprite.attrs[15],
                  sprite.bounds[2] + sprite.attrs[15] * 2 + 1,
                  sprite.bounds[3] + sprite.attrs[15] * 2 + 1,
                  heroSprite.posX + heroSprite.bounds[0],
                  heroSprite.posY + heroSprite.bounds[1],
                  heroSprite.bounds[2],
                  heroSprite.bounds[3]
               )
               && wasJustPressed(2080)) {
               // A hero whose attrs[5] is 10 or more cannot start this entry, even with the key
               // pressed.
               if (heroSprite.attrs[5] >= 10) {
                  return false;
               }

               // Only a successful trigger replaces the remembered pair; a failed check leaves the
               // previous one in place.
               triggerSprite = sprite;
               triggerHero = heroSprite;
               ready = true;
            }
         }
         break;
      case 2:
         if (null != heroSprite) {
            sprite = getSprite(entrySpriteIds[entry]);
            // This is the same test without the extra pixel and without a key, so standing within
            // attrs[15] of the sprite is enough.
            if (rectsOverlap(
               sprite.posX + sprite.bounds[0] - sprite.attrs[15],
               sprite.posY + sprite.bounds[1] - sprite.attrs[15],
               sprite.bounds[2] + sprite.attrs[15] * 2,
               sprite.bounds[3] + sprite.attrs[15] * 2,
               heroSprite.posX + heroSprite.bounds[0],
               heroSprite.posY + heroSprite.bounds[1],
               heroSprite.bounds[2],
               heroSprite.bounds[3]
            )) {
               triggerSprite = sprite;
               triggerHero = heroSprite;
               ready = true;
            }
         }
      }

      return ready;
   }

   /**
    * The entry goes back to waiting for its trigger (state -1) with its timer cleared.
    */
   private static void resetEntry(int entry) {
      entryPositions[entry] = 0;
      entryStates[entry] = -1;
   }

   private static void updateEntries() {
      // Entries run in index order, so changes made by an earlier entry are seen by later ones in
      // the same pass.
      for (int entry = 0; entry < scriptEntryCount; entry++) {
         runEntry(entry);
      }
   }

   /**
    * The result is whatever applyOperator returns for op on the two resolved values.
    */
   private static int compareValues(int kindA, int argA, int extraA, int op, int kindB, int argB, int extraB) {
      int result = 0;
      int valA = resolveOperand(kindA, argA, extraA);
      int valB = resolveOperand(kindB, argB, extraB);
      result = applyOperator(valA, op, valB);
      return result;
   }

   private static int resolveOperand(int kind, int arg, int extra) {
      int value = 0;
      // Kind 0 is a literal, 1 reads the variable scriptVars[arg], and 2 draws from
      // randomRange(arg, extra). Any other kind gives 0.
      switch(kind) {
      case 0:
         value = arg;
         break;
      case 1:
         value = scriptVars[arg];
         break;
      case 2:
         value = randomRange(arg, extra);
      }

      return value;
   }

   // Steps the state machine of one script entry until it has to wait.
   private static void runEntry(int entry) {
      // While scrollActive is set, no entry advances and no trigger is checked.
      if (scrollActive) {
         return;
      }

      boolean running = true;
      // The same entry keeps stepping as long as each state finishes at once, so several commands
      // can run in one call. Every waiting state ends the loop by clearing running.
      while (running) {
         switch(entryStates[entry]) {
         case -1:
            if (isEntryReady(entry)) {
               entryStates[entry] = 0;
            } else {
               running = false;
            }
            break;
         case 0:
            running = executeCommand(entry);
            break;
         case 1:
            int id = entryWaitTargets[entry];
            // State 1 waits for the counter named by entryWaitTargets[entry] to reach zero or below, then
            // stops that counter and resumes the commands.
            if (stateValues[id] <= 0) {
               entryStates[entry] = 0;
               counterModes[id] = 0;
            } else {
               running = false;
            }
            break;
         case 5:
            Sprite sprite = getSprite(entryWaitTargets[entry]);
            // State 5 waits until the chosen attribute of the sprite equals the stored value.
            if (sprite.attrs[entryWaitAttrs[entry]] == entryCheckValues[entry]) {
               entryStates[entry] = 0;
            } else {
               running = false;
            }
            break;
         case 6:
            // State 6 waits for as long as cameraMode is 3.
            if (cameraMode != 3) {
               entryStates[entry] = 0;
            } else {
               running = false;
            }
            break;
         case 7:
         case 8:
            // A finished entry with flag 1 re-arms to state -1 and can fire again on a later call.
            // Other finished entries stay stopped.
            if (entryFlags[entry] == 1) {
               resetEntry(entry);
            }

            running = false;
            break;
         case 9:
            if (null != heroSprite) {
               Sprite target = getSprite(entrySpriteIds[entry]);
               // State 9 holds until the hero has left the box that fires the entry (kind 2), then
               // moves to state 8. Without a hero it stays in state 9.
               if (!isEntryReady(entry) && !isInsideRect(
                  heroSprite.posX,
                  heroSprite.posY,
                  target.posX + target.bounds[0] - 1,
                  target.posY + target.bounds[1] - 1,
                  target.bounds[2] + 2,
                  target.bounds[3] + 2
               )) {
                  entryStates[entry] = 8;
               }
            }

            running = false;
            break;
         default:
            break;
         }
      }
   }

   private static int getEntryLength(int entry) {
      int size = 0;
      // The last entry runs to the end of the opcode array. For the others, the length is the gap
      // to the next start.
      if (entry == scriptEntryCount - 1) {
         size = cmdOpcodes.length - blockStart[entry];
      } else {
         size = blockStart[entry + 1] - blockStart[entry];
      }

      return size;
   }

   private static void loadScript() {
      try {
         // The file is read in a fixed order: count, sprite ids, kinds, flags, block lengths,
         // opcodes, then all arguments. Changing one read shifts everything after it.
         loadResource("/script.pak");
         seekResource(lastResult);
         mapReader = inputStream;
         scriptEntryCount = readNumber(mapReader, 1);
         entryPositions = new int[scriptEntryCount];
         cmdKinds = new int[scriptEntryCount];
         entryFlags = new byte[scriptEntryCount];
         entryWaitTargets = new int[scriptEntryCount];
         entryWaitAttrs = new int[scriptEntryCount];
         entryCheckValues = new int[scriptEntryCount];
         entrySpriteIds = new short[scriptEntryCount];
         // The extra slot holds the total opcode count after the last entry.
         blockStart = new int[scriptEntryCount + 1];
         entryStates = new int[scriptEntryCount];
         startEntry = -1;

         int j;
         for (j = 0; j < scriptEntryCount; j++) {
            entrySpriteIds[j] = (short)readNumber(mapReader, 1);
         }

         for (j = 0; j < scriptEntryCount; j++) {
            cmdKinds[j] = readNumber(mapReader, 0);
            // startEntry ends up on the last entry of kind 4, or -1 if there is none.
            if (cmdKinds[j] == 4) {
               startEntry = j;
               entryStates[startEntry] = 0;
            }
         }

         for (j = 0; j < scriptEntryCount; j++) {
            entryFlags[j] = (byte)readNumber(mapReader, 0);
         }

         j = 0;

         // Block starts are running sums of the lengths. Lengths 3, 2 and 4 give starts 0, 3 and
         // 5, and a total of 9.
         for (int i = 0; i < scriptEntryCount; i++) {
            blockStart[i] = j;
            j += readNumber(mapReader, 1);
         }

         blockStart[scriptEntryCount] = j;
         cmdOpcodes = new short[j];
         cmdArgOffsets = new short[j];

         for (int i = 0; i < j; i++) {
            cmdOpcodes[i] = (short)readNumber(mapReader, 1);
         }

         // each opcode's arguments start after those of the previous opcodes
         short argTotal = 0;

         for (int i = 0; i < j; i++) {
            cmdArgOffsets[i] = argTotal;
            // Argument counts come from GameListener.argCounts. Counts 2, 0 and 3 give offsets
            // 0, 2 and 2, and argTotal 5.
            argTotal += cmdOpcodes[i] >= 0 && cmdOpcodes[i] < GameListener.argCounts.length ? GameListener.argCounts[cmdOpcodes[i]] : 0;
         }

         attrTable = new short[argTotal];

         for (int i = 0; i < attrTable.length; i++) {
            attrTable[i] = (short)readNumber(mapReader, 1);
         }

         closeResource();
         mapReader = null;

         // Every entry starts out waiting for its trigger with a cleared timer.
         for (int entry = 0; entry < scriptEntryCount; entry++) {
            resetEntry(entry);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void releaseScript() {
      entryPositions = null;
      cmdKinds = null;
      entryFlags = null;
      entryWaitTargets = null;
      entryWaitAttrs = null;
      entryCheckValues = null;
      entrySpriteIds = null;
      blockStart = null;
      entryStates = null;
      System.gc();
   }

   private static void applyVariableOp(int slot, int op, int kind, int arg, int extra) {
      // The operand is narrowed to a short before use, so 70000 becomes 4464.
      short value = 0;
      switch(kind) {
      case 0:
         value = (short)arg;
         break;
      case 1:
         value = (short)scriptVars[arg];
         break;
      case 2:
         value = (short)randomRange(arg, extra);
      }

      // Ops 6 to 11 set, add, subtract, multiply, divide and take the remainder on
      // scriptVars[slot]. Other ops change nothing. Dividing or taking the remainder by zero
      // throws ArithmeticException.
      switch(op) {
      case 6:
         scriptVars[slot] = value;
         break;
      case 7:
         scriptVars[slot] += value;
         break;
      case 8:
         scriptVars[slot] -= value;
         break;
      case 9:
         scriptVars[slot] *= value;
         break;
      case 10:
         scriptVars[slot] /= value;
         break;
      case 11:
         scriptVars[slot] %= value;
      }

   }

   // Record 1 holds the slot summaries (7 ints per slot from offset 0, more data from 84);
   // record slot + 2 holds the full game state of that slot.
   private static int syncRecordStore(boolean save, int slot) {
      int result = 0;
      RecordStore store = null;
      RecordEnumeration enumeration = null;
      saveOffset = 0;
      // Record ids start at 1 and record 1 is the summary, so slot 0 uses record 2 and slot 2 uses
      // record 4.
      int recordId = slot + 2;
      saveData = recordBuffer;
      slotBuffer = stringBuffer;

      int i;
      // Both buffers are shared and reused, so they are zeroed first. Bytes past the written data
      // stay 0.
      for (i = 0; i < saveData.length; i++) {
         saveData[i] = 0;
      }

      for (i = 0; i < slotBuffer.length; i++) {
         slotBuffer[i] = 0;
      }

      try {
         store = RecordStore.openRecordStore("RPG7_SEK790", true);
         enumeration = store.enumerateRecords(null, null, false);
      } catch (Exception e) {
         e.printStackTrace();
         errorText = errorText + e.getMessage();
      }

      try {
         // A new store gets record 1 (1024 bytes) and three slot records of 8192 bytes each. This
         // makes ids 1 to 4 exist for the later getRecord and setRecord calls.
         if (!enumeration.hasNextElement()) {
            saveOffset = 84;
            writeInt(slotBuffer, saveOffset, 0);
            saveOffset += 4;
            store.addRecord(saveData, 0, 1024);

            for (i = 1; i < 4; i++) {
               store.addRecord(slotBuffer, 0, slotBuffer.length);
            }
         } else {
            saveData = store.getRecord(1);
            if (slot < 3) {
               for (i = 0; i < 3; i++) {
                  // Slot i's summary takes 7 ints at i*28. Slot 2 starts at 56, and the three
                  // summaries end at 84.
                  saveOffset = i * 7 * 4;

                  for (int j = 0; j < 7; j++) {
                     saveSummaries[i][j] = readInt32(saveData, saveOffset);
                     saveOffset += 4;
                  }
               }

               saveOffset = 84;
               readSaveBlock(save);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         // A negative slot only touches the summary record.
         if (slot >= 0) {
            if (save) {
               saveOffset = 0;
               // The order and widths below must match the load branch field for field. Changing
               // one width shifts every later field.
               slotBuffer[saveOffset] = (byte)lastResult;
               saveOffset++;
               writeInt(slotBuffer, saveOffset, scriptEntryCount);
               saveOffset += 4;

               int j;
               // Each entry takes five ints, 20 bytes.
               for (i = 0; i < scriptEntryCount; i++) {
                  writeInt(slotBuffer, saveOffset, entryPositions[i]);
                  saveOffset += 4;
                  writeInt(slotBuffer, saveOffset, entryStates[i]);
                  saveOffset += 4;
                  writeInt(slotBuffer, saveOffset, entryWaitTargets[i]);
                  saveOffset += 4;
                  writeInt(slotBuffer, saveOffset, entryWaitAttrs[i]);
                  saveOffset += 4;
                  writeInt(slotBuffer, saveOffset, entryCheckValues[i]);
                  saveOffset += 4;
               }

               // Each counter takes 14 bytes (int mode, int value, short link, int start value),
               // so all 16 take 224 bytes.
               for (i = 0; i < 16; i++) {
                  writeInt(slotBuffer, saveOffset, counterModes[i]);
                  saveOffset += 4;
                  writeInt(slotBuffer, saveOffset, stateValues[i]);
                  saveOffset += 4;
                  writeShort(slotBuffer, saveOffset, counterSlots[i]);
                  saveOffset += 2;
                  writeInt(slotBuffer, saveOffset, slotValues[i]);
                  saveOffset += 4;
               }

               // slots 243..248 store the portrait values, 249..254 the variables 243..248
               for (i = 17; i < 255; i++) {
                  if (i >= 243 && i <= 248) {
                     writeInt(slotBuffer, saveOffset, portraitValues[i - 243]);
                     saveOffset += 4;
                  } else if (i >= 249 && i <= 254) {
                     writeInt(slotBuffer, saveOffset, scriptVars[i - 6]);
                     saveOffset += 4;
                  } else {
                     writeInt(slotBuffer, saveOffset, scriptVars[i]);
                     saveOffset += 4;
                  }
               }

               for (i = 0; i < 4; i++) {
                  writeInt16(slotBuffer, saveOffset, heroes[i].kind);
                  saveOffset += 2;
                  writeShort(slotBuffer, saveOffset, (short) heroes[i].posX);
                  saveOffset += 2;
                  writeShort(slotBuffer, saveOffset, (short) heroes[i].posY);
                  saveOffset += 2;

                  for (j = 0; j < heroes[i].heroValues.length; j++) {
                     writeInt(slotBuffer, saveOffset, heroes[i].heroValues[j]);
                     saveOffset += 4;
                  }

                  // A hero without effects writes a count of 0, so the reader's loop runs zero
                  // times.
                  if (null != heroes[i].skills.next) {
                     writeInt(slotBuffer, saveOffset, heroes[i].skills.next.size());
                     saveOffset += 4;

                     for (Effect node = heroes[i].skills.next; node != null; node = node.next) {
                        writeInt(slotBuffer, saveOffset, node.itemId);
                        saveOffset += 4;
                        writeInt(slotBuffer, saveOffset, node.count);
                        saveOffset += 4;
                     }
                  } else {
                     writeInt(slotBuffer, saveOffset, 0);
                     saveOffset += 4;
                  }

                  for (j = 0; j < heroes[i].attrs.length; j++) {
                     writeShort(slotBuffer, saveOffset, heroes[i].attrs[j]);
                     saveOffset += 2;
                  }
               }

               writeInt(slotBuffer, saveOffset, actorList.length);
               saveOffset += 4;

               for (i = 0; i < actorList.length; i++) {
                  writeInt16(slotBuffer, saveOffset, actorList[i].kind);
                  saveOffset += 2;
                  writeShort(slotBuffer, saveOffset, (short) actorList[i].posX);
                  saveOffset += 2;
                  writeShort(slotBuffer, saveOffset, (short) actorList[i].posY);
                  saveOffset += 2;

                  for (j = 0; j < actorList[i].attrs.length; j++) {
                     writeShort(slotBuffer, saveOffset, actorList[i].attrs[j]);
                     saveOffset += 2;
                  }

                  writeInt16(slotBuffer, saveOffset, actorList[i].pairCount);
                  saveOffset += 2;

                  for (j = 0; j < actorList[i].pairCount; j++) {
                     writeInt16(slotBuffer, saveOffset, actorList[i].pairs[j * 2]);
                     saveOffset += 2;
                     writeInt16(slotBuffer, saveOffset, actorList[i].pairs[j * 2 + 1]);
                     saveOffset += 2;
                  }
               }

               for (i = 0; i < 12; i++) {
                  // The count excludes the head node, matching the nodes walked from next. Each
                  // node takes 12 bytes.
                  int size = listHeads[i].size() - 1;
                  writeInt(slotBuffer, saveOffset, size);
                  saveOffset += 4;

                  for (Effect node = listHeads[i].next; null != node; node = node.next) {
                     writeInt(slotBuffer, saveOffset, node.itemId);
                     saveOffset += 4;
                     writeInt(slotBuffer, saveOffset, node.count);
                     saveOffset += 4;
                     writeInt(slotBuffer, saveOffset, node.type);
                     saveOffset += 4;
                  }
               }

               writeInt(slotBuffer, saveOffset, gold);
               saveOffset += 4;
               writeInt(slotBuffer, saveOffset, controlledActorId);
               saveOffset += 4;
               if (saveOffset >= 8192) {
                  errorText = "过长 " + saveOffset;
               }

               // The whole 8192-byte buffer is stored, not only the saveOffset bytes written.
               store.setRecord(recordId, slotBuffer, 0, slotBuffer.length);
               if (slot < 3) {
                  // Summary field 0 counts saves to this slot. Fields 1 to 4 hold attrs[12] of the
                  // four heroes, 5 holds lastResult and 6 holds bonusPoints2.
                  saveSummaries[slot][0]++;
                  saveSummaries[slot][5] = lastResult;

                  for (i = 0; i < 4; i++) {
                     saveSummaries[slot][1 + i] = heroes[i].attrs[12];
                  }

                  saveSummaries[slot][6] = bonusPoints;
                  saveOffset = slot * 7 * 4;

                  for (int k = 0; k < 7; k++) {
                     writeInt(saveData, saveOffset, saveSummaries[slot][k]);
                     saveOffset += 4;
                  }

                  saveOffset = 84;
                  writeSaveBlock();
                  // Only the first 1024 bytes of saveData go back into record 1.
                  store.setRecord(1, saveData, 0, 1024);
               }
            } else {
               slotBuffer = store.getRecord(recordId);
               saveOffset = 0;
               // a negative first byte marks an empty slot
               if (slotBuffer[saveOffset] >= 0) {
                  lastResult = slotBuffer[saveOffset];
                  saveOffset++;
                  scriptEntryCount = readInt32(slotBuffer, saveOffset);
                  saveOffset += 4;

                  int j;
                  for (i = 0; i < scriptEntryCount; i++) {
                     entryPositions[i] = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                     entryStates[i] = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                     entryWaitTargets[i] = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                     entryWaitAttrs[i] = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                     entryCheckValues[i] = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                  }

                  for (i = 0; i < 16; i++) {
                     // Modes are stored as ints and narrowed back to bytes.
                     counterModes[i] = (byte)readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                     stateValues[i] = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                     counterSlots[i] = readInt16(slotBuffer, saveOffset);
                     saveOffset += 2;
                     slotValues[i] = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                  }

                  for (i = 17; i < 255; i++) {
                     scriptVars[i] = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                  }

                  for (i = 0; i < 4; i++) {
                     heroes[i].kind = readInt16(slotBuffer, saveOffset);
                     saveOffset += 2;
                     heroes[i].posX = readInt16(slotBuffer, saveOffset);
                     saveOffset += 2;
                     heroes[i].posY = readInt16(slotBuffer, saveOffset);
                     saveOffset += 2;

                     for (j = 0; j < heroes[i].heroValues.length; j++) {
                        heroes[i].heroValues[j] = readInt32(slotBuffer, saveOffset);
                        saveOffset += 4;
                     }

                     int count = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                     // Loaded effects are chained from the list head in stored order.
                     Effect head = heroes[i].skills;

                     for (j = 0; j < count; j++) {
                        Effect entry = Effect.obtain();
                        entry.itemId = readInt32(slotBuffer, saveOffset);
                        saveOffset += 4;
                        entry.count = readInt32(slotBuffer, saveOffset);
                        saveOffset += 4;
                        head.append(entry);
                        head = head.next;
                     }

                     for (j = 0; j < heroes[i].attrs.length; j++) {
                        heroes[i].attrs[j] = readInt16(slotBuffer, saveOffset);
                        saveOffset += 2;
                     }
                  }

                  // skip the stored actor count
                  saveOffset += 4;

                  // The loader walks actorList.length actors, so the current actor list has to
                  // match the saved one.
                  for (j = 0; j < actorList.length; j++) {
                     actorList[j].kind = readInt16(slotBuffer, saveOffset);
                     saveOffset += 2;
                     actorList[j].posX = readInt16(slotBuffer, saveOffset);
                     // The loaded position also becomes the base position.
                     actorList[j].homeX = actorList[j].posX;
                     saveOffset += 2;
                     actorList[j].posY = readInt16(slotBuffer, saveOffset);
                     actorList[j].homeY = actorList[j].posY;
                     saveOffset += 2;

                     for (int k = 0; k < actorList[j].attrs.length; k++) {
                        actorList[j].attrs[k] = readInt16(slotBuffer, saveOffset);
                        saveOffset += 2;
                     }

                     short pairTotal = readInt16(slotBuffer, saveOffset);
                     saveOffset += 2;

                     for (int k = 0; k < pairTotal; k++) {
                        short pairX = readInt16(slotBuffer, saveOffset);
                        saveOffset += 2;
                        short pairY = readInt16(slotBuffer, saveOffset);
                        saveOffset += 2;
                        actorList[j].addPair(pairX, pairY);
                     }
                  }

                  // The slot's lists replace what the scene's start entry, run before this load, put
                  // in them (scene 0's paid store entries after a restart).
                  releaseAllEffects();
                  for (i = 0; i < 12; i++) {
                     int size = readInt32(slotBuffer, saveOffset);
                     saveOffset += 4;
                     Effect head = listHeads[i];

                     for (j = 0; j < size; j++) {
                        Effect entry = Effect.obtain();
                        entry.itemId = (short)readInt32(slotBuffer, saveOffset);
                        saveOffset += 4;
                        entry.count = (byte)readInt32(slotBuffer, saveOffset);
                        saveOffset += 4;
                        entry.type = (byte)readInt32(slotBuffer, saveOffset);
                        saveOffset += 4;
                        head.append(entry);
                        head = entry;
                     }
                  }

                  gold = readInt32(slotBuffer, saveOffset);
                  saveOffset += 4;
                  controlledActorId = readInt32(slotBuffer, saveOffset);
                  saveOffset += 4;
                  // The stored dialog index is selected again after loading.
                  selectActor(controlledActorId);
                  updateItemCounts();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         errorText = e.getMessage();
         result = 1;
      }

      if (enumeration != null) {
         enumeration.destroy();
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }

      System.gc();

      return result;
   }

   private static void setCounter(int slot, int mode, int arg, int value) {
      // Mode 0 starts the counter from value and links it to variable arg; a negative arg means no
      // link. Mode 3 sets it running again. Modes 1 and 2 set modes 4 and 3, which tickCounters
      // skips. Mode 4 stops it and drops the link.
      switch(mode) {
      case 0:
         stateValues[slot] = value;
         slotValues[slot] = value;
         counterModes[slot] = 1;
         counterSlots[slot] = (short)arg;
         if (counterSlots[slot] >= 0) {
            scriptVars[counterSlots[slot]] = value;
         }
         break;
      case 1:
         counterModes[slot] = 4;
         counterSlots[slot] = (short)arg;
         break;
      case 2:
         counterModes[slot] = 3;
         counterSlots[slot] = (short)arg;
         break;
      case 3:
         counterModes[slot] = 1;
         counterSlots[slot] = (short)arg;
         break;
      case 4:
         counterModes[slot] = 0;
         stateValues[slot] = 0;
         counterSlots[slot] = -1;
      }

   }

   private static void tickCounters() {
      for (int slot = 0; slot < 16; slot++) {
         if (counterModes[slot] == 1) {
            // A counter started above zero counts down, and one started at zero or below counts
            // up. The linked variable mirrors every step.
            if (slotValues[slot] > 0) {
               stateValues[slot]--;
            } else {
               stateValues[slot]++;
            }

            if (counterSlots[slot] >= 0) {
               scriptVars[counterSlots[slot]] = stateValues[slot];
            }
         }
      }

   }

   private static void resetCounters(int group) {
      int from = 0;
      int to = 0;
      // Group 0 clears slots 0 to 11, group 1 clears the pool 12 to 15 used by allocateCounter,
      // and group 2 clears all. Any other group clears nothing.
      switch(group) {
      case 0:
         from = 0;
         to = 12;
         break;
      case 1:
         from = 12;
         to = 16;
         break;
      case 2:
         from = 0;
         to = 16;
      }

      for (int idx = from; idx < to; idx++) {
         stateValues[idx] = 0;
         slotValues[idx] = 0;
         counterModes[idx] = 0;
         counterSlots[idx] = -1;
      }

   }

   private static int allocateCounter(int value) {
      // Only slots 12 to 15 are handed out, and -1 means all four are running. The link in
      // counterSlots is left as it was.
      for (int idx = 0; idx < 4; idx++) {
         if (counterModes[12 + idx] == 0) {
            counterModes[12 + idx] = 1;
            stateValues[12 + idx] = value;
            slotValues[12 + idx] = value;
            return 12 + idx;
         }
      }

      return -1;
   }

   private static void restoreSpriteState(Sprite sprite) {
      // heroValues[4] and heroValues[6] are copied into heroValues[3] and heroValues[5]. Timers 26
      // to 30 inclusive are cleared.
      sprite.heroValues[3] = sprite.heroValues[4];
      sprite.heroValues[5] = sprite.heroValues[6];
      sprite.heroValues[18] = 0;

      for (int idx = 26; idx <= 30; idx++) {
         sprite.statusValues[idx] = 0;
      }

   }

   private static void setSpriteAnim(int id, int target, boolean moving) {
      Sprite sprite = getSprite(id);
      sprite.setAnim(target);
      sprite.looping = moving;
      sprite.action = target;
   }

   private static void addSpriteWaypoint(int id, int x, int y) {
      Sprite sprite = getSprite(id);
      sprite.addPair(x, y);
   }

   private static void setSpritePosition(int id, int vx, int vy) {
      Sprite sprite = getSprite(id);
      sprite.setPosition(vx, vy);
      // The camera follows only when attrs[4] is 1 and cameraMode is 2.
      if (sprite.attrs[4] == 1 && cameraMode == 2) {
         updateCamera();
      }

   }

   private static void setSpriteParam(int id, int param, int value) {
      Sprite sprite = getSprite(id);
      sprite.setParam((byte)param, (short)value);
   }

   private static void setSpriteFrame(int id, int value, boolean clear) {
      Sprite sprite = getSprite(id);
      sprite.attrs[0] = (short)value;
      if (clear) {
         sprite.animationEnded = false;
      }

   }

   // Negative ids -1..-4 name the heroes, other negative ids the default sprite.
   private static Sprite getSprite(int id) {
      Sprite sprite = null;
      // -1 gives heroes[0] and -4 gives heroes[3]; -5 and below give defaultSprite. A non-negative
      // id past the end of actorList returns null.
      if (id < 0) {
         int index;
         if ((index = Math.abs(id) - 1) < 4) {
            sprite = heroes[index];
         } else {
            sprite = defaultSprite;
         }
      } else if (id < actorList.length) {
         sprite = actorList[id];
      }

      return sprite;
   }

   private static int toSpriteIndex(int id) {
      // This uses the same mapping as getSprite: -1 becomes 0 and -4 becomes 3.
      return Math.abs(id) - 1;
   }

   private static void updateSprites() {
      int i;
      // Actors update before heroes.
      for (i = 0; i < actorList.length; i++) {
         actorList[i].update();
      }

      for (i = 0; i < heroes.length; i++) {
         if (null != heroes[i]) {
            heroes[i].update();
         }
      }

      if (null != heroSprite) {
         // With no selection and no target, the hero ticks on its own and the actors are synced to
         // it. Otherwise the hero is moved toward the target.
         if (moveTargetX < 0 && moveTargetY < 0) {
            heroSprite.tick();
            syncActorsToSelected();
         } else {
            moveTowardTarget(heroSprite);
         }
      }

   }
    /** Current scene. */
    static Scene scene;


    /** Map size. */
    static int mapWidth, mapHeight;

      static short cameraMinX; static short cameraMinY; static short cameraSpeed;

    static int sceneState;

    /** Controlled actor. */
    static Sprite heroSprite = null, 
    /** Last controlled actor. */
    defaultSprite = null;
    
    /** Graphics for double buffering. */
    static Graphics screenGraphics = null;
    /** Cleared once the scene's topmost sprite has finished. */
    static boolean overlayVisible = true;


    /** Script variables. */
    static int[] scriptVars = new int[255];

    /** All actors of the scene. */
    static Sprite[] actorList = null;


    // 已注册精灵的数据
    /** Sprites collected for drawing this frame. */
    static Sprite[] activeSprites = new Sprite[256];

    /** Drawn under sprites that carry the cursor flag. */
    static Sprite cursorSprite = null;

    /** Party heroes. */
    static Sprite[] heroes = null;

    /** Dialog portraits. */
    static Sprite[] portraitSprites = null;

    static int frameCounter = 0;

    /** Target position of a blocked actor, -1 if none. */
    static int moveTargetX = -1;

    /** Id of the controlled actor, -999 for none. */
    static int controlledActorId = -1;
    
    private static void findFreeSpot(Sprite sprite)
    {
    	int x = sprite.posX;
    	int y = sprite.posY;
    	int direction = sprite.action % 4;
    	int baseX = sprite.bounds[0];
    	int baseY = sprite.bounds[1];
    	int width = sprite.bounds[2];
    	int height = sprite.bounds[3];
    	
    	GameCanvas.moveTargetX = -1;
    	GameCanvas.moveTargetY = -1;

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
				GameCanvas.moveTargetX = x;
				GameCanvas.moveTargetY = y;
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
			
			// Stops once a step leaves the world. moveTargetX and moveTargetY stay -1 when no spot was
			// found.
			if (GameCanvas.isOutsideWorld( x , y ))
			{
				break;
			}
    	}
    }  

    /** 描画対象スプライトの数 */
  
    /** Number of sprites in activeSprites. */
    static int activeSpriteCount = 0;
    
    private static void moveTowardTarget(Sprite sprite)
    {
    	// On arrival the target is dropped. The move itself is cancelled only if no active actor
    	// (flags[1] == 1, flags[0] not 4) overlaps the sprite.
    	if (sprite.posX == GameCanvas.moveTargetX && sprite.posY == GameCanvas.moveTargetY)
    	{
    		boolean isOverlap = false;
    		
			for (int i = 0; i < GameCanvas.actorList.length; i++)
			{
				Sprite   other = GameCanvas.actorList[ i ];
				if (other.attrs[ 0 ] != 4 &&
					other.attrs[ 1 ] == 1 &&
					GameCanvas.rectsOverlap( other.posX + other.bounds[ 0 ], other.posY + other.bounds[ 1 ], other.bounds[ 2 ], other.bounds[ 3 ],
											 sprite.posX + sprite.bounds[ 0 ], sprite.posY + sprite.bounds[ 1 ], sprite.bounds[ 2 ], sprite.bounds[ 3 ] ) ) {
					isOverlap = true;
					break;
				}
			}

			if (isOverlap)
	    	{
	    		GameCanvas.moveTargetX = -1;
	    		GameCanvas.moveTargetY = -1;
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
    		if (sprite.posX > GameCanvas.moveTargetX)
	    	{
				sprite.posX -= Math.min( sprite.attrs[ 15], (sprite.posX - GameCanvas.moveTargetX) );
			} 
    		else if (sprite.posX < GameCanvas.moveTargetX) 
    		{	
    			sprite.posX += Math.min( sprite.attrs[ 15], (GameCanvas.moveTargetX - sprite.posX) );
			}

    		if (sprite.posY > GameCanvas.moveTargetY)
	    	{
    			sprite.posY -= Math.min( sprite.attrs[ 15], (sprite.posY - GameCanvas.moveTargetY) );
			} 
			else if (sprite.posY < GameCanvas.moveTargetY) 
			{	
				sprite.posY += Math.min( sprite.attrs[ 15], (GameCanvas.moveTargetY - sprite.posY) );
			}
    	}
    }
    
    private static void cancelMove(Sprite sprite)
    {
 		sprite.attrs[5] = 0;
	
		// Undoes the +8 that adjustFacing adds, keeping action % 4.
		sprite.action -= 8;
		GameCanvas.moveTargetX = -1; 
		GameCanvas.moveTargetY = -1;
    }
    
    private static void adjustFacing(Sprite sprite)
    {
    	sprite.attrs[14] = 1;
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
			if (other.attrs[ 1 ] == 1 &&
				GameCanvas.rectsOverlap( rangeOfDetectionX, rangeOfDetectionY, rangeOfDetectionW, rangeOfDetectionH,
        			                     other.posX + other.bounds[ 0 ], other.posY + other.bounds[ 1 ], other.bounds[ 2 ], other.bounds[ 3 ]) )
			{
				// The gap runs from this box's leading edge to the other box's near edge:
				// direction 1, x 10, W 16 and another left edge at 30 give 4. The smallest gap
				// that is not negative among the hits is kept.
				int gap = -1;
				switch (direction)
				{
					case 0:
						gap = y - (other.posY + other.bounds[ 1 ] + other.bounds[ 3 ]);
						break;
					case 1:
						gap = (other.posX + other.bounds[ 0 ]) - (x + W);
						break;
					case 2:
						gap = (other.posY + other.bounds[ 1 ]) - (y + H);
						break;
					case 3:
						gap = x - (other.posX + other.bounds[ 0 ] + other.bounds[ 2 ]);
						break;
				}
				if (gap >= 0 && (blockDist < 0 || gap < blockDist))
				{
					blockDist = gap;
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
				actor.heroValues[ 1 ] = value;
				break;
				
			case 1:
				// Current values are clamped to their maximums, heroValues[4] and heroValues[6]. Setting a
				// maximum through attribute 2 or 4 does not re-clamp the current value.
				actor.heroValues[ 3 ] = Math.min( value, actor.heroValues[ 4 ] );
				break;
				
			case 2:
				actor.heroValues[ 4 ] = value;
				break;
				
			case 3:
				actor.heroValues[ 5 ] = Math.min( value, actor.heroValues[ 6 ] );
				break;
				
			case 4:
				actor.heroValues[ 6 ] = value;
				break;
				
			case 5:
				actor.heroValues[ 7 ] = value;
				break;
				
			case 6:
				actor.heroValues[ 8 ] = value;
				break;
				
			case 7:
				actor.heroValues[ 9 ] = value;
				break;
				
			case 8:
				actor.heroValues[ 10 ] = value;
				break;
				
			case 9:
				actor.heroValues[ 11 ] = value;
				break;
				
			case 10:
				actor.heroValues[ 13 ] = value;
				// Must follow the heroValues[13] write so the reload sees the new value. heroValues[1] is
				// copied from heroValues[0] afterwards, so it takes whatever recomputeHeroStats leaves
				// there.
				GameCanvas.recomputeHeroStats( actorIndex );
				actor.heroValues[ 1 ] = actor.heroValues[ 0 ];
				break;
				
			case 11:
				actor.heroValues[ 12 ] = value;
				break;
		}
	}

    /**
     * Collects the sprites in view and the selected hero, sorts them and paints them.
     * @param graphics Graphics
     */
    private static void paintSprites(Graphics graphics)
    {
                // activeSprites is refilled from scratch every frame and holds at most 256
                // sprites.
                activeSpriteCount = 0;
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                GameCanvas.activeSpriteCount = 0;

                for (int i = 0; i < GameCanvas.actorList.length; i++)
			    {
                        if (GameCanvas.actorList[ i ].attrs[ 1 ] == 1 &&
                        	GameCanvas.actorList[ i ].kind != 8 &&
                        	GameCanvas.actorList[ i ].isInView( GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.visibleWidth, GameCanvas.visibleHeight )) {
                                GameCanvas.addSprite( GameCanvas.actorList[ i ] );
                        }
                }

                int index = 0;

                // Runs once: only the hero at selectedIndex is drawn, and only if selectedIndex is
                // below 4 and that hero's flags[5] is at most 10.
                for (int i = 0; i < 1 && (index = selectedIndex + i) < 4 ; ++i )
			    {
                        if (GameCanvas.heroes[ index ].attrs[ 1 ] == 1 &&
							GameCanvas.heroes[ index ].isInView( GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.visibleWidth, GameCanvas.visibleHeight ) &&
							GameCanvas.heroes[ index ].attrs[ 5 ] <= 10) {
							GameCanvas.addSprite( GameCanvas.heroes[ index ] );
                        }
                }

                // With no sprites collected this passes an upper bound of -1.
                GameCanvas.sortSprites( 0, activeSpriteCount - 1 );

                for (int i = 0; i < GameCanvas.activeSpriteCount; i++)
		        {
        			// The cursor is painted before the sprite so it sits underneath.
        			if ( GameCanvas.activeSprites[ i ].attrs[ 2 ] == 1) { 
        				GameCanvas.cursorSprite.setPosition( GameCanvas.activeSprites[ i ].posX, GameCanvas.activeSprites[ i ].posY ); 
        				GameCanvas.cursorSprite.paint( graphics, cameraX, cameraY ); 
        			}
        			
        			GameCanvas.activeSprites[ i ].paint( graphics, cameraX, cameraY );
        			GameCanvas.activeSprites[ i ].paintOverlay( graphics, GameCanvas.cameraX, GameCanvas.cameraY );
                }

                // The scene stops once the topmost sprite's state reaches 100
                if (GameCanvas.activeSpriteCount > 0 && GameCanvas.activeSprites[ activeSpriteCount - 1 ].attrs[ 5 ] >= 100) {
					GameCanvas.overlayVisible = false;
                }
                else{
					GameCanvas.overlayVisible = true;
                }
    }
    
    private static void selectActor(int actorIndex)
    {
        GameCanvas.controlledActorId = actorIndex;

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

        // controlledActorId already holds actorIndex when this returns.
        if (null == actor)
        {
            System.out.println( "Err: ControlActor" );            
            return;
        }
        
        GameCanvas.heroSprite = actor;
        
                    // Ids -1 to -4 select heroes 0 to 3. Ids below -4 take the previous
                    // lastControlledId instead and leave selectedIndex unchanged. Non-negative ids
                    // are used as the hero index directly.
                    if (-GameCanvas.controlledActorId > 4)
			        {
                        GameCanvas.controlledActorId = GameCanvas.lastControlledId;
                    }
                    else if (GameCanvas.controlledActorId < 0){
                            selectedIndex = -GameCanvas.controlledActorId - 1;
                    }
                    else{
                            selectedIndex = GameCanvas.controlledActorId;
                    }
                    
                    // All four heroes get flags[5] reset. Those marked by adjustFacing (flags[14]
                    // == 1) get action partyIndices[3] + 8.
                    for (int i = 0; i < 4 ; ++i ) {
						GameCanvas.heroes[ i ].attrs[ 5 ] = 0;
						
                        //角色镜像翻转恢复
						if (GameCanvas.heroes[ i ].attrs[ 14 ] == 1) {
                            GameCanvas.heroes[i].action = GameCanvas.partyIndices[ 3 ] + 8;  
                        }
                    }

          GameCanvas.lastControlledId = GameCanvas.controlledActorId;
          GameCanvas.defaultSprite = GameCanvas.heroSprite;
    }
    
    private static void clearSelection()
    {
    	GameCanvas.heroSprite = null;
    }

    private static void addExperience(int actorIndex, int delta, boolean updateSibling)
    {
		Sprite   actor = GameCanvas.heroes[ actorIndex ];

		boolean updated = false;
		int addedLv = 0;


		// Experience is added only while heroValues[13] + 1 is below scriptVars[2], so a hero at the cap
		// gains nothing.
		if (actor.heroValues[ 13 ] + 1 < GameCanvas.scriptVars[ 2 ] )
		{
			actor.heroValues[ 1 ] += delta;
		}
		else 
		{
			actor.heroValues[ 1 ] += 0; 
		}
		
		// Each pass raises heroValues[13] and reloads through recomputeHeroStats. Nothing else here
		// changes heroValues[1] or heroValues[2], so that call must lift heroValues[2] above
		// heroValues[1] or this loop never
		// ends.
		while (actor.heroValues[ 1 ] >= actor.heroValues[ 2 ])
		{
			updated = true;
			actor.heroValues[ 13 ]++;
			addedLv++;
			GameCanvas.recomputeHeroStats( actorIndex );
		}

		// A level gain refills heroValues[3] and heroValues[5] to their maximums.
		if (updated)
		{
			 //回复状态
			actor.heroValues[ 3 ] = actor.heroValues[ 4 ];
			actor.heroValues[ 5 ] = actor.heroValues[ 6 ];
			
			if (updateSibling) {
				// The level is reported one-based, as heroValues[13] + 1.
				GameCanvas.queueAction(2, actorIndex, actor.heroValues[ 13 ] + 1, 0);
			}
			
			GameCanvas.learnLevelSkills( actorIndex, updateSibling, addedLv );
		}


                // Check the actor's skill list against the skill table
		if (0 < GameCanvas.skillCheckMode)
		{
			// Entries 1 to count() - 1 are checked, and entry 0 serves as the base of the queued
			// id. Only the first qualifying entry is queued, and the method returns right after
			// it.
			for (int i = 0; i < actor.skills.size() - 1; i++)
                {
                        if (GameCanvas.cityTable[ actor.skillAt( 1 + i ) ][ 12 ] >= 0 &&
                            actor.heroValues[ 13 ] + 1 >= GameCanvas.cityTable[ actor.skillAt( 1 + i ) + 1 ][ 19 ]) {
				GameCanvas.queueAction(8, actorIndex, actor.skillAt( 0 ) + i, 0);
                                return;
                        }
                }
		}
    }

    private static void setHeroJoined(int actorIndex, int value)
    {
		GameCanvas.heroes[ actorIndex ].attrs[ 12 ] = (short) value;
    }
    
    private static void setHeroInParty(int actorIndex, int value)
    {
		GameCanvas.heroes[ actorIndex ].attrs[ 13 ] = (short) value;
    }

    /**
     * Toggles an actor's flag 13.
     * @param actorIndex int
     * @return 0 when toggled, 1 or 2 when refused
     */
    private static byte togglePartyMember(int actorIndex)
    {
	
		byte _ret = 0;

		// flags[13] == 1 marks a party member. Leaving is refused with 1 when heroCount is at most
		// 1, and joining is refused with 2 when heroCount is above 2. heroCount itself is not
		// changed here.
		if (GameCanvas.heroes[ actorIndex ].attrs[ 13 ] == 1)
		{
			if (GameCanvas.heroCount <= 1) { //保留最后角色
				_ret = 1;
			} else {
				GameCanvas.heroes[ actorIndex ].attrs[ 13 ] = 0; //exclude from party list
			}
		}
		else
		{
			if (GameCanvas.heroCount > 2)  {
				_ret = 2;
			} else {
				GameCanvas.heroes[ actorIndex ].attrs[ 13 ] = 1;  //add into party list
			}
		}

		return _ret;
    }

    /** Enables the skill check in addExperience when above zero. */
    static int skillCheckMode = 0;

    /**
     * Restores the heroes' stats.
     * @param repeat restore every hero, not only those with stat 3 above zero
     */
    private static void restoreHeroes(boolean repeat)
    {
			Sprite actor;
		
			for (int j = 0; j < 4; j++)
			{
				actor = GameCanvas.heroes[ j ];
				if (actor.heroValues[ 3 ] > 0 || repeat)
				{
					actor.heroValues[ 3 ] = actor.heroValues[ 4 ];
					actor.heroValues[ 5 ] = actor.heroValues[ 6 ];
					actor.heroValues[ 18 ] = 0;
				}
			}
    }

    /** Text table. */
    static String[] stringTable;

    /** ユニット合計 */
    static int 
  	unitTotal; 
    
    private static int nextBattleSlot()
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
				GameCanvas.heroes[i].posX = GameCanvas.heroSprite.posX;
				GameCanvas.heroes[i].posY = GameCanvas.heroSprite.posY;
			}
		}
    }

    /** Dialog state. */
    static int 
    dialogResult = 0, choiceVariable = 0, choiceTitle = 0,
    messageId = 0, portraitId = 0, portraitAlign = 0, dialogPosition = 0, portraitAnim = 0,
    /** Scrolling text. */
    scrollPosY = 0, scrollTextHeight = 0, scrollLimit = 0;

    /** Choice string ids. */
    static int[] choiceIds = new int[3];
    /** Number of choices. */
    static int choiceCount,

    callIndex = -1, dialogX = 0, dialogY = 0,
    dialogWidth = 0,
    dialogHeight = 0,
    textX = 0,
    textY = 0, noticeTicks = 0;

    /** Queued (action kind, value) pairs fed to SceneNode. */
    static int[] commandQueue = new int[128];
    static int 
    /** Read position in commandQueue. */
    commandReadIndex = 0,
    /** Number of queued pairs. */
    commandCount = 0;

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

    /** 2 while typing, 1 when the page is full, 0 at the end of the text. */
    static int textState = 0;

    static void showMessage(int messageId, int portraitAlign, int dialogPosition, int portraitId, int portraitAnim)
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
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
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
            drawWrappedText(graphics, messageId, 30, scrollPosY, 20, 16777215, 16777215, 11, 0);
            graphics.setClip(0, 160, 240, 160);
            drawLabel(graphics, 1998, 5, 315, 36, 16777215, 16777215);
            drawLabel(graphics, 1999, 235, 315, 40, 16777215, 16777215);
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
            portraitSprites[portraitId].paint(graphics, 0, 0);
        }
        drawFramedBox(screenGraphics, 16113857, 0, panelY, 240, GameListener.panelHeight, 7, 8, 9);
        iconSprite.paintAt(graphics, 37, 0, panelY - 3);
        iconSprite.drawFrame(graphics, 37, 233, panelY - 3, 2);
        drawText(graphics, 25, panelY + 4);
    }

    private static void paintChoiceMenu(Graphics graphics)
    {
        // Ten characters per title line: a 25-character title takes 3 lines.
        int titleLines = stringLength(choiceTitle) / 10 + 1;
        int menuHeight = (choiceCount + titleLines) * GameListener.lineHeight;
        // The highlight colour alternates every 3 frame ticks.
        int blink = (int) (frameTick % 6L);
        int highlightColor = blink < 3 ? 13595513 : 9527245;
        int menuY = 160 - (menuHeight >> 1);
        drawFramedBox(screenGraphics, 16113857, 0, menuY - 5, 240, menuHeight + 10, 3, 4, 5);
        drawWrappedText(screenGraphics, choiceTitle, 120, menuY + 2, 17, 0, 16777215, 10, 0);
        int itemsY = menuY + GameListener.lineHeight * titleLines;
        for (int i = 0; i < choiceCount; i++)
        {
            if (cursorPositions[15] == i)
            {
                drawLabel(screenGraphics, choiceIds[i], 120, itemsY + GameListener.lineHeight * i, 17, 16711680, 16768274);
                drawClippedRect(graphics, highlightColor, 15, itemsY + GameListener.lineHeight * i - 2, 210, GameListener.lineHeight);
            }
            else
            {
                drawLabel(screenGraphics, choiceIds[i], 120, itemsY + GameListener.lineHeight * i, 17, 16777215, 0);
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
        drawFramedBox(screenGraphics, 16705994, dialogX, dialogY, dialogWidth, dialogHeight, 3, 4, 5);
        drawText(screenGraphics, textX, textY);
    }

    static void updateDialog(int mode)
    {
        boolean confirm = wasJustPressed(264224);
        switch (mode)
        {
            case 0:
                if (portraitId >= 0 && portraitId != 6)
                {
                    portraitSprites[portraitId].update();
                }
                switch (callIndex)
                {
                    case 0:
                        if (wasJustPressed(64))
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
                            if (wasJustPressed(524288))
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
                    // While the text is fully shown, noticeTicks counts down once per call, so the
                    // notice closes by itself at zero or earlier on confirm.
                    noticeTicks--;
                }
                if (confirm && state == 0 || noticeTicks <= 0)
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
                    scriptVars[choiceVariable] = cursorPositions[15];
                    break;
                }
                stepCursor(15, choiceCount, wasJustPressed(16388), wasJustPressed(258), confirm, true);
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
        GameCanvas.modeKey = dialogMode;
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
                    portraitSprites[portraitId].setPosition(portraitX, portraitY);
                    portraitSprites[portraitId].setAnim(portraitAnim);
                }
                break;
            }
            case 1:
                setText(messageId, 240, 1);
                break;
        }
        subMode = (byte) nextState;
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

    private static void queueCommand(int x, int y)
    {
        // Holds at most 64 pairs. Nothing here bounds or resets commandCount.
        commandQueue[commandCount * 2] = x;
        commandQueue[commandCount * 2 + 1] = y;
        commandCount++;
    }

    /** Feeds the next queued command to the node, as a key press would. */
    static void advanceCommand(SceneNode node)
    {
        actionMode = -1;
        if (commandCount > 0 && commandReadIndex < commandCount)
        {
            SceneNode.actionKind = commandQueue[commandReadIndex * 2];
            SceneNode.actionValue = commandQueue[commandReadIndex * 2 + 1];
            commandReadIndex++;
            node.applyAction();
            if (SceneNode.confirmRequested)
            {
                actionMode = cursorPositions[node.screenId];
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
                    if (textPos >= textLength)
                    {
                        textState = 0;
                    }
                    continue;
                }
                graphics.drawChar(textChars[textPos], x, y, 0);
                x += GameListener.fontMain.charWidth(textChars[textPos]);
                textPos++;
                if (textPos < textLength)
                {
                    // The line wraps when the next character would reach textWrapWidth past
                    // startX. After textLines wraps the page is full and the state becomes 1.
                    if (x + GameListener.fontMain.charWidth(textChars[textPos]) < textWrapWidth + startX)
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
                width += GameListener.fontMain.charWidth(chars[i]);
            }
        }
        return width;
    }

    /** Division that rounds away from zero for positive and negative dividends. */
    static int ceilDiv(int value, int divisor)
    {
        // 7 / 2 gives 4 and -7 / 2 gives -4. Exact quotients and 0 are unchanged.
        int sign = value > 0 ? 1 : -1;
        return value / divisor + (value % divisor == 0 ? 0 : sign);
    }

    /** Applies a comparison (0-5, giving 1 or 0) or an arithmetic operation (6-11). */
    static int applyOperator(int left, int op, int right)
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
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    private static final int DIALOG_TEXT_INFO = 47;
    static short wobbleStepX;
    static short wobbleStepY;
    static int wobbleTicks;

    static int lastKey = -1;
    static Random random = new Random();
    static Sprite battleBackgroundSprite = null;
    static Sprite[] actors = null;
    static boolean flagDirty = false;
    static int eventCount = 0;
    static int[] actionArgs = null;


    /** Current battle mode, dispatched by updateBattle. */
    static int battleMode = 0;

    /** オーバーレイ表示フラグ */
    static int overlayFlags = 0;

    /** 描画フラグ */
    static int renderFlags = 0;

    /**
     * Returns how far a move of up to distance pixels can go before entering a blocked 16-pixel
     * cell. Coordinates are expected to be non-negative, because integer division truncates toward
     * zero, so pixels -15 to 15 all fall in cell 0.
     */
    static int findClearDistance(int x, int y, int direction, int distance) {
        // Determine target cell and next cell along a direction, then clamp if blocked
        int targetX = -1;
        int targetY = -1;
        int nextX = 0;
        int nextY = 0;

        int cellX = x / 16;
        int cellY = y / 16;

        switch (direction) {
            case DIR_NORTH:
                targetY = y;
                nextY = targetY - distance;
                nextX = x;
                break;
            case DIR_EAST:
                targetX = x;
                nextX = targetX + distance;
                nextY = y;
                break;
            case DIR_SOUTH:
                targetY = y;
                nextY = targetY + distance;
                nextX = x;
                break;
            case DIR_WEST:
                targetX = x;
                nextX = targetX - distance;
                nextY = y;
                break;
        }

        int nextCellX = nextX / 16;
        int nextCellY = nextY / 16;

        // If still within the same cell, just return full distance
        if (cellX == nextCellX && cellY == nextCellY) {
            return distance;
        }

        // Check if next position hits an obstacle
        int tiles = tileAtPixel(nextX, nextY);
        if (tiles < 0) {
            return distance;
        }

        // If we reach here, a collision is detected
        switch (direction) {
            case DIR_NORTH:
                return targetY - (nextCellY + 1) * 16;
            case DIR_EAST:
                return nextCellX * 16 - 1 - targetX;
            case DIR_SOUTH:
                return nextCellY * 16 - 1 - targetY;
            case DIR_WEST:
                return targetX - (nextCellX + 1) * 16;
        }
        // Reached only for a direction outside the four DIR_ constants.
        return -1;
    }

    /**
     * Big-endian. The 0xff mask prevents sign extension, so 01 02 03 04 reads as 0x01020304.
     */
    private static int readInt32(byte[] data, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result <<= 8;
            byte b = data[offset+i];
            result |= (0xff & b);
        }
        return result;
    }

    /**
     * Signed big-endian: FF FE reads as -2.
     */
    private static short readInt16(byte[] data, int offset) {
        short result = 0;
        for (int i = 0; i < 2; i++) {
            result = (short)(result << 8);
            byte b = data[offset+i];
            result |= (0xff & b);
        }
        return result;
    }

    /**
     * Writes big-endian, matching readInt16. Bits above the low 16 are dropped.
     */
    private static void writeInt16(byte[] data, int i, int value) {
        for (int j = 0; j < 2; j++) {
            data[i + 1 - j] = (byte) (value & 0xff);
            value >>>= 8;
        }
    }

    /**
     * The edges are inclusive, so the rectangle spans w+1 by h+1 pixels.
     */
    private static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
        px -= x;
        py -= y;
        if (px < 0 || px > w || py < 0 || py > h) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rectangles that only touch, where x+w == x1, still count as overlapping.
     */
    static boolean rectsOverlap(int x, int y, int w, int h, int x1, int y1, int w1, int h1) {
        boolean hx = false;
        boolean hy = false;
        if (x < x1) {
            if (x + w < x1) {
            } else {
                hx = true;
            }
        } else {
            if (x1 + w1 < x) {
            } else {
                hx = true;
            }
        }

        if (y < y1) {
            if (y + h < y1) {
            } else {
                hy = true;
            }
        } else {
            if (y1 + h1 < y) {
            } else {
                hy = true;
            }
        }

        if (hx && hy) {
            return true;
        }
        return false;
    }

    /**
     * Truncates toward zero. b == 0 throws ArithmeticException.
     */
    private static int divide(int a, int b) {
        int result = 0;
        result = a / b;
        return result;
    }

    private static void drawFrames(Graphics g, int x, int y, int dx, int dy, Sprite spr, int baseIndex, int count, int step, int cursorIndex, int cursorOffset) {
        setFullClip(g);
        for (int i = 0; i < count; i ++) {
            int n = baseIndex + i * step;
            if (i == cursorIndex) {
                n += cursorOffset;
            }
            spr.drawFrame(g, x, y, n);
            x += dx;
            y += dy;
        }
    }

    /**
     * Only the cursor item uses its base icon. All others are shifted by offset.
     */
    private static void drawStrip(Graphics g, int x, int index, int count, int offset, int posx, int posy, int stepx, int stepy, int cursorIndex) {
        for (int i = 0; i < count; i++) {
            if (cursorIndex == i) {
                drawIconByType(g, x + i, posx, posy, index);
            } else {
                drawIconByType(g, x + i + offset, posx, posy, index);
            }
            posx += stepx;
            posy += stepy;
        }
    }

    private static void setFullClip(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * top1 is the corner frame, top the horizontal edge and top2 the vertical edge. A negative
     * index skips that part. Corners are drawn last so they cover the ends of the edges.
     */
    private static void drawFramedBox(Graphics g, int color, int x, int y, int w, int h, int cornerFrame, int hEdgeFrame, int vEdgeFrame) {
        int cornerW = 0;
        int cornerH = 0;
        int hEdgeH = 0;
        int vEdgeW = 0;

        if (cornerFrame >= 0) {
            cornerW = iconSprite.getWidth(cornerFrame);
            cornerH = iconSprite.getHeight(cornerFrame);
        }
        if (hEdgeFrame >= 0) {
            hEdgeH = iconSprite.getHeight(hEdgeFrame);
        }
        if (vEdgeFrame >= 0) {
            vEdgeW = iconSprite.getWidth(vEdgeFrame);
        }

        // The fill is inset by the edge thickness but grows by 1 pixel on each side, so it meets
        // the edges without a gap.
        fillClippedRect(g, color, x + vEdgeW - 1, y + hEdgeH - 1, w - vEdgeW*2 +2, h - hEdgeH*2 + 2);

        int dx = x + cornerW;
        int dy = y;
        g.setClip(x + cornerW, y, w - cornerW*2, h);
        if (hEdgeFrame >= 0) {
            int spw = iconSprite.getWidth(hEdgeFrame);
            for (dx = x + cornerW; dx < (x + w - spw); dx += spw)
            {
                iconSprite.drawFrame(g, hEdgeFrame, dx, y, 0);
                iconSprite.drawFrame(g, hEdgeFrame, dx, y + h - hEdgeH, 1);
            }
            // A final tile aligned to the far edge covers any leftover width that is not a whole
            // tile.
            iconSprite.drawFrame(g, hEdgeFrame, x + w - spw, y, 0);
            iconSprite.drawFrame(g, hEdgeFrame, x + w - spw, y + h - hEdgeH, 1);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (vEdgeFrame >= 0) {
            dx = x;
            int sph = iconSprite.getHeight(vEdgeFrame);
            for (dy = y + cornerH; dy < (y + h - sph); dy += sph) {
                iconSprite.drawFrame(g, vEdgeFrame, dx, dy, 0);
                iconSprite.drawFrame(g, vEdgeFrame, dx + w - vEdgeW, dy, 2);
            }
            iconSprite.drawFrame(g, vEdgeFrame, dx, y + h - sph, 0);
            iconSprite.drawFrame(g, vEdgeFrame, dx + w - vEdgeW, y + h - sph, 2);
        }
        if (cornerFrame >= 0) {
            iconSprite.drawFrame(g, cornerFrame, x, y, 0);
            iconSprite.drawFrame(g, cornerFrame, x + w - cornerW, y, 2);
            iconSprite.drawFrame(g, cornerFrame, x, y + h - cornerH, 1);
            iconSprite.drawFrame(g, cornerFrame, x + w - cornerW, y + h - cornerH, 3);
        }
        // The clip is always left at full screen for later drawing.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Returns a value in [min, max). max equal to min throws ArithmeticException.
     */
    static int randomRange(int min, int max) {
        int rand = random.nextInt();
        rand = Math.abs(rand);
        return rand % (max - min) + min;
    }

    /**
     * Four copies offset by 1 pixel in the stroke color form the outline. The outline is skipped
     * when the two colors match.
     */
    private static void drawLabel(Graphics g, int s, int x, int y, int type, int color, int stroke_color) {
        if (color != stroke_color) {
            String msg = stringTable[s];
            g.setColor(stroke_color);
            
            g.drawString(msg, x + 1, y, type);
            g.drawString(msg, x, y + 1, type);
            g.drawString(msg, x - 1, y, type);
            g.drawString(msg, x, y - 1, type);
        }
        g.setColor(color);
        g.drawString(stringTable[s], x, y, type);
    }

    private static void drawNumber(Graphics g, long n, int x, int y, int type, int color, int stroke_color) {
        String msg = "" + n;
        if (color != stroke_color) {
            g.setColor(stroke_color);

            g.drawString(msg, x + 1, y, type);
            g.drawString(msg, x, y + 1, type);
            g.drawString(msg, x - 1, y, type);
            g.drawString(msg, x, y - 1, type);
        }
        g.setColor(color);
        g.drawString(msg, x, y, type);
    }

    private static void drawOutlinedText(Graphics g, String msg, int x, int y, int type, int color, int stroke_color) {
        if (color != stroke_color) {
            g.setColor(stroke_color);

            g.drawString(msg, x + 1, y, type);
            g.drawString(msg, x, y + 1, type);
            g.drawString(msg, x - 1, y, type);
            g.drawString(msg, x, y - 1, type);
        }
        g.setColor(color);
        g.drawString(msg, x, y, type);
    }

    /**
     * Lines break by character count, not at words. With maxlines <= 0, a 25-character string and
     * line_width 10 give 25/10+1 = 3 lines. Lines are lineHeight pixels apart.
     */
    private static void drawWrappedText(Graphics g, int sid, int x, int y, int anchor, int color, int stroke_color, int line_width, int maxlines) {
        String msg = stringTable[sid];
        int nLen = msg.length();
        int start = 0;
        int len = line_width;
        int lines = maxlines > 0 ? maxlines : nLen / line_width + 1;

        for (int l = 0; l < lines; l++) {
            if (start >= nLen) {
                return;
            }
            if ((start + line_width) >= nLen) {
                len = nLen - start;
            }

            if (color != stroke_color) {
                g.setColor(stroke_color);
                g.drawSubstring(msg, start, len, x - 1, y + l * lineHeight, anchor);
                g.drawSubstring(msg, start, len, x + 1, y + l * lineHeight, anchor);
                g.drawSubstring(msg, start, len, x, y + l * lineHeight -1, anchor);
                g.drawSubstring(msg, start, len, x, y + l * lineHeight +1, anchor);
            }
            g.setColor(color);
            g.drawSubstring(msg, start, len, x, y + l * lineHeight, anchor);
            start += len;
        }
    }
    /**
     * Leaves the clip at full screen rather than restoring the caller's clip.
     */
    private static void fillClippedRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.setClip(x,y,w,h);
        g.fillRect(x,y,w,h);
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    }

    private static void drawClippedRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawRect(x, y, w, h);
    }

    /**
     * Compare against a squared radius to avoid a square root. Coordinate differences above 46340
     * overflow int.
     */
    static int squaredDistance(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Numbered clockwise from north.
     */
    private static final int DIR_NORTH = 0;
    private static final int DIR_WEST = 3;
    private static final int DIR_SOUTH = 2;
    private static final int DIR_EAST = 1;

    /**
     * Direction from target to object. Equal offsets, as with dx=3 and dy=-3, pick the vertical
     * axis, here north. Returns -1 when the two points coincide.
     */
    static int directionTo(int targetX, int targetY, int objectX, int objectY) {
        if (targetX == objectX && targetY == objectY)
            return -1;

        int dy = objectY - targetY;
        int dx = objectX - targetX;

        if (Math.abs(dy) < Math.abs(dx)) {
            return dx >= 0 ? DIR_EAST : DIR_WEST;
        } else {
            return dy >= 0 ? DIR_SOUTH : DIR_NORTH;
        }
    }

    /**
     * Glyph frames are index+0 to index+9 for the digits, index-1 for '-' and index-2 for '+'. The
     * plus sign appears only while editing a positive value.
     */
    private static void drawSignedNumber(Graphics g, int index, boolean editing, int value, int x, int y, int anchor) {
        StringBuffer number = new StringBuffer(Integer.toString(value));
        if (editing &&  value > 0){
            number.insert(0, "+");
        }
        char[] ch = number.toString().toCharArray();
        
        Sprite s = iconSprite;
        int length = ch.length;
        int w = 0;
        int baseIndex = index;
        // Right-aligned digits are drawn backwards from x
        if (anchor != 0 && (anchor & Graphics.LEFT) == 0) {
            for (int i = length - 1; i >= 0; i--)
            {
                if (ch[i] == '+')
                    index = baseIndex - 2;
                else if (ch[i] == '-')
                    index = baseIndex - 1;
                else
                    index = ch[i] - '0' + baseIndex;
                w = s.getWidth(index);
                s.drawFrame(g, index, x - w, y, 0);
                x -= w;
            }
        } else {
            for (int i = 0; i < length; i++)
            {
                if (ch[i] == '+')
                    index = baseIndex - 2;
                else if (ch[i] == '-')
                    index = baseIndex - 1;
                else
                    index = ch[i] - '0' + baseIndex;
                w = s.getWidth(index);
                s.drawFrame(g, index, x, y, 0);
                x += w;
            }
        }
    }

    private static void drawSoftKeyLabels(Graphics g, int leftIcon, int rightIcon, int color, int strokeColor) {
        if (leftIcon >= 0)
        {
            // 4 and 236 place the labels 4 pixels inside each screen edge.
            drawLabel(g, leftIcon, 4, backY, Graphics.TOP | Graphics.LEFT, color, strokeColor);
        }
        if (rightIcon >= 0)
        {
            drawLabel(g, rightIcon, 236, backY, Graphics.TOP | Graphics.RIGHT, color, strokeColor);
        }
    }

    /**
     * Types 0 to 3 are byte, short, int and unsigned byte. Any other type reads an unsigned short.
     * A read error yields 0.
     */
    private static int readNumber(DataInputStream dis, int type) {
        int n = 0;
        try {
            switch (type) {
                case 0:
                    n = dis.readByte();
                    break;
                case 1:
                    n = dis.readShort();
                    break;
                case 2:
                    n = dis.readInt();
                    break;
                case 3:
                    n = dis.readUnsignedByte();
                    break;
                default:
                    n = dis.readUnsignedShort();
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return n;
    }

    private static byte[] readBytes(DataInputStream dis, int len) {
        byte[] buffer = new byte[len];
        try {
            dis.readFully(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * After a read error the remaining entries stay zero.
     */
    private static short[] readShorts(DataInputStream dis, int count) {
        short[] shorts = new short[count];
        try {
            for (int i = 0; i < count; i++) {
                shorts[i] = dis.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shorts;
    }

    /**
     * Assumes at least four heroes. recomputeHeroStats must run before 4 and 6 are copied into 3 and 5,
     * because it recomputes them.
     */
    private static void resetHeroLevels() {
        for (int i = 0; i < 4; i++)
        {
            heroes[i].heroValues[13] = 0;
            for (int ev = 14; ev <= 16; ev++) {
                heroes[i].heroValues[ev] = -1;
            }
            recomputeHeroStats(i);

            heroes[i].heroValues[1] = 0;
            heroes[i].heroValues[3] = heroes[i].heroValues[4];
            heroes[i].heroValues[5] = heroes[i].heroValues[6];

            heroes[i].heroValues[17] = 0;
        }
    }

    /**
     * Covers levels len-range through len inclusive, so range must not exceed value 13. Cells that
     * are already flagged or negative are skipped, so each cell is queued at most once.
     */
    private static void learnLevelSkills(int unit, boolean notify, int range) {
        Sprite role = heroes[unit];
        int len = role.heroValues[13];
        for (int i = len - range; i <= len; i++){
            int cell = cellData[unit][i][0];
            if (cell >= 0) {
                if (!role.hasSkill(cell)) {
                    role.addSkill(cell, 1);
                    if (notify) {
                        queueAction(3, unit, cell, 0);
                    }
                }
            }
        }
    }

    /**
     * Slots 14, 15 and 16 pick rows from the base, armor and accessory tables. A negative slot is
     * empty. Every row holds three (stat, bonus) pairs in columns 0 to 5.
     */
    private static void recomputeHeroStats(int unit){
        int ev = 13;
        int len = heroes[unit].heroValues[ev];
        int[] inc = new int[10];
        for (int i = 14; i<= 16; i++) {
            ev = heroes[unit].heroValues[i];
            if (ev < 0) {
                continue;
            }
            int[][] cb;
            switch (i) {
                case 15:
                    cb = armorTable;
                    break;
                case 16:
                    cb = accessoryTable;
                    break;
                default:
                    cb = baseTable;
                    break;
            }

            // Pairs of (stat index, bonus); index 8 is skipped
            for (int j = 0; j <= 4; j += 2) {
                if (cb[ev][j] != 8) {
                    inc[cb[ev][j]] += cb[ev][j + 1];
                }
            }
        }
        // Values 0 and 2 come from the current level row and the next one. The last row is reused
        // when no next row exists.
        heroes[unit].heroValues[0] = cellData[unit][len][3];
        heroes[unit].heroValues[2] = ((len + 1) < cellData[unit].length) ? cellData[unit][len + 1][3] : cellData[unit][len][3];
        heroes[unit].heroValues[1] = Math.min(heroes[unit].heroValues[1], heroes[unit].heroValues[2]);
        heroes[unit].heroValues[4] = cellData[unit][len][4] + inc[0];
        heroes[unit].heroValues[6] = cellData[unit][len][5] + inc[1];
        heroes[unit].heroValues[7] = cellData[unit][len][6] + inc[2];
        heroes[unit].heroValues[8] = cellData[unit][len][7] + inc[3];
        heroes[unit].heroValues[9] = cellData[unit][len][8] + inc[4];
        heroes[unit].heroValues[11] = cellData[unit][len][10] + inc[6];
        heroes[unit].heroValues[10] = cellData[unit][len][9] + inc[5];
        heroes[unit].heroValues[12] = cellData[unit][len][11];
        // Current values 1, 3 and 5 are clamped only after their maxima are recomputed, so
        // equipment loss cannot leave them above the new caps.
        heroes[unit].heroValues[3] = Math.min(heroes[unit].heroValues[3], heroes[unit].heroValues[4]);
        heroes[unit].heroValues[5] = Math.min(heroes[unit].heroValues[5], heroes[unit].heroValues[6]);
    }

    /**
     * eventQueue stores (key, total) pairs, so its 128 ints hold at most 64 distinct keys. A
     * repeated key adds to its existing total.
     */
    private static void accumulate(int key, int value) {
        boolean found = false;
        for (int i = 0; i < eventCount; i++) {
            if (eventQueue[(i << 1)] == key) {
                eventQueue[(i << 1) + 1] += value;
                found = true;
                break;
            }
        }
        if (!found) {
            eventQueue[(eventCount << 1)] = key;
            eventQueue[(eventCount << 1) + 1] = value;
            eventCount++;
        }
    }

    private static void sendCommand(int type, int value, int src) {
        actionArgs[2] = type;
        actionArgs[0] = value;
        actionArgs[1] = src;
        actionArgs[3] = 1;
        setMode((byte) 2);
    }

    /**
     * The previous mode is kept in previousBattleMode before switching.
     */
    private static void changeMode(int mode) {
        previousBattleMode = battleMode;
        battleMode = mode;
    }

    /**
     * Every actor and the pending sprite are shown before unitsIdle is computed, so the idle test sees
     * this frame's state. Modes 8 and 9 do nothing.
     */
    private static void updateBattle() {
        unitsIdle = false;
        for (int i = 0; i < unitTotal; i++) {
            actors[i].update();
        }
        battleBackgroundSprite.update();
        unitsIdle = allUnitsIdle();
        // Each mode starts from all four render bits set, and some modes narrow them to 7.
        renderFlags = 15;
        switch (battleMode) {
            case 0: {
                if (runActionCommands()) {
                    break;
                }
                advanceStage();
                break;
            }
            case 1: {
                resolveTurn();
                break;
            }
            case 2: {
                runActionCommands();
                finishRound();
                break;
            }
            case 3: {
                handleTargetInput(activeMenu);
                break;
            }
            case 4: {
                runActionQueue();
                renderFlags = 7;
                break;
            }
            case 5: {
                handleConfirm();
                break;
            }
            case 6: {
                checkBattleEnd();
                break;
            }
            case 7: {
                finishActionScene();
                break;
            }
            case 10: {
                beginRound();
                break;
            }
            case 11: {
                finishScene();
                break;
            }
            case 12: {
                advanceActiveUnit();
                break;
            }
            case 13:
                renderFlags = 7;
                closeDialog();
                break;
            case 14: {
                advanceScene();
                break;
            }
            case 15:
                startBattleScene();
                break;
            default:
                break;
        }
        updateTimers();
        // The confirm request lasts only one frame.
        SceneNode.confirmRequested=false;
        if (flagDirty) {
            // A dirty flag forces render bits 1 to 4 back on after the mode and timers have run.
            flagDirty = false;
            renderFlags |= 7;
        }
    }

    /**
     * Runs once per frame after the mode handler. While the wobble is active the offsets move by
     * tileW and tileH and reverse whenever they reach 0 or 4 or go past them. With stepX=-2 the
     * offsets run 2, 4, 2, 0, 2. When the wobble ends both offsets return to 0.
     */
    private static void updateTimers() {
        if (blackoutFrames > 0) {
            blackoutFrames--;
            // While the blackout runs, render bit 1 is cleared.
            renderFlags &= ~1;
        }
        if (wobbleTicks > 0) {
            wobbleTicks--;
            if (wobbleX <= 0 || wobbleX >= 4) {
                wobbleStepX *= -1;
            }
            if (wobbleY <= 0 || wobbleY >= 4) {
                wobbleStepY *= -1;
            }
            wobbleX += wobbleStepX;
            wobbleY += wobbleStepY;
        } else {
            wobbleX = 0;
            wobbleY = 0;
        }
    }

    /**
     * A new wobble is ignored while one is still running, so its steps and length are not
     * overwritten.
     */
    private static void startWobble(int ticks, short stepX, short stepY) {
        if (wobbleTicks <= 0) {
            wobbleStepX = stepX;
            wobbleStepY = stepY;
            wobbleTicks = ticks;
        }
    }

    /**
     * finished is set before hide(), and teardown runs only if it is still true afterwards. The
     * scene is cleaned up before it is released, and the reference is cleared before the mode
     * changes to the scene's successor.
     */
    private static void finishScene() {
        Scene.finished = true;

        currentScene.update();
        if (Scene.finished) {
            resetActorPositions();
            currentScene.release();
            currentScene = null;
            changeMode(Scene.nextBattleMode);
            actionArgs[3] = 1;
        }
    }

    /**
     * Acts only once all units are idle. pend stays true unless a unit in state 1 lacks bit 0 of
     * value 18. done stays true unless a unit in state 0 lacks that bit.
     */
    private static void checkBattleEnd() {
        boolean pend = true;
        boolean done = true;
        if (unitsIdle) {
            overlayFlags = 31;
            for (int i = 0; i < unitTotal; i++) {
                Sprite chara = actors[i];
                if (chara.heroValues[17] == 1) {
                    if ((chara.heroValues[18] & 1) != 0) {
                        chara.attrs[1] = 0;
                    } else {
                        pend = false;
                    }

                } else if (chara.heroValues[17] == 0) {
                    if ((chara.heroValues[18] & 1) == 0) {
                        done = false;
                    }
                }
            }
            // Units in state 0 without bit 0 restart animation 11 before the turn events resolve
            // and the queue mode (4) starts.
            if (pend) {
                battleOutcome = 0;
                for (int i = 0; i < unitTotal; i++) {
                    Sprite chara = actors[i];
                    if (chara.heroValues[17] == 0 && (chara.heroValues[18] & 1) == 0) {
                        chara.looping = false;
                        chara.setAnim(11);
                    }
                }
                resolveTurnEvents();
                changeMode(4);
            } else if (done) {
                // If actionArgs[1] is 1, battleOutcome is set to 1 (a defeat that may happen) and the queue runs. Otherwise a
                // kind-6 control effect and a full-screen info dialog are opened, and mode 14
                // begins.
                if (actionArgs[1] == 1) {
                    battleOutcome = 1;
                    resolveTurnEvents();
                    changeMode(4);
                } else {
                    releaseEffectList();
                    Effect controlActor;
                    (controlActor = Effect.obtain()).type = 6;
                    // The payment window reads the store entry from itemId: 6 is the revive.
                    controlActor.itemId = 6;
                    controlActor.count = 1;
                    cellListHead.insertAfter(controlActor);

                    dialog = SceneNode.obtain();
                    dialog.configure(DIALOG_TEXT_INFO, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
                    dialog.ownsDialog = true;
                    dialog.model = controlActor;
                    dialog.show();
                    changeMode(14);
                }
            } else {
                // Some units are still pending, so control passes to the active-unit mode (12).
                changeMode(12);
            }
        }
    }
	static int frameCount;
	static short panelX;
	static short panelY;
	static short panelWidth;
	static short panelHeight;

    /** 段階的な解放・初期化の進行ステップ */
	static int stateStep = 0;
	static Image battleBackground = null;
	static Sprite[] unitEffects = null;
	static Sprite groupEffect = null;

    /** 対象ユニットのビットマスク */
	static int targetMask = 0;
	static int[] actionParams = new int[64];

    /** 選択中のユニットインデックス */
	static int activeIndex = 0;
	static int currentUnitIndex = 0;
	static int[] menuParams = new int[4];

    /** アクティブなエンティティ */
	static Sprite activeSprite = null;
	static int sceneParam = 0;
	static int actionFlags = 0;

	// Runs one step of the battle setup sequence per call.
	private static void runBattleSetupStep() {
		switch (stateStep) {
			case 0:
				if (soundEnabled) {
					stopMusic();
				}
				overlayFlags = 0;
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
					node.textId = 0;
					node.visible = false;
					battlePanel.addChild(node);
					break;
				}
			case 3:
				for (int i = 0; i < actionParams.length; i++) {
					actionParams[i] = 0;
				}
				wobbleX = 0;
				wobbleY = 0;
				shakeTimer = 0;
				blackoutFrames = 0;
				scriptVars[21] = 0;
				break;
			case 4:
				{
					Effect node2 = listHeads[9];
					Effect node4;
					Effect node3 = node4 = listHeads[0].next;
					while (null != node3) {
						// Entries whose record field 4 is 0 or 1 move from the list after
						// listHeads[0] to the list after listHeads[9]; all others stay put.
						if (flagTable2[node3.itemId][4] != 1 && flagTable2[node3.itemId][4] != 0) {
							node3 = node4 = node4.next;
							// Save the successor before the node is released and unlinked, because
							// clearing its next pointer would otherwise end the walk early.
							continue;
						}
						node4 = node4.next;
						node3.unlink();
						node3.prev = null;
						node3.next = null;
						node2.insertAfter(node3);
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
						enemyIds[i] = 87 + dbRecords[enemyId][0];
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
						heroLevels[i] = sprite.heroValues[13];
						if (sprite.attrs[13] == 1) {
							int freeIndex = nextBattleSlot();
							Sprite sprite2 = actors[freeIndex];
							for (int j = 0; j < 16; j++) {
								sprite2.attrs[j] = 0;
							}
							sprite2.imageIndex = 110 + sprite.imageIndex;
							sprite2.baseImageIndex = sprite2.imageIndex;
							// With only one hero, the copy takes position slot 1 whatever its free
							// index.
							sprite2.homeX = GameListener.heroX[heroCount > 1 ? freeIndex : 1];
							sprite2.homeY = GameListener.heroY[heroCount > 1 ? freeIndex : 1];
							sprite2.copyFrom(sprite);
							for (int j = 0; j < 40; j++) {
								sprite2.statusValues[j] = 0;
							}
							// A hero with no heroValues[3] left gets bit 0 of heroValues[18],
							// which step 7 shows as animation 8.
							if (sprite2.heroValues[3] <= 0) {
								sprite2.heroValues[18] |= 1;
							} else {
								sprite2.heroValues[18] = 0;
							}
							sprite2.heroValues[22] = i;
							sprite2.skills.next = sprite.skills.next;
							sprite2.attrs[1] = 1;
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
						if (sprite.attrs[13] == 1) {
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
							sprite.setAnim(8);
						} else if (sprite.heroValues[3] < sprite.heroValues[4] / 3) {
							sprite.setAnim(9);
						} else {
							sprite.setAnim(0);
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
						sprite.attrs[j] = 0;
					}
					if (enemyId >= 0) {
						sprite.baseImageIndex = 87 + dbRecords[enemyId][0];
						sprite.imageIndex = sprite.baseImageIndex;
						sprite.setImage(imageCache[87 + dbRecords[enemyId][0]]);
						sprite.setAnim(0);
						sprite.attrs[1] = 1;
						sprite.homeX = GameListener.enemyX[i];
						sprite.homeY = GameListener.enemyY[i];
						sprite.setPosition(sprite.homeX, sprite.homeY);
						sprite.visible = true;
						sprite.heroValues = new int[25];
						sprite.heroValues[3] = dbRecords[enemyId][5];
						sprite.heroValues[4] = dbRecords[enemyId][5];
						sprite.heroValues[5] = dbRecords[enemyId][6];
						sprite.heroValues[6] = dbRecords[enemyId][6];
						sprite.heroValues[7] = dbRecords[enemyId][7];
						sprite.heroValues[8] = dbRecords[enemyId][8];
						sprite.heroValues[9] = dbRecords[enemyId][9];
						sprite.heroValues[10] = dbRecords[enemyId][10];
						sprite.heroValues[11] = dbRecords[enemyId][11];
						sprite.heroValues[12] = dbRecords[enemyId][12];
						sprite.heroValues[21] = dbRecords[enemyId][27];
						for (int j = 14; j <= 16; j++) {
							sprite.heroValues[j] = -1;
						}
						// Skill ids sit at fields 13, 15 and 17 with weights right after them; -1
						// means no skill.
						sprite.skills.next = null;
						for (int j = 0; j <= 2; j++) {
							if (dbRecords[enemyId][13 + j * 2] > -1) {
								sprite.addSkill(dbRecords[enemyId][13 + j * 2], 1);
							}
						}
						sprite.heroValues[17] = 1;
						sprite.heroValues[18] = 0;
						sprite.heroValues[22] = enemyId;
						// Stored negated, as the heroes' -65 is.
						sprite.heroValues[23] = -dbRecords[enemyId][25];
						sprite.heroValues[24] = 0;
						unitTotal++;
					}
				}
				break;
			case 9:
				for (int i = 0; i < 6; i++) {
					unitEffects[i].enabled = true;
					unitEffects[i].visible = false;
					unitEffects[i].setPosition(actors[i].homeX, actors[i].homeY);
				}
				groupEffect.enabled = true;
				groupEffect.visible = false;
				groupEffect.setPosition(120, 160);
				break;
			case 10:
				activeSpriteCount = 0;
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
					battleBackgroundSprite = new Sprite(119 + battleLevel, 119 + battleLevel, 0, battleBackground, true);
				}
				break;
			case 12:
				currentAction = -1;
				// The unit first in the turn order acts first.
				currentUnitIndex = turnOrder[0];
				activeSprite = actors[currentUnitIndex];
				turnCounter = -1;
				changeMode(12);
				setMode((byte) 3);
				// Music resumes only when a save is pending; otherwise it stays stopped.
				if (soundEnabled) {
					playMusic(musicTracks[1]);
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
	private static boolean runActionCommands() {
		int i = 1;
		boolean bl = false;
		while (i != 0) {
			// Only consecutive commands bound to the current action run, and never past
			// boundCmdCount entries.
			if (cmdCounter >= boundCmdCount || boundCmdActions[cmdCounter] != currentAction) {
				i = 0;
			} else {
				int n = cmdCounter * 7;
				// Each command owns 7 ints in flagTable starting at cmdCounter * 7.
				switch (boundCmdOpcodes[cmdCounter]) {
					case 41:
						{
							int n2 = -1;
							// Flag 0 matches battleMode 0 and flag 1 matches 2; any other flag
							// leaves n2 at -1, which never matches.
							switch (boundCmdArgs[n + 5]) {
								case 0:
									n2 = 0;
									break;
								case 1:
									n2 = 2;
							}
							if (battleMode == n2) {
								Scene scene = Scene.obtain();
								if (null == currentScene) {
									scene.setType(11, 0);
									currentScene = scene;
								} else {
									scene.setType(11, 0);
									currentScene.last().append(scene);
								}
								scene.position = cmdCounter;
								Scene.nextBattleMode = battleMode;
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
						commandReadIndex = 0;
						commandCount = 0;
						queueCommand(4, 0);
						switch (boundCmdArgs[n + 1]) {
							case 0:
								queueCommand(1, 0);
								queueCommand(2, boundCmdArgs[n + 3]);
								break;
							case 1:
								queueCommand(1, 1);
								queueCommand(2, 0);
								queueCommand(1, boundCmdArgs[n + 3]);
								queueCommand(2, 0);
								queueCommand(1, boundCmdArgs[n + 2]);
								queueCommand(2, 0);
								if (boundCmdArgs[n + 5] >= 0) {
									lastKey = boundCmdArgs[n + 5];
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
						Sprite sprite = getSprite(boundCmdArgs[n + 1]);
						sprite.setAnim(boundCmdArgs[n + 2]);
						sprite.setPosition(boundCmdArgs[n + 3], boundCmdArgs[n + 4]);
						effects[effectCount] = sprite;
						++effectCount;
						++cmdCounter;
						break;
					case 44:
						menuParams[0] = boundCmdArgs[n + 1];
						menuParams[1] = boundCmdArgs[n + 3];
						menuParams[2] = boundCmdArgs[n + 2];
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

	private static void advanceStage() {
		for (int i = 0; i < 4; i++) {
			menuParams[i] = -1;
		}
		overlayFlags = 31;
		lastKey = -1;
		for (int i = 0; i < 4; i++) {
			menuParams[i] = -1;
		}
		actorRowX = 40;
		currentScene = Scene.obtain();
		currentScene.setType(12, 0);
		Scene.nextBattleMode = 1;
		activeSprite.reset();
		choosePhase();
		battlePanel.maxIndex = 6;
		if (activeSprite.action == 6) {
			if (activeSprite.heroValues[3] < activeSprite.heroValues[4] / 3) {
				activeSprite.setAnim(9);
			} else {
				activeSprite.setAnim(0);
			}
		}
		changeMode(11);
	}

	private static void startTurnStartScene() {
		currentScene = Scene.obtain();
		currentScene.setType(9, 0);
		currentScene.setOrigin(currentUnitIndex, 0, sceneParam, currentUnitIndex, 1);
	}

	private static void resolveTurn() {
		if (currentScene == null) {
			startTurnStartScene();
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

	private static void beginRound() {
		overlayFlags = 31;
		if (menuState == 1) {
			selectEnemyAction();
		}
		changeMode(2);
		currentScene.release();
		currentScene = null;
	}

	private static void resetActorPositions() {
		for (int i = 0; i < unitTotal; i++) {
			actors[i].setPosition(actors[i].homeX, actors[i].homeY);
		}
	}

	// Picks a random skill or plain attack for the active enemy and queues it.
	private static void selectEnemyAction() {
		int target = 0;
		int skillSlot = -1;
		int ownAliveCount = 0;
		int roll = randomRange(0, 100);
		int skillCount = activeSprite.skillCount();
		int useSkill = 0;
		// A positive statusValues[30] skips the skill roll and forces a plain attack.
		if (activeSprite.statusValues[30] > 0) {
			useSkill = 0;
			ownAliveCount = countAliveUnits(activeSprite.heroValues[17]);
		} else {
			// Weighted roll: each skill's weight is subtracted until the roll drops below zero.
			// With weights 30 and 50 and a roll of 40, skill 1 is picked.
			for (int slot = 0; slot < skillCount; slot++) {
				int weight = dbRecords[activeSprite.heroValues[22]][14 + 2 * slot];
				if ((roll -= weight) < 0) {
					int skillId = dbRecords[activeSprite.heroValues[22]][13 + 2 * slot];
					if (activeSprite.heroValues[5] >= cityTable[skillId][3]) {
						useSkill = 1;
						skillSlot = slot;
						break;
					}
					// When the picked skill costs more than heroValues[5] holds, its weight is
					// given back and later skills get the same roll, so a later skill can still
					// fire; with none left the unit attacks plainly.
					roll += weight;
				}
			}
		}
		int targetSide;
		// The target side is normally the other value of heroValues[17]; with statusValues[30]
		// positive and more than one living unit on its own side, the unit's own side is used
		// instead.
		if (activeSprite.heroValues[17] == 0) {
			if (activeSprite.statusValues[30] <= 0 || ownAliveCount <= 1) {
				targetSide = 1;
			} else {
				targetSide = 0;
			}
		} else if (activeSprite.statusValues[30] > 0 && ownAliveCount > 1) {
			targetSide = 1;
		} else {
			targetSide = 0;
		}
		target = randomRange(0, countAliveUnits(targetSide));
		commandReadIndex = 0;
		commandCount = 0;
		// The queue is 4, then 1/2 pairs: a plain attack picks entry 0 and then a target, while a
		// skill picks entry 1, then the skill slot, then the target.
		switch (useSkill) {
			case 0:
				queueCommand(4, 0);
				queueCommand(1, 0);
				queueCommand(2, 0);
				queueCommand(1, target);
				queueCommand(2, 0);
				break;
			case 1:
				queueCommand(4, 0);
				queueCommand(1, 1);
				queueCommand(2, 0);
				queueCommand(1, skillSlot);
				queueCommand(2, 0);
				queueCommand(1, target);
				queueCommand(2, 0);
		}
		cursorPositions[16] = 0;
	}

	private static void finishRound() {
		overlayFlags = 31;
		if (null != battlePanel && battleMode == 2) {
			battlePanel.update();
		}
		cursorSprite.start();
	}

	static void updateCommandRing(SceneNode node) {
		boolean flag = true;
		switch (menuState) {
			case 0:
				if (node.slot == 1) {
					node.slot = 0;
					node.children[1].show();
					return;
				}
				handleNavigation(node.screenId, node.maxIndex, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(258), wasJustPressed(16388), wasJustPressed(264224), true);
				if (wasJustPressed(64)) {
					actionMode = 6;
				}
				node.visible = true;
				break;
			case 1:
			case 2:
				renderFlags = 7;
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
					// 40 with bit 1 or bit 2 added goes into the unit mask when statusValues[30]
					// is set; otherwise the mask uses 34.
					if (activeSprite.statusValues[30] > 0) {
						actionFlags = 40;
						int n2;
						if (countAliveUnits(activeSprite.heroValues[17]) > 1) {
							n2 = 1;
						} else {
							n2 = 2;
						}
						actionFlags |= n2;
					} else {
						actionFlags = 34;
					}
					if (activeSprite.heroValues[17] == 0) {
						overlayFlags |= 1024;
					}
					targetMask = buildUnitMask(actionFlags);
					activeIndex = findNextActiveUnit(currentUnitIndex, 1, true);
					targetLimit = 1;
					activeSprite.heroValues[24] = 0;
					changeMode(3);
					break;
				case 1:
					actionType = 1;
					int count;
					if ((count = activeSprite.skillCount()) > 0) {
						dialogPanel.configure(32, 10, 60, 130, 142, true);
						dialogPanel.show();
						dialogPanel.visible = flag;
					} else {
						noticeTextId = 1974;
						dialogPanel.configure(8, 40, 130, 160, 60, false);
						dialogPanel.show();
					}
					activeSprite.heroValues[24] = 1;
					break;
				case 2:
					activeSprite.heroValues[24] = 3;
					activeSprite.setAnim(6);
					changeMode(6);
					break;
				case 3:
					if (actionArgs[0] > 0) {
						int randomValue = randomRange(0, 100);
						// Rolls of 75 and up choose action type 4, lower rolls type 5; without
						// actionArgs[0] the type is always 6.
						if (randomValue >= 75) {
							actionType = 4;
							messageId = 1980;
						} else {
							actionType = 5;
							messageId = 1981;
						}
						cursorPositions[node.screenId] = 0;
					} else {
						actionType = 6;
						messageId = 1982;
					}
					activeSprite.heroValues[24] = actionType;
					noticeTicks = 20;
					openDialog(1, 3);
					changeMode(5);
					break;
				case 4:
					actionType = 2;
					int count2;
					// The list size less one must be positive, so a list holding a single entry
					// shows the empty message instead.
					if ((count2 = listHeads[9].size() - 1) > 0) {
						dialogPanel.configure(33, 10, 60, 130, 142, true);
						dialogPanel.show();
						dialogPanel.visible = flag;
					} else {
						noticeTextId = 1975;
						dialogPanel.configure(8, 40, 130, 160, 60, false);
						dialogPanel.show();
					}
					activeSprite.heroValues[24] = 2;
					break;
				case 5:
					releaseEffectList();
					Effect newProjectile;
					(newProjectile = Effect.obtain()).itemId = scriptVars[3] > 0 ? 7 : 13;
					newProjectile.count = 1;
					cellListHead.insertAfter(newProjectile);
					dialog = SceneNode.obtain();
					dialog.configure(DIALOG_TEXT_INFO, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
					dialog.ownsDialog = true;
					dialog.model = newProjectile;
					dialog.show();
					changeMode(15);
					break;
				case 6:
					Effect node2 = listHeads[7];
					for (int i = 0; i < flagTable2.length; i++) {
						// The same field 4 filter of 0 or 1 as setup step 4 selects the records
						// listed here.
						if (flagTable2[i][4] == 1 || flagTable2[i][4] == 0) {
							Effect newNode = Effect.obtain();
							newNode.itemId = i;
							newNode.type = 7;
							node2.insertAfter(newNode);
							node2 = node2.next;
						}
					}
					dialogPanel.configure(43, 32, 56, 176, 208, true);
					dialogPanel.children[0].children[0].params[0] = 1;
					dialogPanel.children[1].children[0].params[0] = 1;
					dialogPanel.show();
					break;
			}
		}
	}

	private static void openResultScene() {
		currentScene = Scene.obtain();
		currentScene.setType(11, 0);
		currentScene.position = menuParams[3];
		actionArgs[3] = 0;
		Scene.nextBattleMode = 2;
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
		} while ((targetMask & 1 << current) == 0);
		return current;
	}

	private static int countPartyMembers() {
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




	static int 			effectWait = 0;

	/** ゲーム内の時間 */
    static long frameTick = 0L;

	static int 			selectionIndex = 0;

	/** 種別・インデックスと値の組を並べたイベント列 */
    static int[] eventQueue = new int[128];

	/** 回転順序 */
	static int[] 		turnOrder = new int[6];

	/** 戦闘結果 */
    static int battleOutcome = 0;

	static int 			turnCounter = 0;

	/** アクションキューを定義 (1件につき4要素) */
	static int[] 		actionQueue = new int[1024];
	/** Index of the next actionQueue entry to show */
	static int 			actionQueueIndex = 0;
    static int actionTarget = 0;
	/** 1件につき6要素 (x, y, 値, 画像, 種別, 経過フレーム) */
	static int[] 		effectBuffer = new int[192];

	static int targetLimit = 0;
    static int[] partyHeroIds = new int[3];

	/**
	 * Target selection input (SceneNode kind 40).
	 */
  static void handleTargetInput(final SceneNode window)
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
        if (SceneNode.confirmRequested)
        {
          // Moves the selection by the step stored for this window's screen id, then confirms.
          activeIndex = findNextActiveUnit(activeIndex, cursorPositions[window.screenId], true);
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
        openResultScene();
        return;
      }

      switch (actionType)
      {
        case  0:
          overlayFlags &= ~0x400;
          overlayFlags |= 0x800;

          if(activeSprite.heroValues[17]==0)
            actionScriptId = cellData[activeSprite.heroValues[22]][0][12];
          else
            actionScriptId = dbRecords[activeSprite.heroValues[22]][26];

          confirmed=true;
          break;

        case  1:
          {
            if(cityTable[actionTarget][3]>=0)
            {
              overlayFlags &= ~0x400;
              overlayFlags |= 0x100;
              // A non-negative cost is paid from heroValues[5] and shows the 0x100 banner. A negative
              // cost is paid from gold by its absolute value, so -30 takes 30 gold.
              activeSprite.heroValues[5] -= cityTable[actionTarget][3];
            }
            else
              gold -= Math.abs(cityTable[actionTarget][3]);

            actionScriptId = cityTable[actionTarget][17];
            confirmed = true;
          }
          break;

        case  2:
          {
            // Targets up to targetLimit units starting at the selection, or 3 when targetLimit is 0
            // or less, but never more than the living units on that side.
            int maxTargets = targetLimit > 0 ? targetLimit : 3;
            int idx = activeIndex;
            int count = Math.min(maxTargets, countAliveUnits(activeSprite.heroValues[17]));
            int hits = 0;
            for (int i = 0; i < count; i++)
            {
              final Sprite target = actors[idx];
              updateEffectFlags(actionTarget, target);
              if (countActiveEffects() > 0)
                hits++;
              clearEffects();
              idx = findNextActiveUnit(idx, 1, true);
            }
            // The item is used and the action is confirmed only if at least one target was hit.
            // Otherwise the game returns to mode 2 and shows the message panel.
            if (hits > 0)
            {
              adjustItem(actionTarget, 7, -1);
              actionScriptId = flagTable2[actionTarget][12];
              confirmed   = true;
              break;
            }
            changeMode(2);
            dialogPanel.configure(8,40,130,160,60,true);
            dialogPanel.show();
            noticeTextId = 1918;
          }
          break;

        default:
          break;
      }

      if (confirmed)
      {
        cursorPositions[16] = 0;
        currentScene = Scene.obtain();
        currentScene.setType(0,0);
        currentScene.setOrigin(currentUnitIndex,actionType,actionTarget,activeIndex,targetLimit);
        // The scene runs the action script chosen above.
        currentScene.scriptId = actionScriptId;
        changeMode(7);
      }
    }
  }

  private static void clearPendingDamage()
  {
    // Clears heroValues[19] on every battle unit.
    for(int i=0;i<unitTotal;i++)
      actors[i].heroValues[19] = 0;
  }

  private static void resolveTurnEvents()
  {
    switch (battleOutcome)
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
                if ((hero = heroes[i]).heroValues[13] < cellData[i].length - 1)
                {
                  int rate;
                  if ((hero.heroValues[18] & 1) == 0)
                  {
                    if ((hero.attrs[13] == 1) && hero.heroValues[13] < scriptVars[2])
                      rate = 100;
                    else if ((hero.attrs[12] == 1) && hero.heroValues[13] < scriptVars[2])
                      rate = 100;
                    else
                      rate = 0;
                  }
                  else
                    rate = 0;
                  // Scales the rate down by 10 percent for each level the unit's heroValues[13] is
                  // above the enemy's column 1 value, clamped to 0..10 levels. For example, level
                  // 7 against 5 gives 100 * 8 / 10 = 80, and an enemy reward of 50 then adds 50 *
                  // 80 / 100 = 40. A gap of 10 or more gives 0, and units at or below that value
                  // keep the full rate.
                  rate = rate * (10 - Math.min(10, Math.max(0, hero.heroValues[13] - dbRecords[cid][1]))) / 10;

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
            // An item of kind 6 already held at or above its animTable cap is skipped entirely,
            // with no message queued.
            if ((type == 6) && ((item = listHeads[2].find(tid)) != null) && (item.count >= animTable[tid][0]))
              captured = true;

            if (!captured)
            {
              // Kind 1 entries whose flagTable2 column 4 is 1 are stored as kind 7.
              // runBattleTeardownStep step 3 folds kind 7 back to 1.
              if ((type == 1) && (flagTable2[tid][4] == 1))
                type = 7;

              // Otherwise the gained amount is clamped to that cap before it is shown and added.
              if ((type == 6) && (eventQueue[(e << 1) + 1] >= animTable[tid][0]))
                eventQueue[(e << 1) + 1] = animTable[tid][0];

              queueAction(4, eventQueue[(e << 1) + 1], eventQueue[e << 1], 0);
              adjustItem(tid, type, eventQueue[(e << 1) + 1]);
            }
          }

          //add the money
          queueAction(5, goldBase, 0, 0);
          // The message shows goldBase, but the amount added is multiplied by scriptVars[1]. For
          // example, 40 gold with a multiplier of 2 adds 80.
          int total_gold = goldBase * scriptVars[1];
          gold += total_gold;

          for (int i = 0; i < 4; i++)
          {
            if (levelReward[i] > 0)
            {
              // The multiplier is applied after the per-enemy rewards have been summed.
              levelReward[i] *= scriptVars[0];
              boolean bonus;
              if (heroes[i].attrs[13] == 1)
                bonus = true;
              else
                bonus = false;

              if (bonus)
              {
                // Only party members get a message: type 0 while the next level is still below
                // scriptVars[2], type 10 otherwise. addExperience runs for every unit with a
                // reward.
                if ((heroes[i].heroValues[13] + 1) < scriptVars[2])
                  queueAction(0,i,levelReward[i],0);
                else if ((heroes[i].heroValues[13] + 1) >= scriptVars[2])
                  queueAction(10,i,levelReward[i],0);
              }

              addExperience(i, levelReward[i], bonus);
            }
          }
          queueAction(9, score,0,0);

          GameCanvas.score += score;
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
    // Steps through turnOrder cyclically, skipping units with bit 0 of heroValues[18] set. At least one
    // unit must have that bit clear, or the loop does not end. heroValues[24] is reset on every unit
    // visited, skipped ones included.
    do
    {
      turnCounter++;
      // turnOrder holds six entries, so unitTotal must be between 1 and 6.
      currentUnitIndex = turnOrder[turnCounter % unitTotal];
      activeSprite = actors[currentUnitIndex];
      activeSprite.heroValues[24] = 0;
    } while ((activeSprite.heroValues[18] & 1) != 0);

    battleMode = 0;
  }

  private static void choosePhase()
  {
    // A positive statusValues[30] always gives menu state 1. Otherwise a positive statusValues[29]
    // gives state 3, units with heroValues[17] of 0 get state 0, and the rest get state 1.
    if(activeSprite.statusValues[30] <= 0)
    {
      if (activeSprite.statusValues[29] > 0)
      {
        menuState = 3;
        return;
      }

      if (activeSprite.heroValues[17] == 0)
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
    changeMode(previousBattleMode);
  }

  private static void runActionQueue()
  {
    // Shows one entry per call, and moves to phase 6 once every entry has been shown.
    if(actionQueueIndex >= actionQueueSize)
    {
      setMode((byte) 6);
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
        dialog.configure(11, 32, 95, 176, 130 + GameListener.MB_BOX_EXTRA_HEIGHT, true);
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
        dialog.configure(53, 32, GameListener.SCORE_BOX_Y, 176, GameListener.SCORE_BOX_HEIGHT, true);
        dialog.textId = 1977;
        dialog.maxIndex = actionQueue[offset+1];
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
      dialog.ownsDialog = true;
      dialog.visible = true;
    }

    // The index also advances for types with no case above, so those entries are passed over.
    actionQueueIndex++;
  }

	private static void handleConfirm()
	{
		// On confirmation, actionType picks the next mode. Type 4 first resolves with battleOutcome
		// 2, which queues action type 6.
		if(wasJustPressed(264224))
		{
			switch(actionType)
			{
				case 4:
					battleOutcome = 2;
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

  private static void runBattleTeardownStep()
  {
    // Performs one step per call and always advances stateStep, spreading release and reload work
    // across frames. Steps 0, 2 and 5 end with System.gc().
    switch (stateStep)
    {
      case 0:
        if (soundEnabled)
          stopMusic();

        if (battleBackground != null)
        {
          battleBackground = null;

          battleBackgroundSprite.release();
          battleBackgroundSprite = null;
        }

        System.gc();
        break;

      case 1:
        for (int i = 0; i < unitTotal; i++)
        {
          final Sprite hero = actors[i];
          if (hero != null)
          {
            hero.image = null;
            imageCache[hero.imageIndex] = null;

            //clear the status
            for (int j = 0; j < 40; j++)
              hero.statusValues[j] = 0;
          }
        }
        break;

      case 2:
        for (int i = 0; i < unitTotal; i++)
        {
          final Sprite hero = actors[i];

          if (hero.heroValues != null)
          {
            // Units with heroValues[17] of 0 keep their values and only detach their effect list. All
            // others lose attrs and have every effect recycled.
            if (hero.heroValues[17] == 0)
              hero.skills.next = null;
            else
            {
              hero.heroValues = null;

              Effect next;
              for (Effect n = hero.skills.next; null != n; n = next)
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
          // Moves every pending entry of listHeads[9] into the inventory, then empties the list.
          Effect n = listHeads[9].next;
          while (null != n)
          {
            int id = n.itemId;
            int rate = n.count;
            byte type;
            if ((type = n.type) == 7)
              type = 1;
            adjustItem(id,type,rate);

            Effect old = n;
            n = n.next;
            old.unlink();
            old.recycle();
          }
          listHeads[9].next = null;
          break;
        }

      case 4:
        for (int i = 0; i < 4; i++)
        {
          // Party members left at 0 or less in heroValues[3] are restored to 1.
          if (heroes[i].attrs[13] == 1 && heroes[i].heroValues[3] <= 0)
            heroes[i].heroValues[3] = 1;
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

        redrawBackground = true;
        break;

      case 8:
        if (soundEnabled) playMusic(musicTracks[0]);
        switch (battleOutcome)
        {
          case 0:
            setMode((byte) 0);
            break;

          case 1:
            // When actionArgs[1] is 1, every party member is restored to at least 1 in heroValues[3]
            // and has heroValues[18] cleared before phase 0. Otherwise sub-phase 14 is entered.
            if (actionArgs[1] == 1)
            {
              scriptVars[21] = 1;

              for (int i = 0; i < 4; i++)
              {
                final Sprite hero = heroes[i];

                if (hero.attrs[13] == 1)
                {
                  hero.heroValues[3] = Math
                    .max(hero.heroValues[3], 1);
                  hero.heroValues[18] = 0;
                }
              }

              setMode((byte) 0);
              break;
            }
            setStateCode((byte) 14);
            break;

          case 2:
            setMode((byte) 0);
            break;

          default:
            break;
        }

        effectWait = 0;
        boundCmdCount = 0;
        break;

      default:
        break;
    }
    stateStep++;
  }

  private static void drawBattleUnits(final Graphics g, final int left, final int up)
  {
    Sprite si = null;
    if ((renderFlags&1) != 0)
      battleBackgroundSprite.paint(g,left,up);
    else if (blackoutFrames > 0)
      fillClippedRect(g,0,0,0,240,250);

    sortSprites(0,activeSpriteCount-1);

    for (int i = 0; i < activeSpriteCount; i++)
    {
      si = activeSprites[i];
      if (si.attrs[1] == 1)
      {
        if ((renderFlags&2)!=0)
          si.paint(g,left,up);

        if ((renderFlags&4)!=0)
        {
          final int x = si.posX - left;
          final int y = si.posY + si.heroValues[23] - up;

          // alive
          if ((si.heroValues[18] & 1) == 0 && si.heroValues[17] == 1)
          {
            drawClippedRect(g,0x58181A, x - 19 - 1, y - 1, 39, 3);
            fillClippedRect(g,0xFFFFFF, x - 19, y, 38, 2);
            // The bar width is proportional to heroValues[3] over heroValues[4], so 30 of 60 fills 19 of 38
            // pixels. The dark outline is drawn one pixel around the fill.
            fillClippedRect(g,0xFF0000, x - 19, y, 38 * si.heroValues[3] / si.heroValues[4], 2);
          }
          paintStatusIcons(g,si);
        }
      }
    }
  }

  private static void paintStatusIcons(final Graphics g, final Sprite si)
  {
    for (int i = 0; i < 5; i++) // draw unit states
    {
      // Status slots 21 to 25 draw icon frames 101 to 105, 8 pixels apart, starting 16 pixels left
      // of the unit.
      if (si.statusValues[21 + i] > 0)
        iconSprite.drawFrame(g,101+i,si.posX+i*8-16, si.posY+si.heroValues[23]-10,0);
    }
  }

  private static void paintEffects(final Graphics g)
  {
    // Each entry is six ints, so effectBuffer holds at most 32 entries.
    for(int i = 0; i<effectRecordCount; i++)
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
            iconSprite.drawFrame(g,effectBuffer[count+3],effectBuffer[count+0],effectBuffer[count+1],0);
            break;
          default:
            break;
        }
        effectBuffer[count+5]++;
        effectBuffer[count+1]-=8;
      }
    }
  }

  private static void paintUnitEffects(final Graphics g)
  {
    for (int i = 0; i < unitEffects.length; i++)
    {
      if (!unitEffects[i].animationEnded)
      {
        unitEffects[i].paint(g,0,0);
      }
    }
  }

  private static void paintActiveUnitEffect(final Graphics g)
  {
    if (!unitEffects[currentUnitIndex].animationEnded)
    {
      unitEffects[currentUnitIndex].paint(g,0,0);
    }
  }

  private static void paintScene(final Graphics g)
  {
    final Sprite activeSprite = GameCanvas.activeSprite;

    drawBattleUnits(g, wobbleX, wobbleY);

    drawEffectSprites(g, wobbleX, wobbleY);

    //show the message box
    if (dialog != null)
      dialog.paint(g);

    // Phase-specific layers are drawn after the units and the dialog. paintOverlays runs last so
    // the overlays stay on top.
    switch (battleMode)
    {
      case 1:
        paintEffects(g);
        break;

      case 2:
        if ((renderFlags&8)!=0)
          iconSprite.drawFrame(g, activeSprite.homeX - 5, activeSprite.homeY + activeSprite.heroValues[23] - 15 + (int) GameCanvas.frameTick % 2, 72);
        break;

      case 3:
        paintRangeMarkers(activeSprite, g);
        break;

      case 5:
        paintBattleNotice(g);
        break;

      case 6:
        paintUnitEffects(g);
        break;

      case 7:
        paintEffects(g);
        break;

      case 10:
        paintActiveUnitEffect(g);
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

    int cCount = targetLimit > 0 ? targetLimit : countAliveUnits(actors[idx].heroValues[17]);
    for (int i = 0; i < cCount; i++)
    {
      if (idx < 0)
        return;

      // mark every selected target
      if ((idx >= 0) && ((targetMask & (1 << idx)) != 0) && ((renderFlags&8)!=0))
      {
        final Sprite hero = actors[idx];
        iconSprite.drawFrame(g, hero.homeX - 5, hero.homeY + hero.heroValues[23] - 15 + (int) GameCanvas.frameTick % 2, 72);
      }

      idx = findNextActiveUnit(idx, 1, true);
    }
  }

  private static void paintBattleNotice(final Graphics g)
  {
    paintDialog(g, 1);
  }

  private static void paintOverlays(final Graphics g)
  {
    if ((overlayFlags & 1) != 0)
    {
      drawFramedBox(g,0xF5E0C1,0,250,240,70,7,8,9);
      iconSprite.paintAt(g,37,0,247);
      iconSprite.drawFrame(g,37,233,247,2);
    }

    if ((overlayFlags & 0x100) != 0)
      paintSkillBanner(g);

    if ((overlayFlags & 0x200) != 0)
      paintItemBanner(g);

    if ((overlayFlags & 0x800) != 0)
      paintAttackBanner(g);

    if ((overlayFlags & 0x400) != 0)
      drawUnitNames(g);

    //drawheroBanner
    if ((overlayFlags & 0x2) != 0)
    {
      int x = 45;
      for (int i = 0; i < heroCount; i++)
      {
        final int pid = partyHeroIds[i];
        final Sprite hero = heroes[pid];

        //draw icon
        iconSprite.drawFrame(g,x,320, 68+pid);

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
      iconSprite.drawFrame(g,15,12, 66);
      iconSprite.drawFrame(g,225,12, 67);

      int x = actorRowX;
      for (int i = 0; i < unitTotal; i++)
      {
        // Lists living units starting from the one whose turn it is, wrapping around turnOrder.
        // Dead units leave no gap.
        final Sprite si = actors[turnOrder[(turnCounter + i) % unitTotal]];

        if ((si.heroValues[18] & 1) == 0) // alive
        {
          iconSprite.drawFrame(g,x,32, si.heroValues[17] == 0 ? 77 : 78);
          si.drawFrame(g,x,32,0);
          x += 30;
        }
      }
    }

    //paint the menu state
    battlePanel.paint(g);

    if ((overlayFlags & 0x20) != 0)
      paintMessage(g);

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

  private static void paintAttackBanner(final Graphics g)
  {
    //draw small banner
    drawFramedBox(g,0xFEE9CA,0,220,240,25,-1,11,-1);
    drawLabel(g,1990,120,224,17,0,0);
  }

  private static void paintItemBanner(final Graphics g)
  {
    //draw small banner
    drawFramedBox(g,0xFEE9CA,0,220,240,25,-1,11,-1);
    drawLabel(g,actionTarget + 0,120,224,17,0,0);
  }

  private static void paintSkillBanner(final Graphics g)
  {
    //draw small banner
    drawFramedBox(g,0xFEE9CA,0,220,240,25,-1,11,-1);
    drawLabel(g,actionTarget + 1779,120,224,17,0,0);
  }
 	 static int[] effectValues = new int[40];

      private static void drawUnitNames(Graphics g){
          String s1 = "";
          /** 目标阵营团的成员人数        */
          int win = targetLimit > 0 ? targetLimit : countAliveUnits(actors[activeIndex].heroValues[17]);

          drawFramedBox(g, 16705994, 0, 220, 240, 25, -1, 11, -1);

          if (actors[activeIndex].heroValues[17] == 0) {

              //单目标
              if (win == 1) {
                  s1 = getString(2008 + actors[activeIndex].heroValues[22]);
              } else  //多目标
              {
                  for (int i = 0; i < 4; i++) {
                      if (heroes[i].attrs[13] == 1 && (heroes[i].heroValues[18] & 0x1) == 0) {
                          s1 = s1 + "  " + getString(2008 + i);
                      }
                  }
              }
          } else {
              if (actors[activeIndex].heroValues[17] == 1) {
                  if (win == 1) {
                      s1 = getString(1444 + enemyGroups[actionArgs[2]][0 + countPartyMembers()]);
                  } else {
                      // Enemy actors are read from actors[index + k], right after the units of the
                      // current unit's faction. k advances only for group slots that are filled,
                      // so it stays aligned with the spawned actors.
                      int index = countUnits(actors[currentUnitIndex].heroValues[17]);
                      int k = 0;
                      for (int j = 0; j < 3; j++) {
                          if (enemyGroups[actionArgs[2]][0 + j] == -1 ||
                              enemyGroups[actionArgs[2]][0 + j + getBonusFlag(j)] == -1) {
                              continue;
                          }
                          if (null != actors[index + k] && (actors[index + k].heroValues[18] & 0x1) == 0) {
                              s1 = s1 + "  " + getString(1444 + enemyGroups[actionArgs[2]][0 + j + getBonusFlag(j)]);
                          }
                          k++;
                      }
                  }
              }
          }

          drawOutlinedText(g, s1, 120, 224, 17, 0, 0);
      }

     static void drawCommandMenu(Graphics g, SceneNode node)
     {
     	 int index = cursorPositions[node.screenId];
     	 iconSprite.drawFrame(g, 120, 140, 52);

         for (int i = 0; i < 6; i++) {
             iconSprite.drawFrame(g, GameListener.menuX[i], GameListener.menuY[i], 53);
             iconSprite.drawFrame(g, GameListener.menuX[i], GameListener.menuY[i], (index == i ? 60 : 54) + i);
         }

        drawIconByType(g, 82, 184, 230, 2);
     }
     
    private static int getActionFlags(int menuType, int index) {
        int result = 0;

        switch (menuType) {
            case 0:
                result = 34;

                break;
            case 1:
                result = 0;

                switch (cityTable[index][0]) {
                    case 0:
                        result = 33;

                        break;

                    case 1:
                        result = 34;

                        break;

                    case 2:
                        result = 36;

                        break;

                    default:
                        break;
                }

                for (int magicSlot = 4; magicSlot <= 7; magicSlot += 2) {
                    if (cityTable[index][magicSlot] == 5) {
                        // This turns 33 into 17 and 34 into 18. Only columns 4 and 6 are checked
                        // here.
                        result = (result | 16) & ~32; //set bit 16, clear bit 32
                        return result;
                    }
                }

                return result;
            case 2:
                actionFlags = 0;

                switch (flagTable2[index][2]) {
                    case 0:
                        result = 33;

                        break;

                    case 1:
                        result = 34;

                        break;

                    default:
                        break;
                }

                // Only columns 5 and 7 are checked in this table.
                for (int magicSlot = 5; magicSlot <= 7; magicSlot += 2) {
                    if (flagTable2[index][magicSlot] == 5) {
                        result = (result | 16) & ~32; //set bit 16, clear bit 32
                        return result;
                    }
                }

                return result;
            default:
                break;
        }

        return result;
    }

	 private static int buildUnitMask(int actorIndex)
	 {
	 	 Sprite s;
	 	 int mask = 0;
	 	 // The flag bits are 0x20 (skip units with bit 0 of heroValues[18] set), 0x4 (current unit
	 	 // only), 0x8 (everyone but the current unit), 0x1 (same faction only) and 0x2 (other
	 	 // faction only). For example, 33 = 0x20 | 0x1.
	 	 int actorFaction = actors[currentUnitIndex].heroValues[17];

	 	 for (int i = 0; i < unitTotal; i++) {
	 	 	 s = actors[i];
	 	 	 // Each unit is first added and then removed by the first rule that excludes it.
	 	 	 // Because 1 << i wraps at 32, unitTotal must stay at or below 32.
	 	 	 mask |= 1 << i;

	 	 	 if ((actorIndex & 0x20) != 0 && (s.heroValues[18] & 0x1) != 0) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 } else if ((actorIndex & 0x4) != 0 && i != currentUnitIndex) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 } else if ((actorIndex & 0x8) != 0 && i == currentUnitIndex) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 } else if ((actorIndex & 0x1) != 0 && s.heroValues[17] != actorFaction) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 } else if ((actorIndex & 0x2) != 0 && s.heroValues[17] == actorFaction) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 }
	 	 }

	 	 return mask;
	 }

	 private static int countAliveUnits(int faction)
	 {
	 	 int am = 0;

	 	 for (int i = 0; i < unitTotal; i++) {
	 	 	 if (((actors[i].heroValues[18] & 1) == 0) && (actors[i].heroValues[17]
	 	 	 		 == faction)) {
	 	 	 	 am++;
	 	 	 }
	 	 }

	 	 return am;
	 }

	 private static int countUnits(int faction)
	 {
	 	 int am = 0;

	 	 for (int i = 0; i < unitTotal; i++) {
	 	 	 if (actors[i].heroValues[17] == faction) {
	 	 	 	 am++;
	 	 	 }
	 	 }

	 	 return am;
	 }

	 private static boolean allUnitsIdle()
	 {
	 	 boolean finished = true;

	 	 // Every unfinished sprite is ticked on each call. The result is true only when all
	 	 // enemies and the boss report animationEnded.
	 	 for (int i = 0; i < unitTotal; i++) {

	 	 	 if (unitEffects[i].animationEnded) {
	 	 	 	 continue;
	 	 	 }

	 	 	 unitEffects[i].update();
	 	 	 finished = false;
	 	 }

	 	 if (!groupEffect.animationEnded) {
	 	 	 groupEffect.update();
	 	 	 finished = false;
	 	 }

	 	 return finished;
	 }

	 private static void drawEffectSprites(Graphics g, int xAdjust, int yAdjust)
	 {
	 	 for (int i = 0; i < unitTotal; i++) {

	 	 	 if (unitEffects[i].animationEnded || unitEffects[i].attrs[1] != 1) {
	 	 	 	 continue;
	 	 	 }

	 	 	 unitEffects[i].paint(g, xAdjust, yAdjust);
	 	 }

	 	 if (!groupEffect.animationEnded && groupEffect.attrs[1] == 1) {
	 	 	 groupEffect.paint(g, xAdjust, yAdjust);
	 	 }
	 }

	 private static void clearEffects()
	 {
	 	 for (int i = 0; i < 40; i++) {
	 	 	 effectValues[i] = 0;
	 	 }
	 }

	 private static void applySkillEffects(int skillId, Sprite target)
	 {
	 	 int col;
	 	 int effectId;
	 	 int skillValue;
	 	 int chance;
	     int resistance = 0;         // resistance percent of the target
	     int chanceScale = 0;         // chance scale percent of the target

	 	 clearEffects();

	 	 // Each skill row holds three (effect id, value, chance) triples, at columns 4, 7 and 10.
	 	 for (col = 4; col <= 10; col += 3) {
	 	 	 effectId = cityTable[skillId][col];
	 	 	 skillValue = cityTable[skillId][col + 1];
	 	 	 chance = cityTable[skillId][col + 2];
	 	 	 resistance = 0;

	 	 	 int random = randomRange(0, 100);

	 	 	 // Only faction 1 targets look up a resistance record. dbRecords holds triples at 28,
	 	 	 // 31 and 34, and the first one whose id matches wins.
	 	 	 if (target.heroValues[17] == 1) {
	 	 	 	 for (int key = 28; key <= 34; key += 3) {
	 	 	 	 	 if (dbRecords[target.heroValues[22]][key] != effectId) {
	 	 	 	 	 	 continue;
	 	 	 	 	 }

	 	 	 	 	 resistance = dbRecords[target.heroValues[22]][key + 1];
	 	 	 	 	 chanceScale = dbRecords[target.heroValues[22]][key + 2];

	 	 	 	 	 // A resistance of 1..99 scales both numbers. For example, value 40 with resistance
	 	 	 	 	 // 25 becomes 30, and chance 80 with chanceScale 50 becomes 40. A resistance of 100
	 	 	 	 	 // blocks the effect at the check below.
	 	 	 	 	 if (resistance > 0 && resistance < 100) {
	 	 	 	 	 	 skillValue = (skillValue * (100 - resistance)) / 100;
	 	 	 	 	 	 chance = (chance * chanceScale) / 100;
	 	 	 	 	 }
	 	 	 	 	 break;
	 	 	 	 }
	 	 	 }

	 	 	 // effectId indexes effectValues, so it must be below 40. An id of 0 marks an empty
	 	 	 // triple.
	 	 	 if (effectId != 0 && random <= chance && resistance != 100) {
	 	 	 	 effectValues[effectId] = skillValue;
	 	 	 }
	 	 }

	 	 // Effect 5 survives only when bit 0 of heroValues[18] is set. Effects 1/2 and 3/4 are
	 	 // dropped when heroValues[3] or heroValues[5] already equals its paired value.
	 	 if (effectValues[5] > 0 && ((target.heroValues[18] & 1) == 0)) {
	 	 	 effectValues[5] = 0;
	 	 }

	 	 if ((effectValues[1] > 0 || effectValues[2] > 0) && (
	 	 			 target.heroValues[3] == target.heroValues[4])) {
	 	 	 effectValues[1] = 0;
	 	 	 effectValues[2] = 0;
	 	 }

	 	 if ((effectValues[3] > 0 || effectValues[4] > 0) && (
	 	 			 target.heroValues[5] == target.heroValues[6])) {
	 	 	 effectValues[3] = 0;
	 	 	 effectValues[4] = 0;
	 	 }
	 }

	 private static void computeAttackDamage(int attacker, int defender, int type, int skillId)
	 {
	 	 Sprite pCaster;
	 	 Sprite pTarget;
	 	 int skillPower = 0;
	 	 int damage = 0;

	 	 pCaster = actors[attacker];
	 	 pTarget = actors[defender];

	 	 // A non-negative lastKey replaces the whole computation with that fixed value, whatever
	 	 // the attack type.
	 	 if (lastKey >= 0) {
	 	 	 effectValues[6] = lastKey;
	 	 	 return;
	 	 }

	 	 switch (type) {
	 	 	 case 0:
	 	 	 	 skillPower = dbRecords[pTarget.heroValues[22]][36];

	 	 	 	 if (pCaster.heroValues[17] == 1) {
	 	 	 	 	 // Worked example: heroValues[7] 30 plus statusValues[15] 10 against a
	 	 	 	 	 // defender sum of 50 gives 40 * 200 / 250 = 32.
	 	 	 	 	 damage = (pCaster.heroValues[7] + pCaster.statusValues[15]) * 200;
	 	 	 	 	 damage /= (200 + pTarget.heroValues[9] + pTarget.statusValues[10]);
	 	 	 	 }

	 	 	 	 if (pCaster.heroValues[17] == 0) {
	 	 	 	 	 // skillPower lowers the numerator by 2 per point. With skillPower 25 the
	 	 	 	 	 // factor is 150, so the example above gives 40 * 150 / 250 = 24.
	 	 	 	 	 damage = (pCaster.heroValues[7] + pCaster.statusValues[15]) * (
	 	 	 	 	 				 200 - (skillPower * 2));
	 	 	 	 	 damage /= (200 + pTarget.heroValues[9] + pTarget.statusValues[10]);
	 	 	 	 }

	 	 	 	 effectValues[6] = damage;

	 	 	 	 return;
	 	 	 case 1:

	 	 	 	 applySkillEffects(skillId, pTarget);

	 	 	 	 if (effectValues[6] > 0) {
	 	 	 	 	 // effectValues[6] here is the value applySkillEffects wrote for effect 6. If
	 	 	 	 	 // it is not positive, it is left as written and no damage formula runs.
	 	 	 	 	 damage = pCaster.heroValues[8] + effectValues[6] + pCaster.statusValues[17];
	 	 	 	 	 damage =  (damage * 200) / (200 + pTarget.heroValues[9] + pTarget.statusValues[10]);

	 	 	 	 	 effectValues[6] = damage;
	 	 	 	 	 return;
	 	 	 	 }

	 	 	 	 break;
	 	 	 case 2:
	 	 	 	 clearEffects();
	 	 	 	 updateEffectFlags(skillId, pTarget);
	 	 	 	 break;
	 	 	 default:
	 	 	 	 break;
	 	 }
	 }

	 private static void applyAttackResult(int attacker, int target, int attackType)
	 {
	 	 Sprite pCaster = actors[attacker];
	 	 Sprite pTarget = actors[target];
	 	 int roll = randomRange(80, 120);
	 	 int evadeRoll = (lastKey >= 0) ? 100 : randomRange(0, 100);
	 	 int critRoll = (lastKey >= 0) ? 0 : randomRange(0, 100);

	 	 // A negative stored amount returns at once, so heroValues[20] keeps its earlier value.
	 	 if (pTarget.heroValues[19] < 0) {
	 	 	 return;
	 	 }

	 	 switch (attackType) {
	 	 	 case 0:
	 	 	 	 pTarget.heroValues[20] = 0;
	 	 	 	 break;
	 	 	 case 1:
	 	 	 	 pTarget.heroValues[20] = 4;
	 	 	 	 evadeRoll = 100;

	 	 	 	 if (effectValues[6] <= 0) {
	 	 	 	 	 critRoll = 100;
	 	 	 	 }
	 	 	 	 break;
	 	 	 case 2:
	 	 	 	 pTarget.heroValues[20] = 3;
	 	 	 	 evadeRoll = 100;
	 	 	 	 critRoll = 100;
	 	 	 	 break;
	 	 	 default:
	 	 	 	 break;
	 	 }

	 	 // The threshold is capped at 99 and is 0 whenever statusValues[29] > 0. Attack types 1
	 	 // and 2 and a set lastKey force evadeRoll to 100, so for them this branch never runs. When it
	 	 // does run, the stored amount becomes 0 and heroValues[3] is left alone.
	 	 if (evadeRoll < Math.min(99, pTarget.statusValues[29] > 0 ? 0 : (pTarget.heroValues[11] + pTarget.statusValues[16]))) {
	 	 	 pTarget.heroValues[19] = 0;
	 	 	 pTarget.heroValues[20] = 1;
	 	 	 return;
	 	 }

	 	 // Halving comes before the multiplier. For example, a roll of 100 becomes 50 when
	 	 // heroValues[24] == 3.
	 	 roll = roll / ((pTarget.heroValues[24] == 3) ? 2 : 1);

	 	 byte multiplier;

	 	 // critRoll is 0 when lastKey >= 0, so this passes whenever the threshold is positive. It is
	 	 // forced to 100 for type 2, and for type 1 when effectValues[6] <= 0, so the 99 cap keeps
	 	 // those off this path.
	 	 if (critRoll < Math.min(99, pCaster.heroValues[10] + pCaster.statusValues[13])) {
	 	 	 multiplier = (byte)((pTarget.heroValues[17] == 1) ? 4 : 3);
	 	 	 pTarget.heroValues[20] = 2;
	 	 	 startWobble(3, (short)4, (short)0);
	 	 } else {
	 	 	 multiplier = (byte)2;
	 	 }

	 	 // Worked example: heroValues[19] = 50 with a roll of 100 and multiplier = 2 gives 50 * 200 / 200
	 	 // = 50, and with multiplier = 4 it gives 100. The multiply runs before the divide so integer
	 	 // division does not drop the roll's fraction.
	 	 pTarget.heroValues[19] = (pTarget.heroValues[19] * (roll * multiplier)) / 200;
	 	 pTarget.heroValues[3] -= pTarget.heroValues[19];
	 	 pTarget.heroValues[3] = Math.max(0, pTarget.heroValues[3]);
	 }

	 static void startHitReaction(Scene scene)
	 {
	 	 int idle = scene.targets[0];
	 	 Sprite s = actors[idle];

	 	 s.looping = false;

	 	 switch (s.heroValues[20]) {
	 	 	 case 0:
	 	 	 case 2:
	 	 	 case 4:

	 	 	 	 if (scene.values[6] > 0) {
	 	 	 	 	 if (s.heroValues[24] != 3) {
	 	 	 	 	 	 s.setAnim(5);
	 	 	 	 	 } else {
	 	 	 	 	 	 s.setAnim(10);
	 	 	 	 	 }
	 	 	 	 }
	 	 	 	 break;
	 	 	 case 1:
	 	 	 	 s.setAnim(7);
	 	 	 	 break;
	 	 	 case 3:
	 	 	 	 s.setAnim(0);
	 	 	 	 break;
	 	 	 case 5:
	 	 	 	 s.setAnim(5);
	 	 }
	 }

	 static void handleMoveEvent(Scene scene)
	 {
	 	 int translation = 0;
	 	 int xOrigin = 0;
	 	 int yOrigin = 0;
	 	 int target = scene.targets[0];
	 	 Sprite s = actors[scene.actorIndex];

	 	 int range = (scene.count > 0) ? scene.count : 3;

	 	 switch (scene.kind) {
	 	 	 case 0:
	 	 	 	 translation = (range > 1) ? 2 : 1;
	 	 	 	 break;

	 	 	 case 1:
	 	 	 	 translation = cityTable[scene.arg][15];
	 	 	 	 break;
	 	 	 case 2:
	 	 	 	 translation = 0;
	 	 	 	 break;

         default:
             break;
	 	 }

	 	 switch (translation) {
	 	 	 case 0:
	 	 	 	 xOrigin = s.homeX;
	 	 	 	 yOrigin = s.homeY;
	 	 	 	 break;
	 	 	 case 1:
	 	 	 	 Sprite tgt = actors[target];
	 	 	 	 // The actor is placed 50 pixels to the side of the target. The side depends on
	 	 	 	 // the actor's faction.
	 	 	 	 xOrigin = tgt.homeX + ((s.heroValues[17] == 0) ? 50 : -50);
	 	 	 	 yOrigin = tgt.homeY;
	 	 	 	 break;
	 	 	 case 2:

	 	 	 	 // Worked example: three targets at y 100, 120 and 140 are averaged to 120, and x
	 	 	 	 // is fixed at 120.
	 	 	 	 for (int i = 0; i < range; i++) {
	 	 	 	 	 yOrigin += actors[target].homeY;
	 	 	 	 	 target = findNextActiveUnit(target, 1, true);
	 	 	 	 }

	 	 	 	 yOrigin /= range;

	 	 	 	 xOrigin = 120;
	 	 	 	 break;

             default:
                 break;
	 	 }

	 	 s.setPosition(xOrigin, yOrigin);

	 	 Scene delay = null;
	 	 delay = Scene.obtain();
	 	 delay.setOrigin(scene.actorIndex, scene.kind, scene.arg, scene.targets[0], scene.count);
	 	 delay.setType(2, 0);
	 	 delay.scriptId = scene.scriptId;
	 	 scene.addSubScene(delay);
	 }


	 static void handleSplitEvent(Scene scene)
	 {
	 	 // A count of 0 means a default of 3 targets, clamped to the number of living units in the
	 	 // first target's faction.
	 	 int range = (scene.count == 0) ? 3 : scene.count;

	 	 Scene listener = Scene.obtain();
	 	 listener.setType(3, 0);
	 	 listener.addTarget(scene.actorIndex);
	 	 listener.kind = scene.kind;
	 	 listener.arg = scene.arg;
	 	 scene.addSubScene(listener);
	 	 scene.position = 0;

	 	 int am = countAliveUnits(actors[scene.targets[0]].heroValues[17]);
	 	 int count = Math.min(range, am);
	 	 int target = 0;

	 	 for (int i = 0; i < count - 1; i++) {
	 	 	 target = scene.targets[i];
	 	 	 scene.targets[i + 1] = findNextActiveUnit(target, 1, true);
	 	 }

	 	 Scene join = Scene.obtain();
	 	 join.setType(7, 1);

	 	 if (scene.count > 0) {
	 	 	 for (int i = 0; i < count; i++) {
	 	 	 	 join.addTarget(scene.targets[i]);
	 	 	 }
	 	 } else {
	 	 	 // A target of -1 makes the wait and state handlers use boss instead of enemies[].
	 	 	 join.addTarget(-1);
	 	 }

	 	 join.status = 3;

	 	 scene.addSubScene(join);

	 	 for (int i = 0; i < count; i++) {
	 	 	 Scene child = Scene.obtain();
	 	 	 child.setOrigin(scene.actorIndex, scene.kind, scene.arg, scene.targets[i], 1);
	 	 	 child.setType(5, 0);
	 	 	 scene.addSubScene(child);
	 	 }

	 	 // The count is stored so handleScript walks exactly the children created above.
	 	 scene.count = count;
	 }

	 static void handleScript(Scene scene)
	 {
	 	 int opcode = 0;
	 	 int arg = 0;
	 	 boolean finished = false;
	 	 Scene listener = scene.subScenes[0];
	 	 Scene join = scene.subScenes[1];
	 	 Scene stageComplete = null;

	 	 switch (scene.state) {
	 	 	 case 0:

	 	 	 	 // scriptTable rows are (time, opcode, arg) triples. Every triple whose time has
	 	 	 	 // been reached runs in the same tick. The row must reach opcode 4 or a time not
	 	 	 	 // yet reached before its end.
	 	 	 	 while (scene.elapsed >= scriptTable[scene.scriptId][scene.position]) {
	 	 	 	 	 opcode = scriptTable[scene.scriptId][scene.position + 1];
	 	 	 	 	 arg = scriptTable[scene.scriptId][scene.position + 2];

	 	 	 	 	 switch (opcode) {
	 	 	 	 	 	 case 0:

	 	 	 	 	 	 	 // Children start at subScenes[2] because handleSplitEvent adds the
	 	 	 	 	 	 	 // listener first and the join second. Adding sub-scenes in a
	 	 	 	 	 	 	 // different order would break this indexing.
	 	 	 	 	 	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 	 	 	 	 	 Scene child = scene.subScenes[2 + i];
	 	 	 	 	 	 	 	 child.state = 1;
	 	 	 	 	 	 	 	 child.position = arg;
	 	 	 	 	 	 	 }
	 	 	 	 	 	 	 break;
	 	 	 	 	 	 case 1:
	 	 	 	 	 	 	 blackoutFrames = arg;
	 	 	 	 	 	 	 break;
	 	 	 	 	 	 case 2:
	 	 	 	 	 	 	 startWobble(arg, (short)0, (short)4);
	 	 	 	 	 	 	 break;
	 	 	 	 	 	 case 3:
	 	 	 	 	 	 	 join.clear();
	 	 	 	 	 	 	 join.arg = arg;
	 	 	 	 	 	 	 break;

	 	 	 	 	 	 case 4:
	 	 	 	 	 	 	 // The position does not advance here, so the script stops at this
	 	 	 	 	 	 	 // triple.
	 	 	 	 	 	 	 scene.state = 1;

	 	 	 	 	 	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 	 	 	 	 	 Scene child = scene.subScenes[2 + i];
	 	 	 	 	 	 	 	 child.state = 2;
	 	 	 	 	 	 	 }

	 	 	 	 	 	 	 return;
	 	 	 	 	 	 default:
	 	 	 	 	 	 	 break;
	 	 	 	 	 }

	 	 	 	 	 scene.position += 3;
	 	 	 	 }

	 	 	 	 break;

	 	 	 case 1:

	 	 	 	 if (scene.isDone()) {
	 	 	 	 	 scene.state = 2;

	 	 	 	 	 stageComplete = Scene.obtain();
	 	 	 	 	 stageComplete.setType(8, 0);
	 	 	 	 	 stageComplete.addTarget(listener.targets[0]);
	 	 	 	 	 scene.addSubScene(stageComplete);

	 	 	 	 	 effectRecordCount = 0;

	 	 	 	 	 if (actionParams[1] > 0) {
	 	 	 	 	 	 scene.state = 2;

	 	 	 	 	 	 Scene dialog = Scene.obtain();
	 	 	 	 	 	 dialog.setType(13, 0);
	 	 	 	 	 	 scene.addSubScene(dialog);

	 	 	 	 	 } else {
	 	 	 	 	 	 finished = true;
	 	 	 	 	 }
	 	 	 	 }
	 	 	 	 break;

	 	 	 case 2:

	 	 	 	 if (scene.isDone()) {
	 	 	 	 	 finished = true;
	 	 	 	 }
	 	 	 	 break;
	 	 }

	 	 if (finished) {
	 	 	 scene.status = 3;
	 	 }
	 }

	 static void handleWaitAllReady(Scene scene)
	 {
	 	 boolean finished = true;
	 	 Sprite s;

	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 if (scene.targets[i] >= 0) {
	 	 	 	 s = unitEffects[scene.targets[i]];
	 	 	 } else {
	 	 	 	 s = groupEffect;
	 	 	 }

	 	 	 if (!s.animationEnded) {
	 	 	 	 finished = false;
	 	 	 	 break;
	 	 	 }
	 	 }

	 	 if (finished) {
	 	 	 scene.status = 3;
	 	 }
	 }

	 static void handleWaitEvent(Scene scene)
	 {
	 	 if (scene.isDone()) {
	 	 	 scene.status = 3;
	 	 }
	 }

	 static void handleWaitUnits(Scene scene)
	 {
	 	 Sprite s;
	 	 boolean finished = true;

	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 s = actors[scene.targets[i]];

	 	 	 if (!s.animationEnded) {
	 	 	 	 finished = false;
	 	 	 	 break;
	 	 	 }
	 	 }

	 	 if (finished) {
	 	 	 scene.status = 3;
	 	 }
	 }

	 static void handleAttackEvent(Scene scene)
	 {
	 	 Sprite s;
	 	 Scene r1 = scene.subScenes[0];
	 	 Scene r2 = scene.subScenes[1];
	 	 Scene s1 = null;
	 	 int idle = scene.targets[0];
	 	 s = actors[idle];

	 	 switch (scene.state) {
	 	 	 case 0:
	 	 	 	 break;

	 	 	 case 1:
	 	 	 	 applyEffects(s, scene.position, scene.values);
	 	 	 	 applyAttackResult(scene.actorIndex, scene.targets[0], scene.kind);
	 	 	 	 r1.clear();
	 	 	 	 r2.clear();
	 	 	 	 scene.state = 0;

	 	 	 	 // State 1 in heroValues[20] is set when applyAttackResult zeroes the amount, and
	 	 	 	 // then the hit animation is skipped.
	 	 	 	 if (scene.kind == 0) {
	 	 	 	 	 if (s.heroValues[20] == 1) {
	 	 	 	 	 	 break;
	 	 	 	 	 }

	 	 	 	 	 unitEffects[idle].setAnim(17);
	 	 	 	 }
	 	 	 	 break;

	 	 	 case 2:

	 	 	 	 if (scene.isDone()) {
	 	 	 	 	 applyStatusTimers(s, scene);
	 	 	 	 	 s.start();

	 	 	 	 	 s1 = Scene.obtain();
	 	 	 	 	 s1.targets[0] = r1.targets[0];
	 	 	 	 	 s1.setType(8, 0);
	 	 	 	 	 scene.addSubScene(s1);

	 	 	 	 	 scene.state = 3;
	 	 	 	 }
	 	 	 	 break;

	 	 	 case 3:

	 	 	 	 if (scene.isDone()) {
	 	 	 	 	 scene.status = 3;
	 	 	 	 }
	 	 }
	 }

	 static void handleComputeEffects(Scene scene)
	 {
	 	 Scene sc1;
	 	 Scene sc2;

	 	 computeAttackDamage(scene.actorIndex, scene.targets[0], scene.kind, scene.arg);

	 	 scene.clearValues();

	 	 // effectValues is reused on every call, so each scene keeps its own copy of the 40
	 	 // values.
	 	 System.arraycopy(effectValues, 0, scene.values, 0, 40);

	 	 sc1 = Scene.obtain();
	 	 sc1.setType(4, 1);
	 	 sc1.addTarget(scene.targets[0]);
	 	 sc1.clearValues();
	 	 System.arraycopy(effectValues, 0, sc1.values, 0, 40);
	 	 scene.addSubScene(sc1);

	 	 sc2 = Scene.obtain();
	 	 sc2.setType(6, 1);
	 	 sc2.addTarget(scene.targets[0]);
	 	 sc2.clearValues();
	 	 System.arraycopy(effectValues, 0, sc2.values, 0, 40);
	 	 scene.addSubScene(sc2);
	 }

	 static void handleDrawEffects(Scene scene)
	 {
	 	 Sprite s = actors[scene.targets[0]];
	 	 int ox = s.homeX - 20;
	 	 int oy = s.homeY - 60;

	 	 int hpChange = 0;

	 	 switch (s.heroValues[20]) {
	 	 	 case 0:
	 	 	 	 addEffectRecord(ox - 0, oy - 0, -s.heroValues[19], 77, 0);
	 	 	 	 break;
	 	 	 case 1:
	 	 	 	 addEffectRecord(ox - 10, oy - 0, 0, 100, 1);
	 	 	 	 break;
	 	 	 case 2:
	 	 	 	 addEffectRecord(ox - 15, oy - 0, -s.heroValues[19], 53, 0);
	 	 	 	 break;
	 	 	 case 3:
	 	 	 	 // Flat plus a percentage of the maximum. For example, values[1] 10 and values[2]
	 	 	 	 // 20 with heroValues[4] 200 give 10 + 40 = 50. The multiply runs first.
	 	 	 	 hpChange = scene.values[1] + scene.values[2] * s.heroValues[4] / 100;
	 	 	 	 int mpChange = scene.values[3] + scene.values[4] * s.heroValues[6] / 100;

	 	 	 	 if (hpChange != 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 10, hpChange, 89, 0);
	 	 	 	 }

	 	 	 	 if (mpChange != 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 0, mpChange, 89, 0);
	 	 	 	 }
	 	 	 	 break;
	 	 	 case 4:
	 	 	 	 hpChange = scene.values[1] + scene.values[2] * s.heroValues[4] / 100;
	 	 	 	 mpChange = scene.values[3] + scene.values[4] * s.heroValues[6] / 100;

	 	 	 	 if (hpChange != 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 10, hpChange, 89, 0);
	 	 	 	 }

	 	 	 	 if (mpChange != 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 0, mpChange, 89, 0);
	 	 	 	 }

	 	 	 	 if (scene.values[6] > 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 0, -s.heroValues[19], 77, 0);
	 	 	 	 }
	 	 	 	 break;
	 	 	 case 5:
	 	 	 	 addEffectRecord(ox - 0, oy - 0, -s.heroValues[19], 77, 0);
	 	 }
	 }

	 static void handleEnd(Scene scene)
	 {
	 	 scene.status = 3;
	 }

	 private static void addEffectRecord(int x, int y, int type, int value, int direction)
	 {
	 	 // Each record takes 6 ints, and 32 records fill all 192 slots of effectBuffer. Records
	 	 // past that are dropped without notice.
	 	 if (effectRecordCount < 32) {
	 	 	 int ptr = effectRecordCount * 6;
	 	 	 effectBuffer[ptr + 0] = x;
	 	 	 effectBuffer[ptr + 1] = y;
	 	 	 effectBuffer[ptr + 2] = type;
	 	 	 effectBuffer[ptr + 3] = value;
	 	 	 effectBuffer[ptr + 4] = direction;
	 	 	 effectBuffer[ptr + 5] = 0;
	 	 	 effectRecordCount++;
	 	 }
	 }

	 static void handleRetreat(Scene scene)
	 {
	 	 if (scene.isDone()) {
	 	 	 if (scene.mode == 2) {
	 	 	 	 Scene deathScene = Scene.obtain();
	 	 	 	 deathScene.targets[0] = scene.targets[0];
	 	 	 	 deathScene.setType(8, 0);
	 	 	 	 scene.addSubScene(deathScene);
	 	 	 	 scene.status = 3;
	 	 	 } else {
	 	 	 	 scene.status = 3;
	 	 	 }
	 	 }
	 }

	 static void startActionAnimation(Scene scene)
	 {
	 	 Sprite s = actors[scene.targets[0]];

	 	 s.looping = false;
	 	 s.animationEnded = false;

	 	 switch (scene.kind) {
	 	 	 case 0:
	 	 	 	 s.setAnim(1);
	 	 	 	 return;
	 	 	 case 1:
	 	 	 	 s.setAnim(2 + cityTable[scene.arg][13]);
	 	 	 	 return;
	 	 	 case 2:
	 	 	 	 s.setAnim(0);
	 	 	 	 break;
             default:
                 break;
	 	 }
	 }

	 static void startHitEffects(Scene scene)
	 {
	 	 Sprite s;

	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 if (scene.targets[i] >= 0) {
	 	 	 	 s = unitEffects[scene.targets[i]];
	 	 	 } else {
	 	 	 	 s = groupEffect;
	 	 	 }

	 	 	 s.setAnim(scene.arg);
	 	 	 s.looping = false;
	 	 }
	 }

	 static void handleDeath(Scene scene)
	 {
	 	 int actor = scene.targets[0];
	 	 Sprite s = actors[actor];
	 	 s.posX = s.homeX;
	 	 s.posY = s.homeY;

	 	 if (s.heroValues[3] <= 0) {
	 	 	 s.heroValues[3] = 0;
	 	 	 s.heroValues[5] = 0;
	 	 	 s.setAnim(8);
	 	 	 // Bit 0 of heroValues[18] is the same bit that countAliveUnits and buildUnitMask
	 	 	 // treat as out of play.
	 	 	 s.heroValues[18] |= 1;
	 	 	 s.looping = false;

	 	 	 if (s.heroValues[17] == 1) {
	 	 	 	 s.attrs[1] = 0;

	 	 	 	 unitEffects[actor].setAnim(16);
	 	 	 	 unitEffects[actor].looping = false;
	 	 	 }
	 	 } else {
	 	 	 if (s.heroValues[24] == 3) {
	 	 	 	 s.setAnim(6);
	 	 	 	 s.looping = true;
	 	 	 	 return;
	 	 	 }

	 	 	 s.looping = true;

	 	 	 // Worked example: with heroValues[4] = 90, the low-health animation starts at
	 	 	 // heroValues[3] <= 30.
	 	 	 if (s.heroValues[3] <= s.heroValues[4] / 3) {
	 	 	 	 s.setAnim(9);
	 	 	 } else {
	 	 	 	 s.setAnim(0);
	 	 	 }
	 	 }
	 }

	 static void updateTurnBarSlide(Scene scene)
	 {
	 	 renderFlags = 7;
	 	 byte step = 6;

	 	 if (scene.elapsed >= 5) {
	 	 	 scene.status = 3;

	 	 	 actorRowX = 40;
	 	 } else {
	 	 	 // Starting from startTurnBarSlide's 70, five steps of 6 reach 40, which matches the final
	 	 	 // snap.
	 	 	 actorRowX -= step;
	 	 }
	 }

	 static void startTurnBarSlide()
	 {
	 	 actorRowX = 70;
	 	 renderFlags = 7;
	 }

	 static void handleDialog(Scene scene)
	 {
	 	 dialog.update();

	 	 if (dialog == null) {
	 	 	 actionParams[1] -= 1;

	 	 	 if (actionParams[1] > 0) {
	 	 	 	 dialog = SceneNode.obtain();
	 	 	 	 dialog.setKind(actionParams[(actionParams[1] - 1) + 0]);
	 	 	 	 dialog.ownsDialog = true;
	 	 	 	 dialog.show();
	 	 	 } else {
	 	 	 	 scene.status = 3;
	 	 	 }
	 	 }
	 }

	 static void showDialog()
	 {
	 	 dialog = SceneNode.obtain();
	 	 // actionParams[1] holds the remaining count, and the entry shown is at index count - 1.
	 	 dialog.configure(actionParams[(actionParams[1] - 1) + 0],
	 	 				 32, 135, 176, 50, true);
	 	 dialog.ownsDialog = true;
	 	 dialog.show();
	 }

	 static void beginEventMessage(Scene scene)
	 {
	 	 // flagTable holds 7-int rows, and 448 / 7 = 64 rows, so position must be 0..63.
	 	 int ptr = scene.position * 7;

	 	 messageId = boundCmdArgs[ptr + 3];
	 	 portraitAlign = boundCmdArgs[ptr + 1];
	 	 dialogPosition = boundCmdArgs[ptr + 2];
	 	 portraitId = boundCmdArgs[ptr + 0];
	 	 portraitAnim = boundCmdArgs[ptr + 6];
	 	 messageId = boundCmdArgs[ptr + 3];

	 	 openDialog(0, 3);

	 	 renderFlags = 3;
	 }
   static short prevCameraX;
   static short prevCameraY;
   static short cameraTargetX;
   static short cameraTargetY;
   static int waitLimit;
   static int waitCounter;
   static int flags = 0;
   static int savedSceneId = 0;
   static Image cachedImage = null;
   static int rightKeyIcon = -1;
   static int chosenCount = 0;
   static int[] chosenIds = new int[4];

   static void beginDialog(Scene scene) {
      // Only the turn-order bar and message overlays (bits 0x10 and 0x20) are shown, and
      // renderFlags 3 draws the background and sprites.
      overlayFlags = 48;
      renderFlags = 3;
      // Panel 6 and negative indexes have no media to stop; any other index must lie inside
      // portraitSprites.
      if (portraitId >= 0 && portraitId != 6) {
         portraitSprites[portraitId].stop();
      }

      // advanceText runs every frame, and the answer is only acted on in the frame the confirm
      // mask is first pressed. Answer 0 accepts and anything else declines.
      boolean pressed = wasJustPressed(264224);
      int answer = advanceText(pressed);
      if (pressed) {
         if (answer == 0) {
            dialogResult = 1;
            scene.state = 3;

            // Accepting moves the scene to state 3 and every member to state 1 together, so none
            // is left in its old state.
            for(int i = 0; i < scene.memberCount; ++i) {
               scene.subScenes[i].state = 1;
            }
         } else {
            dialogResult = 0;
         }
      }

   }

   static void spawnFollowUp(Scene scene) {
      // This only applies when the source is also the first target and statusValues[7] is non-zero. The
      // two follow-up scenes are appended as kind 6, then kind 4.
      if (scene.actorIndex == scene.targets[0] && activeSprite.statusValues[7] != 0) {
         activeSprite.heroValues[3] += activeSprite.statusValues[7];
         activeSprite.heroValues[20] = 5;
         activeSprite.heroValues[19] = -activeSprite.statusValues[7];
         // heroValues[3] never drops below 1, even with a negative bonus.
         activeSprite.heroValues[3] = Math.max(activeSprite.heroValues[3], 1);
         Scene follow;
         (follow = Scene.obtain()).setType(6, 0);
         follow.addTarget(scene.targets[0]);
         scene.append(follow);
         (follow = Scene.obtain()).setType(4, 0);
         follow.addTarget(scene.targets[0]);
         scene.append(follow);
      }

   }

   static void applyPendingDamage(Scene scene) {
      Sprite actor;
      (actor = actors[scene.targets[0]]).heroValues[20] = 0;
      actor.heroValues[3] -= actor.heroValues[19];
      actor.setAnim(scene.arg);
      actor.looping = false;
      actor.animationEnded = false;
   }

   static void queueDamageScene(Scene scene) {
      Scene command;
      (command = Scene.obtain()).setType(1, 0);
      command.setOrigin(scene.actorIndex, scene.kind, scene.arg, scene.targets[0], scene.count);
      command.scriptId = scene.scriptId;
      scene.append(command);
   }

   private static void finishActionScene() {
      // update may clear Scene.finished to keep the scene running. Teardown happens only if the
      // flag survives the call.
      Scene.finished = true;
      currentScene.update();
      if (Scene.finished) {
         // Units go home and their pending damage is cleared before the mode changes and the
         // scene is released.
         resetActorPositions();
         clearPendingDamage();
         clearEffects();
         changeMode(6);
         currentScene.release();
         currentScene = null;
      }

   }

   private static void updateTransition() {
      if (transitionActive) {
         switch(transitionType) {
         // The step sets the speed. Type 0 covers 40 px at 4 a frame, so it takes 10 frames. Type
         // 3 sweeps 360 degrees at 15 a frame, so it takes 24 frames.
         case 0:
            stepTransition(4);
            return;
         case 1:
            stepTransition(10);
            return;
         case 2:
            stepTransition(10);
            return;
         case 3:
            stepTransition(15);
            return;
         case 4:
            stepTransition(8);
            return;
         default:
         }
      }

   }

   private static void stepTransition(int step) {
      // Rising to the target leaves transitionActive set, so the fully covered frame keeps being
      // painted. Only falling to the target ends the transition.
      if (transitionProgress < transitionTarget) {
         transitionProgress += step;
         if (transitionProgress >= transitionTarget) {
            transitionProgress = transitionTarget;
            scrollActive = false;
         }
      } else if (transitionProgress > transitionTarget) {
         transitionProgress -= step;
         if (transitionProgress <= transitionTarget) {
            transitionProgress = transitionTarget;
            scrollActive = false;
            transitionActive = false;
         }
      }

   }

   private static void drawTransition() {
      if (transitionActive) {
         screenGraphics.setClip(0, 0, 240, 240);
         int i;
         int j;
         switch(transitionType) {
         case 0:
            // Type 0 is a 6 by 8 grid of 40 px cells, each filled as a square that grows to
            // transitionProgress (0 to 40), covering 240 by 320.
            for(i = 0; i < 6; ++i) {
               for(j = 0; j < 8; ++j) {
                  fillClippedRect(screenGraphics, 0, i * 40, j * 40, transitionProgress, transitionProgress);
               }
            }

            return;
         case 1:
            // The trailing bars sit 8, 29 and 43 px past the edge. Starting at -43 puts the last
            // bar at x 0 while the main fill is still empty.
            fillClippedRect(screenGraphics, 0, 0, 0, transitionProgress, 320);
            fillClippedRect(screenGraphics, 0, transitionProgress + 8, 0, 15, 320);
            fillClippedRect(screenGraphics, 0, transitionProgress + 29, 0, 10, 320);
            fillClippedRect(screenGraphics, 0, transitionProgress + 43, 0, 5, 320);
            return;
         case 2:
            // Ten 32 px rows (320 px) alternate: even rows fill from the left and odd rows from
            // the right.
            for(i = 0; i < 10; i += 2) {
               fillClippedRect(screenGraphics, 0, 0, i * 32, transitionProgress, 32);
            }

            for(i = 1; i < 10; i += 2) {
               fillClippedRect(screenGraphics, 0, 240 - transitionProgress, i * 32, transitionProgress, 32);
            }

            return;
         case 3:
            // The arc needs the full 240 by 320 clip. Its 400 px circle is centred on (120, 160)
            // with radius 200, which is exactly the distance to each screen corner.
            screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            screenGraphics.setColor(0);
            screenGraphics.fillArc(-80, -40, 400, 400, 0, transitionProgress);
            return;
         case 4:
            fillClippedRect(screenGraphics, 0, 0, 0, 240, transitionProgress);
            fillClippedRect(screenGraphics, 0, 0, transitionProgress + 8, 240, 15);
            fillClippedRect(screenGraphics, 0, 0, transitionProgress + 29, 240, 10);
            fillClippedRect(screenGraphics, 0, 0, transitionProgress + 43, 240, 5);
            return;
         default:
         }
      }

   }

   private static void setTransition(int index, int type) {
      transitionDirection = index;
      // Index 0 reveals using the transitionType left by the previous index 1 call, so the uncover
      // matches the cover. Index 1 falls through into the empty cases.
      switch(transitionDirection) {
      case 0:
         switch(transitionType) {
         case 0:
            transitionProgress = 40;
            transitionTarget = 0;
            break;
         case 1:
            transitionProgress = 240;
            transitionTarget = -43;
            break;
         case 2:
            transitionProgress = 240;
            transitionTarget = 0;
            break;
         case 3:
            transitionProgress = 360;
            transitionTarget = 0;
            break;
         case 4:
            transitionProgress = 160;
            transitionTarget = -43;
         }

         transitionActive = true;
         return;
      case 1:
         if (type > 0) {
            transitionType = (byte)(type - 1);
         } else {
            // The unsigned shift keeps the value non-negative, so random picks only types 0 to 3.
            // Type 4 is reachable only by passing type 5.
            transitionType = (byte)((random.nextInt() >>> 1) % 4);
         }

         switch(transitionType) {
         case 0:
            transitionProgress = 0;
            transitionTarget = 40;
            break;
         case 1:
            transitionProgress = -43;
            transitionTarget = 240;
            break;
         case 2:
            transitionProgress = 0;
            transitionTarget = 240;
            break;
         case 3:
            transitionProgress = 0;
            transitionTarget = 360;
            break;
         case 4:
            transitionProgress = -43;
            transitionTarget = 160;
         }

         transitionActive = true;
      case 2:
      default:
      }
   }

   private static void resetSplash() {
      splashLimit = 0;
      splashTimer = 0;
      // At 16 the splash ends on the 17th tick. By then the 15 bars, 16 px apart and splashTimer
      // px wide, cover all 240 px.
      splashLimit = 16;
   }

   private static void tickSplash() {
      ++splashTimer;
      if (splashTimer > splashLimit) {
         flags = 4;
         setStateCode((byte)8);
      }
   }

   private static void drawSplashBars(Graphics g) {
      for(int i = 0; i < 15; ++i) {
         fillClippedRect(g, 0, 16 * i, 0, splashTimer, 320);
      }

   }

   private static void initMap() {
      viewOriginY = 0;
      // visibleWidth holds 240 and visibleHeight holds 320, the view size used below.
      visibleWidth = 240;
      mapPixelWidth = 256;
      visibleHeight = 320;
      // 320 / 16 * 16 + 32 = 352. This gives two spare tile rows, and width 256 gives one spare
      // column past 240.
      mapPixelHeight = visibleHeight / 16 * 16 + 32;
      createMapBuffer();
      backGraphics = backBuffer.getGraphics();

      int i;
      for(i = 0; i < activeLayers; ++i) {
         if (tileImages[i] != null) {
            sheetColumns[i] = tileImages[i].getWidth() / 16;
         }
      }

      // The camera limits are the map size minus the 240 by 320 view. They are negative when the
      // map is smaller than the view.
      cameraMaxX = (short)(mapCols * 16 - 240);
      cameraMaxY = (short)(mapRows * 16 - visibleHeight);

      for(i = 0; i < 6; ++i) {
         shakeParams[i] = 0;
      }

   }

   private static void createMapBuffer() {
      backBuffer = null;
      int width = mapPixelWidth;
      int height = mapPixelHeight;
      // A map smaller than the view gets a buffer only as large as the map.
      if (mapCols * 16 < 240 && mapCols > 0) {
         width = mapCols * 16;
      }

      if (mapRows * 16 < 320 && mapRows > 0) {
         height = mapRows * 16;
      }

      backBuffer = Image.createImage(width, height);
   }

   private static void updateCamera() {
      prevCameraX = cameraX;
      prevCameraY = cameraY;
      switch(cameraMode) {
      case 2:
         // Subtracting half the view (120, 160) centres the followed unit.
         cameraX = (short)(activeUnit.posX - 120);
         cameraY = (short)(activeUnit.posY - 160);
         break;
      case 3:
         if (cameraX < cameraTargetX) {
            // min and max stop a pan step from overshooting the target. The axis then stays put
            // once it arrives.
            cameraX = (short)Math.min(cameraTargetX, cameraX + cameraStepX);
         } else if (cameraX > cameraTargetX) {
            cameraX = (short)Math.max(cameraTargetX, cameraX + cameraStepX);
         }

         if (cameraY < cameraTargetY) {
            cameraY = (short)Math.min(cameraTargetY, cameraY + cameraStepY);
         } else if (cameraY > cameraTargetY) {
            cameraY = (short)Math.max(cameraTargetY, cameraY + cameraStepY);
         }

         if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
            cameraMode = cameraNextMode == -1 ? 1 : cameraNextMode;
         }
         break;
      default:
         break;
      }

      if (cameraX < 0) {
         cameraX = 0;
         if (mapCols > 0 && mapCols * 16 < 240) {
            // A map narrower than the view is centred. For example, 10 columns is 160 px, giving
            // -40, a 40 px margin each side.
            cameraX = (short)((-240 + mapCols * 16) >> 1);
         }
      } else if (cameraX > cameraMaxX) {
         cameraX = 0;
         if (mapCols > 0) {
            if (mapCols * 16 >= 240) {
               cameraX = cameraMaxX;
            } else {
               cameraX = (short)((-240 + mapCols * 16) >> 1);
            }
         }
      }

      if (cameraY < 0) {
         cameraY = 0;
         if (mapCols > 0 && mapRows * 16 < 320) {
            cameraY = (short)((-320 + mapRows * 16) >> 1);
         }
      } else if (cameraY > cameraMaxY) {
         cameraY = 0;
         if (mapCols > 0) {
            if (mapRows * 16 >= 320) {
               cameraY = cameraMaxY;
            } else {
               cameraY = (short)((-320 + mapRows * 16) >> 1);
            }
         }
      }

      // a pan that can no longer move has reached its goal
      if (cameraMode == 3 && cameraX == prevCameraX && cameraY == prevCameraY) {
         cameraMode = cameraNextMode == -1 ? 1 : cameraNextMode;
      }

      // A waitLimit of -1 means no wait. Otherwise the counter runs waitLimit + 1 frames, then
      // switches itself off.
      if (waitLimit >= 0) {
         if (waitCounter >= waitLimit) {
            waitLimit = -1;
            waitCounter = 0;
         } else {
            ++waitCounter;
         }
      }

   }

   private static void setCameraTarget(int mode, int x, int y, Sprite target, int steps) {
      cameraMode = mode;
      // With zero steps the camera jumps at once. In mode 3 the pan step stays 0, so the stall
      // check in updateCamera ends the pan on the next frame.
      if (steps == 0) {
         cameraTargetX = (short)(x - 120);
         cameraTargetY = (short)(y - 160);
         cameraStepX = 0;
         cameraStepY = 0;
         switch(cameraMode) {
         case 0:
            if (null != activeUnit) {
               // attrs[4] marks the unit the camera follows. Each branch clears it on the unit
               // being replaced.
               activeUnit.attrs[4] = 0;
            }

            cameraNextMode = -1;
            break;
         case 1:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            cameraNextMode = -1;
            break;
         case 2:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            activeUnit = target;
            activeUnit.attrs[4] = 1;
            cameraX = (short)(activeUnit.posX - 120);
            cameraY = (short)(activeUnit.posY - 160);
            if (mapCols > 0) {
               if (mapCols * 16 < 240) {
                  cameraX = (short)((-240 + mapCols * 16) >> 1);
               }

               if (mapRows * 16 < 320) {
                  cameraY = (short)((-320 + mapRows * 16) >> 1);
               }
            }

            cameraNextMode = -1;
            break;
         case 3:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            activeUnit = target;
            cameraNextMode = -1;
            cameraX = (short)(activeUnit.posX - 120);
            cameraY = (short)(activeUnit.posY - 160);
         }
      } else {
         cameraTargetX = (short)(x - 120);
         cameraTargetY = (short)(y - 160);
         // The distance is split over the given frames. updateCamera clamps the last step so it
         // lands exactly on the target.
         cameraStepX = (short)ceilDiv(cameraTargetX - cameraX, steps);
         cameraStepY = (short)ceilDiv(cameraTargetY - cameraY, steps);
         switch(cameraMode) {
         case 0:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            // A stepped request always pans in mode 3, and cameraNextMode names the mode to settle in on
            // arrival.
            cameraMode = 3;
            cameraNextMode = 0;
            break;
         case 1:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            cameraMode = 3;
            cameraNextMode = 1;
            break;
         case 2:
            cameraTargetX = (short)(target.posX - 120);
            cameraTargetY = (short)(target.posY - 160);
            cameraStepX = (short)ceilDiv(cameraTargetX - cameraX, steps);
            cameraStepY = (short)ceilDiv(cameraTargetY - cameraY, steps);
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            activeUnit = target;
            activeUnit.attrs[4] = 1;
            cameraMode = 3;
            cameraNextMode = 2;
            break;
         case 3:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            activeUnit = target;
            cameraStepX = (short)ceilDiv(cameraTargetX - cameraX, steps);
            cameraStepY = (short)ceilDiv(cameraTargetY - cameraY, steps);
            cameraMode = 3;
            cameraNextMode = 1;
         }
      }

   }

   private static void updateCameraShake() {
      if (shakeTimer != 0) {
         for(int axis = 0; axis < 2; ++axis) {
            // Per axis, shakeParams holds the offset at 0/1, the amplitude at 2/3 and the velocity
            // at 4/5. An axis with no amplitude has its offset zeroed.
            if (shakeParams[2 + axis] > 0) {
               shakeParams[0 + axis] += shakeParams[4 + axis];
               if (Math.abs(shakeParams[0 + axis]) >= shakeParams[2 + axis]) {
                  // At each edge the velocity reverses and the offset is pinned to plus or minus
                  // the amplitude. For example, amplitude 4 and velocity 3 give 3, 4, 1, -2, -4
                  // and so on.
                  shakeParams[4 + axis] = (short)(shakeParams[4 + axis] * -1);
                  if (shakeParams[0 + axis] > 0) {
                     shakeParams[0 + axis] = shakeParams[2 + axis];
                  } else {
                     shakeParams[0 + axis] = (short)(shakeParams[2 + axis] * -1);
                  }
               }
            } else {
               shakeParams[0 + axis] = 0;
            }
         }

         // A negative shakeTimer is never counted down, so that shake runs until it is set to 0.
         if (shakeTimer > 0) {
            --shakeTimer;
         }

         cameraX += shakeParams[0];
         cameraY += shakeParams[1];
      }

   }

   private static int stepCursor(int slot, int count, boolean next, boolean prev, boolean select, boolean wrap) {
      actionMode = -1;
      cursorWrapped = false;
      // An empty list keeps the cursor at 0 and reports no selection.
      if (count == 0) {
         cursorPositions[slot] = 0;
         return cursorPositions[slot];
      } else {
         // Next and prev take priority over select in the same call. Select only reports the
         // current index through actionMode.
         if (next) {
            ++cursorPositions[slot];
            if (!wrap) {
               cursorPositions[slot] = Math.min(cursorPositions[slot], count - 1);
            }
         } else if (prev) {
            --cursorPositions[slot];
            if (!wrap) {
               cursorPositions[slot] = Math.max(cursorPositions[slot], 0);
            }
         } else if (select) {
            actionMode = cursorPositions[slot];
         }

         if (wrap && (cursorPositions[slot] < 0 || cursorPositions[slot] >= count)) {
            // This handles a cursor one step out of range: -1 becomes count - 1 and count becomes
            // 0.
            cursorPositions[slot] = (cursorPositions[slot] + count) % count;
            cursorWrapped = true;
         }

         return cursorPositions[slot];
      }
   }

   private static int handleNavigation(int slot, int count, boolean next, boolean prev, boolean toggle, boolean swap, boolean select, boolean wrap) {
      actionMode = -1;
      cursorWrapped = false;
      if (count == 0) {
         cursorPositions[slot] = 0;
         return cursorPositions[slot];
      } else {
         // position 5 is a separate spot outside the ring 0..4; it remembers where it was entered from
         if (next && cursorPositions[slot] != 5) {
            ++cursorPositions[slot];
            if (cursorPositions[slot] == 5) {
               cursorPositions[slot] = 0;
            }

            if (!wrap) {
               cursorPositions[slot] = Math.min(cursorPositions[slot], count - 1);
            }
         } else if (prev && cursorPositions[slot] != 5) {
            --cursorPositions[slot];
            if (cursorPositions[slot] == -1) {
               cursorPositions[slot] = 4;
            }

            if (!wrap) {
               cursorPositions[slot] = Math.max(cursorPositions[slot], 0);
            }
         } else if (toggle) {
            if (cursorPositions[slot] != 5) {
               savedCursor = cursorPositions[slot];
               cursorPositions[slot] = 5;
            } else {
               cursorPositions[slot] = savedCursor;
            }
         } else if (swap) {
            if (cursorPositions[slot] == 5) {
               cursorPositions[slot] = savedCursor;
            } else if (cursorPositions[slot] == savedCursor) {
               cursorPositions[slot] = 5;
            }
         } else if (select) {
            actionMode = cursorPositions[slot];
         }

         if (wrap && (cursorPositions[slot] < 0 || cursorPositions[slot] >= count)) {
            cursorPositions[slot] = (cursorPositions[slot] + count) % count;
            cursorWrapped = true;
         }

         return cursorPositions[slot];
      }
   }

   private static void releaseImages() {
      if (splashImage != null) {
         splashImage = null;
      }

      if (titleSprite != null) {
         titleSprite = null;
      }

      if (splashFrames != null) {
         splashFrames = null;
      }

      // The references are dropped first so the collection can reclaim the images.
      System.gc();
   }

   private static void updateReturnToTitle() {
      // One step runs per call, spreading teardown and loading over frames. The unlisted numbers
      // are idle frames.
      switch(stateStep) {
      case 0:
         if (soundEnabled) {
            stopMusic();
         }

         resetStage();
         clearSelection();
         break;
      case 1:
         unloadMap();
         releaseScript();
         break;
      case 2:
         releaseAllEffects();
         releaseSprites();
         break;
      case 3:
      case 5:
      case 7:
      case 9:
      case 10:
      case 11:
      case 13:
      case 15:
      default:
         break;
      case 4:
         transitionActive = false;
         activeLayers = 0;

         for(int i = 0; i < 4; ++i) {
            partyIndices[i] = 0;
         }

         titleMenu.clearChildren();
         if (null != cachedImage) {
            cachedImage = null;
         }
         break;
      case 6:
         titleMenu.setKind(42);
         titleMenu.visible = true;
         titleMenu.ownsDialog = true;
         break;
      case 8:
         if (splashImage == null) {
            try {
               splashImage = Image.createImage("/splashAnim");
            } catch (IOException e) {
               e.printStackTrace();
            }

            titleSprite = new Sprite(7, 7, 0, splashImage, false);
         }
         break;
      case 12:
         // heroes must hold at least four sprites by this step.
         for(int i = 0; i < 4; ++i) {
            heroes[i].prepare();
         }
         break;
      case 14:
         System.gc();
         break;
      case 16:
         if (soundEnabled) {
            playMusic(0);
         } else {
            currentMusic = 0;
            stopMusic();
         }

         // stateStep is still incremented after the state change.
         setStateCode((byte)5);
      }

      ++stateStep;
   }

   private static void openHomeMenu() {
      dialog = SceneNode.obtain();
      dialog.configure(39, 32, 56, 176, 208, true);
      dialog.ownsDialog = true;
      setMode((byte)4);
   }

   static void paintTitle(Graphics g) {
      drawWrappedText(g, noticeTextId, 120, 142, 17, 0, 0, 8, 0);
   }

   static void releaseDialog() {
      if (null != dialog) {
         dialog.release();
         dialog = null;
         commandCount = 0;
      }

   }

   static void updateWaitTimer(SceneNode node) {
      // A press or a countdown below 0 moves menuPos on and re-arms the timer at 40.
      --node.animSteps;
      if (wasJustPressed(264224) || node.animSteps < 0) {
         ++menuPos;
         node.animSteps = 40;
         node.goBack();
         node.visible = false;
         node.resultCode = -1;
      }

   }

   static void checkUnitInput(SceneNode node) {
      leftKeyIcon = -1;
      rightKeyIcon = -1;
      if (wasJustPressed(264224)) {
         node.resultCode = 1;
         // The parent no longer has an active child once this node answers.
         if (null != node.parent) {
            node.parent.activeChild = -1;
         }

         if (node.ownsDialog) {
            releaseDialog();
         }
      }

   }

   private static void assignCellNode(Effect list, SceneNode node) {
      node.model = list.next;
      node.topEntry = node.model;
      node.topRow = 0;
      cursorPositions[node.screenId] = 0;
   }

   private static void buildEquipList(int pool, SceneNode node, int slotBit) {
      Effect entry = listHeads[pool];
      // The count starts at 1 for the leading empty entry with itemId -1.
      int count = 1;
      int[][] table;
      switch(pool) {
      case 5:
         table = armorTable;
         break;
      case 6:
         table = accessoryTable;
         break;
      default:
         table = baseTable;
      }

      // a leading empty entry, then only the entries whose table flags allow the given slot
      Effect item;
      (item = Effect.obtain()).itemId = -1;
      cellListHead.append(item);

      // listHeads[pool] is a head whose own entry is skipped. Entries are copied, so the source
      // list is left unchanged.
      while(entry.next != null) {
         entry = entry.next;
         // Column 9 is a bit mask of slots. For example, slotBit 2 tests mask 4.
         if ((table[entry.itemId][9] & 1 << slotBit) != 0) {
            (item = Effect.obtain()).itemId = entry.itemId;
            item.count = entry.count;
            item.type = entry.type;
            cellListHead.append(item);
            ++count;
         }
      }

      node.model = cellListHead.next;
      node.topEntry = node.model;
      node.maxIndex = count;
   }

   static void updateChoiceButtons(SceneNode node) {
      stepCursor(20, 2, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224) | wasJustPressed(262144), true);
      switch(actionMode) {
      case 0:
         node.hide();
         node.resultCode = 1;
         break;
      case 1:
         node.hide();
         node.resultCode = 2;
      }

      // Cancel gives the same result as choosing the second option.
      if (wasJustPressed(524288)) {
         node.hide();
         node.resultCode = 2;
      }

   }

   static void drawChoiceButtons(Graphics g, SceneNode node) {
      if (node.textId >= 0) {
         drawLabel(g, node.textId, 120, 155, 65, 10169116, 16044154);
      }

      int markerX;
      if (cursorPositions[node.screenId] == 0) {
         // The marker lines up under the two labels at x 90 and x 150, and is 20 px wide, centred.
         markerX = 90;
      } else {
         markerX = 150;
      }

      fillClippedRect(g, 811621, markerX - 10, 162, 20, 20);
      drawLabel(g, 1971, 90, 178, 65, 16044154, 10169116);
      drawLabel(g, 1972, 150, 178, 65, 16044154, 10169116);
   }

   static void collectSelections() {
      chosenCount = 0;
      heroCount = 0;

      for(int i = 0; i < 4; ++i) {
         if (heroes[i].attrs[12] == 1) {
            chosenIds[chosenCount] = i;
            ++chosenCount;
         }

         // partyHeroIds holds three entries, so at most three heroes may have attrs[13] set.
         if (heroes[i].attrs[13] == 1) {
            partyHeroIds[heroCount] = i;
            ++heroCount;
         }
      }

   }

   /** Rewinds the selection cursor before the home menu places it. */
   static void prepareHome() {
      iconSprite.setAnim(0);
   }

   static void updateHomeMenu(SceneNode menu) {
      SceneNode detail = menu.children[0];
      boolean close = false;
      // The position is taken before stepping, so the detail panel is rebuilt only when the choice
      // changes.
      int previous = cursorPositions[1];
      leftKeyIcon = 79;
      rightKeyIcon = 80;
      switch(menuState) {
      case 0:
         stepCursor(1, 6, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
         close = wasJustPressed(524288);
         break;
      case 1:
      default:
         break;
      case 2:
         advanceCommand(menu);
         close = SceneNode.backRequested;
      }

      if (previous != cursorPositions[1]) {
         detail.clearChildren();
         int contentId = panelKindFor(cursorPositions[1]);
         detail.reset();
         detail.configure(contentId, 43, 92, 154, 161, true);
         detail.parent = menu;
         iconSprite.setAnim(0);
         // There are 23 px per entry, matching the icon spacing in drawStatusPanel.
         iconSprite.setPosition(menu.bounds[0] + 28 + cursorPositions[1] * 23, 80);
      }

      if (actionMode >= 0) {
         detail.show();
      }

      if (close) {
         menu.hide();
      }

   }

   static void drawStatusPanel(Graphics g, SceneNode panel) {
      int left = panel.bounds[0];
      int top = panel.bounds[1];
      drawHeaderBar(g, left + 9, left + panel.bounds[2] - 9, top + 9, iconSprite.getWidth(13));

      for(int i = 0; i < panel.maxIndex; ++i) {
         drawIconByType(g, 15 + i, left + 18 + i * 23, top + 13, 1);
      }

      iconSprite.paint(g, 0, 0);
   }

   private static void drawHeaderBar(Graphics g, int left, int right, int top, int capWidth) {
      // The two fills, 11 px and 9 px, span the space between the end caps, hence the width minus
      // two cap widths.
      fillClippedRect(g, 9921827, left + capWidth, top + 5 + 0, right - left - (capWidth << 1), 11);
      fillClippedRect(g, 7624237, left + capWidth, top + 5 + 11, right - left - (capWidth << 1), 9);
      iconSprite.drawFrame(g, 13, left, top, 2);
      iconSprite.drawFrame(g, 13, right - capWidth, top, 0);
      drawSeparatorLines(g, left + capWidth, top + 2, right - capWidth, top + 2);
      drawSeparatorLines(g, left + capWidth, top + 2 + 22, right - capWidth, top + 2 + 22);
   }

   private static void drawSeparatorLines(Graphics g, int x1, int y1, int x2, int y2) {
      g.setColor(5782588);
      g.drawLine(x1, y1, x2, y2);
      // Each separator is three lines: dark, light between them, dark.
      g.drawLine(x1, y1 + 2, x2, y2 + 2);
      g.setColor(13211996);
      g.drawLine(x1, y1 + 1, x2, y2 + 1);
   }

   private static void drawGoldAmount(Graphics g, int x, int y) {
      iconSprite.paintAt(g, 38, x, y);
      drawSignedNumber(g, 41, false, gold, x + 13, y + 2, 20);
   }
/**
 * Menu screens share state through static fields, so every update and draw method reads and writes
 * the same cursor, scroll and hero data. actionMode at -1 means no item was confirmed this frame.
 */
    static int viewTop;
    static int[] heroValues;
    static int[] statusValues;
    static int fadeDir;
    static int[] bonusCounts;
    static int[][] bonusValues;
    static int[][] bonusStatIds;

    static void drawCategoryText(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        int textBase = 0;
        final int textOffset = sceneNode.params[1];
        // params[0] picks the text block and params[1] the entry within it. A category not listed
        // keeps base 0.
        switch (sceneNode.params[0]) {
            case 0: {
                textBase = 18;
                break;
            }
            case 1: {
                textBase = 1038;
                break;
            }
            case 2: {
                textBase = 1057;
                break;
            }
            case 3: {
                textBase = 1221;
                break;
            }
            case 4: {
                textBase = 371;
                break;
            }
            case 5: {
                textBase = 786;
                break;
            }
            case 6: {
                textBase = 950;
                break;
            }
        }
        // A negative offset means the node has no label, so nothing is drawn.
        if (textOffset >= 0) {
            setFullClip(graphics);
            // The label is centred on the node, e.g. x 10 and width 100 put it at 60.
            drawWrappedText(graphics, textBase + textOffset, x + (width >> 1), y + 2, 17, 16777215, 16777215, 11, 0);
        }
    }
    
    static void drawCategoryLabel(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        int textBase = 0;
        final int textOffset = sceneNode.params[1];
        // Only categories 3 and 9 have a text block here. Any other category falls back to base 0.
        switch (sceneNode.params[0]) {
            case 3: {
                textBase = 1221;
                break;
            }
            case 9: {
                textBase = 18;
                break;
            }
        }
        if (textOffset >= 0) {
            drawLabel(graphics, textBase + textOffset, x + (width >> 1), y + 4, 17, 0, 0);
        }
    }
    
    static void updatePartyMenu(final SceneNode sceneNode) {
        // The last child is taken as the message box shown when a choice returns a message.
        final SceneNode messageBox = sceneNode.children[sceneNode.childCount - 1];
        int selection = 0;
        // selectedIndex is cleared every frame and set again only when actionMode reports a
        // confirmation.
        sceneNode.selectedIndex = -1;
        boolean cancelled = false;
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        // menuState 0 reads keys through wasJustPressed, and 2 uses advanceCommand with
        // SceneNode.backRequested. Any other value leaves selection 0 and no cancel.
        switch (menuState) {
            case 0: {
                selection = stepCursor(sceneNode.screenId, sceneNode.maxIndex, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), true);
                cancelled = wasJustPressed(524288);
                break;
            }
            case 2: {
                advanceCommand(sceneNode);
                selection = cursorPositions[sceneNode.screenId];
                cancelled = SceneNode.backRequested;
                break;
            }
        }
        // Exactly one child, the one at the selection, gets params[1] = 1, which drawDetailPanel
        // uses to highlight it.
        for (int i = 0; i < sceneNode.maxIndex; ++i) {
            if (i == selection) {
                sceneNode.children[i].params[1] = 1;
            }
            else {
                sceneNode.children[i].params[1] = 0;
            }
        }
        if (actionMode >= 0) {
            sceneNode.selectedIndex = actionMode;
            if (sceneNode.params[0] == 0) {
                final byte choice = togglePartyMember(chosenIds[actionMode]);
                if (choice > 0) {
                    messageBox.show();
                    // Choices are numbered from 1, so choice 1 shows text 1991 and choice 3 shows
                    // 1993.
                    noticeTextId = 1991 + choice - 1;
                }
                else {
                    collectSelections();
                }
            }
            else {
                sceneNode.resultCode = -1;
                sceneNode.goBack();
            }
        }
        if (cancelled) {
            sceneNode.goBack();
            cursorPositions[sceneNode.screenId] = 0;
            // The highlights are cleared so the list does not reopen with a stale marked row.
            for (int j = 0; j < sceneNode.maxIndex; ++j) {
                sceneNode.children[j].params[1] = 0;
            }
            if (sceneNode.params[0] == 1) {
                sceneNode.resultCode = -1;
            }
        }
    }
    
    static void drawGoldPanel(final Graphics graphics, final SceneNode sceneNode) {
        drawGoldAmount(graphics, sceneNode.bounds[0] + 60, sceneNode.bounds[1] + 150);
    }
    
    static void drawDetailPanel(final Graphics graphics, final SceneNode sceneNode) {
        final int indexInParent = sceneNode.indexInParent;
        final int x = sceneNode.bounds[0];
        int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        final int height = sceneNode.bounds[3];
        final int heroIndex = sceneNode.params[0];
        final int highlighted = sceneNode.params[1];
        final Sprite hero = GameCanvas.heroes[heroIndex];
        // The highlight needs both the params[1] flag and the row matching cursorPositions[2], the
        // scroll of screen 2.
        if (highlighted == 1 && indexInParent == GameCanvas.cursorPositions[2]) {
            fillClippedRect(graphics, 16705994, x, y, width, height);
            drawClippedRect(graphics, 63231, x, y, width, height);
        }
        drawIconByType(graphics, 16 + heroIndex, x + 3, y + 2, 2);
        drawSprite(graphics, 26, x + 55, y + 10);
        drawIconByType(graphics, 28, x + 121, y + 11, 1);
        int iconId;
        int i;
        // attrs[13] only chooses between icons 50 and 51. Both branches draw the same stats.
        if (hero.attrs[13] == 1) {
            iconId = 50;
            drawIconByType(graphics, iconId, x + 121 + 10 + 4, y + 11 + 10, 2);
            drawHeroLevel(graphics, hero, x + 3 + 2, y + 2 + 28);
            for (i = 0; i < 3; ++i) {
                drawIconByType(graphics, 26 + i, x + 33, y + 2, 2);
                drawStatBar(graphics, i, hero, x + 33 + 25, y + 2 + 4);
                // y is local, so each stat row sits 12 px below the one before it without moving
                // the node.
                y += 12;
            }
        }
        else {
            iconId = 51;
            drawIconByType(graphics, iconId, x + 121 + 10 + 4, y + 11 + 10, 2);
            drawHeroLevel(graphics, hero, x + 3 + 2, y + 2 + 28);
            for (i = 0; i < 3; ++i) {
                drawIconByType(graphics, 26 + i, x + 33, y + 2, 2);
                drawStatBar(graphics, i, hero, x + 33 + 25, y + 2 + 4);
                y += 12;
            }
        }
    }
    
    private static void drawSprite(final Graphics graphics, final int frame, final int x, final int y) {
        if (frame != -1) {
            GameCanvas.iconSprite.paintAt(graphics, frame, x, y);
        }
    }
    
    private static void drawStatBar(final Graphics graphics, final int barType, final Sprite hero, final int x, final int y) {
        int current = 0;
        int max = 0;
        for (int i = 0; i < 4; ++i) {
            recomputeHeroStats(i);
        }
        // barType 0 uses values 3/4, type 1 uses 5/6 and type 2 uses 1/2, as current and maximum.
        switch (barType) {
            case 0: {
                current = hero.heroValues[3];
                max = hero.heroValues[4];
                break;
            }
            case 1: {
                current = hero.heroValues[5];
                max = hero.heroValues[6];
                break;
            }
            case 2: {
                current = hero.heroValues[1];
                max = hero.heroValues[2];
                break;
            }
        }
        // The maximum must be non-zero. Integer division truncates, e.g. 37 of 120 gives 30
        // percent.
        final int percent = current * 100 / max;
        drawProgressBar(graphics, barType, x, y, 60, percent);
        drawSignedNumber(graphics, 41, false, current, x + 25, y - 3, 24);
        GameCanvas.iconSprite.paintAt(graphics, 30, x + 26, y - 3);
        drawSignedNumber(graphics, 41, false, max, x + 29, y - 3, 20);
    }
    
    private static void loadBonuses(final int row, final int category, final int slot) {
        // The count is reset first so a negative row leaves the slot empty.
        GameCanvas.bonusCounts[slot] = 0;
        int[][] table = null;
        // Category 5 reads armorTable, 6 reads accessoryTable, and every other category reads baseTable.
        switch (category) {
            default: {
                table = GameCanvas.baseTable;
                break;
            }
            case 5: {
                table = GameCanvas.armorTable;
                break;
            }
            case 6: {
                table = GameCanvas.accessoryTable;
                break;
            }
        }
        if (row >= 0) {
            // entries are stored as (id, value) pairs; id 8 marks an empty pair
            for (int i = 0; i <= 4; i += 2) {
                if (table[row][i] != 8) {
                    // The pair's value goes to bonusValues and its id to bonusStatIds, at the same
                    // position.
                    GameCanvas.bonusValues[slot][GameCanvas.bonusCounts[slot]] = table[row][i + 1];
                    GameCanvas.bonusStatIds[slot][GameCanvas.bonusCounts[slot]] = table[row][i];
                    GameCanvas.bonusCounts[slot]++;
                }
            }
        }
    }
    
    static void drawEquipmentPanel(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        int y = sceneNode.bounds[1];
        final int selectedSlot = sceneNode.params[0];
        final int heroIndex = sceneNode.params[1];
        int textBase = 0;
        final int textColor = 16777215;
        final int outlineColor = 16777215;
        final Sprite hero = GameCanvas.heroes[heroIndex];
        GameCanvas.iconSprite.drawFrame(graphics, x + 10, y + 20, 24);
        GameCanvas.iconSprite.drawFrame(graphics, x + 59, y + 20, 25);
        drawIconByType(graphics, 16 + heroIndex, x + 22, y + 4, 2);
        drawSprite(graphics, 26, x + 2, y + 40);
        drawHeroLevel(graphics, hero, x + 22 + 2, y + 30);
        drawStatBar(graphics, 0, hero, x + 8, y + 42);
        drawStatBar(graphics, 1, hero, x + 8, y + 52);
        // Rows 0 to 2 show the items in heroValues[14..16], looked up in baseTable, armorTable and
        // accessoryTable.
        for (int i = 0; i < 3; ++i) {
            int color = 0;
            switch (i) {
                case 0: {
                    textBase = 36;
                    color = textColor;
                    // Column 11 holds a rank. A positive rank replaces the white text colour.
                    if (hero.heroValues[14 + i] >= 0 && GameCanvas.baseTable[hero.heroValues[14 + i]][11] > 0) {
                        color = colorForRank(GameCanvas.baseTable[hero.heroValues[14 + i]][11]);
                        break;
                    }
                    break;
                }
                case 1: {
                    textBase = 706;
                    color = textColor;
                    if (hero.heroValues[14 + i] >= 0 && GameCanvas.armorTable[hero.heroValues[14 + i]][11] > 0) {
                        color = colorForRank(GameCanvas.armorTable[hero.heroValues[14 + i]][11]);
                        break;
                    }
                    break;
                }
                case 2: {
                    textBase = 866;
                    color = textColor;
                    if (hero.heroValues[14 + i] >= 0 && GameCanvas.accessoryTable[hero.heroValues[14 + i]][11] > 0) {
                        color = colorForRank(GameCanvas.accessoryTable[hero.heroValues[14 + i]][11]);
                        break;
                    }
                    break;
                }
            }
            if (selectedSlot == i) {
                drawIconByType(graphics, 29, x + 75, y + 1, 2);
            }
            else {
                drawIconByType(graphics, 32, x + 75, y + 1, 2);
            }
            // A negative item index means the slot is empty, and placeholder text 1930 + i is
            // drawn instead.
            if (hero.heroValues[14 + i] >= 0) {
                drawLabel(graphics, textBase + hero.heroValues[14 + i], x + 112, y + 2, 17, color, color);
            }
            else {
                drawLabel(graphics, 1930 + i, x + 112, y + 2, 17, textColor, outlineColor);
            }
            y += 20;
        }
    }
    
    static void drawHeroStatsPanel(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        final int height = sceneNode.bounds[3];
        final int heroIndex = sceneNode.params[0];
        final Sprite hero = GameCanvas.heroes[heroIndex];
        drawSeparatorLines(graphics, x + 10, y, x + width - 10, y);
        drawSeparatorLines(graphics, x + 10, y + height - 3, x + width - 10, y + height - 3);
        int iconX = x + 15;
        final int iconY = y + 3;
        for (int i = 0; i < 2; ++i) {
            drawSprite(graphics, 27, iconX, iconY);
            iconX += 65;
        }
        int statX = x + 17;
        // Two columns of three stats show heroValues[7..12]. For example, j 1 and k 2 reads index
        // 12 with icon 36.
        for (int j = 0; j < 2; ++j) {
            int statY = y + 5;
            for (int k = 0; k < 3; ++k) {
                drawIconByType(graphics, 31 + j * 3 + k, statX, statY, 1);
                drawSignedNumber(graphics, 65, false, hero.heroValues[7 + j * 3 + k], statX + 50, statY + 5, 24);
                statY += 15;
            }
            statX += 64;
        }
    }
    
    static void drawSelector(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        // The cursor follows the scroll of the first child's screen. Rows are 22 px apart, so row
        // 2 sits at y + 59.
        final int cursor = GameCanvas.cursorPositions[sceneNode.children[0].screenId];
        GameCanvas.iconSprite.drawFrame(graphics, x + 15, y + 15 + cursor * 22, 25);
        for (int i = 0; i < 3; ++i) {
            drawLabel(graphics, 1960 + i, x + 30, y + 8 + i * 22, 20, 16777215, 0);
        }
    }
    
    private static void drawHeroLevel(final Graphics graphics, final Sprite hero, final int x, final int y) {
        GameCanvas.iconSprite.paintAt(graphics, 29, x, y);
        // heroValues[13] is stored from 0 and shown from 1. The level checks in updateCombat add
        // the same 1.
        drawSignedNumber(graphics, 41, false, hero.heroValues[13] + 1, x + 24, y, 24);
    }
    
    private static void drawProgressBar(final Graphics graphics, final int barType, final int x, final int y, final int width, final int percent) {
        // The fill leaves 6 px for the frame, e.g. width 60 at 50 percent gives 27 px.
        final int fill = (width - 6) * percent / 100;
        graphics.setColor(13029326);
        graphics.drawLine(x, y, x + width - 5, y);
        graphics.drawLine(x, y + 5, x + width, y + 5);
        graphics.drawLine(x, y + 1, x, y + 4);
        graphics.drawLine(x + width - 5, y, x + width, y + 5);
        graphics.setColor(GameListener.barLightColors[barType]);
        graphics.drawLine(x + 1, y + 1, x + width - 6, y + 1);
        graphics.drawLine(x + 1, y + 4, x + width - 2, y + 4);
        graphics.drawLine(x + 1, y + 2, x + 1, y + 3);
        graphics.drawLine(x + width - 5, y + 1, x + width - 2, y + 4);
        graphics.setColor(GameListener.barFillColors[barType]);
        // The fill line is clipped to the bar interior. The clip is then restored to the full
        // 240x320 screen before the shadow line.
        graphics.setClip(x, y, width - 4, 4);
        graphics.drawLine(x + 2, y + 2, x + 2 + fill, y + 2);
        graphics.setColor(GameListener.barShadowColors[barType]);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawLine(x + 2, y + 3, x + 2 + fill, y + 3);
    }
    
    private static void drawBonusList(final Graphics graphics, final int slot, final int x, final int y) {
        for (int i = 0; i < GameCanvas.bonusCounts[slot]; ++i) {
            // Three entries fit per row at 70 px apart. Entries from index 3 on are drawn 20 px
            // lower.
            final int offsetX = i % 3 * 70;
            final int offsetY = (i / 3 == 0) ? 0 : 20;
            drawLabel(graphics, 1952 + GameCanvas.bonusStatIds[slot][i], x + offsetX, y + offsetY, 17, 0, 0);
            drawSignedNumber(graphics, 41, true, GameCanvas.bonusValues[slot][i], x + offsetX + GameListener.textOffsetX, y + offsetY + 5, 20);
        }
    }
    
    static void updateSkillList(final SceneNode sceneNode) {
        final SceneNode listNode = sceneNode.children[0];
        final SceneNode confirmNode = sceneNode.children[1];
        final SceneNode messageNode = sceneNode.children[2];
        final SceneNode infoNode = sceneNode.children[3];
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        // The child roles are fixed by position: 0 list, 1 confirm, 2 message, 3 info.
        confirmNode.params[0] = sceneNode.params[0];
        listNode.update();
        sceneNode.params[1] = 1;
        infoNode.params[0] = 3;
        infoNode.params[1] = listNode.model.itemId;
        infoNode.visible = true;
        // List resultCode 4 or 5 closes the screen. -1 also restores the model saved in topEntry
        // before leaving.
        if (listNode.resultCode == 4 || listNode.resultCode == 5) {
            infoNode.params[1] = listNode.model.itemId;
            sceneNode.goBack();
        }
        if (listNode.resultCode == -1) {
            listNode.model = listNode.topEntry;
            infoNode.visible = false;
            sceneNode.goBack();
        }
        if (listNode.selectedIndex >= 0) {
            listNode.selectedIndex = -1;
            // A negative value in cityTable column 12 blocks the item and shows text 1944 instead of
            // the confirm dialog.
            if (GameCanvas.cityTable[listNode.model.itemId][12] < 0) {
                noticeTextId = 1944;
                messageNode.show();
            }
            else {
                confirmNode.show();
                listNode.selectedIndex = -1;
                listNode.visible = false;
                // The confirm dialog gets the item id in params[3], because the list is hidden
                // while it is open.
                confirmNode.params[3] = listNode.model.itemId;
            }
        }
    }
    
    static void drawSkillMenu(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        final int selectedHero = sceneNode.params[0];
        final int focused = sceneNode.params[1];
        final int tabCount = sceneNode.params[2];
        int cursorRow = -1;
        final SceneNode list = sceneNode.children[0];
        // blink 0 or 1 draws markers at rest and 2 or 3 draws them 2 px lower, so they bob every
        // two frames.
        final int blink = (int)(GameCanvas.frameTick % 4L);
        for (int i = 0; i < tabCount; ++i) {
            if (i == selectedHero) {
                drawIconByType(graphics, 31, x + 7 + i * 36, y + 3, 2);
            }
            else {
                drawIconByType(graphics, 34, x + 7 + i * 36, y + 3, 2);
            }
        }
        int offsetX = 0;
        // fadeDir is used as the number of party entries in chosenIds to draw.
        for (int j = 0; j < GameCanvas.fadeDir; ++j) {
            int hasNew = 0;
            drawIconByType(graphics, 20 + GameCanvas.chosenIds[j], x + 21 + offsetX, y + 18, 2);
            offsetX += 36;
            final Sprite hero = GameCanvas.heroes[GameCanvas.chosenIds[j]];
            // skills entries are read from index 1. Entry 0 is never checked.
            for (int count = hero.skills.size(), k = 1; k < count; ++k) {
                if (GameCanvas.cityTable[hero.skills.at(k).itemId][12] >= 0 && hero.heroValues[13] + 1 >= GameCanvas.cityTable[hero.skills.at(k).itemId + 1][19]) {
                    hasNew = 1;
                    if (j == selectedHero && GameCanvas.cityTable[hero.skills.at(k).itemId][12] >= 0 && hero.heroValues[13] + 1 >= GameCanvas.cityTable[hero.skills.at(k).itemId][19]) {
                        // The row is shifted up by the list's scroll. For example, visibleRows 5
                        // and phase 1 give span 4 and a shift of 5 % 4 = 1 row.
                        final int span = list.visibleRows - 1;
                        final int scrolled = list.topRow + span;
                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        final int markerY = y + 50 + (k - 1 - ((scrolled > span) ? (scrolled % span) : 0)) * 20 - 5;
                        // Markers are drawn only while their row lies in the visible band between
                        // 135 and 210.
                        if (markerY > 135 && markerY < 210) {
                            GameCanvas.iconSprite.drawFrame(graphics, x + 10 + GameListener.textOffsetX + 70, markerY + ((blink < 2) ? 0 : 2), 75);
                        }
                    }
                }
            }
            if (hasNew != 0) {
                GameCanvas.iconSprite.drawFrame(graphics, x + 7 + j * 36 + 21, y + 3 + ((blink < 2) ? 0 : 2), 75);
            }
        }
        for (int l = 0; l < 4; ++l) {
            drawFramedBar(graphics, x, y + 51 + l * 20, width);
        }
        drawSprite(graphics, 26, x + 5, y + 24);
        drawSprite(graphics, 26, x + 80, y + 24);
        drawLabel(graphics, 2041, x + 35, y + 23, 17, 16777215, 16777215);
        drawLabel(graphics, 2043, x + 110, y + 23, 17, 16777215, 16777215);
        if (focused == 1) {
            // The cursor row is relative to the first visible row. It stays -1 when the menu is
            // not focused, and is passed that way to drawFrames.
            cursorRow = cursorPositions[sceneNode.screenId] - list.topRow;
            GameCanvas.iconSprite.drawFrame(graphics, x + 10, y + 50 + cursorRow * 20, 25);
        }
        drawRowEntries(graphics, list.topEntry, 1779, list.visibleRows, cursorRow, 3, x + 20, y + 60, 100, 20, 1);
    }
    
    static void updateSkillMenu(final SceneNode sceneNode) {
        final SceneNode panel = sceneNode.children[0];
        final SceneNode list = panel.children[0];
        boolean cancelled = false;
        int selection = 0;
        // List counter 4 or 5 reopens the panel and skips input for this frame.
        if (list.resultCode == 4 || list.resultCode == 5) {
            panel.show();
            return;
        }
        if (list.resultCode == -1) {
            leftKeyIcon = 79;
            rightKeyIcon = 80;
        }
        final int previous = cursorPositions[sceneNode.screenId];
        switch (menuState) {
            case 0: {
                selection = stepCursor(sceneNode.screenId, sceneNode.maxIndex, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
                cancelled = wasJustPressed(524288);
                break;
            }
            case 2: {
                advanceCommand(sceneNode);
                selection = cursorPositions[sceneNode.screenId];
                cancelled = SceneNode.backRequested;
                break;
            }
        }
        panel.params[0] = selection;
        panel.params[1] = 0;
        // A change of tab only reloads the list. Confirm and cancel act only on a frame where the
        // selection did not move.
        if (previous != selection) {
            list.model = GameCanvas.heroes[GameCanvas.chosenIds[selection]].skills.next;
            list.topEntry = list.model;
            // A hero with no flag model gives an empty list.
            if (list.model != null) {
                list.maxIndex = list.model.size();
            }
            else {
                list.maxIndex = 0;
            }
        }
        else if (actionMode >= 0) {
            // Confirming an empty list is ignored, so the panel never opens on nothing.
            if (list.maxIndex <= 0) {
                return;
            }
            panel.show();
            cursorPositions[list.screenId] = 0;
            list.topRow = 0;
        }
        else if (cancelled) {
            cursorPositions[sceneNode.screenId] = 0;
            panel.params[0] = -1;
            sceneNode.goBack();
        }
    }
    
    static void updateItemMenu(final SceneNode sceneNode) {
        final SceneNode listPanel = sceneNode.children[0];
        final SceneNode infoNode = sceneNode.children[1];
        final SceneNode heroPicker = sceneNode.children[2];
        final SceneNode messageNode = sceneNode.children[3];
        final SceneNode list = listPanel.children[0];
        final SceneNode pickerMessage = heroPicker.children[heroPicker.childCount - 1];
        boolean cancelled = false;
        int selection = 0;
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        // The checks below run in order, and each ends the frame, so only one outcome applies per
        // update.
        if (list.resultCode == 4 || list.resultCode == 5) {
            listPanel.show();
            infoNode.params[1] = list.model.itemId;
            return;
        }
        // In tab 0, an item with flagTable2 column 4 set to 1 is refused with text 2014 instead of
        // opening the hero picker.
        if (list.selectedIndex >= 0 && cursorPositions[sceneNode.screenId] == 0 && GameCanvas.flagTable2[list.model.itemId][4] == 1) {
            list.selectedIndex = -1;
            noticeTextId = 2014;
            messageNode.show();
            infoNode.visible = true;
            list.resultCode = 4;
            return;
        }
        if (list.selectedIndex >= 0 && cursorPositions[sceneNode.screenId] != 2) {
            heroPicker.show();
            // The item id is kept in params[0] because the list's model can change while the
            // picker is open.
            sceneNode.params[0] = list.model.itemId;
            heroPicker.params[0] = 1;
            list.selectedIndex = -1;
            listPanel.visible = false;
            infoNode.visible = false;
            return;
        }
        if (list.selectedIndex >= 0 && cursorPositions[sceneNode.screenId] == 2) {
            list.selectedIndex = -1;
            noticeTextId = 2014;
            messageNode.show();
            infoNode.visible = true;
            list.resultCode = 4;
            return;
        }
        // Picker counter -1 means the picker closed. It is reset to 0 so the result is handled
        // once.
        if (heroPicker.resultCode == -1) {
            // Only the first 21 of the 40 buffer entries are cleared before effects are written.
            for (int i = 0; i < 21; ++i) {
                GameCanvas.effectValues[i] = 0;
            }
            heroPicker.resultCode = 0;
            if (heroPicker.selectedIndex >= 0) {
                final Sprite hero = GameCanvas.heroes[GameCanvas.chosenIds[heroPicker.selectedIndex]];
                switch (cursorPositions[sceneNode.screenId]) {
                    case 0: {
                        updateEffectFlags(sceneNode.params[0], hero);
                        if (countActiveEffects() > 0) {
                            applyEffects(hero, 100, GameCanvas.effectValues);
                            // One unit is used up per hero. The picker stays open while the stack
                            // still has units.
                            adjustItem(list.model.itemId, 1, -1);
                            if (list.model.count > 0) {
                                heroPicker.show();
                                return;
                            }
                            clearEffects();
                            break;
                        }
                        heroPicker.show();
                        pickerMessage.show();
                        // Portrait index 2, 3 and 4 pick the message text. Any other value shows
                        // the message box with pendingText unchanged.
                        switch (GameCanvas.blockedEffectMask) {
                            case 2: {
                                noticeTextId = 1994;
                                return;
                            }
                            case 3: {
                                noticeTextId = 1996;
                                return;
                            }
                            case 4: {
                                noticeTextId = 1995;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        // itemDefs columns per item: 0 is the item given, 1 is a mask of allowed
                        // heroes, 2 is the required level.
                        final int itemId = GameCanvas.itemDefs[list.model.itemId][0];
                        final int allowedMask = GameCanvas.itemDefs[list.model.itemId][1];
                        final int requiredLevel = GameCanvas.itemDefs[list.model.itemId][2];
                        if (hero.hasSkill(itemId)) {
                            heroPicker.show();
                            pickerMessage.show();
                            noticeTextId = 2014;
                            return;
                        }
                        // Bit n of the mask allows hero n, e.g. mask 5 allows heroes 0 and 2.
                        if ((allowedMask & 1 << GameCanvas.chosenIds[heroPicker.selectedIndex]) == 0x0) {
                            heroPicker.show();
                            noticeTextId = 1919;
                            pickerMessage.show();
                            return;
                        }
                        if (hero.heroValues[13] + 1 < requiredLevel) {
                            heroPicker.show();
                            pickerMessage.show();
                            noticeTextId = 1938;
                            return;
                        }
                        hero.addSkill(itemId, 1);
                        adjustItem(list.model.itemId, 0, -1);
                        if (list.model.count > 0) {
                            heroPicker.show();
                            pickerMessage.show();
                            noticeTextId = 2000;
                            return;
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // The stack is used up, so the row is dropped and the list is rebuilt from the
                // tab's pool entry.
                heroPicker.visible = false;
                infoNode.visible = true;
                list.maxIndex--;
                listPanel.show();
                setSelection(listPanel, list, cursorPositions[sceneNode.screenId]);
                return;
            }
            listPanel.show();
            heroPicker.visible = false;
            infoNode.visible = true;
            return;
        }
        else {
            final int previous = cursorPositions[sceneNode.screenId];
            switch (menuState) {
                case 0: {
                    selection = stepCursor(sceneNode.screenId, sceneNode.maxIndex, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
                    cancelled = wasJustPressed(524288);
                    break;
                }
                case 2: {
                    advanceCommand(sceneNode);
                    selection = cursorPositions[sceneNode.screenId];
                    cancelled = SceneNode.backRequested;
                    break;
                }
            }
            listPanel.params[0] = selection;
            listPanel.params[1] = 0;
            infoNode.visible = false;
            if (previous != selection) {
                // The tab index is used directly as the listHeads index.
                assignCellNode(GameCanvas.listHeads[selection + 0], list);
                if (list.model != null) {
                    list.maxIndex = list.model.size();
                }
                else {
                    list.maxIndex = 0;
                }
            }
            else if (actionMode >= 0) {
                if (list.maxIndex <= 0) {
                    return;
                }
                listPanel.show();
                cursorPositions[list.screenId] = 0;
                list.topRow = 0;
                list.model = GameCanvas.listHeads[0 + selection].next;
                list.topEntry = list.model;
                infoNode.visible = true;
                infoNode.params[0] = 0 + selection;
                infoNode.params[1] = list.model.itemId;
            }
            else if (cancelled) {
                cursorPositions[sceneNode.screenId] = 0;
                // Cancel leaves the list panel showing pool 0, so the screen reopens on the first
                // tab.
                assignCellNode(GameCanvas.listHeads[0], list);
                list.maxIndex = GameCanvas.listHeads[0].size() - 1;
                listPanel.params[0] = -1;
                sceneNode.goBack();
            }
            return;
        }
    }
    
    private static void setSelection(final SceneNode owner, final SceneNode list, final int index) {
        // A negative index clears the list instead of reading listHeads.
        if (index >= 0) {
            list.model = GameCanvas.listHeads[index].next;
        }
        else {
            list.model = null;
        }
        list.topEntry = list.model;
        list.topRow = 0;
        cursorPositions[owner.screenId] = 0;
    }
    
    static void updateIdle(final SceneNode sceneNode) {
        final SceneNode child = sceneNode.children[0];
        child.update();
        sceneNode.params[1] = 1;
        // Any closing state of the child (-1, 4, 5) or a confirmed row returns from this screen.
        if (child.resultCode == -1 || child.resultCode == 4 || child.resultCode == 5 || child.selectedIndex >= 0) {
            sceneNode.goBack();
        }
    }
    
    static {
        GameCanvas.dialog = null;
        GameCanvas.titleMenu = null;
        GameCanvas.battlePanel = null;
        GameCanvas.listHeads = new Effect[12];
        GameCanvas.heroValues = new int[16];
        GameCanvas.statusValues = new int[16];
        GameCanvas.tileImages = null;
        GameCanvas.frameTick = 0L;
        GameCanvas.iconSprite = null;
        GameCanvas.heroes = null;
        GameCanvas.leftKeyIcon = -1;
        GameCanvas.rightKeyIcon = -1;
        GameCanvas.menuState = 0;
        // There is one scroll position per screenId, so screen ids must stay below 32.
        GameCanvas.cursorPositions = new int[32];
        GameCanvas.actionMode = -1;
        GameCanvas.fadeDir = 0;
        GameCanvas.chosenIds = new int[4];
        // There are two entry slots, each holding at most 10 id/value pairs.
        GameCanvas.bonusCounts = new int[2];
        GameCanvas.bonusValues = new int[2][10];
        GameCanvas.bonusStatIds = new int[2][10];
        GameCanvas.effectValues = new int[40];
        GameCanvas.blockedEffectMask = 0;
    }
    static boolean exitRequested = false;

    /**
     * Children have a fixed order: list, prompt, effect, message box, next-level panel. Checks run
     * in this order: message box result, list cursor move, list back, then effect results, then
     * menu input.
     */
    static void updateForgeMenu(SceneNode node) {

        SceneNode list = node.children[0];
        SceneNode prompt = node.children[1];
        SceneNode effect = node.children[2];
        SceneNode messageBox = node.children[3];
        SceneNode nextLevelPanel = node.children[4];
        SceneNode selectedUnit = list.children[0];

        boolean backPressed = false;
        int selection = 0;
        leftKeyIcon = 79;
        rightKeyIcon = 80;


        // A counter of 1 on the message box is left by a finished purchase, and the effect panel
        // is reopened on the next call.
        if (messageBox.resultCode == 1) {
            messageBox.resultCode = 0;
            effect.show();
            prompt.params[1] = selectedUnit.model.itemId;
        } else {
            // counters 4 and 5 mean the list cursor moved up or down
            if (selectedUnit.resultCode == 4 || selectedUnit.resultCode == 5) {
                selectedUnit.resultCode = 0;
                list.show();
                prompt.params[1] = selectedUnit.model.itemId;
                return;
            }


            if (selectedUnit.resultCode == -1) {
                selectedUnit.resultCode = 0;
                prompt.visible = false;
                return;
            } else {
                // Once message 1937 is closed with -1 while scriptVars[3] is positive, the
                // next-level panel opens. The same check sits in updateSkillUpgrade.
                if (messageBox.resultCode == -1 && noticeTextId == 1937 && scriptVars[3] > 0) {
                    messageBox.resultCode = 0;
                    exitRequested = false;
                    nextLevelPanel.show();
                }

                int dialog;
                if (selectedUnit.selectedIndex >= 0) {
                    effect.show();
                    selectedUnit.selectedIndex = -1;
                    list.visible = false;
                    prompt.visible = false;
                    // The tab index plus 4 picks both the listHeads list and the table case in
                    // setupTableEntry. Tab 0 gives 4 (baseTable), 1 gives 5 (armorTable) and 2
                    // gives 6 (accessoryTable).
                    effect.params[0] = 4 + cursorPositions[node.screenId];
                    effect.params[1] = selectedUnit.model.itemId;
                    setupTableEntry(effect);
                } else if (effect.resultCode == 1) {
                    effect.resultCode = 0;
                    dialog = effect.params[0];
                    int leftId = effect.params[1];
                    int rightId = effect.params[2];
                    int cost = effect.params[3];
                    messageBox.show();
                    // The purchase removes one of leftId and adds one of rightId. It then rebinds
                    // the list length and makes the new row current, so the effect panel shows it.
                    if (gold >= cost) {
                        gold -= cost;
                        GameCanvas.adjustItem(leftId, dialog - 2, -1);
                        GameCanvas.adjustItem(rightId, dialog - 2, 1);
                        // remaining is the last valid index, one less than the list size.
                        list.maxIndex = listHeads[dialog].size() - 1;
                        selectedUnit.maxIndex = list.maxIndex;
                        effect.params[1] = effect.params[2];
                        setSelection(list, selectedUnit, effect.params[0]);
                        noticeTextId = 1963;
                        messageBox.resultCode = 1;
                        effect.visible = false;
                        list.visible = true;
                        prompt.visible = true;
                    } else {
                        noticeTextId = 1937;
                        list.visible = true;
                        prompt.visible = true;
                        setSelection(list, selectedUnit, effect.params[0]);
                    }
                } else if (effect.resultCode == 2) {
                    effect.resultCode = 0;
                    messageBox.show();
                    noticeTextId = 1943;
                    list.visible = true;
                    effect.visible = false;
                } else if (effect.resultCode == -1) {
                    effect.resultCode = 0;
                    list.show();
                    prompt.visible = true;
                    if (selectedUnit.model.count <= 0) {
                        list.show();
                        setSelection(list, selectedUnit, effect.params[0]);
                    }
                } else {
                    dialog = cursorPositions[node.screenId];
                    switch (menuState) {
                        case 0:
                            selection = stepCursor(node.screenId, node.maxIndex, wasJustPressed(4112),
                                    wasJustPressed(1032), wasJustPressed(264224), true);
                            if (wasJustPressed(524288)) {
                                backPressed = true;
                            }
                            break;
                        case 2:
                            advanceCommand(node);
                            selection = cursorPositions[node.screenId];
                            if (SceneNode.backRequested) {
                                backPressed = true;
                            }
                    }

                    list.params[0] = selection;
                    list.params[1] = 0;
                    // A tab change rebinds the list to that tab's listHeads and returns at once, so
                    // a selection is never handled on the same call.
                    if (dialog != selection) {
                        assignCellNode(listHeads[selection + 4], selectedUnit);
                        if (selectedUnit.model != null) {
                            selectedUnit.maxIndex = selectedUnit.model.size();
                        } else {
                            selectedUnit.maxIndex = 0;
                        }
                        return;
                    } else if (actionMode >= 0) {
                        // An empty list cannot be entered. Otherwise the cursor restarts at 0 on
                        // the first entry.
                        if (selectedUnit.maxIndex <= 0) {
                            return;
                        }
                        list.show();
                        cursorPositions[selectedUnit.screenId] = 0;
                        selectedUnit.topRow = 0;
                        selectedUnit.model = listHeads[4 + selection].next;
                        selectedUnit.topEntry = selectedUnit.model;
                        prompt.visible = true;
                        prompt.params[0] = selection + 4;
                        prompt.params[1] = selectedUnit.model.itemId;
                        return;
                    } else {
                        // Leaving resets the cursor to tab 0 and its list, so the menu reopens on
                        // the first tab.
                        if (backPressed) {
                            cursorPositions[node.screenId] = 0;
                            assignCellNode(listHeads[4], selectedUnit);
                            selectedUnit.maxIndex = listHeads[4].size() - 1;
                            list.params[0] = -1;
                            node.goBack();
                        }

                    }
                }
            }
        }
    }

    static void updateSkillUpgrade(SceneNode node) {

        SceneNode messageBox = node.children[0];
        SceneNode parentPanel = node.parent.children[3];
        SceneNode nextLevelPanel = node.children[1];
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        parentPanel.visible = false;
        if (messageBox.resultCode == -1 && noticeTextId == 1937 && scriptVars[3] > 0) {
            messageBox.resultCode = 0;
            exitRequested = false;
            nextLevelPanel.show();
        }

        // params[3] is the current cityTable row and the requirement is read from the next row, so
        // params[3] + 1 must be a valid row. params[4] is 1 while heroValues[13] + 1 reaches
        // column 19 of that row.
        if (heroes[chosenIds[node.params[0]]].heroValues[13] + 1 >= cityTable[node.params[3] + 1][19]) {
            node.params[4] = 1;
        } else {
            node.params[4] = 0;
        }

        if (wasJustPressed(264224)) {
            if (gold >= cityTable[node.params[3] + 1][20] && (heroes[chosenIds[node.params[0]]].heroValues[13]) + 1 >= cityTable[node.params[3] + 1][19]) {
                heroes[chosenIds[node.params[0]]].skills.find(node.params[3]).itemId = cityTable[node.params[3]][12];

                gold -= cityTable[node.params[3] + 1][20];
                System.out.println(new StringBuffer().append("角色").append(cursorPositions[24]).append("技能升级成功!").toString());
                node.hide();
                node.resultCode = 1;
                return;
            } else {
                node.resultCode = 1;
                // When both checks fail, the requirement message 1938 wins over the gold message.
                if (heroes[chosenIds[node.params[0]]].heroValues[13] + 1 < cityTable[node.params[3] + 1][19]) {
                    noticeTextId = 1938;

                } else if (gold < cityTable[node.params[3] + 1][20]) {

                    noticeTextId = 1937;
                }
                messageBox.show();
                return;
            }
        }

        if (wasJustPressed(524288)) {
            node.hide();
            node.resultCode = -1;
        }

    }


    /**
     * params[1] is the current row and params[2] the row it leads to, read from column 10. A
     * negative params[2] means there is none, and its cost params[3] is then 0. Codes other than 4
     * to 6 leave params[2..4] as they were before loading.
     */
    private static void setupTableEntry(SceneNode node) {
        switch (node.params[0]) {
            case 4:
                node.params[2] = baseTable[node.params[1]][10];
                node.params[3] = node.params[2] >= 0 ? baseTable[node.params[2]][6] : 0;
                node.params[4] = baseTable[node.params[1]][8];
                break;
            case 5:
                node.params[2] = armorTable[node.params[1]][10];
                node.params[3] = node.params[2] >= 0 ? armorTable[node.params[2]][6] : 0;
                node.params[4] = armorTable[node.params[1]][8];
                break;
            case 6:
                node.params[2] = accessoryTable[node.params[1]][10];
                node.params[3] = node.params[2] >= 0 ? accessoryTable[node.params[2]][6] : 0;
                node.params[4] = accessoryTable[node.params[1]][8];
                break;
            default:
                break;
        }

        loadBonuses(node.params[1], node.params[0], 0);
        loadBonuses(node.params[2], node.params[0], 1);
        node.visible = true;
    }

    static void updateWaitForChild(SceneNode node) {

        SceneNode child = node.children[0];
        child.update();
        node.params[1] = 1;

        // The non-short-circuit | evaluates every test. Any of back, a cursor move or a selection
        // in the child closes this node with counter -1.
        if (child.resultCode == -1
                | child.resultCode == 4
                | child.resultCode == 5
                | child.selectedIndex >= 0) {
            node.resultCode = -1;
            node.goBack();
        }

    }

    static void updateConfirm(SceneNode node) {
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        // animSteps of 20 is handled once, since it is bumped to 21 at once. A negative params[2]
        // then closes the box by itself with counter 2.
        if (node.animSteps == 20) {
            ++node.animSteps;
            if (node.params[2] < 0) {
                node.resultCode = 2;
                node.hide();
            }

        } else if (wasJustPressed(264224)) {
            node.hide();
            node.resultCode = 1;
        } else if (wasJustPressed(524288)) {
            node.hide();
            node.resultCode = -1;
        }
    }

    /**
     * Leaves a result code in counter for the owner: 0 nothing, 4 moved back, 5 moved forward, 6
     * wrapped, -1 exit. A selection sets selectedIndex instead. model follows the cursor entry and
     * topEntry the first visible entry. Without navKeys no input is read and resultCode stays 0.
     */
    static void updateScrollList(SceneNode node) {
        boolean exitBtn = false;
        node.resultCode = 0;
        if (node.navKeys != null) {
            int previousOffset = cursorPositions[node.screenId];
            int newOffset = 0;
            switch (menuState) {
                case 0:
                    newOffset = stepCursor(node.screenId, node.maxIndex, wasJustPressed(node.navKeys[0]),
                            wasJustPressed(node.navKeys[1]), wasJustPressed(node.navKeys[2]),
                            node.wrapCursor);
                    if (wasJustPressed(524288)) {
                        exitBtn = true;
                    }
                    break;
                case 2:
                    advanceCommand(node);
                    newOffset = cursorPositions[node.screenId];
                    if (SceneNode.backRequested) {
                        exitBtn = true;
                    }
                default:
                    break;
            }

            if (cursorWrapped) {
                // On a wrap the first visible row is set from the new cursor alone. model and
                // topEntry are not moved here, so the owner must rebind them when it sees resultCode
                // 6.
                node.topRow = newOffset >= node.visibleRows ? newOffset - node.visibleRows + 1 : 0;
                node.resultCode = 6;
                return;
            } else if (newOffset > previousOffset) {
                if (node.model != null) {
                    node.model = node.model.next;
                }

                // topRow is the index of the first visible row and visibleRows is the number of rows
                // shown. With visibleRows 4 and topRow 0, moving the cursor to 4 gives 4 - 0 >= 4,
                // so topRow becomes 1 and topEntry advances one entry.
                if (cursorPositions[node.screenId] - node.topRow >= node.visibleRows) {
                    ++node.topRow;
                    if (node.topEntry != null) {
                        node.topEntry = node.topEntry.next;
                    }
                }

                node.resultCode = 5;
                return;
            } else if (newOffset < previousOffset) {
                if (node.model != null) {
                    node.model = node.model.prev;
                }

                if (cursorPositions[node.screenId] < node.topRow) {
                    --node.topRow;
                    if (node.topEntry != null) {
                        node.topEntry = node.topEntry.prev;
                    }
                }

                node.resultCode = 4;
                return;
            } else if (actionMode >= 0) {
                node.selectedIndex = actionMode;
                return;
            }
        }

        if (exitBtn) {
            node.resultCode = -1;
        }

    }

    static void updateBattleSkillMenu(SceneNode node) {
        boolean confirmed = false;
        SceneNode pickList = node.children[0];
        SceneNode messageBox = node.children[1];
        SceneNode stage = node.children[2];
        renderFlags = 0;

        switch (menuState) {
            case 0:
                pickList.update();
                stage.params[1] = pickList.model.itemId;
                if (pickList.selectedIndex >= 0) {
                    pickList.selectedIndex = -1;
                    confirmed = true;
                } else if (pickList.resultCode == -1) {
                    pickList.resultCode = 0;
                    node.hide();
                    node.clearChildren();
                }
                break;

            case 1:
            case 2:
                advanceCommand(node);
                // The entry is taken by actionMode counted from topEntry, the first visible
                // entry.
                if (SceneNode.confirmRequested) {
                    pickList.model = pickList.topEntry.at(actionMode);
                    confirmed = true;
                }
            default:
                break;
        }

        if (confirmed) {
            actionTarget = pickList.model.itemId;
            // This is read before menuParams[1] is tested, so a value of -1 still reads slot 0.
            Effect currentSkill = activeSprite.skills.at(menuParams[1] + 1);
            if (menuParams[1] >= 0 && actionTarget != currentSkill.itemId) {
                openResultScene();
            } else {
                int cost;
                // a negative cost is paid in gold, a positive one from heroValues[5]
                if ((cost = cityTable[actionTarget][3]) < 0) {
                    if (gold >= Math.abs(cost) && cityTable[actionTarget][18] > 0) {
                        beginAttack(node);
                        return;
                    }

                    // A zero in column 18 shows message 1946 ahead of any shortage message, in
                    // both cost branches.
                    if (cityTable[actionTarget][18] == 0) {
                        noticeTextId = 1946;
                        messageBox.show();
                        return;
                    }

                    if (gold < Math.abs(cost)) {
                        noticeTextId = 1937;
                        messageBox.show();
                        return;
                    }
                } else {
                    if (activeSprite.heroValues[5] >= cost && cityTable[actionTarget][18] > 0) {
                        beginAttack(node);
                        // heroValues[17] of 0 adds bit 1024 to overlayFlags after the attack has
                        // begun.
                        if (activeSprite.heroValues[17] == 0) {
                            overlayFlags |= 1024;
                            return;
                        }

                        return;
                    }

                    if (cityTable[actionTarget][18] == 0) {
                        noticeTextId = 1946;
                        messageBox.show();
                        return;
                    }

                    if (activeSprite.heroValues[5] < cost) {
                        noticeTextId = 1976;
                        messageBox.show();
                        return;
                    }
                }
            }
        }

    }

    private static void beginAttack(SceneNode node) {
        // Flags must exist before the unit mask is built from them, and both before the first
        // active unit is picked. The node is closed before the mode change.
        actionFlags = getActionFlags(1, actionTarget);
        targetMask = buildUnitMask(actionFlags);
        targetLimit = cityTable[actionTarget][1];
        activeIndex = findNextActiveUnit(currentUnitIndex, 1, true);
        node.hide();
        node.clearChildren();
        changeMode(3);
    }


    static void updateBattleItemMenu(SceneNode node) {
        SceneNode pickList = node.children[0];
        SceneNode msgBox = node.children[1];
        SceneNode endBox = node.children[2];
        renderFlags = 0;
        pickList.update();
        if (pickList.selectedIndex >= 0) {
            pickList.selectedIndex = -1;
            actionTarget = pickList.model.itemId;
            actionFlags = getActionFlags(2, actionTarget);
            targetMask = buildUnitMask(actionFlags);
            overlayFlags |= 512;
            // An empty unit mask shows message 1918 and keeps the pick list open. Bit 512 of
            // overlayFlags is already set at this point.
            if (targetMask == 0) {
                endBox.show();
                noticeTextId = 1918;
                return;
            }

            targetLimit = flagTable2[pickList.model.itemId][3];
            activeIndex = findNextActiveUnit(currentUnitIndex, 1, true);
            changeMode(3);
            node.hide();
            node.clearChildren();
            setMode((byte) 3);
            return;
        }

        if (pickList.resultCode == 4 || pickList.resultCode == 5) {
            msgBox.params[1] = pickList.model.itemId;
        }

        if (pickList.resultCode == -1) {
            pickList.resultCode = 0;
            node.hide();
            node.clearChildren();
        }

    }

    static void openMoreGames() {
        setStateCode((byte) 15);
    }


    static void drawBattleSkillList(Graphics g, SceneNode node) {

        int x = node.bounds[0];
        int y = node.bounds[1];
        int w = node.bounds[2];
        int x0 = x + 11;
        int w0 = w - 22;
        SceneNode headerNode = node.children[0];
        // This is the cursor row inside the visible window. With cursor 5 and topRow 3, offset is 2
        // and the highlight sits at y + 36 + 2 * 25 = y + 86.
        int offset = cursorPositions[node.screenId] - headerNode.topRow;
        drawHeaderBar(g, x + 9, x + w - 9, y + 9, iconSprite.getWidth(13));
        drawLabel(g, 2038, x + 22, y + 14, 20, 16777215, 16777215);
        drawLabel(g, 2042, x + 78, y + 14, 20, 16777215, 16777215);
        int rowY = y + 50;
        short cursor = 25;
        fillClippedRect(g, 16777215, x0, y + 36 + offset * cursor, w0, 22);

        for (int i = 0; i < 4; ++i) {
            drawFramedBar(g, x0, rowY, w0);
            rowY += cursor;
        }

        // Same layout as drawBattleItemList, but labels start at 1779 and values are costs from
        // column 3 of cityTable. Rows with 0 in column 18 get their own colors.
        drawRowEntries(g, headerNode.topEntry, 1779, headerNode.visibleRows, offset, 1, x + 18, y + 58, 78, cursor, 1);
    }

    static void drawBattleItemList(Graphics g, SceneNode node) {
        SceneNode headerNode = node.children[0];
        int x = node.bounds[0];
        int y = node.bounds[1];
        int w = node.bounds[2];
        int x0 = x + 11;
        int w0 = w - 22;
        short cursor = 25;
        int offset = cursorPositions[node.screenId] - headerNode.topRow;
        drawHeaderBar(g, x + 9, x + w - 9, y + 9, iconSprite.getWidth(13));
        drawLabel(g, 2038, x + 22, y + 14, 20, 16777215, 16777215);
        drawLabel(g, 2042, x + 78, y + 14, 20, 16777215, 16777215);
        int rowY = y + 50;
        fillClippedRect(g, 16777215, x0, y + 36 + offset * cursor, w0, 22);

        for (int i = 0; i < 4; ++i) {
            drawFramedBar(g, x0, rowY, w0);
            rowY += cursor;
        }

        drawRowEntries(g, headerNode.topEntry, 0, headerNode.visibleRows, offset, 0, x + 18, y + 58, 78, cursor, 0);
    }

    static void drawTabbedMenu(Graphics g, SceneNode node) {

        int x = node.bounds[0];
        int y = node.bounds[1];
        int w = node.bounds[2];
        int tabIndex = node.params[0];
        int listFocused = node.params[1];
        int dataKind = 0;
        // Stays -1 while the list is unfocused, so drawRowEntries matches no row and nothing is
        // highlighted.
        int offset = -1;
        SceneNode headerNode = node.children[0];

        // Tabs are 48 pixels apart. The selected one uses icons 30 and 44 + tab, the others use 33
        // and 47 + tab.
        for (int tab = 0; tab < 3; ++tab) {
            if (tab == tabIndex) {
                drawIconByType(g, 30, x + 5 + tab * 48, y + 3, 2);
                drawIconByType(g, 44 + tab, x + 29 + tab * 48, y + 13, 2);
            } else {
                drawIconByType(g, 33, x + 5 + tab * 48, y + 3, 2);
                drawIconByType(g, 47 + tab, x + 29 + tab * 48, y + 13, 2);
            }
        }

        int y0 = y + 51;

        for (int i = 0; i < 4; ++i) {
            drawFramedBar(g, x, y0 + i * 20, w);
        }

        drawSprite(g, 26, x + 5, y + 24);
        drawSprite(g, 26, x + 80, y + 24);
        drawLabel(g, 2038, x + 35, y + 23, 17, 16777215, 16777215);
        drawLabel(g, 2039, x + 110, y + 23, 17, 16777215, 16777215);
        switch (tabIndex) {
            case 0:
                dataKind = 0;
                break;
            case 1:
                dataKind = 1034;
                break;
            case 2:
                dataKind = 1042;
        }

        if (listFocused == 1) {
            offset = cursorPositions[node.screenId] - headerNode.topRow;
            iconSprite.drawFrame(g, x + 10, y + 50 + offset * 20, 25);
        }

        drawRowEntries(g, headerNode.topEntry, dataKind, headerNode.visibleRows, offset, 0, x + 20, y + 60, 100, 20, 0);
    }

    /**
     * Draws up to rows entries along the next links and stops early at a null entry. The label id
     * is typeId plus the id base. A negative typeId draws label 1967 without a value.
     */
    private static void drawRowEntries(Graphics g, Effect entry, int id, int rows, int selectedRow, int valueMode, int x, int y, int txOffset, int stepY, int styleMode) {
        int rankRx = 0;
        int rankDx = 0;
        String dataText = null;

        for (int i = 0; i < rows; ++i) {
            if (entry == null) {
                return;
            }

            switch (styleMode) {
                case 0:
                    if (selectedRow == i) {
                        rankRx = 16711680;
                    } else {
                        rankRx = 0;
                    }
                    break;
                case 1:
                    if (selectedRow == i) {
                        rankRx = 16711680;
                        if (cityTable[entry.itemId][18] == 0) {
                            rankRx = 9921827;
                        }
                    } else {
                        rankRx = 0;
                        if (cityTable[entry.itemId][18] == 0) {
                            rankRx = 13211996;
                        }
                    }
            }

            switch (id) {
                case 36:
                    // For the three item label bases, a positive rank in column 11 overrides the
                    // row color.
                    if (entry.itemId >= 0 && baseTable[entry.itemId][11] > 0) {
                        rankDx = colorForRank(baseTable[entry.itemId][11]);
                    } else {
                        rankDx = rankRx;
                    }
                    break;
                case 706:
                    if (entry.itemId >= 0 && armorTable[entry.itemId][11] > 0) {
                        rankDx = colorForRank(armorTable[entry.itemId][11]);
                    } else {
                        rankDx = rankRx;
                    }
                    break;
                case 866:
                    if (entry.itemId >= 0 && accessoryTable[entry.itemId][11] > 0) {
                        rankDx = colorForRank(accessoryTable[entry.itemId][11]);
                    } else {
                        rankDx = rankRx;
                    }
            }

            switch (valueMode) {
                case 0:
                    int val = entry.count;
                    dataText = "" + val;
                    break;
                case 1:
                    int cost = cityTable[entry.itemId][3];
                    dataText = "" + cost;
                    break;
                case 3:
                    int turns = cityTable[entry.itemId][18];
                    dataText = "" + turns;
                    // A column 18 value of 0 is shown as "--" instead of the number.
                    if (cityTable[entry.itemId][18] == 0) {
                        dataText = "--";
                    }
            }

            if (entry.itemId >= 0) {
                if (id == 36 || id == 706 || id == 866) {
                    drawLabel(g, entry.itemId + id, x, y, 36, rankDx, rankDx);
                    drawOutlinedText(g, dataText, x + txOffset, y, 36, rankDx, rankDx);
                } else {
                    drawLabel(g, entry.itemId + id, x, y, 36, rankRx, rankRx);
                    drawOutlinedText(g, dataText, x + txOffset, y, 36, rankRx, rankRx);
                }
            } else {
                drawLabel(g, 1967, x, y, 36, rankRx, rankRx);
            }

            entry = entry.next;
            y += stepY;
        }
    }

    /**
     * Ranks outside 1 to 4 give color 0.
     */
    private static int colorForRank(int rank) {
        int color = 0;
        switch (rank) {
            case 1:
                color = 851712;
                break;
            case 2:
                color = 255;
                break;
            case 3:
                color = 10223871;
                break;
            case 4:
                color = 16672514;
        }
        return color;
    }

    private static void drawFramedBar(Graphics g, int x, int y, int width) {
        // Both end caps use frame 6, the right one drawn with transform 3. The line joins them 3
        // pixels above the bottom of the cap.
        int edge = iconSprite.getWidth(6);
        int edgeHeight = iconSprite.getHeight(6);
        iconSprite.drawFrame(g, 6, x, y, 1);
        iconSprite.drawFrame(g, 6, x + width - edge, y, 3);
        drawSeparatorLines(g, x + edge, y + edgeHeight - 3, x + width - edge, y + edgeHeight - 3);
    }

    private static void drawSoftKeyIcons(Graphics g, int left, int right, int y, int leftIcon, int rightIcon) {
        // Resets the clip to the full 240 by 320 area before drawing.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (leftIcon >= 0) {
            drawIconByType(g, leftIcon, left + 0, y - 14, 2);
        }
        if (rightIcon >= 0) {
            drawIconByType(g, 80, right - 25, y - 14, 2);
        }
    }

    private static void drawIconByType(Graphics g, int type, int x, int y, int mode) {
        // Negative types, and modes other than 0, 1 and 2, draw nothing.
        if (type >= 0) {
            switch (mode) {
                case 0:
                    drawLabel(g, type, x, y, 20, 0, 0);
                    break;
                case 1:
                    iconSprite.paintAt(g, type, x, y);
                    break;
                case 2:
                    iconSprite.drawFrame(g, x, y, type);

            }
        }
    }
/**
 * Screen and menu state is kept in static fields, and each update or draw handler gets the
 * SceneNode it serves.
 */

    /**
     * Entries 4 to 6 hold the lists for the three shop tabs.
     */
    /**
     * List heads. The head cell holds no entry; the entries start at next. Slot 7 holds the
     * purchase list, 8 the sale list, and 10 the select panel's list.
     */
    /**
	 * listHeads[11] heads the owned item list walked by saveRecords, updateItemCounts and
	 * buildItemList.
	 */
    /**
     * releaseAllEffects walks exactly 12 heads, so this size and that loop must stay equal, and
     * every slot must be filled before it runs.
     */
    static Effect[] listHeads = new Effect[12];
    static int score = 0;
    /**
     * Both start at -1; each update handler sets them to 79/80, and drawSaveSlot hands them on
     * to drawSoftKeyIcons.
     */
    static int leftKeyIcon = -1;
    /**
     * A negative value means no action is pending; handlers only act on values of 0 or more.
     */
    static int actionMode = -1;
    static boolean menuEnabled = true;

    // Equipment panel: choose hero and slot, equip from the item list or buy an item.
    static void updateEquipMenu(SceneNode node) {
        SceneNode offHeroCurrent = node.children[0];
        SceneNode offFieldCurrent = node.children[1];
        SceneNode offFieldBuy = node.children[2];
        SceneNode entryList = node.children[3];
        SceneNode getEquipType = node.children[4];
        SceneNode getEquipEntry = node.children[5];
        SceneNode equipEntry = node.children[6];
        SceneNode statsCurrent = entryList.children[0];
        SceneNode offReject = node.children[7];
        boolean backPressed = false;
        int heroIndex = 0;
        int fieldIndex = 0;
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        // Read before stepCursor moves the cursors, so the comparisons further down can tell which
        // cursor changed this frame.
        int prevHeroIndex = cursorPositions[node.screenId];
        int prevFieldIndex = cursorPositions[4];
        switch (menuState) {
            case 0: {
                // fieldIndex 0..2 picks the slot: heroValues[14 + fieldIndex], item type 2 +
                // fieldIndex and display entry fieldIndex + 4. For example, 1 gives
                // heroValues[15], type 3 and entry 5, which drawLevelInfo reads from armorTable.
                heroIndex = stepCursor(node.screenId, node.maxIndex, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
                fieldIndex = stepCursor(4, 3, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), true);
                backPressed = wasJustPressed(524288);
            }
            break;
            case 2: {
                advanceCommand(node);
                heroIndex = cursorPositions[node.screenId];
                fieldIndex = cursorPositions[4];
                backPressed = SceneNode.backRequested;
            }
            break;
            // In any other menu state both indexes stay 0, so the first hero and first slot are
            // used.
            default:
                break;
        }

        // chosenIds maps a party position to a hero id, and heroes is indexed by hero id.
        final Sprite hero = heroes[chosenIds[heroIndex]];

        // A result of -1 means the list was cancelled; clearing it to 0 makes this run once, and
        // the slot display goes back to the equipped item.
        if (entryList.resultCode == -1) {
            entryList.resultCode = 0;
            offFieldBuy.params[0] = fieldIndex + 4;
            offFieldBuy.params[1] = hero.heroValues[14 + fieldIndex];
        }

        // Result 1 is also set after a purchase, so a bought item goes through this level check on
        // the next update. The branch returns, so nothing else runs this frame.
        if (equipEntry.resultCode == 1) {
            equipEntry.resultCode = 0;
            int getType = getEquipType.params[0] - 4;
            int nextFieldIndex = getEquipType.params[4];
            offFieldBuy.params[1] = getEquipType.params[1];

            // A hero passes when heroValues[13] + 1 reaches the required level; a value of 4
            // allows items needing level 5 or less.
            if (hero.heroValues[13] + 1 >= nextFieldIndex) {
                getEquipType.show();
            } else {
                equipEntry.show();
                noticeTextId = 1916;
                adjustItem(hero.heroValues[14 + getType], 2 + getType, 1);
                hero.heroValues[14 + getType] = -1;
                getEquipType.visible = false;
                offHeroCurrent.visible = true;
                offFieldCurrent.visible = true;
                offFieldBuy.visible = true;
            }
            recomputeHeroStats(chosenIds[heroIndex]);
            return;
        } else {
            offFieldBuy.visible = true;
        }

        // Display values are rewritten only when a cursor moved, not on every frame.
        if (prevHeroIndex != heroIndex) {
            offHeroCurrent.params[1] = chosenIds[heroIndex];
            offFieldCurrent.params[0] = chosenIds[heroIndex];
            offFieldBuy.params[1] = hero.heroValues[14 + fieldIndex];
        }

        if (prevFieldIndex != fieldIndex) {
            offHeroCurrent.params[0] = fieldIndex;
            offFieldBuy.params[0] = fieldIndex + 4;
            offFieldBuy.params[1] = hero.heroValues[14 + fieldIndex];
        }

        // A pending action only opens the choice menu; the rest waits for a later frame.
        if (actionMode >= 0) {
            getEquipEntry.show();
            return;
        }

        // Choice 0 opens the owned-item list for this slot; choice 1 opens getEquipType for the
        // equipped item, or only a message when the slot holds -1.
        if (getEquipEntry.selectedIndex >= 0) {
            switch (getEquipEntry.selectedIndex) {
                case 0:
                    buildEquipList(fieldIndex + 4, statsCurrent, chosenIds[heroIndex]);
                    entryList.show();
                    entryList.params[0] = fieldIndex;
                    offHeroCurrent.visible = false;
                    offFieldCurrent.visible = false;
                    offFieldBuy.params[0] = fieldIndex + 4;
                    offFieldBuy.params[1] = statsCurrent.model.itemId;
                    break;
                case 1:
                    getEquipType.params[0] = fieldIndex + 4;
                    getEquipType.params[1] = hero.heroValues[14 + fieldIndex];

                    if (getEquipType.params[1] == -1) {
                        equipEntry.show();
                        noticeTextId = 1917;
                    } else {
                        getEquipType.show();
                        setupTableEntry(getEquipType);
                        offHeroCurrent.visible = false;
                        offFieldCurrent.visible = false;
                        offFieldBuy.visible = false;
                    }
                    break;
                default:
                    break;
            }
            // Cleared so the same choice is not handled again next frame.
            getEquipEntry.selectedIndex = -1;
            return;
        }

        // A negative focused itemId empties the slot instead of equipping.
        if (statsCurrent.selectedIndex >= 0) {
            statsCurrent.selectedIndex = -1;
            entryList.visible = false;
            offHeroCurrent.visible = true;
            offFieldCurrent.visible = true;

            final int targetSlot = statsCurrent.model.itemId;
            int statIndexI = 0;

            if (targetSlot >= 0) {
                // required level of the chosen item
                switch (fieldIndex) {
                    case 0:
                        statIndexI = baseTable[targetSlot][8];
                        break;
                    case 1:
                        statIndexI = armorTable[targetSlot][8];
                        break;
                    case 2:
                        statIndexI = accessoryTable[targetSlot][8];
                        break;
                    default:
                        break;
                }

                if (hero.heroValues[13] + 1 >= statIndexI) {
                    // The old item goes back to stock (+1) before the new one is taken (-1), so
                    // swapping A for B leaves A's count one higher and B's one lower.
                    if (hero.heroValues[14 + fieldIndex] >= 0) {
                        adjustItem(hero.heroValues[14 + fieldIndex], 2 + fieldIndex, 1);
                    }
                    hero.heroValues[14 + fieldIndex] = targetSlot;
                    adjustItem(targetSlot, 2 + fieldIndex, -1);
                } else {
                    // When the level is too low, nothing is equipped and only the message is
                    // shown.
                    equipEntry.show();
                    noticeTextId = 1916;
                }
            } else {
                if (hero.heroValues[14 + fieldIndex] >= 0) {
                    adjustItem(hero.heroValues[14 + fieldIndex], 2 + fieldIndex, 1);
                }
                hero.heroValues[14 + fieldIndex] = -1;
            }

            offFieldBuy.params[0] = fieldIndex + 4;
            offFieldBuy.params[1] = hero.heroValues[14 + fieldIndex];

            recomputeHeroStats(chosenIds[heroIndex]);
            // Selection is cleared and the effect list built for the item list is freed before
            // returning.
            setSelection(entryList, statsCurrent, -1);
            releaseEffectList();
            return;
        }

        // Results 4 and 5 skip this block and fall through to reopening the entry list at the end.
        if (statsCurrent.resultCode != 4 && statsCurrent.resultCode != 5) {
            if (statsCurrent.resultCode == -1) {
                statsCurrent.resultCode = 0;
                entryList.visible = false;
                offHeroCurrent.visible = true;
                offFieldCurrent.visible = true;
                getEquipEntry.show();
                setSelection(entryList, statsCurrent, -1);
                releaseEffectList();
                return;
            }

            if (getEquipType.resultCode == 1) {
                getEquipType.resultCode = 0;

                final int itemIndexE = getEquipType.params[2];
                final int costE = getEquipType.params[3];

                equipEntry.show();

                // Gold equal to the cost is enough; with gold 300 and cost 300, gold ends at 0.
                if (gold >= costE) {
                    gold -= costE;
                    hero.heroValues[14 + fieldIndex] = itemIndexE;
                    getEquipType.params[1] = itemIndexE;
                    setupTableEntry(getEquipType);
                    noticeTextId = 1963;
                    // This routes the next update through the level check near the top of this
                    // method.
                    equipEntry.resultCode = 1;
                    getEquipType.visible = false;
                    offHeroCurrent.visible = true;
                    offFieldCurrent.visible = true;
                    offFieldBuy.visible = true;
                } else {
                    noticeTextId = 1937;
                    offHeroCurrent.visible = true;
                    offFieldCurrent.visible = true;
                    offFieldBuy.visible = true;
                }

            } else if (getEquipType.resultCode == 2) {
                getEquipType.resultCode = 0;
                equipEntry.show();
                noticeTextId = 1943;
                getEquipType.visible = false;
                offHeroCurrent.visible = true;
                offFieldCurrent.visible = true;
                offFieldBuy.visible = true;

            } else if (getEquipType.resultCode == -1) {
                getEquipType.resultCode = 0;
                offHeroCurrent.visible = true;
                offFieldCurrent.visible = true;
                offFieldBuy.visible = true;
            }

            // The extra panel opens only after the not-enough-gold message closes with -1 while
            // scriptVars[3] is above 0.
            if (equipEntry.resultCode == -1 && noticeTextId == 1937 && scriptVars[3] > 0) {
                equipEntry.resultCode = 0;
                exitRequested = false;
                offReject.show();
            }

            // params[0] stays 0 or more while the panel is open; -1 is written only when leaving.
            if (offHeroCurrent.params[0] < 0) offHeroCurrent.params[0] = 0;
            if (backPressed) {
                offHeroCurrent.params[0] = -1;
                offFieldBuy.params[0] = 4;
                // The slot cursor is reset, so reopening starts at the first slot.
                cursorPositions[4] = 0;
                offFieldBuy.visible = false;
                node.goBack();
            }
            return;
        }

        // Reached only for results 4 and 5.
        statsCurrent.resultCode = 0;
        entryList.show();

        offFieldBuy.params[1] = statsCurrent.model.itemId;
    }

    // Passes the first child's cancel or selection up to this node and closes it.
    static void relayChildState(SceneNode node) {
        // The child updates first, so its result from this frame is seen. Its result and selection
        // are reset after being copied, so they pass up only once.
        SceneNode child;
        (child = node.children[0]).update();
        if (child.resultCode == -1) {
            node.resultCode = child.resultCode;
            child.resultCode = 0;
            node.hide();
        } else if (child.selectedIndex >= 0) {
            node.selectedIndex = child.selectedIndex;
            child.selectedIndex = -1;
            node.hide();
        }
    }

    /**
     * values[0] picks the tab 0..2, and with it the text base 36, 706 or 866, the same bases
     * drawLevelInfo uses for entries 4..6.
     */
    static void drawTabPanel(Graphics g, SceneNode node) {
        final int x = node.bounds[0];
        final int y = node.bounds[1];
        final int h = node.bounds[2];
        final int tab = node.params[0];
        final int stage = node.params[1];
        int titleTextId = 36;
        int iconFrame = -1;
        final SceneNode list = node.children[0];
        int i;

        for (i = 0; i < 3; i++) {
            if (i == tab) {
                drawIconByType(g, 30, x + 5 + 48 * i, y + 3, 2);
                drawIconByType(g, 38 + i, x + 29 + 48 * i, y + 13, 2);
            } else {
                drawIconByType(g, 33, x + 5 + 48 * i, y + 3, 2);
                drawIconByType(g, 41 + i, x + 29 + 48 * i, y + 13, 2);
            }
        }

        for (i = 0; i < 4; i++) {
            drawFramedBar(g, x, y + 51 + 20 * i, h);
        }
        drawSprite(g, 26, x + 5, y + 24);
        drawSprite(g, 26, x + 80, y + 24);
        drawLabel(g, 2038, x + 35, y + 23, 17, 16777215, 16777215);
        drawLabel(g, 2039, x + 110, y + 23, 17, 16777215, 16777215);
        switch (tab) {
            case 0:
                titleTextId = 36;
                break;
            case 1:
                titleTextId = 706;
                break;
            case 2:
                titleTextId = 866;
                break;
            default:
                break;
        }
        if (stage == 1) {
            // The marker row is cursor minus scrollOffset at 20 px per row; cursor 5 with scroll 3
            // draws at y + 90. Outside stage 1 iconFrame stays -1 for drawFrames.
            iconFrame = cursorPositions[node.screenId] - list.topRow;
            iconSprite.drawFrame(g, x + 10, y + 50 + iconFrame * 20, 25);
        }

        drawRowEntries(g, list.topEntry, titleTextId, list.visibleRows, iconFrame, 0, x + 20, y + 61, 100, 20, 0);

    }

    static void drawLevelInfo(Graphics g, SceneNode node) {

        final int x = node.bounds[0];
        final int y = node.bounds[1];
        final int w = node.bounds[2];
        final int entry = node.params[0];
        final int itemT1 = node.params[1];
        final int itemT2 = node.params[2];
        final int indexI = node.params[3];

        int lvlCur = 0;
        int lvlBefore = 0;
        int titleTextId = 0;
        // Cycles 0..3; frames 0-1 and 2-3 draw the arrows 2 px apart, giving a bob.
        int phase = (int) (frameTick % 4);
        int rarity = 0;
        int dispTp = 0;

        // Entries 4, 5 and 6 read baseTable, armorTable and accessoryTable. The level lookup uses
        // itemT1 without a sign test, so itemT1 must be a valid row.
        switch (entry) {
            case 4:
                lvlCur = baseTable[itemT1][8];
                lvlBefore = itemT2 >= 0 ? baseTable[itemT2][8] : 0;
                titleTextId = 36;
                // A rank of 0 or less gives color 0.
                rarity = itemT1 >= 0 && baseTable[itemT1][11] > 0
                        ? colorForRank(baseTable[itemT1][11]) : 0;
                dispTp = itemT2 >= 0 && baseTable[itemT2][11] > 0
                        ? colorForRank(baseTable[itemT2][11]) : 0;
                break;
            case 5:
                lvlCur = armorTable[itemT1][8];
                lvlBefore = itemT2 >= 0 ? armorTable[itemT2][8] : 0;
                titleTextId = 706;
                rarity = itemT1 >= 0 && armorTable[itemT1][11] > 0
                        ? colorForRank(armorTable[itemT1][11]) : 0;
                dispTp = itemT2 >= 0 && armorTable[itemT2][11] > 0
                        ? colorForRank(armorTable[itemT2][11]) : 0;
                break;
            case 6:
                lvlCur = accessoryTable[itemT1][8];
                lvlBefore = itemT2 >= 0 ? accessoryTable[itemT2][8] : 0;
                titleTextId = 866;
                rarity = itemT1 >= 0 && accessoryTable[itemT1][11] > 0
                        ? colorForRank(accessoryTable[itemT1][11]) : 0;
                dispTp = itemT2 >= 0 && accessoryTable[itemT2][11] > 0
                        ? colorForRank(accessoryTable[itemT2][11]) : 0;
                break;
            default:
                break;
        }

        for (int i = 0; i < 2; i++) {
            drawFramedBox(g, 12036242, x, y + 1 + 55 * i, w, 45, 6, 14, -1);
        }
        for (int j = 0; j < 3; j++) {
            iconSprite.drawFrame(g, 117 + (j - 1) * 20, 139 + (phase < 2 ? 0 : 2), 76);
        }

        // A text id is the table's base plus the item index.
        drawLabel(g, titleTextId + itemT1, x + 10, y + 4, 20, rarity, rarity);
        drawOutlinedText(g, "等级" + lvlCur, x + 90, y + 4, 20, 0, 0);
        drawBonusList(g, 0, x + 30, y + 24);
        // itemT2 below 0 leaves the second box without text, cost or level.
        if (itemT2 >= 0) {
            drawLabel(g, titleTextId + itemT2, x + 10, y + 59, 20, dispTp, dispTp);
            drawOutlinedText(g, "等级" + lvlBefore, x + 90, y + 59, 20, 0, 0);
            drawOutlinedText(g, "花费" + indexI + " / " + gold, x + (w >> 1), y + 110, 17, 0, 0);
            drawLabel(g, 1942, x + (w >> 1), y + 110 + GameListener.lineHeight, 17, 0, 0);
            drawBonusList(g, 1, x + 30, y + 79);
        }
    }

    static void drawUpgradeInfo(Graphics g, SceneNode node) {
        final int x = node.bounds[0];
        final int y = node.bounds[1];
        final int w = node.bounds[2];
        final int indexI = node.params[3];
        final int stage = node.params[2];

        // Reads row indexI + 1, so indexI must be below the last row of cityTable.
        int lvlNext = cityTable[indexI + 1][20];
        int lvlQuota = cityTable[indexI + 1][19];
        int lvlCur = cityTable[indexI][18];

        int lvlBefore;
        // When column 12 is positive the level shown is one above the current one; column 18 = 3
        // shows 4. Otherwise it shows 0.
        if (cityTable[indexI][12] > 0) {
            lvlBefore = lvlCur + 1;
        } else {
            lvlBefore = 0;
        }

        int phase = (int) (frameTick % 4);

        for (int i = 0; i < 2; i++) {
            drawFramedBox(g, 12036242, x, y + 1 + 55 * i, w, 52, 6, 14, -1);
        }
        if (node.params[4] == 1) {
            for (int i = 0; i < 3; i++) {
                iconSprite.drawFrame(g, 117 + (i - 1) * 20, 141 + (phase < 2 ? 0 : 2), 76);
            }
        }
        // A current level of 0 shows "--" and text 1945 instead of the level text.
        if (lvlCur == 0) {
            drawLabel(g, 1779 + indexI, x + 10, y + 4, 20, 0, 0);
            drawOutlinedText(g, "等级--", x + 90, y + 4, 20, 0, 0);
            drawWrappedText(g, 1945, x + (w >> 1), y + 2 + 18, 17, 16777215, 16777215, 11, 0);
        } else {
            drawLabel(g, 1779 + indexI, x + 10, y + 4, 20, 0, 0);
            drawOutlinedText(g, "等级" + lvlCur, x + 90, y + 4, 20, 0, 0);
            drawWrappedText(g, 1221 + indexI, x + (w >> 1), y + 2 + 18, 17, 16777215, 16777215, 11, 0);
        }
        // A negative stage hides the whole second box, including the cost line.
        if (stage >= 0) {
            drawLabel(g, 1779 + indexI, x + 10, y + 59, 20, 0, 0);
            drawOutlinedText(g, "等级" + lvlBefore, x + 90, y + 59, 20, 0, 0);
            drawWrappedText(g, 1221 + indexI + 1, x + (w >> 1), y + 2 + 73, 17, 16777215, 16777215, 11, 0);
            drawOutlinedText(g, "需金钱" + lvlNext + "," + "等级" + lvlQuota, x + (w >> 1), y + 110, 17, 0, 0);
            drawOutlinedText(g, lvlCur == 0 ? getString(1947) : getString(1942), x + (w >> 1), y + 110 + GameListener.lineHeight, 17, 0, 0);
        }
    }

    static void updateSystemMenu(SceneNode node) {
        final SceneNode offTabPanel = node.children[0];
        final SceneNode offPlanInfo = node.children[1];
        final SceneNode offAccept = node.children[2];
        final SceneNode offEnemyStats = node.children[3];
        final SceneNode offReject = node.children[4];
        boolean backPressed = false;
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        // A confirmation answer is handled before any input: 1 closes the dialog and switches to
        // state 6, 2 closes only the confirmation.
        if (offEnemyStats.resultCode == 1) {
            offEnemyStats.resultCode = 0;
            dialog.hide();
            dialog = null;
            setStateCode((byte) 6);
            return;
        } else if (offEnemyStats.resultCode == 2) {
            offEnemyStats.resultCode = 0;
            offEnemyStats.hide();
            return;
        }
        switch (menuState) {
            case 0: {
                node.params[0] = stepCursor(node.screenId, 5, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), true);
                backPressed = wasJustPressed(524288);
            }
            break;
            case 2: {
                advanceCommand(node);
                node.params[0] = cursorPositions[node.screenId];
                backPressed = SceneNode.backRequested;
            }
            break;
            default:
                break;
        }
        if (actionMode >= 0) {
            switch (actionMode) {
                case 0:
                    // This option opens only when scriptVars[17] is exactly 1.
                    if (scriptVars[17] == 1) {
                        offTabPanel.show();
                    } else {
                        offReject.show();
                        noticeTextId = 2013;
                    }
                    break;
                case 1:
                    offPlanInfo.show();
                    break;
                case 2:
                    menuEnabled = false;
                    exitRequested = false;
                    offAccept.show();
                    // The accept panel always starts on its first entry.
                    cursorPositions[offAccept.screenId] = 0;
                    break;
                case 3:
                    // dialog must be non-null here; it is cleared after closing.
                    dialog.hide();
                    dialog = null;
                    break;
                case 4:
                    offEnemyStats.textId = 1965;
                    offEnemyStats.show();
                    break;
                default:
                    break;
            }
        }
        if (backPressed) {
            // Back resets cursor slot 8 and marks values[0] with -1.
            cursorPositions[8] = 0;
            node.params[0] = -1;
            node.goBack();
        }
    }

    static void checkExitState() {

        if (wasJustPressed(262144)) {
            // titleMenu must be non-null; it is disposed and cleared before the state change.
            titleMenu.release();
            titleMenu = null;
            setStateCode((byte) 15);
        } else if (wasJustPressed(524288)) {
            setStateCode((byte) 17);
        }

    }

    static void updateSoundOption(SceneNode node) {
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        // The confirm key is passed as false here and handled below instead.
        stepCursor(node.screenId, node.maxIndex, wasJustPressed(16388), wasJustPressed(258), false, true);

        if (wasJustPressed(524288)) {
            node.hide();
        } else if (wasJustPressed(264224)) {
            // Only cursor position 0 turns soundEnabled on.
            if (cursorPositions[28] == 0) {
                soundEnabled = true;
            } else {
                soundEnabled = false;
            }
        }
        // Music is started or stopped on every call to match the flag.
        if (soundEnabled) {
            playMusic(currentMusic);
        } else {
            stopMusic();
        }
    }

    private static void releaseAllEffects() {
        for (int idx = 0; idx < 12; idx++) {
            // Each pool entry is a head that is never released itself; only the chain after it is
            // freed, then cut off.
            Effect current = listHeads[idx].next;
            while (current != null) {
                current.recycle();
                current = current.next;
            }
            listHeads[idx].next = null;
        }
        releaseEffectList();
    }

    private static void releaseEffectList() {
        // Same scheme for the single list head: it stays, its chain is freed.
        Effect current = cellListHead.next;
        while (current != null) {
            current.recycle();
            current = current.next;
        }
        cellListHead.next = null;
    }

    static void drawRowList(Graphics g, SceneNode node) {
        final int ox = node.bounds[0];
        final int oy = node.bounds[1];
        final int ow = node.bounds[2];

        int cur = node.params[0];

        // Rows are 24 px apart; the row equal to values[0] gets icon 29, the others 32, and -1
        // highlights none.
        for (int j = 0; j < node.maxIndex; j++) {
            int yp;
            if (cur == j) {
                yp = 29;
            } else {
                yp = 32;
            }
            drawIconByType(g, yp, ox + 40, oy + 20 + 24 * j, 2);
        }

        drawStrip(g, 6, 2, node.maxIndex, 5, ox + (ow >> 1), oy + 29, 0, 24, cur);
    }

    static void updateSaveSlots(SceneNode node) {
        final SceneNode off_view = node.children[3];
        final SceneNode off_reject = node.children[4];
        boolean backPressed = false;
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        // Result 1 on off_reject is set when choosing command 17, so the record store sync runs on
        // the next update for the stage under cursor 14.
        if (off_reject.resultCode == 1) {
            off_reject.resultCode = 0;
            syncRecordStore(true, cursorPositions[14]);
            off_reject.show();
            noticeTextId = 1923;
            return;
        } else if (off_view.resultCode == 1) {
            off_view.resultCode = 0;
            switch (node.kind) {
                // Stage columns 5 and 6 are loaded before the node is closed and reset, then the
                // state changes to 10.
                case 16:
                    releaseImages();
                    savedSceneId = saveSummaries[cursorPositions[14]][5];
                    loadMode = 3;
                    bonusPoints = saveSummaries[cursorPositions[14]][6];
                    node.hide();
                    node.reset();
                    setStateCode((byte) 10);

                    return;
                case 17:
                    off_reject.visible = true;
                    off_reject.resultCode = 1;
                    noticeTextId = 1924;
                    break;
                default:
                    break;
            }
            return;
        } else if (off_view.resultCode == 2) {
            off_view.resultCode = 0;
            cursorPositions[off_view.screenId] = 0;
            return;
        }
        switch (menuState) {
            case 0: {
                // Cursor slot 14 holds the stage index, limited to 3 entries.
                stepCursor(14, 3, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), true);
                backPressed = wasJustPressed(524288);
            }
            break;
            case 2: {
                advanceCommand(node);
                backPressed = SceneNode.backRequested;
            }
            break;
            default:
                break;
        }
        if (actionMode >= 0) {
            switch (node.kind) {
                case 16:
                    // Command 16 needs column 0 of the stage row above 0; otherwise only message
                    // 1993 is shown.
                    if (saveSummaries[cursorPositions[14]][0] > 0) {
                        off_view.show();
                        off_view.textId = 1920;
                    } else {
                        off_reject.show();
                        noticeTextId = 1993;
                    }
                    break;
                case 17:
                    off_view.show();
                    if (saveSummaries[cursorPositions[14]][0] == 0) {
                        off_view.textId = 1922;
                    } else {
                        off_view.textId = 1921;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (backPressed) {
            node.hide();
        }
    }

    static void drawSaveSlot(Graphics g, SceneNode node) {
        final int iptr = node.indexInParent;
        final int x = node.bounds[0];
        final int y = node.bounds[1];

        // Columns 1..4 each draw a marker, 36 px apart, and an extra icon when positive.
        if (saveSummaries[iptr][0] > 0) {
            iconSprite.drawFrame(g, x + 5, y + 23, 104);
            drawSignedNumber(g, 229, false, saveSummaries[iptr][6], x + 88, y + 36, 24);
            for (int i = 0; i < 4; i++) {
                if (saveSummaries[iptr][1 + i] > 0) {
                    drawIconByType(g, 31, x + 5 + 36 * i, y + 3, 2);
                    drawIconByType(g, 20 + i, x + 20 + 36 * i, y + 18, 2);
                } else {
                    drawIconByType(g, 34, x + 5 + 36 * i, y + 3, 2);
                }
            }
        } else {
            drawLabel(g, 1993, 77 + x, GameListener.MESSAGE_OFFSET_Y + y, 65, 0, 0);
        }
        drawSoftKeyIcons(g, 43, 197, 253, leftKeyIcon, rightKeyIcon);
    }

    static void drawSelectionBox(Graphics g, SceneNode node) {
        // Rows are 53 px tall starting at y 92; cursor 2 gives y 198.
        fillClippedRect(g, 16705994, 43, 92 + cursorPositions[node.screenId] * 53, 154, 53);
        drawClippedRect(g, 63231, 43, 92 + cursorPositions[node.screenId] * 53, 154, 53);
    }

    static void drawBackground(Graphics g) {
        // Covers the fixed 240x320 area the other draw handlers place their elements in.
        fillClippedRect(g, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    static void drawTitleMenu(Graphics g, SceneNode node) {
        int i = 0;
        titleSprite.drawFrame(g, 0, 0, 15);
        // The frame is 16 plus the cursor, so one frame per cursor position.
        titleSprite.drawFrame(g, 240 / 2, 320 - 30, 16 + cursorPositions[node.screenId]);
        if (!titleSprite.animationEnded) {
            titleSprite.paint(g, 0, 0);
        }
        // The arrows move only while no child panel is open; otherwise i stays 0 and they stay
        // still.
        if (node.activeChild < 0) {
            i = (int) (frameTick % 4);
        }
        // The two arrows shift by 2 px in opposite directions on frames 2 and 3.
        titleSprite.drawFrame(g, 75 + (i < 2 ? 0 : 2), 320 - 35, 27);
        titleSprite.drawFrame(g, 155 - (i < 2 ? 0 : 2), 320 - 35, 26);
    }
    /**
     * Cursor per screen, indexed by SceneNode.screenId, so screenId must stay below 32. Slots 4, 8,
     * 12 (quest tab), 13 (quest sub-entry), 14 and 28 are also used directly by the handlers.
     */
    static int[] cursorPositions = new int[32];

    static void updateTitleMenu(SceneNode root) {
        SceneNode panelA = root.children[0];
        SceneNode panelB = root.children[1];
        SceneNode panelC = root.children[2];
        SceneNode panelD = root.children[3];
        SceneNode panelE = root.children[5];
        SceneNode panelF = root.children[6];
        SceneNode panelG = root.children[7];
        // Reset every frame. updateSelection sets them to 79/80, and drawSlotRow passes whatever
        // is current to drawSoftKeyIcons.
        leftKeyIcon = -1;
        rightKeyIcon = -1;
        if (titleSprite.animationEnded) {
            titleSprite.start();
        }
        // 处理子面板的关闭
        if (panelE.resultCode == 1) {
            panelE.resultCode = 0;
            panelE.hide();
            setStateCode((byte)17);
            return;
        }
        // 处理确认选项的执行
        if (panelG.resultCode == -1) {
            panelG.resultCode = 0;
            switch (cursorPositions[root.screenId]) {
                // Same teardown as actionMode 0 below. Hide and change state before clearChildren
                // and releaseImages.
                case 0:
                    flags = 6;
                    loadMode = 0;
                    root.hide();
                    setStateCode((byte)8);
                    root.clearChildren();
                    releaseImages();
                    break;
                case 1:
                    root.children[actionMode - 1].show();
                    break;
            }
        }
        // 刷新选项并触发新面板的显示
        int prevSelection = cursorPositions[root.screenId];
        int newSelection = stepCursor(root.screenId, root.maxIndex, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
        // Read after stepCursor has run. -1 or any value above 6 opens nothing.
        switch (actionMode) {
            case 0:
                flags = 6;
                loadMode = 0;
                root.hide();
                setStateCode((byte)8);
                root.clearChildren();
                releaseImages();
                break;
            case 1:
                panelA.show();
                break;
            // Panels B to D always open on their first entry. Panels A and F keep their last
            // cursor.
            case 2:
                panelB.show();
                cursorPositions[panelB.screenId] = 0;
                break;
            case 3:
                panelC.show();
                cursorPositions[panelC.screenId] = 0;
                break;
            case 4:
                panelD.show();
                cursorPositions[panelD.screenId] = 0;
                break;
            case 5:
                panelF.show();
                break;
            case 6:
                panelE.show();
                panelE.textId = 1964;
                break;
        }
        // Play the move animation only when the cursor actually changed, not on every key press.
        if (prevSelection != newSelection) {
            titleSprite.setAnim(2);
        }
    }

    /**
     * Anchors 17, 20 and 24 here and below are MIDP Graphics HCENTER|TOP, TOP|LEFT and TOP|RIGHT.
     */
    static void drawQuestLog(Graphics graphics, SceneNode root) {
        int panelX = root.bounds[0];
        int panelY = root.bounds[1];
        int panelW = root.bounds[2];
        int colorWhite = 0xFFFFFF;
        // First entry of list 10. Tab 0 describes it, and tab 1 pages through the rest.
        Effect target = listHeads[10].next;
        drawHeaderBar(graphics, panelX + 9, panelX + panelW - 9, panelY + 9, iconSprite.getWidth(13));
        drawFrames(graphics, panelX + 10, panelY + 35, 80, 0, iconSprite, 32, 2, 0, cursorPositions[root.screenId], -3);
        drawLabel(graphics, 2031, panelX + 90, panelY + 15, 17, colorWhite, colorWhite);
        for (int i = 0; i < 2; ++i) {
            int col = colorWhite;
            int indexBase = 2032;
            int labelResId = indexBase + i;
            // Two tab labels 85 px apart, at panelX+45 and panelX+130.
            int lx = panelX + 45 + i * 85;
            drawLabel(graphics, labelResId, lx, panelY + 35, 17, col, col);
        }
        switch (cursorPositions[12]) {
            case 0: {
                if (root.maxIndex > 0) {
                    int nameResId = 1726 + target.itemId;
                    drawWrappedText(graphics, nameResId, 65, 114, 20, colorWhite, 0, 7, -1);
                } else {
                    drawWrappedText(graphics, 1928, 65, 114, 20, colorWhite, 0, 7, 0);
                }
                break;
            }
            case 1: {
                // The first entry is excluded, so with entryCount 4 there are 3 options and cursor
                // 0 shows "<1/3>".
                int optionCount = root.maxIndex - 1;
                if (optionCount > 0) {
                    // +1 skips the first entry, which tab 0 already shows.
                    int nameResId = 1726 + target.at(cursorPositions[13] + 1).itemId;
                    drawWrappedText(graphics, nameResId, 65, 114, 20, colorWhite, 0, 7, 0);
                    String nav = new StringBuffer().append("<").append(cursorPositions[13] + 1).append("/").append(optionCount).append(">").toString();
                    drawOutlinedText(graphics, nav, 120, 227, 17, colorWhite, 0);
                    // Up and down arrows appear only when there is more than one option to page
                    // through.
                    if (optionCount > 1) {
                        int midX = panelX + 85;
                        iconSprite.drawFrame(graphics, midX, panelY + 165, 75);
                        iconSprite.drawFrame(graphics, midX, panelY + 190, 76);
                    }
                } else {
                    drawWrappedText(graphics, 1928, 65, 114, 20, colorWhite, 0, 7, 0);
                    drawOutlinedText(graphics, "<1/1>", 120, 227, 17, colorWhite, 0);
                }
                break;
            }
        }
    }

    static void updateQuestLog(SceneNode root) {
        boolean popped = false;
        leftKeyIcon = -1;
        rightKeyIcon = 80;
        // Only states 0 and 2 take input. In any other state nothing pops.
        switch (menuState) {
            case 0: {
                // Tab cursor (slot 12) over two tabs. Here the 524288 key closes the panel.
                stepCursor(12, 2, wasJustPressed(4112), wasJustPressed(1032), false, false);
                popped = wasJustPressed(524288);
                break;
            }
            case 2:
                advanceCommand(root);
                popped = SceneNode.backRequested;
                break;
        }
        // The sub-entry cursor is driven only on tab 1, and with the same entryCount - 1 count
        // that drawQuestLog uses.
        if (cursorPositions[12] > 0) {
            int optCount = root.maxIndex - 1;
            if (optCount > 0) {
                stepCursor(13, optCount, wasJustPressed(16388), wasJustPressed(258), false, false);
            }
        }
        if (popped) {
            root.hide();
        }
    }

    /**
     * Mode 0 reads the price column paid when buying (0 or 6). Any other mode reads the price
     * column credited when selling (1 or 7). Types 1 and 7 share flagTable2, and an unknown type
     * costs 0.
     */
    private static int getCostValue(int mode, int type, int index) {
        int value;
        switch (type) {
            case 1:
            case 7:
                if (mode == 0) {
                    value = flagTable2[index][0];
                } else {
                    value = flagTable2[index][1];
                }
                break;
            case 2:
                if (mode == 0) {
                    value = baseTable[index][6];
                } else {
                    value = baseTable[index][7];
                }
                break;
            case 3:
                if (mode == 0) {
                    value = armorTable[index][6];
                } else {
                    value = armorTable[index][7];
                }
                break;
            case 4:
                if (mode == 0) {
                    value = accessoryTable[index][6];
                } else {
                    value = accessoryTable[index][7];
                }
                break;
            default:
                value = 0;
        }
        return value;
    }

    static void drawHeaderInfo(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        String text = new StringBuffer().append(getString(actionParams[2] + 2008)).append(" ").append(getString(1983))
                .append(" ").append(actionParams[1]).toString();
        drawOutlinedText(graphics, text, 120, top + 25, 17, 0, 0);
    }

    static void drawStatTable(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        // Compares the stored level heroLevels[unitIndex] with level actionParams[1]. For example,
        // actionParams[1] = 3 compares against row 2.
        int compareLevel = actionParams[1] - 1;
        int unitIndex = actionParams[2];
        String title = new StringBuffer().append(getString(actionParams[2] + 2008)).append(getString(1986))
                .append(actionParams[1]).toString();
        drawOutlinedText(graphics, title, 120, top + 5, 17, 0, 0);
        // Five stat rows read columns 4 to 8. The current value is left-aligned, and the compared
        // value is right-aligned at x 184.
        for (int row = 0; row <= 4; ++row) {
            int rowY = top + 5 + (row + 1) * GameListener.lineHeight;
            drawLabel(graphics, 1952 + row, 40, rowY, 20, 0, 0);
            drawSignedNumber(graphics, 65, false, cellData[unitIndex][heroLevels[unitIndex]][4 + row], 80, rowY + 5, 20);
            iconSprite.paintAt(graphics, 190, 134, rowY + 5);
            drawSignedNumber(graphics, 65, false, cellData[unitIndex][compareLevel][4 + row], 184, rowY + 5, 24);
        }
    }

    static void drawSkillUpgradeNotice(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        String text = new StringBuffer().append(getString(actionParams[2] + 2008)).append(" ").append(getString(1948))
                .toString();
        drawOutlinedText(graphics, text, 120, top + 25, 17, 0, 0);
    }

    static void drawLevelCapNotice(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        String text = new StringBuffer().append(getString(actionParams[2] + 2008)).append(" ").append(getString(1939))
                .toString();
        drawOutlinedText(graphics, text, 120, top + 25, 17, 0, 0);
    }

    static void drawSkillLearnedNotice(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        String text = new StringBuffer().append(getString(actionParams[2] + 2008)).append(" ")
                .append(cityTable[actionParams[3]][18] == 0 ? getString(1988) : getString(1987)).append(" ")
                .append(getString(1112 + actionParams[3])).toString();
        drawOutlinedText(graphics, text, 120, top + 25, 17, 0, 0);
    }

    static void drawTwoLabels(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1979, 120, top + 5, 17, 0, 0);
        drawLabel(graphics, 1978, 120, top + 5 + GameListener.lineHeight, 17, 0, 0);
    }

    static void drawDualText(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        String first = new StringBuffer().append(getString(2008)).append("").append(getString(1950)).toString();
        String second = new StringBuffer().append(getString(1112 + actionParams[3])).append(" ").append(getString(1951))
                .toString();
        drawOutlinedText(graphics, first, 120, top + 5, 17, 0, 0);
        drawOutlinedText(graphics, second, 120, top + 25, 17, 0, 0);
    }

    static void drawCountRow(Graphics graphics, SceneNode node) {
        int left = node.bounds[0];
        int top = node.bounds[1];
        int width = node.bounds[2];
        // textId doubles as the title string id. updateSelection sets it to 2003 or 2004, and a
        // negative value draws no title.
        if (node.textId >= 0) {
            // width >> 1 centres the title in the panel.
            drawLabel(graphics, node.textId, left + (width >> 1), top + 6, 17, 0, 0);
        }
        drawLabel(graphics, 2084, left + 15, top + 6 + GameListener.lineHeight, 20, 0, 0);
        drawOutlinedText(graphics, new StringBuffer().append("").append(node.maxIndex).toString(), left + width - 15,
                top + 6 + GameListener.lineHeight, 24, 0, 0);
    }

    static void drawTypeInfo(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        // actionParams[0] picks the name table offset. Offsets 36, 706 and 866 match the ones
        // drawListEntries uses for types 2 to 4.
        switch (actionParams[0]) {
            case 0:
                drawOutlinedText(graphics,
                        new StringBuffer().append(getString(1984)).append(" ").append(getString(actionParams[2] + 1034))
                        .append(" ").append(getString(1989)).append(" ").append(actionParams[1]).toString(),
                        120, top + 25, 17, 0, 0);
                break;
            case 1:
                drawOutlinedText(graphics,
                        new StringBuffer().append(getString(1984)).append(" ").append(getString(actionParams[2] + 0))
                        .append(" ").append(getString(1989)).append(" ").append(actionParams[1]).toString(),
                        120, top + 25, 17, 0, 0);
                break;
            case 2: {
                String text = new StringBuffer().append(getString(1984)).append(" ")
                        .append(getString(actionParams[2] + 36)).append(" ").append(getString(1989)).append(" ")
                        .append(actionParams[1]).toString();
                // The index is checked before the table lookup, so a negative index draws in
                // colour 0 without reading baseTable. Column 11 decides whether a rank colour
                // applies.
                int rankColor = actionParams[2] >= 0 && baseTable[actionParams[2]][11] > 0
                        ? colorForRank(baseTable[actionParams[2]][11]) : 0;
                drawOutlinedText(graphics, text, 120, top + 25, 17, rankColor, rankColor);
                break;
            }
            case 3: {
                String text = new StringBuffer().append(getString(1984)).append(" ")
                        .append(getString(actionParams[2] + 706)).append(" ").append(getString(1989)).append(" ")
                        .append(actionParams[1]).toString();
                int rankColor = actionParams[2] >= 0 && armorTable[actionParams[2]][11] > 0
                        ? colorForRank(armorTable[actionParams[2]][11]) : 0;
                drawOutlinedText(graphics, text, 120, top + 25, 17, rankColor, rankColor);
                break;
            }
            case 4: {
                String text = new StringBuffer().append(getString(1984)).append(" ")
                        .append(getString(actionParams[2] + 866)).append(" ").append(getString(1989)).append(" ")
                        .append(actionParams[1]).toString();
                int rankColor = actionParams[2] >= 0 && accessoryTable[actionParams[2]][11] > 0
                        ? colorForRank(accessoryTable[actionParams[2]][11]) : 0;
                drawOutlinedText(graphics, text, 120, top + 25, 17, rankColor, rankColor);
                break;
            }
            case 5:
                drawOutlinedText(graphics,
                        new StringBuffer().append(getString(1985)).append(" ").append(actionParams[1] * scriptVars[1])
                        .toString(), 120, top + 25, 17, 0, 0);
                break;
            case 6:
                drawOutlinedText(graphics,
                        new StringBuffer().append(getString(1984)).append(" ").append(getString(actionParams[2] + 1042))
                        .append(" ").append(getString(1989)).append(" ").append(actionParams[1]).toString(),
                        120, top + 25, 17, 0, 0);
                break;
            default:
                break;
        }
    }

    static void drawSlotRow(Graphics graphics, SceneNode node) {
        int left = node.bounds[0];
        int top = node.bounds[1];
        drawHeaderBar(graphics, left + 9, left + node.bounds[2] - 9, top + 9, iconSprite.getWidth(13));
        // One icon per entry, 50 px apart. updateSelection places its cursor on the same 50 px
        // step.
        for (int slot = 0; slot < node.maxIndex; ++slot) {
            drawIconByType(graphics, 73 + slot, left + 50 + slot * 50, top + 13, 2);
        }
        drawSprite(graphics, 26, left + 10, top + 40);
        drawSprite(graphics, 26, left + 10 + 80, top + 40);
        // 16777215 is 0xFFFFFF.
        drawLabel(graphics, 2038, left + 10 + 35, top + 40, 17, 16777215, 16777215);
        drawLabel(graphics, 2040, left + 10 + 80 + 35, top + 40, 17, 16777215, 16777215);
        iconSprite.paint(graphics, 0, 0);
        drawSoftKeyIcons(graphics, 43, 197, 253, leftKeyIcon, rightKeyIcon);
    }

    /**
     * Shop screen with a purchase panel (buyPanel, list 7) and a sale panel (sellPanel, list 8),
     * the info panel, the quantity picker and the message box. Each handled event returns, so at
     * most one is acted on per frame, in the order below.
     */
    static void updateShop(SceneNode root) {
        SceneNode buyPanel = root.children[0];
        SceneNode sellPanel = root.children[1];
        SceneNode infoPanel = root.children[2];
        SceneNode quantityPicker = root.children[3];
        SceneNode messageBox = root.children[4];
        SceneNode branchF = root.children[5];
        SceneNode buyList = buyPanel.children[0];
        SceneNode sellList = sellPanel.children[0];
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        // resultCode 4 or 5 on a list reopens its panel and points the info panel at the current item.
        if (buyList.resultCode == 4 || buyList.resultCode == 5) {
            buyList.resultCode = 0;
            buyPanel.params[0] = 1;
            buyPanel.show();
            infoPanel.params[0] = getTypeIndex(buyList);
            infoPanel.params[1] = buyList.model.itemId;
            return;
        }
        if (sellList.resultCode == 4 || sellList.resultCode == 5) {
            sellList.resultCode = 0;
            sellPanel.params[0] = 1;
            sellPanel.show();
            infoPanel.params[0] = getTypeIndex(sellList);
            infoPanel.params[1] = sellList.model.itemId;
            return;
        }
        int prevSelected = cursorPositions[root.screenId];
        stepCursor(root.screenId, root.maxIndex, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
        if (prevSelected != cursorPositions[root.screenId]) {
            iconSprite.setAnim(0);
            iconSprite.setPosition(root.bounds[0] + 60 + cursorPositions[root.screenId] * 50, root.bounds[1] + 24);
            // Only the branch under the cursor stays visible. Children 0 and 1 are branches A and
            // B.
            root.children[prevSelected].visible = false;
            root.children[cursorPositions[root.screenId]].visible = true;
            switch (cursorPositions[root.screenId]) {
                case 0:
                    assignCellNode(listHeads[7], buyList);
                    break;
                case 1:
                    refillList(sellList);
                    break;
            }
        }
        // Any actionMode other than -1 ends the frame. An empty list does not open.
        if (actionMode > -1) {
            switch (actionMode) {
                case 0: {
                    if (buyList.maxIndex > 0) {
                        buyPanel.show();
                        assignCellNode(listHeads[7], buyList);
                        buyPanel.params[0] = 1;
                        infoPanel.visible = true;
                        infoPanel.params[0] = getTypeIndex(buyList);
                        infoPanel.params[1] = buyList.model.itemId;
                    }
                    break;
                }
                case 1: {
                    if (sellList.maxIndex > 0) {
                        sellPanel.show();
                        assignCellNode(listHeads[8], sellList);
                        sellPanel.params[0] = 1;
                        infoPanel.visible = true;
                        infoPanel.params[0] = getTypeIndex(sellList);
                        infoPanel.params[1] = sellList.model.itemId;
                    }
                }
            }
            return;
        }
        // Purchase request: quantity up to 99. shopPrice holds the unit price until confirmation.
        if (buyList.selectedIndex >= 0) {
            quantityPicker.maxIndex = 99;
            quantityPicker.textId = 2003;
            quantityPicker.show();
            cursorPositions[quantityPicker.screenId] = 0;
            buyList.selectedIndex = -1;
            shopPrice = getCostValue(0, buyList.model.type, buyList.model.itemId);
            return;
        }
        // Sale request: quantity is capped by the owned count in model.value. A negative sale
        // price shows message 1949 instead.
        if (sellList.selectedIndex >= 0 && getCostValue(1, sellList.model.type, sellList.model.itemId) >= 0) {
            quantityPicker.maxIndex = sellList.model.count;
            quantityPicker.textId = 2004;
            quantityPicker.show();
            cursorPositions[quantityPicker.screenId] = 0;
            sellList.selectedIndex = -1;
            shopPrice = getCostValue(1, sellList.model.type, sellList.model.itemId);
            return;
        }
        if (sellList.selectedIndex >= 0 && getCostValue(1, sellList.model.type, sellList.model.itemId) < 0) {
            sellList.selectedIndex = -1;
            noticeTextId = 1949;
            messageBox.show();
            quantityPicker.resultCode = 0;
            return;
        }
        if (quantityPicker.resultCode == 1) {
            quantityPicker.resultCode = 0;
            switch (quantityPicker.textId) {
                case 2003: {
                    // shopPrice becomes the total. For example, unit price 30 and cursor 2 give a
                    // quantity of 3, so 90.
                    shopPrice *= (cursorPositions[quantityPicker.screenId] + 1);
                    // Gold is checked before any item changes. If it is short, message 1937 shows
                    // and nothing is bought.
                    if (gold >= shopPrice) {
                        switch (buyList.params[0]) {
                            case 0:
                                adjustItem(buyList.model.itemId, buyList.model.type, cursorPositions[quantityPicker.screenId] + 1);
                                break;
                            case 1:
                                adjustItemCount(buyList.model.itemId, buyList.model.type, cursorPositions[quantityPicker.screenId] + 1);
                                break;
                        }
                        gold -= shopPrice;
                        buyPanel.show();
                        buyPanel.params[0] = 1;
                        return;
                    }
                    messageBox.show();
                    noticeTextId = 1937;
                    return;
                }
                case 2004: {
                    switch (sellList.params[0]) {
                        case 0:
                            adjustItem(sellList.model.itemId, sellList.model.type, -(cursorPositions[quantityPicker.screenId] + 1));
                            break;
                        case 1:
                            adjustItemCount(sellList.model.itemId, sellList.model.type, -(cursorPositions[quantityPicker.screenId] + 1));
                            break;
                    }
                    // Credit is the unit price times the quantity. shopPrice itself stays the
                    // unit price here.
                    gold += shopPrice * (cursorPositions[quantityPicker.screenId] + 1);
                    // Rebuilt so sold-out items disappear. If the list is now empty, the info
                    // panel is hidden and B stays closed.
                    refillList(sellList);
                    if (null != listHeads[8].next) {
                        sellPanel.show();
                        sellPanel.params[0] = 1;
                        infoPanel.params[0] = getTypeIndex(sellList);
                        infoPanel.params[1] = sellList.model.itemId;
                        return;
                    }
                    infoPanel.visible = false;
                    break;
                }
            }
            return;
        }
        // Cancelling the quantity picker returns to the list that opened it.
        if (quantityPicker.resultCode == -1) {
            quantityPicker.resultCode = 0;
            switch (quantityPicker.textId) {
                case 2003: {
                    buyPanel.params[0] = 1;
                    buyPanel.show();
                    return;
                }
                case 2004: {
                    sellPanel.params[0] = 1;
                    sellPanel.show();
                    break;
                }
            }
            return;
        }
        // Counter -1 on a list rebuilds it from its head and hides the info panel.
        if (buyList.resultCode == -1) {
            buyList.resultCode = 0;
            assignCellNode(listHeads[7], buyList);
            infoPanel.visible = false;
            return;
        }
        if (sellList.resultCode == -1) {
            sellList.resultCode = 0;
            assignCellNode(listHeads[8], sellList);
            infoPanel.visible = false;
            return;
        }
        // No return here, so the 524288 close key below is still handled in the same frame.
        if (messageBox.resultCode == -1 && noticeTextId == 1937 && scriptVars[3] > 0) {
            messageBox.resultCode = 0;
            exitRequested = false;
            branchF.show();
        }
        // Closing releases the cells of both shop lists.
        if (wasJustPressed(524288)) {
            root.hide();
            root.clearChildren();
            clearLists();
        }
    }

    /**
     * Maps the model type to an info-panel index. Type 7 and unknown types fall to 0, like type 1.
     */
    private static int getTypeIndex(SceneNode panel) {
        int index;
        switch (panel.model.type) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 4;
                break;
            case 3:
                index = 5;
                break;
            case 4:
                index = 6;
                break;
            default:
                index = 0;
        }
        return index;
    }

    /**
     * Builds the sale list from lists 4, 5 and 6, then list 0 or list 9 depending on params[0], in
     * that order. Any other params[0] adds no fourth list. entryCount equals the number of copies
     * made.
     */
    private static void refillList(SceneNode root) {
        listHeads[8].next = null;
        root.maxIndex = 0;
        Effect sourceEffectList2 = null;
        Effect sourceEffectList = listHeads[8];
        Effect cur = listHeads[4].next;
        Effect inEffectList0 = listHeads[5].next;
        Effect inEffectList1 = listHeads[6].next;
        switch (root.params[0]) {
            case 0:
                sourceEffectList2 = listHeads[0].next;
                break;
            case 1:
                sourceEffectList2 = listHeads[9].next;
                break;
        }
        // 将各背包列表复制到出售列表
        while (null != cur) {
            ++root.maxIndex;
            // Each entry is copied into a fresh cell, so the sale list never links the source
            // cells themselves.
            Effect clone = Effect.obtain();
            clone.itemId = cur.itemId;
            clone.count = cur.count;
            clone.type = cur.type;
            sourceEffectList.append(clone);
            cur = cur.next;
        }
        while (null != inEffectList0) {
            ++root.maxIndex;
            Effect clone = Effect.obtain();
            clone.itemId = inEffectList0.itemId;
            clone.count = inEffectList0.count;
            clone.type = inEffectList0.type;
            sourceEffectList.append(clone);
            inEffectList0 = inEffectList0.next;
        }
        while (null != inEffectList1) {
            ++root.maxIndex;
            Effect clone = Effect.obtain();
            clone.itemId = inEffectList1.itemId;
            clone.count = inEffectList1.count;
            clone.type = inEffectList1.type;
            sourceEffectList.append(clone);
            inEffectList1 = inEffectList1.next;
        }
        while (null != sourceEffectList2) {
            ++root.maxIndex;
            Effect clone = Effect.obtain();
            clone.itemId = sourceEffectList2.itemId;
            clone.count = sourceEffectList2.count;
            clone.type = sourceEffectList2.type;
            sourceEffectList.append(clone);
            sourceEffectList2 = sourceEffectList2.next;
        }
        assignCellNode(listHeads[8], root);
    }

    /**
     * Releases every entry cell of lists 7 and 8. The head cells themselves stay in listHeads.
     */
    private static void clearLists() {
        Effect cur = null;
        for (cur = listHeads[7].next; cur != null; cur = cur.next) {
            cur.recycle();
        }
        listHeads[7].next = null;
        for (cur = listHeads[8].next; cur != null; cur = cur.next) {
            cur.recycle();
        }
        listHeads[8].next = null;
    }

    static void drawListEntries(Graphics graphics, SceneNode node) {
        int startX = node.bounds[0];
        int startY = node.bounds[1];
        int panelWidth = node.bounds[2];
        int nameOffset = 0;
        int countResId = 0;
        int baseColor = 0;
        SceneNode firstChild = node.children[0];
        Effect activeEffect = firstChild.topEntry;
        // params[0] == 1 means the list has focus. The arrow row is the cursor minus the scroll
        // offset, so cursor 7 with phase 5 draws at row 2, y = startY + 68.
        if (node.params[0] == 1) {
            int slot = cursorPositions[firstChild.screenId] - firstChild.topRow;
            iconSprite.drawFrame(graphics, startX + 8, startY + 18 + slot * 25, 25);
        }
        // Row backgrounds are drawn for every visible row before the text, even when the list runs
        // out early.
        for (int i = 0; i < firstChild.visibleRows; ++i) {
            drawFramedBar(graphics, startX, startY + 20 + i * 25, panelWidth);
        }
        drawGoldAmount(graphics, startX + 65, startY + 120);
        for (int i = 0; i < firstChild.visibleRows; ++i) {
            if (null == activeEffect) {
                return;
            }
            int nameY = startY + 10 + i * 25;
            int countY = startY + 15 + i * 25;
            // The offset and price are declared outside the loop, so a type not listed here reuses
            // the previous row's values. The price shown is the buy column (6 or 0).
            switch (activeEffect.type) {
                case 1:
                case 7:
                    nameOffset = 0;
                    countResId = flagTable2[activeEffect.itemId][0];
                    break;
                case 2:
                    nameOffset = 36;
                    countResId = baseTable[activeEffect.itemId][6];
                    break;
                case 3:
                    nameOffset = 706;
                    countResId = armorTable[activeEffect.itemId][6];
                    break;
                case 4:
                    nameOffset = 866;
                    countResId = accessoryTable[activeEffect.itemId][6];
                    break;
            }
            drawFramedBar(graphics, startX, startY + 20 + i * 25, panelWidth);
            drawLabel(graphics, activeEffect.itemId + nameOffset, startX + 15, nameY, 20, baseColor, 0xFFFFFF);
            drawSignedNumber(graphics, 41, false, countResId, startX + 120, countY, 24);
            activeEffect = activeEffect.next;
        }
    }
    static SceneNode infoNode = null;
    static int mode = 0;
    static int sceneCount = -1;
    static int baseCount = 0;
    static int armorCount = 0;
    static int accessoryCount = 0;
    static int miscCount = 0;
    static int blockedEffectMask = 0;

    /**
     * Rows are 25 pixels apart. The cursor row is the cursor position minus list.phase, so cursor
     * 5 with phase 3 draws at row 2, top + 68. A row's label id is labelBase plus the item id, and
     * a negative value shows "--". Drawing stops at the first missing entry.
     */
    static void drawItemList(Graphics graphics, SceneNode node) {
        int left = node.bounds[0];
        int top = node.bounds[1];
        int width = node.bounds[2];
        SceneNode list;
        Effect entry = (list = node.children[0]).topEntry;
        int labelBase = 0;
        int value = 0;
        int labelY = 0;
        int valueY = 0;
        if (node.params[0] == 1) {
            int cursorRow = cursorPositions[list.screenId] - list.topRow;
            iconSprite.drawFrame(graphics, left + 8, top + 18 + cursorRow * 25, 25);
        }
        for (int row = 0; row < list.visibleRows; ++row) {
            drawFramedBar(graphics, left, top + 20 + row * 25, width);
        }
        drawGoldAmount(graphics, left + 65, top + 120);
        for (int row = 0; row < list.visibleRows; ++row) {
            if (null == entry) {
                return;
            }
            labelY = top + 10 + row * 25;
            valueY = top + 15 + row * 25;
            switch (entry.type) {
                case 1:
                case 7:
                    value = flagTable2[entry.itemId][1];
                    labelBase = 0;
                    break;
                case 2:
                    value = baseTable[entry.itemId][7];
                    labelBase = 36;
                    break;
                case 3:
                    value = armorTable[entry.itemId][7];
                    labelBase = 706;
                    break;
                case 4:
                    value = accessoryTable[entry.itemId][7];
                    labelBase = 866;
                    break;
                case 0:
                case 5:
                case 6:
                case 8:
                case 9:
                default:
                    break;
            }
            drawLabel(graphics, labelBase + entry.itemId, left + 15, labelY, 20, 0, 16777215);
            if (value >= 0) {
                drawSignedNumber(graphics, 41, false, value, left + 120, valueY, 24);
            } else {
                drawOutlinedText(graphics, "--", left + 120, valueY - 6, 24, 0, 0);
            }
            entry = entry.next;
        }
    }

    /**
     * The second figure is shopPrice times the chosen amount. The amount is the cursor
     * position plus 1, so cursor 2 gives 3 times that value.
     */
    static void drawStatsPanel(Graphics graphics, SceneNode node) {
        int left = node.bounds[0];
        int top = node.bounds[1];
        drawLabel(graphics, node.textId, left + 20, top + 20, 20, 16777215, 16777215);
        drawLabel(graphics, 2005, left + 20, top + 50, 20, 16777215, 16777215);
        iconSprite.drawFrame(graphics, left + 61, top + 15, 75);
        iconSprite.drawFrame(graphics, left + 61, top + 35, 76);
        drawNumber(graphics, cursorPositions[node.screenId] + 1, left + 60, top + 20, 20, 16777215, 0);
        drawNumber(graphics, shopPrice * (cursorPositions[node.screenId] + 1), left + 60, top + 50, 20, 16777215, 0);
        drawSoftKeyIcons(graphics, 65, 175, 204, leftKeyIcon, rightKeyIcon);
    }

    /**
     * Closes the node once the child is cancelled (-1), has a selection, or reports 4 or 5.
     */
    static void updateSellList(SceneNode node) {
        SceneNode child = node.children[0];
        child.update();
        if (child.resultCode == -1 || child.selectedIndex >= 0 || child.resultCode == 4 || child.resultCode == 5) {
            node.params[0] = 0;
            node.goBack();
        }
    }

    static void updateBuyList(SceneNode node) {
        SceneNode child = node.children[0];
        child.update();
        if (child.resultCode == -1 || child.selectedIndex >= 0 || child.resultCode == 4 || child.resultCode == 5) {
            node.params[0] = 0;
            node.goBack();
        }
    }

    /**
     * A counter of -1 marks cancel and 1 marks confirm. The owner reads it after hide().
     */
    static void updateQuantityPicker(SceneNode node) {
        stepCursor(node.screenId, node.maxIndex, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), false);
        leftKeyIcon = 79;
        rightKeyIcon = 80;
        if (wasJustPressed(524288)) {
            node.resultCode = -1;
            node.hide();
        }
        if (wasJustPressed(264224)) {
            node.resultCode = 1;
            node.hide();
        }
    }

    private static void initMenu() {
        dialog = SceneNode.obtain();
        dialog.configure(34, 32, 56, 176, 208, true);
        // The window owns the dialog: closing it releases the dialog.
        dialog.ownsDialog = true;
        setMode((byte) 4);
    }

    // Maps a menu choice 0..5 to its detail panel kind 26..31, or -1.
    private static int panelKindFor(int status) {
        int slot = -1;
        switch (status) {
            case 0:
                slot = 26;
                break;
            case 1:
                slot = 27;
                break;
            case 2:
                slot = 28;
                break;
            case 3:
                slot = 29;
                break;
            case 4:
                slot = 30;
                break;
            case 5:
                slot = 31;
                break;
            default:
                break;
        }
        return slot;
    }

    /**
     * Counts every one of the 40 timers that is still above 0.
     */
    private static int countActiveEffects() {
        int count = 0;
        for (int index = 0; index < 40; ++index) {
            if (effectValues[index] > 0) {
                ++count;
            }
        }
        return count;
    }

    private static void applyEffects(Sprite target, int percent, int[] effects) {
        int maxHp = target.heroValues[4];
        int maxMp = target.heroValues[6];
        int hp = target.heroValues[3];
        int mp = target.heroValues[5];
        int hpGain = 0;
        int mpGain = 0;
        // Integer division truncates at every step. For kind 2 with effect 30, maxHp 250 and
        // percent 50: 30*250/100 = 75, then 75*50/100 = 37 HP.
        for (int kind = 0; kind < 21; kind++) {
            if (effects[kind] > 0) {
                switch (kind) {
                    case 1:
                        hpGain += effects[kind] * percent / 100;
                        break;
                    case 2:
                        hpGain += effects[kind] * maxHp / 100 * percent / 100;
                        break;
                    case 3:
                        mpGain += effects[kind] * percent / 100;
                        break;
                    case 4:
                        mpGain += effects[kind] * maxMp / 100 * percent / 100;
                        break;
                    case 5:
                        target.heroValues[18] = 0;
                        break;
                    case 6:
                        target.heroValues[19] = effects[kind] * percent / 100;
                        break;
                    case 18:
                        // Clears every status timer; reusing the loop counter ends the outer loop too.
                        for (kind = 26; kind < 40; kind++) {
                            target.statusValues[kind] = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Gains are summed first and clamped once, so the new HP and MP always lie in 0..max.
        target.heroValues[3] = Math.max(0, Math.min(hp + hpGain, maxHp));
        target.heroValues[5] = Math.max(0, Math.min(mp + mpGain, maxMp));
    }

    /**
     * A living target (HP > 0) takes each positive timer unless its bit in stats[21] is set; slot
     * 28 is checked against bit 2 (value 4). A negative delta clears the timer. A target at 0 HP
     * has every status timer cleared.
     */
    private static void applyStatusTimers(Sprite target, Scene change) {
        if (target.heroValues[3] > 0) {
            for (int slot = 26; slot < 40; slot++) {
                if (change.values[slot] > 0) {
                    if ((target.heroValues[21] & 1 << slot - 26) == 0) {
                        target.statusValues[slot] = change.values[slot];
                    }
                } else if (change.values[slot] < 0) {
                    target.statusValues[slot] = 0;
                }
            }
        } else {
            for (int slot = 26; slot < 40; slot++) {
                target.statusValues[slot] = 0;
            }
        }
    }

    /**
     * Reads two (effect, amount) pairs, from columns 5/6 and 7/8, into effectValues. Effects that
     * would do nothing are zeroed, and each one dropped sets a bit in blockedEffectMask: 1 for
     * effect 5 when stats[18] bit 0 is clear, 2 for HP gains at full HP, 4 for MP gains at full
     * MP.
     */
    private static void updateEffectFlags(int itemId, Sprite target) {
        blockedEffectMask = 0;
        for (int column = 5; column <= 7; column += 2) {
            int effect = flagTable2[itemId][column];
            int amount = flagTable2[itemId][column + 1];
            effectValues[effect] = amount;
        }
        if (effectValues[5] > 0 && (target.heroValues[18] & 1) == 0) {
            effectValues[5] = 0;
            blockedEffectMask |= 1;
        }
        if ((effectValues[1] > 0 || effectValues[2] > 0) && target.heroValues[3] >= target.heroValues[4]) {
            effectValues[1] = 0;
            effectValues[2] = 0;
            blockedEffectMask |= 2;
        }
        if ((effectValues[3] > 0 || effectValues[4] > 0) && target.heroValues[5] >= target.heroValues[6]) {
            effectValues[3] = 0;
            effectValues[4] = 0;
            blockedEffectMask |= 4;
        }
    }

    /**
     * Equipment slot n uses inventory category 2+n and stats[14+n]. Without force, a real item (id
     * >= 0) must be owned. Equipping takes one copy out of the inventory, and any previously
     * equipped item is always returned.
     */
    private static boolean equipSlot(int heroIndex, int slot, int itemId, boolean force) {
        Sprite hero = heroes[heroIndex];
        Effect owned = findEntry(2 + slot, itemId);
        if (!force && itemId >= 0) {
            if (null == owned) {
                return false;
            }
        }
        if (null != owned) {
            adjustItem(itemId, 2 + slot, -1);
        }
        int previous = hero.heroValues[14 + slot];
        hero.heroValues[14 + slot] = itemId;
        if (previous >= 0) {
            adjustItem(previous, 2 + slot, 1);
        }
        return true;
    }

    /**
     * Only categories 0-4 and 6-8 have a list head. The head is a sentinel whose next is the first
     * real entry.
     */
    private static Effect insertPointFor(int category, int itemId) {
        Effect head = null;
        switch (category) {
            case 0:
                head = listHeads[1];
                break;
            case 1:
                head = listHeads[0];
                break;
            case 2:
                head = listHeads[4];
                break;
            case 3:
                head = listHeads[5];
                break;
            case 4:
                head = listHeads[6];
                break;
            case 6:
                head = listHeads[2];
                break;
            case 7:
                head = listHeads[9];
                break;
            case 8:
                head = listHeads[11];
                break;
            default:
                break;
        }
        return head.insertPoint(itemId);
    }

    /**
     * Returns the first entry with the id. Any category without a list gives null.
     */
    private static Effect findEntry(int category, int itemId) {
        Effect entry = null;
        switch (category) {
            case 0:
                entry = listHeads[1].next;
                break;
            case 1:
                entry = listHeads[0].next;
                break;
            case 2:
                entry = listHeads[4].next;
                break;
            case 3:
                entry = listHeads[5].next;
                break;
            case 4:
                entry = listHeads[6].next;
                break;
            case 6:
                entry = listHeads[2].next;
                break;
            case 7:
                entry = listHeads[9].next;
                break;
            case 8:
                entry = listHeads[11].next;
                break;
            default:
                break;
        }
        for (; null != entry; entry = entry.next) {
            if (entry.itemId == itemId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * An existing count is clamped to 0..100, so 98 + 5 stores 100. At 0 the entry is unlinked and
     * recycled. A new entry stores the delta as its count. Gold and points are plain unbounded
     * sums.
     */
    private static void adjustItem(int itemId, int category, int delta) {
        switch (category) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
                {
                    Effect entry = findEntry(category, itemId);
                    if (null == entry) {
                        Effect created;
                        (created = Effect.obtain()).type = (byte) category;
                        created.itemId = (short) itemId;
                        created.count = (byte) delta;
                        insertPointFor(category, itemId).insertAfter(created);
                        return;
                    }
                    int count = Math.max(Math.min(entry.count + delta, 100), 0);
                    entry.count = count;
                    if (0 == count) {
                        entry.unlink();
                        entry.recycle();
                        return;
                    }
                    break;
                }
            case 5:
                gold += delta;
                return;
            case 9:
                bonusPoints += delta;
                break;
            default:
                break;
        }
    }

    /**
     * Categories 1 and 7 share list 9 and match on id alone. Categories 2-4 also match on
     * category. When several entries match, the last one wins.
     */
    private static void adjustItemCount(int itemId, int category, int delta) {
        Effect found = null;
        switch (category) {
            case 1:
            case 7:
                for (Effect node = listHeads[9].next; null != node; node = node.next) {
                    if (node.itemId == itemId) {
                        found = node;
                    }
                }
                break;
            case 2:
                for (Effect node = listHeads[4].next; null != node; node = node.next) {
                    if (node.itemId == itemId && node.type == category) {
                        found = node;
                    }
                }
                break;
            case 3:
                for (Effect node = listHeads[5].next; null != node; node = node.next) {
                    if (node.itemId == itemId && node.type == category) {
                        found = node;
                    }
                }
                break;
            case 4:
                for (Effect node = listHeads[6].next; null != node; node = node.next) {
                    if (node.itemId == itemId && node.type == category) {
                        found = node;
                    }
                }
                break;
            default:
                break;
        }
        if (null == found) {
            Effect created;
            (created = Effect.obtain()).type = (byte) category;
            created.itemId = (short) itemId;
            created.count = (byte) delta;
            insertPointFor(category == 1 ? 7 : category, itemId).insertAfter(created);
            return;
        }
        int count = Math.max(Math.min(found.count + delta, 100), 0);
        found.count = count;
        if (0 == count) {
            found.unlink();
            found.recycle();
        }
    }

    /**
     * Only categories 0-4, 6 and gold are counted here; anything else returns 0.
     */
    private static int getItemCount(int itemId, int category) {
        int count = 0;
        switch (category) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                {
                    Effect entry = findEntry(category, itemId);
                    if (null != entry) {
                        count = entry.count;
                    }
                    break;
                }
            case 5:
                count = gold;
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Loads only once; headerTable marks it as done. The tables are read in file order, so
     * reordering these reads breaks every table after the change.
     */
    private static void loadDatabase() {
        if (dbRecords != null) {
            return;
        }
        loadResource("/db.pak");
        seekResource(0);
        dbRecords = readTable(inputStream);
        int[][] rows = readTable(inputStream);
        // Rows are split into pages of 99 entries each.
        cellData = new int[4][99][];
        int page = 0;
        int pageSlot = 0;
        for (int row = 0; row < rows.length; row++) {
            cellData[page][pageSlot] = rows[row];
            rows[row] = null;
            if (++pageSlot == 99) {
                page++;
                pageSlot = 0;
            }
        }
        flagTable2 = readTable(inputStream);
        cityTable = readTable(inputStream);
        itemDefs = readTable(inputStream);
        enemyGroups = readTable(inputStream);
        animTable = readTable(inputStream);
        baseTable = readTable(inputStream);
        armorTable = readTable(inputStream);
        accessoryTable = readTable(inputStream);
        buildingTable = readTable(inputStream);
        eventTable = readTable(inputStream);
        scriptTable = readTable(inputStream);
        itemData = readTable(inputStream);
        itemCount = flagTable2.length;
        baseCount = baseTable.length;
        armorCount = armorTable.length;
        accessoryCount = accessoryTable.length;
        miscCount = itemDefs.length;
        closeResource();
    }

    // Maps a global id to its category; 65535 stands for gold.
    private static int getTableKind(int globalId) {
        int category;
        if (globalId == 65535) {
            category = 5;
        } else if (globalId < itemCount) {
            category = 1;
        } else if (globalId < itemCount + baseCount) {
            category = 2;
        } else if (globalId < itemCount + baseCount + armorCount) {
            category = 3;
        } else if (globalId < itemCount + baseCount + armorCount + accessoryCount) {
            category = 4;
        } else if (globalId < itemCount + baseCount + armorCount + accessoryCount + miscCount) {
            category = 0;
        } else {
            category = 6;
        }
        return category;
    }

    // Converts a global id to the index inside its category.
    private static int getTableIndex(int globalId) {
        int index;
        if (globalId == 65535) {
            index = 0;
        } else if (globalId < itemCount) {
            index = globalId;
        } else if (globalId < itemCount + baseCount) {
            index = globalId - itemCount;
        } else if (globalId < itemCount + baseCount + armorCount) {
            index = globalId - itemCount - baseCount;
        } else if (globalId < itemCount + baseCount + armorCount + accessoryCount) {
            index = globalId - itemCount - baseCount - armorCount;
        } else if (globalId < itemCount + baseCount + armorCount + accessoryCount + miscCount) {
            index = globalId - itemCount - baseCount - armorCount - accessoryCount;
        } else {
            index = globalId - itemCount - baseCount - armorCount - accessoryCount - miscCount;
        }
        return index;
    }

    /**
     * Runs one loading step per call and then advances stateStep. Step numbers with no case (4, 7,
     * 9, 18 and so on) only advance. The increment at the end is inside the try, so an exception
     * skips it and the same step runs again on the next call.
     */
    private static void runLoadStep() {
        try {
            switch (stateStep) {
                case 0:
                    if (soundEnabled) {
                        stopMusic();
                    }
                    resetStage();
                    releaseEffectList();
                    System.out.println("释放资源 ");
                    break;
                case 1:
                    unloadMap();
                    releaseScript();
                    System.out.println("释放资源 ");
                    break;
                case 2:
                    resetStringCount();
                    releaseSprites();
                    loadPortraits();
                    break;

                case 3:
                    if ((flags & 0x2) != 0) {
                        if (null == imageCache[0x00]) {
                            try {
                                imageCache[0x00] = Image.createImage("/png0");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    switch (loadMode) {
                        case 0:
                            initItems();
                            break;
                        default:
                            break;
                    }
                    System.out.println("初始化新游戏 ");
                    break;

                case 5:
                    if ((flags & 0x2) != 0) {
                        resetHeroLevels();
                    }
                    System.out.println("初始化主角 ");

                    break;
                case 6:
                    for (int hero = 0; hero < 4; ++hero) {
                        heroes[hero].attrs[5] = 0;
                    }
                    moveTargetX = -1;
                    moveTargetY = -1;
                    break;
                case 8:
                    imageUsed = new boolean[126];

                    for (int image = 0; image < 126; ++image) {
                        imageUsed[image] = false;
                    }
                    initUnlocks();
                    break;
                case 10:
                    {
                        // Each scene record is lastChoice, the actor count, then per actor: kind,
                        // image id, param, x, y, one value per attribute, the extra length and the
                        // extra values. The reads must keep this order.
                        loadResource("/scene.pak");
                        seekResource(lastResult);
                        mapReader = inputStream;
                        lastChoice = readNumber(mapReader, 0);
                        sceneCount = readNumber(mapReader, 0);
                        actorList = new Sprite[sceneCount];

                        int kind = 0;
                        int imageId = 0;
                        int param = 0;
                        int posX = 0;
                        int posY = 0;
                        int extraLength = 0;

                        for (int actor = 0; actor < sceneCount; ++actor) {
                            kind = readNumber(mapReader, 0);
                            imageId = readNumber(mapReader, 0);
                            // imageUsed is created in step 8, so that step has to run before this
                            // one. Step 13 loads only the images marked here.
                            imageUsed[imageId] = true;
                            param = readNumber(mapReader, 1);
                            actorList[actor] = new Sprite(kind, imageId, param);
                            actorList[actor].shadow = new Sprite(32, 32, 0);
                            posX = readNumber(mapReader, 1);
                            posY = readNumber(mapReader, 1);

                            for (int attr = 0; attr < actorList[actor].attrs.length; ++attr) {
                                actorList[actor].attrs[attr] = (short) readNumber(mapReader, 1);
                            }
                            extraLength = readNumber(mapReader, 0);
                            actorList[actor].setPosition(posX, posY);
                            if (0 != extraLength) {
                                actorList[actor].argList = new short[extraLength];

                                for (int extra = 0; extra < extraLength; ++extra) {
                                    actorList[actor].argList[extra] = (short) readNumber(mapReader, 1);
                                }
                            }
                        }
                        closeResource();
                        mapReader = null;

                        for (int hero = 0; hero < 4; ++hero) {
                            heroes[hero].attrs[1] = 1;
                        }
                        System.out.println("初始化场景actor ");
                        break;
                    }
                case 11:
                    // A negative lastChoice means the scene has no map, and no layers are active.
                    if (lastChoice >= 0) {
                        loadMap();
                    } else {
                        activeLayers = 0;
                    }

                    System.out.println("载入地图");
                    break;
                case 12:
                    if (lastChoice >= 0) {
                        loadTiles();
                    }
                    System.out.println("载入tile资源");
                    break;
                case 13:
                    // Loads every image marked used and drops cached images that are not, so the
                    // cache follows the current scene. imageCache must already hold at least 126
                    // slots.
                    for (int image = 0; image < 126; ++image) {
                        if (imageUsed[image]) {
                            if (null == imageCache[image]) {
                                try {
                                    imageCache[image] = Image.createImage("/png" + image);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else if (imageCache[image] != null) {
                            imageCache[image] = null;
                        }
                    }
                    // Heroes 0..3 take images 0..3, and every shadow shares image 0x20.
                    for (int hero = 0; hero <= 3; ++hero) {
                        heroes[hero].setImage(imageCache[hero]);
                        heroes[hero].shadow.setImage(imageCache[0x20]);
                    }
                    for (int actor = 0; actor < sceneCount; ++actor) {
                        actorList[actor].setImage(imageCache[actorList[actor].imageIndex]);
                        actorList[actor].shadow.setImage(imageCache[0x20]);
                    }
                    // The cursor sprite and its image are built only once and kept across loads.
                    if (null == cachedImage) {
                        try {
                            cachedImage = Image.createImage("/png" + 35);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        cursorSprite = new Sprite(35, 35, 0, cachedImage, true);
                        cursorSprite.looping = true;
                    }
                    System.out.println("载入图片资源");
                    break;

                case 14:
                    initMap();
                    System.out.println("初始化镜头");

                    break;
                case 15:
                    {
                        // The string table for a scene sits at the entry after its scene index.
                        int entry = lastResult + 1;
                        loadResource("/string.pak");
                        seekResource(entry);
                        readStringTable(inputStream);
                        closeResource();
                        System.out.println("载入场景文字");
                        break;
                    }
                case 16:
                    actors = new Sprite[6];
                    unitEffects = new Sprite[6];
                    for (int slot = 0; slot < 6; ++slot) {
                        actors[slot] = new Sprite(87, 87, -1);
                        unitEffects[slot] = new Sprite(5, 5, -1, imageCache[5], false);
                        actors[slot].skills = Effect.obtain();
                        actors[slot].skills.itemId = -1;
                        actors[slot].skills.count = -1;
                        actors[slot].statusValues = new int[40];
                    }
                    groupEffect = new Sprite(5, 5, -1, imageCache[5], false);
                    System.out.println("初始化战斗actor");
                    break;

                case 17:
                    startStage();
                    loadScript();
                    // Runs the start entry to completion before the stage shows, looping until its
                    // state reaches 8.
                    if (startEntry >= 0) {
                        entryStates[startEntry] = 0;
                        while (entryStates[startEntry] != 8) {
                            runEntry(startEntry);
                        }
                    }
                    for (int hero = 0; hero < 4; ++hero) {
                        heroes[hero].attrs[5] = 0;
                        if (heroes[hero].attrs[14] == 1) {
                            heroes[hero].action = partyIndices[3] + 8;
                        }
                    }
                    System.out.println("运行初始化脚本");
                    break;

                // This step advances stateStep itself and returns, so it still moves on by exactly
                // one. With loadMode 3 it copies scriptVars[249..254] into [243..248].
                case 19:
                    switch (loadMode) {
                        case 3:
                            syncRecordStore(false, cursorPositions[14]);
                            loadPortraits();
                            for (int index = 0xf3; index <= 0xf8; index++) {
                                scriptVars[index] = scriptVars[index + 6];
                            }
                            stateStep += 1;
                            return;
                        default:
                            stateStep += 1;
                            return;
                    }
                // Last step: it hands control to state 11 and phase 0 and starts or stops the
                // music.
                case 20:
                    collectSelections();
                    loadMode = 2;
                    setStateCode((byte) 11);
                    redrawBackground = true;
                    setMode((byte) 0);
                    if (soundEnabled) {
                        playMusic(musicTracks[0]);
                    } else {
                        stopMusic();
                    }
                    break;
                default:
                    break;
            }
            stateStep += 1;
        } catch (Exception e) {
        }
    }
	static boolean repaintNeeded = false;
	/**
	 * Shared scratch: saveRecords zeroes and fills it, readStringTable keeps string lengths in it.
	 */
	static byte[] recordBuffer = new byte[ 8 * 1024 ];
	static int loadingTextId = 0;
	static String paymentDescription;
	static String paymentOrderId;
	static int paymentAmount;

	private static void loadPortraits()
	{
		for( int i = 243; i <= 248; ++i )
		{
			// Each portrait has a value at scriptVars 243 to 248; portrait 2 reads
			// scriptVars[245].
			portraitValues[ i - 243 ] = scriptVars[ i ];
		}
		loadResource( "/portrait.pak" );
		for( int i = 0; i < 6; i++ )
		{
			if( ( loadMode != 3 ) )
			{
				System.out.println( "角色 " + i + " 头像载入剧情值: " + scriptVars[ 243 + i ] );
			}
			else if( loadMode == 3 ) 
			{
				System.out.println( "读档时补充载入 角色 " + i + " 头像载入剧情值: " + scriptVars[ 243 + i ] );
			}
			// A non-positive value drops a loaded portrait; a positive value, or an existing
			// sprite or image, reloads it from pack entry i.
			if( scriptVars[ 243 + i ] <= 0 && portraitSprites[ i ] != null && portraitImages[ i ] != null )
			{
				portraitSprites[ i ].release();
				if( null != portraitSprites[ i ] )
				{
					portraitSprites[ i ] = null;
				}
				portraitImages[ i ] = null;
				continue;
			}
			if( scriptVars[ 243 + i ] > 0 || portraitSprites[ i ] != null || portraitImages[ i ] != null )
			{
				portraitSprites[ i ] = new Sprite( 120 + i, 120 + i, -1 );
				byte[] array = readResource( i );
				portraitImages[ i ] = Image.createImage( array, 0, array.length );
				portraitSprites[ i ].setImage( portraitImages[ i ] );
			}
		}
		// The pack stays open across all six readResource calls.
		closeResource();
	}
	
	private static void loadTiles()
	{
		for( int i = 0; i < activeLayers - 1; i++ )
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
                if (GameCanvas.unitEffects[i] != null) {
                    GameCanvas.unitEffects[i].release();
                    GameCanvas.unitEffects[i] = null;
                }
            }
            GameCanvas.actors = null;
            GameCanvas.unitEffects = null;
        }
        if (GameCanvas.groupEffect != null) {
        	GameCanvas.groupEffect.release();
            GameCanvas.groupEffect = null;
        }
        if (GameCanvas.battleBackground != null) {
            GameCanvas.battleBackground = null;
            // battleBackgroundSprite must exist whenever battleBackground does.
            GameCanvas.battleBackgroundSprite.release();
            GameCanvas.battleBackgroundSprite = null;
        }
        System.gc();
	}
	
	private static void drawLoadPercent( Graphics g, int loaded, int total )
	{
		fillClippedRect( g, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		loadingSprite.paint( g, 0, 0 );
		loadingSprite.update();
		// Truncated integer percent: 3 of 16 shows 18%. total must not be zero.
		drawOutlinedText( g, ( loaded * 100 / total ) + "%", 120, 210, 65, 0xffffff, 0xffffff );
	}
	
	private static void drawSceneLoadProgress()
	{
		drawLoadPercent( screenGraphics, stateStep, 20 );
		drawWrappedText( screenGraphics, loadingTextId, 120, 40, 17, 0xffffff, 0, 11, 0 );
	}
	
	private static void drawReturnToTitleProgress()
	{
		drawLoadPercent( screenGraphics, stateStep, 16 );
		drawWrappedText( screenGraphics, loadingTextId, 120, 40, 17, 0xffffff, 0, 11, 0 );
	}

	private static void drawEnterScreen( Graphics screenGraphics ) 
	{
		fillClippedRect( screenGraphics, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		drawOutlinedText( screenGraphics, "正在进入游戏...", 120, 160, 65, 0xffffff, 0xffffff );
	}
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
			dataInputStream.readFully( sfxData[ i ] );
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
	
	private static boolean loadAnimSet( DataInputStream stream )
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
			// Fields must be read in file order: module shorts, per-frame part counts, part shorts,
			// per-animation step counts, then three step arrays.
			final int moduleCount = readNumber( stream, 4 );
			Sprite.modules[ slot ] = readShorts( stream, moduleCount << 2 );
			final int frameCount = readNumber( stream, 3 );
			Sprite.frameOffsets[ slot ] = new short[ frameCount + 1 ];
			int partTotal = 0;
			for( int i = 1; i <= frameCount; i++ )
			{
				// Offsets are running totals with entry 0 left at 0: counts 2 and 3 give 0, 8, 20
				// and a 20-short frameParts. Totals above 32767 wrap in the short cast.
				partTotal += readNumber( stream, 3 ) * 4;
				Sprite.frameOffsets[ slot ][ i ] = (short)partTotal;
			}
			Sprite.frameParts[ slot ] = readShorts( stream, partTotal );
			System.gc();
			final int animCount = readNumber( stream, 3 );
			Sprite.animOffsets[ slot ] = new short[ animCount + 1 ];
			int stepTotal = 0;
			for( int i = 1; i <= animCount; i++ )
			{
				stepTotal += readNumber( stream, 3 );
				Sprite.animOffsets[ slot ][ i ] = (short)stepTotal;
			}
			Sprite.stepFrames[ slot ] = readBytes( stream, stepTotal );
			Sprite.stepDurations[ slot ] = readBytes( stream, stepTotal );
			// Two bytes per step here, against one each in stepFrames and stepDurations.
			Sprite.stepOffsets[ slot ] = readBytes( stream, stepTotal << 1 );
			return true;
		} 
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return false;
	}

	private static void drawTitleIntro( Graphics graphics )
	{
		titleSprite.paint( graphics, 0, 0 );
	}

	private static void updateTitleIntro()
	{
		if( titleSprite.animationEnded )
		{
			// A finished layer is parked at (120, 290), anim state 7 is set and menuSub is shown.
			titleSprite.setPosition( 120, 290 );
			setStateCode( (byte)7 );
			titleMenu.show();
			return;
		}
		titleSprite.update();
	}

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
               	scriptVars[0 + i] = GameCanvas.readInt32(GameCanvas.saveData, GameCanvas.saveOffset);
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
        	GameCanvas.writeInt(GameCanvas.saveData, n, scriptVars[0 + i]);
        	GameCanvas.saveOffset = GameCanvas.saveOffset + 4;
        	++i;
        }
    }

    private static void updateItemCounts() 
    {
        for (Effect node = listHeads[11].next; node != null; node = node.next) 
        {
            // Inverse of saveRecords: a stored 2 gives count 3. Every itemId in this list must
            // index itemCounts2.
            node.count = GameCanvas.itemCounts2[node.itemId] + 1;
        }
    }
    
	private static void advanceScene()
	{
        overlayFlags = 0;
        if (GameCanvas.dialog == null) 
        {
            // gameState 3 follows a granted event; it returns to state 0 and screen 2082 instead
            // of running a turn step.
            if (gameState == 3) 
            {
            	changeMode(12);
               	gameState = 0;
               	noticeTextId = 2082;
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
            	battleOutcome = 1;
            	resolveTurnEvents();
            	changeMode( 4 );
               	overlayFlags = 31;
            }
            releaseEffectList();
            return;
        }
        GameCanvas.dialog.update();
    }
    
    private static void startBattleScene() 
    {
        overlayFlags = 0;
        if ( dialog == null ) 
        {
            if ( gameState == 3 ) 
            {
            	// actionTarget is set by effect type 8 in applyEvent; it indexes cityTable, whose
            	// columns 1 and 17 feed the scene.
            	actionFlags = getActionFlags( 1, actionTarget );
            	targetMask = GameCanvas.buildUnitMask(GameCanvas.actionFlags);
            	targetLimit = GameCanvas.cityTable[actionTarget][1];
            	activeIndex = GameCanvas.findNextActiveUnit(currentUnitIndex, 1, true);
            	GameCanvas.currentScene = Scene.obtain();
            	GameCanvas.currentScene.setType(2, 0);
               	GameCanvas.currentScene.setOrigin(currentUnitIndex, 1, actionTarget, activeIndex, GameCanvas.cityTable[actionTarget][1]);
               	GameCanvas.currentScene.scriptId = GameCanvas.cityTable[GameCanvas.actionTarget][17];
               	GameCanvas.changeMode(7);
               	overlayFlags = 31;
            }
            else 
            {
            	changeMode(2);
               	overlayFlags = 31;
            }
            releaseEffectList();
            return;
        }
        GameCanvas.dialog.update();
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
                GameCanvas.drawWrappedText( g, scriptVars[ 0 + value2 ] >= 0 && selectedId != 13 ? 2074 + value1 - 1 : 2077, 120, 180 - scrollOffset, 17, 0xffffff, 0, 12, 0 );
                drawSoftKeyLabels( g, 1971, 1972, 0, 0 );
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
                drawSoftKeyLabels( g, -1, 2036, 0xffffff, 0 );
               	break;
            }
            case 4: 
            {
                GameCanvas.drawLabel( g, 2080, 120, 120, 65, 0, 0 );
                drawSoftKeyLabels( g, -1, 2036, 0xffffff, 0 );
               	break;
            }
        }
    }
    
    static void drawSendResult( Graphics g, SceneNode lc ) 
    {
   		int sentCount = lc.maxIndex;
        int totalCount = itemData[3][8];
        switch( gameState )
        {
            case 0: 
            {
                GameCanvas.drawLabel( g, 1891, 120, 30 - scrollOffset, 17, 0xffffff, 0 );
               	GameCanvas.drawWrappedText( g, 1905, 120, 60 - scrollOffset, 17, 0xffffff, 0, 12, 0 );
                GameCanvas.drawWrappedText( g, 2074 + totalCount - 1, 120, 180 - scrollOffset, 17, 0xffffff, 0, 12, 0 );
               	GameCanvas.drawOutlinedText( g, "已发送" + sentCount + "条，需再发送" + ( totalCount - sentCount ) + "条", 120, 250 - scrollOffset, 17, 0xffdd12, 0 );
                drawSoftKeyLabels( g, 1971, 1972, 0xffffff, 0 );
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
                drawSoftKeyLabels( g, -1, 2036, 0xffffff, 0 );
               	break;
            }
            case 4: 
            {
                GameCanvas.drawLabel( g, 2080, 120, 120, 65, 0, 0 );
                drawSoftKeyLabels( g, -1, 2036, 0xffffff, 0 );
               	break;
            }
        }
    }
    
    static void drawStoreList( Graphics g, SceneNode lc )
    {
        int x = lc.bounds[0];
        int y = lc.bounds[1];
        int baseX = lc.bounds[2];
        Effect e = lc.topEntry;
        for( int idx = 0; idx < lc.maxIndex; idx++ )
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
    
	static void updateStoreList( SceneNode lc )
	{
		final SceneNode m_node = lc.children[0];
		final SceneNode p_node = lc.children[1];
		leftKeyIcon = 79;
		rightKeyIcon = 80;
		// A counter of -1 marks a closed child screen: the list is rebuilt for the stored category
		// and selection returns to its first entry.
		if( m_node.resultCode == -1 )
		{
			setSelection( lc, m_node, 0 );
			m_node.resultCode = 0;
			m_node.clearChildren();
			m_node.reset();
			m_node.parent = lc;
			lc.maxIndex = buildItemList( lc.textId );
			lc.model = cellListHead.next;
			System.out.println( "返回时的选中项的id: " + lc.model.itemId );
			lc.topEntry = lc.model;
			return;
		}
		// The model moves one list node per cursor change, so stepCursor is expected to move
		// one step at a time.
		int orgCur = cursorPositions[ lc.screenId ];
		int cur = stepCursor( lc.screenId, lc.maxIndex, wasJustPressed( lc.navKeys[ 0 ] ), 
				wasJustPressed( lc.navKeys[ 1 ] ), wasJustPressed( lc.navKeys[ 2 ] ), lc.wrapCursor );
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
				lc.resultCode = -1;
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
				noticeTextId = 2073;
			}
			else
			{
				m_node.configure( DIALOG_TEXT_INFO, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true );
				m_node.model = lc.model;
				m_node.show();
			}
		}
		else
		{
			// buildItemList appends, so the old copies are released first.
			releaseEffectList();
			m_node.configure( 46, 32, 56, 176, 208, true );
			m_node.textId = lc.model.itemId;
			m_node.maxIndex = buildItemList( m_node.textId );
			m_node.model = cellListHead.next;
			m_node.topEntry = m_node.model;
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
	    
	    leftKeyIcon = -1;
		rightKeyIcon = -1;
	    switch( gameState )
	    {
	        case 0: 
	        {
	            if ( wasJustPressed( 0x40000 ) )
	            {
	            	// Column 1 doubles as the first effect type in applyEvent and as the
	            	// scriptVars index tested here; -1 there, or item 13, skips payment and
	            	// applies the event at once.
	            	if( GameCanvas.scriptVars[ 0 + flagIndex ] != -1 && selectedId != 13 )
	            	{
                        GameCanvas.paymentPending = true;
                        GameCanvas.paymentItemId = selectedId;
                        GameCanvas.paymentDescription = GameCanvas.getString( 1902 + selectedId ) + GameCanvas.getString( GameCanvas.scriptVars[ 0 + flagIndex ] >= 0 && selectedId != 13 ? 2074 + itemId - 1 : 2077 );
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
	            	lc.resultCode = -1;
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
	            	lc.resultCode = -1;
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
	    leftKeyIcon = -1;
	    rightKeyIcon = -1;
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
	        	// After one frame of text 2078 the money pack, store entry 3, goes to launchPayment
	        	// like a buy in handleMenuKeys; it sets gameState 3 or 4.
	        	setPayment( 3 );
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
	            	lc.resultCode = -1;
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
	            	lc.resultCode = -1;
	            	lc.maxIndex = 0;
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
	
	/**
	 * Hands store entry id to the run loop's launchPayment with the same description, order id
	 * and amount as a buy in the store window.
	 */
	private static void setPayment( final int id )
	{
		GameCanvas.paymentPending = true;
		GameCanvas.paymentItemId = id;
		GameCanvas.paymentDescription = GameCanvas.getString( 1902 + id ) + GameCanvas.getString( 2074 + GameCanvas.itemData[ id ][ 8 ] - 1 );
		GameCanvas.paymentOrderId = String.valueOf( id );
		paymentAmount = GameCanvas.itemData[ id ][ 8 ] * GameCanvas.itemData[ id ][ 7 ] * 10;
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
	                        if( GameCanvas.heroes[ k ].heroValues[ 13 ] + effectValue > 98 )
	                        {
	                        	GameCanvas.heroes[ k ].heroValues[ 13 ] = 98;
	                        }
	                        else
	                        {
	                        	GameCanvas.heroes[ k ].heroValues[ 13 ] += effectValue;
	                        }
	                        GameCanvas.recomputeHeroStats( k );
	                        GameCanvas.heroes[ k ].heroValues[ 1 ] = GameCanvas.cellData[ k ][ GameCanvas.heroes[ k ].heroValues[ 13 ] ][ 3 ];
	                        GameCanvas.restoreSpriteState( GameCanvas.heroes[ k ] );
	                        GameCanvas.learnLevelSkills( k, false, effectValue );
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
	                    GameCanvas.bonusPoints += effectValue;
	                    break;
	                }
	                case 7:
	                {
	                    GameCanvas.restoreHeroes( true );
	                    break;
	                }
	                default:
	                {
	                    // Any unlisted type is an scriptVars index: pair (20, 5) sets
	                    // scriptVars[20] to 5.
	                    GameCanvas.scriptVars[ 0 + effectType ] = effectValue;
	                    break;
	                }
	            }
            }
        }
        if( eventId == 3 || eventId == 12 )
        {
            // A count of 1 makes the next saveRecords store 0 for this entry. find must return a
            // node, since its result is used directly.
            GameCanvas.listHeads[ 11 ].find( eventId ).count = 1;
        }
    }

    private static void saveRecords() 
    {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        int recordId = 1;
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
					recordId = store.addRecord(buffer, 0, buffer.length);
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
                     GameCanvas.writeInt(buffer, n2, GameCanvas.scriptVars[j]);
                     n2 += 4;
             }
             for (Effect node = GameCanvas.listHeads[11].next; null != node; node = node.next) 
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
            store.setRecord(recordId, buffer, 0, 1024);
        }
        catch (Exception ex3) 
        {
            ex3.printStackTrace();
            errorText = ex3.getMessage();
        }
        try 
        {
            enumeration.destroy();
            store.closeRecordStore();
        }
        catch (Exception ex4) 
        {
            ex4.printStackTrace();
        }
    }

    private static int buildItemList( final int n ) 
	{
		int n2 = 0;
		// Copies go into playerActor's list, so browsing never changes counts in listHeads[11].
		// Rows match when itemData column 0 equals n.
		for( Effect freeChar = GameCanvas.listHeads[11].next; freeChar != null; freeChar = freeChar.next )
		{
			if( GameCanvas.itemData[ freeChar.itemId ][ 0 ] == n )
			{
				final Effect value = Effect.obtain();
				value.itemId = freeChar.itemId;
				value.type = freeChar.type;
				value.count = freeChar.count;
				cellListHead.last().insertAfter( value );
				++n2;
			}
		}
		return n2;
	}
    
    private static void readStringTable( final DataInputStream stream ) 
	{
        int count;
        try 
        {
            count = stream.readShort();
            // The length table sits in recordBuffer, so one block holds at most 4096 strings, each
            // at most 8192 bytes in stringBuffer.
            stream.readFully(GameCanvas.recordBuffer, 0, count * 2);
            for (int n = 0; n < count; ++n) 
            {
                  final short byteCount = GameCanvas.readInt16(GameCanvas.recordBuffer, n << 1);
                  stream.readFully(GameCanvas.stringBuffer, 0, byteCount);
                  // Strings append from stringIndex; the table holds 10240 in total.
                  GameCanvas.stringTable[stringCount] = new String(GameCanvas.stringBuffer, 0, byteCount, "UTF-8");
                  GameCanvas.stringCount++;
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
	    stringBase = stringCount = 0;
	}
	
	private static int stringLength( final int n )
	{
	    return measureText( n ) / GameListener.CJK_CHAR_WIDTH;
	}
	
	private static void resetStringCount()
	{
	    // The next readStringTable overwrites everything loaded after stringCountBase.
	    stringCount = stringBase;
	}
	
	private static String getString( final int stri )
	{
		// Null for an index nothing has been loaded into.
		return GameCanvas.stringTable[ stri ];
	}
}
