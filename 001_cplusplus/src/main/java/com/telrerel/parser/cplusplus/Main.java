/*
 * Entry point: passes the command-line arguments and a C++ file processor to InputProcessor.
 */
package com.telrerel.parser.cplusplus;

import com.telrerel.inputprocessor.InputProcessor;

public class Main
{
    public static void main( String[] args )
    {
        InputProcessor.process(args, new CppFileProcessor());
    }
}
