/*
 * Reads a source file into a string once, at construction, and parses that text as GNU C++ into a
 * CDT translation unit. The text is whatever SourceFileReader returns. Callers check getSource for
 * null first, because parseTranslationUnit needs non-null text.
 */
package com.telrerel.parser.cplusplus;

import com.telrerel.inputprocessor.SourceFileReader;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.model.ILanguage;
import org.eclipse.cdt.core.parser.DefaultLogService;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.core.runtime.CoreException;

public final class SourceParser {
    private String source;
    private String filePath;

    public SourceParser(final String filePath, final String encoding) {
        this.filePath = filePath;
        this.source = SourceFileReader.readFileToString(filePath, encoding);
    }

    public final String getSource() {
        return source;
    }

    public final IASTTranslationUnit parseTranslationUnit() throws CoreException {
        FileContent fileContent = FileContent.create(this.filePath, this.source.toCharArray());
        // Empty scanner info means no include paths and no predefined macros.
        ScannerInfo config = new ScannerInfo();
        // Included headers get empty content, so only this file's own text is parsed.
        IncludeFileContentProvider nullProvider = IncludeFileContentProvider.getEmptyFilesProvider();
        DefaultLogService emptyLog = new DefaultLogService();
        // No index is passed, function bodies are skipped, and inactive preprocessor branches are
        // still parsed.
        return GPPLanguage.getDefault().getASTTranslationUnit(
            fileContent,
            config,
            nullProvider,
            null,
            ILanguage.OPTION_SKIP_FUNCTION_BODIES | ILanguage.OPTION_PARSE_INACTIVE_CODE,
            emptyLog);
    }
}
