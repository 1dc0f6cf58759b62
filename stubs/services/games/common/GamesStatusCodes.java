// Stand-in for the games library's status codes: the request for the achievements screen, and
// the names of the codes this stand-in reports.
package games.common;

import android.content.Intent;

import games.client.ApiTask;

public final class GamesStatusCodes {
    public static final ApiTask showAchievementsRequest = () -> new Intent("games.SHOW_ACHIEVEMENTS");

    public static String getStatusCodeString(int code) {
        switch (code) {
            case 0:
                return "SUCCESS";
            case 4:
                return "SIGN_IN_REQUIRED";
            case 12501:
                return "SIGN_IN_CANCELLED";
            default:
                return "status code " + code;
        }
    }
}
