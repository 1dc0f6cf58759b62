/*
 * Logs a debug message when fetching the achievements screen fails; nothing else.
 */
package app.gameservices;

import tasks.OnFailureListener;

public final class ShowAchievementsFailureListener implements OnFailureListener {
	@Override
	public final void onFailure(Exception exception) {
		BaseGameServices.logDebug("Game services API30 - ShowAchievementsUI - OnFailure");
	}
}
