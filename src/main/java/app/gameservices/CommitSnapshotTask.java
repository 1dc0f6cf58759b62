/*
 * Writes the save bytes into an opened snapshot and commits it, on a thread started by
 * SnapshotCommitContinuation. It takes the bytes and the sign-in account through that
 * continuation, and sends the commit with an empty metadata change through the snapshots client.
 */
package app.gameservices;

public final class CommitSnapshotTask implements Runnable
{
   public final SnapshotCommitContinuation owner;
   public final games.SnapshotsClient.SnapshotResult snapshot;

   //----------------------------------------------------------------------------------------------

   public CommitSnapshotTask(SnapshotCommitContinuation owner, games.SnapshotsClient.SnapshotResult snapshot) {
      this.owner = owner;
      this.snapshot = snapshot;
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final void run() {
      // The continuation already routes conflicts to conflict handling, so a conflict here throws
      // instead of writing.
      if (snapshot.isConflict())
         throw new IllegalStateException("getData called when there is a conflict.");

      games.snapshot.Snapshot snap = (games.snapshot.Snapshot)snapshot.data;
      games.snapshot.SnapshotContentsRef contents = snap.getContents();

      ((games.snapshot.SnapshotContents)contents).writeBytes(owner.data);

      games.SnapshotsClient snapshotsClient = games.Games.getSnapshotsClient(owner.gameServices.activity, owner.gameServices.signInAccount);
      games.snapshot.SnapshotMetadataChange metadataChange = games.snapshot.SnapshotsFactory.emptyChange;

      ((games.client.SnapshotsClientImpl)snapshotsClient).execute(new games.client.SnapshotCommit(snap, metadataChange));
   }

}
