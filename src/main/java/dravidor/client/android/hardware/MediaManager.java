/*
 * Plays a voice message on a background queue, picking a local file, a cached copy or a fresh
 * download as the audio source. playVoice stops any current playback, tries the message's file
 * URI, falls back to its backup URI, and for an http URI reads the cache proxy's file or downloads
 * it through MessagingController. Each path that cannot play calls the player listener's
 * onStopPlay, if one is set. A single instance is reached through getInstance.
 */
package dravidor.client.android.hardware;

import android.net.Uri;

import callara.client.android.audio.AudioPlayer;
import callara.client.android.exception.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.java.FileUtils;

import java.io.File;

import dravidor.client.android.hardware.library.BaseActivity;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.MessagingController;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.db.dao.MessageModel;
import dravidor.client.android.hardware.library.entity.VoiceMessage;

public class MediaManager extends BaseControllers {
    private File mVideoCacheFile;

    /**
     * Lazy-holder singleton: the JVM creates INSTANCE when SingletonHolder is first touched, and
     * class initialization is thread-safe.
     */
    public static MediaManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private MediaManager() {
    }

    /**
     * Returns at once; the lookup and the start of playback run later on the AsyncQueueExecutor
     * queue, and a download adds one more asynchronous step.
     */
    public void playVoice(final AudioPlayer audioPlayer, final BaseActivity activity, final MessageModel messageModel, final boolean isSpeakerphoneOn, final int seekTo) {
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stops the previous clip first, so a new request replaces whatever was
                    // playing.
                    audioPlayer.stopPlaying();
                    // A null message does nothing more and sends no onStopPlay.
                    if (messageModel != null) {
                        VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
                        Uri newUri = voiceMessage.voiceUri;
                        String scheme = newUri.getScheme();
                        // For a file URI whose file exists, playback starts and the task ends. A
                        // missing file switches to voiceUriBackup. A non-file scheme keeps
                        // voiceUri for the http check below.
                        if("file".equals(scheme)) {
                            File file = new File(newUri.getPath());
                            if(file.exists() ) {
                                audioPlayer.startPlaying(activity, newUri, messageModel.get_id(), isSpeakerphoneOn, seekTo);
                                return;
                            }else {
                                newUri = voiceMessage.voiceUriBackup;
                            }
                        }

                        // Matches the scheme "http" exactly, so a null URI or any other scheme,
                        // "https" included, goes to the onStopPlay branch below.
                        if(newUri != null && "http".equals(newUri.getScheme())) {
                            mVideoCacheFile = null;
                            String url = newUri.toString();
                            try {
                                File voiceCacheFile = BaseApplication.app.getVideoCacheProxy().getCacheFile(url);
                                // Cache hit: plays the local cached file instead of streaming the
                                // URL.
                                if(FileUtils.checkFile(voiceCacheFile)) {
                                    audioPlayer.startPlaying(activity, Uri.fromFile(voiceCacheFile), messageModel.get_id(), isSpeakerphoneOn, seekTo);
                                }else {
                                    if(NetworkUtils.isNetworkAvailable(BaseApplication.app)) {
                                        // Cache miss while online: the download is asynchronous.
                                        // onNext plays the returned file and onError only signals
                                        // stop.
                                        MessagingController.getInstance().downloadVoiceMessage(AccountManager.getInstance().getLoginAccount(), messageModel, new Listener<File>() {
                                            @Override
                                            public void onNext(Controller controller, File result) {
                                                audioPlayer.startPlaying(activity, Uri.fromFile(result), messageModel.get_id(), isSpeakerphoneOn, seekTo);
                                            }

                                            @Override
                                            public void onError(Controller controller, ClientException e) {
                                                if(audioPlayer.getOnAudioPlayerListener() != null) {
                                                    audioPlayer.getOnAudioPlayerListener().onStopPlay();
                                                }
                                            }
                                        });
                                    }else if(audioPlayer.getOnAudioPlayerListener() != null){
                                        audioPlayer.getOnAudioPlayerListener().onStopPlay();
                                    }
                                }

                            } catch (Exception e) {
                                if(mVideoCacheFile != null) {
                                    mVideoCacheFile.delete();
                                }
                            }
                        }else if(audioPlayer.getOnAudioPlayerListener() != null){
                            audioPlayer.getOnAudioPlayerListener().onStopPlay();
                        }
                    }
                }catch (Exception e) {
                    if(audioPlayer.getOnAudioPlayerListener() != null) {
                        audioPlayer.getOnAudioPlayerListener().onStopPlay();
                    }
                }
            }
        });
    }

    private static class SingletonHolder {
        public static final MediaManager INSTANCE = new MediaManager();
    }
}
