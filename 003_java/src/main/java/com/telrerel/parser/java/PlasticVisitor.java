/*
 * Walks a parsed compilation unit and builds a tree of a FileContainerNode root, ContainerNode
 * types and leaf nodes whose character spans cover the source text without gaps. mPreviousNodeEnd
 * holds the inclusive end offset of the last placed node or header, and each new node starts one
 * character after it, so whitespace and comments before a declaration belong to that declaration.
 * Type declarations push the outer parent and their own end onto two stacks and are descended
 * into; packages, imports, enums, fields and methods become leaves whose subtrees are skipped.
 * mOriginalCode must be the text that was parsed, because every offset indexes into it.
 */
package com.telrerel.parser.java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import com.telrerel.parser.java.TreeNode.NodeTypes;

import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

@SuppressWarnings("unchecked")
public class PlasticVisitor extends ASTVisitor {

    /**
     * Passing true makes ASTVisitor also visit Javadoc tag nodes. The source string is kept
     * because the brace and line-break searches scan it directly.
     */
    public PlasticVisitor(String originalCode) {
        super(true);

        mOriginalCode = originalCode;
    }

    /**
     * Runs first, so mCompilationUnit is set here before obtainParsingErrors and getLocationSpan
     * read its line table. The root header is empty (start 0, end -1) and its end text first spans
     * the whole file, from 0 to the last index. A cursor of -1 makes the first top-level node
     * start at offset 0.
     */
    public boolean visit(CompilationUnit node) {
        mCompilationUnit = node;

        int textEndOffSet = mOriginalCode.length()-1;
        mTree = new FileContainerNode(NodeTypes.FILE, null, null, getLocationSpan(0, textEndOffSet), 0, -1, 0, textEndOffSet, obtainParsingErrors());
        mCurrentParent = mTree;
        mCurrentParentStack = new Stack<ContainerNode>();
        mPreviousNodeEndStack = new Stack<Integer>();
        mPreviousNodeEnd = -1;

        return true;
    }

    @Override
    public void endVisit(CompilationUnit node) {
        // Moves the root's end text to just past the last top-level node, so text after the final
        // declaration forms the footer; with no declarations it stays at 0.
        mTree.setEndTextStartOffSet(mPreviousNodeEnd+1);
    }

    @Override
    public boolean visit(TypeDeclaration node) {
        // If this is a type's first member and it starts on a later line than the '{', the
        // parent's header is first extended to the end of the brace line.
        if(needFixEndOffSetOfParent(node)){
            fixEndOffSetOfParent();
        }

        int nodeStartPosition =  mPreviousNodeEnd + 1;
        int nodeEndPosition = getNodeEndPosition(node);

        // The header ends at the first '{' from the type's name, past any doc comment or annotation;
        // children start right after it.
        int openBraceOffSet = getOpenBraceTokenPosition(mOriginalCode, node.getName().getStartPosition());
        // Last '}' at or before the inclusive end, which may include a trailing line break. This
        // marks the footer start until endVisit overwrites it.
        int closeBraceOffSet = getCloseBraceTokenPosition(mOriginalCode, nodeEndPosition);

        int closeBraceEndOffSet = nodeEndPosition;

        NodeTypes nodeType = node.isInterface() ? NodeTypes.INTERFACE : NodeTypes.CLASS;
        List<String> modifierList = obtainModifiers(node);

        LocationSpan locationSpan = getLocationSpan(nodeStartPosition, closeBraceEndOffSet);

        ContainerNode treeNode = new ContainerNode(nodeType, node.getName().toString(), modifierList, locationSpan,
                                                                                nodeStartPosition, openBraceOffSet, closeBraceOffSet, closeBraceEndOffSet);

        mCurrentParent.addChild(treeNode);
        // Once this type closes, the outer cursor must resume after the whole type, so its end and
        // the outer parent are saved before descending.
        mPreviousNodeEndStack.push(closeBraceEndOffSet);
        mCurrentParentStack.push(mCurrentParent);

        // Members start just after '{', so the header runs from nodeStartPosition through the
        // brace.
        mPreviousNodeEnd = openBraceOffSet;
        mCurrentParent = treeNode;

        return true;
    }

