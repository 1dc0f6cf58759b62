/*
 * First step of a cloud save: opens a snapshot through the snapshots client for the signed-in
 * account. It then chains SnapshotCommitContinuation to write the data and
 * CloudSaveSuccessListener to clear the busy state, with SnapshotFailureListener attached for
 * failures. If building that chain throws, the exception is logged and the busy state is cleared
 * here.
 */
package app.gameservices;

public final class OpenSnapshotTask implements Runnable
{
   public final GooglePlayGameServices gameServices;
   public final byte[] data;
   public final boolean isRetry;

   //----------------------------------------------------------------------------------------------

   public OpenSnapshotTask(GooglePlayGameServices gameServices, byte[] data) {
      this.gameServices = gameServices;
      this.data = data;
      // Always false with this constructor, so the completion listener never starts a reload.
      this.isRetry = false;
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final void run() {
      try {
         games.client.SnapshotsClientImpl snapshotsApi = (games.client.SnapshotsClientImpl)games.Games.getSnapshotsClient(
            this.gameServices.activity,
            this.gameServices.signInAccount
         );

         tasks.Task task = snapshotsApi.execute(new games.client.SnapshotOpenOptions(true));

         task.addOnFailureListener(new SnapshotFailureListener(this.gameServices));
         task.continueWith(new SnapshotCommitContinuation(this.gameServices, this.data)).addOnCompleteListener(new CloudSaveSuccessListener(this.gameServices, isRetry));
         // Returning here leaves clearing saveInProgress to CloudSaveSuccessListener once the
         // chain completes.
         return;
      } catch (SecurityException e) {
         BaseGameServices.logWarning("SaveGame", "Game services: SaveCloudData failed to open Snapshot. SecurityException " + e.getMessage());
      } catch (IllegalStateException e) {
         BaseGameServices.logWarning("SaveGame", "Game services: SaveCloudData failed to open Snapshot. IllegalStateException " + e.getMessage());
      } catch (NullPointerException e) {
         BaseGameServices.logWarning("SaveGame", "Game services: SaveCloudData failed to open Snapshot. NullPointerException " + e.getMessage());
      } catch (Exception e) {
         BaseGameServices.logWarning("SaveGame", "Game services: SaveCloudData failed to commit Snapshot. Unknown Exception " + e.getMessage()); 
      }

      // Reached only after a caught exception; passes the load flag so a running load still shows
      // as busy.
      this.gameServices.saveInProgress = false;
      this.gameServices.activity.setCloudSaveGameState(false, this.gameServices.loadInProgress);
   }

}
