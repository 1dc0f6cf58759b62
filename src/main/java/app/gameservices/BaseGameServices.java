/*
 * Base for the game-services bridge used by the activity: a subclass reports support through
 * isSupported, which onCreate reads once on the UI thread and stores in supported. Every service
 * stub here throws while supported is true, so a supported subclass must override each call it
 * uses; while unsupported, the stubs do nothing. onSignInStateChanged takes sign-in reports, then
 * on the UI thread updates the activity's cloud-save state and checks whether the signed-in player
 * changed. When it did, it resets and stores the save, then asks for the cloud save. Static
 * helpers write prefixed log lines, gated by one shared flag.
 */
package app.gameservices;

import android.content.Intent;
import android.util.Log;

import com.solsalin.limbo.LimboActivity;

import java.util.Objects;

public abstract class BaseGameServices
{
   /**
    * Only set by onCreate. Until then isUnsupported returns true and the stubs stay silent.
    */
   public boolean supported = false;
   /**
    * Owner of every UI-thread check, save-game field and preference write made here; set by the
    * constructor.
    */
   public LimboActivity activity;
   /**
    * Static, so one switch silences the log helpers of every instance; SaveGameData has its own
    * separate flag.
    */
   public static boolean loggingEnabled = true;

   //----------------------------------------------------------------------------------------------

   public BaseGameServices(LimboActivity activity) { this.activity = activity; }

   /**
    * Read only by onCreate, which copies the result into supported, so later changes in what it
    * would return are not seen.
    */
   public abstract boolean isSupported();

   //----------------------------------------------------------------------------------------------

   public boolean isUnsupported() { return !supported; }

   //----------------------------------------------------------------------------------------------

   public void reconnectClient() { if (supported) throw new AssertionError("GameServicesProxy::ReconnectClient() not implemented!"); }
   /**
    * When unsupported this returns false and playerId returns an empty string, so callers get a
    * value instead of an exception.
    */
   public boolean requestAchievements() { if (supported) throw new AssertionError("GameServicesProxy::RequestAchievements() not implemented!"); return false; }
   public void requestCloudData() { if (supported) throw new AssertionError("GameServicesProxy::RequestCloudData() not implemented!"); }
   public void showAchievementsUi() { if (supported) throw new AssertionError("GameServicesProxy::ShowAchievementsUI() not implemented!"); }
   public void unlockAchievement(int id) { if (supported) throw new AssertionError("GameServicesProxy::UnlockAchievement() not implemented!"); }
   public void saveCloudData(byte[] data) { if (supported) throw new AssertionError("GameServicesProxy::SaveCloudData() not implemented!"); }
   public void resetAchievements() { if (supported) throw new AssertionError("GameServicesProxy::ResetAchievements() not implemented!"); }
   /**
    * The signed-in player's id, or "" when unsupported.
    */
   public String playerId() { if (supported) throw new AssertionError("GameServicesProxy::PlayerId() not implemented!"); return ""; }

   //----------------------------------------------------------------------------------------------

   public void onActivityResult(int requestCode, int resultCode, Intent data) {

   }

   //----------------------------------------------------------------------------------------------

   public void onCreate() {
      // Passes the method's name as the label for the activity's UI-thread check before any state
      // changes.
      activity.checkUiThread("GameServicesProxy.onCreate");
      logVerbose("SaveGame", "GameServices: onCreate()");

      // Until this line runs, supported is false, so the stubs are silent and onSignInStateChanged
      // throws.
      this.supported = isSupported();

      if (this.supported)
         logInfo("GameServices: supported. Signing in.");
      else
         logWarning("SaveGame", "GameServices: NOT supported!");
   }

   //----------------------------------------------------------------------------------------------

   public void onStart() {
      activity.checkUiThread("GameServicesProxy.onStart");
      logVerbose("SaveGame", "GameServices: onStart()");
      logVerbose("SaveGame", "GameServices: onStart()");
   }

   //----------------------------------------------------------------------------------------------

   public void onStop() {
      activity.checkUiThread("GameServicesProxy.onStop");
      logVerbose("SaveGame", "GameServices: onStop()");
   }

   //----------------------------------------------------------------------------------------------

   public static void logVerbose(String tag, String msg) {
      // The log tag is the given tag after a fixed prefix, and the message gets a fixed marker and
      // two tabs in front.
      if (loggingEnabled) { Log.v("Limbo-" + tag, "Java\t\t## " + msg); }
   }

   //----------------------------------------------------------------------------------------------

   public static void logInfo(String msg) {
      // The single-argument form always uses the SaveGame tag.
      if (loggingEnabled) { Log.i("Limbo-SaveGame", "Java\t\t## " + msg); }
   }

