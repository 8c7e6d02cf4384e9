/*
 * Entry point: hands the arguments and a FileProcessor to InputProcessor.
 */
package com.telrerel.parser.java;

import com.telrerel.inputprocessor.InputProcessor;

public class Main {

    public static void main(String[] args){

        InputProcessor.process(args, new FileProcessor());
    }
}
