/**
 * Turns key codes and screen touches into one bitmask of logical buttons and hands it to the game
 * as per-frame snapshots. onKeyDown, onKeyUp and touchAt accumulate pending pressed, held and
 * released bits. latchFrame copies these into the current snapshot and clears the pressed and
 * released edges, and the query methods read only that snapshot. latchFrame must therefore run
 * once per frame before the queries, and an event arriving between latches shows on the next
 * frame. While enabled is false, each event clears the pending bits instead of adding to them.
 */
public final class TouchInput {
   /**
    * Held bits persist across latches until a key-up for the same bit or clearPending; pressed and
    * released bits last for one latch.
    */
   private static int heldBits = 0;
   private static int pressedBits = 0;
   private static int releasedBits = 0;
   private static int currentHeld = 0;
   private static int currentPressed = 0;
   private static int currentReleased = 0;
   public static boolean enabled = true;

   /**
    * Each row is {x, y, width, height}. The tests use strict comparisons, so row 0 {0,310,50,50}
    * matches x 1..49 and y 311..359 but not its border.
    */
   private static int[][] hotRegions = new int[][]{
           {0, 310, 50, 50},
           {590, 310, 50, 50},
           {237, 70, 120, 50},
           {100, 55, 130, 80},
           {364, 55, 130, 80},
           {40, 120, 100, 120},
           {500, 120, 100, 120},
           {570, 72, 70, 70},
           {570, 142, 70, 70},
           {570, 2, 70, 70},
           {570, 212, 70, 70},
           {450, 303, 70, 70},
           {136, 250, 57, 78},
           {136, 30, 57, 78},
           {136, 250, 57, 78},
           {2, 152, 100, 58},
           {232, 152, 100, 58},
           {69, 74, 56, 65},
           {202, 74, 56, 65},
           {131, 148, 64, 64},
           {146, 580, 68, 60},
           {370, 310, 80, 50},
           {130, 104, 100, 80},
           {410, 104, 100, 80}
   };

   public static final boolean isJustPressed(int bitmask) {
      return (currentPressed & bitmask) != 0;
   }
   public static final boolean isJustReleased(int bitmask) {
      return (currentReleased & bitmask) != 0;
   }
   public static final boolean isHeld(int buttonBit) {
      return (currentHeld & buttonBit) != 0;
   }

   public static final void onKeyDown(int keyCode, boolean isHwLeft) {
      if (!enabled) {
         clearPending();
         return;
      }

      int bit = mapKeyToFlag(keyCode, isHwLeft);

      // A press also sets held, so isHeld is true from the same frame in which isJustPressed is.
      pressedBits = pressedBits | bit;
      heldBits = heldBits | bit;
   }

   public static final void onKeyUp(int keyCode, boolean isHwLeft) {
      if (!enabled) {
         clearPending();
         return;
      }

      int bit = mapKeyToFlag(keyCode, isHwLeft);

      // Pressed bits are left alone, so a key pressed and released before one latch shows as both
      // just pressed and just released, but not held.
      releasedBits = releasedBits | bit;
      heldBits = heldBits & ~bit;
   }

   /**
    * Several codes share one bit; for example, -21, -6 and 21 all give 65536. The character codes
    * '0' to '9' (48–57) map to 1 << (code - 48), '#' maps to 1024 and '*' to 2048. Unknown codes
    * give 0, which changes no bits, and -11 gives 131072 only when isHwLeft is true.
    */
   private static final int mapKeyToFlag(int keyCode, boolean isHwLeft) {
      switch (keyCode) {
         case -11:
            if (isHwLeft) {
               return 131072;
            }
            return 0;
         case -4:
         case 5:
            return 32768;
         case -21:
         case -6:
         case 21:
            return 65536;
         case -22:
         case -7:
         case 22:
            return 131072;
         case -20:
         case -5:
         case 20:
            return 262144;
         case -3:
         case 2:
            return 16384;
         case -2:
         case 6:
            return 8192;
         case -1:
         case 1:
            return 4096;
         case 35:
            return 1024;
         case 42:
            return 2048;
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
            return 512;
         default:
            return 0;
      }
   }

