/*
 * Turns a list of achievements loaded from game services into a bitfield and reconciles it with
 * the save game's own achievement bitfield. onSuccess walks the buffer and maps each achievement
 * id to its 1-based number by its position in PlayGameServices.ACHIEVEMENT_IDS. It sets bit
 * number-1 for each entry whose state is 0. When gameServicesEnabled is set, bits held only in the
 * save are unlocked on the server through UnlockAchievement, and the union is written back to the
 * save. activity.fetchingAchievements is cleared once the pass finishes.
 */
package app.gameservices;

import com.solsalin.limbo.LimboActivity;

import achievements.Achievement;
import achievements.AchievementBuffer;
import databuffer.DataBufferIterator;
import games.LoadResult;
import tasks.OnSuccessListener;

public final class AchievementsLoadedHandler implements OnSuccessListener {
    public final GooglePlayGameServices saveGame;

    public AchievementsLoadedHandler(final GooglePlayGameServices saveGame) {
        super();
        this.saveGame = saveGame;
    }

    @Override
    public final void onSuccess(final Object o) {
        final AchievementBuffer playerAchievements = (AchievementBuffer) ((LoadResult) o).value;
        // Bit n-1 stands for achievement number n; for example, with numbers 1 and 3 unlocked the
        // value is 0b101 = 5.
        int unlocked = 0;
        final DataBufferIterator achievementIterator = new DataBufferIterator<>(playerAchievements);
        while (achievementIterator.hasNext()) {
            final Achievement achievement = (Achievement) achievementIterator.next();
            final String achievementId = achievement.getAchievementId();
            // Achievement numbers are 1-based; -1 means the id is not known
            int i = 0;
            int index;
            while (true) {
                index = -1;
                // Only the first 13 ids are searched, matching bits 0 to 12 in the unlock loop
                // below.
                if (i >= 13) {
                    break;
                }
                if (PlayGameServices.ACHIEVEMENT_IDS[i].equals(achievementId)) {
                    index = i + 1;
                    break;
                }
                ++i;
            }
            // An unknown id sets no bit and is only logged.
            if (index <= 0) {
                BaseGameServices.logError("Achievements", "Game services: unknown achievement loaded from the server " + achievement.getAchievementId());
            }
            else if (achievement.getState() == 0) {
                // State 0 counts as unlocked; any other state is treated as locked.
                unlocked |= 1 << index - 1;
                BaseGameServices.logInfo("Achievements", "Game services: achievement loaded - " + index + " is unlocked");
            }
            else {
                BaseGameServices.logInfo("Achievements", "Game services: achievement loaded - " + index + " is locked");
            }
        }
        // The buffer is released before any merging, so nothing taken from it is used after this
        // point.
        playerAchievements.release();
        BaseGameServices.logInfo("Achievements", "Game services: achievements loaded: " + unlocked);
        final LimboActivity activity = this.saveGame.activity;
        // Without game services enabled, the server bits are only logged and nothing is merged.
        if (LimboActivity.gameServicesEnabled) {
            final SaveGameData saveData = activity.saveGame;
            if (saveData.hasAchievements) {
                final int saveAchievements = saveData.achievements;
                // For example, save 0b0110 and server 0b0011 give merged 0b0111.
                final int merged = saveAchievements | unlocked;
                activity.logDebug("Achievements", "Synchronizing achievements between game services and save game. achGameServices = " + unlocked + ", achSaveGame = " + saveAchievements + " (merged = " + merged + ")");
                // merged equals unlocked only when the save has no bit that the server lacks.
                if (merged == unlocked) {
                    activity.logDebug("Achievements", "\tNO new achievements UNLOCKED on the game services. achGameServices = " + unlocked);
                }
                else {
                    activity.logInfo("Achievements", "\tSome NEW achievements will be UNLOCKED on the game services.");
                    for (int bit = 0; bit <= 12; ++bit) {
                        final int mask = 1 << bit;
                        // Only bits that are set in the save but not on the server are sent; in
                        // the example above that is just bit 2, giving UnlockAchievement(3).
                        if (((mask & saveAchievements) != 0x0) && ((mask & unlocked) == 0x0)) {
                            activity.UnlockAchievement(bit + 1);
                        }
                    }
                }
                if (merged == saveAchievements) {
                    activity.logDebug("Achievements", "\tNO new achievements ADDED to save game. achSaveGame = " + saveAchievements);
                }
                else {
                    // ~saveAchievements & merged is the set of bits that are new to the save; in
                    // the example it is 0b0001.
                    activity.logInfo("Achievements", "\tSome NEW achievements will be ADDED to the save game: ach diff " + (~saveAchievements & merged));
                    activity.SaveGame_SetAchievementBitfield(merged);
                }
            }
            else {
                activity.logDebug("Achievements", "Loaded achievements. sAch = " + unlocked + ", NO local achievements");
                // With no local bitfield, the server bits are stored as they are.
                activity.SaveGame_SetAchievementBitfield(unlocked);
            }
        }
        // This is reached whether or not game services are enabled.
        activity.fetchingAchievements = false;
    }
}
