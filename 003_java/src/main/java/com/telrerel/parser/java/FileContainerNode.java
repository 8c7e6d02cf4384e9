/*
 * Root node of a file's tree that also carries the compiler errors found while parsing it. Its
 * description ends with whether any exist, and FileProcessor uses the same list to decide whether
 * to write an error file.
 */
package com.telrerel.parser.java;

import java.util.List;

public class FileContainerNode extends ContainerNode{

    public FileContainerNode(NodeTypes nodeType, String identifier, List<String> modifierList, LocationSpan locationSpan, int startOffSet, int endOffSet,
            int endTextStartOffSet, int endTextEndOffSet, List<ParsingError> parsingErrorList){
        super(nodeType,identifier, modifierList, locationSpan, startOffSet, endOffSet, endTextStartOffSet, endTextEndOffSet);

        mParsingErrorList = parsingErrorList;
    }

    @Override
    public String getDescription(){
        return super.getDescription() + String.format(FILE_CONTAINER_NODE_FORMAT, hasParsingErrors());
    }

    public boolean hasParsingErrors(){
        // A null list and an empty list both count as no errors and print as false.
        if(mParsingErrorList!=null && mParsingErrorList.size()>0){
            return true;
        }

        return false;
    }

    public List<ParsingError> getParsingErrors(){
        return mParsingErrorList;
    }

    private final String FILE_CONTAINER_NODE_FORMAT = " | %b";

    private List<ParsingError> mParsingErrorList;
}
