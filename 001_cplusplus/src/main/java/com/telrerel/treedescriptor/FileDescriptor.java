package com.telrerel.treedescriptor;

import java.util.List;

/**
 * The root of one file's tree; it has no header text, and carries the file's parsing errors.
 */
public class FileDescriptor extends ContainerNodeDescriptor {
    boolean parsingErrorsDetected;
    final List parsingErrors;

    public FileDescriptor(String type, String name, NodeLocationSpan locationSpan, NodeSpan footerSpan,
            boolean parsingErrorsDetected, List children, List parsingErrors) {
        super(type, name, locationSpan, null, footerSpan, children);
        this.parsingErrorsDetected = parsingErrorsDetected;
        this.parsingErrors = parsingErrors;
    }

    public void addParsingError(ParsingError parsingError) {
        parsingErrors.add(parsingError);
        parsingErrorsDetected = true;
    }
}
