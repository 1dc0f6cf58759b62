// Stand-in for the games library's achievements load: the ids unlocked on the server, each
// unlocked (state 0), in an AchievementBuffer wrapped in a LoadResult.
package games.client;

import java.util.ArrayList;
import java.util.List;

import achievements.Achievement;
import achievements.AchievementBuffer;
import games.LoadResult;

public final class LoadAchievementsRequest implements ApiTask {
    private static final int UNLOCKED = 0;

    @Override
    public Object run() {
        List<Achievement> achievements = new ArrayList<>();
        for (String id : CloudStore.unlockedIds())
            achievements.add(new Achievement(id, UNLOCKED));
        return new LoadResult<>(new AchievementBuffer(achievements));
    }
}
