package app.gameservices;

public final class SnapshotFailureListener implements y1.c_2
{
   public final GooglePlayGameServices gameServices;

   //----------------------------------------------------------------------------------------------   

   public SnapshotFailureListener(GooglePlayGameServices gameServices) {
      this.gameServices = gameServices;
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final void a(Exception ignored) {
      // Any failure to open the snapshot disconnects, whatever the exception.
      this.gameServices.disconnect();
   }

}
