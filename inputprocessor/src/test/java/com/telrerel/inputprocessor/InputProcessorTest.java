/*
 * Checks that arguments other than shell mode print the usage line to standard error and never
 * create the flag file.
 */
package com.telrerel.inputprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InputProcessorTest {

    @Test
    public void otherArgumentsGetUsageAndNoFlagFile(@TempDir Path dir) {
        Path flag = dir.resolve("flag");
        PrintStream err = System.err;
        ByteArrayOutputStream usage = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(usage, true, StandardCharsets.UTF_8));
            // A null processor suffices because the argument check returns before the processor is
            // used.
            InputProcessor.process(new String[] { "batch", flag.toString() }, null);
        } finally {
            // Standard error is restored in finally so later tests print to the real console.
            System.setErr(err);
        }
        assertEquals("usage: <parser> shell <flag file>", usage.toString(StandardCharsets.UTF_8).trim());
        assertTrue(Files.notExists(flag));
    }
}
