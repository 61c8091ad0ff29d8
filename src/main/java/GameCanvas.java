import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable,GameListener
{
  static Scene currentScene;
  static SceneNode dialog=null;
  static SceneNode shopPanel=null;
  static SceneNode battlePanel=null;
  static SceneNode dialogPanel=null;
  static SceneNode activeMenu=null;
  static int targetIndex;
  static int cameraX;
  static int bonusPoints;
  static int counter;
  static short cursorX;
  static short cursorY;
  static short cursorCol;
  static short cursorY2;
  static short mapOffsetX;
  static short mapOffsetY;
  static short cameraStepX;
  static short cameraStepY;
  static short cameraMaxX;
  static short cameraMaxY;
  static short offsetX;
  static short moveCost;
  static int backColorTop;
  static int backColorBottom;
  static int rowCount;
  static int beginEnemyTurn;
  static int currentLevel;
  static short[] actorParams=new short[6];
  static Sprite activeUnit=null;
  static Sprite chooseEnemyAction=null;
  static Sprite defaultSprite=null;
  static int currentCmd=-1;
  static int cameraMode=0;
  static int cmdNext=-1;
  static Effect[] cellPool=new Effect[12];
  static Effect cellListHead;
  static int actorRowX=0;
  static byte[] prevKeyStates;
  static byte[] keyStates;
  static Graphics screenGraphics=null;
  static int[] partyIndices=new int[4];
  static int[] stateValues=new int[16];
  static int[] slotValues=new int[16];
  static byte[] counterModes=new byte[16];
  static short[] counterSlots=new short[16];
  static int menuIndex=0;
  static byte lastCmdType;
  static int transitionProgress;
  static int pendingLoad;
  static int gold=0;
  static int actionCount=0;
  static int flags=0;
  static int animationTick=0;
  static int menuCursor=0;
  static int lastInput=0;
  static int cursorIndex=0;
  static int[] entryTimers=null;
  static int[] entryStates=null;
  static byte[] entryFlags=null;
  static int[] cmdKinds=null;
  static int[] dropTable=null;
  static int[] entryCheckIndexes=null;
  static int[] enemyTable=null;
  static int[] blockStart=null;
  static short[] cmdArgOffsets=null;
  static short[] cmdOpcodes=null;
  static short[] entrySpriteIds=null;
  static short[] spriteIndex=null;
  static int activeSlot=-1;
  static int cmdCounter=0;
  static int musicVolume=0;
  static byte[] keyState=new byte[64];
  static short[] lastKey=new short[64];
  static int[] flagTable=new int[448];
  static int lastKeyValue=-1;
  static long frameTick=0;
  static int activeLayers=0;
  static byte[] layerKinds;
  static int mapCols;
  static int mapRows;
  static boolean audioEnabled;
  static Image backBuffer;
  static Graphics backGraphics;
  static Image[] tileImages;
  static int[] sheetColumns;
  static short[][] tileIndexes;
  static byte[][] tileFlags;
  static int collisionLayer=-1;
  static int mapPixelWidth=0;
  static int mapPixelHeight=0;
  static int scrollOffsetX=0;
  static int scrollOffsetY=0;
  static int viewOriginX=0;
  static Random random=new Random();
  static DataInputStream mapReader;
  static boolean hidden=false;
  static boolean running=true;
  static int stateTick=0;
  static byte stateCode=0;
  static byte modeCode=0;
  static byte prevModeCode=0;
  static byte subMode=0;
  static int pendingSub=-1;
  static int savedSub=-1;
  static int[] itemCounts=new int[255];
  static int[] statSlots=new int[6];
  static int selectedSlot=-1;
  static Sprite[] buttonSprites=null;
  static Image[] buttonImages=null;
  static boolean[] buttonEnabled=null;
  static Image uiImage=null;
  static Sprite iconSprite=null;
  static Sprite hudRight=null;
  static Sprite loadingSprite=null;
  static Image loadingImage=null;
  static Image[] animImages;
  static int animIndex=0;
  static int animDelay=0;
  static int actionCount2=0;
  static Sprite[] activeSprites=new Sprite[256];
  static Sprite cursorSprite=null;
  static Image cachedImage=null;
  static Sprite[] heroes=null;
  static Image battleBackground=null;
  static Sprite cursorSprite2=null;
  static Image[] splashFrames=null;
  static String serverUrl="http://portal.example/game/wap/";
  static Sprite[] actors=null;
  static Sprite[] enemies=null;
  static Sprite boss=null;
  static int bossState=0;
  static Sprite[] effects=new Sprite[16];
  static int effectCount=0;
  static Image[] portraitImages=null;
  static Sprite[] mediaItems=null;
  static String errorText="";
  static boolean transitionActive;
  static int cameraX2=0;
  static int cameraY=0;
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
  static int pendingDelay=0;
  static int enemyCount=0;
  static int npcCount=0;
  static int bossCount=0;
  static int itemCount=0;
  static int bonusPoints2=0;
  static int cursorOffsetX=-1;
  static int cursorOffsetY=-1;
  static boolean showOverlay=false;
  static long frameStart=System.currentTimeMillis();
  static long lastFrameStart=frameStart;
  static byte savedMode=0;
  static boolean exitRequested=false;
  static boolean flagDirty=false;
  static int[] cmdArgsTemp=new int[8];
  static boolean scrollActive=false;
  static int lastStartCol;
  static int lastEndCol;
  static int lastStartRow;
  static int lastEndRow;
  static boolean sceneRunning=true;
  static String resourceName;
  static int[] resourceSizes;
  static int resourceCount;
  static DataInputStream inputStream;
  static long resourcePos=0L;
  static byte[] recordBuffer=new byte[8192];
  static byte[] stringBuffer=new byte[8192];
  static int[] subItemIds;
  static int[] subItemX;
  static int[] subItemY;
  static Sprite cursorActor;
  static Sprite cursorTarget;
  static int[][] upgradeTable;
  static int saveOffset=0;
  static byte[] saveData;
  static byte[] packB;
  static int lastSelected=-1;
  static int lastTarget=-1;
  static int lastMenu=-1;
  static int pendingCommand=-1;
  static int selectedIndex=0;
  static int dialogOpen=0;
  static int jumpTarget=0;
  static int modeKey=0;
  static int jumpBase=0;
  static int callTarget=0;
  static int activePanelIndex=0;
  static int mapTop=0;
  static int callMode=0;
  static int mapScale=0;
  static int scrollPosY=0;
  static int scrollBase=0;
  static int scrollLimit=0;
  static int[] callTargets=new int[3];
  static int callArg;
  static int callIndex=-1;
  static int[] actionParams=new int[64];
  static int dialogX=0;
  static int dialogY=0;
  static int moveX=0;
  static int moveY=0;
  static int moveTimer=0;
  static int jumpTimer=0;
  static int jumpHeight=0;
  static int[] trailBuffer=new int[128];
  static int trailIndex=0;
  static int trailLen=0;
  static int trailTick=0;
  static int trailMax=0;
  static char[] textChars;
  static int textPos=0;
  static int textLines=3;
  static int textWrapWidth=240;
  static int textLineStart=0;
  static int textLineEnd=0;
  static boolean textPendingBreak=false;
  static int textState=0;
  static int[] eventQueue=new int[128];
  static int eventCount=0;
  static int[] actionArgs=null;
  static int battleResult=0;
  static int defaultMenu=-1;
  static int[] turnOrder=new int[6];
  static int unitTotal;
  static int activeIndex=0;
  static int battleLevel=0;
  static int battleStep=0;
  static boolean hasSave=false;
  static int currentAction=0;
  static int currentUnitIndex=0;
  static int[] enemyIds=new int[3];
  static int[] heroHp=new int[4];
  static int menuState=0;
  static int[] menuParams=new int[4];
  static int[] actionQueue=new int[1024];
  static int actionQueueSize=0;
  static int actionQueueIndex=0;
  static Sprite activeSprite=null;
  static int actionType=0;
  static int actionTarget=0;
  static int actionDelay=0;
  static int effectCount2;
  static int[] effectBuffer=new int[192];
  static int inputDelay=0;
  static int renderFlags=0;
  static int damageBase=0;
  static int actionFlags=0;  static boolean busy;
  static short splashTimer;
  static short splashLimit;
  static int[] cursorPositions=new int[32];  static int actionMode=-1;
  static boolean cursorWrapped;
  static int savedCursor;  static boolean pendingRedraw=false;  static int menuPos=0;
  static int pendingText;
  static int eventCount2=0;  static int heroCount;
  static int[] chosenIds=new int[4];
  static int[] partyIndices2=new int[3];
  static int[] entryCount=new int[2];
  static int[][] entryValues=new int[2][10];
  static int[][] entryKinds=new int[2][10];
  static int levelBonus;  static boolean menuEnabled=true;  static Image splashImage;
  static Sprite activeLayer;
  static int[] effectTimers=new int[40];
  static int effectFlags=0;
  static int loadingTextId=0;  static byte[] keyBuffer=new byte[2];  static byte[][] sfxData;
  static boolean soundEnabled=false;  static Player midiPlayer;
  static int currentMusic;  static boolean paymentPending=false;  static int gameState;static int[] itemCounts2=new int[14];  static String paymentDescription="";  static String paymentOrderId="";  static int paymentAmount=0;  static int paymentItemId; static int scrollOffset=0;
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
     Throwable cause= error;
     error.printStackTrace();
     errorText=cause.getMessage();
     System.out.println(new StringBuffer().append("s_strErr: ").append(errorText).toString());
   }
   frameTick+=1L;
 }

 private static void tick()
 {
   tickCounters();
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
       if(isKeyPressed(262144))
       {
         soundEnabled=true;
         setStateCode((byte) 6);
         return;
       }

       if(isKeyPressed(524288))
       {
         soundEnabled=false;
         setStateCode((byte) 6);
         return;
       }
       break;
     case 5:
       drawLoadStep16Helper();
       return;
     case 6:
       updateShopState();
       return;
     case 7:
       if(null!=dialog)
       {
         dialog.update();
         return;
       }
       if(null!=shopPanel)
       {
         shopPanel.update();
         return;
       }
       break;
     case 8:
       drawLoadStep20Helper();
       return;
     // The current animationTick is kept in pendingSub before moving to state 8.
     case 10:
       pendingSub=animationTick;
       flags=6;
       setStateCode((byte) 8);
       return;
     case 11:
       updateGame();
       return;
     case 12:
       return;
     case 13:
       if(isKeyPressed(1048575))
       {
         setStateCode((byte) 6);
         return;
       }
       break;
     case 14:
       if(isKeyPressed(264224))
       {
         setStateCode((byte) 6);
         return;
       }
       break;
     // Whether the platform request succeeds or throws, the game goes to state 17 and exits.
     case 15:
       try
       {
         ((MIDlet) IMARPG7.instance).platformRequest(serverUrl);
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
       drawMenuBar();
       return;
     case 5:
       drawSplashBars(screenGraphics);
       return;
     case 6:
       drawLoadStep16();
       return;
     case 7:
       drawPanel(screenGraphics);
       return;
     case 8:
       drawLoadStep20();
       return;
     case 10:
       return;
     case 11:
       drawModeScreen(screenGraphics);
       return;
     case 13:
       drawTileRegion(screenGraphics,0,0,0,240,320);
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
   drawTileRegion(graphics,0,0,0,240,320);
   drawOutlinedText(graphics,"正在加载资源...",120,160,65,16777215,16777215);
 }

 private static void drawSplash(Graphics graphics)
 {
   drawFramedBox(graphics,16705994,0,0,240,320,0,1,2);
   iconSprite.paint(graphics,120,160,88);
   drawWrappedText(graphics,2006,120,160,65,16777215,0,8,0);
   drawLabel(graphics,2035,5,315,36,16777215,0);
 }
 private static void drawPanel(Graphics graphics)
 {
   if(null!=shopPanel)
   {
     shopPanel.paint(graphics);
   }
 }

 private static void drawMenuBar()
 {
   drawTileRegion(screenGraphics,0,0,0,240,320);

   drawLabel(screenGraphics,1997,120,160,65,16777215,16777215);

   drawLabel(screenGraphics,1971,4,backY,20,16777215,16777215);

   drawLabel(screenGraphics,1972,236,backY,24,16777215,16777215);
 }

 private static void drawLogo(Graphics graphics)
 {
   drawTileRegion(screenGraphics,16777215,0,0,240,320);

   graphics.drawImage(animImages[animIndex],120,160,3);
 }

 /**
  * The previous mode is kept so mode 4 can return to it once its dialog closes; see updateGame
  * case 4.
  */
 private static void setModeCode(byte mode)
 {
   prevModeCode=modeCode;
   modeCode=mode;
   stateTick=0;
 }
 /**
  * stateTick is reset after the per-state work so every state starts its own frame count at 0.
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
       loadingTextId=resolveText(2015,2031);
       loadingSprite.update(0);
       break;
     case 16:
       releaseAllEffects();
       releaseEffectList();
       hidden=false;
       break;
     case 17:
       exitRequested=true;
       break;
   }
   stateTick=0;
 }


 private static void drawModeScreen(Graphics graphics)
 {
 int offset=0;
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
 paintMode(graphics,modeKey);
 return;
 case 2:
 // Wipe width grows with stateTick up to 6, then stays at full width. For example, tick 3 gives
 // 3*240/6 = 120 px.
 drawTileRegion(graphics,0,0,0,Math.min(stateTick,6)*240/6,320);
 return;
 case 3:
 paintScene(graphics);
 return;
 case 4:
 if (!SceneNode.paused)
 {
 // The world is redrawn under the dialog only once per request; otherwise the dialog paints over
 // the last frame.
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
 drawCornerLabels(graphics,43,197,253,cursorOffsetX,cursorOffsetY);
 }
 if(showOverlay)
 {
 graphics.setClip(0,0,240,320);

 iconSprite.paint(graphics,60,79,36);
 iconSprite.paint(graphics,208,215,37);
 return;
 }
 }
 }
 }
 break;
 case 5:
 drawSplashOverlay(graphics);
 drawTransition();
 return;
 case 6:
 drawTileRegion(graphics,0,0,0,Math.min(stateTick,6)*240/6,320);
 break;
 }
 }
 private static void updateWorld()
 {
   iconSprite.update();
   if(null!=chooseEnemyAction)
   {
     if(isKeyPressed(262144))
     {
       showTitleMenu();
       return;
     }
     if(isKeyPressed(8192))
     {
       initMenu();
       return;
     }

     if(isKeyPressed(32768))
     {
       // The key is ignored while lastMenu is set.
       if(lastMenu>=0)
       {
         return;
       }
       if((itemCounts[4]>0)||(itemCounts[18]>0))
       {
         // itemFlags[14] acts as a one-shot: it is cleared before the menu handler runs, so the
         // next press goes to checkUnitInput.
         if(chooseEnemyAction.itemFlags[14]==1)
         {
           chooseEnemyAction.itemFlags[14]=0;
           handleMenuInput(chooseEnemyAction);
           return;
         }
         checkUnitInput(chooseEnemyAction);
         return;
       }
       // With neither item counted, a short timed message is shown instead. Its text depends on
       // itemCounts[3].
       dialog=SceneNode.obtain();
       dialog.configure(8,40,130,160,60,false);
       dialog.setFrames(3,4,5,16705994);

       dialog.timeout=20;
       dialog.dirty=true;
       pendingText= itemCounts[3]>0 ? 1936 : 2091;

       dialog.show();
       setModeCode((byte) 4);
       return;
     }

     // The list opens only when the last pooled cell has a target. modelCopy starts equal to
     // model.
     if(isKeyPressed(524288)&&null!=cellPool[11].target)
     {
       prepareItemMenu();
       dialog=SceneNode.obtain();
       dialog.configure(46,32,56,176,208,true);
       dialog.listRow=buildItemList(-1);

       dialog.selection=-1;
       dialog.dirty=true;

       dialog.model=cellListHead.target;
       dialog.modelCopy=dialog.model;
       setModeCode((byte) 4);
     }
   }
 }

 private static void updateGame()
 {
   cursorSprite.update();

   hudRight.update();
   runLoadStep();
   switch (modeCode)
   {
     case 0:
       updateEntries();
       updateCamera();
       updateSprites();
       usePendingItem();
       updateCameraShake();
       updateTriggers();
       updateWorld();
       return;
     case 1:
       updateSprites();

       updateMenuState(modeKey);
       updateCameraShake();
       // Any nonzero dialogOpen returns to subMode.
       if(dialogOpen!=0)
       {
         setModeCode(subMode);
         return;
       }
       break;
     case 2:
       updateFrame();
       return;
     case 3:
       updateActiveLayer();
       return;
     case 4:
       // When the dialog is gone, the mode falls back to the one recorded by setModeCode.
       if(null!=dialog)
       {
         dialog.update();
         iconSprite.update();
         return;
       }

       setModeCode(prevModeCode);
       return;
     case 5:
       tickSplash();
       return;
     case 6:
       runStateStep();
       break;
   }
 }

 protected final void hideNotify()
 {
   // While hidden, the run loop stops repainting and pauses the game via state 16.
   hidden=true;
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
   if(isKeyPressed(524288))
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
     releaseAllEffects();
   }
 }

 private static void drawPaused()
 {
   drawTileRegion(screenGraphics,0,0,0,240,320);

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
     Sprite.frameData = new short[126][];
     Sprite.frameSizes = new short[126][];
     Sprite.frameOffsets = new short[126][];
     Sprite.frameX = new short[126][];
     Sprite.frameBytes = new byte[126][];
     Sprite.frameY = new byte[126][];
     Sprite.frameZ = new byte[126][];
     while(loadTileTables(mapReader));
     mapReader.close();
     mapReader=null;

   }
   catch(IOException ex)
   {
     IOException err= ex;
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
     switch(stateTick)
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
         if(upgradeTable==null)
         {
           upgradeTable=new int[3][7];
         }
         actionArgs=new int[4];
         resetCounters(2);
         if(shopPanel==null)
         {
           shopPanel=SceneNode.obtain();
         }
         break;
       case 2:
        System.gc();
         if(cellListHead==null)
         {
           // Twelve pooled cells fill cellPool, plus one extra as the list head. updateWorld reads
           // cellPool[11] and cellListHead.target.
           for (int index = 0; index < 12; index++)
           {
             cellPool[index]=Effect.obtain();
           }
           cellListHead= Effect.obtain();
         }
         if(buttonImages==null)
         {
            buttonImages=new Image[126];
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
         int index=0;
         initStringTable();
         loadResource("/string.pak");
         seekResource(0);
         readStringTable(inputStream);
         menuCursor=lastInput;
         closeResource();
         break;
       }
       case 6:
         if(portraitImages==null)
         {
           mediaItems=new Sprite[6];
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
             sprite.shadowSprite=new Sprite(32,32,-1);
             sprite.tileArray= new int[25];

             sprite.maskArray=new int[40];
             sprite.effectObject= Effect.obtain();
             sprite.effectObject.tagA=-1;
             sprite.effectObject.tagB=-1;
             // Hit box relative to the sprite position: x from -8 to 8 and y from -10 to 6.
             sprite.rect[0]=-8;
             sprite.rect[1]=-10;
             sprite.rect[2]=16;
             sprite.rect[3]=16;
           }
         }
         break;
       case 16:
         setStateCode((byte) 4);
         break;
     }
     // Each frame runs one loading step, keyed by stateTick, which setStateCode reset to 0. Steps
     // with no case (5, 9, 11, 12, 14, 15) just spend a frame, and step 16 moves on to state 4.
     stateTick++;
     return;
   }
   catch(Exception ignored)
   {
     // stateTick is not advanced here, so a step that throws is retried on the next frame rather
     // than skipped.
     return;
   }
 }

 static void drawChoiceList(Graphics graphics,SceneNode node)
 {
   // The four lines are centred on y 160. With a line height of 16, the first is at 160 - 32 =
   // 128.
   int y=160-(4*GameListener.lineHeight>>1);
   int index=0;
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
   drawCornerLabels(graphics,43,197,253,cursorOffsetX,cursorOffsetY);
 }
 static void drawChoiceDetails(Graphics graphics,SceneNode node)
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

     iconSprite.paint(graphics,170,top+height-15,75);
   }
   if(cursorPositions[node.screenId]<-1)
   {

     iconSprite.paint(graphics,70,top+height-15,76);
   }
   drawCornerLabels(graphics,43,230,310,cursorOffsetX,cursorOffsetY);
 }
 static void handleChoiceTap(SceneNode node)
 {
   // The corner-label position is reset every frame while this node handles input.
   cursorOffsetX=-1;
   cursorOffsetY=80;
   if(isKeyPressed(524288))
   {
     node.hide();
   }
 }
 static void drawChoiceList2(Graphics graphics,SceneNode node)
 {
   int y=node.bounds[1]+GameListener.lineHeight;
   // Codes 2048 to 2059, twelve lines, offset by the cursor value as in drawChoiceDetails.
   for (int code=2048;code<2061&&code<=2059;code++)
   {
     drawLabel(graphics,code+cursorPositions[node.screenId],120,y,17,0,0);
     y+=GameListener.lineHeight;
   }
   if(cursorPositions[node.screenId]>0)
   {

     iconSprite.paint(graphics,105,node.bounds[1]+node.bounds[3]-15,75);
   }
   if(cursorPositions[node.screenId]<-1)
   {

     iconSprite.paint(graphics,135,node.bounds[1]+node.bounds[3]-15,76);
   }
   drawCornerLabels(graphics,43,230,310,cursorOffsetX,cursorOffsetY);
 }
 static void handleChoiceConfirm(SceneNode node)
 {
   cursorOffsetX=-1;
   cursorOffsetY=80;
   if(isKeyPressed(524288))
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

}
