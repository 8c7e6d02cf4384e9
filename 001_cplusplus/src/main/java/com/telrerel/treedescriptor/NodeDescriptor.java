/*
 * Holds one tree node: a kind, a name, a line-and-column span and an offset span, of which only
 * the two spans can be replaced after construction.
 */
package com.telrerel.treedescriptor;

/**
 * A leaf of the tree: its kind, its name, and where its text lies.
 */
public class NodeDescriptor {
    private final String type;
    final String name;
    NodeLocationSpan locationSpan;
    private NodeSpan span;

    public NodeDescriptor(String type, String name, NodeLocationSpan locationSpan, NodeSpan span) {
        this.type = type;
        this.name = name;
        this.locationSpan = locationSpan;
        this.span = span;
    }

    public String getType() {
        return type;
    }

    public NodeSpan getSpan() {
        return span;
    }

    public void setSpan(NodeSpan span) {
        this.span = span;
    }

    public void setLocationSpan(NodeLocationSpan locationSpan) {
        this.locationSpan = locationSpan;
    }

    /**
     * Writers test this before casting to ContainerNodeDescriptor, which answers true.
     */
    public boolean IsContainer() {
        return false;
    }
}
