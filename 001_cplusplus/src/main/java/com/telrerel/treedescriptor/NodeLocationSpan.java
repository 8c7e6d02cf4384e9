/*
 * Pairs the start and end line-and-column locations of one node.
 */
package com.telrerel.treedescriptor;

public class NodeLocationSpan {
    final Location start;
    final Location end;

    public NodeLocationSpan(Location start, Location end) {
        this.start = start;
        this.end = end;
    }
}
