/*
 * Runs the game's main loop, its drawing and its save data on one full-screen canvas. The
 * constructor builds the shared camera, event flags, screen, map, entity list, ending cursor,
 * battle scene and music player, loads the stored int array, and then starts a thread on run. Each
 * pass of run starts or stops music by state, reads input, updates the world by screenState and
 * screen.screenState, checks events while in play, repaints, and sleeps to fill an 80 ms frame.
 * paint draws map layers, sprites and overlays for the same states onto a fixed 128x160 area.
 * saveGame and restoreState move the same 280 slots in and out of the world objects, and
 * hideNotify and showNotify switch input and music off and on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runs as its own Runnable: the constructor starts a thread on run, which loops for as long as
 * running stays true.
 */
public final class GameCanvas extends Canvas implements Runnable {

   /**
    * Passed to screen.handleInput in states 2 and 3.
    */
   gameMIDlet midlet;
   /**
    * Opened and closed within each save or load call rather than kept open between them.
    */
   private RecordStore recordStore;
   boolean loaded = false;
   boolean newGame;
   /**
    * 280 ints in slots: 0 version, 1 loadingTextIndex, 2 to 6 the actor's stats 5 to 9, 7 and 8
    * its params, 10/14/18/22/26 actor row 41, 29 up scoreBoard, 72 up itemSlots, 115 up
    * flagValues, 180 up purchaseStatus, 190 maxStage, 200 up experience, 206 shotTimer and 207 up
    * slotCounts.
    */
   int[] saveData;
   /**
    * The constructor sets it to 3. run and paint branch on values 1 to 7, and screen.screenState
    * picks the sub-screen within each.
    */
   int screenState;//当前游戏阶段
   int tickCount = 0;
   /**
    * In state 1 it counts 1 to 4, one step per frame, then wraps to 0 and moves the game to state
    * 2.
    */
   byte subState = 0;//切换场景用的变量，控制场景切换
   /**
    * Indexes map.visited, level.stageGroups and the map layers drawn in paint.
    */
   int stageIndex = 0;//如果整个游戏可以看作一条流转的河流，那么stageIndex代表的就是河流从开始流动到目前所处的位置，说的是几关
   /**
    * In the fade state, -1 leads to the stage screen (25). Any other value becomes stageIndex when
    * the fade-out ends.
    */
   int nextStage = 0;
   /**
    * Half the height of the band left uncovered around y 80 in state 5. 0 hides the whole area,
    * and 80 or more leaves it fully visible.
    */
   int fadeOffset;//渐变效果的变量
   byte flashFrames = 0;
   boolean flashShown = false;
   /**
    * Ends the run loop when false, and also gates the state 3 tick and the repaint.
    */
   boolean running = true;
   /**
    * Copied from saveData[0] after loading, so it stays 0 when no record exists. saveGame sets it
    * to 1.
    */
   short saveVersion; //当前的存档版本
   /**
    * Picks the direction of the state 5 fade: true widens the band, false narrows it.
    */
   boolean fadingIn;
   boolean unusedFlag;
   int scratchA;
   int scratchB;
   int scratchC;
   int scratchD;
   int scratchE;
   int scratchF;
   int scratchG;
   int scratchH;
   int scratchI;
   int scratchJ;
   int playTimer;
   Font font;
   EventFlags eventFlags;
   EntityList level;
   GameScreen screen;
   MapRenderer map;
   Camera camera;
   MapCursor ending;
   BattleScene spriteManager;
   Graphics graphics;
   MusicPlayer music;
      private long frameStartMillis;
      private long frameEndMillis;
      /**
       * Frames spent in state 2 since it was entered, capped at 10 by run.
       */
      private byte framesInPlay;
      /**
       * 1 between hideNotify and showNotify. While it is 1, run does not start music.
       */
      private int hidden = 0;

