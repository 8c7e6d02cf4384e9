package com.telrerel.treedescriptor;

/**
 * A 1-based line and a 0-based column.
 */
public class Location {
    final int line;
    final int column;

    public Location(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
