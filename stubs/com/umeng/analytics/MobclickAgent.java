// Stand-in for the Umeng analytics SDK (com.umeng.analytics): no analytics service here; the
// signed-in profile it was told of stays readable.
package com.umeng.analytics;

public class MobclickAgent {
    private static String profileId;

    public static void onProfileSignIn(String id) {
        profileId = id;
    }

    /** The id given to the last onProfileSignIn, or null. */
    public static String getProfileId() {
        return profileId;
    }
}
