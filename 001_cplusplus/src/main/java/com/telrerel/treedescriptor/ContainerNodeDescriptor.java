/*
 * Holds a node with children: instead of one span it keeps header and footer spans, which its
 * setters replace one end at a time, and a child list that grows through addChild.
 */
package com.telrerel.treedescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * A node with children between its header text (up to the opening brace) and its footer text
 * (from the closing brace).
 */
public class ContainerNodeDescriptor extends NodeDescriptor {
    private NodeSpan headerSpan;
    private NodeSpan footerSpan;
    private List children;

    public ContainerNodeDescriptor(String type, String name, NodeLocationSpan locationSpan,
            NodeSpan headerSpan, NodeSpan footerSpan, List children) {
        // The single span stays null; a container's text is read through its header and footer
        // spans.
        super(type, name, locationSpan, null);
        this.headerSpan = headerSpan;
        this.footerSpan = footerSpan;
        this.children = children;
    }

    @Override
    public boolean IsContainer() {
        return true;
    }

    public NodeSpan getHeaderSpan() {
        return headerSpan;
    }

    public NodeSpan getFooterSpan() {
        return footerSpan;
    }

    /**
     * Null until the first addChild.
     */
    public List getChildren() {
        return children;
    }

    public int getChildrenCount() {
        return children == null ? 0 : children.size();
    }

    public void addChild(NodeDescriptor child) {
        // Made on first use, so a node built with null children can still take some.
        if (children == null) {
            children = new ArrayList();
        }
        children.add(child);
    }

    /**
     * NodeSpan is immutable, so each setter builds a new span keeping the other end; this one
     * needs a header span to exist.
     */
    public void setTextEndOffSet(int textEndOffSet) {
        headerSpan = new NodeSpan(headerSpan.getStartOffset(), textEndOffSet);
    }

    public void setEndTextStartOffSet(int endTextStartOffSet) {
        footerSpan = new NodeSpan(endTextStartOffSet, footerSpan.getEndOffset());
    }

    public void setEndTextEndOffSet(int endTextEndOffSet) {
        footerSpan = new NodeSpan(footerSpan.getStartOffset(), endTextEndOffSet);
    }
}
