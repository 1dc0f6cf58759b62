/*
 * Second step of a cloud save, run when the snapshot open finishes. A conflict goes to the game
 * services' conflict resolver; otherwise the write and commit start on a new thread through
 * CommitSnapshotTask. It returns null on every path, so the following CloudSaveSuccessListener
 * never receives the data.
 */
package app.gameservices;

public final class SnapshotCommitContinuation implements tasks.Continuation<games.SnapshotsClient.SnapshotResult<games.snapshot.Snapshot>, byte[]>
{
   public final GooglePlayGameServices gameServices;
   public final byte[] data;

   //----------------------------------------------------------------------------------------------

   public SnapshotCommitContinuation(GooglePlayGameServices gameServices, byte[] data) {
      this.gameServices = gameServices;
      this.data = data;
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final byte[] then(tasks.Task task) {
      try {
         games.SnapshotsClient.SnapshotResult snapshotResult = (games.SnapshotsClient.SnapshotResult)task.getResult();
         // On conflict, no commit is started here; resolution is handed over with 0 as its second
         // argument.
         if (snapshotResult.isConflict()) {
            this.gameServices.resolveCloudDataConflict(snapshotResult, 0);
            return null;
         }

         // Starts the thread and returns at once, so the completion listener can run before the
         // commit has been sent.
         new Thread(new CommitSnapshotTask(this, snapshotResult)).start();

         return null;
      } catch (SecurityException e) {
         BaseGameServices.logWarning("SaveGame", "Game services: SaveCloudData failed to commit Snapshot. SecurityException " + e.getMessage()); 
      } catch (IllegalStateException e) {
         BaseGameServices.logWarning("SaveGame", "Game services: SaveCloudData failed to commit Snapshot. IllegalStateException " + e.getMessage()); 
      } catch (Exception e) {
         BaseGameServices.logWarning("SaveGame", "Game services: SaveCloudData failed to commit Snapshot. Unknown Exception " + e.getMessage()); 
      }

      return null;
   }
}
