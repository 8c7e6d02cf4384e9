/*
 * Processes one C++ source file. It reads the file, parses it into a CDT translation unit, walks
 * its declarations with a tree builder, and writes the builder's file descriptor to the output
 * path. setFilesInfo must be called first, because process reads the three fields it stores.
 */
package com.telrerel.parser.cplusplus;

import com.telrerel.inputprocessor.IFileProcessor;
import com.telrerel.treedescriptor.TreeDescriptorWriter;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public final class CppFileProcessor implements IFileProcessor {
    private String fileName;
    private String encoding;
    private String outputPath;

    @Override
    public final void setFilesInfo(final String fileName, final String encoding, final String outputPath) {
        this.fileName = fileName;
        this.encoding = encoding;
        this.outputPath = outputPath;
    }

    @Override
    public final boolean process() {
        try {
            SourceParser parser = new SourceParser(fileName, encoding);
            // A null source ends the run with false before anything is parsed or written.
            if (parser.getSource() == null) {
                return false;
            }
            IASTTranslationUnit translationUnit = parser.parseTranslationUnit();
            CppTreeBuilder astBuilder = new CppTreeBuilder(fileName, parser.getSource());
            astBuilder.shouldVisitDeclarations = true;
            astBuilder.includeInactiveNodes = true;
            translationUnit.accept(astBuilder);
            TreeDescriptorWriter treeWriter = new TreeDescriptorWriter(outputPath);
            treeWriter.write(astBuilder.getFileDescriptor());
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
}
