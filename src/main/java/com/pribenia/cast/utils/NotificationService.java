/*
 * Bound foreground service that drives an FFmpeg binary. It probes a file's streams, decides
 * whether the video can be cast as it is or must be transcoded to an HLS playlist, and reports
 * progress through a notification and through Messages sent to the bound FfmpegActivity's handler.
 * queueSegment starts a waiting thread and the probe together; the probe callbacks set is264 and
 * has51Audio, then release the thread through lock and busy. Transcoding state is kept in
 * SharedPreferences, so a start that finds state 1 still stored ends the process. The client must
 * set activity before queueing, because every branch of the decision sends a message to
 * activity.handler.
 */
package com.pribenia.cast.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.FfmpegActivity;
import com.pribenia.cast.activity.HelperActivity;
import com.pribenia.cast.ui.Settings;

import dagger.ObjectGraph;

import java.io.File;

import javax.inject.Inject;

public class NotificationService extends Service {
    @Inject
    FFmpeg ffmpeg;
    /**
     * Monitor that guards busy; it is created in onCreate and created again on each
     * onStartCommand.
     */
    public Object lock;
    /**
     * Target of every status Message. This class never sets it; the bound client does.
     */
    public FfmpegActivity activity;
    RemoteViews remoteViews;
    /**
     * Partial wake lock acquired once in handleIntent and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private static String TAG = "NotificationService";
    Notification notification;
    /**
     * Becomes true once playback can start: when the seconds field of a time= line passes 24, or
     * when the transcode finishes. transcodeSegment resets it.
     */
    private boolean ready = false;
    private File file = null;
    /**
     * Set when output runs below 24 fps at readiness. It is cleared once the time-left estimate
     * drops below zero.
     */
    private boolean slowMode = false;
    /**
     * Playlist name derived from the input, for example "movie.mkv" gives "movie_.m3u8".
     */
    public String outputName;
    private boolean is264 = false;
    /**
     * Total length in milliseconds, divided by 1000 for progress. It is read here but only set by
     * the client.
     */
    public long duration;
    public boolean transcoding = false;
    public boolean has51Audio = false;

    /**
     * Starts FFmpeg writing track.aac in the movie folder and returns that path immediately. The
     * command runs asynchronously, so the file may not exist yet when the caller receives the
     * path.
     */
    public String extractAudio(File file) {
        this.file = file;
        File movieFolder = StorageUtils.getMovieFolder(getApplicationContext());
        String movieFolderPath = movieFolder.getAbsolutePath();
        String segmentName = file.getName();
        // Strips only the last extension: "movie.final.mkv" becomes "movie.final", and a name with
        // no dot is unchanged.
        segmentName = segmentName.replaceFirst("[.][^.]+$", "");
        Logger.debug(TAG, "Segment name without extension:" + segmentName);
        String segmentPath = file.getAbsolutePath();
        File audioFile = new File(StorageUtils.getMovieFolder(getApplicationContext()), "track.aac");

        String command = StorageUtils.buildAudioCommand(segmentPath, audioFile);

        checkAudio(command, audioFile);
        return audioFile.getAbsolutePath();
    }

    /**
     * Stores transcode state 1 before anything else, so a process that dies mid-transcode leaves
     * state 1 for the next onCreate or onStartCommand to detect.
     */
    public void transcodeSegment(File file, boolean useHelper) {
        setTranscodeState(1);
        ready = false;
        slowMode = false;
        transcoding = true;
        this.file = file;
        File movieFolder = StorageUtils.getMovieFolder(getApplicationContext());
        String movieFolderPath = movieFolder.getAbsolutePath();
        // This is the list.m3u8 playlist file inside the movie folder, passed to the command
        // builder and to runTranscode for logging.
        File segmentsFolder = new File(StorageUtils.getMovieFolder(getApplicationContext()), "list.m3u8");
        String segmentName = file.getName();
        segmentName = segmentName.replaceFirst("[.][^.]+$", "");
        Logger.debug(TAG, "Segment name without extension:" + segmentName);
        String segmentPath = file.getAbsolutePath();
        outputName = segmentName + "_.m3u8";
        String command = StorageUtils.buildTranscodeCommand(segmentPath, segmentsFolder, movieFolderPath, segmentName, 0);
        runTranscode(command, segmentsFolder);
    }


