/*
 * One compiler error with its line, column and message, printed as (row,column): message, one per
 * line in the error file.
 */
package com.telrerel.parser.java;

public class ParsingError {

    public ParsingError(int row, int column, String message){
        mRow = row;
        mColumn = column;
        mMessage = message;
    }

    public String getDescription(){
        return String.format(PARSING_ERROR_FORMAT, mRow, mColumn, mMessage);
    }

    private final String PARSING_ERROR_FORMAT = "(%d,%d): %s";

    private int mRow;
    private int mColumn;
    private String mMessage;
}
