package com.pribenia.cast.utils.subtitles;

import com.google.common.io.Files;
import com.pribenia.cast.utils.MediaUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;

/**
 * Lazily created single shared instance.
 */
public class SubtitleConverter {
    private static SubtitleConverter instance = null;

    public static SubtitleConverter getInstance(){
        if(instance == null)
            instance = new SubtitleConverter();

        return instance;
    }

    /**
     * Writes "<name>.vtt" into rootDir. Only lowercase "vtt" and "srt" extensions are handled; any
     * other extension returns null. A name with no dot makes substring(0, -1) throw.
     */
    public File convertSubtitle(File file, File rootDir, String mime) throws IOException {
        File result = null;

        String subName = file.getName();
        int lastDot = subName.lastIndexOf('.');
        String subType = subName.substring(lastDot+1);
        String subTitleFileName = subName.substring(0, lastDot);

        String vttFileName= rootDir+"/"+subTitleFileName+".vtt";

        switch(subType) {
            case "vtt":
                result = new File(vttFileName);
                // Already WebVTT: result names the same-named .vtt under rootDir.
                Files.copy(file, result);
                break;
            case "srt":
                result= convertSrtToVtt(file, vttFileName, mime);
                break;
            default:
                break;
        }

        return result;
    }

    private  File convertSrtToVtt(File inSRTFile, String outFilePath, String mime) throws IOException{
        BufferedReader input = null;
        BufferedWriter output = null;
        File outVTTFile = new File(outFilePath);

        try{
            // Decoded using mime, then written as UTF-8 whatever the source encoding.
            String text = MediaUtils.readTextDecoded(new FileInputStream(inSRTFile), mime);
            StringReader reader = new StringReader(text);

            input= new BufferedReader(reader);
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outVTTFile),"UTF-8"));
            // WebVTT output must start with "WEBVTT" followed by a blank line.
            output.write("WEBVTT FILE");
            output.write('\n');
            output.write('\n');
            //get first line
            String buffer;

            // Each SRT record is an index line, a time line, one or more text lines, then a blank
            // line. The text lines are joined with spaces into a single cue line.
            while ((buffer = input.readLine()) != null) {

                output.write(buffer);
                output.write('\n');
                buffer= input.readLine();
                //get time line
                buffer= buffer.replaceAll(",", ".");
                //write time line
                output.write(buffer);
                output.write('\n');
                //get text line
                buffer= input.readLine();
                //join the text lines until a blank line or the end of the input is found; a record
                //cut off before its text line throws here, as one cut off before its time line does
                StringBuilder subTitleTextBuilder = new StringBuilder(buffer);
                while ((buffer = input.readLine()) != null && !buffer.equals("")) {

                    subTitleTextBuilder.append(" ");
                    subTitleTextBuilder.append(buffer);
                }
                output.write(subTitleTextBuilder.toString());
                output.write('\n');
                output.write('\n');

            }

        }catch(NullPointerException e){
            //input ended in the middle of a record
        } finally {
            if (input != null){
                // Close the stream. Note: this must be done at the end of the block !
                input.close();
            }
            if(output != null){
                output.flush();
                // Close the stream. Note: this must be done at the end of the block !
                output.close();
            }
        }
        return outVTTFile;
    }
}
