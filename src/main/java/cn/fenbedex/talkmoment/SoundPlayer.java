/*
 * Plays a short notification sound or vibrates, through one lazily created instance that owns a
 * single MediaPlayer. playSound resets that player on each call and loads a raw resource on the
 * ring stream. The sound starts once asynchronous preparation ends, and completion is reported to
 * the caller. playSoundOrVibrate picks vibration when the ring volume is 0 and the sound
 * otherwise.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

import unnamed.Logger2;

public class SoundPlayer {

    private SoundPlayer() {

    }

    public static final SoundPlayer getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The nested class is loaded on the first getInstance call, so the instance is created then,
     * once.
     */
    private static final class InstanceHolder {
        static SoundPlayer instance = new SoundPlayer();
    }

    final MediaPlayer mediaPlayer = new MediaPlayer();

    public interface CompletionCallback {
        void onComplete();
    }


    /**
     * 震动的方法
     */
    public static void vibrate2(Context context, long millisecond) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // millisecond is the vibration length, passed straight to Vibrator.
        vibrator.vibrate(millisecond);
    }

    /**
     * 播放提示音
     */
    public void playSound(Context context, final CompletionCallback callback) {
        AudioManager am = (AudioManager)context.getSystemService(context.AUDIO_SERVICE);
        // In silent ringer mode it returns before touching the player, so the completion callback
        // is never called.
        if(am.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
            Logger2.log("yyy","已经调成静音");
            return;
        }
        try {
            // The same player is reused, so reset is needed to return it to the idle state in
            // which setDataSource may be called again.
            mediaPlayer.reset();
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.dingdong1);
            mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            afd.close();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 当 Prepared 时, 开始播放
                    mp.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void playSoundOrVibrate(Context context, long millisecond, CompletionCallback callback){
        // 根据铃声音量决定播放声音或者是震动
        AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (volume == 0) {
            // The vibration path never calls the completion callback.
            vibrate2(context, millisecond);
        } else {
            playSound(context,callback);
        }
    }

}
