/*
 * Tests SubtitleConverter.convertSubtitle, which writes its result into the given folder under the
 * input's base name and returns that file. SRT input becomes WebVTT with a WEBVTT FILE header,
 * dotted timestamps and each cue's text lines joined by a space. VTT input is copied unchanged,
 * and other extensions give null. The third argument is null in every case.
 */
package com.pribenia.cast.utils.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SubtitleConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void srtBecomesWebVttWithJoinedCueLines() throws Exception {
        File srt = tmp.newFile("movie.srt");
        // a UTF-8 byte order mark before the text is dropped
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        String body = "1\n00:00:01,000 --> 00:00:02,500\nHello\nthere\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n\n";
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[bom.length + text.length];
        System.arraycopy(bom, 0, all, 0, bom.length);
        // The three bytes of the mark come first, then the UTF-8 text, so the file starts exactly
        // as a BOM-prefixed file would.
        System.arraycopy(text, 0, all, bom.length, text.length);
        Files.write(srt.toPath(), all);

        File vtt = SubtitleConverter.getInstance().convertSubtitle(srt, tmp.getRoot(), null);

        assertEquals(new File(tmp.getRoot(), "movie.vtt"), vtt);
        assertEquals("WEBVTT FILE\n\n1\n00:00:01.000 --> 00:00:02.500\nHello there\n\n"
                        + "2\n00:00:03.000 --> 00:00:04.000\nBye\n\n",
                new String(Files.readAllBytes(vtt.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theLastCueIsWrittenWhenNoBlankLineFollowsIt() throws Exception {
        File srt = tmp.newFile("end.srt");
        // The input ends right after "line" with no newline, so the converter must still write out
        // the last cue at the end of the file.
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nLast\nline".getBytes(StandardCharsets.UTF_8));

        File vtt = SubtitleConverter.getInstance().convertSubtitle(srt, tmp.getRoot(), null);

        assertEquals("WEBVTT FILE\n\n1\n00:00:01.000 --> 00:00:02.000\nLast line\n\n",
                new String(Files.readAllBytes(vtt.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void vttIsCopiedAndOtherTypesAreRefused() throws Exception {
        // The input sits in a subfolder, so the copied a.vtt lands in the root as a separate file
        // instead of overwriting itself.
        File in = tmp.newFolder("in");
        File vttIn = new File(in, "a.vtt");
        Files.write(vttIn.toPath(), "WEBVTT\n\n".getBytes(StandardCharsets.UTF_8));
        File out = SubtitleConverter.getInstance().convertSubtitle(vttIn, tmp.getRoot(), null);
        assertEquals("WEBVTT\n\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        File ass = new File(in, "a.ass");
        Files.write(ass.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        assertNull(SubtitleConverter.getInstance().convertSubtitle(ass, tmp.getRoot(), null));
    }
}
