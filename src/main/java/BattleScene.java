/*
 * Tracks and draws short-lived battle feedback: hit effects, floating damage numbers, a combo
 * counter, a target health bar, dropped items, small projectiles and pickup popups.
 * update(EntityList) runs once per tick. It reads hit markers (stats[29] above stats[5], or
 * hitKind 5) from the entity layers to start effects and numbers, grants experience and spawns
 * items for kills, moves items through their state machine until the hero collects them, and ages
 * projectiles and popups. render() draws the world-space parts (items, projectiles, numbers,
 * popups) shifted by the camera, and renderEffects() draws the effects plus the fixed-position
 * health bar and combo. Both draw methods read the image arrays without null checks, so
 * loadImages() and loadEnemyImages() are expected to run first, and resetPickups() creates the
 * item slots that update's item section needs.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Holds battle-time visuals and pickups: the hit effect sprites, floating damage numbers,
 * item pickups, projectiles, pickup popups, the combo counter and the target
 * health bar.
 */
public final class BattleScene {
   private Resources resources;
   /**
    * Indexed by item kind (0-2 from the spawn table) and by projectile type, so either value has
    * to stay below the four loaded images.
    */
   Image[] propImages; // props
   /**
    * Entries 0 and 1 alternate as the overlay drawn above a lying item, and entries 2-4 are the
    * frames of the collect animation in item state 2.
    */
   Image[] elfImages; // elf
   /**
    * Entries 0 and 1 are the target portraits chosen by layer range, and entry 2 is an overlay
    * that blinks over the portrait once the target's health is zero.
    */
   Image[] enemyImages; // enemy
   /**
    * Entry 0 is a strip of digit glyphs, each digitSize[0] pixels wide, which drawNumber shows
    * through a clip window. Entry 1 is the combo label.
    */
   private Image[] comboImages; // combo label and digits
   /**
    * One sheet per effect animation index 0-2. frameRects, frameOffsets and animSequences all
    * share that first index.
    */
   Image[] jidaImages; // effect
   private int[] digitSize; // digit width and height
   /**
    * Index 0 holds the portrait index or -1 when hidden. Index 1 counts up each tick to index 2
    * (30), and indexes 3 and 4 feed the fill width.
    */
   int[] healthBar; // target health bar (image, timer, duration, health, max health)
   /**
    * Slots from length - 9 upward (1-9 for ten slots) hold items. fields[0..3] are x, y, width and
    * height, fields[4] is a tick counter, fields[5]/[6] are velocity and fields[7] is the path
    * slot. States used: 0 free, 2 collected, 3 blinking, 5 falling, 6 and 7 flying, 8 resting.
    */
   Enemy[] pickups; // item pickups
   /**
    * Indexed [animation][rect], where the rect index comes from the first value of a frameOffsets
    * part.
    */
   private int[][][] frameRects = new int[][][] // effect frame rects: {unused, srcX, srcY, w, h}
   {
      {{0, 16, 0, 64, 51}, {0, 0, 46, 62, 39}, {0, 0, 85, 43, 17}, {0, 47, 88, 17, 10}}
      ,
      {{0, 0, 0, 24, 14}, {0, 0, 15, 32, 15}, {0, 7, 30, 3, 3}, {0, 0, 34, 15, 10}, {0, 16, 30, 16, 14}}
      ,
      {{0, 2, 0, 25, 21}, {0, 0, 21, 35, 38}, {0, 35, 0, 59, 59}, {0, 94, 0, 52, 49}, {0, 146, 0, 55, 56}, {0, 108, 56,
                                                                                                            10, 3}} };
   /**
    * Indexed [animation][part list][part]. Each animation step picks one part list, and every part
    * in it is drawn for that step.
    */
   private short[][][][] frameOffsets = // effect frame parts {rectIndex, dx, dy, transform(0–7)}
   {
      {{{0, -64, -51, 0}}, {{1, -61, -39, 0}}, {{2, -43, -17, 0}}, {{3, -17, -9, 0}}}
      ,
      {{{0, -18, -8, 0}, {4, 6, -7, 0}}, {{1, -16, -9, 0}, {2, -9, 6, 0}}, {{3, -8, -5, 0}}}
      ,
      {{{4, 8, -60, 0}}, {{2, 6, -59, 0}}, {{3, 9, -55, 0}}, {{1, 14, -57, 0}}, {{0, 22, -60, 0}}, {{5, 11, -18, 0}}} };
   /**
    * Indexed [animation][sequence][step]. Animations 0 and 1 show each step for one tick, so they
    * end after 4 and 3 ticks; animation 2 holds its last step 5 ticks, for 10 in total.
    */
   private short[][][][] animSequences = new short[][][][] // effect animation frame sequences {frame duration, part index}
   {
      {{{1, 0}, {1, 1}, {1, 2}, {1, 3}}}
      ,
      {{{1, 0}, {1, 1}, {1, 2}}}
      ,
      {{{1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {5, 5}}} };
   /**
    * An animIndex of 15 or more marks a free slot and below 15 a running effect. With all twelve
    * slots busy, new effects are skipped.
    */
   int[][] sprites = // active effect instances: {animIndex, frame, animTimer, x, y, sequence, facing(0/1)}
   {{20, 0, 0, 0, 0, 0, 0}
      , {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0, 0}};
   /**
    * popupItems, popupTimers and popupAmounts are parallel arrays of three slots, filled by
    * addPopup and drawn by renderPopups.
    */
   int[] popupItems = new int[] {-1, -1, -1}; // popup item icon indices (-1 = hidden)
   private int[] popupTimers = new int[] {0, 0, 0}; // popup animation timers
   private int[] popupAmounts = new int[] {0, 0, 0}; // popup amounts
   private int popupCursor = 0; // popup slot to overwrite next when all are in use
   private int popupLifetime = 20; // popup visible duration
   Enemy[] damageNumbers; // floating damage numbers
   /**
    * Each counted hit sets the timer to the duration, so the count survives only while hits land
    * less than 20 ticks apart.
    */
   int[] comboState = new int[] {0, 0, 20}; // combo display state (count, timer, duration)
   /**
    * With gravity 4 a damage number climbs 21, 17, 13, 9 and 5 pixels over its five ticks, 65
    * pixels in all.
    */
   private byte jumpVelocity = -21; // initial rise speed of damage numbers
   private byte gravity = 4; // gravity applied to damage numbers
   /**
    * Drift decreases by 1 per tick but stops once its magnitude is 1 or less, so a drift of 3
    * becomes 2, then 1, and stays.
    */
   private byte friction = 1; // horizontal friction for damage numbers
   private boolean flipToggle;
   private GameCanvas canvas; // game canvas reference
   private MapRenderer map; // the stage map
   private Random random;
   private int itemWidth; // item width
   private int itemHeight; // item height
   /**
    * Slots 0-3 are the x targets for the four items spawned from a layer 1-4 kill, 25 pixels
    * apart, and slot 4 is their shared y. All five are computed from the camera at kill time.
    */
   private int[] pathTargets = new int[] {0, 0, 0, 0, 0}; // item fly-to targets {x,x,x,x,y}
   /**
    * Zero-damage numbers get no gravity, so they rise a steady 4 pixels per tick, 20 pixels over
    * their life.
    */
   private byte idleVelocity; // rise speed of zero damage numbers
   private byte maxVelocity; // item max fall speed
   private byte damageNumberLifetime; // damage number lifetime
   private byte acceleration; // item fall acceleration
   private int blinkDelay; // ticks before an item starts blinking
   private int blinkDuration; // ticks an item blinks before vanishing
   /**
    * Items to roll for the current kill: 4 for layers 1-4 and 1 for layers 5-20.
    */
   private int spawnCount;
   /**
    * This and highestSolidTile are copied from canvas.level.tileRanges[3] before each landing scan
    * and bound the tile ids an item lands on.
    */
   private int lowestSolidTile; // lowest solid tile id
   private int highestSolidTile; // highest solid tile id
   private int chosenType;
   private int randomRoll;
   private short[][] spawnTable; // item spawn config (types, weights)
   /**
    * A type of -1 marks a free slot, and fields 1-3 are x, y and age in ticks.
    */
   private int[][] flyingSprites; // flying projectiles: {type, x, y, age}
   /**
    * moveDx and moveDy are outputs of computeMove, read by the caller right after the call.
    */
   private int moveDx;
   private int moveDy;
   /**
    * digitCount and digitPower are scratch values for drawNumber, while transform and the src
    * fields are scratch values for renderEffects.
    */
   private int digitCount; // number of digits to draw
   private int digitPower; // current power of ten
   private int transform; // orientation mask
   private int srcX;
   private int srcY;
   private int srcW;
   private int srcH;

   /**
    * Sets only tuning values and references. No images or item slots are made here, so the load
    * and reset methods still have to run before update and the draw methods use them.
    */
   public BattleScene(GameCanvas canvas, MapRenderer map) {
      this.random = new Random();
      this.itemWidth = 20;
      this.itemHeight = 20;
      this.idleVelocity = -4;
      this.maxVelocity = 12;
      this.damageNumberLifetime = 4;
      this.acceleration = 3;
      this.blinkDelay = 300;
      this.blinkDuration = 30;
      this.spawnCount = 0;
      // Row 0 lists item kinds and row 1 their weights. For a roll of 0-99, rolls 0-15 give kind
      // 0, 16-30 give kind 1 and 31-45 give kind 2, and the 54 rolls from 46 to 99 give nothing.
      this.spawnTable = new short[][] { {0, 1, 2}, {15, 15, 15} };
      // Both projectile slots start free (type -1).
      this.flyingSprites = new int[][] { {-1, 0, 0, 0}, {-1, 0, 0, 0} };
      this.digitSize = new int[] {15, 17};
      // Starts hidden, with a display time of 30 ticks.
      this.healthBar = new int[] {-1, 0, 30, 0, 0};
      this.digitCount = 1;
      this.digitPower = 1;
      this.canvas = canvas;
      this.map = map;
      this.resources = new Resources();
      // The MapLoader instance is not kept, so it is created only for what its constructor does
      // with resources.
      new MapLoader(this.resources);
   }

   /**
    * Each image group is loaded only once, while its array is still null. A missing file leaves a
    * null entry and only prints the stack trace, so later draws of that index get a null image.
    * Damage numbers are recreated only when absent, but all of them are reset to free (state 0) on every
    * call.
    */
   public final void loadImages() {
      if (null == this.propImages) {
         this.propImages = new Image[4];

         for (int i = 0; i < this.propImages.length; ++i) {
            try {
               // A missing file for one index leaves just that entry null, and the loop goes on
               // with the next index.
               this.propImages[i] = Image.createImage("/Prop/" + i + ".png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      if (this.elfImages == null) {
         this.elfImages = new Image[5];

         for (int i = 0; i < this.elfImages.length; ++i) {
            try {
               this.elfImages[i] = Image.createImage("/elfImg/" + i + ".png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      if (this.jidaImages == null) {
         this.jidaImages = new Image[3];

         for (int i = 0; i < this.jidaImages.length; ++i) {
            try {
               this.jidaImages[i] = Image.createImage("/jida/" + i + ".png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      if (null == this.damageNumbers) {
         this.damageNumbers = new Enemy[10];

         for (int i = 0; i < this.damageNumbers.length; ++i) {
            this.damageNumbers[i] = new Enemy();
         }
      }

      // Existing number objects are kept, but every one is marked free, so numbers still floating
      // from an earlier scene vanish.
      for (int i = 0; i < this.damageNumbers.length; ++i) {
         this.damageNumbers[i].state = 0;
      }
   }

   /**
    * Replaces the whole array on each call, so every slot is a new Enemy in state 0 and earlier
    * items are discarded. It also frees both projectile slots.
    */
   public final void resetPickups() {
      this.pickups = new Enemy[10];

      for (int i = 0; i < this.pickups.length; ++i) {
         if (this.pickups[i] == null) {
            this.pickups[i] = new Enemy();
         }
      }

      this.flyingSprites[0][0] = -1;
      this.flyingSprites[1][0] = -1;
   }

   /**
    * Loads portraits and combo images once, then sets every effect slot to idle (20), clears the
    * combo count and hides the health bar, which suits a battle start.
    */
   public final void loadEnemyImages() {
      if (this.enemyImages == null) {
         this.enemyImages = new Image[3];

         for (int i = 0; i < this.enemyImages.length; ++i) {
            try {
               this.enemyImages[i] = Image.createImage("/enemyimg/" + i + ".png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      if (this.comboImages == null) {
         this.comboImages = new Image[2];

         for (int i = 0; i < this.comboImages.length; ++i) {
            try {
               this.comboImages[i] = Image.createImage("/npcmennum/" + i + ".png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      if (this.sprites != null) {
         for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i][0] = 20;
         }
      }

      this.comboState[0] = 0;
      this.healthBar[0] = -1;
      this.healthBar[1] = 0;
   }

   /**
    * Puts the projectile into the first free slot; with both slots busy it is dropped.
    */
   public final void addFlyingSprite(int spriteType, int x, int y) {
      for (int slot = 0; slot < this.flyingSprites.length; ++slot) {
         if (this.flyingSprites[slot][0] == -1) {
            this.flyingSprites[slot][0] = spriteType;
            this.flyingSprites[slot][1] = x;
            this.flyingSprites[slot][2] = y;
            // An age of 0 restarts the arc that update traces from the spawn point.
            this.flyingSprites[slot][3] = 0;
            return;
         }
      }
   }

   /**
    * Uses the first free slot of three and resets the cursor to 0. With all three busy it
    * overwrites the slot at popupCursor and moves the cursor on, so overwrites cycle 0, 1, 2, 0. A
    * timer of 0 gives the entry a full 20 ticks.
    */
   private void addPopup(int itemType, int amount) {
      if (this.popupItems[0] == -1) {
         this.popupItems[0] = itemType;
         this.popupTimers[0] = 0;
         this.popupAmounts[0] = amount;
         this.popupCursor = 0;
      } else if (this.popupItems[1] == -1) {
         this.popupItems[1] = itemType;
         this.popupTimers[1] = 0;
         this.popupAmounts[1] = amount;
         this.popupCursor = 0;
      } else if (this.popupItems[2] == -1) {
         this.popupItems[2] = itemType;
         this.popupTimers[2] = 0;
         this.popupAmounts[2] = amount;
         this.popupCursor = 0;
      } else {
         this.popupItems[this.popupCursor] = itemType;
         this.popupTimers[this.popupCursor] = 0;
         this.popupAmounts[this.popupCursor] = amount;
         ++this.popupCursor;
         this.popupCursor %= 3;
      }

   }

   /**
    * One game tick. In order it handles: hits on layer 0 (the hero), hits on layers 1-35, damage
    * number physics, effect animation, combo and health-bar timers, kills with rewards and item spawns,
    * item state machines, projectiles and popups. The kill and item sections run only when pickups
    * exists and entityList.sprites[0][0] is non-null.
    */
   public final void update(EntityList entityList) {
      // All hit handling and damage number movement is skipped until loadImages has created
      // damageNumbers.
      if (this.damageNumbers != null) {
         // Layer 0 is handled apart from the others: no on-screen test, no combo, shot timer or
         // health bar, and the effect is always animation 1 facing 1.
         for (int layer = 0; layer < 1; ++layer) {
            if (entityList.sprites != null && entityList.sprites[0] != null) {
               for (int index = 0; index < entityList.sprites[0].length; ++index) {
                  // A hit is detected when stats[29] is above stats[5] (damage is the difference)
                  // or when hitKind is 5. The effect slot search skips hitKind-5 hits with no
                  // health drop, but a number with value 0 is still created.
                  if (entityList.sprites[0][index].stats[29] > entityList.sprites[0][index].stats[5] || entityList.sprites[0][index].hitKind == 5) {
                     int slot = 0;

                     while (slot < this.sprites.length) {
                        // Only idle slots (15 or more) qualify. When there is no health drop, each
                        // slot is skipped and the loop ends without starting an effect.
                        if (this.sprites[slot][0] < 15 || entityList.sprites[0][index].stats[29] <= entityList.sprites[0][index].stats[5]) {
                           ++slot;
                           continue;
                        }

                        this.sprites[slot][0] = 1;
                        this.sprites[slot][1] = 0;
                        this.sprites[slot][2] = 0;
                        // The effect is centred on the midpoint of bounds[0] and bounds[2] (40 and
                        // 60 give 50) and placed at bounds[1].
                        this.sprites[slot][3] = (entityList.sprites[0][index].bounds[0] + entityList.sprites[0][index].bounds[2]) / 2;
                        this.sprites[slot][4] = entityList.sprites[0][index].bounds[1];
                        this.sprites[slot][5] = 0;
                        this.sprites[slot][6] = 1;
                        break;
                     }

                     // Takes the first free number. When all ten are floating, this hit gets no
                     // number.
                     for (int number = 0; number < this.damageNumbers.length; ++number) {
                        if (this.damageNumbers[number].state == 0) {
                           this.damageNumbers[number].state = 2;
                           // From how collidesWithPickup reads them, stats[11] is the actor's left
                           // edge, stats[3] its width, stats[12] its bottom and stats[4] its
                           // height, so the number starts at the actor's top-left corner.
                           this.damageNumbers[number].fields[0] = entityList.sprites[0][index].stats[11];
                           this.damageNumbers[number].fields[2] = entityList.sprites[0][index].stats[3];
                           this.damageNumbers[number].fields[1] = entityList.sprites[0][index].stats[12] - entityList.sprites[0][index].stats[4];
                           // For example, stats[29] of 50 with stats[5] of 38 gives a number of
                           // 12.
                           this.damageNumbers[number].value = entityList.sprites[0][index].stats[29] - entityList.sprites[0][index].stats[5];
                           if (this.damageNumbers[number].value == 0) {
                              this.damageNumbers[number].fields[6] = this.idleVelocity;
                           } else {
                              this.damageNumbers[number].fields[6] = this.jumpVelocity;
                              // Only hero hits clear the horizontal drift. Layer hits keep
                              // whatever fields[5] the reused number slot held before.
                              this.damageNumbers[number].fields[5] = 0;
                           }

                           this.damageNumbers[number].fields[4] = 0;
                           // Kind 0 makes render draw the value with a leading minus sign in the
                           // hero's colour.
                           this.damageNumbers[number].kind = 0;
                           this.damageNumbers[number].highlight = false;
                           break;
                        }
                     }
                  }
               }
            }
         }

         // Layers 1-35 differ from the hero layer: an actor must be on screen, and its hit also
         // feeds the combo, the shot timer and, for some layers, the health bar.
         for (int layer = 1; layer < 36; ++layer) {
            if (entityList.sprites != null && entityList.sprites[layer] != null) {
               for (int index = 0; index < entityList.sprites[layer].length; ++index) {
                  // Hits on actors that are off screen start no effect and no number.
                  if (entityList.sprites[layer][index].onScreen && (entityList.sprites[layer][index].stats[29] > entityList.sprites[layer][index].stats[5] || entityList.sprites[layer][index].hitKind == 5)) {
                     int slot = 0;

                     while (slot < this.sprites.length) {
                        if (this.sprites[slot][0] < 15 || entityList.sprites[layer][index].stats[29] <= entityList.sprites[layer][index].stats[5]) {
                           ++slot;
                           continue;
                        }

                        // Combo, shot timer and health bar change only inside this slot search, so
                        // a hit that finds all twelve effect slots busy changes none of them.
                        if (entityList.shotInterval > entityList.shotTimer) {
                           ++entityList.shotTimer;
                        }

                        this.comboState[1] = this.comboState[2];
                        ++this.comboState[0];
                        // Layers 5-9 show portrait 0 and layers 10-12 portrait 1. The bar timer
                        // restarts, and it keeps the target's current and maximum health (stats[5]
                        // and stats[6]).
                        if (layer > 4 && layer < 13) {
                           if (layer < 10) {
                              this.healthBar[0] = 0;
                           } else {
                              this.healthBar[0] = 1;
                           }

                           this.healthBar[1] = 0;
                           this.healthBar[3] = entityList.sprites[layer][index].stats[5];
                           this.healthBar[4] = entityList.sprites[layer][index].stats[6];
                        }

                        // Layers 1-32 other than 9 use animation 0 and face by position. For
                        // example, hero x 100 and target x 105 give 110 > 105, so facing 0. Layer
                        // 9 and layers 33-35 use animation 1 facing 1.
                        if (layer != 9 && layer <= 32) {
                           this.sprites[slot][0] = 0;
                           if (entityList.sprites[0][0].stats[11] + 10 > entityList.sprites[layer][index].stats[11]) {
                              this.sprites[slot][6] = 0;
                           } else {
                              this.sprites[slot][6] = 1;
                           }
                        } else {
                           this.sprites[slot][0] = 1;
                           this.sprites[slot][6] = 1;
                        }

                        this.sprites[slot][1] = 0;
                        this.sprites[slot][2] = 0;
                        this.sprites[slot][3] = (entityList.sprites[layer][index].bounds[0] + entityList.sprites[layer][index].bounds[2]) / 2;
                        this.sprites[slot][4] = entityList.sprites[layer][index].bounds[1];
                        this.sprites[slot][5] = 0;
                        break;
                     }

                     for (int number = 0; number < this.damageNumbers.length; ++number) {
                        if (this.damageNumbers[number].state == 0) {
                           this.damageNumbers[number].state = 2;
                           this.damageNumbers[number].fields[0] = entityList.sprites[layer][index].stats[11];
                           this.damageNumbers[number].fields[2] = entityList.sprites[layer][index].stats[3];
                           this.damageNumbers[number].fields[1] = entityList.sprites[layer][index].stats[12] - entityList.sprites[layer][index].stats[4];
                           this.damageNumbers[number].value = entityList.sprites[layer][index].stats[29] - entityList.sprites[layer][index].stats[5];
                           if (this.damageNumbers[number].value == 0) {
                              this.damageNumbers[number].fields[6] = this.idleVelocity;
                           } else {
                              this.damageNumbers[number].fields[6] = this.jumpVelocity;
                              this.flipToggle = !this.flipToggle;
                           }

                           this.damageNumbers[number].fields[4] = 0;
                           // Storing the layer as kind (1 or more) makes render draw the value
                           // without a minus sign.
                           this.damageNumbers[number].kind = layer;
                           this.damageNumbers[number].highlight = false;
                           // hitKind 3 and 4 mark the number as highlighted, which draws it in a
                           // different colour. Those kinds and kind 5 are reset to 0 here, so
                           // the same hit is not reported again next tick.
                           if (entityList.sprites[layer][index].hitKind != 3 && entityList.sprites[layer][index].hitKind != 4) {
                              if (entityList.sprites[layer][index].hitKind == 5) {
                                 entityList.sprites[layer][index].hitKind = 0;
                              }
                           } else {
                              this.damageNumbers[number].highlight = true;
                              entityList.sprites[layer][index].hitKind = 0;
                           }
                           break;
                        }
                     }
                  }
               }
            }
         }

         // Only numbers with a positive value get drift, gravity and friction. Zero-value numbers
         // just move by their fixed -4 each tick.
         for (int i = 0; i < this.damageNumbers.length; ++i) {
            if (this.damageNumbers[i].state == 2) {
               this.damageNumbers[i].fields[1] += this.damageNumbers[i].fields[6];
               if (this.damageNumbers[i].value > 0) {
                  this.damageNumbers[i].fields[0] += this.damageNumbers[i].fields[5];
                  if (this.damageNumbers[i].fields[6] < 24) {
                     this.damageNumbers[i].fields[6] += this.gravity;
                  }

                  if (this.damageNumbers[i].fields[5] > this.friction) {
                     this.damageNumbers[i].fields[5] -= this.friction;
                  }

                  if (this.damageNumbers[i].fields[5] < -this.friction) {
                     this.damageNumbers[i].fields[5] += this.friction;
                  }
               }

               // Tracing a number: fields[4] goes 1 to 5, and on the fifth tick 5 > 4 frees it.
               ++this.damageNumbers[i].fields[4];
               // fields[4] counts ticks, so a number lives damageNumberLifetime + 1 = 5 ticks.
               if (this.damageNumbers[i].fields[4] > this.damageNumberLifetime) {
                  this.damageNumbers[i].fields[4] = 0;
                  this.damageNumbers[i].state = 0;
               }
            }
         }
      }

      // Effects advance one tick at a time through the step list named by animIndex and sequence.
      if (this.sprites != null) {
         for (int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i][0] < 15) {
               ++this.sprites[i][2];
               // Advances the step once the tick counter reaches that step's duration, and starts
               // the counter again for the next step. At the end the slot returns to idle (20).
               if (this.sprites[i][2] >= this.animSequences[this.sprites[i][0]][this.sprites[i][5]][this.sprites[i][1]][0]) {
                  ++this.sprites[i][1];
                  this.sprites[i][2] = 0;
                  // Example: animation 0 has four one-tick steps, so a slot started this tick
                  // returns to 20 after its fourth update.
                  if (this.sprites[i][1] >= this.animSequences[this.sprites[i][0]][this.sprites[i][5]].length) {
                     this.sprites[i][1] = 0;
                     this.sprites[i][0] = 20;
                  }
               }
            }
         }
      }

      // The timer drops by one per tick. Twenty ticks after the last counted hit, the count
      // returns to 0 and the combo display disappears.
      if (this.comboState[0] > 0) {
         --this.comboState[1];
         if (this.comboState[1] <= 0) {
            this.comboState[0] = 0;
            this.comboState[1] = 0;
         }
      }

      // The bar hides 30 ticks after the last hit that set it, because each qualifying hit resets
      // the timer to 0.
      if (this.healthBar[0] != -1) {
         ++this.healthBar[1];
         if (this.healthBar[1] >= this.healthBar[2]) {
            this.healthBar[1] = 0;
            this.healthBar[0] = -1;
         }
      }

      // Update pickups
      if (this.pickups != null) {
         // Kill rewards and the whole item state machine need a hero at sprites[0][0]. Without
         // one, items freeze in place.
         if (entityList.sprites != null && entityList.sprites[0] != null && entityList.sprites[0][0] != null) {
            // Only layers 1-20 can drop items or give experience, so kills on layers 21-35 give
            // nothing here.
            for (int type = 1; type < 21; ++type) {
               if (entityList.sprites[type] != null) {
                  for (int index = 0; index < entityList.sprites[type].length; ++index) {
                     // A kill is an on-screen actor whose health is 0 or less. It stays a kill
                     // every tick, and the activated flag below is what stops repeat rewards.
                     if (entityList.sprites[type][index].onScreen && entityList.sprites[type][index].stats[5] <= 0) {
                        // Layers 1-4 start a 20-tick canvas timer the first time they die. Rewards
                        // below wait until flashFrames reaches 0.
                        if (type < 5 && !this.canvas.flashShown) {
                           this.canvas.flashFrames = 20;
                           this.canvas.flashShown = true;
                        }

                        // The reward is given once per actor, because activated is set below and
                        // never cleared in this class.
                        if (!entityList.sprites[type][index].activated && this.canvas.flashFrames == 0) {
                           // reward for the kill
                           GameScreen screen = this.canvas.screen;
                           // optionFlag works as a reward multiplier. With purchaseStatus[0][0] at
                           // or above purchaseStatus[0][1] it is 2, so a reward of 30 gives 60.
                           // Otherwise it is 1.
                           if (screen.purchaseStatus[0][0] >= screen.purchaseStatus[0][1]) {
                              screen.optionFlag = 2;
                           } else {
                              screen.optionFlag = 1;
                           }

                           // Only types 1-12 give experience, from experienceRewards[type-1]. Party slot
                           // 4 and the active member each gain it only while their health is above
                           // 10. If slot 4 is the active member, it is credited twice.
                           if (type < 13) {
                              // experienceRewards is indexed from 0, so a layer 1 kill reads entry
                              // 0 and a layer 12 kill reads entry 11.
                              if (screen.game.level.experienceNeeded[4] > 10) {
                                 screen.game.level.experience[4] += screen.game.level.experienceRewards[type - 1] * screen.optionFlag;
                              }

                              if (screen.game.level.experienceNeeded[screen.game.level.weaponIndex] > 10) {
                                 screen.game.level.experience[screen.game.level.weaponIndex] += screen.game.level.experienceRewards[type - 1] * screen.optionFlag;
                              }
                           }

                           // The kill effect is animation 2 facing 1. With no idle effect slot,
                           // the kill still pays out but shows no effect.
                           int slot = 0;

                           while (slot < this.sprites.length) {
                              if (this.sprites[slot][0] < 15) {
                                 ++slot;
                                 continue;
                              }

                              this.sprites[slot][0] = 2;
                              this.sprites[slot][1] = 0;
                              this.sprites[slot][2] = 0;
                              // The kill effect is placed from canvas.level.sprites rather
                              // than from entityList, so the two must be index-aligned for
                              // [type][index].
                              this.sprites[slot][3] = this.canvas.level.sprites[type][index].stats[11];
                              // This uses the level actor's stats[11] and stats[12], its left edge
                              // and bottom, not a centre point.
                              this.sprites[slot][4] = this.canvas.level.sprites[type][index].stats[12];
                              this.sprites[slot][5] = 0;
                              this.sprites[slot][6] = 1;
                              break;
                           }

                           if (type < 5) {
                              this.spawnCount = 4;
                           } else {
                              this.spawnCount = 1;
                           }

                           // The flag is set before items are rolled, so the reward and the drops
                           // happen on the same tick and never again for this actor.
                           entityList.sprites[type][index].activated = true;

                           for (int spawn = 0; spawn < this.spawnCount; ++spawn) {
                              // nextInt() % 100 lies between -99 and 99, and Math.abs folds it to
                              // 0-99. After the loop randomRoll holds the entry index or -1, but
                              // only pickedType is used.
                              this.randomRoll = Math.abs(this.random.nextInt() % 100);
                              short pickedType = -1;

                              // weighted pick; -1 when the roll exceeds the total weight
                              for (int entry = 0; entry < this.spawnTable[1].length; ++entry) {
                                 this.randomRoll -= this.spawnTable[1][entry];
                                 if (this.randomRoll <= 0) {
                                    this.randomRoll = entry;
                                    pickedType = this.spawnTable[0][entry];
                                    break;
                                 }

                                 if (entry == this.spawnTable[1].length - 1) {
                                    this.randomRoll = -1;
                                 }
                              }

                              this.chosenType = pickedType;
                              // A roll that picked nothing leaves pickedType at -1, and no item
                              // spawns.
                              if (this.chosenType >= 0 && this.chosenType <= 2) {
                                 // Searches slots 1-9 for the first free one. When none is free,
                                 // the rolled item is lost.
                                 for (int item = this.pickups.length - 9; item < this.pickups.length; ++item) {
                                    if (this.pickups[item].state == 0) {
                                       this.pickups[item].kind = this.chosenType;
                                       if (this.pickups[item].kind != -1 && this.pickups[item].kind < 100) {
                                          this.pickups[item].fields[4] = 0;
                                          if (this.pickups[item].kind == 2) {
                                             // Kind 2 carries a random amount from 1 to 10, and
                                             // kinds 0 and 1 always carry 1.
                                             this.pickups[item].value = Math.abs(this.random.nextInt() % 10) + 1;
                                          } else {
                                             this.pickups[item].value = 1;
                                          }

                                          this.pickups[item].fields[2] = this.itemWidth;
                                          this.pickups[item].fields[3] = this.itemHeight;
                                          // Centres the 20-pixel item on the actor. A left edge of
                                          // 100 and a width of 40 give x = 100 + (40 - 20) / 2 =
                                          // 110.
                                          this.pickups[item].fields[0] = entityList.sprites[type][index].stats[11] + (entityList.sprites[type][index].stats[3] - this.pickups[item].fields[2]) / 2;
                                          // Places the item's bottom at the actor's vertical
                                          // middle. A bottom of 200 and a height of 60 give y =
                                          // 200 - 30 - 20 = 150.
                                          this.pickups[item].fields[1] = entityList.sprites[type][index].stats[12] - entityList.sprites[type][index].stats[4] / 2 - this.pickups[item].fields[3];
                                          this.pickups[item].fields[5] = 0;
                                          this.pickups[item].fields[6] = 0;
                                          // Items from layer 1-4 kills do not fall. They fly for
                                          // 12 ticks toward the point (camera.x + 64, camera.y +
                                          // 50), then to their own place in a row.
                                          if (type < 5) {
                                             this.pickups[item].state = 6;
                                             this.pickups[item].fields[7] = spawn;
                                             // With camera.x at 0 the four targets are 15, 40, 65
                                             // and 90, and the row's y is camera.y + 110.
                                             this.pathTargets[spawn] = this.canvas.camera.x + 25 * (spawn + 1) - this.itemWidth / 2;
                                             this.pathTargets[4] = this.canvas.camera.y + 80 + 30;
                                             this.computeMove(this.canvas.camera.x + 64, this.pickups[item].fields[0], this.canvas.camera.y + 80 - 30, this.pickups[item].fields[1], 12);
                                             this.pickups[item].fields[5] = this.moveDx;
                                             this.pickups[item].fields[6] = this.moveDy;
                                             // This break leaves the slot search, so a flying item
                                             // skips the falling setup below.
                                             break;
                                          }

                                          // Any other kill drops the item in state 5 with a
                                          // starting fall speed of 3.
                                          this.pickups[item].state = 5;
                                          this.pickups[item].fields[6] = this.acceleration;
                                       }
                                       // Only the first free slot is filled for each roll.
                                       break;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }

            Actor hero = entityList.sprites[0][0];

            // Each item slot runs one step of its state machine per tick. States 1, 3, 5 and 8 can
            // be collected, and states 2, 6 and 7 are timed moves.
            for (int i = this.pickups.length - 9; i < this.pickups.length; ++i) {
               switch(this.pickups[i].state) {
               case 1:
               case 3:
               case 5:
               case 8:
                  // Collection needs the item inside the camera view, the hero's box touching the
                  // item's box, and for a falling item more than 4 ticks of age. That keeps a
                  // fresh drop from being taken in its first five ticks.
                  if (this.pickups[i].fields[0] + this.pickups[i].fields[2] - this.canvas.camera.x >= 0 && this.pickups[i].fields[0] <= this.canvas.camera.x + this.canvas.camera.width && this.pickups[i].fields[1] + this.pickups[i].fields[3] >= this.canvas.camera.y && this.pickups[i].fields[1] <= this.canvas.camera.y + this.canvas.camera.height && (this.pickups[i].state != 5 || this.pickups[i].fields[4] > 4) && collidesWithPickup(i, hero, this.pickups, 0, 0)) {
                     this.pickups[i].state = 2;
                     this.pickups[i].fields[4] = 0;
                     this.addPopup(this.pickups[i].kind, this.pickups[i].value);
                     this.canvas.screen.addItemSlot(this.pickups[i].kind);
                     this.canvas.screen.addItemCount(this.pickups[i].kind, this.pickups[i].value);
                  }

                  // A blinking item is freed after 30 ticks, whether it was collected or not.
                  if (this.pickups[i].state == 3) {
                     ++this.pickups[i].fields[4];
                     if (this.pickups[i].fields[4] >= this.blinkDuration) {
                        this.pickups[i].fields[4] = 0;
                        this.pickups[i].state = 0;
                     }
                  }

                  // States 5 and 8 count up to blinkDelay (300 ticks) and then start blinking
                  // (state 3). After blinkDuration (30 ticks) of blinking the slot is freed.
                  if (this.pickups[i].state >= 5) {
                     ++this.pickups[i].fields[4];
                     if (this.pickups[i].fields[4] >= this.blinkDelay) {
                        this.pickups[i].fields[4] = 0;
                        this.pickups[i].state = 3;
                     }

                     // A falling item with a speed of 0 has landed, and on the next tick the else
                     // branch sets it to resting (8). State 8 always takes that branch and stays
                     // 8.
                     if (this.pickups[i].fields[6] != 0 && this.pickups[i].state == 5) {
                        this.pickups[i].fields[1] += this.pickups[i].fields[6];
                        Enemy falling = this.pickups[i];
                        // An item above the map's top edge is pinned at 0, and any upward speed is
                        // cleared.
                        if (falling.fields[1] < 0) {
                           falling.fields[1] = 0;
                           if (falling.fields[6] < 0) {
                              falling.fields[6] = 0;
                           }
                        } else if (falling.fields[1] < this.map.mapRowCounts[this.map.currentMap] << 4 && falling.fields[6] >= 0) {
                           this.lowestSolidTile = this.canvas.level.tileRanges[3][0];
                           this.highestSolidTile = this.canvas.level.tileRanges[3][1];

                           // land on the first solid tile below the item
                           for (int row = falling.fields[1] / 16; row <= (falling.fields[1] + falling.fields[3]) / 16; ++row) {
                              // Rows run from the item's top to its bottom row. Columns skip a
                              // 2-pixel margin on each side, so x 110 and width 20 scan only
                              // column 112 / 16 = 7.
                              if (row >= 0 && row < this.map.mapRowCounts[this.map.currentMap]) {
                                 for (int col = (falling.fields[0] + 2) / 16; col < (falling.fields[0] + falling.fields[2] - 2) / 16; ++col) {
                                    // Column indexes outside the map are pulled back to the
                                    // nearest edge column before currentTiles is read.
                                    if (col < 0) {
                                       col = 0;
                                    } else if (col > this.map.mapColumnCounts[this.map.currentMap] - 1) {
                                       col = this.map.mapColumnCounts[this.map.currentMap] - 1;
                                    }

                                    // A tile counts as solid when its id lies between the two
                                    // bounds inclusive. A tileRanges[3][0] of -1 turns off
                                    // landing, and the item keeps falling.
                                    if (this.canvas.level.tileRanges[3][0] != -1 && this.map.currentTiles[col][row][0] != -1 && this.map.currentTiles[col][row][0] >= this.lowestSolidTile && this.map.currentTiles[col][row][0] <= this.highestSolidTile) {
                                       // Puts the item's bottom on the top edge of the solid row.
                                       // Row 10 with height 20 gives y = 160 - 20 = 140.
                                       falling.fields[1] = (row << 4) - falling.fields[3];
                                       falling.fields[6] = 0;
                                    }
                                 }
                              }
                           }
                        }

                        // The speed grows 3, 6, 9, 12 and then stops, since 12 is not below
                        // maxVelocity. A landed speed of 0 is never raised again.
                        if (this.pickups[i].fields[6] != 0 && this.pickups[i].fields[6] < this.maxVelocity) {
                           this.pickups[i].fields[6] += this.acceleration;
                        }
                     } else {
                        this.pickups[i].state = 8;
                     }
                  }

                  // Every third tick of fields[4] the bob value (offset + i) moves one step
                  // between 0 and 4 and turns at each end, and the turning tick does not move it.
                  // Render lifts items in states 3 and 8 by this value.
                  if (this.pickups[i].fields[4] % 3 == 0) {
                     if (!this.pickups[i].turning) {
                        if (this.pickups[i].offset + i >= 4) {
                           this.pickups[i].turning = !this.pickups[i].turning;
                           break;
                        }

                        ++this.pickups[i].offset;
                        break;
                     }

                     if (this.pickups[i].offset + i <= 0) {
                        this.pickups[i].turning = !this.pickups[i].turning;
                        break;
                     }

                     --this.pickups[i].offset;
                  }
                  break;
               // The collect animation lasts 6 ticks. Render shows elfImages[2], [2], [3], [3],
               // [4], [4] for counter values 0-5.
               case 2:
                  ++this.pickups[i].fields[4];
                  if (this.pickups[i].fields[4] >= 6) {
                     this.pickups[i].fields[4] = 0;
                     this.pickups[i].state = 0;
                  }
                  break;
               // Moves at the fixed step set at spawn. After 12 ticks it aims at the item's own
               // row slot, with a step that covers the distance in 10 ticks.
               case 6:
                  this.pickups[i].fields[0] += this.pickups[i].fields[5];
                  this.pickups[i].fields[1] += this.pickups[i].fields[6];
                  ++this.pickups[i].fields[4];
                  if (this.pickups[i].fields[4] >= 12) {
                     this.pickups[i].fields[4] = 0;
                     this.computeMove(this.pathTargets[this.pickups[i].fields[7]], this.pickups[i].fields[0], this.pathTargets[4], this.pickups[i].fields[1], 10);
                     this.pickups[i].fields[5] = this.moveDx;
                     this.pickups[i].fields[6] = this.moveDy;
                     this.pickups[i].state = 7;
                  }
                  break;
               // Each axis is clamped only when it passes its target. A truncated step can stop
               // short: a distance of 37 gives 3 per tick and ends 7 pixels away when state 8
               // begins after 10 ticks.
               case 7:
                  this.pickups[i].fields[0] += this.pickups[i].fields[5];
                  ++this.pickups[i].fields[4];
                  if (this.pickups[i].fields[5] >= 0) {
                     if (this.pickups[i].fields[0] > this.pathTargets[this.pickups[i].fields[7]]) {
                        this.pickups[i].fields[0] = this.pathTargets[this.pickups[i].fields[7]];
                        this.pickups[i].fields[5] = 0;
                        this.moveDx = 0;
                     }
                  } else if (this.pickups[i].fields[0] < this.pathTargets[this.pickups[i].fields[7]]) {
                     this.pickups[i].fields[0] = this.pathTargets[this.pickups[i].fields[7]];
                     this.pickups[i].fields[5] = 0;
                     this.moveDx = 0;
                  }

                  this.pickups[i].fields[1] += this.pickups[i].fields[6];
                  if (this.pickups[i].fields[6] >= 0) {
                     if (this.pickups[i].fields[1] > this.pathTargets[4]) {
                        this.pickups[i].fields[1] = this.pathTargets[4];
                        this.pickups[i].fields[6] = 0;
                        this.moveDy = 0;
                     }
                  } else if (this.pickups[i].fields[1] < this.pathTargets[4]) {
                     this.pickups[i].fields[1] = this.pathTargets[4];
                     this.pickups[i].fields[6] = 0;
                     this.moveDy = 0;
                  }

                  if (this.pickups[i].fields[4] >= 10) {
                     this.pickups[i].state = 8;
                  }
                  break;
               default:
                  break;
               }
            }

            Actor hero2 = entityList.sprites[0][0];
            if (this.pickups != null) {
               for (int i = 0; i < this.pickups.length - 10; ++i) {
                  if (this.pickups[i].fields[0] + this.pickups[i].fields[2] - this.canvas.camera.x >= 0 && this.pickups[i].fields[0] <= this.canvas.camera.x + this.canvas.camera.width && this.pickups[i].fields[1] + this.pickups[i].fields[3] >= this.canvas.camera.y && this.pickups[i].fields[1] <= this.canvas.camera.y + this.canvas.camera.height && this.pickups[i].state == 1) {
                     ++this.pickups[i].fields[4];
                     if (this.pickups[i].fields[4] > 500) {
                        this.pickups[i].fields[4] = 0;
                     }

                     if (collidesWithPickup(i, hero2, this.pickups, 0, 0)) {
                        this.pickups[i].state = 2;
                        this.pickups[i].fields[4] = 0;
                        this.addPopup(this.pickups[i].kind, this.pickups[i].value);
                        this.canvas.screen.addItemSlot(this.pickups[i].kind);
                        this.canvas.screen.addItemCount(this.pickups[i].kind, this.pickups[i].value);
                     }
                  }

                  if (this.pickups[i].state == 2) {
                     ++this.pickups[i].fields[4];
                     if (this.pickups[i].fields[4] >= 6) {
                        this.pickups[i].fields[4] = 0;
                        this.pickups[i].state = 0;
                     }
                  }
               }
            }
         }

         // projectile lifetime
         for (int i = 0; i < this.flyingSprites.length; ++i) {
            // Age goes up before it is used. Ticks 1-3 add 1, 2 and 3 to y (6 down), ticks 4-24
            // subtract 0, 2 up to 40 (420 up), and at age 25 the slot is freed.
            if (this.flyingSprites[i][0] != -1) {
               ++this.flyingSprites[i][3];
               if (this.flyingSprites[i][3] < 4) {
                  this.flyingSprites[i][2] += this.flyingSprites[i][3];
               } else if (this.flyingSprites[i][3] < 25) {
                  this.flyingSprites[i][2] -= (this.flyingSprites[i][3] - 4) << 1;
               } else {
                  this.flyingSprites[i][0] = -1;
                  this.flyingSprites[i][3] = 0;
               }
            }
         }

         for (int i = 0; i < this.popupItems.length; ++i) {
            // Each popup is cleared 20 ticks after it was added or last overwritten.
            if (this.popupItems[i] >= 0) {
               ++this.popupTimers[i];
               if (this.popupTimers[i] >= this.popupLifetime) {
                  this.popupItems[i] = -1;
                  this.popupTimers[i] = 0;
               }
            }
         }
      }
   }

   /**
    * Returns the per-tick step as |delta| / steps, truncated, with the sign restored. Moving from
    * 163 to 100 in 12 steps gives 63 / 12 = 5, then -5. Results go to moveDx and moveDy, which the
    * next call overwrites.
    */
   private void computeMove(int toX, int fromX, int toY, int fromY, int steps) {
      this.moveDx = Math.abs(toX - fromX);
      this.moveDy = Math.abs(toY - fromY);
      this.moveDx /= steps;
      this.moveDy /= steps;
      if (toX < fromX) {
         this.moveDx = -this.moveDx;
      }

      if (toY < fromY) {
         this.moveDy = -this.moveDy;
      }

   }

   /**
    * Box overlap test. The actor's span is stats[11] to stats[11] + stats[3] across and stats[12]
    * - stats[4] to stats[12] down. Edges are inclusive, so boxes that just touch count as a hit.
    */
   private static boolean collidesWithPickup(int index, Actor actor, Enemy[] items, int offsetX, int offsetY) {
      return actor.stats[11] + actor.stats[3] >= items[index].fields[0] && actor.stats[11] <= items[index].fields[0] + items[index].fields[2] && actor.stats[12] >= items[index].fields[1] && actor.stats[12] - actor.stats[4] <= items[index].fields[1] + items[index].fields[3];
   }

   /**
    * Draws in world coordinates, passing the negated camera position to the canvas. Order: items,
    * projectiles, damage numbers, then popups, so popups end up on top.
    */
   public final void render() {
      int i;
      if (this.pickups != null) {
         for (i = this.pickups.length - 9; i < this.pickups.length; ++i) {
            // Items outside the camera view are not drawn, whatever their state.
            if (this.pickups[i].fields[0] + this.pickups[i].fields[2] >= this.canvas.camera.x && this.pickups[i].fields[0] <= this.canvas.camera.x + this.canvas.camera.width && this.pickups[i].fields[1] + this.pickups[i].fields[3] >= this.canvas.camera.y && this.pickups[i].fields[1] <= this.canvas.camera.y + this.canvas.camera.height) {
               switch(this.pickups[i].state) {
               case 2:
                  // Counter values 0-5 map to elfImages 2, 2, 3, 3, 4, 4, and nothing is drawn
                  // from 6 on.
                  if (this.pickups[i].fields[4] < 6) {
                     if (this.pickups[i].fields[4] <= 0) {
                        this.canvas.drawImageAt(this.elfImages[2], this.pickups[i].fields[0] + 1, this.pickups[i].fields[1] - 6, 0, -this.canvas.camera.x, -this.canvas.camera.y);
                     } else {
                        this.canvas.drawImageAt(this.elfImages[2 + this.pickups[i].fields[4] / 2], this.pickups[i].fields[0] + 1, this.pickups[i].fields[1] - 6, 0, -this.canvas.camera.x, -this.canvas.camera.y);
                     }
                  }
                  break;
               case 3:
                  // A blinking item is drawn only when its counter modulo 3 is 1, so it shows one
                  // tick in three.
                  if (this.pickups[i].fields[4] % 3 == 1) {
                     this.canvas.drawImageAt(this.propImages[this.pickups[i].kind], this.pickups[i].fields[0], this.pickups[i].fields[1] + this.itemHeight - (this.pickups[i].offset + i), 36, -this.canvas.camera.x, -this.canvas.camera.y);
                     // The overlay switches image every two ticks (counter modulo 4 of 2 or 3
                     // picks image 0) and rises by that same modulo value in pixels.
                     if (this.pickups[i].fields[4] % 4 > 1) {
                        this.canvas.drawImageAt(this.elfImages[0], this.pickups[i].fields[0], this.pickups[i].fields[1] - this.pickups[i].fields[4] % 4, 0, -this.canvas.camera.x, -this.canvas.camera.y);
                     } else {
                        this.canvas.drawImageAt(this.elfImages[1], this.pickups[i].fields[0], this.pickups[i].fields[1] - this.pickups[i].fields[4] % 4, 0, -this.canvas.camera.x, -this.canvas.camera.y);
                     }
                  }
                  break;
               case 5:
               case 6:
               case 7:
                  // Falling and flying items are drawn without the bob lift.
                  this.canvas.drawImageAt(this.propImages[this.pickups[i].kind], this.pickups[i].fields[0], this.pickups[i].fields[1] + this.itemHeight, 36, -this.canvas.camera.x, -this.canvas.camera.y);
                  if (this.pickups[i].fields[4] % 4 > 1) {
                     this.canvas.drawImageAt(this.elfImages[0], this.pickups[i].fields[0], this.pickups[i].fields[1] - this.pickups[i].fields[4] % 4, 0, -this.canvas.camera.x, -this.canvas.camera.y);
                  } else {
                     this.canvas.drawImageAt(this.elfImages[1], this.pickups[i].fields[0], this.pickups[i].fields[1] - this.pickups[i].fields[4] % 4, 0, -this.canvas.camera.x, -this.canvas.camera.y);
                  }
                  break;
               case 8:
                  // Resting items are lifted by the bob value from update.
                  this.canvas.drawImageAt(this.propImages[this.pickups[i].kind], this.pickups[i].fields[0], this.pickups[i].fields[1] + this.itemHeight - (this.pickups[i].offset + i), 36, -this.canvas.camera.x, -this.canvas.camera.y);
                  if (this.pickups[i].fields[4] % 4 > 1) {
                     this.canvas.drawImageAt(this.elfImages[0], this.pickups[i].fields[0], this.pickups[i].fields[1] - this.pickups[i].fields[4] % 4, 0, -this.canvas.camera.x, -this.canvas.camera.y);
                  } else {
                     this.canvas.drawImageAt(this.elfImages[1], this.pickups[i].fields[0], this.pickups[i].fields[1] - this.pickups[i].fields[4] % 4, 0, -this.canvas.camera.x, -this.canvas.camera.y);
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      for (i = 0; i < this.flyingSprites.length; ++i) {
         if (this.flyingSprites[i][0] != -1) {
            // Projectiles reuse the item images, so their type indexes propImages.
            this.canvas.drawImageAt(this.propImages[this.flyingSprites[i][0]], this.flyingSprites[i][1], this.flyingSprites[i][2] + this.itemHeight, 36, -this.canvas.camera.x, -this.canvas.camera.y);
         }
      }

      if (this.damageNumbers != null) {
         for (i = 0; i < this.damageNumbers.length; ++i) {
            // Damage numbers are culled with an extra 20 px margin around the view.
            if (this.damageNumbers[i].fields[0] + 20 >= this.canvas.camera.x - 20 && this.damageNumbers[i].fields[0] <= this.canvas.camera.x + this.canvas.camera.width && this.damageNumbers[i].fields[1] + 10 >= this.canvas.camera.y - 20 && this.damageNumbers[i].fields[1] <= this.canvas.camera.y + this.canvas.camera.height + 20 && this.damageNumbers[i].state != 0) {
               // The colour is chosen in this order: highlighted numbers first, then hero numbers
               // (kind 0) with a minus sign, then all other numbers.
               if (this.damageNumbers[i].highlight) {
                  this.canvas.screen.drawText("" + this.damageNumbers[i].value, this.damageNumbers[i].fields[0] - this.canvas.camera.x, this.damageNumbers[i].fields[1] - this.canvas.camera.y, 12323072, 0);
               } else if (this.damageNumbers[i].kind < 1) {
                  this.canvas.screen.drawText("-" + this.damageNumbers[i].value, this.damageNumbers[i].fields[0] - this.canvas.camera.x, this.damageNumbers[i].fields[1] - this.canvas.camera.y, 960029, 0);
               } else {
                  this.canvas.screen.drawText("" + this.damageNumbers[i].value, this.damageNumbers[i].fields[0] - this.canvas.camera.x, this.damageNumbers[i].fields[1] - this.canvas.camera.y, 15132932, 0);
               }
            }
         }
      }

      // Popups are drawn at fixed screen positions, not in world space.
      this.renderPopups();
   }

   /**
    * Draws effects in world space, then the health bar and combo at fixed screen positions.
    */
   public final void renderEffects() {
      if (this.sprites != null) {
         for (int i = 0; i < this.sprites.length; ++i) {
            // A frame index past the animation's part lists is not drawn.
            if (this.sprites[i][0] < 15 && this.sprites[i][1] < this.frameOffsets[this.sprites[i][0]].length) {
               // Lookup chain: animIndex a, sequence s and frame f select
               // animSequences[a][s][f][1] as part list p, and each part of frameOffsets[a][p] is
               // drawn. Animation 1, step 0 draws two parts, rects 0 and 4.
               for (int part = 0; part < this.frameOffsets[this.sprites[i][0]][this.animSequences[this.sprites[i][0]][this.sprites[i][5]][this.sprites[i][1]][1]].length; ++part) {
                  // Facing 0 maps each stored transform code through one table and facing 1
                  // through another. Every shown part stores 0, which becomes 2 for facing 0 and 0
                  // for facing 1.
                  if (this.sprites[i][6] == 0) {
                     switch(this.frameOffsets[this.sprites[i][0]][this.animSequences[this.sprites[i][0]][this.sprites[i][5]][this.sprites[i][1]][1]][part][3]) {
                     case 0:
                        this.transform = 2;
                        break;
                     case 1:
                        this.transform = 4;
                        break;
                     case 2:
                        this.transform = 1;
                        break;
                     case 3:
                        this.transform = 7;
                        break;
                     case 4:
                        this.transform = 0;
                        break;
                     case 5:
                        this.transform = 5;
                        break;
                     case 6:
                        this.transform = 3;
                        break;
                     case 7:
                        this.transform = 6;
                     }
                  } else {
                     switch(this.frameOffsets[this.sprites[i][0]][this.animSequences[this.sprites[i][0]][this.sprites[i][5]][this.sprites[i][1]][1]][part][3]) {
                     case 0:
                        this.transform = 0;
                        break;
                     case 1:
                        this.transform = 5;
                        break;
                     case 2:
                        this.transform = 3;
                        break;
                     case 3:
                        this.transform = 6;
                        break;
                     case 4:
                        this.transform = 2;
                        break;
                     case 5:
                        this.transform = 4;
                        break;
                     case 6:
                        this.transform = 1;
                        break;
                     case 7:
                        this.transform = 7;
                     }
                  }

                  int[] rect = this.frameRects[this.sprites[i][0]][this.frameOffsets[this.sprites[i][0]][this.animSequences[this.sprites[i][0]][this.sprites[i][5]][this.sprites[i][1]][1]][part][0]];
                  this.srcX = rect[1];
                  this.srcY = rect[2];
                  this.srcW = rect[3];
                  this.srcH = rect[4];
                  // Facing 0 mirrors the part about the anchor x. Animation 2's first part (rect
                  // width 55, dx 8) covers x + 8 to x + 63 facing 1, and x - 63 to x - 8 facing 0.
                  if (this.sprites[i][6] == 0) {
                     this.canvas.drawImageRegion(this.jidaImages[this.sprites[i][0]], this.srcX, this.srcY, this.srcW, this.srcH, this.sprites[i][3] - this.srcW - this.frameOffsets[this.sprites[i][0]][this.animSequences[this.sprites[i][0]][this.sprites[i][5]][this.sprites[i][1]][1]][part][1], this.sprites[i][4] + this.frameOffsets[this.sprites[i][0]][this.animSequences[this.sprites[i][0]][this.sprites[i][5]][this.sprites[i][1]][1]][part][2], 0, this.transform, -this.canvas.camera.x, -this.canvas.camera.y);
                  } else {
                     this.canvas.drawImageRegion(this.jidaImages[this.sprites[i][0]], this.srcX, this.srcY, this.srcW, this.srcH, this.sprites[i][3] + this.frameOffsets[this.sprites[i][0]][this.animSequences[this.sprites[i][0]][this.sprites[i][5]][this.sprites[i][1]][1]][part][1], this.sprites[i][4] + this.frameOffsets[this.sprites[i][0]][this.animSequences[this.sprites[i][0]][this.sprites[i][5]][this.sprites[i][1]][1]][part][2], 0, this.transform, -this.canvas.camera.x, -this.canvas.camera.y);
                  }
               }
            }
         }
      }

      // With health above 0 the fill width is health * 25 / max health, so 30 of 120 fills 6
      // pixels. At 0 or less, the portrait shows with a blinking overlay and no bar.
      if (this.healthBar[0] != -1) {
         if (this.healthBar[3] > 0) {
            this.canvas.drawImageAt(this.enemyImages[this.healthBar[0]], 98, 3, 0, 0, 0);
            this.canvas.screen.fillRect(98, 30, 25, 7, 15704742);
            this.canvas.screen.fillRect(99, 31, this.healthBar[3] * 25 / this.healthBar[4], 5, 12189708);
         } else {
            this.canvas.drawImageAt(this.enemyImages[this.healthBar[0]], 98, 3, 0, 0, 0);
            if (this.canvas.screen.blinkPhase > 3) {
               this.canvas.drawImageAt(this.enemyImages[2], 98, 3, 0, 0, 0);
            }
         }
      }

      // Each added digit moves the start 17 pixels left (91, 74, 57) while digits are spaced 14
      // apart.
      if (this.comboState[0] > 0) {
         this.canvas.drawImageAt(this.comboImages[1], 112, 50, 0, 0, 0);
         if (this.comboState[0] >= 100) {
            this.drawNumber(this.comboState[0], 57, 56, this.digitSize[0], this.digitSize[1], this.comboImages[0]);
         } else if (this.comboState[0] >= 10) {
            this.drawNumber(this.comboState[0], 74, 56, this.digitSize[0], this.digitSize[1], this.comboImages[0]);
         } else {
            this.drawNumber(this.comboState[0], 91, 56, this.digitSize[0], this.digitSize[1], this.comboImages[0]);
         }
      }
   }

   /**
    * Slot rows sit at y 114, 92 and 70, 22 pixels apart. A popup with an amount of 0 or less is
    * not drawn even while its slot is in use.
    */
   public final void renderPopups() {
      for (int i = 0; i < this.popupItems.length; ++i) {
         if (this.popupItems[i] >= 0 && this.popupAmounts[i] > 0) {
            this.canvas.screen.drawOutlinedText(this.canvas.screen.propNames[this.popupItems[i]] + "×" + this.popupAmounts[i], 118, 114 - i * 22, 40);
         }
      }

   }

   /**
    * Counts digits, up to five, by comparing against 10, 100, 1000 and 10000. For 123: step 0
    * shows 123 % 1000 / 100 = 1, step 1 shows 23 / 10 = 2, step 2 shows 3.
    */
   private void drawNumber(int value, int x, int y, int digitWidth, int digitHeight, Image digits) {
      this.digitCount = 1;
      this.digitPower = 1;

      for (int i = 0; i < 4; ++i) {
         this.digitPower *= 10;
         if (value < this.digitPower) {
            break;
         }

         ++this.digitCount;
      }

      for (int i = 0; i < this.digitCount; ++i) {
         value %= pow10(10, this.digitCount - i);
         if (this.digitCount - 1 != 0) {
            this.canvas.graphics.setClip(x + i * 14, 56, digitWidth, digitHeight);
            // Drawing the strip shifted left by digitWidth * d, through a clip of one digit's
            // width, shows glyph d. Digit 2 with width 15 shows strip columns 30-44.
            this.canvas.drawImageAt(digits, 0 - digitWidth * (value / pow10(10, this.digitCount - i - 1)) + x + i * 14, 56, 0, 0, 0);
         } else {
            this.canvas.graphics.setClip(x + digitWidth * i, 56, digitWidth, digitHeight);
            this.canvas.drawImageAt(digits, 0 - digitWidth * value + x + digitWidth * i, 56, 0, 0, 0);
         }
      }

      // The clip goes back to the full 128 x 160 area so later draws are not cut to the last
      // digit.
      this.canvas.graphics.setClip(0, 0, 128, 160);
   }

   /**
    * Returns 10 raised to the exponent. An exponent of 0 or less gives 1.
    */
   private static int pow10(int base, int exponent) {
      int result = 1;
      if (exponent == 0) {
         return 1;
      } else {
         if (exponent >= 1) {
            for (int i = 0; i < exponent; ++i) {
               result *= 10;
            }
         }

         return result;
      }
   }
}
