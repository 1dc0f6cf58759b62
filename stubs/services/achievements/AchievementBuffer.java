// Stand-in for the games library's buffer of loaded achievements.
package achievements;

import java.util.List;

import databuffer.DataBuffer;

public final class AchievementBuffer extends DataBuffer<Achievement> {
    public AchievementBuffer(List<Achievement> achievements) {
        super(achievements);
    }
}