    /**
     * Loads the FFmpeg binary, and the service stops itself if loading fails or the device is
     * unsupported. It needs ffmpeg injected first.
     */
    private void startFfmpeg() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {

                    stopSelf();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            stopSelf();
        }

    }

    /**
     * Clears the stored state first, so a later start does not treat this as an interrupted
     * transcode. It then removes the notification, kills the process and deletes the temp files.
     * Any exception is printed and ignored.
     */
    public void killFfmpeg() {
        try {
            setTranscodeState(0);
            stopForeground(true);
            Logger.debug(TAG, "Trying to kill ffmpeg process");
            ffmpeg.killRunningProcesses();
            deleteTempFiles(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Unless the keep-files setting is on, deletes regular files in the movie folder whose names
     * end in mp4 or track.aac; playlists and other files stay. A null listing throws and is only
     * logged.
     */
    public static void deleteTempFiles(Context context) {
        if (!Settings.isKeepFiles())
            try {
                File[] list = StorageUtils.getMovieFolder(context).listFiles();
                for (int j = 0; j < list.length; j++) {
                    if (list[j].isFile()) {
                        if (list[j].getName().endsWith("mp4"))
                            list[j].delete();
                        if (list[j].getName().endsWith("track.aac"))
                            list[j].delete();
                    }

                }

            } catch (Exception e) {
                Logger.debug(TAG, "Error on deleting mp4 segment");
            }
    }

    private Intent helperIntent;

    IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Unbinding ends the work: the running FFmpeg process is killed and the service stopped.
     * Returning false means onRebind will not be called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Logger.debug(TAG, "onUnbind called");
        killFfmpeg();
        stopSelf();
        return false;
    }

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        public NotificationService getService() {
            // Return this instance so clients can call public methods
            return NotificationService.this;
        }

    }

    /**
     * Example: 3725 seconds gives "01:02:05". The hour field is always prefixed with "0".
     */
    private String formatTime(long seconds) {
        String ss = seconds % 60 + "";
        if (seconds % 60 < 10)
            ss = "0" + ss;
        String mm = seconds / 60 % 60 + "";
        if (seconds / 60 % 60 < 10)
            mm = "0" + mm;
        // Hours are taken modulo 60 and always get one leading 0, so 36000 seconds gives "010".
        String hh = "0" + seconds / 3600 % 60;
        return hh + ":" + mm + ":" + ss;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");
        // State 1 here means a transcode was started and never cleared by killFfmpeg, onFailure or
        // onFinish. The state is reset and the whole process is ended.
        if (getTranscodeState() == 1) {
            setTranscodeState(0);
            stopSelf();
            System.exit(1);
        }
        // Injection must come before startFfmpeg, which uses the injected field. It runs again on
        // every start command.
        ObjectGraph.create(new DaggerDependencyModule(this)).inject(this);
        startFfmpeg();
        handleIntent(intent);
        lock = new Object();
        busy = false;
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }


    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate Notification Service");
        if (getTranscodeState() == 1) {
            setTranscodeState(0);
            stopSelf();
            System.exit(1);
        }
        // Only acquires the wake lock and checks the background data setting, neither of which
        // needs an intent.
        handleIntent(null);
        ObjectGraph.create(new DaggerDependencyModule(this)).inject(this);
        startFfmpeg();

        lock = new Object();
        busy = false;
    }

    private boolean busy;

    public void queueSegment(final File file) {
        // busy is set before the waiting thread starts and before the probe runs. The probe
        // callback that calls notifyAll clears it, so the thread waits for the probe's results;
        // a probe that can't start clears it at once.
        CastLibManager.getInstance().transcodingProgress = false;
        this.file = file;
        // Tab-separated argument string that probeStreams splits apart.
        final String command = StorageUtils.buildProbeCommand(file);

        busy = true;

        // waits for the stream probe to finish, then decides whether transcoding is needed
        Thread th = new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The loop rechecks busy after every wake-up, so a spurious wake-up or an
                    // interrupt puts the thread back to waiting until onFinish clears the flag.
                    while (busy) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                    boolean forceMkvTranscode = Settings.isForceMkvTranscoding();
                    // Decision order: a .mkv with 5.1 audio is transcoded when forcing is on, even
                    // if it is h264. Otherwise h264 video is not transcoded and gets what 7 or 5
                    // depending on the audio. Anything else gets what 6 and is transcoded.
                    if (has51Audio && forceMkvTranscode && file.getName().toLowerCase().endsWith("mkv")) {
                        Message msg = Message.obtain();
                        msg.setTarget(activity.handler);
                        msg.what = 6;
                        msg.sendToTarget();
                        // Runs on this waiting thread while lock is held.
                        transcodeSegment(file, false);
                    } else {
                        if (is264) {
                            NotificationService.this.file = file;
                            transcoding = false;
                            Message msg2 = Message.obtain();
                            msg2.setTarget(activity.handler);
                            if (has51Audio)
                                msg2.what = 7;
                            else
                                msg2.what = 5;
                            msg2.sendToTarget();
                        } else {

                            Message msg = Message.obtain();
                            msg.setTarget(activity.handler);
                            msg.what = 6;
                            msg.sendToTarget();
                            transcodeSegment(file, false);
                        }

                    }


                }

            }
        };

        th.start();
        // The probe starts after the thread. busy was set beforehand, so the thread waits
        // correctly whether onFinish comes before or after it reaches wait.
        probeStreams(command);
    }


    /**
     * Opens FfmpegActivity in a new task with the current file's path, its duration and a force
     * flag, then starts transcoding that file. file must already be set.
     */
    public void launchActivity() {
        Intent helperIntent = new Intent(this, FfmpegActivity.class);
        helperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        helperIntent.putExtra(getResources().getString(R.string.video_path_extra_string), file.getAbsolutePath());
        helperIntent.putExtra(getResources().getString(R.string.ffmpeg_arg_video_duration), duration);
        helperIntent.putExtra("force", true);
        startActivity(helperIntent);
        transcodeSegment(file, false);
    }

    private void probeStreams(final String command) {

        // Only tabs separate arguments, so a path containing spaces stays a single argument.
        String[] cmd=command.split("\t");
        try {
            ffmpeg.execute(cmd,new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {

                @Override
                public void onProgress(String message) {
                    Logger.debug(TAG, message);
                    // Flags come from the probe's text output, cleared in onStart. A "Video:" line
                    // containing "h264" sets is264, and an "Audio:" line containing "5.1" sets
                    // has51Audio.
                    if (message.contains("Video:")) {
                        if (message.contains("h264")) {
                            Logger.debug(TAG, "is 264");
                            is264 = true;
                        } else
                            Logger.debug(TAG, "not 264");
                    }
                    if (message.contains("Audio:") && message.contains("5.1")) {
                        has51Audio = true;
                    }
                }

                @Override
                public void onStart() {
                    is264 = false;
                    has51Audio = false;
                }

                @Override
                public void onFinish() {
                    // Release happens in onFinish rather than in the empty onSuccess or onFailure
                    // handlers.
                    synchronized (lock) {
                        busy = false;
                        lock.notifyAll();

                    }
                }

                @Override
                public void onFailure(String message) {
                }

                @Override
                public void onSuccess(String message) {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // Nothing probed: the waiting thread is released to decide as for a file that is
            // neither h264 nor 5.1.
            synchronized (lock) {
                is264 = false;
                has51Audio = false;
                busy = false;
                lock.notifyAll();
            }
        }

    }

    /**
     * Runs the audio extraction and only logs its callbacks. Any exception at launch, including a
     * command already running, is printed and dropped, so extractAudio's caller gets no sign of
     * failure.
     */
    private void checkAudio(String command, final File file) {
            String[] cmd=command.split("\t");
            try {
                ffmpeg.execute(cmd,new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        Logger.debug(TAG, "onStart() checkFFmpegAudio");
                    }

                    @Override
                    public void onProgress(String message) {
                        Logger.debug(TAG, "onProgress checkFFmpegAudio :" + message);
                    }

                    @Override
                    public void onFailure(String message) {
                        Logger.debug(TAG, "onFailure checkFFmpegAudio :" + message);
                    }

                    @Override
                    public void onSuccess(String message) {
                        Logger.debug(TAG, "onSuccess checkFFmpegAudio :" + message);
                    }

                    @Override
                    public void onFinish() {

                        Logger.debug(TAG, "onFinish checkFFmpegAudio: " + file.getAbsolutePath());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

    }


    /**
     * Executes the transcode and turns each progress line into shared CastLibManager figures,
     * notification progress and Messages to the activity. Until ready, it sends what 0 with the
     * fps. At readiness it sends what 1 at 24 fps or more, or what 2 below that. In slow mode it
     * sends time-left estimates as what 3, or what 4 once caught up.
     */
    private void runTranscode(String command, final File outputFile) {

        Logger.debug(TAG, "start : " + outputFile.getAbsolutePath());
        String[] cmd=command.split("\t");
        try {
            ffmpeg.execute(cmd,new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                // Counters for throttling the logging of frame lines.
                int skipCount = 5;
                int skips = 0;

                @Override
                public void onStart() {
                    Logger.debug(TAG, "onStart() checkFFmpegCommon");
                    showNotification();
                }

                @Override
                public void onProgress(String message) {
                    // log the first 30 frame lines, then only every fifth one
                    if (message.contains("frame")) {
                        if (skipCount == 0 || skips < 30) {
                            skips++;
                            skipCount = 5;
                            Logger.debug(TAG, "progress checkFFmpegCommon : " + message);
                        }

                        skipCount--;
                    } else if (!message.contains("Past duration"))
                        Logger.debug(TAG, "progress checkFFmpegCommon : " + message);

                    // parse fps and elapsed time from the progress line
                    if (message.contains("time=")) {
                        // The fps sits between "fps=" and " q=". For "frame= 100 fps= 23.5
                        // q=28.0", lastIndexOf("fps")+4 lands after '=', the space is skipped, and
                        // the end stops before the space ahead of q=, giving "23.5".
                        int fpsPos = message.lastIndexOf("fps") + 4;
                        if (message.charAt(fpsPos) == ' ') fpsPos++;
                        int fpsEnd = message.lastIndexOf("q=") - 1;

                        try {
                            String fpsString = message.substring(fpsPos, fpsEnd);
                            float fps = Float.parseFloat(fpsString);
                            // Eight characters after "time=" hold HH:MM:SS.
                            String currentTime = message.substring(message.lastIndexOf("time") + 5, message.lastIndexOf("time") + 5 + 8);
                            CastLibManager.getInstance().fps = fps;
                            CastLibManager.getInstance().transcodingProgress = true;
                            CastLibManager.getInstance().transcodedTime = currentTime;

                            // For example, 30 s done of a 120000 ms file gives 30*100/120 = 25
                            // percent. A duration under 1000 ms makes the divisor 0; the division
                            // throws and is caught, so no progress is shown.
                            long totalTimeInSec = duration / 1000;
                            long currentTimeInSec = TranscodingService.progressSeconds(message);
                            if (currentTimeInSec != 0) {
                                int progress = (int) ((currentTimeInSec * 100) / totalTimeInSec);

                                // Once ready with no cast connection, the notification is removed
                                // instead of being updated.
                                if (!CastLibManager.getInstance().isConnected() && ready) {
                                    stopForeground(true);
                                } else
                                    updateProgress(progress);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // in slow mode, estimate the time left before playback can start
                    if (slowMode && message.contains("time=")) {
                        int fpsPos = message.lastIndexOf("fps") + 4;
                        if (message.charAt(fpsPos) == ' ') fpsPos++;
                        int fpsEnd = message.lastIndexOf("q=") - 1;

                        try {
                            String fpsString = message.substring(fpsPos, fpsEnd);
                            float fps = Float.parseFloat(fpsString);
                            long totalTimeInSec = duration / 1000;
                            long currentTimeInSec = TranscodingService.progressSeconds(message);
                            // Extra time needed at the current rate against 25 fps, minus what is
                            // already produced. For example, 100 s at 20 fps gives 100*5/20 = 25,
                            // and minus 10 s done gives 15, sent as "00:00:15".
                            float timeLeft = totalTimeInSec * (25 - fps) / fps;
                            timeLeft -= currentTimeInSec;
                            // Below zero, enough output exists: slow mode ends and what 4 is sent,
                            // so estimates stop.
                            if (timeLeft < 0) {
                                Message msg = Message.obtain();
                                msg.setTarget(activity.handler);

                                slowMode = false;
                                msg.what = 4;
                                msg.sendToTarget();
                            } else {
                                Message msg = Message.obtain();
                                msg.setTarget(activity.handler);
                                msg.obj = "" + formatTime((long) timeLeft);
                                msg.what = 3;
                                msg.sendToTarget();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!ready) {
                        if (message.contains("time=")) {
                            // Reads the seconds digits: in "time=00:00:27.40",
                            // lastIndexOf("time")+11 points at "27". Only the SS field counts, so
                            // at 00:01:05 the value is 05.
                            String seconds = message.substring(message.lastIndexOf("time") + 11, message.lastIndexOf("time") + 11 + 2);
                            try {
                                int value = Integer.parseInt(seconds);
                                if (value > 24) {
                                    String fpsString = message.substring(message.lastIndexOf("fps") + 4, message.lastIndexOf("q=") - 1);
                                    // No leading space is skipped here, but Float.parseFloat trims
                                    // whitespace, so " 23.5" still parses.
                                    if (Float.parseFloat(fpsString) >= 24) {
                                        ready = true;

                                        Message msg2 = Message.obtain();
                                        msg2.setTarget(activity.handler);
                                        msg2.what = 1;
                                        msg2.sendToTarget();
                                    } else {
                                        ready = true;
                                        slowMode = true;
                                        Message msg2 = Message.obtain();
                                        msg2.setTarget(activity.handler);
                                        msg2.what = 2;
                                        msg2.sendToTarget();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // On the call that enters slow mode, the fps message is skipped.
                            if (!slowMode) {
                                try {
                                    String fpsString = message.substring(message.lastIndexOf("fps") + 4, message.lastIndexOf("q=") - 1);
                                    float fps = Float.parseFloat(fpsString);
                                    Message msg = Message.obtain();
                                    msg.setTarget(activity.handler);
                                    msg.obj = "" + fps;

                                    msg.what = 0;
                                    msg.sendToTarget();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }

                // Clears the stored state and the notification. ready is left as it was, so no
                // readiness message is sent for a failed run.
                @Override
                public void onFailure(String message) {
                    Logger.debug(TAG, "onFailure checkFFmpegCommon :" + message);
                    setTranscodeState(0);
                    stopForeground(true);
                }

                @Override
                public void onSuccess(String message) {
                    Logger.debug(TAG, "onSuccess checkFFmpegCommon :" + message);
                }

                @Override
                public void onFinish() {
                    Logger.debug(TAG, "onFinish checkFFmpegCommon: " + outputFile.getAbsolutePath());
                    setTranscodeState(0);
                    stopForeground(true);
                    // Output that finishes before the readiness check fires, such as a clip under
                    // 25 s, still gets what 1.
                    if (!ready){
                        ready = true;
                        Message msg2 = Message.obtain();
                        msg2.setTarget(activity.handler);
                        msg2.what = 1;
                        msg2.sendToTarget();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reposts the whole notification with startForeground under the same id as showNotification,
     * so the existing one is replaced. It relies on remoteViews having been created in onStart.
     */
    private void updateProgress(int progress) {

        remoteViews.setProgressBar(R.id.progress_bar, 100, progress, false);
        startForeground(123, notification);
    }

    /** Called on each cast status change: shows the progress notification again while a transcode runs. */
    public void refresh() {
        // notification is null until the first transcode's onStart builds it.
        if (getTranscodeState() == 1 && notification != null) {
            startForeground(123, notification);
        }
    }

    /**
     * Builds the ongoing transcode notification. Tapping it opens HelperActivity with
     * NotificationMessage set to open_ffmpeg, and the stop button opens it with DO set to kill.
     * Both PendingIntents use request code 0, and the "nothing" action on the first keeps them
     * distinct.
     */
    private void showNotification() {
        PendingIntent contentIntent = null;
        try {
            helperIntent = new Intent(getApplicationContext(), HelperActivity.class);
            helperIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            helperIntent.setAction("nothing");
            helperIntent.putExtra("DO", "nothing");
            helperIntent.putExtra("NotificationMessage", "open_ffmpeg");

            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, helperIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new NotificationCompat.Builder(this)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentText("transcoding...")
                    .setContentTitle("Video transcoding")
                    .setPriority(Integer.MAX_VALUE).build();

            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            remoteViews = new RemoteViews(getPackageName(), R.layout.notification_transcoding);


            Intent helperIntent2 = new Intent(getApplicationContext(), HelperActivity.class);
            helperIntent2.putExtra("DO", "kill");
            PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, helperIntent2, 0);
            remoteViews.setOnClickPendingIntent(R.id.stop, pending);
            remoteViews.setProgressBar(R.id.progress_bar, 100, 0, false);

            notification.contentView = remoteViews;
            notification.flags = (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);

            startForeground(123, notification);
        } catch (Exception e) {
            Logger.warn(TAG, "CAN'T START SERVICE:" + Log.getStackTraceString(e));
        }


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // Clears the stored state through killFfmpeg, so a normal teardown is not read as an
        // interrupted transcode on the next start.
        killFfmpeg();
        stopSelf();
        try {
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * clear() drops every other key in this preferences file before writing. commit writes
     * synchronously, so the value is stored before a possible System.exit.
     */
    void setTranscodeState(int state) {
        SharedPreferences.Editor editor =
                getApplicationContext().getSharedPreferences("com.pribenia.cast.transcode",
                        MODE_PRIVATE).
                        edit();
        editor.clear();
        editor.putInt("transcode_state", state);
        editor.commit();
    }

    int getTranscodeState() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.pribenia.cast.transcode", MODE_PRIVATE);
        // Returns 0 when nothing has been stored yet.
        return prefs.getInt("transcode_state", 0);
    }

    private void handleIntent(Intent intent) {
        Logger.debug(TAG, "handleIntent");

        // obtain the wake lock once; it is released in onDestroy
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The null check keeps repeated start commands from acquiring extra locks.
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationsService");
            wakeLock.acquire();
        }

        // check the global background data setting
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With background data disabled the service stops itself. The wake lock stays held until
        // onDestroy.
        if (!cm.getBackgroundDataSetting()) {
            stopSelf();
            return;
        }


    }
}
