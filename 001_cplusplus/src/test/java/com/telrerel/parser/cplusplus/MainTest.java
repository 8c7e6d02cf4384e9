/*
 * Tests the C++ parser end to end. The host test drives Main through the host protocol with
 * redirected standard input and output; the other tests run CppFileProcessor on one temporary
 * source through parse and compare the YAML it writes, often through types, whose kept type lines
 * show nesting by their indent.
 */
package com.telrerel.parser.cplusplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

    @TempDir
    Path dir;

    @Test
    public void hostParsesFilesAndAnswersEach() throws IOException {
        Path source = dir.resolve("a.cpp");
        // The five lines are 18, 14, 9, 10 and 2 characters, so with their newlines they start at
        // 0, 19, 34, 44 and 55 and the text ends at 57; every span below follows from these.
        Files.writeString(source, "#include <stdio.h>\n#include \"a.h\"\nclass A {\n    int a;\n};\n");
        Path flag = dir.resolve("cpp.flag");

        // The input ends without "end": the end of input ends the program too.
        String input = String.join("\n",
                source.toString(), "utf-8", dir.resolve("a.yaml").toString(),
                dir.resolve("missing.cpp").toString(), "utf-8", dir.resolve("missing.yaml").toString(),
                source.toString(), "no-such-encoding", dir.resolve("b.yaml").toString(), "");
        // Three requests: a readable file, a missing file, and the readable file with an unknown
        // encoding.
        String answers = runHost(input, flag);

        assertTrue(Files.exists(flag));
        // Line ends are normalised because println writes the platform separator.
        assertEquals("OK\nKO\nKO\n", answers.replace("\r\n", "\n"));
        // Each span ends on its line's newline, so the first include is [0,18]; the file footer
        // [58,57] starts just past the text, and the quotes in "a.h" come out escaped.
        assertEquals(String.join("\n",
                "---",
                "type : \"file\"",
                "name : \"" + source + "\"",
                "locationSpan : {start: [1,0], end: [5,2]}",
                "footerSpan : [58,57]",
                "parsingErrorsDetected : false",
                "children :",
                "  - type : \"include\"",
                "    name : \"<stdio.h>\"",
                "    locationSpan : {start: [1,0], end: [1,18]}",
                "    span : [0,18]",
                "  - type : \"include\"",
                "    name : \"\\\"a.h\\\"\"",
                "    locationSpan : {start: [2,0], end: [2,14]}",
                "    span : [19,33]",
                "  - type : \"class\"",
                "    name : \"A\"",
                "    locationSpan : {start: [3,0], end: [5,2]}",
                "    headerSpan : [34,43]",
                "    footerSpan : [55,57]",
                "    children :",
                "      - type : \"field\"",
                "        name : \"a\"",
                "        locationSpan : {start: [4,0], end: [4,10]}",
                "        span : [44,54]",
                ""), Files.readString(dir.resolve("a.yaml")));
        // Neither failed request leaves an output file behind.
        assertFalse(Files.exists(dir.resolve("missing.yaml")));
        assertFalse(Files.exists(dir.resolve("b.yaml")));
    }

    @Test
    public void includeArgumentIsTheWholeHeaderName() throws IOException {
        // The // inside the angle brackets stays part of the name, so the 17-character line ends
        // at column 17 and the next include still parses.
        String yaml = parse("#include <a//b.h>\n#include <c.h>\n");
        assertTrue(yaml.contains("    name : \"<a//b.h>\"\n    locationSpan : {start: [1,0], end: [1,17]}\n"));
        assertTrue(yaml.contains("    name : \"<c.h>\"\n"));
    }

    @Test
    public void conditionalDirectivesInsideClassBodyAreItsChildren() throws IOException {
        // The #if, #else and #endif lines become class children in source order, each field
        // between the directives around it.
        String yaml = parse("class B {\n#if X\n    int x;\n#else\n    long x;\n#endif\n};\n");
        assertEquals(String.join("\n",
                "type : \"file\"",
                "  - type : \"class\"",
                "      - type : \"conditional inclusion: if\"",
                "      - type : \"field\"",
                "      - type : \"conditional inclusion: else\"",
                "      - type : \"field\"",
                "      - type : \"conditional inclusion: endif\""), types(yaml));
    }

    @Test
    public void macroUseAfterItsDefineReplacesTheDeclarationItExpandsTo() throws IOException {
        String yaml = parse("#define DECLARE(n) int n;\nDECLARE(x)\nint y;\n");
        assertEquals(String.join("\n",
                "type : \"file\"",
                "  - type : \"define\"",
                "  - type : \"macro expansion\"",
                "  - type : \"var\""), types(yaml));
        assertTrue(yaml.contains("    name : \"DECLARE\"\n    locationSpan : {start: [2,0], end: [2,10]}\n"));
        assertFalse(yaml.contains("name : \"x\""));
    }

    @Test
    public void typedefOfInlineStructIsContainerWhileVariableIsOneLeaf() throws IOException {
        // The typedef's header [0,16] is "typedef struct {" with its newline and its footer
        // [28,32] is "} T;" with its newline; the second struct, declared with a variable, is one
        // 22-character var leaf.
        String yaml = parse("typedef struct {\n    int v;\n} T;\nstruct S { int q; } s;\n");
        assertEquals(String.join("\n",
                "type : \"file\"",
                "  - type : \"typedef\"",
                "      - type : \"field\"",
                "  - type : \"var\""), types(yaml));
        assertTrue(yaml.contains("    name : \"T\"\n    locationSpan : {start: [1,0], end: [3,4]}\n"
                + "    headerSpan : [0,16]\n    footerSpan : [28,32]\n"));
        assertTrue(yaml.endsWith("    name : \"s\"\n    locationSpan : {start: [4,0], end: [4,22]}\n    span : [33,55]\n"));
    }

    @Test
    public void syntaxErrorIsListedOnTheFile() throws IOException {
        String yaml = parse("int a\nint b;\n");
        assertTrue(yaml.contains("parsingErrorsDetected : true\n"));
        assertTrue(yaml.endsWith("parsingError :\n  - location : [1,4]\n    message : \"Missing ;\"\n"));
    }

    private String parse(String code) throws IOException {
        Path source = dir.resolve("t.cpp");
        Path output = dir.resolve("t.yaml");
        Files.writeString(source, code);
        // Calls the processor directly, skipping the host protocol, and requires process to report
        // success before the output is read.
        CppFileProcessor processor = new CppFileProcessor();
        processor.setFilesInfo(source.toString(), "utf-8", output.toString());
        assertTrue(processor.process());
        return Files.readString(output);
    }

    /**
     * The type lines alone, with their indent, show the tree's nesting.
     */
    private static String types(String yaml) {
        return yaml.lines().filter(line -> line.contains("type : ")).collect(Collectors.joining("\n"));
    }

    private static String runHost(String input, Path flag) {
        // The real streams are saved and restored in finally, so a failure inside Main leaves
        // later tests with the real console.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(answers, true, StandardCharsets.UTF_8));
            Main.main(new String[] { "shell", flag.toString() });
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return answers.toString(StandardCharsets.UTF_8);
    }
}
