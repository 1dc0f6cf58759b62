// Stand-in for the games library's achievement unlock: records the id on the server.
package games.client;

public final class UnlockAchievementRequest implements ApiTask {
    private final String achievementId;

    public UnlockAchievementRequest(String achievementId) {
        this.achievementId = achievementId;
    }

    @Override
    public Object run() {
        CloudStore.unlock(achievementId);
        return null;
    }
}
