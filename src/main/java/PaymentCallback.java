public final class PaymentCallback {
   private GameScreen game;
   private PlayerState task;

   public PaymentCallback(GameScreen game, PlayerState task) {
      this.game = game;
      this.task = task;
   }

   public final void onPayment(boolean success) {
      if (success) {
         System.out.println("callback-----支付成功");
         this.task.coins += this.task.products[this.task.selectedProduct][2];
         this.task.products[this.task.selectedProduct][0] = this.task.products[this.task.selectedProduct][1];
         switch (this.task.selectedProduct) {
            case 1:
               this.game.levelMap.objects[0][0].stats[6] += 300;
               this.game.levelMap.refreshMap();
               break;
            case 2:
               this.game.levelMap.objects[0][0].stats[8] += 300;
               this.game.levelMap.refreshMap();
               break;
            case 3:
               this.game.levelMap.resources[42] += 40000;
               break;
            case 4:
               this.game.levelMap.refreshMap();
         }

         this.task.paymentState = 3;
         this.task.finishPurchase();
      } else {
         this.task.paymentState = 2;
         System.out.println("callback-----未完成支付");
      }

   }
}
