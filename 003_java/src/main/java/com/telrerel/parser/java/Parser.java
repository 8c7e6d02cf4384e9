/*
 * Reads a source file into a string on construction and parses that string into a JDT compilation
 * unit.
 */
package com.telrerel.parser.java;

import com.telrerel.inputprocessor.SourceFileReader;

import java.util.Map;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class Parser {
    private String mCode;

    public Parser(String path, String encoding) {
        mCode = SourceFileReader.readFileToString(path, encoding);
    }

    /**
     * Builds a Java 8 AST for a whole compilation unit without resolving bindings. mCode must be
     * non-null, which FileProcessor checks through getCode before calling. Syntax errors do not
     * throw; they are recorded as problems on the returned unit.
     */
    public CompilationUnit parse() {
        final ASTParser parser = ASTParser.newParser(AST.JLS8);
        parser.setSource(mCode.toCharArray());

        final Map<String, String> options = JavaCore.getOptions();
        JavaCore.setComplianceOptions(JavaCore.VERSION_1_8, options);
        parser.setCompilerOptions(options);

        parser.setKind(ASTParser.K_COMPILATION_UNIT);

        return (CompilationUnit) parser.createAST(null);
    }

    public String getCode(){
        return mCode;
    }
}
