/*
 * Completion hook for a cloud save started by OpenSnapshotTask: it optionally starts a cloud load,
 * then clears the save flag and reports the state to the activity.
 */
package app.gameservices;

public final class CloudSaveSuccessListener implements tasks.OnCompleteListener<byte[]>
{
   public final GooglePlayGameServices gameServices;
   public final boolean reloadOnSuccess;

   //----------------------------------------------------------------------------------------------

   public CloudSaveSuccessListener(GooglePlayGameServices gameServices, boolean reloadOnSuccess) {
      this.gameServices = gameServices;
      this.reloadOnSuccess = reloadOnSuccess; 
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final void onComplete(tasks.Task result) {
      if (reloadOnSuccess) {
         this.gameServices.loadCloudData();
      }
      // Cleared before reporting, and the load flag is passed on so a running load still shows as
      // busy.
      this.gameServices.saveInProgress = false;
      this.gameServices.activity.setCloudSaveGameState(false, this.gameServices.loadInProgress);
   }

}
