/**
 * Applies the result of a purchase attempt to the shared game state. On success it copies
 * purchaseStatus column 1 into column 0 for the current purchaseIndex, adds column 2 to
 * spareCounter, grants an index-specific bonus, then sets purchaseState to 3 and saves. On failure
 * it only sets purchaseState to 2.
 */
public final class PaymentCallback {
   private GameCanvas game;
   private GameScreen task;

   public PaymentCallback(GameCanvas game, GameScreen task) {
      this.game = game;
      this.task = task;
   }

   public final void onPayment(boolean success) {
      if (success) {
         System.out.println("callback-----支付成功");
         this.task.spareCounter += this.task.purchaseStatus[this.task.purchaseIndex][2];
         this.task.purchaseStatus[this.task.purchaseIndex][0] = this.task.purchaseStatus[this.task.purchaseIndex][1];
         // Index 0 and indexes above 4 get only the counter and status update, with no bonus.
         switch (this.task.purchaseIndex) {
            case 1:
               this.game.level.sprites[0][0].stats[6] += 300;
               this.game.level.restorePlayerStats();
               break;
            case 2:
               this.game.level.sprites[0][0].stats[8] += 300;
               this.game.level.restorePlayerStats();
               break;
            case 3:
               this.game.level.scoreBoard[2] += 40000;
               break;
            case 4:
               this.game.level.restorePlayerStats();
         }

         this.task.purchaseState = 3;
         this.task.saveGame();
      } else {
         this.task.purchaseState = 2;
         System.out.println("callback-----未完成支付");
      }

   }
}
