/*
 * Serves a root file and the numbered .ts segments beside it over HTTP on port 1234, and steers
 * the cast player as segments are requested. Each request is resolved against the directory of
 * currentFile, the file served last, and must stay inside the root file's directory. A missing
 * segment makes serve fall back to the highest lower one and seek the player back. An existing one
 * makes it scan forward for the highest contiguous segment, pause the player if the next one does
 * not exist, optionally delete old segments and record the number in CastLibManager.
 */
package com.pribenia.cast.utils.server;

import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.ui.Settings;
import com.pribenia.cast.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HlsFileServer extends HttpServer {
    /**
     * Carries state between requests: the next uri is resolved against this file's parent
     * directory.
     */
    File currentFile= null;
    long lastSegment=0;
    File rootFile;

    String logTag = "Streaming Web Server";
    String fileBaseName = null;

    public HlsFileServer(File file) {
        super(1234);
        currentFile= file;
        rootFile= file;
    }

    public void setFile (File file){
        currentFile= file;
        rootFile= file;
    }

    @Override
    public Response serve(Request session) {
        FileInputStream inputStream = null;


        try {
            String uri = session.getUri();
            Logger.d(logTag, "Serving uri: " + uri);


            // Short uris such as "/" skip all segment handling and get the root file.
            if (uri.length() > 2) {
                File requestedFile = new File(currentFile.getParentFile().getAbsolutePath() + uri);
                // Canonical paths are compared, so a uri whose ".." climbs out of the root file's
                // directory gets the same 404 as a missing file.
                if (!isInsideDirectory(rootFile.getParentFile(), requestedFile)) {
                    return newResponse(Response.Status.NOT_FOUND, "application/x-mpegURL", "File not found");
                }
                currentFile = requestedFile;

                //check if requested file exists
                if (!currentFile.exists()) {
                    String myFileName = currentFile.getName();
                    fileBaseName = myFileName.replaceFirst("[.][^.]+$", "");
                    int currentFileNumber = parseSegmentNumber(fileBaseName);
                    String rootFileBaseName = rootFile.getName().replaceFirst("[.][^.]+$", "");

                    // The loop leaves currentFileNumber at the number of the file it finds, or at 0
                    // when no lower segment exists yet. If rootName20.ts is the highest existing
                    // file, the loop ends at 20.
                    while (!currentFile.exists() && currentFileNumber > 0) {
                        int previousFileNumber = --currentFileNumber;
                        String previousFile = currentFile.getParentFile().getAbsolutePath() + "/" + rootFileBaseName + previousFileNumber + ".ts";
                        currentFile = new File(previousFile);
                    }

                    //seek the cast player to four segments before the last existing one
                    int jumpToSegment= currentFileNumber-4;
                    // Clamped at 0 for early segments. Continuing the example above: 20 - 4 = 16,
                    // and 16 * 6000 = 96000 is passed on.
                    if (jumpToSegment< 0)
                        jumpToSegment= 0;

                    CastLibManager.getInstance().seek(jumpToSegment *6000);

                    // The request still ends in 404 after the seek, and currentFile keeps the last
                    // file tried, which the next request is resolved against.
                    return newResponse(Response.Status.NOT_FOUND, "application/x-mpegURL", "File not found");
                }

                //if so, we start looking for next segments to exist
                //requested file name
                String myFileName = currentFile.getName();
                fileBaseName = myFileName.replaceFirst("[.][^.]+$", "");

                //requested file number
                int currentFileNumber = parseSegmentNumber(fileBaseName);

                String rootFileBaseName = rootFile.getName().replaceFirst("[.][^.]+$", "");
                String nextFile = currentFile.getParentFile().getAbsolutePath() + "/" + rootFileBaseName + (currentFileNumber+1) + ".ts";

                Logger.d(logTag, "Next file absolute path : " + nextFile);

                File myNextFile = new File(nextFile);
                // When segment n+1 does not exist the player is paused, but the requested segment
                // is still served.
                if (!myNextFile.exists()) {
                    try {
                        CastLibManager.getInstance().pause();
                    } catch (CastException e) {
                        e.printStackTrace();
                    }

                    Logger.d(logTag, "Next stream segment File not loaded yet");
                }
                //loop until next stream file (depends on fileName pattern)
                while (myNextFile.exists()) {
                    lastSegment= currentFileNumber;
                    currentFileNumber++;
                    nextFile = currentFile.getParentFile().getAbsolutePath() + "/" + rootFileBaseName + (currentFileNumber+1) + ".ts";
                    myNextFile = new File(nextFile);
                }

                if (Settings.isDisableRewinding()){
                    myFileName = currentFile.getName();
                    fileBaseName = myFileName.replaceFirst("[.][^.]+$", "");
                    rootFileBaseName = rootFile.getName().replaceFirst("[.][^.]+$", "");

                    //requested file number
                    int requestedFileNumber = parseSegmentNumber(fileBaseName);

                    //delete segments from number five up to five before the requested one
                    for (int i = 5; i < requestedFileNumber - 5; i++) {
                        String oldFile = currentFile.getParentFile().getAbsolutePath() + "/" + rootFileBaseName + i + ".ts";
                        File myOldFile = new File(oldFile);

                        if (myOldFile.exists())
                            myOldFile.delete();
                    }
                }

                // This is the highest contiguous segment from the scan above, which equals the
                // requested number only when the next segment is missing.
                CastLibManager.getInstance().currentSegment= currentFileNumber;
            } else {
                currentFile = rootFile;
            }

            Logger.d(logTag, "myFile length: " + currentFile.length());
            Logger.d(logTag, "myFile path: " + currentFile.getAbsolutePath());
            // A missing root file throws FileNotFoundException here, which the catch below turns
            // into a 404.
            inputStream = new FileInputStream(currentFile);

        } catch (IOException ioe) {
            Logger.error(logTag, "Exception serving file: " + currentFile.toString());
            return newResponse(Response.Status.NOT_FOUND, "application/x-mpegURL", "File not found");
        }

        Response resp = newResponse(Response.Status.OK, "application/x-mpegURL", inputStream);
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.addHeader("Content-Type", "application/x-mpegURL");
        return resp;
    }

    /**
     * getCanonicalPath resolves ".." and symbolic links before the prefix test, and the added
     * separator keeps /media/abc from matching /media/ab; its IOException reaches serve's catch as
     * a 404.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Reads the trailing digits of a base name, so "rootName20" gives 20; with no trailing digits
     * the substring is empty and Integer.parseInt throws NumberFormatException.
     */
    public int parseSegmentNumber(String s) {
        int i = s.length();
        // Move up the string in order to find the beginning index of digits
        while (i > 0 && Character.isDigit(s.charAt(i - 1)))
            i--;

        return Integer.parseInt(s.substring(i));
    }
}