    @Override
    public void endVisit(TypeDeclaration node) {
        // Replaces the close-brace offset with one past the last member, or one past '{' when
        // there are none, so blank lines and comments before '}' fall into the footer. The cursor
        // and parent are then restored in the reverse order of the pushes in visit.
        mCurrentParent.setEndTextStartOffSet(mPreviousNodeEnd+1);
        mPreviousNodeEnd = mPreviousNodeEndStack.pop();
        mCurrentParent = mCurrentParentStack.pop();
    }

    @Override
    public boolean visit(PackageDeclaration node) {
        String name = node.getName().toString();
        return doVisitSimpleNode(node, NodeTypes.PACKAGE, name);
    }

    @Override
    public boolean visit(ImportDeclaration node) {
        String name = node.getName().toString();
        // On-demand imports keep their wildcard, e.g. java.util.* rather than java.util.
        name += (node.isOnDemand()?".*":"");

        return doVisitSimpleNode(node, NodeTypes.IMPORT, name);
    }

    @Override
    public boolean visit(EnumDeclaration node) {
        String name = node.getName().toString();
        return doVisitSimpleNode(node, NodeTypes.ENUM, name);
    }

    @Override
    public boolean visit(FieldDeclaration node) {
        String name = getFieldIdentifier(node);
        return doVisitSimpleNode(node, NodeTypes.FIELD, name);
    }

    @Override
    public boolean visit(MethodDeclaration node) {
        String name = node.getName().toString();
        return doVisitSimpleNode(node, NodeTypes.METHOD, name);
    }

    public FileContainerNode getTree(){
        return mTree;
    }

    /**
     * Keeps only the problems flagged as errors and drops warnings. Each kept problem becomes a
     * ParsingError located at its source start.
     */
    private List<ParsingError> obtainParsingErrors(){
        IProblem[] problems = mCompilationUnit.getProblems();

        List<ParsingError> parsingErrorList = new ArrayList<ParsingError>();

        if(problems.length == 0){
            return parsingErrorList;
        }

        for(int i=0; i<problems.length; i++){
            IProblem problem = problems[i];

            if(problem.isError()) parsingErrorList.add(BuildParsingError(problem));
        }

        return parsingErrorList;
    }

    private ParsingError BuildParsingError(IProblem problem){
        int row = mCompilationUnit.getLineNumber(problem.getSourceStart());
        int column = mCompilationUnit.getColumnNumber(problem.getSourceStart());

        return new ParsingError(row, column, problem.getMessage());
    }

    /**
     * Shared leaf path: places the node right after mPreviousNodeEnd, attaches it to the current
     * parent and moves the cursor to the node's end. Package and import declarations are not
     * BodyDeclaration, so they get a null modifier list, which prints as empty. Returning false
     * stops JDT from visiting inside, so types nested in methods or enums produce no nodes.
     */
    private boolean doVisitSimpleNode(ASTNode node, NodeTypes type, String name){
        if(needFixEndOffSetOfParent(node)){
            fixEndOffSetOfParent();
        }

        int nodeStartPosition =  mPreviousNodeEnd + 1;
        int nodeEndPosition = getNodeEndPosition(node);

        List<String> modifierList = (node instanceof BodyDeclaration)?obtainModifiers((BodyDeclaration)node):null;

        LocationSpan locationSpan = getLocationSpan(nodeStartPosition, nodeEndPosition);
        TreeNode treeNode = BuildTreeNode(node, type, name, modifierList, locationSpan, nodeStartPosition, nodeEndPosition);

        mCurrentParent.addChild(treeNode);

        mPreviousNodeEnd = nodeEndPosition;

        return false;
    }