   public static final void clearPending() {
      TouchInput.releasedBits = 0;
      TouchInput.heldBits = 0;
      TouchInput.pressedBits = 0;
   }

   /**
    * Held is copied but not cleared because it describes a continuing state; clearing only the
    * edge bits makes each press and release visible for exactly one frame.
    */
   public static final void latchFrame() {
      currentPressed = pressedBits;
      currentHeld = heldBits;
      currentReleased = releasedBits;
      pressedBits = 0;
      releasedBits = 0;
   }

   /**
    * At most one bit is set per touch, because each match assigns bitsToSet instead of OR-ing, so
    * a later matching test overrides an earlier one. Touches only add to pressed and held; nothing
    * here sets released bits.
    */
   public static final void touchAt(final int touchX, final int touchY, final GameCanvas canvas) {
      if (!enabled) {
         clearPending();
         return;
      }

      int bitsToSet = 0;

      // Under top-level state 3, regions are chosen by the sub-screen state. The group 1, 2, 4, 6,
      // 7, 9, 10, 11, 20, 25 also records a selection and sets anchor to cursor for each matched
      // pad region.
      if (canvas.screenState == 3) {
         switch (canvas.screen.screenState) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 20:
            case 25:
               if (touchX > hotRegions[13][0] && touchX < hotRegions[13][0] + hotRegions[13][2] && touchY > hotRegions[13][1] && touchY < hotRegions[13][1] + hotRegions[13][3]) {
                  bitsToSet = 4096;
                  canvas.screen.selection = 2;
                  canvas.screen.anchor = canvas.screen.cursor;
               }
               if (touchX > hotRegions[14][0] && touchX < hotRegions[14][0] + hotRegions[14][2] && touchY > hotRegions[14][1] && touchY < hotRegions[14][1] + hotRegions[14][3]) {
                  bitsToSet = 8192;
                  canvas.screen.selection = 8;
                  canvas.screen.anchor = canvas.screen.cursor;
               }
               if (touchX > hotRegions[15][0] && touchX < hotRegions[15][0] + hotRegions[15][2] && touchY > hotRegions[15][1] && touchY < hotRegions[15][1] + hotRegions[15][3]) {
                  bitsToSet = 16384;
                  canvas.screen.selection = 4;
                  canvas.screen.anchor = canvas.screen.cursor;
               }
               if (touchX > hotRegions[16][0] && touchX < hotRegions[16][0] + hotRegions[16][2] && touchY > hotRegions[16][1] && touchY < hotRegions[16][1] + hotRegions[16][3]) {
                  bitsToSet = 32768;
                  canvas.screen.selection = 6;
                  canvas.screen.anchor = canvas.screen.cursor;
               }
               if (touchX > hotRegions[19][0] && touchX < hotRegions[19][0] + hotRegions[19][2] && touchY > hotRegions[19][1] && touchY < hotRegions[19][1] + hotRegions[19][3]) {
                  bitsToSet = 32;
                  canvas.screen.selection = 5;
                  canvas.screen.anchor = canvas.screen.cursor;
               }
               break;
            // These sub-states take 262144 from a touch anywhere on the screen, unless a later
            // test overrides it.
            case 3:
            case 8:
            case 12:
            case 13:
               bitsToSet = 262144;
               break;
            case 5:
               // This is an else-if chain, so only the first matching region counts.
               if (touchX > hotRegions[2][0] && touchX < hotRegions[2][0] + hotRegions[2][2] && touchY > hotRegions[2][1] && touchY < hotRegions[2][1] + hotRegions[2][3]) {
                  bitsToSet = 262144;
               } else if (touchX > hotRegions[3][0] && touchX < hotRegions[3][0] + hotRegions[3][2] && touchY > hotRegions[3][1] && touchY < hotRegions[3][1] + hotRegions[3][3]) {
                  bitsToSet = 16384;
               } else if (touchX > hotRegions[4][0] && touchX < hotRegions[4][0] + hotRegions[4][2] && touchY > hotRegions[4][1] && touchY < hotRegions[4][1] + hotRegions[4][3]) {
                  bitsToSet = 32768;
               }
               break;
            case 14:
               if (touchX > hotRegions[22][0] && touchX < hotRegions[22][0] + hotRegions[22][2] && touchY > hotRegions[22][1] && touchY < hotRegions[22][1] + hotRegions[22][3]) {
                  bitsToSet = 65536;
               }
               if (touchX > hotRegions[23][0] && touchX < hotRegions[23][0] + hotRegions[23][2] && touchY > hotRegions[23][1] && touchY < hotRegions[23][1] + hotRegions[23][3]) {
                  bitsToSet = 131072;
               }
               break;
            case 15:
            case 16:
            case 17:
               if (touchX > hotRegions[5][0] && touchX < hotRegions[5][0] + hotRegions[5][2] && touchY > hotRegions[5][1] && touchY < hotRegions[5][1] + hotRegions[5][3]) {
                  bitsToSet = 16;
               }
               if (touchX > hotRegions[6][0] && touchX < hotRegions[6][0] + hotRegions[6][2] && touchY > hotRegions[6][1] && touchY < hotRegions[6][1] + hotRegions[6][3]) {
                  bitsToSet = 64;
               }
               break;
         }
      } else if (canvas.screenState == 2 || canvas.screenState == 7) {
         // States 2 and 7 respond only in sub-state 0. That state adds the bits keys '1', '3',
         // '0', '7', '9', '*', '#' and '8' also produce, via regions 17, 18, 20 and 7–11.
         if (canvas.screen.screenState == 0) {
            if (touchX > hotRegions[13][0] && touchX < hotRegions[13][0] + hotRegions[13][2] && touchY > hotRegions[13][1] && touchY < hotRegions[13][1] + hotRegions[13][3]) {
               bitsToSet = 4096;
               canvas.screen.selection = 2;
               canvas.screen.anchor = canvas.screen.cursor;
            }
            if (touchX > hotRegions[14][0] && touchX < hotRegions[14][0] + hotRegions[14][2] && touchY > hotRegions[14][1] && touchY < hotRegions[14][1] + hotRegions[14][3]) {
               bitsToSet = 8192;
               canvas.screen.selection = 8;
               canvas.screen.anchor = canvas.screen.cursor;
            }
            if (touchX > hotRegions[15][0] && touchX < hotRegions[15][0] + hotRegions[15][2] && touchY > hotRegions[15][1] && touchY < hotRegions[15][1] + hotRegions[15][3]) {
               bitsToSet = 16384;
               canvas.screen.selection = 4;
               canvas.screen.anchor = canvas.screen.cursor;
            }
            if (touchX > hotRegions[16][0] && touchX < hotRegions[16][0] + hotRegions[16][2] && touchY > hotRegions[16][1] && touchY < hotRegions[16][1] + hotRegions[16][3]) {
               bitsToSet = 32768;
               canvas.screen.selection = 6;
               canvas.screen.anchor = canvas.screen.cursor;
            }
            if (touchX > hotRegions[17][0] && touchX < hotRegions[17][0] + hotRegions[17][2] && touchY > hotRegions[17][1] && touchY < hotRegions[17][1] + hotRegions[17][3]) {
               bitsToSet = 2;
               canvas.screen.selection = 1;
               canvas.screen.anchor = canvas.screen.cursor;
            }
            if (touchX > hotRegions[18][0] && touchX < hotRegions[18][0] + hotRegions[18][2] && touchY > hotRegions[18][1] && touchY < hotRegions[18][1] + hotRegions[18][3]) {
               bitsToSet = 8;
               canvas.screen.selection = 3;
               canvas.screen.anchor = canvas.screen.cursor;
            }
            if (touchX > hotRegions[19][0] && touchX < hotRegions[19][0] + hotRegions[19][2] && touchY > hotRegions[19][1] && touchY < hotRegions[19][1] + hotRegions[19][3]) {
               bitsToSet = 32;
               canvas.screen.selection = 5;
               canvas.screen.anchor = canvas.screen.cursor;
            }
            if (touchX > hotRegions[20][0] && touchX < hotRegions[20][0] + hotRegions[20][2] && touchY > hotRegions[20][1] && touchY < hotRegions[20][1] + hotRegions[20][3]) {
               bitsToSet = 1;
            }
            if (touchX > hotRegions[7][0] && touchX < hotRegions[7][0] + hotRegions[7][2] && touchY > hotRegions[7][1] && touchY < hotRegions[7][1] + hotRegions[7][3]) {
               bitsToSet = 128;
            }
            if (touchX > hotRegions[8][0] && touchX < hotRegions[8][0] + hotRegions[8][2] && touchY > hotRegions[8][1] && touchY < hotRegions[8][1] + hotRegions[8][3]) {
               bitsToSet = 512;
            }
            if (touchX > hotRegions[9][0] && touchX < hotRegions[9][0] + hotRegions[9][2] && touchY > hotRegions[9][1] && touchY < hotRegions[9][1] + hotRegions[9][3]) {
               bitsToSet = 2048;
            }
            if (touchX > hotRegions[10][0] && touchX < hotRegions[10][0] + hotRegions[10][2] && touchY > hotRegions[10][1] && touchY < hotRegions[10][1] + hotRegions[10][3]) {
               bitsToSet = 1024;
            }
            if (touchX > hotRegions[11][0] && touchX < hotRegions[11][0] + hotRegions[11][2] && touchY > hotRegions[11][1] && touchY < hotRegions[11][1] + hotRegions[11][3]) {
               bitsToSet = 256;
            }
         }
      } else if (canvas.screenState == 4) {
         // Sub-state 3 under top-level state 4 turns any touch into 262144.
         if (canvas.screen.screenState == 3) {
            bitsToSet = 262144;
         }
      }

