package unnamed;

import android.view.View;

/**
 * Knows the video player that is full screen, so that back can leave full screen first. The
 * player view sets itself when it enters full screen and clears itself when it leaves.
 */
public class VideoPlayerManager {

    private static View currentPlayer;

    public static View getCurrentPlayer() {
        return currentPlayer;
    }

    public static void setCurrentPlayer(View player) {
        currentPlayer = player;
    }
}
