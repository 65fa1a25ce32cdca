// Stand-in for the FFmpeg Android library (com.github.hiteshsondhi88.libffmpeg): runs Debian's ffmpeg binary.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** One ffmpeg process at a time; the handler's callbacks come from the thread that reads its output. */
public class FFmpeg {
    static final String BINARY = "/usr/bin/ffmpeg";

    private static FFmpeg instance;
    private Process process;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Throws when there is no ffmpeg binary; reports a binary that can't be run as a failure. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        File binary = new File(BINARY);
        if (!binary.exists()) {
            throw new FFmpegNotSupportedException("No ffmpeg at " + BINARY);
        }
        if (!binary.canExecute()) {
            handler.onFailure();
        }
    }

    /**
     * Runs ffmpeg with args: onStart before it starts, onProgress for each output line (stdout and
     * stderr) as it comes, then onSuccess or onFailure with the whole output by the exit status,
     * then onFinish.
     */
    public synchronized void execute(String[] args, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (process != null) {
            throw new FFmpegCommandAlreadyRunningException("ffmpeg is already running");
        }
        List<String> command = new ArrayList<>();
        command.add(BINARY);
        for (String arg : args) {
            command.add(arg);
        }
        handler.onStart();
        final Process started;
        try {
            started = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception e) {
            handler.onFailure(e.getMessage());
            handler.onFinish(false);
            return;
        }
        process = started;
        new Thread("ffmpeg") {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                int status = -1;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        handler.onProgress(line);
                    }
                    status = started.waitFor();
                } catch (Exception e) {
                    output.append(e.getMessage());
                }
                synchronized (FFmpeg.this) {
                    if (process == started) {
                        process = null;
                    }
                }
                if (status == 0) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish(status == 0);
            }
        }.start();
    }

    /** Stops the running ffmpeg, if any; its handler then gets onFailure and onFinish. */
    public synchronized boolean killRunningProcesses() {
        if (process == null) {
            return false;
        }
        process.destroy();
        process = null;
        return true;
    }
}
