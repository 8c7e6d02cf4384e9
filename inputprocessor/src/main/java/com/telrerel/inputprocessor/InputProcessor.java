package com.telrerel.inputprocessor;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The host protocol: started as "<parser> shell <flag file>", the parser creates the flag file
 * once ready, then reads three lines for each file from standard input (source path, encoding,
 * output path) and answers each with a line OK or KO. A line "end", or the end of input, ends it.
 */
public class InputProcessor {

    public static void process(String[] args, IFileProcessor processor){
        if(args.length != 2 || !SHELL_MODE.equals(args[0])){
            System.err.println(USAGE);
            return;
        }

        try{
            new FileOutputStream(args[1]).close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            while(true){
                String inputFilePath = reader.readLine();
                if(inputFilePath == null || END_COMMAND.equals(inputFilePath)){
                    return;
                }
                String inputFileEncoding = reader.readLine();
                String outputFilePath = reader.readLine();
                if(outputFilePath == null){
                    return;
                }

                processor.setFilesInfo(inputFilePath, inputFileEncoding, outputFilePath);
                System.out.println(processor.process() ? OK : KO);
                System.out.flush();
            }
        }catch(IOException e){
            System.err.println(e.getMessage());
        }
    }

    private static final String SHELL_MODE = "shell";
    private static final String END_COMMAND = "end";
    private static final String OK = "OK";
    private static final String KO = "KO";
    private static final String USAGE = "usage: <parser> shell <flag file>";
}
