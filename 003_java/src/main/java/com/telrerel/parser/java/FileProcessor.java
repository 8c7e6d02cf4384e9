/*
 * Processes one source file: it reads and parses the file, builds the outline tree with
 * PlasticVisitor and writes that tree to the output path. Only when the parser reported errors
 * does it also write them to the output path with .error appended. setFilesInfo must be called
 * before process, because process reads the paths it stores.
 */
package com.telrerel.parser.java;

import com.telrerel.inputprocessor.IFileProcessor;

import org.eclipse.jdt.core.dom.CompilationUnit;

public class FileProcessor implements IFileProcessor{

    public void setFilesInfo(String inputFilePath, String inputFileEncoding, String outputFilePath){
        mInputFilePath = inputFilePath;
        mInputFileEncoding = inputFileEncoding;
        mOutputFilePath = outputFilePath;
        mErrorFilePath = buildErrorFilePath(outputFilePath);
    }

    /**
     * Returns false when the source could not be read or any step throws. Parse errors alone still
     * return true, since the tree is written anyway.
     */
    public boolean process(){

        try{
            Parser parser = new Parser(mInputFilePath, mInputFileEncoding);

            if(parser.getCode() == null){
                return false;
            }

            final CompilationUnit unit = parser.parse();

            PlasticVisitor visitor = new PlasticVisitor(parser.getCode());
            unit.accept(visitor);

            FileContainerNode tree = visitor.getTree();

            TreeWriter writer = new TreeWriter(mOutputFilePath);
            writer.writeTree(tree);

            if(!tree.hasParsingErrors()){
                return true;
            }

            ErrorWriter errorWriter = new ErrorWriter(mErrorFilePath);
            errorWriter.writeErrors(tree.getParsingErrors());

            return true;

        }catch(Exception e){
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    private String buildErrorFilePath(String outputFilePath){
        return outputFilePath + ".error";
    }

    private String mInputFilePath;
    private String mInputFileEncoding;
    private String mOutputFilePath;
    private String mErrorFilePath;
}
