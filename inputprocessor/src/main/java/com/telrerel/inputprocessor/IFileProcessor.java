package com.telrerel.inputprocessor;

/**
 * One parser's work on one file: setFilesInfo names the files, process parses and writes.
 */
public interface IFileProcessor {

    void setFilesInfo(String inputFilePath, String inputFileEncoding, String outputFilePath);

    /**
     * True when the output file was written.
     */
    boolean process();
}
