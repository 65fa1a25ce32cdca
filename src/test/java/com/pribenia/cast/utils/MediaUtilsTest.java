package com.pribenia.cast.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import wseemann.media.FFmpegMediaMetadataRetriever;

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
        FFmpegMediaMetadataRetriever qhd50 = probe("2560x1440", 50);
        assertFalse(MediaUtils.isResolutionSupported(qhd50));
        assertFalse(MediaUtils.isFramerateSupported(qhd50));
    }
}