    /**
     * Chooses the node class from the AST type: fields record their declared type, methods record
     * their return type and parameters, and everything else becomes a plain TreeNode. Constructors
     * have no return type, so getReturnType2 gives null.
     */
    private TreeNode BuildTreeNode(ASTNode node, NodeTypes nodeType, String name, List<String> modifierList, LocationSpan locationSpan, int nodeStartPosition, int nodeEndPosition){

        boolean isFieldDeclaration = (node instanceof FieldDeclaration);

        if(isFieldDeclaration){
            FieldDeclaration fieldDeclaration = (FieldDeclaration)node;
            String type = fieldDeclaration.getType().toString();

            return new FieldTreeNode(nodeType, name, modifierList, locationSpan, nodeStartPosition, nodeEndPosition, type);
        }

        boolean isMethodDeclaration = (node instanceof MethodDeclaration);

        if(!isMethodDeclaration){
            return new TreeNode(nodeType, name, modifierList, locationSpan, nodeStartPosition, nodeEndPosition);
        }

        MethodDeclaration methodDeclaration = (MethodDeclaration)node;
        Type returnType = methodDeclaration.getReturnType2();

        return new MethodTreeNode(nodeType, name, modifierList, locationSpan, nodeStartPosition, nodeEndPosition,
                                                                    (returnType!=null?returnType.toString():null),
                                                                    obtainFormalParameters(methodDeclaration));
    }

    /**
     * True only when the current parent is a type rather than the file, has no children yet, and
     * the incoming member starts on a later line than the parent's header end, the '{'. A member
     * on the brace's own line, as in class A { int x; }, leaves the header as it is.
     */
    private boolean needFixEndOffSetOfParent(ASTNode node){
        if(mCurrentParent instanceof FileContainerNode) return false;

        if(mCurrentParent.getChildrenCount()>0) return false;

        int parentLine = mCompilationUnit.getLineNumber(mPreviousNodeEnd);
        int nodeLine = mCompilationUnit.getLineNumber(node.getStartPosition());

        if(nodeLine == parentLine){
            return false;
        }

        return true;
    }

    /**
     * Extends the parent's header to the end of the brace line and moves the cursor with it, so
     * the first member starts on the next line.
     */
    private void fixEndOffSetOfParent(){
        int endOffSet = getFixedEndOffSetOfParent();
        mCurrentParent.setEndOffSet(endOffSet);
        mPreviousNodeEnd = endOffSet;
    }

    /**
     * Scans from the current header end to the first carriage return or line feed and returns that
     * index as the new inclusive end. For a CR LF pair it returns the LF index, so both characters
     * belong to the header. Example: '{' at 8, two spaces, then CR LF at 11-12 gives 12, and the
     * member starts at 13. With no line break the result is the text length.
     */
    private int getFixedEndOffSetOfParent(){
        int endOffSet = mPreviousNodeEnd;
        char current = ' ';
        for(; endOffSet<mOriginalCode.length(); endOffSet++){
            current = mOriginalCode.charAt(endOffSet);

            if(current == '\r' || current == '\n'){
                break;
            }
        }

        if(endOffSet == mOriginalCode.length()){
            return endOffSet;
        }

        String remaining = mOriginalCode.substring(endOffSet);

        if(remaining.startsWith("\r\n")){
            return endOffSet + 1;
        }

        return endOffSet;
    }

    /**
     * Extended start plus extended length is one past the node, leading comments included. The
     * returned end is inclusive: it takes in a following line break (both characters of CR LF),
     * and otherwise it is the node's last character. Example: a field whose ';' is at 20, followed
     * by CR LF at 21-22, returns 22; with a space at 21 it returns 20.
     */
    private int getNodeEndPosition(ASTNode node){
        int endPosition = mCompilationUnit.getExtendedStartPosition(node) + mCompilationUnit.getExtendedLength(node);

        String remaining = mOriginalCode.substring(endPosition);

        if(remaining.startsWith("\r\n")){
            return endPosition + 1;
        }

        if(remaining.startsWith("\n") || remaining.startsWith("\r")){
            return endPosition;
        }

        return endPosition - 1;
    }

