/*
 * Tree node with children that, besides the header span given by the inherited start and end
 * offsets, records a footer span (the end text) after its last child. The visitor moves the header
 * end and the footer start while members are added.
 */
package com.telrerel.parser.java;

import java.util.List;

public class ContainerNode extends TreeNode{

    public ContainerNode(NodeTypes nodeType, String identifier, List<String> modifierList, LocationSpan locationSpan, int startOffSet, int endOffSet, int endTextStartOffSet, int endTextEndOffSet){
        super(nodeType,identifier, modifierList, locationSpan, startOffSet, endOffSet);

        mEndTextStartOffSet = endTextStartOffSet;
        mEndTextEndOffSet = endTextEndOffSet;
    }

    public void setEndOffSet(int endOffSet){
        mEndOffset = endOffSet;
    }

    public void setEndTextStartOffSet(int endTextStartOffSet){
        mEndTextStartOffSet = endTextStartOffSet;
    }

    @Override
    public String getDescription(){
        // Appends the footer offsets and the child count, e.g. " | [120,125] | 3".
        return super.getDescription() + String.format(CONTAINER_NODE_FORMAT, mEndTextStartOffSet, mEndTextEndOffSet, getChildrenCount());
    }

    private final String CONTAINER_NODE_FORMAT = " | [%d,%d] | %d";

    private int mEndTextStartOffSet;
    private int mEndTextEndOffSet;
}
