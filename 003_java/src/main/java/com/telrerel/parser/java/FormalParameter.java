/*
 * One method parameter's type and name, printed as type:name, e.g. int:count, inside a method's
 * description.
 */
package com.telrerel.parser.java;

public class FormalParameter{

    public FormalParameter(String type, String name){
        mType = type;
        mName = name;
    }

    @Override
    public String toString(){
        return String.format(FORMAL_PARAMETER_FORMAT, mType, mName);
    }

    private final String FORMAL_PARAMETER_FORMAT = "%s:%s";

    private String mType;
    private String mName;
}
