/*
 * Checks MediaUtils' cast limits and codec detection on clips that ffmpeg generates in a temporary
 * folder. probe encodes a 0.2-second solid-colour MPEG-4 clip of the given size and frame rate,
 * then opens it in an FFmpegMediaMetadataRetriever, which both limit checks read.
 */
package com.pribenia.cast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import wseemann.media.FFmpegMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FFmpegMediaMetadataRetriever probe(String size, int rate) throws Exception {
        File video = new File(tmp.getRoot(), size + "-" + rate + ".mp4");
        StorageUtilsTest.ffmpeg("-f\tlavfi\t-i\tcolor=size=" + size + ":rate=" + rate + "\t-t\t0.2\t-c:v\tmpeg4\t" + video);
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        retriever.setDataSource(video.getPath());
        return retriever;
    }

    @Test
    public void castLimitsAre1080pAnd30Fps() throws Exception {
        FFmpegMediaMetadataRetriever portrait1080p30 = probe("1080x1920", 30);
        assertTrue(MediaUtils.isResolutionSupported(portrait1080p30));
        assertTrue(MediaUtils.isFramerateSupported(portrait1080p30));
        // The portrait 1080x1920 clip at 30 fps must pass both checks, so a frame whose long side
        // is 1920 is within the limit; 2560x1440 at 50 fps exceeds both.
        FFmpegMediaMetadataRetriever qhd50 = probe("2560x1440", 50);
        assertFalse(MediaUtils.isResolutionSupported(qhd50));
        assertFalse(MediaUtils.isFramerateSupported(qhd50));
    }

    @Test
    public void h264PlaysWithoutTranscodingMpeg4DoesNot() throws Exception {
        File h264 = new File(tmp.getRoot(), "a.mp4");
        File mpeg4 = new File(tmp.getRoot(), "b.avi");
        StorageUtilsTest.ffmpeg("-f\tlavfi\t-i\tcolor=size=64x64:rate=10\t-t\t2\t-c:v\tlibx264\t" + h264);
        StorageUtilsTest.ffmpeg("-f\tlavfi\t-i\tcolor=size=64x64:rate=10\t-t\t2\t-c:v\tmpeg4\t" + mpeg4);

        // createVideoItem only builds the item; loadMetadata fills in the support flag and the
        // duration that the asserts read. The 2-second H.264 clip is expected to report 2000 ms.
        CacheVideoItem item = MediaUtils.createVideoItem(h264.getPath());
        MediaUtils.loadMetadata(item);
        assertTrue(item.getSupported());
        assertEquals(2000, item.getDuration());
        item = MediaUtils.createVideoItem(mpeg4.getPath());
        MediaUtils.loadMetadata(item);
        assertFalse(item.getSupported());
    }
}
