/*
 * Player progress record: last savepoint, furthest savepoint reached, an achievement bit set and
 * an autoresume choice, each with a flag saying whether it was set, plus a demo marker. serialize
 * writes a fixed 16-byte format 3 record; deserialize reads formats 1, 2 and 3 of that same length
 * and fills this object in place. merge combines two records field by field into a new one, and
 * toString doubles as the comparison key for verifySerialization. All logging goes through this
 * class's own static flag.
 */
package app.gameservices;

import android.util.Log;

public final class SaveGameData
{
   public boolean hasLastSavepoint = false;
   public boolean hasSavepointReached = false;
   public boolean hasAchievements = false;
   public boolean hasAutoresume = false;
   /**
    * Defaults seen by a fresh record and by any field that merge leaves unset: demo on, both
    * savepoints 10, achievements 0.
    */
   public boolean isDemo = true;
   public int lastSavepoint = 10;
   public int savepointReached = 10;
   public int achievements = 0;
   public boolean autoresume = false;
   public static boolean loggingEnabled = true;

   //----------------------------------------------------------------------------------------------

   public SaveGameData() {}

   //----------------------------------------------------------------------------------------------

   public final boolean deserialize(byte[] data) {

      // All three formats share this length; anything else is rejected before any field changes.
      final int desiredSize = 16;

      if (data == null) {
         logError("GameServices: Can't deserialize cloud save game - data is null");
         return false;
      }

      if (data.length != desiredSize) {
         logError("GameServices: Can't deserialize cloud save game - data length " + data.length + ", expected " + desiredSize);
         return false;
      }

      if (data[0] != 3) {
         logVerbose("GameServices: Cloud data is not in the latest format, attempting to deserialize old version of cloud save");
         int format = data[0];
         // Format 1 has one-byte savepoints at indexes 2 and 4, achievements at 6 to 9, autoresume
         // at 10 and 11, and end marker 122 at index 12; bytes 13 to 15 are not read.
         if (format == 1) {
            if (data[12] != 122) {
               logError("GameServices: Can't deserialize cloud save game (format version " + format + ") - data corrupted: end " + data[12] + " != " + 122);
               return false;
            }

            this.hasLastSavepoint = data[1] != 0;
            // A single byte is sign-extended, so format 1 savepoints fall in -128 to 127.
            this.lastSavepoint = data[2];

            this.hasSavepointReached = data[3] != 0;
            this.savepointReached = data[4];

            this.hasAchievements = data[5] != 0;
            // Big-endian with only the top byte signed: bytes 0, 0, 1, 5 give 261.
            this.achievements = (data[6] << 24) | ((data[7] & 255) << 16) | ((data[8] & 255) << 8) | data[9] & 255;

            this.hasAutoresume = data[10] != 0;
            this.autoresume = data[11] != 0;
            // Format 1 records always load as full and format 2 records always load as demo,
            // whatever this object held.
            this.isDemo = false;

            logVerbose("\t OLD FORMAT Save data deserialized to " + toString());

            return true;
         }

         if (format == 2) {
            // Format 2 matches format 3's layout up to index 13, with end marker 122 at index 14
            // in place of a demo byte.
            if (data[14] != 122) {
               logError("GameServices: Can't deserialize cloud save game (format version " + format + ") - data corrupted: end " + data[14] + " != " + 122);
               return false;
            }

            this.hasLastSavepoint = data[1] != 0;
            this.lastSavepoint = (data[2] << 8) | data[3] & 255;

            this.hasSavepointReached = data[4] != 0;
            this.savepointReached = (data[5] << 8) | data[6] & 255;

            this.hasAchievements = data[7] != 0;
            this.achievements = (data[8] << 24) | ((data[9] & 255) << 16) | ((data[10] & 255) << 8) | data[11] & 255;

            this.hasAutoresume = data[12] != 0;
            this.autoresume = data[13] != 0;
            this.isDemo = true;

            logVerbose("\t OLD FORMAT Save data deserialized to " + toString());

            return true;
         }

         // On this and every other rejection the fields are left as they were, since each check
         // comes before the first assignment.
         logError("GameServices: Can't deserialize cloud save game (unknonw format version " + format + ")");

         return false;

      }

      // Index 15, since the length check fixed the size at 16.
      byte endFlag = data[data.length - 1];

      if (endFlag != 'W') {
         logError("GameServices: Can't deserialize cloud save game - data corrupted: end " + data[15] + " != " + 87);
         return false;
      }

      // Last savepoint: flag, then 2 bytes
      this.hasLastSavepoint = data[1] != 0;
      // The high byte keeps its sign: bytes 1, 44 give 300, and bytes 255, 255 give -1.
      this.lastSavepoint = (data[2] << 8) | data[3] & 0xFF;

      // Savepoint reached: flag, then 2 bytes
      this.hasSavepointReached = data[4] != 0;
      this.savepointReached = (data[5] << 8) | data[6] & 0xFF;

      // Achievements: flag, then 4 bytes
      this.hasAchievements = data[7] != 0;
      this.achievements = (data[8] << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | data[11] & 0xFF;

      // Autoresume: flag, then value
      this.hasAutoresume = data[12] != 0;
      this.autoresume = data[13] != 0;

      // isDemo: 1 byte
      this.isDemo = data[14] != 0;

      logVerbose("\t Save data deserialized to " + toString());

      return true;
   }

   //----------------------------------------------------------------------------------------------

   public final boolean verifySerialization(byte [] data) {
      SaveGameData newGameData = new SaveGameData();
      // Decodes into a separate object, so checking never changes this record.
      if (!newGameData.deserialize(data)) {
         logError("\t cannot deserialize!");
         return false;
      }
      // Comparison is by toString, so values hidden behind an unset flag are not compared:
      // lastSavepoint 5 versus 7 with hasLastSavepoint false both print X and match.
      if (!newGameData.toString().equals(this.toString())) {
         logError("\t deserialized, it is not the same - " + newGameData);
         return false;
      }
      return true;
   }

   //----------------------------------------------------------------------------------------------

   public final byte[] serialize() {
      byte[] data = new byte[16];
      // Format version
      data[0] = (byte)3;

      // Last savepoint: flag, then 2 bytes
      data[1] = hasLastSavepoint ? (byte)1 : 0;
      // Truncated to 16 bits, so only -32768 to 32767 survive a round trip: 70000 is written as
      // 4464.
      short s1 = (short)lastSavepoint;
      // Bytes are big-endian, high byte first, which is the order deserialize reads them in.
      data[2] = (byte)(s1 >> 8);
      data[3] = (byte)(s1 & 0xFF);

      // Savepoint reached: flag, then 2 bytes
      data[4] = hasSavepointReached ? (byte)1 : 0;
      short s2 = (short)savepointReached;
      data[5] = (byte)(s2 >> 8);
      data[6] = (byte)(s2 & 0xFF);

      // Achievements: flag, then 4 bytes
      data[7] = hasAchievements ? (byte)1 : 0;
      // All 32 bits are written, so any int round-trips.
      int value = achievements;
      data[8] = (byte)(value >> 24);
      data[9] = (byte)(value >> 16);
      data[10] = (byte)(value >> 8);
      data[11] = (byte)(value & 0xff);

      // Autoresume: flag, then value
      data[12] = hasAutoresume ? (byte)1 : 0;
      data[13] = autoresume ? (byte)1 : 0;

      // IsDemo: next byte
      data[14] = isDemo ? (byte)1 : 0;

      // One byte end flag
      data[15] = 'W'; 

      logVerbose("\t Save game " + this.toString() + " serialized");

      return data;
   }

   //----------------------------------------------------------------------------------------------

   public final void setLastSavepoint(int savepoint) {
      // Each setter also raises the matching has-flag, which makes the value show in toString and
      // take part in merge.
      this.lastSavepoint = savepoint;
      this.hasLastSavepoint = true;
   }

   //----------------------------------------------------------------------------------------------

   public final void setSavepointReached(int savepoint) {
      this.savepointReached = savepoint;
      this.hasSavepointReached = true;
   }

   //----------------------------------------------------------------------------------------------

   public final void setAchievements(int ach) {
      this.achievements = ach;
      this.hasAchievements = true;
   }

   //----------------------------------------------------------------------------------------------

   public final void setAutoresume(boolean enabled) {
      this.autoresume = enabled;
      this.hasAutoresume = true;
   }

   //----------------------------------------------------------------------------------------------

   @Override
   public final String toString() {
      String str = "(";

      // Unset fields print as X: savepoint 12, nothing reached, achievements 5, autoresume true
      // and the full game give (12 X 5 true FULL).
      str += hasLastSavepoint     ? lastSavepoint     : "X"; str += " ";
      str += hasSavepointReached  ? savepointReached  : "X"; str += " ";
      str += hasAchievements      ? achievements      : "X"; str += " ";    
      str += hasAutoresume        ? autoresume        : "X"; str += " ";

      return str + (isDemo ? "DEMO" : "FULL") + ")";
   }

   //----------------------------------------------------------------------------------------------

   public static SaveGameData merge(SaveGameData ownSaveGameData, SaveGameData externalSaveData, boolean isExternalOlder) {
      // Starts from defaults, so a field that neither side has keeps its default value and an
      // unset has-flag.
      SaveGameData d = new SaveGameData();

      // Last savepoint
      d.hasLastSavepoint = ownSaveGameData.hasLastSavepoint || externalSaveData.hasLastSavepoint;
      // Each has-flag in the result is set when either side has it; the log text calls the
      // external side LOCAL and the own side CLOUD.
      String msg = "\t\t lastsavepoint ";
      // The external value wins whenever it has one; only then is the own value used.
      if (externalSaveData.hasLastSavepoint) {
         d.lastSavepoint = externalSaveData.lastSavepoint;
         msg += "from LOCAL (" + d.lastSavepoint + ")";
      }
      else if (ownSaveGameData.hasLastSavepoint) {
         d.lastSavepoint = ownSaveGameData.lastSavepoint;
         msg += "from CLOUD (" + d.lastSavepoint + ")";
      }
      else msg += "NONE";
      logVerbose(msg);
      // Savepoint reached
      d.hasSavepointReached = ownSaveGameData.hasSavepointReached || externalSaveData.hasSavepointReached;
      msg = "\t\t savepointreached ";
      if (ownSaveGameData.hasSavepointReached && externalSaveData.hasSavepointReached) {
         // When both sides have one, the larger savepoint wins: 12 and 20 give 20.
         d.savepointReached = Math.max(ownSaveGameData.savepointReached, externalSaveData.savepointReached);
         msg += "MERGED C+L (" + d.savepointReached + " = max(" + ownSaveGameData.savepointReached + ", " + externalSaveData.savepointReached + "))";
      }
      else if (externalSaveData.hasSavepointReached) {
         d.savepointReached= externalSaveData.savepointReached;
         msg += "from LOCAL (" + d.savepointReached + ")";
      }
      else if (ownSaveGameData.hasSavepointReached) {
         d.savepointReached = ownSaveGameData.savepointReached;
         msg += "from CLOUD (" + d.savepointReached + ")";
      }
      else msg += "NONE";
      logVerbose(msg);
      // Achievements
      d.hasAchievements = ownSaveGameData.hasAchievements || externalSaveData.hasAchievements;
      msg = "\t\t achievements ";
      if (ownSaveGameData.hasAchievements && externalSaveData.hasAchievements) {
         // Bitwise OR keeps every bit either side has: 5 and 3 give 7.
         d.achievements = ownSaveGameData.achievements | externalSaveData.achievements;
         msg += "MERGED C+L (" + d.achievements + " = " + ownSaveGameData.achievements + " || " + externalSaveData.achievements + ")";
      }
      else if (externalSaveData.hasAchievements) {
         d.achievements = externalSaveData.achievements;
         msg += "from LOCAL (" + d.achievements + ")";
      }
      else if (ownSaveGameData.hasAchievements) {
         d.achievements = ownSaveGameData.achievements;
         msg += "from CLOUD (" + d.achievements + ")";
      }
      else msg += "NONE";
      logVerbose(msg);
      // Autoresume
      d.hasAutoresume = ownSaveGameData.hasAutoresume || externalSaveData.hasAutoresume;
      msg = "\t\t autoresume ";
      // isExternalOlder picks which side is preferred for autoresume; the other side is used only
      // when the preferred one has no value.
      if (isExternalOlder) {
         if (ownSaveGameData.hasAutoresume) {
            d.autoresume = ownSaveGameData.autoresume;
            msg += "from CLOUD (" + d.autoresume + ")";
         }
         else if (externalSaveData.hasAutoresume) {
            d.autoresume = externalSaveData.autoresume;
            msg += "from LOCAL (" + d.autoresume + ")";
         }
         else msg += "NONE";
      }
      else {
         if (externalSaveData.hasAutoresume) {
            d.autoresume = externalSaveData.autoresume;
            msg += "from LOCAL (" + d.autoresume + ")";
         }
         else if (ownSaveGameData.hasAutoresume) {
            d.autoresume = ownSaveGameData.autoresume;
            msg += "from CLOUD (" + d.autoresume + ")";
         }
         else msg += "NONE";
      }
      // Below, isDemo is taken from the newer side alone, as the demo field has no has-flag to
      // fall back on.
      logVerbose(msg);
      // Is demo
      d.isDemo = isExternalOlder  ? ownSaveGameData.isDemo : externalSaveData.isDemo;

      return d;
   }

   //----------------------------------------------------------------------------------------------

   public static void logVerbose(String msg) {
      // Separate from the BaseGameServices flag; always logs under the SaveGame tag.
      if (loggingEnabled) { Log.v("Limbo-SaveGame", "Java\t\t## " + msg); }
   }

   //----------------------------------------------------------------------------------------------

   public static void logError(String msg) {
      if (loggingEnabled) { Log.e("Limbo-SaveGame", "Java\t\t## " + msg); }
   }
}
