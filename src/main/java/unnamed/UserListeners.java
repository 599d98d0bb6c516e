package unnamed;

import java.util.List;

import cn.fenbedex.talkmoment.home.user.CareerModel;

/**
 * The listeners UserManager tells about changes of the signed-in user.
 */
public class UserListeners {

    public interface TokenListener {
        void onTokenChanged(String token);
    }

    public interface AvatarListener {
        void onAvatarChanged(String url);
    }

    public interface NicknameListener {
        void onNicknameChanged(String nickname);
    }

    public interface DescriptionListener {
        void onDescriptionChanged(String description);
    }

    public interface CareerListener {
        void onCareerChanged(CareerModel career);
    }

    public interface SchoolListener {
        void onSchoolChanged(String school);
    }

    public interface TasteListener {
        void onTastesChanged(List<? extends TagModel> tastes);
    }

    /** Says whether its owner (such as an open chat) is active. */
    public interface StatusListener {
        boolean isActive();
    }

    public interface BlockListener {
        void onBlockChanged(boolean blocked);
    }
}
