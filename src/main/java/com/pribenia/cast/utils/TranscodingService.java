/*
 * Runs one ffmpeg job at a time as a foreground service: either an HLS playlist of segments from a
 * local or HTTP video, or an AAC copy of an audio track. handleIntent reads the job from the
 * intent's bundle into fields, stops any running job, and starts the job; the audio path probes
 * the media duration before it extracts. Each ffmpeg handler parses progress lines to update the
 * notification and post EventBus messages. State is shared through the static state field and the
 * wake lock, which is held from onCreate to onDestroy. The service stops itself when a job
 * finishes or when a KILL_TRANSCODING_SERVICE message arrives.
 */
package com.pribenia.cast.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.HelperActivity;
import com.pribenia.cast.events.EventBusMsg;
import com.pribenia.cast.explorer.common.ExplorerFiles;
import com.pribenia.cast.helpers.DurationCallback;
import com.pribenia.cast.helpers.DurationFormatter;

import timber.log.Timber;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TranscodingService extends Service {

    /**
     * Static, so other classes can read it through isRunning without a reference to the service.
     * It starts as Idle, and isRunning reports true for both Idle and Running.
     */
    public static State state = State.Idle;
    /**
     * Static so that releaseWakeLock and acquireWakeLock can be called without an instance; null
     * means no lock is held.
     */
    static PowerManager.WakeLock wakeLock = null;
    /**
     * A new random id is drawn for each handled intent, and every startForeground call for that
     * job reuses it, so progress updates replace one notification.
     */
    private int notificationId;
    Handler handler = new Handler();
    /**
     * Guards the single readiness message per video job: it is set when UPDATE_UI_BUTTONS or
     * UPDATE_UI_LOW_FPS is first posted, and reset when a playlist starts.
     */
    private boolean finished = false;
    /**
     * Set when the video reached the readiness point below 24 fps; while true, processVideo posts
     * an estimate of the remaining transcoding time.
     */
    private boolean lowFps = false;
    /**
     * The job fields below are only overwritten when the intent carries a bundle, so without one
     * they keep the values from the previous intent.
     */
    CacheVideoItem hlsPlaylist = null;
    String ac3Audio = null;
    String ac3AudioName = null;
    CacheVideoItem httpVideoItem = null;
    /**
     * Built once on the first notification update and then reused, so only the progress bar
     * changes on later calls.
     */
    RemoteViews notificationViews = null;

    public enum State {
        Idle, Running, Stopped;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand");
        handleIntent(intent);
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it, and handleIntent relies on a non-null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startTranscodingService(final Context ctx, final Intent intent) {
        Timber.d("startTranscodingService");
        ctx.startService(intent);
    }

    public static boolean isRunning() {
        Timber.d("isRunning %b", state != State.Stopped);
        return state != State.Stopped;
    }

    /**
     * An HTTP item takes precedence over an HLS item; the result is handed to
     * ExplorerFiles.refreshItem and may be null.
     */
    private CacheVideoItem currentItem() {
        if (httpVideoItem != null) {
            return httpVideoItem;
        }
        if (hlsPlaylist != null) {
            return hlsPlaylist;
        }
        return null;
    }

    /**
     * A running job is stopped first, which kills ffmpeg and deletes the segment folder, so the
     * new job starts with an empty output folder. The job type is then chosen in the order HLS
     * playlist, HTTP playlist, audio track; if none is set, state stays Running and nothing
     * starts.
     */
    protected void handleIntent(final Intent intent) {

        Timber.d("onHandleIntent %s", state.name());
        if (state == State.Running) {
            stopTranscoding();
        }

        state = State.Running;

        notificationId = (new Random()).nextInt();

        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null) {
            hlsPlaylist = bundle.getParcelable("hlsPlaylist");
            ac3Audio = bundle.getString("ac3Audio");
            ac3AudioName = bundle.getString("ac3AudioName");
            httpVideoItem = bundle.getParcelable("httpVideoItem");
        }

        if (hlsPlaylist != null) {
            createHlsPlaylist(hlsPlaylist);
        } else if (httpVideoItem != null) {
            createHttpPlaylist(httpVideoItem);
        } else if (ac3Audio != null) {
            extractAudioTrack(ac3Audio);
        }
    }

    /**
     * Deletes each plain file in the segment folder, then removes the folder itself with an
     * external rm -r and waits for it to finish. All exceptions are logged and swallowed, so
     * callers continue even if cleanup fails.
     */
    public static void deleteMp4Segments() {
        Timber.d("deleteMp4Segments");

        final File cacheDir = CommandBuilder.getSegmentFolder();
        try {
            File[] files = cacheDir.listFiles();
            if (files != null && files.length > 0) {
                Timber.d("files number %d", files.length);

                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        files[i].delete();
                    }
                }
            }
            if (cacheDir.exists()) {
                // This string is only used in the error log; the process is started with a
                // separate argument array, so a path containing spaces or quotes is passed
                // unchanged.
                final String cmd = "rm -r \"" + cacheDir.getAbsolutePath() + "\"";

                try {
                    final Process process = Runtime.getRuntime()
                            .exec(new String[]{"rm", "-r", cacheDir.getAbsolutePath()});
                    if (process != null) {
                        try {
                            process.waitFor();
                        } catch (InterruptedException e) {
                            Timber.e(e, "waiting for delete process failed.");
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e, "error running " + cmd);
                }

            }
            // A folder that was removed lists as null, so the count is only logged when something
            // survived.
            final File[] listFilesAfter = cacheDir.listFiles();
            if (listFilesAfter != null) {
                Timber.d("files number after cleaning %d", listFilesAfter.length);
            }
        } catch (Exception e) {
            Timber.d("Error on deleting mp4 segment");
        }
    }

    FFmpeg getFfmpeg() {

        return FFmpeg.getInstance(getApplicationContext());
    }

    /**
     * The duration is probed first because the progress percentage needs it. If no name was
     * supplied, the last path segment is used, and any extension is replaced by .aac unless the
     * name already contains .aac: for example, "/music/track.ac3" becomes "track.aac". The output
     * goes into the segment folder. The callback fires once for each ffmpeg output line that
     * contains Duration:.
     */
    public void extractAudioTrack(final String audioPath) {
        Timber.d("extractAudioTrack %s", audioPath);

        extractMediaDuration(audioPath, new DurationCallback<Long>() {
            @Override
            public void onResult(Long duration) {
                if (ac3AudioName == null) {
                    int index = audioPath.lastIndexOf("/");
                    ac3AudioName = ((index < 0) ? audioPath : audioPath.substring(index + 1));
                }

                if (!ac3AudioName.contains(".aac")) {
                    int index = ac3AudioName.lastIndexOf('.');
                    String name = (index < 0) ? ac3AudioName : ac3AudioName.substring(0, index);
                    ac3AudioName = name + ".aac";
                }
                File output = new File(CommandBuilder.getSegmentFolder(), ac3AudioName);

                extractAudioToFile(audioPath, output, duration);
            }
        });
    }

    public void extractAudioToFile(final String audioPath, File output, long durationMs) {
        final String command = CommandBuilder.buildAudioCommand(audioPath, output);
        processAudio(command, output, durationMs);
    }

    private void processAudio(String command, final File output, final long durationMs) {
        Timber.d("processAudio processAudio %s %d", output.getPath(), durationMs);

        // CommandBuilder joins arguments with tabs, and splitting on tabs rebuilds the argument
        // array for ffmpeg.
        final String[] cmds = command.split("\t");
        try {
            FFmpeg.getInstance(ChromecastApplication.getAppContext()).execute(cmds, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Timber.d("onStart() processAudio");

                    updateNotification(0);
                }

                @Override
                public void onProgress(String s) {
                    Timber.d("onProgress processAudio :" + s);

                    // Reads the 11 characters after the last "time=" as hh:mm:ss.SS. For example,
                    // "time=00:01:30.00" gives 90000 ms, which with a 180000 ms duration gives
                    // 50%. A zero time, from a start line or a failed parse, is skipped. A
                    // durationMs of 0 throws ArithmeticException inside the try, which is logged.
                    if (s.contains("time=")) {
                        try {
                            int timeStart = s.lastIndexOf("time=");
                            Timber.d("ac3 timeStart = " + timeStart);
                            String time = s.substring(timeStart + 5,
                                    timeStart + 5 + 11); //hh:mm:ss.SS
                            Timber.d("ac3 time = " + time);

                            Long timeMs = parseTime(time).getTime();

                            if (timeMs != 0) {
                                final int progress = (int) (timeMs * 100 / durationMs);
                                updateProgress(progress);
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                }

                @Override
                public void onFailure(String s) {
                    Timber.d("onFailure processAudio : " + s);
                }

                @Override
                public void onSuccess(String s) {
                    Timber.d("onSuccess processAudio : " + s);
                }

                @Override
                public void onFinish(boolean success) {
                    Timber.d("onFinish processAudio: " + output.getAbsolutePath());
                    // The audio job ends the foreground state and the service whether or not it
                    // succeeded. The output path is only published on success.
                    state = State.Stopped;
                    stopForeground(true);
                    stopSelf();

                    if (success) {
                        EventBus.getDefault().post(
                                new EventBusMsg(EventBusMsg.What.AC3_IS_READY, output.getPath()));
                    }
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * ffmpeg is killed before the folder is deleted, so no process is still writing segments when
     * they are removed. This does not call stopSelf: onMessageEvent adds that, while handleIntent
     * goes on to start the next job.
     */
    void stopTranscoding() {
        Timber.d("stopFFmpeg");

        killFfmpeg();
        deleteMp4Segments();
        stopForeground(true);

        state = State.Stopped;
    }

    public void extractMediaDuration(final String audioPath, final DurationCallback<Long> callback) {
        Timber.d("extractMediaDuration %s", audioPath);

        final String command = CommandBuilder.buildDurationCommand(audioPath);
        checkMediaDuration(command, callback);
    }

    /**
     * A null path returns before any command starts, leaving state Running without a notification.
     * Videos longer than 6000 ms use the normal HLS command. Shorter ones pass an extra value
     * computed as (int) ms / 2 / 1000, where the cast applies before the divisions: 5000 ms gives
     * 2. The playlist is always list.m3u8 in the segment folder, and segments are named after the
     * file without its extension.
     */
    public void createHlsPlaylist(CacheVideoItem hlsItem) {
        Timber.d("createHlsPlaylist");

        String filePath = hlsItem.getPath();
        if (filePath == null) return;

        final File videoFile = new File(filePath);
        finished = false;
        lowFps = false;
        String segmentFolder = CommandBuilder.getSegmentFolder().getPath();
        String videoFileName = videoFile.getAbsolutePath();
        final File m3u8 = new File(CommandBuilder.getSegmentFolder(), "list.m3u8");
        String outputName = (ExplorerFiles.removeExtension(videoFile.getName()));
        Timber.d("Segment name without extension: %s", outputName);
        long totalDurationMs = hlsItem.getDuration();
        String cmd = totalDurationMs > 6000L ?
                CommandBuilder.buildHlsCommand(videoFileName, m3u8, segmentFolder, outputName, 0) :
                CommandBuilder.buildShortVideoHlsCommand(videoFileName, m3u8, segmentFolder, outputName, 0,
                        (int) totalDurationMs / 2 / 1000);

        processVideo(cmd, m3u8, totalDurationMs);
    }

    /**
     * The raw path is the ffmpeg input, while the URI-decoded form is only used to derive the
     * segment name. The duration threshold and the short-video value match createHlsPlaylist.
     */
    public void createHttpPlaylist(CacheVideoItem httpItem) {
        String filePath = httpItem.getPath();
        String url = Uri.decode(httpItem.getPath());

        long totalDurationMs = httpItem.getDuration();

        finished = false;
        lowFps = false;
        String segmentFolder = CommandBuilder.getSegmentFolder().getAbsolutePath();
        String outputName = (ExplorerFiles.removeExtension(url));
        final File m3u8 = new File(CommandBuilder.getSegmentFolder(), "list.m3u8");

        String cmd = totalDurationMs > 6000L ? CommandBuilder.buildHlsCommand(filePath, m3u8,
                segmentFolder, outputName, 0) : CommandBuilder.buildShortVideoHlsCommand(filePath, m3u8, segmentFolder,
                outputName, 0, (int) totalDurationMs / 2 / 1000);

        processVideo(cmd, m3u8, totalDurationMs);
    }

    /**
     * Synchronized so that a kill request and handleIntent's stop do not interleave their calls on
     * the shared FFmpeg instance.
     */
    public synchronized void killFfmpeg() {
        Timber.d("killFfmpeg");

        if (getFfmpeg() != null) {
            getFfmpeg().killRunningProcesses();
        }
    }

    /**
     * Only the Duration line is used; ffmpeg's probe usually ends in failure because no output is
     * given, but onFailure also posts a sticky UPDATE_UI_ERROR. The callback is not invoked when
     * no Duration line appears, so the audio extraction never starts.
     */
    private void checkMediaDuration(final String command, final DurationCallback<Long> callback) {
        final String[] cmds = command.split("\t");
        try {
            getFfmpeg().execute(cmds, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Timber.d("onStart() checkMediaDuration");
                }

                @Override
                public void onProgress(String s) {
                    Timber.d("onProgress checkMediaDuration : " + s);
                    if (s.contains("Duration:")) {
                        // In a line such as "  Duration: 00:01:30.00, start: ..." characters 12 to
                        // 22 hold hh:mm:ss.SS. StringUtils.substring clamps indices that are out
                        // of range instead of throwing.
                        String durationStr = org.apache.commons.lang3.StringUtils.substring(s, 12, 23);
                        Timber.d("durationStr = " + durationStr);
                        Date duration = parseTime(durationStr);

                        Timber.d("output : " + duration.getTime());
                        callback.onResult(duration.getTime());
                    }
                }

                @Override
                public void onFailure(String s) {
                    Timber.d("onFailure checkMediaDuration : " + s);

                    postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_UI_ERROR, s), true);
                }

                @Override
                public void onSuccess(String s) {
                    Timber.d("onSuccess checkMediaDuration : " + s);
                }

                @Override
                public void onFinish(boolean onFinished) {
                    Timber.d("onFinish checkMediaDuration");
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static Date parseTime(final String timeStr) {
        // The UTC zone makes getTime() equal the elapsed milliseconds since 00:00:00. If parsing
        // fails, 0 is returned instead.
        final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss.SS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(0);
        try {
            date = sdf.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * The position of an ffmpeg progress line's time=hh:mm:ss, in seconds. Offset 11 from "time"
     * lands on the seconds, offset 8 on the minutes and offset 5 on the hours, so
     * time=01:02:30.50 gives 30 + 2 * 60 + 1 * 3600 = 3750 s.
     */
    static long progressSeconds(String line) {
        int time = line.lastIndexOf("time");
        return Integer.parseInt(line.substring(time + 11, time + 13))
                + Integer.parseInt(line.substring(time + 8, time + 10)) * 60
                + Integer.parseInt(line.substring(time + 5, time + 7)) * 3600;
    }

    /**
     * Parses ffmpeg progress lines of the form "frame= 100 fps= 25 q=28.0 ... time=00:00:04.00" to
     * drive the notification, the fps and time messages, the low-fps estimate and the one-time
     * readiness message. onFinish stops the service whether or not the job succeeded.
     */
    private void processVideo(String command, final File output, final long durationMs) {
        Timber.d("processVideo processVideo %s %d", output.getPath(), durationMs);

        final String[] cmds = command.split("\t");
        try {
            getFfmpeg().execute(cmds, new ExecuteBinaryResponseHandler() {
                // With these counters, the first 30 frame lines are logged, and after that only
                // every fifth. The countdown drops by one per frame line and resets to 5 whenever
                // a line is logged.
                int logCountdown = 5;
                int loggedCount = 0;

                @Override
                public void onStart() {
                    Timber.d("Transcoding: onStart() processVideo");

                    updateNotification(0);
                }

                @Override
                public void onProgress(String s) {
                    if (s.contains("frame")) {
                        if (logCountdown == 0 || loggedCount < 30) {
                            loggedCount++;
                            logCountdown = 5;
                            Timber.d("progress processVideo : " + s);
                        }
                        logCountdown--;
                    } else if (!s.contains("Past duration")) {
                        Timber.d("progress processVideo : " + s);
                    }

                    // progress line: "... fps= .. q=.. ... time=hh:mm:ss.xx ..."
                    if (s.contains("time=")) {
                        // Skipping "fps=" plus one optional space, and ending one character before
                        // "q=", yields "25" from "fps= 25 q=". The time string keeps only
                        // hh:mm:ss.
                        int start = s.lastIndexOf("fps") + 4;
                        if (s.charAt(start) == ' ') {
                            start++;
                        }
                        int end = s.lastIndexOf("q=");
                        try {
                            float fps = Float.parseFloat(s.substring(start, end - 1));
                            int timeStart = s.lastIndexOf("time") + 5;
                            String time = s.substring(timeStart, timeStart + 8);
                            postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_FPS, fps), false);
                            postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_TRANSCODING_TIME, "" + time), false);

                            // Progress is computed in whole seconds: a 120000 ms job at
                            // time=00:01:00 gives 60 * 100 / 120 = 50%. A zero total yields 0%, so
                            // there is no division by zero here.
                            long totalDurationSeconds = durationMs / 1000;
                            long progressSeconds = progressSeconds(s);
                            if (progressSeconds != 0) {
                                final int progress = totalDurationSeconds == 0 ? 0 : (int) (progressSeconds * 100 / totalDurationSeconds);
                                updateProgress(progress);
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }

                    // estimate the remaining time while transcoding slower than 25 fps
                    if (lowFps && s.contains("time=")) {
                        int start = s.lastIndexOf("fps") + 4;
                        if (s.charAt(start) == ' ') {
                            start++;
                        }
                        int end = s.lastIndexOf("q=") - 1;
                        try {
                            String fpsStr = s.substring(start, end);

                            float fps = Float.parseFloat(fpsStr);
                            long totalDurationSeconds = durationMs / 1000;
                            long currentPlaySeconds = progressSeconds(s);
                            // This is the formula (25 - fps) * total / fps minus the seconds
                            // already done. At 20 fps with 100 s total and 10 s done, it gives 5 *
                            // 100 / 20 - 10 = 15 s. Once the value turns negative, the estimate
                            // stops, the item is refreshed and a sticky UPDATE_TIME_PASSED is
                            // posted.
                            float estimatedTranscodingTimeLeft = (25 - fps) * totalDurationSeconds / fps
                                    - currentPlaySeconds;

                            if (estimatedTranscodingTimeLeft < 0) {
                                lowFps = false;
                                ExplorerFiles.refreshItem(currentItem());
                                postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_TIME_PASSED), true);
                            } else {
                                postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_TRANSCODING_TIME_LEFT,
                                        "" + DurationFormatter.formatSeconds((long) estimatedTranscodingTimeLeft)), false);
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }

                    if (!finished && s.contains("time=")) {
                        // Only the two seconds digits of time= are read, so 00:01:10 yields 10.
                        // The readiness test passes when they exceed 24, or when they equal the
                        // total length in seconds, which covers short videos.
                        String secondsStr = s.substring(s.lastIndexOf("time") + 11,
                                s.lastIndexOf("time") + 11 + 2);
                        try {
                            int seconds = Integer.parseInt(secondsStr);
                            if (seconds > 24 || (durationMs > 0 && seconds == (durationMs / 1000))) {

                                // Float.parseFloat trims surrounding whitespace, so the optional
                                // space after "fps=" need not be skipped here. Both branches set
                                // finished, so only one of UPDATE_UI_BUTTONS or UPDATE_UI_LOW_FPS
                                // is ever posted per job.
                                String fpsStr = s.substring(s.lastIndexOf("fps") + 4, s.lastIndexOf("q=") - 1);
                                float fps = Float.parseFloat(fpsStr);
                                ExplorerFiles.refreshItem(currentItem());
                                if (fps >= 24) {
                                    finished = true;
                                    postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_UI_BUTTONS), true);
                                } else {
                                    //prevent double notify
                                    finished = true;
                                    lowFps = true;
                                    postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_UI_LOW_FPS), true);
                                }
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                        // Until the readiness point, and afterwards if the speed was at least 24
                        // fps, the current fps is posted again with each progress line.
                        if (!lowFps) {
                            try {
                                String fpsStr = s.substring(s.lastIndexOf("fps") + 4, s.lastIndexOf("q=") - 1);
                                float fps = Float.parseFloat(fpsStr);
                                postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_FPS, fps), false);
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String s) {
                    Timber.w("Transcoding: onFailure processVideo : " + s);

                    postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_UI_ERROR, s), true);
                }

                @Override
                public void onSuccess(String s) {
                    Timber.d("Transcoding: onSuccess processVideo : " + s);
                }

                @Override
                public void onFinish(boolean success) {
                    Timber.d("Transcoding: onFinish processVideo: " + output.getAbsolutePath());
                    // A job that ends successfully before any line passes the readiness test still
                    // posts UPDATE_UI_BUTTONS once, so the UI is not left waiting.
                    if (success && !finished) {
                        finished = true;
                        postMessage(new EventBusMsg(EventBusMsg.What.UPDATE_UI_BUTTONS), true);
                    }
                    state = State.Stopped;
                    stopForeground(true);
                    stopSelf();
                }
            });
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Sticky messages are kept by EventBus for subscribers that register later, which suits
     * one-time state changes such as errors and readiness; frequent fps and time updates are
     * posted normally.
     */
    private void postMessage(final EventBusMsg msg, boolean sticky) {
        Timber.d("Sending msg: " + msg.what.name());
        if (sticky) {
            EventBus.getDefault().postSticky(msg);
        } else {
            EventBus.getDefault().post(msg);
        }
    }

    private void updateProgress(int progress) {
        updateNotification(progress);
    }

    /**
     * Synchronized because the audio and video handlers can both call it. Each call rebuilds the
     * notification and passes it to startForeground: the first call makes the service foreground,
     * and later calls with the same id replace the shown notification. The stop button opens
     * HelperActivity with a NOTIFY_ACTION extra. Failures are only logged.
     */
    private synchronized void updateNotification(int progress) {
        if (notificationViews == null) {
            notificationViews = new RemoteViews(getPackageName(), R.layout.notification_transcoding);

            Intent notificationIntent = new Intent(getApplicationContext(), HelperActivity.class);
            notificationIntent.putExtra("NOTIFY_ACTION", "KIL_SERVICE");
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
            notificationViews.setOnClickPendingIntent(R.id.stop, intent);
        }

        notificationViews.setProgressBar(R.id.progress_bar, 100, progress, false);
        try {
            Notification not = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentText("transcoding...")
                    .setContentTitle("Video transcoding")
                    .setPriority(Integer.MAX_VALUE)
                    .setCustomContentView(notificationViews)
                    .setCustomBigContentView(notificationViews).build();

            not.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            not.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            startForeground(notificationId, not);
        } catch (Exception e) {
            Timber.w("CAN'T START SERVICE:" + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration here is paired with unregister in onDestroy. Besides kill messages, the
        // service also receives the EventBusMsg posts it makes itself, which onMessageEvent
        // ignores.
        EventBus.getDefault().register(this);
        // The partial wake lock keeps the CPU running while transcoding with the screen off. It is
        // held from onCreate until onDestroy, which follows a kill message or the end of a job.
        acquireWakeLock();
        Timber.d("onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        releaseWakeLock();
        Timber.d("onDestroy");
    }

    /**
     * The null check and the reset to null allow repeated calls, for example from onDestroy after
     * the lock was already released.
     */
    public static void releaseWakeLock() {
        Timber.d("releaseWakeLock");

        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (final Exception e) {
            Timber.e(e);
        }
    }

    /**
     * The lock comes from the application context, and its tag is the simple class name. If
     * creating or acquiring it throws, the exception is only logged and transcoding continues
     * without it.
     */
    public static void acquireWakeLock() {
        Timber.d("acquireWakeLock");

        try {
            wakeLock = ((PowerManager) ChromecastApplication.getAppContext().getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TranscodingService.class.getSimpleName());
            wakeLock.acquire();
        } catch (final Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Delivered on the main thread. A kill message stops ffmpeg, removes the segments, drops the
     * foreground state and calls stopSelf, which leads to onDestroy releasing the wake lock. All
     * other message kinds fall through unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EventBusMsg e) {
        switch (e.what) {
            case KILL_TRANSCODING_SERVICE:
                Timber.d("onMessageEvent KILL_TRANSCODING_SERVICE");

                stopTranscoding();
                stopSelf();
                break;
            default:
                break;
        }
    }
}
