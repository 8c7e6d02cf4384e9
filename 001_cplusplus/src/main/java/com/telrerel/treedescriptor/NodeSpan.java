/*
 * Holds a node's two character offsets, fixed once built; changing either end means building a new
 * span, as the container setters do.
 */
package com.telrerel.treedescriptor;

/**
 * Character offsets; both ends are inclusive.
 */
public class NodeSpan {
    private final int startOffset;
    private final int endOffset;

    public NodeSpan(int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }
}