   /**
    * The order is needed: camera, map and eventFlags must exist before the objects that take them,
    * saveData must be allocated before loadGame fills it, and the thread starts last, so run never
    * sees a null field.
    */
   public GameCanvas(gameMIDlet midlet) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.screenState = 3;
      // In MIDP constants this is the system face, plain style, small size.
      this.font = Font.getFont(0, 0, 8);
      this.camera = new Camera();
      this.eventFlags = new EventFlags();
      this.screen = new GameScreen(this, this.camera);
      this.map = new MapRenderer(this);
      this.level = new EntityList(this, this.camera, this.map);
      this.ending = new MapCursor(this);
      this.spriteManager = new BattleScene(this, this.map);
      this.music = new MusicPlayer();
      this.saveData = new int[280];
      this.loadGame();
      this.saveVersion = (short)this.saveData[0];
      (new Thread(this)).start();
   }

   /**
    * Only records the key in TouchInput. The press is acted on when run latches input at the start
    * of a frame.
    */
   public final void keyPressed(int keyCode) {
      // Keys are routed with a different flag while the main state is 2 or the screen state is 5;
      // keyReleased must use the same test as this method, so a press and its release always carry
      // the same flag.
      if(this.screenState != 2 && this.screen.screenState != 5) {
         TouchInput.onKeyDown(keyCode, true);
      } else {
         TouchInput.onKeyDown(keyCode, false);
      }

   }

   /**
    * Mirrors keyPressed for the release, using the same flag test.
    */
   public final void keyReleased(int keyCode) {
      if(this.screenState != 2 && this.screen.screenState != 5) {
         TouchInput.onKeyUp(keyCode, true);
      } else {
         TouchInput.onKeyUp(keyCode, false);
      }

   }

   /**
    * Each frame runs in this order: music, flash countdown, input latch, an input switch, an
    * update switch, event checks, repaint, then a sleep to fill 80 ms. The catch sits inside the
    * loop, so an interrupted sleep is logged and the loop goes on.
    */
   public final void run() {
      while(this.running) {
         try {
            //记录帧开始的时间
            this.frameStartMillis = System.currentTimeMillis();
            // Music is wanted in main states 2 and 4 and in screen states 5, 12 and 25.
            if(screenState == 2 || screenState == 4 || screen.screenState == 5 || screen.screenState == 12 || screen.screenState == 25) {
               // A volume of 0, or the canvas being hidden, keeps music from starting.
               if(screen.volumeLevel != 0 && hidden == 0) {
                  music.active = true;
                  // Loading and play happen only while mediaPlayer is null. Once a player exists,
                  // later frames skip this block, so the track keeps playing without being
                  // reloaded.
                  if(null == music.mediaPlayer) {
                     // Screen states 5, 12 and 25 always load "/Music/0.mid"; every other case
                     // loads the file named by music.name. After loading, the code reads the
                     // volume control straight from mediaPlayer, so if load leaves mediaPlayer
                     // null, getControl throws here.
                     if(screen.screenState != 5 && screen.screenState != 12 && screen.screenState != 25) {
                        if(null == music.mediaPlayer) {
                           music.load("/Music/" + music.name + ".mid", -1);
                           music.volume = (VolumeControl)music.mediaPlayer.getControl("VolumeControl");
                        }

                        music.volumeLevel = screen.volumeLevel;
                        music.play();
                     } else {
                        if(null == music.mediaPlayer) {
                           music.load("/Music/0.mid", -1);
                           music.volume = (VolumeControl)music.mediaPlayer.getControl("VolumeControl");
                        }

                        music.volumeLevel = screen.volumeLevel;
                        music.play();
                     }
                  }
               }
            } else if(screen.screenState != 1 && screen.screenState != 3 && screen.screenState != 8 && screen.screenState != 9 && screen.screenState != 14 && screen.screenState != 22 && screen.screenState != 23) {
               music.stop();
            }

            // flashFrames counts down once per frame; while it is above zero, input and the state
            // update are skipped, but the screen is still repainted below. In paint its parity
            // alternates the background with a full red fill, giving a flash for as many frames as
            // it was set to.
            if(this.flashFrames > 0) {
               --this.flashFrames;
            }

            if(this.flashFrames == 0) {
               // While input is disabled by hideNotify, pending keys are dropped instead of
               // latched, so presses made while hidden have no effect.
               if(TouchInput.enabled) {
                  TouchInput.latchFrame();
               } else {
                  TouchInput.clearPending();
               }

               // This first switch handles input-driven logic. The second switch below then runs
               // the per-state world update on the same frame.
               switch(this.screenState) {
               case 2:
                  this.level.updatePlayer();
                  this.screen.handleInput(this.midlet);
                  break;
               case 3:
                  this.screen.handleInput(this.midlet);
                  break;
               case 6://地图状态下游标的移动
                  MapRenderer mapView = this.map;
                  // Returns to the screen states saved before the map opened. Otherwise the
                  // else-if chain scrolls by 3 pixels on the first held direction only, so
                  // diagonals move along one axis.
                  if(TouchInput.isJustPressed(131073)) {
                     mapView.host.screenState = mapView.host.screen.savedScreen;
                     mapView.host.screen.screenState = mapView.host.screen.savedScreenState;
                  } else if(TouchInput.isHeld(16400)) {
                     mapView.offsetX -= 3;
                  } else if(TouchInput.isHeld(32832)) {
                     mapView.offsetX += 3;
                  } else if(TouchInput.isHeld(4100)) {
                     mapView.offsetY -= 3;
                  } else if(TouchInput.isHeld(8448)) {
                     mapView.offsetY += 3;
                  }
               // Case 6 falls into default, which only breaks.
               default:
                  break;
               case 7:
                  // State 7 is a scripted sequence driven by phase and step. In phase 0, even
                  // steps are 12-frame pauses, and odd steps wait for one specific key. A key
                  // press sets frameCounter to 1; the block after the switch then counts stepCounter
                  // up, and once stepCounter passes 8 and the actor's stats[1] is back to 0, it moves
                  // on to the next step.
                  switch(this.screen.subState) {
                  case 0:
                     switch(this.screen.subRow) {
                     case 0:
                     case 2:
                     case 4:
                     case 6:
                     case 8:
                     case 10:
                     case 14:
                     case 20:
                     case 22:
                        // frameCounter climbs from 0 to 12 over 12 frames, and the step advances
                        // on the 13th frame.
                        if(this.screen.frameCounter < 12) {
                           ++this.screen.frameCounter;
                        } else {
                           ++this.screen.subRow;
                           this.screen.frameCounter = 0;
                        }
                        break;
                     // Steps 1 and 3 react to a held key rather than a fresh press: updatePlayer
                     // runs every frame the key is down, and applyAction(0, 2) runs every frame it
                     // is not. The position checks after this switch end these steps.
                     case 1:
                        if(TouchInput.isHeld(16400)) {
                           this.level.updatePlayer();
                           this.screen.frameCounter = 1;
                        } else {
                           this.level.applyAction(0, 2);
                        }
                        break;
                     case 3:
                        if(TouchInput.isHeld(32832)) {
                           this.level.updatePlayer();
                           this.screen.frameCounter = 1;
                        } else {
                           this.level.applyAction(0, 2);
                        }
                        break;
                     case 5:
                        // A repeat press within the same step keeps frameCounter at 1 but does not
                        // call updatePlayer again, because that call needs frameCounter to be 0.
                        if(TouchInput.isJustPressed(2)) {
                           if(this.screen.frameCounter == 0) {
                              this.level.updatePlayer();
                           }

                           this.screen.frameCounter = 1;
                        }
                        break;
                     case 7:
                        if(TouchInput.isJustPressed(8)) {
                           if(this.screen.frameCounter == 0) {
                              this.level.updatePlayer();
                           }

                           this.screen.frameCounter = 1;
                        }
                        break;
                     case 9:
                        if(TouchInput.isJustPressed(4100)) {//上
                           if(this.screen.frameCounter == 0) {
                              this.level.updatePlayer();
                           }

                           this.screen.frameCounter = 1;
                        }
                        break;
                     case 11:
                        // Like steps 5 to 9, but with no press the actor is put back to action 0
                        // each frame.
                        if(TouchInput.isJustPressed(262176)) {
                           if(this.screen.frameCounter == 0) {
                              this.level.updatePlayer();
                           }

                           this.screen.frameCounter = 1;
                        } else {
                           this.level.applyAction(0, 2);
                        }
                        break;
                     case 12:
                     case 16:
                     case 18:
                        // Steps 12, 16 and 18 force actor [0][0] into action 4 until stats[11] is
                        // at least 60 below baseX, then run the 12-frame pause. stepCounter is
                        // cleared along with frameCounter so the next odd step starts from zero.
                        if(this.level.sprites[0][0].stats[11] <= this.level.sprites[0][0].baseX - 60) {
                           this.level.applyAction(0, 2);
                           this.level.sprites[0][0].stats[2] = 1;
                           if(this.screen.frameCounter < 12) {
                              ++this.screen.frameCounter;
                           } else {
                              this.screen.stepCounter = 0;
                              this.screen.frameCounter = 0;
                              ++this.screen.subRow;
                           }
                        } else {
                           this.level.applyAction(4, 0);
                        }
                        break;
                     case 13:
                        if(TouchInput.isJustPressed(128)) {
                           if(this.screen.frameCounter == 0) {
                              this.level.updatePlayer();
                           }

                           this.screen.frameCounter = 1;
                        }
                        break;
                     case 15:
                        if(TouchInput.isJustPressed(512)) {
                           if(this.screen.frameCounter == 0) {
                              this.level.updatePlayer();
                           }

                           this.screen.frameCounter = 1;
                        }
                        break;
                     case 17:
                        if(TouchInput.isJustPressed(2048)) {
                           if(this.screen.frameCounter == 0) {
                              this.level.updatePlayer();
                           }

                           this.screen.frameCounter = 1;
                        }
                        break;
                     case 19:
                        if(TouchInput.isJustPressed(1024)) {
                           if(this.screen.frameCounter == 0) {
                              this.level.updatePlayer();
                           }

                           this.screen.frameCounter = 1;
                        }
                        break;
                     case 21:
                     case 23:
                        // Steps 21 and 23 take the key only while frameCounter is 0, so holding the
                        // key does not restart the action. Step 23 also advances at once, without
                        // the stepCounter wait.
                        if(TouchInput.isJustPressed(4100) && this.screen.frameCounter == 0) {
                           this.level.updatePlayer();
                           this.screen.frameCounter = 1;
                           if(this.screen.subRow == 23) {
                              this.screen.stepCounter = 0;
                              this.screen.frameCounter = 0;
                              ++this.screen.subRow;
                           }
                        }
                        break;
                     case 24:
                        // Step 24 waits until the actor is idle (stats[1] == 0) and back at its
                        // homeY before it moves on.
                        if(this.level.sprites[0][0].stats[1] == 0 && this.level.sprites[0][0].stats[12] == this.level.sprites[0][0].homeY) {
                           this.screen.stepCounter = 0;
                           this.screen.frameCounter = 0;
                           ++this.screen.subRow;
                        }
                        break;
                     case 25:
                        // The sequence ends: the game returns to play in state 2 with screen state
                        // 0.
                        this.screenState = 2;
                        this.screen.screenState = 0;
                        this.screen.subRow = 0;
                     }

                     // Steps 1 and 3 advance on position instead: step 1 when stats[11] has moved
                     // 40 below baseX, step 3 when it is 10 above it.
                     if(this.screen.subRow == 1) {
                        if(this.level.sprites[0][0].stats[11] <= this.level.sprites[0][0].baseX - 40) {
                           this.screen.stepCounter = 0;
                           this.screen.frameCounter = 0;
                           ++this.screen.subRow;
                           this.level.applyAction(0, 2);
                        }
                     } else if(this.screen.subRow == 3) {
                        if(this.level.sprites[0][0].stats[11] >= this.level.sprites[0][0].baseX + 10) {
                           this.screen.stepCounter = 0;
                           this.screen.frameCounter = 0;
                           ++this.screen.subRow;
                           this.level.applyAction(0, 2);
                        }
                     } else if(this.screen.subRow % 2 == 1 && this.screen.frameCounter == 1) {
                        if(this.screen.stepCounter < 30) {
                           ++this.screen.stepCounter;
                        }

                        if(this.screen.stepCounter > 8 && this.level.sprites[0][0].stats[1] == 0) {
                           this.screen.stepCounter = 0;
                           this.screen.frameCounter = 0;
                           ++this.screen.subRow;
                        }

                        // Step 21 can also finish as soon as stats[17] is 0 or more, without the
                        // idle check.
                        if(this.screen.subRow == 21 && this.level.sprites[0][0].stats[17] >= 0) {
                           this.screen.stepCounter = 0;
                           this.screen.frameCounter = 0;
                           ++this.screen.subRow;
                        }
                     }
                     break;
                  case 1:
                     switch(this.screen.subRow) {
                     case 0:
                        // An opening wait: frameCounter rises to 35 and the step advances on the
                        // 36th frame.
                        if(this.screen.frameCounter < 35) {
                           ++this.screen.frameCounter;
                        } else {
                           ++this.screen.subRow;
                           this.screen.frameCounter = 0;
                        }
                        break;
                     case 1:
                        if(TouchInput.isJustPressed(256)) {
                           if(this.screen.frameCounter == 0) {
                              this.level.updatePlayer();
                           }

                           this.screen.frameCounter = 1;
                        } else {
                           this.level.applyAction(0, 2);
                        }

                        // stepCounter only counts once a press has set frameCounter to 1.
                        if(this.screen.stepCounter < 30 && this.screen.frameCounter == 1) {
                           ++this.screen.stepCounter;
                        }

                        // Phase 1 step 1 also needs the actor at row 44 plus weaponIndex to have
                        // stats[1] equal to 6 before it can finish.
                        if(this.screen.stepCounter > 8 && this.level.sprites[0][0].stats[1] == 0 && this.level.sprites[44 + this.level.weaponIndex][0].stats[1] == 6) {
                           this.screen.stepCounter = 0;
                           this.screen.frameCounter = 0;
                           ++this.screen.subRow;
                        }
                        break;
                     case 2:
                        // Unlike phase 0's end, this also resets screen.subState to 0.
                        this.screenState = 2;
                        this.screen.screenState = 0;
                        this.screen.subRow = 0;
                        this.screen.subState = 0;
                     }
                     break;
                  case 2:
                     switch(this.screen.subRow) {
                     case 0:
                     case 1:
                        // Steps 0 and 1 are 21-frame waits each, then step 2 returns to play.
                        if(this.screen.frameCounter < 20) {
                           ++this.screen.frameCounter;
                        } else {
                           ++this.screen.subRow;
                           this.screen.frameCounter = 0;
                        }
                        break;
                     case 2:
                        this.screenState = 2;
                        this.screen.screenState = 0;
                        this.screen.subRow = 0;
                        this.screen.subState = 0;
                     }
                  }
               }

               switch(this.screenState) {
               case 1://切换场景
                  // subState rises before the switch, so cases 1, 2 and 3 run on three consecutive
                  // frames and case 4 does nothing. On the fifth frame it passes 4, resets to 0
                  // and enters state 2, and the switch then matches no case.
                  ++this.subState;
                  if(this.subState > 4) {
                     this.subState = 0;
                     this.screenState = 2;
                  }

                  switch(this.subState) {
                  case 1:
                     // The player slot is the last two decimal digits of entryPoint[3], e.g. 1207
                     // gives 7; that cell is marked as visited.
                     this.map.currentIndex = (byte)(this.map.entryPoint[3] %100);
                     this.map.visited[this.stageIndex][this.map.currentIndex] = 1;
                     // Spawns are applied on the next frame in case 2, using
                     // map.spawns[map.currentMap] after this map selection and jumpTo have run.
                     this.map.selectMap(this.stageIndex);
                     this.level.jumpTo(this.map.entryPoint);
                     this.spriteManager.resetPickups();
                     break;
                  case 2:
                     this.level.applyAction(0, 2);
                     this.level.applySpawns(this.map.spawns[this.map.currentMap], this.level.stageGroups[this.stageIndex], false);
                     this.level.resetAnimations();
                     break;
                  case 3:
                     this.level.updateEnemies();
                  }
                  break;
               case 2:
                  // The camera follows the actor only after updateAll and the battle scene have
                  // moved things, so the view uses this frame's positions.
                  this.level.updateAll();
                  this.spriteManager.update(this.level);
                  // A nonzero stats[16] makes the actor render with mode 12 instead of 4.
                  if(this.level.sprites[0][0].stats[16] == 0) {
                     this.camera.follow(this.level.sprites[0][0], this.map, 4, this.camera.viewMode);
                  } else {
                     this.camera.follow(this.level.sprites[0][0], this.map, 12, this.camera.viewMode);
                  }

                  this.screen.update(this.level);
                  this.camera.endFrame(false);
                  break;
               case 3:
                  // Checks running again because screen.tick may be the call that ends the loop.
                  if(this.running) {
                     this.screen.tick(this.level);
                     this.level.updateEnemies();
                  }
                  break;
               case 4:
                  MapCursor cursor = this.ending;
                  // The ending timeline advances only while values[0] is below 3. The last step
                  // sets it to 3, saves and returns to state 3, so the sequence runs once and is
                  // not repeated.
                  if(0 < cursor.values.length && cursor.values[0] < 3) {
                     switch(cursor.phase) {
                     case 0:// 0为初始点
                        // Phase 0 sets stats[1] to 6 on every actor in row 27 and on actor [4][0],
                        // then moves on the same frame.
                        for(int i = 0; i < cursor.host.level.sprites[27].length; ++i) {
                           cursor.host.level.sprites[27][i].stats[1] = 6;
                        }
                        cursor.host.level.sprites[4][0].stats[1] = 6;
                        ++cursor.phase;
                        break;

                     case 1:
                        ++cursor.phaseFrames;
                        // Each timed phase counts phaseFrames up and advances once it passes its
                        // limit: phase 1 lasts 6 frames, phase 2 31, phase 3 301 and phase 4 61.
                        if(cursor.phaseFrames > 5) {
                           cursor.phaseFrames = 0;
                           ++cursor.phase;
                        }
                        break;
                     case 2:
                        ++cursor.phaseFrames;
                        if(cursor.phaseFrames > 30) {
                           cursor.phaseFrames = 0;
                           ++cursor.phase;
                        }
                        break;
                     case 3:
                        ++cursor.phaseFrames;
                        if(cursor.phaseFrames > 300) {
                           cursor.phaseFrames = 0;
                           ++cursor.phase;
                        }
                        break;
                     case 4:
                        ++cursor.phaseFrames;
                        if(cursor.phaseFrames > 60) {
                           cursor.phaseFrames = 0;
                           ++cursor.phase;
                        }
                        break;
                     case 5:
                        cursor.phase = 0;
                        cursor.values[0] = 3;
                        cursor.host.screenState = 3;
                        cursor.host.screen.saveGame();
                        cursor.host.screen.clear();
                     }
                  }

                  // These updates run on every ending frame, both before and after the timeline
                  // has finished.
                  this.level.updateEnemies();
                  this.spriteManager.update(this.level);
                  this.screen.update(this.level);
                  this.camera.endFrame(false);
                  this.screen.tick(this.level);
                  break;
               case 5:
                  if(!this.fadingIn) {
                     // Fade-out, 20 per frame. From 84 it goes 64, 44, 24, 4 and then -16, which
                     // is clamped to 0, so the area is fully covered on the fifth frame.
                     this.fadeOffset -= 20;
                     if(this.fadeOffset < 0) {
                        this.fadeOffset = 0;
                        if(this.nextStage == -1) {
                           this.screenState = 3;
                           this.screen.screenState = 25;
                           // The next stage is offered only while the current one is below
                           // maxStage. Otherwise nextStage stays -1.
                           if(this.stageIndex < this.screen.maxStage) {
                              this.nextStage = this.stageIndex + 1;
                              // scrollTop stays 1 for the first stages and then grows with the
                              // stage, e.g. nextStage 7 gives 3.
                              if(this.nextStage < 5) {
                                 this.screen.scrollTop = 1;
                              } else {
                                 this.screen.scrollTop = this.nextStage - 4;
                              }
                           }
                        } else {
                           // Commits the chosen stage and hands over to screen state 13.
                           this.stageIndex = this.nextStage;
                           this.screenState = 3;
                           this.screen.screenState = 13;
                        }
                     }
                  } else {
                     //淡入
                     this.fadeOffset += 20;
                     this.level.updateEnemies();
                     // From 0 the fade-in reaches 20, 40, 60, 80, 100 and 120 and ends on the
                     // sixth frame. Resetting to 84 keeps the bars at a negative height, which
                     // MIDP fillRect does not draw, and gives a later fade-out the five steps
                     // traced above.
                     if(this.fadeOffset >= 114) {
                        this.fadeOffset = 84;
                        this.screenState = 3;
                        this.screen.screenState = 22;
                        this.screen.subState = 0;
                        this.screen.logoTimer = 0;
                     }
                  }
                  break;
               case 6:
                  MapRenderer mapView = this.map;
                  // flashRadius steps through 0, 2, 4, 6 and then wraps.
                  mapView.flashRadius += 2;
                  mapView.flashRadius %= 8;
                  break;
               case 7:
                  // Phases 0 and 1 update the world here. Phase 2 has no update, so only its
                  // countdown in the first switch runs.
                  switch(this.screen.subState) {
                  case 0:
                  case 1:
                     if(this.screen.subRow != 22 && this.screen.subRow != 23) {
                        this.level.updateAll();
                     } else {
                        this.level.updateEnemies();
                     }

                     this.screen.update(this.level);
                     if(this.level.sprites[0][0].stats[16] == 0) {
                        this.camera.follow(this.level.sprites[0][0], this.map, 4, this.camera.viewMode);
                     } else {
                        this.camera.follow(this.level.sprites[0][0], this.map, 12, this.camera.viewMode);
                     }

                     this.camera.endFrame(false);
                     break;
                  case 2:
                  }
               }

               if(this.screenState == 2) {
                  // framesInPlay is capped at 10 and cleared outside state 2. Flag events fire only
                  // after 7 frames in play and only if the position check did not change the
                  // state.
                  if(this.framesInPlay < 10) {
                     ++this.framesInPlay;
                  }

                  // The position check can change screenState, so the state is tested again before
                  // the flag events.
                  this.eventFlags.checkPositionEvents(this.level, this.map, this);
                  if(this.screenState == 2 && this.framesInPlay > 6) {
                     this.eventFlags.checkFlagEvents(this.level, this.screen, this.ending, this);
                  }
               } else {
                  this.framesInPlay = 0;
               }
            }

            if(this.running) {
               // serviceRepaints waits for paint to finish, so the measured frame time includes
               // drawing.
               this.repaint();
               this.serviceRepaints();
            }

            //记录帧结束的时间，与开始时间相减得到这一帧的耗时
            this.frameEndMillis = System.currentTimeMillis();
            // A frame slower than 80 ms gets no sleep, and nothing catches up on the delay. For
            // example, 30 ms of work sleeps for 50 ms.
            if(this.frameEndMillis - this.frameStartMillis < 80L) {
              //80即为画面刷计时时间，80毫秒
               Thread.sleep(80L - (this.frameEndMillis - this.frameStartMillis));
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Clears the fixed 128x160 area to black, then draws by screenState. World scenes stack layer
    * 0, then 2 and 3, then sprites, then layer 4 on top, and layer 1 is not drawn here. graphics
    * is kept in a field so the draw helpers below use it.
    */
   protected final void paint(Graphics g) {
      this.graphics = g;
      this.graphics.setFont(this.font);
      this.graphics.setColor(0);
      // The clip is reset to the full area first, because setClipRect may have narrowed it during
      // the last paint.
      this.graphics.setClip(0, 0, 128, 160);
      this.graphics.fillRect(0, 0, 128, 160);
      switch(this.screenState) {
      case 1:
         this.map.render(this.stageIndex);
         break;
      case 2:
         if(this.flashFrames % 2 == 0) {
            this.map.drawLayer(this.camera, this.stageIndex, 0);
         } else {
            this.graphics.setColor(16711680);
            this.graphics.fillRect(0, 0, 128, 160);
         }

         this.map.drawLayer(this.camera, this.stageIndex, 2);
         this.map.drawLayer(this.camera, this.stageIndex, 3);
         this.level.drawSprites(this.level.drawOrder);
         this.spriteManager.render();
         this.map.drawLayer(this.camera, this.stageIndex, 4);
         this.spriteManager.renderEffects();
         this.spriteManager.renderPopups();
         // The HUD from screen.render is drawn over play only in screen state 0.
         if(this.screen.screenState == 0) {
            this.screen.render(this.graphics);
         }
         break;
      case 3:
         // In state 3 the world is drawn behind the screen only for these screen states or a
         // negative subState. Any other screen is drawn over plain black.
         if(this.screen.screenState == 0 || this.screen.subState < 0 || this.screen.screenState == 14 || this.screen.screenState == 3 || this.screen.screenState == 25 || this.screen.screenState == 8 || this.screen.screenState == 10 || this.screen.screenState == 11 || this.screen.screenState == 22 || this.screen.screenState == 23) {
            this.map.drawLayer(this.camera, this.stageIndex, 0);
            this.map.drawLayer(this.camera, this.stageIndex, 2);
            this.map.drawLayer(this.camera, this.stageIndex, 3);
            this.level.drawSprites(this.level.drawOrder);
            this.map.drawLayer(this.camera, this.stageIndex, 4);
         }

         this.screen.render(this.graphics);
         break;
      case 4:
         // Screen state -1 keeps the world hidden during the ending.
         if(this.screen.screenState != -1) {
            if(this.flashFrames % 2 == 0) {
               this.map.drawLayer(this.camera, this.stageIndex, 0);
            } else {
               this.graphics.setColor(16711680);
               this.graphics.fillRect(0, 0, 128, 160);
            }

            this.map.drawLayer(this.camera, this.stageIndex, 2);
            this.map.drawLayer(this.camera, this.stageIndex, 3);
            this.level.drawSprites(this.level.drawOrder);
            this.spriteManager.render();
            this.map.drawLayer(this.camera, this.stageIndex, 4);
            this.spriteManager.renderEffects();
            this.spriteManager.renderPopups();
         }

         MapCursor cursor;
         if(this.screen.screenState == 0) {
            this.screen.render(this.graphics);
         }

         // Ending overlays by phase: from phase 2 on, each fill covers everything drawn above it.
         switch((cursor = this.ending).phase) {
         case 0:
         case 1:
            break;
         case 2:
            cursor.host.screen.fillRect(0, 0, 128, 160, 0);
            break;
         case 3:
            cursor.host.screen.fillRect(0, 0, 128, 160, 0);
            if(cursor.phaseFrames >= 2) {
               // The last argument grows by one every two frames, for example 20 at phaseFrames
               // 40.
               cursor.host.screen.drawWrappedText(cursor.host.graphics, cursor.host.screen.storyMessages[1], 30, 20, 68, 0, 40, 12543, 0, cursor.phaseFrames / 2);
            }
            break;
         case 4:
         case 5:
            cursor.host.screen.fillRect(0, 0, 128, 160, 0);
            // Story message 2 in red (0xFF0000) at 64, 80, the middle of the 128x160 area.
            cursor.host.screen.drawText(cursor.host.screen.storyMessages[2], 64, 80, 16711680, 33);
            break;
         default:
            break;
         }
         break;
      case 5:
         this.map.drawLayer(this.camera, this.stageIndex, 0);
         this.map.drawLayer(this.camera, this.stageIndex, 2);
         this.map.drawLayer(this.camera, this.stageIndex, 3);
         this.level.drawSprites(this.level.drawOrder);
         this.map.drawLayer(this.camera, this.stageIndex, 4);
         //渐变效果
         this.graphics.setColor(0);
         // For example, fadeOffset 44 covers y 0 to 36 and y 124 to 160, leaving 36 to 124
         // visible.
         this.graphics.fillRect(0, 0, 128, 80 - this.fadeOffset);
         this.graphics.fillRect(0, 80 + this.fadeOffset, 128, 80 - this.fadeOffset);
         break;
      case 6:
         this.map.render(this.stageIndex);
         break;
      // The tutorial state is drawn exactly like play, including the flash and the HUD.
      case 7:
         if(this.flashFrames % 2 == 0) {
            this.map.drawLayer(this.camera, this.stageIndex, 0);
         } else {
            this.graphics.setColor(16711680);
            this.graphics.fillRect(0, 0, 128, 160);
         }

         this.map.drawLayer(this.camera, this.stageIndex, 2);
         this.map.drawLayer(this.camera, this.stageIndex, 3);
         this.level.drawSprites(this.level.drawOrder);
         this.spriteManager.render();
         this.map.drawLayer(this.camera, this.stageIndex, 4);
         this.spriteManager.renderEffects();
         this.spriteManager.renderPopups();
         if(this.screen.screenState == 0) {
            this.screen.render(this.graphics);
         }
      }
   }

   /**
    * Skips a null image and adds the offsets to the target point. The parameter order differs from
    * Graphics.drawRegion, where transform comes before the target, so the arguments are reordered
    * here. It draws through the Graphics last passed to paint, which MIDP only guarantees during
    * that call.
    */
   public final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transform, int offsetX, int offsetY) {
      if(null != image) {
         this.graphics.drawRegion(image, srcX, srcY, width, height, transform, x + offsetX, y + offsetY, anchor);
      }

   }

   /**
    * Same null skip and offset as drawImageRegion, for a whole image.
    */
   public final void drawImageAt(Image image, int x, int y, int anchor, int offsetX, int offsetY) {
      if(null != image) {
         this.graphics.drawImage(image, x + offsetX, y + offsetY, anchor);
      }

   }

   /**
    * Narrows the clip on the shared graphics. paint restores the full area at its next start.
    */
   public final void setClipRect(int x, int y, int width, int height) {
      this.graphics.setClip(x, y, width, height);
   }

   /**
    * Fills the saveData slots from the live objects and writes all 280 ints as one record. With
    * DataOutputStream each int is 4 big-endian bytes, 1120 bytes in all. Exceptions reach the
    * caller, and the record store is closed even if the write fails.
    */
   public final void saveGame() throws Exception {
          saveVersion = 1;
         this.saveData[0] = this.saveVersion;
         this.saveData[1] = this.screen.loadingTextIndex;
         int i;
         // stats 5 to 9 go to slots 2 to 6 (i - 3). Actor data is written only when row 0 exists.
         if(this.level.sprites != null && this.level.sprites[0] != null) {
            for(i = 5; i <= 9; ++i) {
               this.saveData[i - 3] = this.level.sprites[0][0].stats[i];
            }

            this.saveData[7] = this.level.sprites[0][0].params[0];
            this.saveData[8] = this.level.sprites[0][0].params[1];
            // The loop body runs once, with i equal to 1, and does not use i.
            for(i = 1; i < 2; ++i) {
               this.saveData[10] = this.level.sprites[41][0].stats[9];
               this.saveData[14] = this.level.sprites[41][0].params[0];
               this.saveData[18] = this.level.sprites[41][0].params[3];
               this.saveData[22] = this.level.sprites[41][0].params[4];
               this.saveData[26] = this.level.sprites[41][0].params[5];
            }
         }
         if(this.level.scoreBoard != null) {
            for(i = 0; i < this.level.scoreBoard.length; ++i) {
               this.saveData[i + 29] = this.level.scoreBoard[i];
            }
         }

         if(this.screen.itemSlots != null) {
            for(i = 0; i < this.screen.itemSlots.length; ++i) {
               this.saveData[i + 72] = this.screen.itemSlots[i];
            }
         }

         // Flag slots are written only when flagValues[0] is at least 3. Otherwise slots 115
         // onward keep whatever saveData already held. restoreState tests slot 115 with the same
         // threshold.
         if(this.eventFlags.flagValues != null && this.eventFlags.flagValues[0] >= 3) {
            for(i = 0; i < this.eventFlags.flagValues.length; ++i) {
               this.saveData[i + 115] = this.eventFlags.flagValues[i];
            }
         }

         for(i = 0; i < this.screen.purchaseStatus.length; ++i) {
            this.saveData[i + 180] = this.screen.purchaseStatus[i][0];
         }

         this.saveData[190] = this.screen.maxStage;
         for(i = 0; i < this.level.experience.length; ++i) {
            this.saveData[i + 200] = this.level.experience[i];
         }

         this.saveData[206] = this.level.shotTimer;
         for(i = 0; i < this.screen.slotCounts.length; ++i) {
            this.saveData[i + 207] = this.screen.slotCounts[i];
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         int index;
         for(index = 0; index < this.saveData.length; ++index) {
            out.writeInt(this.saveData[index]);
         }

         // Passing true creates the store if it is missing.
         this.recordStore = RecordStore.openRecordStore("gudaoxingdongE258", true);
         try {
            // The save uses a single record. In a new store the first record added gets id 1,
            // which setRecord and loadGame rely on.
            if(this.recordStore.getNumRecords() != 0) {
               this.recordStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            } else {
               this.recordStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
         } finally {
            this.recordStore.closeRecordStore();
         }
         out.close();
         bytes.close();

   }

   /**
    * Keeps only the purchase data. purchaseStatus is first reset from saveData, so purchase
    * changes not yet saved are replaced. saveData is then rebuilt as zeros except slots 180
    * onward, and written. The stored version, slot 3, slot 7 and slot 115 become 0, so
    * restoreState later skips the actor, score, item and flag blocks.
    */
   public final void saveProgress() throws Exception {
         int i;
         for(i = 0; i < this.screen.purchaseStatus.length; ++i) {
            this.screen.purchaseStatus[i][0] = (short)this.saveData[i + 180];
         }

         this.saveData = null;
         this.saveData = new int[280];

         for(i = 0; i < this.screen.purchaseStatus.length; ++i) {
            this.saveData[i + 180] = this.screen.purchaseStatus[i][0];
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         int index;
         for(index = 0; index < this.saveData.length; ++index) {
            out.writeInt(this.saveData[index]);
         }

         this.recordStore = RecordStore.openRecordStore("gudaoxingdongE258", true);
         try {
            if(this.recordStore.getNumRecords() != 0) {
               this.recordStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            } else {
               this.recordStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
         } finally {
            this.recordStore.closeRecordStore();
         }
         out.close();
         bytes.close();

   }

   /**
    * Reads record 1 back into saveData as 280 ints. With no record, saveData keeps the zeros from
    * the constructor. Any exception, such as an EOFException from a record shorter than 1120
    * bytes, is logged and swallowed, and the slots read before it keep their new values.
    */
   private void loadGame() {
      try {
         this.recordStore = RecordStore.openRecordStore("gudaoxingdongE258", true);
         if(this.recordStore.getNumRecords() != 0) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(this.recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);

            for(int i = 0; i < this.saveData.length; ++i) {
               this.saveData[i] = in.readInt();
            }

            in.close();
            bytes.close();
         }

         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Copies saveData back into the live objects, mirroring saveGame's slots. Each optional block
    * runs only when its marker slot shows real saved data: slot 7 for the actors, slot 3 for score
    * and items, and slot 115 for flags.
    */
   public final void restoreState() {
      if(this.screen.transitionKind == 1) {
         // With transitionKind 1 the loading text is restored once, and the kind is then cleared.
         this.screen.loadingTextIndex = this.saveData[1];
         this.screen.transitionKind = 0;
      }
      if(this.level.sprites != null && this.level.sprites[0] != null && this.saveData[7] > 0) {
         for(int i = 5; i <= 9; ++i) {
            this.level.sprites[0][0].stats[i] = this.saveData[i  - 3];
         }

         this.level.sprites[0][0].params[0] = this.saveData[7];
         this.level.sprites[0][0].params[1] = this.saveData[8];
         for(int i = 1; i < 2; ++i) {
            this.level.sprites[41][0].stats[9] = this.saveData[10];
            this.level.sprites[41][0].params[0] = this.saveData[14];
            this.level.sprites[41][0].params[3] = this.saveData[18];
            this.level.sprites[41][0].params[4] = this.saveData[22];
            this.level.sprites[41][0].params[5] = this.saveData[26];
         }
      }

      if(this.level.scoreBoard != null && this.saveData[3] > 0) {
         for(int i = 0; i < this.level.scoreBoard.length; ++i) {
            this.level.scoreBoard[i] = this.saveData[i + 29];
         }
      }

      if(this.screen.itemSlots != null && this.saveData[3] > 0) {
         for(int i = 0; i < this.screen.itemSlots.length; ++i) {
            this.screen.itemSlots[i] = this.saveData[i + 72];
         }
      }

      if(this.eventFlags.flagValues != null && this.saveData[115] >= 3) {
         for(int i = 0; i < this.eventFlags.flagValues.length; ++i) {
            this.eventFlags.flagValues[i] = this.saveData[i + 115];
         }
      }

      // An actor with no stats[5] left is refilled from stats[6], or to a tenth of it once
      // flagValues[0] is at least 3, e.g. 250 gives 25.
      if(this.level.sprites[0][0].stats[5] <= 0) {
         if(this.eventFlags.flagValues[0] < 3) {
            this.level.sprites[0][0].stats[5] = this.level.sprites[0][0].stats[6];
         } else {
            this.level.sprites[0][0].stats[5] = this.level.sprites[0][0].stats[6] / 10;
         }
      }

      int i;
      // Purchases, maxStage, experience, shotTimer and slot counts are restored without any marker
      // check, so zeros in saveData are copied too.
      for(i = 0; i < this.screen.purchaseStatus.length; ++i) {
         this.screen.purchaseStatus[i][0] = (short)this.saveData[i + 180];
      }

      this.screen.maxStage = (short)this.saveData[190];

      for(i = 0; i < this.level.experience.length; ++i) {
         this.level.experience[i] = this.saveData[i + 200];
      }

      // updateExperienceNeeded runs before shotTimer is restored, so the saved shotTimer is the one
      // that is kept.
      this.level.updateExperienceNeeded();
      this.level.shotTimer = this.saveData[206];

      for(i = 0; i < this.screen.slotCounts.length; ++i) {
         this.screen.slotCounts[i] = this.saveData[i + 207];
      }

   }

   /**
    * Called by MIDP when the canvas leaves the display. It disables input, stops music and marks
    * the canvas hidden. If the game is in play, it moves to state 3 with screen state 10 and
    * pauseMenuCursor 0.
    */
   public final void hideNotify() {
      TouchInput.enabled = false;
      this.music.stop();
      this.hidden = 1;
      if(this.screenState == 2) {
         this.screenState = 3;
         this.screen.screenState = 10;
         this.screen.pauseMenuCursor = 0;
      }

   }

   /**
    * Re-enables input and clears hidden. screenState is not changed back, so a game paused by
    * hideNotify stays on that screen. Music can start again on the next frame in a music state if
    * mediaPlayer is null.
    */
   public final void showNotify() {
      TouchInput.enabled = true;
      this.hidden = 0;
   }
}
