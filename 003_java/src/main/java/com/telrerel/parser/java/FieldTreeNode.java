/*
 * Leaf node for a field declaration that also keeps the source text of the declared type and
 * appends it to the description, e.g. " | [int]".
 */
package com.telrerel.parser.java;

import java.util.List;

public class FieldTreeNode extends TreeNode{

    public FieldTreeNode(NodeTypes nodeType, String identifier, List<String> modifierList, LocationSpan locationSpan, int startOffSet, int endOffSet, String type){
        super(nodeType,identifier, modifierList, locationSpan, startOffSet, endOffSet);
        mType = type;
    }

    @Override
    public String getDescription(){
        return super.getDescription() + String.format(FIELD_NODE_FORMAT, mType);
    }

    private final String FIELD_NODE_FORMAT = " | [%s]";

    private String mType;
}
