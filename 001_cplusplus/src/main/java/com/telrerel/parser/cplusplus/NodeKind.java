/*
 * Lists the kinds of node the C++ parser reports, each with the label text used for it in output.
 * It also provides checks that classify a label as a conditional-inclusion directive.
 * isConditionalDirective joins the if check and the branch check, and the branch check already
 * covers endif.
 */
package com.telrerel.parser.cplusplus;

public enum NodeKind {
    UNKNOWN                 ("unknown"),
    FILE                    ("file"),
    UNION                   ("union"),
    STRUCT                  ("struct"),
    CLASS                   ("class"),
    NAMESPACE               ("namespace"),
    TYPEDEF                 ("typedef"),
    USING                   ("using"),
    USING_DECLARATION       ("using declaration"),
    ENUM                    ("enum"),
    FIELD                   ("field"),
    VARIABLE                ("var"),
    CONSTRUCTOR             ("constructor"),
    DESTRUCTOR              ("destructor"),
    FUNCTION                ("function"),
    OPERATOR                ("operator"),
    CONVERSION_OPERATOR     ("conversion operator"),
    ASM                     ("assembly declaration"),
    LINKAGE_SPECIFICATION   ("linkage specification"),
    MACRO_EXPANSION             ("macro expansion"),
    INCLUDE_DIRECTIVE           ("include"),
    DEFINE_DIRECTIVE            ("define"),
    UNDEF_DIRECTIVE             ("undef"),
    LINE_DIRECTIVE              ("line"),
    WARN_DIRECTIVE              ("warning"),
    ERROR_DIRECTIVE             ("error"),
    PRAGMA_DIRECTIVE            ("pragma"),
    IF_DIRECTIVE                ("conditional inclusion: if"),
    IFNDEF_DIRECTIVE            ("conditional inclusion: ifndef"),
    IFDEF_DIRECTIVE             ("conditional inclusion: ifdef"),
    ELIF_DIRECTIVE              ("conditional inclusion: elif"),
    ELSE_DIRECTIVE              ("conditional inclusion: else"),
    ENDIF_DIRECTIVE             ("conditional inclusion: endif");

    /**
     * Text handed to NodeDescriptor as the node kind, through getLabel.
     */
    private final String label;

    NodeKind(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static boolean isConditionalDirective(String directive) {
        return isIfDirective(directive)
             || isBranchDirective(directive)
             || isEndifDirective(directive);
    }

    /**
     * Compares with ==, so only the same String instance matches, such as a label from getLabel or
     * an equal compile-time literal. Equal text built at run time gives false.
     */
    public static boolean isIfDirective(String directive) {
        return (directive == IF_DIRECTIVE.label
             || directive == IFDEF_DIRECTIVE.label
             || directive == IFNDEF_DIRECTIVE.label);
    }

    /**
     * True for elif, else and endif, so a closing endif also counts as a branch.
     */
    public static boolean isBranchDirective(String directive) {
        return (directive == ELIF_DIRECTIVE.label
             || directive == ELSE_DIRECTIVE.label
             || isEndifDirective(directive));
    }

    public static boolean isEndifDirective(String directive) {
        return (directive == ENDIF_DIRECTIVE.label);
    }
}
