package com.telrerel.inputprocessor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SourceFileReader {

    /**
     * The whole file decoded with the named encoding, or null when the file can't be read or the
     * encoding is unknown.
     */
    public static String readFileToString(String path, String encoding){
        try{
            return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(encoding));
        }catch(IOException | IllegalArgumentException e){
            return null;
        }
    }
}
