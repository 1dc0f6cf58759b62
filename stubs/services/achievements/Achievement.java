// Stand-in for the games library's achievement: its id and state (0 unlocked).
package achievements;

public final class Achievement {
    private final String achievementId;
    private final int state;

    public Achievement(String achievementId, int state) {
        this.achievementId = achievementId;
        this.state = state;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getState() {
        return state;
    }
}
