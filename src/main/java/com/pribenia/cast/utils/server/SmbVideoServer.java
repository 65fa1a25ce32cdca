/*
 * Streams one video file from an SMB share over HTTP on port 1238, reading it through jcifs. serve
 * looks for a lowercase "range" header and returns either the whole file with status 200 or one
 * byte range with status 206, limited by maxChunkSize. The range math relies on fileSize, which
 * the caller passes in, since the shown code never asks the file for its length.
 */
package com.pribenia.cast.utils.server;

import com.pribenia.cast.utils.Logger;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SmbVideoServer extends HttpServer {
    public String url=null;
    /**
     * Total length used for suffix ranges, open-ended ranges and Content-Range; the default
     * 1024*1024*1024 is 1073741824 bytes and is replaced by the constructor argument.
     */
    public long fileSize=1024*1024*1024;

    String logTag = "WebServer";
    /**
     * Caps each partial response: a range is cut to end at start + maxChunkSize, so with 1048576
     * at most 1048577 bytes are sent.
     */
    public long maxChunkSize= 1024*1024;

    public SmbVideoServer(String videoUrl, long fileSize) {
        super(1238);
        url= videoUrl;
        this.fileSize= fileSize;
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        Response resp = null;
        String range= null;

        // Only the exact key "range" matches, so the lookup depends on the header map holding
        // names in lowercase.
        for (String key : headers.keySet()) {
            range= "range".equals(key) ? headers.get(key) : range;
        }

        try {
            if (range == null)
                resp = serveFull("video/mp4");
            else
                resp = serveRange("video/mp4", range);

        } catch (IOException ioe) {
            Logger.error(logTag, "Exception serving file: " + url);
            resp = newResponse(Response.Status.NOT_FOUND, "video/mp4", "File not found");
        }

        return resp;
    }

    /**
     * Each call opens a new stream on the share; a malformed URL or any failure while opening
     * gives a 404 response instead of an exception.
     */
    private Response serveFull(String mime) throws FileNotFoundException {
        SmbFile smbFile= null;
        try {
            smbFile= new SmbFile(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return newResponse(Response.Status.NOT_FOUND, mime, "File not found");
        }

        BufferedInputStream bufferedInputStream= null;
        try {
            bufferedInputStream = new BufferedInputStream(new SmbFileInputStream(smbFile));
        } catch (Exception e) {
            e.printStackTrace();
            return newResponse(Response.Status.NOT_FOUND, mime, "File not found");
        }

        return newResponse(Response.Status.OK, mime, bufferedInputStream);
    }

    private Response serveRange(String mime, String rangeString) throws IOException {
        SmbFile smbFile= null;

        try {
            smbFile= new SmbFile(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return newResponse(Response.Status.NOT_FOUND, mime, "File not found");
        }

        BufferedInputStream bufferedInputStream= null;
        try {

            bufferedInputStream = new BufferedInputStream(new SmbFileInputStream(smbFile));
        } catch (Exception e) {
            e.printStackTrace();
            return newResponse(Response.Status.NOT_FOUND, mime, "File not found");
        }



        String rangeHeader = rangeString.trim();
        String rangeValue = "";
        long start, end = 0;

        rangeValue = rangeHeader.substring("bytes=".length());

        // Suffix form: with fileSize 1000, "bytes=-500" gives end 999 and start 500, which is 500
        // bytes.
        if (rangeValue.startsWith("-")) {
            end = fileSize - 1;
            start = fileSize
                    - Long.parseLong(rangeValue.substring("-".length()));
        } else {
            String[] range = rangeValue.split("-");
            start = Long.parseLong(range[0]);
            end = range.length > 1 ? Long.parseLong(range[1])
                    : fileSize - 1;
        }

        // Example: "bytes=100-" with fileSize 5000000 first gives end 4999999, is cut to 1048676
        // here, and is served as 1048577 bytes.
        if ((end - start) > maxChunkSize)
            end = start+ maxChunkSize;
        // Clamping after the cap keeps end inside the file, so an end past the last byte becomes
        // fileSize - 1.
        if (end > fileSize - 1) {
            end = fileSize - 1;
        }

        Response res;
        if (start <= end) {
            long contentLength = end - start + 1;
            // The new stream starts at byte 0 on every request, so it is skipped forward to start.
            bufferedInputStream.skip(start);
            res = newResponse(Response.Status.PARTIAL_CONTENT, mime, bufferedInputStream, contentLength);

            res.addHeader("Content-Length", "" + contentLength);
            res.addHeader("Content-Range", "bytes " + start + "-" + end
                    + "/" + fileSize);
            res.addHeader("Content-Type", mime);
            res.addHeader("Access-Control-Allow-Origin", "*");

        } else {
            // A start beyond end, for example a start at or after fileSize, gets 416, and the
            // opened stream is closed here because no response takes it.
            bufferedInputStream.close();
            res = newResponse(Response.Status.RANGE_NOT_SATISFIABLE, "html", rangeString);
        }

        return res;
    }



}
