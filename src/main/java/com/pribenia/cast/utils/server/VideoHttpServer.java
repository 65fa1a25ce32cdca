/*
 * Serves one file as video/mp4 over HTTP. A request with no Range header gets the whole file;
 * otherwise it gets a 206 response of at most chunkLimit plus one bytes, with a Content-Range
 * carrying the file's real length. Requests whose start lies past the file's last byte get 416.
 */
package com.pribenia.cast.utils.server;

import com.pribenia.cast.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class VideoHttpServer extends HttpServer {

    public File file = null;
    String logTag = "WebServer";
    /**
     * In bytes. End is lowered first to start + chunkLimit, then to the file's last byte, in that
     * order.
     */
    public long chunkLimit = 1000000;


    public VideoHttpServer(File file) {
        super(1235);
        this.file = file;
    }

    @Override
    public HttpServer.Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parameters, Map<String, String> files) {

        String rangeHeader = null;
        // Only a header key spelled exactly "range" counts; if there is none, the full file is
        // sent with 200.
        for (String key : headers.keySet()) {
            rangeHeader = "range".equals(key) ? headers.get(key) : rangeHeader;
        }

        String mimeType = "video/mp4";

        try {
            if (rangeHeader == null) {
                return serveFullFile(mimeType);
            } else {
                return serveRange(mimeType, rangeHeader);
            }
        } catch (IOException ioe) {
            // IOExceptions are logged and answered with a 404 text response.
            Logger.e(logTag, "Exception serving file: " + file.toString());
            return newTextResponse(Response.Status.NOT_FOUND, mimeType, "File not found");
        }
    }

    private Response serveFullFile(String mimeType) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        return newStreamResponse(Response.Status.OK, mimeType, fis);
    }

    private Response serveRange(String mimeType, String rangeHeader) throws IOException {
        String rangeValue = rangeHeader.trim().substring("bytes=".length());
        long fileLength = file.length();
        long start, end;
        // Here a suffix of n bytes starts at length - n: on a 1000-byte file, "bytes=-500" gives
        // start 500 and end 999, so 500 bytes are sent.
        if (rangeValue.startsWith("-")) {
            end = fileLength - 1;
            start = fileLength
                    - Long.parseLong(rangeValue.substring("-".length()));
        } else {
            // An open range like "bytes=100-" splits into one element, so end defaults to the last
            // byte before capping.
            String[] range = rangeValue.split("-");
            start = Long.parseLong(range[0]);
            end = range.length > 1 ? Long.parseLong(range[1])
                    : fileLength - 1;
        }
        if (end - start > chunkLimit) {
            end = start + chunkLimit;
        }
        if (end > fileLength - 1) {
            end = fileLength - 1;
        }
        if (start <= end) {
            long contentLength = end - start + 1;
            FileInputStream fis = new FileInputStream(file);
            fis.skip(start);

            Response response = newStreamResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis, contentLength);
            response.addHeader("Content-Length", contentLength + "");
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/"
                    + fileLength);
            response.addHeader("Content-Type", mimeType);
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        } else {
            return newTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "html",
                    rangeHeader);
        }
    }

}
