// Stand-in for FFmpegMediaMetadataRetriever (wseemann.media): reads a file's metadata with Debian's ffprobe.
package wseemann.media;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_VIDEO_WIDTH = "video_width";
    public static final String METADATA_KEY_VIDEO_HEIGHT = "video_height";
    public static final String METADATA_KEY_FRAMERATE = "framerate";
    public static final String METADATA_KEY_VIDEO_CODEC = "video_codec";
    public static final String METADATA_KEY_AUDIO_CODEC = "audio_codec";

    private final Map<String, String> metadata = new HashMap<>();

    /** Probes path with ffprobe; throws IllegalArgumentException when it can't be read. */
    public void setDataSource(String path) {
        metadata.clear();
        Map<String, String> flat = new HashMap<>();
        try {
            // Unlike the library, which reads the file with its bundled native FFmpeg, this runs
            // an external ffprobe process and needs that binary at this path; a failed launch, a
            // failed read or a nonzero exit all surface as IllegalArgumentException.
            Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                    "format=duration:stream=codec_type,codec_name,width,height,avg_frame_rate",
                    "-of", "flat", path).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // e.g. streams.stream.0.codec_name="h264" or format.duration="5.000000"
                int eq = line.indexOf('=');
                flat.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
            }
            if (p.waitFor() != 0) {
                throw new IllegalArgumentException("ffprobe can't read " + path);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        if (flat.containsKey("format.duration")) {
            metadata.put(METADATA_KEY_DURATION, String.valueOf((long) (Double.parseDouble(flat.get("format.duration")) * 1000)));
        }
        for (int i = 0; flat.containsKey("streams.stream." + i + ".codec_type"); i++) {
            String stream = "streams.stream." + i + ".";
            String type = flat.get(stream + "codec_type");
            if (!metadata.containsKey(type + "_codec") && flat.containsKey(stream + "codec_name")) {
                metadata.put(type + "_codec", flat.get(stream + "codec_name"));
            }
            if (type.equals("video") && !metadata.containsKey(METADATA_KEY_VIDEO_WIDTH)) {
                metadata.put(METADATA_KEY_VIDEO_WIDTH, flat.get(stream + "width"));
                metadata.put(METADATA_KEY_VIDEO_HEIGHT, flat.get(stream + "height"));
                String[] rate = flat.get(stream + "avg_frame_rate").split("/");
                double den = rate.length == 2 ? Double.parseDouble(rate[1]) : 0;
                metadata.put(METADATA_KEY_FRAMERATE, den == 0 ? null : String.valueOf(Double.parseDouble(rate[0]) / den));
            }
        }
    }

    /** The value of a METADATA_KEY_* (duration in ms), or null. */
    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    public void release() {
        metadata.clear();
    }
}
