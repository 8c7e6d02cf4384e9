/*
 * Base node of the outline tree, holding a kind, an identifier, keyword modifiers, a line and
 * column span and inclusive start and end character offsets. It also holds an ordered child list
 * that the visitor fills. getDescription renders these fields as one pipe-separated line that
 * subclasses extend.
 */
package com.telrerel.parser.java;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TreeNode{

    public static enum NodeTypes  {
        FILE,
        PACKAGE,
        IMPORT,
        INTERFACE,
        CLASS,
        ENUM,
        FIELD,
        METHOD
    }

    public TreeNode(NodeTypes nodeType, String identifier, List<String> modifierList, LocationSpan locationSpan, int startOffSet, int endOffSet){
        mNodeType = nodeType;
        mIdentifier = identifier;
        mModifierList = modifierList;
        mLocationSpan = locationSpan;
        mStartOffSet = startOffSet;
        mEndOffset = endOffSet;
    }

    /**
     * The child list is created on the first add, so leaf nodes keep it null.
     */
    public void addChild(TreeNode node){
        if(mChildren==null){
            mChildren = new ArrayList<TreeNode>();
        }

        mChildren.add(node);
    }

    public int getChildrenCount(){
        if(mChildren!=null){
            return mChildren.size();
        }

        return 0;
    }

    /**
     * Valid only for an index below getChildrenCount; on a node with no children the list is null
     * and the call throws.
     */
    public TreeNode getChild(int index){
        return mChildren.get(index);
    }

    /**
     * Example output: method | run | [public,static] | [3:4,5:5] | [40,88]. The file root's null
     * identifier prints as null, and an empty modifier list prints as nothing.
     */
    public String getDescription(){
        return String.format(NODE_FORMAT,
                                mNodeType.toString().toLowerCase(),
                                mIdentifier,
                                getModifierListStr(),
                                mLocationSpan.getDescription(),
                                mStartOffSet,
                                mEndOffset);
    }

    private String getModifierListStr(){
        if(!HasModifiers()){
            return "";
        }

        return String.format("[%s]", StringUtils.join(mModifierList, ','));
    }

    private boolean HasModifiers(){
        if(mModifierList!=null && mModifierList.size()>0){
            return true;
        }

        return false;
    }

    private final String NODE_FORMAT = "%s | %s | %s | %s | [%d,%d]";

    private NodeTypes mNodeType;
    private String mIdentifier;
    private List<String> mModifierList;
    private LocationSpan mLocationSpan;
    private int mStartOffSet;
    /**
     * Protected so that ContainerNode.setEndOffSet can move a header end after construction.
     */
    protected int mEndOffset;

    private ArrayList<TreeNode> mChildren;
}
