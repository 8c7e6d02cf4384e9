/*
 * Holds a node's start and end line and column, printed as
 * [startLine:startColumn,endLine:endColumn], e.g. [3:4,5:5].
 */
package com.telrerel.parser.java;

public class LocationSpan {

    public LocationSpan(int startLine, int startColumn, int endLine, int endColumn){
        mStartLine = startLine;
        mStartColumn = startColumn;
        mEndLine = endLine;
        mEndColumn = endColumn;
    }

    public String getDescription(){
        return String.format(FORMAT, mStartLine, mStartColumn, mEndLine, mEndColumn);
    }

    private final String FORMAT = "[%d:%d,%d:%d]";

    private int mStartLine;
    private int mStartColumn;
    private int mEndLine;
    private int mEndColumn;
}
