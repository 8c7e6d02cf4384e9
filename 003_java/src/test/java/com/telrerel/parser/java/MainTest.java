/*
 * Tests the Java parser end to end. The host test sends three requests through Main and checks the
 * answers, the tree written for a valid class and the .error file beside a broken one's tree; the
 * other test runs FileProcessor through parse to show where a type's header stops. Tree lines join
 * fields with " | ", and leading tabs give depth.
 */
package com.telrerel.parser.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

    @TempDir
    Path dir;

    private static final String FOO = String.join("\n",
            "package com.example;",
            "",
            "import java.util.*;",
            "",
            "public class Foo {",
            "    private int a, b;",
            "",
            "    /** Builds it. */",
            "    @Deprecated",
            "    public Foo(int a) {",
            "        this.a = a;",
            "    }",
            "",
            "    static String name(int count, String prefix) { return prefix; }",
            "",
            "    interface Listener { void changed(Foo source); }",
            "",
            "    enum Color { RED, GREEN }",
            "}",
            "// trailing",
            "");

    @Test
    public void hostParsesFilesAndAnswersEach() throws IOException {
        Files.writeString(dir.resolve("Foo.java"), FOO);
        Files.writeString(dir.resolve("Broken.java"), "class Broken {\n  void m( {\n}\n");
        Path flag = dir.resolve("java.flag");

        String input = String.join("\n",
                dir.resolve("Foo.java").toString(), "utf-8", dir.resolve("Foo.tree").toString(),
                dir.resolve("Broken.java").toString(), "utf-8", dir.resolve("Broken.tree").toString(),
                dir.resolve("Missing.java").toString(), "utf-8", dir.resolve("Missing.tree").toString(),
                "end", "");
        String answers = runHost(input, flag);

        assertTrue(Files.exists(flag));
        // Broken.java still answers OK, since its tree is written along with its errors; only the
        // missing source answers KO.
        assertEquals("OK\nOK\nKO\n", answers.replace("\r\n", "\n"));
        List<String> tree = Files.readAllLines(dir.resolve("Foo.tree"));
        // Ten rows: the file, its package, import and class, the class's five members and the
        // interface's one method.
        assertEquals(10, tree.size());
        // The file row ends with its child count and error flag; its empty header is [0,-1].
        assertEquals("file | null |  | [1:0,20:11] | [0,-1] | [341,340] | 3 | false", tree.get(0));
        assertEquals("\timport | java.util.* |  | [2:0,3:19] | [21,41]", tree.get(2));
        assertEquals("\tclass | Foo | [public] | [4:0,20:11] | [42,61] | [327,340] | 5", tree.get(3));
        // Fields declared together share one row, their names joined by a comma.
        assertEquals("\t\tfield | a,b | [private] | [6:0,6:21] | [62,83] | [int]", tree.get(4));
        // A constructor's return type prints as null; parameters are type:name pairs joined by
        // semicolons.
        assertEquals("\t\tmethod | Foo | [public] | [7:0,12:5] | [84,172] | [null] | [int:a]", tree.get(5));
        assertEquals("\t\tmethod | name | [static] | [13:0,14:67] | [173,241] | [String] | [int:count;String:prefix]", tree.get(6));
        assertEquals("\t\tinterface | Listener |  | [15:0,16:52] | [242,266] | [293,295] | 1", tree.get(7));
        assertEquals("\t\t\tmethod | changed |  | [16:24,16:49] | [267,292] | [void] | [Foo:source]", tree.get(8));
        // The enum is a leaf with one span, so its constants get no rows.
        assertEquals("\t\tenum | Color |  | [17:0,18:29] | [296,326]", tree.get(9));

        // Errors go to a separate .error file as "(line,column): message" lines, and the tree's
        // first line ends with the flag set.
        assertTrue(Files.readAllLines(dir.resolve("Broken.tree")).get(0).endsWith(" | true"));
        assertEquals(List.of("(2,2): Syntax error on token(s), misplaced construct(s)",
                        "(3,0): Syntax error, insert \"}\" to complete ClassBody"),
                Files.readAllLines(dir.resolve("Broken.tree.error")));
        assertTrue(Files.notExists(dir.resolve("Foo.tree.error")));
        assertTrue(Files.notExists(dir.resolve("Missing.tree")));
    }

    /**
     * In the first case the brace of "class A {" is at offset 8, so the header is [0,8] and the
     * field starts at 9; "class A {\r\n" gives [0,10], taking both line-break characters; in the
     * third the brace sits at 32, after 24 characters of doc comment and annotation, and its
     * newline ends the header at 33.
     */
    @Test
    public void headerEndsAtBraceOrAtItsLineBreak() throws IOException {
        // A first member on the brace's line leaves the header at the brace.
        assertEquals(List.of("file | null |  | [1:0,1:18] | [0,-1] | [19,18] | 1 | false",
                        "\tclass | A |  | [1:0,1:18] | [0,8] | [16,18] | 1",
                        "\t\tfield | x |  | [1:9,1:15] | [9,15] | [int]"),
                parse("class A { int x; }\n"));
        // A first member on a later line moves it to the line break; "\r\n" stays whole.
        assertEquals(List.of("file | null |  | [1:0,3:2] | [0,-1] | [24,23] | 1 | false",
                        "\tclass | A |  | [1:0,3:2] | [0,10] | [21,23] | 1",
                        "\t\tfield | x |  | [2:0,2:9] | [11,20] | [int]"),
                parse("class A {\r\n  int x;\r\n}\r\n"));
        // A brace in the doc comment or an annotation comes before the type's own brace.
        assertEquals(List.of("file | null |  | [1:0,5:1] | [0,-1] | [45,44] | 1 | false",
                        "\tclass | A |  | [1:0,5:1] | [0,33] | [43,44] | 1",
                        "\t\tfield | x |  | [4:0,4:8] | [34,42] | [int]"),
                parse("/** {@link B} */\n@C({})\nclass A {\n  int x;\n}\n"));
    }

    /**
     * Each call rewrites A.java and A.tree, and process must report success before the tree is
     * read.
     */
    private List<String> parse(String code) throws IOException {
        Path source = dir.resolve("A.java");
        Path tree = dir.resolve("A.tree");
        Files.writeString(source, code);
        FileProcessor processor = new FileProcessor();
        processor.setFilesInfo(source.toString(), "utf-8", tree.toString());
        assertTrue(processor.process());
        return Files.readAllLines(tree);
    }

    private static String runHost(String input, Path flag) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(answers, true, StandardCharsets.UTF_8));
            // This input stops on an explicit end line.
            Main.main(new String[] { "shell", flag.toString() });
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return answers.toString(StandardCharsets.UTF_8);
    }
}