      // Runs for every top-level state unless the sub-state is 5. Bit 65536 comes from region 21
      // in the pad-region sub-states and from region 0 otherwise, while region 1 gives 131072 in
      // all of them; both override earlier matches.
      if (canvas.screen.screenState != 5) {
         switch (canvas.screen.screenState) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 20:
            case 25:
               if (touchX > hotRegions[21][0] && touchX < hotRegions[21][0] + hotRegions[21][2] && touchY > hotRegions[21][1] && touchY < hotRegions[21][1] + hotRegions[21][3]) {
                  bitsToSet = 65536;
               }
               break;
            default:
               if (touchX > hotRegions[0][0] && touchX < hotRegions[0][0] + hotRegions[0][2] && touchY > hotRegions[0][1] && touchY < hotRegions[0][1] + hotRegions[0][3]) {
                  bitsToSet = 65536;
               }
               break;
         }
         if (touchX > hotRegions[1][0] && touchX < hotRegions[1][0] + hotRegions[1][2] && touchY > hotRegions[1][1] && touchY < hotRegions[1][1] + hotRegions[1][3]) {
            bitsToSet = 131072;
         }
      }

      // While the menu is open, the rectangles {100,80,200,180} and {400,80,240,180} give 65536
      // and 131072 and replace earlier matches. For example, a touch at (150,100) in a pad-region
      // sub-state first matches region 13, setting selection 2 and bit 4096, but ends as 65536
      // while selection stays 2.
      if (canvas.screen.menuOpen) {
         if (touchX > 100 && touchX < 100 + 200 && touchY > 80 && touchY < 80 + 180) {
            bitsToSet = 65536;
         }

         if (touchX > 400 && touchX < 400 + 240 && touchY > 80 && touchY < 80 + 180) {
            bitsToSet = 131072;
         }
      }

      // Checked last, so it forces 262144 for any touch, whether or not it falls inside a region.
      if (canvas.screen.locked) {
         bitsToSet = 262144;
      }

      // OR-ing keeps the bits from earlier touches and keys in the same frame.
      pressedBits = pressedBits | bitsToSet;
      heldBits = heldBits | bitsToSet;
   }
}
