// Stand-in for the framework's media controller: voice recording and playback, saving files, video prepared without transcoding.
package org.telegram.messenger;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class MediaController {
    /** A picture or video picked from the device, and the edited copy's path once edited. */
    public static class PhotoEntry {
        public String path;
        public boolean isVideo;
        public String imagePath;

        /**
         * Every argument except path and isVideo is dropped here, while the real PhotoEntry keeps
         * the bucket and image ids, date, orientation, size, width and height in its own fields;
         * imagePath stays null until something sets it.
         */
        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation, boolean isVideo, int width, int height, long size) {
            this.path = path;
            this.isVideo = isVideo;
        }
    }

    private static volatile MediaController instance;

    private MediaRecorder recorder;
    private File recordingFile;
    private int recordingAccount;
    private long recordingDialogId;
    private MediaPlayer player;
    private MessageObject playingMessage;
    private boolean paused;
    private boolean useEarpiece;
    private final HashSet<MessageObject> cancelledConverts = new HashSet<>();

    public static MediaController getInstance() {
        if (instance == null) {
            synchronized (MediaController.class) {
                if (instance == null) {
                    instance = new MediaController();
                }
            }
        }
        return instance;
    }

    // recording

    public void startRecording(int account, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, Object storyItem,
                               int guid, boolean manual, String quickReplyShortcut, int quickReplyShortcutId, long effectId,
                               Object suggestionParams) {
        stopRecording(0, false, 0, false, 0);
        recordingFile = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), "voice_" + System.currentTimeMillis() + ".m4a");
        recordingAccount = account;
        recordingDialogId = dialogId;
        try {
            // Records AAC into an .m4a file with the platform MediaRecorder, whereas the real
            // controller captures raw audio and encodes voice notes as Opus in an OGG file.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            FileLog.e(e);
            recorder = null;
        }
    }

    /** Ends the recording; with send 1 the voice file goes to the dialog it was started for, else it is dropped. */
    public void stopRecording(int send, boolean notify, int scheduleDate, boolean once, long payStars) {
        if (recorder == null) {
            return;
        }
        boolean recorded;
        try {
            recorder.stop();
            recorded = true;
        } catch (Exception e) {
            recorded = false;
        }
        recorder.release();
        recorder = null;
        if (send == 1 && recorded && recordingFile.length() > 0) {
            SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams.of(null, recordingDialogId);
            params.path = recordingFile.getAbsolutePath();
            params.notify = notify;
            params.scheduleDate = scheduleDate;
            SendMessagesHelper.getInstance(recordingAccount).sendMessage(params);
        } else {
            recordingFile.delete();
        }
    }

    // playback

    public void setVoicePlaybackUseEarpiece(boolean value) {
        useEarpiece = value;
    }

    public boolean isPlayingMessage(MessageObject message) {
        return playingMessage != null && message != null && playingMessage.getId() == message.getId()
                && playingMessage.getDialogId() == message.getDialogId();
    }

    public boolean isMessagePaused() {
        return paused;
    }

    public boolean pauseMessage(MessageObject message) {
        if (!isPlayingMessage(message) || player == null) {
            return false;
        }
        player.pause();
        paused = true;
        return true;
    }

    /** Plays the message's voice file (or resumes it); false when the file is not on this device or can't be played. */
    public boolean playMessage(MessageObject message) {
        if (isPlayingMessage(message) && player != null) {
            player.start();
            paused = false;
            return true;
        }
        File file = FileLoader.getInstance(message.currentAccount).getPathToMessage(message.messageOwner);
        if (file == null || !file.exists()) {
            return false;
        }
        releasePlayer();
        try {
            // Playback goes through the platform MediaPlayer, whereas the real controller decodes
            // Opus voice notes itself and plays them through an audio track.
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(useEarpiece ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(mp -> releasePlayer());
            player.prepare();
            player.start();
        } catch (Exception e) {
            FileLog.e(e);
            releasePlayer();
            return false;
        }
        playingMessage = message;
        paused = false;
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingMessage = null;
        paused = false;
    }

    // video

    /**
     * Prepares the edited video into the message's attach path; observers get fileNewChunkAvailable (message, path,
     * bytes, final size) when it is ready, or filePreparingFailed (message, path).
     */
    public void scheduleVideoConvert(MessageObject message, boolean isEmpty, boolean withTimeout, boolean forceReencode) {
        synchronized (cancelledConverts) {
            cancelledConverts.remove(message);
        }
        String target = message.messageOwner.attachPath;
        Utilities.globalQueue.postRunnable(() -> {
            boolean copied;
            try {
                // The edited video is copied byte for byte, and isEmpty, withTimeout and
                // forceReencode are ignored, whereas the real controller transcodes the video and
                // reports progress in several fileNewChunkAvailable notifications.
                copied = AndroidUtilities.copyFile(new File(message.videoEditedInfo.originalPath), new File(target));
            } catch (Exception e) {
                FileLog.e(e);
                copied = false;
            }
            long size = new File(target).length();
            boolean done = copied && size > 0;
            AndroidUtilities.runOnUIThread(() -> {
                synchronized (cancelledConverts) {
                    if (cancelledConverts.remove(message)) {
                        return;
                    }
                }
                NotificationCenter center = NotificationCenter.getInstance(message.currentAccount);
                if (done) {
                    center.postNotificationName(NotificationCenter.fileNewChunkAvailable, message, target, size, size);
                } else {
                    center.postNotificationName(NotificationCenter.filePreparingFailed, message, target);
                }
            });
        });
    }

    public void cancelVideoConvert(MessageObject message) {
        synchronized (cancelledConverts) {
            cancelledConverts.add(message);
        }
    }

    // saving

    /** Copies the messages' files into the downloads; the callback gets how many were saved. */
    public static void saveFilesFromMessages(Context context, AccountInstance accountInstance, ArrayList<MessageObject> messages,
                                             Utilities.Callback<Integer> onSaved) {
        Utilities.globalQueue.postRunnable(() -> {
            int saved = 0;
            for (MessageObject message : messages) {
                File file = FileLoader.getInstance(accountInstance.getCurrentAccount()).getPathToMessage(message.messageOwner);
                if (file != null && file.exists() && copyToDownloads(context, file.getAbsolutePath(), file.getName()) != null) {
                    saved++;
                }
            }
            if (onSaved != null) {
                onSaved.run(saved);
            }
        });
    }

    public static void saveFile(String path, Context context, int type, String name, String mime, Utilities.Callback<Uri> onSaved) {
        Utilities.globalQueue.postRunnable(() -> {
            Uri result = copyToDownloads(context, path, name);
            if (onSaved != null) {
                onSaved.run(result);
            }
        });
    }

    private static Uri copyToDownloads(Context context, String path, String name) {
        try {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), "Download");
            }
            dir.mkdirs();
            File target = new File(dir, name != null && !name.isEmpty() ? name : new File(path).getName());
            AndroidUtilities.copyFile(new File(path), target);
            return Uri.fromFile(target);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }
}
