/**
 * Holds five rule tables with matching progress arrays and fires at most one rule per
 * evaluateRules call. Each rule row names its own state slot, a prerequisite rule, a required
 * stage, a trigger code, the next player state with its timer value, and an optional condition. A
 * rule fires only when its prerequisite has reached state 3, the stage matches, its condition
 * holds and any position or slot check passes. Firing marks the rule 2, and the next scan of that
 * row raises it to 3, which unlocks the rules that depend on it.
 */
public final class QuestScheduler {
   int counter = 0;
   /**
    * Row layout shared by all five tables: [0] is the id and index into states, [1] is the
    * prerequisite id or -1, [2] the stage, [3] the trigger code, [4] the next state, [5] the timer
    * value, [6] the condition kind or -1, and [7] and [8] the condition operands. Seven-column
    * rows work because columns 7 and 8 are read only after column 6 has been checked.
    */
   int[][] questRules;
   int[][] branchRules;
   int[][] itemRules;
   int[][] cardRules;
   int[][] eventRules;
   int[][] progressCounts;
   int nextState = 0;
   int currentRuleIndex = 0;
   private int currentSlot = -1;
   private byte slotIndex;
   int[] slotStates;

   public QuestScheduler() {
      questRules = new int[][]{
              {0, -1, 22, -1, 3, 1, 1, 4, 6},
              {1, 0, 0, -1, 3, 2, -1},
              {2, 1, 0, -1, -1, -1, -1},
              {3, 2, 0, -1, 6, 0, 1, 2, 0},
              {4, 3, 0, 0, -1, -1, -1, -1},
              {5, 4, 0, 100, -1, -1, 3, 0, 3},
              {6, 5, 0, 100, 6, 4, -1},
              {7, 6, 0, 100, -1, -1, 3, 4, 3},
              {8, 7, 0, 100, -1, -1, 1, 2, 4},
              {9, 8, 0, 100, -1, -1, 1, 2, 7},
              {10, 9, 0, 101, -1, -1, 1, 4, 20},
      };
      branchRules = new int[][]{
              {0, -1, 0, 102, 3, 3, 1, 0, 2},
              {1, 0, 0, 102, 6, 1, 1, 0, 4},
              {2, 1, 0, 102, 6, 2, 1, 0, 5},
              {3, 2, 0, 102, 6, 3, 3, 2, 3},
              {4, 3, 0, 102, 3, 3, 3, 1, 3},
              {5, 4, 0, 102, 6, 5, 1, 0, 8},
              {6, 5, 0, 102, -1, -1, 3, 5, 3},
              {7, 6, 0, 102, 3, 3, 1, 4, 16},
              {8, 7, 0, 102, 6, 7, 1, 0, 9},
              {9, 8, 0, 102, 6, 8, 3, 7, 3},
              {10, 9, 0, 102, -1, -1, 3, 8, 3},
              {11, 10, 0, 102, 3, 3, 1, 4, 20},
              {12, 11, 0, 102, -1, -1, 1, 0, 10},
      };
      itemRules = new int[][]{
              {0, -1, 0, 101, 3, 4, 1, 2, 1},
              {3, 2, 0, 101, 3, 5, 1, 2, 1},
              {4, 0, 25, 101, 3, 8, -1},
      };
      cardRules = new int[][]{
              {0, -1, 0, 104, 6, 6, 1, 2, 6},
              {1, 0, 0, 104, -1, -1, 3, 6, 3},
      };
      eventRules = new int[][]{
              {0, -1, 22, -1, 4, 0, -1},
              {1, 0, 22, -1, 4, 1, -1},
              {2, 1, 22, -1, 5, 21, -1},
              {3, 2, 21, -1, 3, 10, -1},
              {4, 3, 21, -1, 0, 0, -1},
              {5, 4, 21, -1, -1, -1, 0, 0, 3},
              {6, 5, 20, -1, 0, 1, -1},
              {7, 6, 1, -1, 2, 2, -1},
              {8, 7, 1, -1, 3, 6, 3, 0, 3},
              {9, 8, 17, -1, 0, 2, -1},
              {10, 9, 17, -1, -1, -1, 0, 2, 3},
              {11, 10, 17, 201, 3, 16, -1, -1, -1},
              {12, 11, 4, -1, 2, 2, -1},
              {13, 12, 4, -1, 3, 7, -1},
              {15, 13, 18, -1, -1, -1, -1},
              {16, 15, 18, 202, -1, -1, -1},
              {17, 16, 11, -1, -1, -1, -1},
              {19, 17, 19, -1, -1, -1, -1},
              {20, 19, 19, 203, -1, -1, -1},
              {21, 20, 12, -1, 0, 4, -1},
              {22, 21, 20, -1, -1, -1, -1},
              {23, 22, 20, -1, -1, -1, 0, 5, 3},
              {24, 22, 20, 204, -1, -1, -1},
      };
      // Row lengths are one more than the largest id in the quest, item, branch, card and event
      // tables, in that order. Condition kind 1 reads progressCounts[col 7][col 8]; for example,
      // quest rule 0 waits on progressCounts[4][6] reaching 3.
      progressCounts = new int[5][];
      progressCounts[0] = new int[11];
      progressCounts[1] = new int[5];
      progressCounts[2] = new int[13];
      progressCounts[3] = new int[2];
      progressCounts[4] = new int[25];

      slotStates = new int[5];
   }

