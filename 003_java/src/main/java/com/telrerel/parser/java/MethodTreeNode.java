/*
 * Leaf node for a method or constructor that also keeps its return type and parameters and appends
 * them to the description, e.g. " | [void] | [int:x;String:s]".
 */
package com.telrerel.parser.java;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MethodTreeNode extends TreeNode{

    public MethodTreeNode(NodeTypes nodeType, String identifier, List<String> modifierList, LocationSpan locationSpan, int startOffSet, int endOffSet, String returnType, List<FormalParameter> formalParameterList){
        super(nodeType, identifier, modifierList, locationSpan, startOffSet, endOffSet);
        mReturnType = returnType;
        mFormalParameterList = formalParameterList;
    }

    @Override
    public String getDescription(){
        return super.getDescription() + String.format(METHOD_NODE_FORMAT, mReturnType, getFormalParameterListStr());
    }

    /**
     * Parameters are joined with ';' through each FormalParameter's toString. A method with no
     * parameters gives [] in the description, and a constructor's null return type prints as
     * [null].
     */
    private String getFormalParameterListStr(){
        if(mFormalParameterList.size() == 0){
            return "";
        }

        return StringUtils.join(mFormalParameterList, ';');
    }

    private final String METHOD_NODE_FORMAT = " | [%s] | [%s]";

    private String mReturnType;
    private List<FormalParameter> mFormalParameterList;
}