    /**
     * Keeps only keyword modifiers, in source order and as their text (e.g. public, static);
     * annotations are skipped.
     */
    private List<String> obtainModifiers(BodyDeclaration node){
        @SuppressWarnings("rawtypes")
        List extendedModifierList = node.modifiers();

        List<String> modifierList = new ArrayList<String>();

        if(extendedModifierList.size() == 0){
            return modifierList;
        }

        Iterator<IExtendedModifier> it = extendedModifierList.iterator();

        while (it.hasNext()) {
            IExtendedModifier extendedModifier = it.next();

            if(extendedModifier.isModifier()){
                modifierList.add(extendedModifier.toString());
            }
        }

        return modifierList;
    }

    /**
     * Converts two character offsets into line and column numbers using the compilation unit's
     * line table.
     */
    private LocationSpan getLocationSpan(int beginPosition, int EndPosition){
        int startLine = mCompilationUnit.getLineNumber(beginPosition);
        int startColumn = mCompilationUnit.getColumnNumber(beginPosition);
        int endLine = mCompilationUnit.getLineNumber(EndPosition);
        int endColumn = mCompilationUnit.getColumnNumber(EndPosition);

        return new LocationSpan(startLine, startColumn, endLine, endColumn);
    }

    /**
     * First '{' at or after the given offset, or -1 if there is none.
     */
    private int getOpenBraceTokenPosition(String originalCode, int nodeStartPosition){
        return originalCode.indexOf('{', nodeStartPosition);
    }

    /**
     * Last '}' at or before the given offset, or -1 if there is none.
     */
    private int getCloseBraceTokenPosition(String originalCode, int nodeEndPosition){
        return originalCode.lastIndexOf('}', nodeEndPosition);
    }

    /**
     * Produces one FormalParameter per declared parameter, in declaration order, from the type's
     * source text and the parameter name.
     */
    private List<FormalParameter> obtainFormalParameters(MethodDeclaration node){
        List<SingleVariableDeclaration> variableList = node.parameters();

        List<FormalParameter> formalParameterList = new ArrayList<FormalParameter>();

        if(variableList.size() == 0){
            return formalParameterList;
        }

        Iterator<SingleVariableDeclaration> it = variableList.iterator();

        while (it.hasNext()) {
            SingleVariableDeclaration variable = it.next();
            formalParameterList.add(BuildFormalParameter(variable));
        }

        return formalParameterList;
    }

    private FormalParameter BuildFormalParameter(SingleVariableDeclaration variable){
        String name = variable.getName().toString();
        String type = variable.getType().toString();

        return new FormalParameter(type, name);
    }

    /**
     * Joins the names of all variables that one field declaration declares, separated by commas.
     * For example, int a, b = 2; gives a,b, because the comma appended after the last name is
     * deleted afterwards.
     */
    private String getFieldIdentifier(FieldDeclaration node){
        List fragments = node.fragments();

        if(fragments.size() == 0){
            return "";
        }

        StringBuilder sb = new StringBuilder(fragments.size());

        Iterator<VariableDeclarationFragment> it = fragments.iterator();

        while (it.hasNext()) {
            VariableDeclarationFragment fragment = it.next();
            sb.append(fragment.getName().toString()+SEPARATOR);
        }

        sb.delete(sb.length()-SEPARATOR.length(), sb.length());

        return sb.toString();
    }

    private static final String SEPARATOR = ",";

    private String mOriginalCode;
    private CompilationUnit mCompilationUnit;

    private int mPreviousNodeEnd;
    /**
     * Saved cursor values, one for each TypeDeclaration still open.
     */
    private Stack<Integer> mPreviousNodeEndStack;

    private FileContainerNode mTree;
    /**
     * Node that new children are added to. It starts as mTree and is swapped through
     * mCurrentParentStack as types open and close.
     */
    private ContainerNode mCurrentParent;
    private Stack<ContainerNode> mCurrentParentStack;
}
