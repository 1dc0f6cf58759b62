package app.gameservices;

/**
 * Writes owner.data into an opened snapshot and commits it. It runs on its own thread, and nothing
 * here catches exceptions.
 */
public final class CommitSnapshotTask implements Runnable
{
   public final SnapshotCommitContinuation owner;
   public final i1.l_2.a_2 snapshot;

   //----------------------------------------------------------------------------------------------

   public CommitSnapshotTask(SnapshotCommitContinuation owner, i1.l_2.a_2 snapshot) {
      this.owner = owner;
      this.snapshot = snapshot;
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final void run() {
      // Conflicted results are routed away by SnapshotCommitContinuation before this task is
      // created, so this only guards against that check being bypassed.
      if (snapshot.b())
         throw new IllegalStateException("getData called when there is a conflict.");

      n1.a_2 snap = (n1.a_2)snapshot.a;
      n1.b_2 contents = snap.m0();

      ((n1.c_2)contents).B0(owner.data);

      i1.l_2 snapshotsClient = i1.e_2.a(owner.gameServices.activity, owner.gameServices.signInAccount);
      n1.g_2 metadataChange = n1.f_2.b;

      ((u1.j_2)snapshotsClient).d(new u1.k_2(snap, metadataChange));
   }

}
