/*
 * Writes a FileDescriptor tree as text: write opens the output and walks the tree through
 * writeNode and writeChildren, which call each other, each level adding two spaces and a list dash
 * before a child's first line. The writer field is shared by every private method and is set only
 * inside write, so the helpers work only during that call.
 */
package com.telrerel.treedescriptor;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Writes a file's tree as the YAML document the host reads, UTF-8, two spaces of indent a level.
 */
public class TreeDescriptorWriter {
    private final String outputPath;
    private BufferedWriter writer;

    public TreeDescriptorWriter(String outputPath) {
        this.outputPath = outputPath;
    }

    public void write(FileDescriptor file) throws IOException {
        // FileOutputStream replaces any existing file; the finally closes the stream even when a
        // write fails.
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputPath), "UTF-8"));
        try {
            writer.write("---\n");
            // Empty indents keep the root's fields at column 0.
            writeNode(file, "", "");
            writer.write("parsingErrorsDetected : " + file.parsingErrorsDetected + "\n");
            writeChildren(file, "");
            if (file.parsingErrorsDetected) {
                writer.write("parsingError :\n");
                for (Object item : file.parsingErrors) {
                    ParsingError error = (ParsingError)item;
                    writer.write("  - location : " + location(error.location) + "\n");
                    writer.write("    message : " + quote(error.message) + "\n");
                }
            }
        } finally {
            writer.close();
        }
    }

    /**
     * The first line gets firstIndent ("- " for a list item), the following lines indent.
     */
    private void writeNode(NodeDescriptor node, String firstIndent, String indent) throws IOException {
        writer.write(firstIndent + "type : " + quote(node.getType()) + "\n");
        writer.write(indent + "name : " + quote(node.name) + "\n");
        // A null location prints as null, but locationSpan itself must be set.
        writer.write(indent + "locationSpan : {start: " + location(node.locationSpan.start)
                + ", end: " + location(node.locationSpan.end) + "}\n");
        if (!node.IsContainer()) {
            writer.write(indent + "span : " + span(node.getSpan()) + "\n");
            return;
        }
        ContainerNodeDescriptor container = (ContainerNodeDescriptor)node;
        // A null header span, as the file root has, is left out instead of printed.
        if (container.getHeaderSpan() != null) {
            writer.write(indent + "headerSpan : " + span(container.getHeaderSpan()) + "\n");
        }
        writer.write(indent + "footerSpan : " + span(container.getFooterSpan()) + "\n");
        // The root's children are skipped here because write prints them after the error flag.
        if (!(container instanceof FileDescriptor)) {
            writeChildren(container, indent);
        }
    }

    private void writeChildren(ContainerNodeDescriptor container, String indent) throws IOException {
        List children = container.getChildren();
        if (children == null) {
            return;
        }
        // From the root, children get "  - " then "    ", and grandchildren "      - " then "
        // ".
        writer.write(indent + "children :\n");
        for (Object child : children) {
            writeNode((NodeDescriptor)child, indent + "  - ", indent + "    ");
        }
    }

    private static String location(Location location) {
        return location == null ? "null" : "[" + location.line + "," + location.column + "]";
    }

    private static String span(NodeSpan span) {
        return "[" + span.getStartOffset() + "," + span.getEndOffset() + "]";
    }

    private static String quote(String text) {
        // Backslashes are escaped before quotes, or the backslash added for each quote would be
        // doubled; "a.h" in quotes becomes \"a.h\".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
