/*
 * Game-services variant that always reports itself supported, after touching the Play services
 * availability check with the activity. It adds a table of achievement id strings and leaves the
 * service calls to the base stubs or to subclasses.
 */
package app.gameservices;

import com.solsalin.limbo.LimboActivity;

public abstract class PlayGameServices extends BaseGameServices
{
   /**
    * Thirteen entries, so positions run from 0 to 12.
    */
   public static final String[] ACHIEVEMENT_IDS = {
      "YOUR_ACHIEVEMENT_ID_1",
      "YOUR_ACHIEVEMENT_ID_2",
      "YOUR_ACHIEVEMENT_ID_3",
      "YOUR_ACHIEVEMENT_ID_4",
      "YOUR_ACHIEVEMENT_ID_5",
      "YOUR_ACHIEVEMENT_ID_6",
      "YOUR_ACHIEVEMENT_ID_7",
      "YOUR_ACHIEVEMENT_ID_8",
      "YOUR_ACHIEVEMENT_ID_9",
      "YOUR_ACHIEVEMENT_ID_10",
      "YOUR_ACHIEVEMENT_ID_11",
      "YOUR_ACHIEVEMENT_ID_12",
      "YOUR_ACHIEVEMENT_ID_13"
   };

   //----------------------------------------------------------------------------------------------

   public PlayGameServices(LimboActivity activity) {
      super(activity);
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final boolean isSupported() {
      // Always reports supported. The two calls run only for their side effects, and any exception
      // they throw propagates out of onCreate.
      Object ignored = common.availability.GoogleApiAvailability.lock;
      common.availability.GoogleApiAvailability.instance.isGooglePlayServicesAvailable(activity);
      return true;
   }

}
