/*
 * Streams one file over HTTP as audio/aac. A request without a Range header gets the whole file,
 * and a ranged request gets at most chunkLimit plus one bytes. Every partial response advertises a
 * total size of 1073741824 bytes (1 GiB) instead of the file's own length. A request starting
 * exactly 128 bytes before that size receives the real file's last 128 bytes; other ranges are
 * read from the file at their given offsets.
 */
package com.pribenia.cast.utils.server;

import com.pribenia.cast.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class AudioHttpServer extends HttpServer {

    public File file = null;
    String logTag = "WebServerAudio";
    /**
     * In bytes. A longer range is cut so that end is start plus chunkLimit, giving chunkLimit + 1
     * bytes.
     */
    public long chunkLimit = 102400;

    public AudioHttpServer(File file) {
        super(1236);
        this.file = file;
    }

    @Override
    public HttpServer.Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parameters, Map<String, String> files) {
        Logger.d(logTag, "AUDIO SERVE CALLED");

        String rangeHeader = null;
        // Only a header key spelled exactly "range" in lower case is picked up.
        for (String key : headers.keySet()) {
            rangeHeader = "range".equals(key) ? headers.get(key) : rangeHeader;
        }

        String mimeType = "audio/aac";

        try {
            if (rangeHeader == null) {
                return serveFullFile(mimeType);
            } else {
                return serveRange(mimeType, rangeHeader);
            }
        } catch (IOException ioe) {
            Logger.e(logTag, "Exception serving file: " + file.toString());
            return newTextResponse(Response.Status.NOT_FOUND, mimeType, "File not found");
        }
    }

    private Response serveFullFile(String mimeType) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        return newStreamResponse(Response.Status.OK, mimeType, fis);
    }

    private Response serveRange(String mimeType, String rangeHeader) throws IOException {
        // The first six characters are dropped as the "bytes=" prefix without being checked.
        String rangeValue = rangeHeader.trim().substring("bytes=".length());
        long fileLength = file.length();
        long start, end;
        Logger.d(logTag, "rangeValue: " + rangeValue);
        // In the suffix form, a 1000-byte file with "bytes=-500" gives end 999 and start 999 - 500
        // = 499. If the suffix exceeds the file, start is set 128 bytes before end instead.
        if (rangeValue.startsWith("-")) {
            end = fileLength - 1;
            start = fileLength - 1
                    - Long.parseLong(rangeValue.substring("-".length()));
            if(start<0){
                start = end - 128;
            }
        } else {
            String[] range = rangeValue.split("-");
            start = Long.parseLong(range[0]);
            end = range.length > 1
                    ? Long.parseLong(range[1])
                    : fileLength - 1;
            // 1073741696 is the advertised 1073741824 minus 128. The requested end is ignored, and
            // the read starts at the file's real length minus 128.
            if(start == 1073741696){
                // a request for the last 128 bytes of the advertised size gets the file's real last 128 bytes
                long lastOffset = fileLength - 128;
                FileInputStream fis = new FileInputStream(file);
                fis.skip(lastOffset);
                byte [] buff = new byte[128];
                fis.read(buff,0,128);
                fis.close();

                InputStream is = new ByteArrayInputStream(buff);


                Response response = newStreamResponse(Response.Status.PARTIAL_CONTENT, mimeType, is, 128);
                response.addHeader("Content-Length", 128 + "");
                response.addHeader("Content-Range", "bytes 1073741696-1073741823/1073741824");
                response.addHeader("Content-Type", mimeType);
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
        }


        // With start 0 and no end, end becomes 102400, so 102401 bytes are sent. After that, end
        // is clamped to the last byte of the real file.
        if (end - start > chunkLimit) {
            end = start + chunkLimit;
        }
        if (end > fileLength - 1) {
            end = fileLength - 1;
        }
        // A start past the real file's end, e.g. 2000 on a 1000-byte file, leaves start above end
        // and gets 416 with the header echoed as text.
        if (start <= end) {
            long contentLength = end - start + 1;
            Logger.d(logTag, "Serving:");
            Logger.d(logTag, "   actualFileLength: " + fileLength);
            Logger.d(logTag, "   start: " + start);
            Logger.d(logTag, "   end: " + end);
            Logger.d(logTag, "   contentLength: " + contentLength);

            FileInputStream fis = new FileInputStream(file);
            // The stream is skipped to start and handed over open, with contentLength passed
            // alongside as the byte count.
            fis.skip(start);

            Response response = newStreamResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis, contentLength);
            response.addHeader("Content-Length", contentLength + "");
            // the total size is always advertised as 1 GiB
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + 1073741824);
            response.addHeader("Content-Type", mimeType);
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        } else {
            return newTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "html",
                    rangeHeader);
        }
    }

}
