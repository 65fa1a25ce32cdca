/*
 * Tests StorageUtils.buildTranscodeCommand by running the tab-separated argument string it returns
 * through the ffmpeg helper, which MediaUtilsTest also uses to make its clips. One test checks the
 * HLS playlist that ffmpeg writes; the other checks which preset is chosen from the stored speed
 * settings.
 */
package com.pribenia.cast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Splits on tabs rather than spaces, so a path such as "my clip.avi" stays one argument.
     * ffmpeg must be on the PATH; its output is merged and discarded, and a non-zero exit fails
     * the test.
     */
    static void ffmpeg(String tabbedArgs) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.addAll(Arrays.asList(tabbedArgs.split("\t")));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
    }

    @Test
    public void transcodeCommandWritesSixSecondSegmentsNamedAfterTheVideo() throws Exception {
        File video = new File(tmp.getRoot(), "my clip.avi");
        ffmpeg("-f\tlavfi\t-i\ttestsrc=size=96x64:rate=10\t-t\t13\t-c:v\tmpeg4\t" + video);
        File playlist = new File(tmp.getRoot(), "list.m3u8");

        ffmpeg(StorageUtils.buildTranscodeCommand(video.getPath(), playlist, tmp.getRoot().getPath(), "my clip", 0));

        List<String> lines = Files.readAllLines(playlist.toPath());
        // A 13-second clip cut into 6-second segments gives 6, 6 and 1 seconds, each segment named
        // after the base name plus its index. The sublist starts at the first segment entry and
        // drops the playlist's final line.
        assertEquals(Arrays.asList("#EXTINF:6.000000,", "my clip_0.ts", "#EXTINF:6.000000,", "my clip_1.ts",
                "#EXTINF:1.000000,", "my clip_2.ts"), lines.subList(lines.indexOf("#EXTINF:6.000000,"), lines.size() - 1));
    }

    @Test
    public void anUnreadableVideoIsTranscodedAtTheSdSpeed() throws Exception {
        ChromecastApplication.getInstance().getSharedPreferences("sharedPSettings", 0).edit()
                .putString("text sd transcoding speed", "Very Fast")
                .putString("text 720p transocing speed", "Medium")
                .putString("text 1080p transocing speed", "Slow").commit();
        File broken = new File(tmp.getRoot(), "Broken copy.avi");
        byte[] bytes = new byte[4096];
        // A fixed seed gives the same 4096 bytes on every run, and ffmpeg cannot read them as
        // video. The test expects the SD speed setting, Very Fast, to become -preset veryfast.
        new Random(7).nextBytes(bytes);
        Files.write(broken.toPath(), bytes);

        String command = StorageUtils.buildTranscodeCommand(broken.getPath(), new File(tmp.getRoot(), "list.m3u8"), tmp.getRoot().getPath(), "Broken copy", 0);

        assertTrue(command, command.contains("\t-preset\tveryfast\t"));
    }
}