   //----------------------------------------------------------------------------------------------

   public static void logInfo(String tag, String msg) {
      if (loggingEnabled) { Log.i("Limbo-" + tag, "Java\t\t## " + msg); }
   }

   //----------------------------------------------------------------------------------------------

   public static void logDebug(String msg) {
      if (loggingEnabled) { Log.d("Limbo-SaveGame", "Java\t\t## " + msg); }
   }

   //----------------------------------------------------------------------------------------------

   public static void logWarning(String tag, String msg) {
      if (loggingEnabled) { Log.w("Limbo-" + tag, "Java\t\t## " + msg); }
   }

   //----------------------------------------------------------------------------------------------

   public static void logError(String tag, String msg) {
      if (loggingEnabled) { Log.e("Limbo-" + tag, "Java\t\t## " + msg); }
   }

   //----------------------------------------------------------------------------------------------

   public final void onSignInStateChanged(boolean signedIn, boolean inProgress) {
      // Rejects sign-in reports before onCreate has run or when the subclass reported no support.
      if (!supported)
         throw new AssertionError("OnServicesSignInStateChanged() called but gameServicesSupported == false");

      logInfo("GameServices: OnServicesSignInStateChanged(): signed in - " + signedIn + ", in progress - " + inProgress);

      // Final copies of the parameters for the anonymous Runnable below.
      final boolean updatedSignedInWhole = signedIn;
      final boolean updatedInProgressWhole = inProgress;

      if (signedIn) { logInfo("GameServices: Signed-in as '0'"); }

      // Logging above runs on the caller's thread; every activity update below is posted to the UI
      // thread, so it is ordered with other UI-thread work.
      activity.runOnUiThread(new Runnable() { public void run() {

         // In-progress wins over the signed-in flag: a report of (true, true) only marks cloud
         // save as busy and skips the player check.
         if (updatedInProgressWhole) {
            activity.setCloudSaveGameState(true, false);
         }
         else {
            if (!updatedSignedInWhole) {
               activity.logError("SaveGame", "Game services SIGNED-OUT! current = " + activity.saveGame);

               // Signing out turns services off and clears the busy state; the stored owner and
               // save stay as they are.
               activity.setGameServicesEnabled(false);

               if (activity.gameServices.isUnsupported())
                  activity.logError("SaveGame", "\t " + (activity.gameServices.supported ? null : "Game services not supported!"));

               activity.setCloudSaveGameState(false, false);
            }
            else {
               activity.logInfo("SaveGame", "Game services SIGNED IN. current = " + activity.saveGame);

               boolean playerChanged = false;
               String newPlayerGid = activity.gameServices.playerId();

               // Worked cases: an empty stored owner gives no change for any id; stored a and new
               // a gives no change; stored a and new b is a change; stored a and new empty also
               // counts as a change.
               playerChanged = !activity.saveGameOwner.equals("") && !activity.saveGameOwner.equals(newPlayerGid);
               if (playerChanged) {
                  // Only hash codes of the ids reach the log.
                  activity.logWarning("SaveGame", "Detected player change '" + activity.saveGameOwner.hashCode() + "' -> '" + newPlayerGid.hashCode() + "'");
               }
               else {
                  activity.logVerbose("SaveGame", "\t First player or same player as last time '" + activity.saveGameOwner.hashCode() + "' -> '" + newPlayerGid.hashCode() + "'");
               }
                  
               // An empty id never replaces the stored owner, so the first non-empty id becomes
               // the owner and is written to game preferences under savegameowner.
               if (!newPlayerGid.equals("")) {
                  if (playerChanged) {
                     activity.logInfo("SaveGame", "Changing save game owner: '" + activity.saveGameOwner.hashCode() + "' -> '" + newPlayerGid.hashCode() + "'");
                  }
                  activity.saveGameOwner = newPlayerGid;
                  activity.writeStringPreference(activity.getGamePreferences(), "savegameowner", activity.saveGameOwner);
               }
               // The save is reset and stored before sign-in is reported, so requestCloudSaveGame
               // already sees the fresh save.
               if (playerChanged) {
                  // A fresh SaveGameData carries its defaults: no has-flags set and demo mode on.
                  activity.saveGame = new SaveGameData();
                  activity.logError("SaveGame", "Changed player! Erasing save game. current = " + activity.saveGame);
                  Objects.toString(activity.saveGame);
                  activity.saveLocalSaveGame();
               }

               // Must come before requestCloudSaveGame so that it observes the signed-in state.
               activity.setGameServicesEnabled(true);

               // Cloud data is asked for only on this signed-in path, after the owner and any
               // reset save are in place.
               activity.requestCloudSaveGame();
            }
         }
      }});
   }
}
