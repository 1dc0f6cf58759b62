/*
 * Failure hook for the snapshot open in OpenSnapshotTask: any failure makes the game services
 * disconnect, and the exception itself is neither logged nor inspected.
 */
package app.gameservices;

public final class SnapshotFailureListener implements tasks.OnFailureListener
{
   public final GooglePlayGameServices gameServices;

   //----------------------------------------------------------------------------------------------   

   public SnapshotFailureListener(GooglePlayGameServices gameServices) {
      this.gameServices = gameServices;
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final void onFailure(Exception ignored) {
      this.gameServices.disconnect();
   }

}
