/*
 * Writes each parsing error's description as its own line to the given path in UTF-8, replacing
 * any existing file.
 */
package com.telrerel.parser.java;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class ErrorWriter{

    public ErrorWriter(String path){
        mPath = path;
    }

    public void writeErrors(List<ParsingError> parsingErrorList) throws IOException{
        // A new writer is opened on each call and kept in a field for writeParsingError. The
        // finally block closes it even when a write fails.
        mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mPath), "UTF-8"));
        try{
            for(int i=0; i<parsingErrorList.size(); i++){
                writeParsingError(parsingErrorList.get(i));
            }
        }finally{
            mWriter.close();
        }
    }

    private void writeParsingError(ParsingError parsingError) throws IOException
    {
        String line = String.format(LINE_FORMAT, parsingError.getDescription());
        mWriter.write(line);
    }

    private final String LINE_FORMAT = "%s\n";
    private BufferedWriter mWriter;
    private String mPath;
}