   /**
    * Rows are scanned in order and the first that fires ends the call, so earlier rows take
    * priority. Rows whose id falls outside states are skipped, but prerequisite ids are used
    * unchecked.
    */
   public final void evaluateRules(LevelData levelData, GameScreen screen, PlayerState player, EventScript events, int[][] rules, int[] states, int stageIndex) {
      int i;
      if (rules != null) {
         for (i = 0; i < rules.length; i++){
            currentRuleIndex = rules[i][0];
            if (currentRuleIndex >= 0 && states.length > currentRuleIndex) {
               // Only rules in state 0 or 1 are evaluated; a rule at 2 or above is set to 3
               // instead.
               if (states[currentRuleIndex] < 2) {
                  currentSlot = -1;
                  boolean isQuestCompleted = false;
                  if (states[rules[i][0]] >= 2) {
                     isQuestCompleted = false;
                  } else if (rules[i][1] >= 0 && states[rules[i][1]] < 3) {
                     isQuestCompleted = false;
                  } else if (rules[i][2] != screen.currentStage) {
                     isQuestCompleted = false;
                  } else if (rules[i][2] == 2 && screen.stageController.currentIndex != 1) {
                     isQuestCompleted = false;
                  } else {
                     isQuestCompleted = true;
                     // Kind 0 needs eventFlags[col 7] to equal col 8, kind 1 needs a progress
                     // count of at least 3, and kind 3 needs itemCounts[col 7] to be at least 2.
                     // Kind 2 and any other value add nothing.
                     if (rules[i][6] != -1) {
                        switch (rules[i][6]) {
                           case 0:
                              if (events.eventFlags[rules[i][7]] != rules[i][8]) {
                                 isQuestCompleted = false;
                              }
                              break;
                           case 1:
                              if (progressCounts[rules[i][7]][rules[i][8]] < 3) {
                                 isQuestCompleted = false;
                              }
                              break;
                           case 2:
                           default:
                              break;
                           case 3:
                              if (player.itemCounts[rules[i][7]] < 2) {
                                 isQuestCompleted = false;
                              }
                        }
                     }
                     if (isQuestCompleted && levelData.objects[0] != null) {
                        // Only trigger code 0 requires stats[11] to lie in the range 30..150;
                        // every other code, including -1, passes this gate.
                        if (rules[i][3] >= 100 || rules[i][3] != 0 || levelData.objects[0][0].stats[11] >= 30 && levelData.objects[0][0].stats[11] <= 150) {
                           if (rules[i][3] >= 100 && rules[i][3] < 200) {
                              currentSlot = rules[i][3] % 100;
                              if (currentSlot != -1) {
                                 // Slot state is 3 when the item count is exactly 2, otherwise 2
                                 // when the next state is 6, otherwise 1; it is written even if
                                 // the rule then fails.
                                 slotStates[currentSlot] = 1;
                                 if (rules[i][6] == 3 && player.itemCounts[rules[i][7]] == 2) {
                                    slotStates[currentSlot] = 3;
                                 } else if (rules[i][4] == 6) {
                                    slotStates[currentSlot] = 2;
                                 }

                                 // A slot rule fires only when a living player stands near the
                                 // first anchor whose column 3 equals the slot, meaning stats[11]
                                 // is between anchor[0]-30 and anchor[0]+50. For an anchor at 200
                                 // that range is 170..250.
                                 isQuestCompleted = false;
                                 if (screen.effectSystem.anchors != null && !levelData.objects[0][0].dead) {
                                    slotIndex = -1;

                                    for (int j = 0; j < screen.effectSystem.anchors.length; j++) {
                                       if (screen.effectSystem.anchors[j][3] == currentSlot) {
                                          slotIndex = (byte) j;
                                          break;
                                       }
                                    }

                                    if (slotIndex != -1 && screen.effectSystem.anchors[slotIndex] != null && levelData.objects[0][0].stats[11] >= screen.effectSystem.anchors[slotIndex][0] - 30 && levelData.objects[0][0].stats[11] <= screen.effectSystem.anchors[slotIndex][0] + 50) {
                                       isQuestCompleted = true;
                                    }
                                 }
                              }
                           } else if (rules[i][3] > 200) {
                              // Codes above 200 need objects[code % 100] to exist with stats[5] at
                              // 0 or below; code 201, for example, checks objects[1].
                              if (levelData.objects[rules[i][3] % 100] == null) {
                                 isQuestCompleted = false;
                              } else if (levelData.objects[rules[i][3] % 100][0].stats[5] > 0) {
                                 isQuestCompleted = false;
                              }
                           }
                        } else {
                           isQuestCompleted = false;
                        }
                     }
                  }

                  if (isQuestCompleted) {
                     screen.gameState = 3;
                     screen.playerState.state = 3;
                     screen.playerState.ruleId = rules[i][0];
                     screen.playerState.pending = null;
                     screen.playerState.stageIndex = stageIndex;
                     screen.playerState.enterStage(screen.playerState.stageIndex);
                     states[currentRuleIndex] = 2;
                     nextState = rules[i][4];
                     if (rules[i][6] == 3) {
                        player.itemCounts[rules[i][7]] = 3;
                        player.updateItem(rules[i][7]);
                        if (rules[i][7] == 1) {
                           player.itemCounts[3] = 3;
                           player.updateItem(3);
                        }
                     }

                     // Column 5 goes to walkTimer for states 0, 1 and 4, to jumpTimer for 2, and
                     // to waitTimer for 3, 5 and 6, zeroing one other timer. Other values such as
                     // -1 leave the timers unchanged.
                     switch (nextState) {
                        case 0:
                        case 1:
                           player.walkTimer = rules[i][5];
                           player.jumpTimer = 0;
                           break;
                        case 2:
                           player.jumpTimer = rules[i][5];
                           player.walkTimer = 0;
                           break;
                        case 3:
                        case 5:
                        case 6:
                           player.waitTimer = rules[i][5];
                           player.walkTimer = 0;
                           break;
                        case 4:
                           player.walkTimer = rules[i][5];
                           player.jumpTimer = 0;
                     }

                     return;
                  }
               } else {
                  states[currentRuleIndex] = 3;
               }
            }
         }
      }
   }
}
