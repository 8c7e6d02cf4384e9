/*
 * Turns a CDT C++ syntax tree and the raw source text into a FileDescriptor tree whose nodes carry
 * back-to-back text spans. Preprocessor directives are scanned from the text up front into a
 * pending list. Each pending directive is placed whenever a visited declaration starts after it,
 * so directives and declarations end up interleaved in source order. Namespaces, bare class
 * bodies, typedefs of inline types and braced linkage blocks become containers. Each is opened in
 * a visit and closed in the matching leave, or closed early at a conditional branch directive,
 * with paired stacks holding the parent and the saved end. Visiting the translation unit must
 * happen first, because it creates all the state the other callbacks use.
 */
package com.telrerel.parser.cplusplus;

import com.telrerel.treedescriptor.ContainerNodeDescriptor;
import com.telrerel.treedescriptor.FileDescriptor;
import com.telrerel.treedescriptor.Location;
import com.telrerel.treedescriptor.NodeDescriptor;
import com.telrerel.treedescriptor.NodeLocationSpan;
import com.telrerel.treedescriptor.NodeSpan;
import com.telrerel.treedescriptor.ParsingError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTASMDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTConversionName;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFieldDeclarator;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTLinkageSpecification;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTName;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamespaceDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTOperatorName;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTQualifiedName;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTemplateDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTUsingDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTUsingDirective;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPConstructor;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPMethod;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeclarator;
import org.eclipse.cdt.internal.core.dom.rewrite.commenthandler.ASTCommenter;
import org.eclipse.cdt.internal.core.dom.rewrite.commenthandler.NodeCommentMap;

/**
 * Visits a CDT translation unit and builds a FileDescriptor tree of declarations and preprocessor
 * directives. A single running offset holds the last consumed source index, and each node's text
 * starts right after it, so siblings are laid out back to back. Return values follow ASTVisitor:
 * PROCESS_CONTINUE continues into children and PROCESS_SKIP skips them.
 */
public final class CppTreeBuilder
        extends ASTVisitor
{
    public CppTreeBuilder(String fileName, String source)
    {
        // Only stores the inputs; all walk state is built when the translation unit is visited.
        // Passing true asks ASTVisitor to call visit for every node kind, so each overload here is
        // reached.
        super(true);
        this.fileName = fileName;
        this.source = source;
    }

    public final int visit(IASTTranslationUnit translationUnit)
    {
        this.translationUnit = translationUnit;
        this.lineIndex = new SourceLocator(this.source);
        this.commentMap = ASTCommenter.getCommentedNodeMap(this.translationUnit);
        // Directive nodes come from scanning the text rather than the AST, using the line index
        // and macro name offsets. The list is consumed from its head, and the code treats its
        // order as source order.
        DirectiveScanner scanner = new DirectiveScanner(
                this.source, this.lineIndex, getMacroOffsets());
        this.pendingNodes = scanner.scanDirectives();
        this.skippedNodes = new ArrayList();

        // Last valid index, held at 0 for an empty source so no span is negative; a 120-character
        // source gives 119.
        int lastOffset = Math.max(0, this.source.length() - 1);
        List parseErrors = getPreprocessorErrors();
        // The file is flagged as erroneous only for preprocessor errors; errors from problem
        // declarations are appended later during the walk.
        this.fileDescriptor = new FileDescriptor(
                NodeKind.FILE.getLabel(),
                this.fileName,
                this.lineIndex.locationSpan(0, lastOffset),
                new NodeSpan(lastOffset, lastOffset),
                !parseErrors.isEmpty(),
                null,
                parseErrors);
        this.currentContainer = this.fileDescriptor;
        this.openIfStack = new Stack();
        this.containerStack = new Stack();
        this.endOffsetStack = new Stack();
        // -1 means nothing is consumed yet, so the first node's text starts at index 0.
        this.offset = -1;
        return PROCESS_CONTINUE;
    }

    public final int leave(IASTTranslationUnit translationUnit)
    {
        // Directives after the last declaration are still pending here; each goes through addNode,
        // so conditional bookkeeping still applies to them.
        while (this.pendingNodes.size() > 0)
            emitPendingNode();
        this.fileDescriptor.setEndTextStartOffSet(this.offset + 1);
        return PROCESS_CONTINUE;
    }

    public final int visit(ICPPASTNamespaceDefinition namespaceDefinition)
    {
        // Whenever SourceLocator.isNamespaceOutsideRegularCode holds, no container is opened. leave
        // applies the same test so opens and closes stay paired.
        if (SourceLocator.isNamespaceOutsideRegularCode(namespaceDefinition))
            return PROCESS_CONTINUE;
        return openContainer(
                namespaceDefinition, NodeKind.NAMESPACE, joinNames(new IASTName[] { namespaceDefinition.getName() }));
    }

    public final int leave(ICPPASTNamespaceDefinition namespaceDefinition)
    {
        if (SourceLocator.isNamespaceOutsideRegularCode(namespaceDefinition))
            return PROCESS_CONTINUE;
        return closeContainer(namespaceDefinition);
    }

    /**
     * Sends each declaration to a leaf, a container or nothing. Leaves return PROCESS_SKIP, so
     * nested declarations are never visited. Containers return PROCESS_CONTINUE, so their members
     * become children. The branches here must agree with leave(IASTDeclaration), which closes the
     * containers opened here.
     */
    public final int visit(IASTDeclaration declaration)
    {
        // Declarations matched by SourceLocator.isDeclarationOutsideRegularCode produce no node, and
        // their children are not visited.
        if (SourceLocator.isDeclarationOutsideRegularCode(declaration))
            return PROCESS_SKIP;

        if (declaration instanceof IASTASMDeclaration)
            return addLeafNode(
                    declaration, NodeKind.ASM, "");

        if (declaration instanceof IASTSimpleDeclaration) {
            IASTSimpleDeclaration declarationRes = (IASTSimpleDeclaration)declaration;

            IASTDeclSpecifier declSpecifier = declarationRes.getDeclSpecifier();

            if (declSpecifier instanceof ICPPASTSimpleDeclSpecifier) {
                // A declaration that is only a semicolon gets no node; its text falls into
                // whatever node comes next, since every node starts right after the running
                // offset.
                return (declarationRes.getDeclarators().length == 0) && (declarationRes.getRawSignature().equals(";"))
                        ? PROCESS_SKIP :
                        visitSimpleDeclaration(declarationRes, declarationRes.getDeclarators());
            }

            if ((declSpecifier instanceof ICPPASTNamedTypeSpecifier)) {
                ICPPASTNamedTypeSpecifier namedSpecifier =
                        (ICPPASTNamedTypeSpecifier)declSpecifier;

                // With no declarators the leaf takes the type's name, but its kind still comes
                // from classifyVariable, so a typedef storage class gives TYPEDEF.
                return declarationRes.getDeclarators().length > 0 ?
                        visitSimpleDeclaration(
                                declarationRes,
                                declarationRes.getDeclarators()) :
                        addLeafNode(
                                declarationRes, classifyVariable(declarationRes), joinNames(new IASTName[] { namedSpecifier.getName() }));
            }

            if ((declSpecifier instanceof ICPPASTElaboratedTypeSpecifier)) {
                ICPPASTElaboratedTypeSpecifier elaboratedSpecifier =
                        (ICPPASTElaboratedTypeSpecifier)declSpecifier;

                // A declaration such as class A; has no declarators and becomes a leaf whose kind
                // follows its class, struct, union or enum keyword.
                return declarationRes.getDeclarators().length > 0 ?
                        visitSimpleDeclaration(
                                declarationRes,
                                declarationRes.getDeclarators()) :
                        addLeafNode(
                                declarationRes, getElaboratedKind(elaboratedSpecifier), joinNames(new IASTName[] { elaboratedSpecifier.getName() }));
            }

            if ((declSpecifier instanceof ICPPASTEnumerationSpecifier)) {
                ICPPASTEnumerationSpecifier enumSpecifier =
                        (ICPPASTEnumerationSpecifier)declSpecifier;

                // An enum definition without declarators is a single leaf, so its enumerators get
                // no nodes of their own.
                return declarationRes.getDeclarators().length > 0 ?
                        visitSimpleDeclaration(
                                declarationRes,
                                declarationRes.getDeclarators()) :
                        addLeafNode(
                                declarationRes, NodeKind.ENUM, joinNames(new IASTName[] { enumSpecifier.getName() }));
            }

            if ((declSpecifier instanceof ICPPASTCompositeTypeSpecifier)) {
                ICPPASTCompositeTypeSpecifier compositeSpecifier =
                        (ICPPASTCompositeTypeSpecifier)declSpecifier;

                IASTDeclarator[] declarators = declarationRes.getDeclarators();
                // A bare class, struct or union definition becomes a container, so its members are
                // visited as children.
                if (declarators.length <= 0) {
                    return openContainer(
                            declarationRes, getCompositeKind(compositeSpecifier), joinNames(new IASTName[] { compositeSpecifier.getName() }));
                }

                // A typedef of an inline composite type still contains its body
                NodeKind kind = getDeclarationKind(declarationRes);
                String names = joinNames(SourceLocator.declaratorNames(declarators));
                // With declarators, as in struct P {int x;} p;, the whole declaration is one leaf
                // named p and its members are not visited; only a typedef keeps the body as a
                // container.
                return kind != NodeKind.TYPEDEF ?
                        addLeafNode(declarationRes, kind, names) :
                        openContainer(declarationRes, kind, names);
            }

            // Other declaration specifiers produce no node, and their children are skipped.
            return PROCESS_SKIP;
        }

        if ((declaration instanceof ICPPASTFunctionDefinition)) {
            ICPPASTFunctionDefinition definition =
                    (ICPPASTFunctionDefinition)declaration;

            // The cast requires the definition's declarator to be a C++ function declarator.
            ICPPASTFunctionDeclarator declarator =
                    (ICPPASTFunctionDeclarator)definition.getDeclarator();

            // The leaf covers the whole body; getFunctionKind separates constructors, destructors,
            // operators and conversion operators from plain functions.
            return addLeafNode(
                    definition, getFunctionKind(declarator), joinNames(new IASTName[] { SourceLocator.functionDefinitionName(definition) }));
        }

        if ((declaration instanceof ICPPASTLinkageSpecification)) {
            ICPPASTLinkageSpecification linkageSpec =
                    (ICPPASTLinkageSpecification)declaration;

            String literal = linkageSpec.getLiteral().toString();

            // A braced block becomes a container of its declarations; the unbraced
            // single-declaration form becomes one leaf.
            return !hasOpeningBrace(linkageSpec) ?
                    addLeafNode(
                            linkageSpec, NodeKind.LINKAGE_SPECIFICATION, literal) :
                    openContainer(
                            linkageSpec, NodeKind.LINKAGE_SPECIFICATION, literal);
        }

        if ((declaration instanceof ICPPASTUsingDeclaration)) {
            ICPPASTUsingDeclaration usingDecl = (ICPPASTUsingDeclaration)declaration;

            return addLeafNode(
                    usingDecl, NodeKind.USING_DECLARATION, joinNames(new IASTName[] { usingDecl.getName() }));
        }

        if ((declaration instanceof ICPPASTUsingDirective)) {
            ICPPASTUsingDirective usingDirective =
                    (ICPPASTUsingDirective)declaration;

            // Named by the qualified name's full text rather than through joinNames.
            return addLeafNode(
                    usingDirective, NodeKind.USING, usingDirective
                            .getQualifiedName().toString());
        }

        if ((declaration instanceof ICPPASTTemplateDeclaration)) {
            ICPPASTTemplateDeclaration templateDeclaration =
                    (ICPPASTTemplateDeclaration)declaration;

            IASTDeclaration templatedDeclaration = templateDeclaration.getDeclaration();
            // Only function templates become leaves, spanning the template header as well. For
            // other templates no node is made here and the inner declaration is visited. Because
            // the inner node's text starts right after the running offset, its span still takes in
            // the template header.
            return !(templatedDeclaration instanceof ICPPASTFunctionDefinition) ?
                    PROCESS_CONTINUE :
                    addLeafNode(
                            templateDeclaration, NodeKind.FUNCTION, joinNames(new IASTName[] {
                                    SourceLocator.templateDefinitionName(templateDeclaration) }));
        }

        if ((declaration instanceof IASTProblemDeclaration)) {
            IASTProblemDeclaration problemDeclaration =
                    (IASTProblemDeclaration)declaration;

            IASTProblem problem = problemDeclaration.getProblem();
            // Only problems flagged as errors are recorded. The faulty declaration gets no node,
            // and its text falls into the next node's span.
            if (problem.isError()) {
                this.fileDescriptor.addParsingError(toParsingError(problem));
            }
            return PROCESS_SKIP;
        }

        return PROCESS_SKIP;
    }

    /**
     * Mirrors the visit branches: leaves and skipped declarations need no closing, so only the
     * containers that visit opened are closed here.
     */
    public final int leave(IASTDeclaration declaration)
    {
        if (SourceLocator.isDeclarationOutsideRegularCode(declaration)) {
            return PROCESS_SKIP;
        }
        if ((declaration instanceof IASTSimpleDeclaration)) {
            IASTSimpleDeclaration simpleDefinition =
                    (IASTSimpleDeclaration)declaration;

            IASTDeclSpecifier declSpecifier = simpleDefinition.getDeclSpecifier();
            if ((declSpecifier instanceof ICPPASTCompositeTypeSpecifier)) {
                // For a composite type with declarators, a non-typedef was added as a leaf, so
                // there is nothing to close; a typedef or a bare definition was opened as a
                // container and is closed.
                return simpleDefinition.getDeclarators().length > 0 ?
                        getDeclarationKind(simpleDefinition) != NodeKind.TYPEDEF ?
                                PROCESS_SKIP :
                        closeContainer(simpleDefinition) :
                        closeContainer(simpleDefinition);
            }
        } else if ((declaration instanceof ICPPASTLinkageSpecification)) {
            ICPPASTLinkageSpecification linkageSpec =
                    (ICPPASTLinkageSpecification)declaration;

            return !hasOpeningBrace(linkageSpec) ?
                    PROCESS_SKIP :
                    closeContainer(linkageSpec);
        }
        return PROCESS_SKIP;
    }

    /**
     * Complete only after the walk has left the translation unit, since the remaining pending
     * directives are placed there.
     */
    public final FileDescriptor getFileDescriptor()
    {
        return this.fileDescriptor;
    }

    /**
     * The kind comes from the first declarator only, while the name lists every declarator; int a,
     * b; at file scope gives a VARIABLE leaf named a, b.
     */
    private int visitSimpleDeclaration(IASTSimpleDeclaration declaration,
                                       IASTDeclarator[] declarators)
    {
        return addLeafNode(
                declaration, getDeclarationKind(declaration), joinNames(SourceLocator.declaratorNames(declarators)));
    }

    /**
     * Places one pending directive. A conditional directive first adjusts what came before it: a
     * leaf that runs past a branch directive is cut back, and a container that the branch cuts
     * through is closed here. openIfStack then records each opening if and pops on endif, ignoring
     * an endif when nothing is open.
     */
    private void addNode(NodeDescriptor node)
    {
        if (NodeKind.isConditionalDirective(node.getType())) {
            if (overlapsLastChild(node)) {
                // Trim the preceding leaf so it ends right before the directive
                NodeDescriptor lastChild = getLastChild();
                int lastStartOffset = lastChild.getSpan().getStartOffset();
                // Example: a last leaf spanning 40..75 and a branch directive starting at 60 give
                // a trimmed leaf 40..59, and the offset moves to 59, so the directive's text
                // starts at 60.
                int lastEndOffset = node.getSpan().getStartOffset() - 1;
                NodeLocationSpan lastLocationSpan = this.lineIndex.locationSpan(
                        lastStartOffset, lastEndOffset);
                NodeSpan lastSpan = new NodeSpan(lastStartOffset, lastEndOffset);
                lastChild.setLocationSpan(lastLocationSpan);
                lastChild.setSpan(lastSpan);
                this.offset = lastEndOffset;
            }

            if (shouldCloseContainer(node)) {
                ContainerNodeDescriptor closingContainer = this.currentContainer;

                // The early close spans the container from its header start only to the line end
                // at the running offset, not to its own closing brace.
                int txtStartOffset = closingContainer.getHeaderSpan().getStartOffset();
                int txtEndOffset = adjustToLineEnd(this.offset + 1);
                NodeLocationSpan txtLocationSpan = this.lineIndex.locationSpan(
                        txtStartOffset, txtEndOffset);
                closingContainer.setEndTextStartOffSet(this.offset + 1);
                closingContainer.setEndTextEndOffSet(txtEndOffset);

                closingContainer.setLocationSpan(txtLocationSpan);
                // Both stacks are popped together to stay paired; the offset jumps to the closing
                // container's footer end before the parent becomes current again.
                this.endOffsetStack.pop();
                this.offset = this.currentContainer.getFooterSpan().getEndOffset();
                this.currentContainer = ((ContainerNodeDescriptor)this.containerStack.pop());
            }

            String directive = node.getType();
            if (NodeKind.isIfDirective(directive))
                this.openIfStack.push(node);
            else if ((NodeKind.isEndifDirective(directive)) && this.openIfStack.size() > 0) {
                this.openIfStack.pop();
            }
        }

        // Every directive is placed the same way as a leaf: text starts right after the running
        // offset and ends at the directive's end, stretched over a directly following line break.
        int startOffset = node.getSpan().getStartOffset();
        int endOffset = node.getSpan().getEndOffset();

        // When this is the first child of a container and starts below the brace line, the
        // container's header text is first extended to the end of that line.
        if (isOnNewLine(startOffset)) {
            setTextEndOffset();
        }
        int txtStartOffset = this.offset + 1;
        int txtEndOffset = adjustToLineEnd(endOffset);

        NodeLocationSpan txtLocationSpan = this.lineIndex.locationSpan(
                txtStartOffset, txtEndOffset);
        NodeSpan nodeSpan = new NodeSpan(txtStartOffset, txtEndOffset);
        node.setLocationSpan(txtLocationSpan);
        node.setSpan(nodeSpan);
        this.currentContainer.addChild(node);
        this.offset = txtEndOffset;
    }

    /**
     * True only inside an open if, for a branch directive, when the last child is a leaf whose end
     * lies past the directive's start.
     */
    private boolean overlapsLastChild(NodeDescriptor node)
    {
        if (this.openIfStack.isEmpty() || !NodeKind.isBranchDirective(node.getType())) {
            return false;
        }
        NodeDescriptor lastChild = getLastChild();
        if (lastChild == null || lastChild.IsContainer()) {
            return false;
        }
        return node.getSpan().getStartOffset() < lastChild.getSpan().getEndOffset();
    }

    /**
     * The order matters. Directives lying wholly before the node are placed first, so they become
     * earlier siblings. Directives falling inside the node's text are then discarded. Next the
     * start is aligned to a new line if needed. Only after that is the leaf built from the running
     * offset. Returning PROCESS_SKIP keeps CDT from visiting the node's children.
     */
    private int addLeafNode(IASTNode node,
                            NodeKind kind,
                            String name)
    {
        if (hasPendingNodeBefore(node)) {
            emitPendingNodesBefore(node);
        }
        if (shouldDropPendingNodes(node)) {
            dropPendingNodesBefore(node);
        }
        if (startsOnNewLine(node)) {
            setTextEndOffset();
        }
        int startOffset = this.offset + 1;
        // The end takes in a trailing comment on the same line and the line break; see
        // getNodeEndOffset.
        int endOffset = getNodeEndOffset(node);

        NodeLocationSpan nodeLocationSpan = this.lineIndex.locationSpan(startOffset, endOffset);
        NodeDescriptor leaf = new NodeDescriptor(
                kind.getLabel(), name, nodeLocationSpan, new NodeSpan(startOffset, endOffset));

        this.currentContainer.addChild(leaf);
        this.offset = endOffset;
        return PROCESS_SKIP;
    }

    /**
     * The header runs from the running offset to the first opening brace, and the footer from the
     * last closing brace to the node's end. On success this pushes the node end and the parent,
     * and it sets the offset to the brace so the first member starts just after it.
     */
    private int openContainer(IASTNode node,
                              NodeKind nodeKind,
                              String name)
    {
        if (hasPendingNodeBefore(node)) {
            emitPendingNodesBefore(node);
        }
        if (startsOnNewLine(node)) {
            setTextEndOffset();
        }
        int headerStart = getNodeOffset(node);
        int rawEnd = getNodeEndOffset(node);
        int headerEnd = rawEnd;
        int startOffset = this.offset + 1;
        // The header runs from the node start to the first opening brace at or after it.
        int brace = this.source.indexOf('{', headerStart);

        // When a directive starts strictly between the running offset and the brace, no container
        // is made. The node is remembered so that closeContainer ignores it, and its members are
        // visited into the current container instead.
        if (hasPendingNodeWithin(startOffset, brace)) {
            this.skippedNodes.add(node);
            return PROCESS_CONTINUE;
        }

        // The footer starts at the last closing brace at or before the node's end.
        int endOffset = this.source.lastIndexOf('}', rawEnd);
        // The location covers the whole container, while the header and footer spans split it at
        // the braces; the local named endOffset is the footer start.
        NodeLocationSpan nodeLocationSpan = this.lineIndex.locationSpan(startOffset, headerEnd);

        ContainerNodeDescriptor container = 
            new ContainerNodeDescriptor(
                nodeKind.getLabel(), name, nodeLocationSpan, 
                new NodeSpan(startOffset, brace), 
                new NodeSpan(endOffset, headerEnd),
                null);

        this.currentContainer.addChild(container);
        // Pushed as a pair; closeContainer pops the saved end and the parent together.
        this.endOffsetStack.push(Integer.valueOf(headerEnd));
        this.containerStack.push(this.currentContainer);
        this.offset = brace;
        this.currentContainer = container;
        return PROCESS_CONTINUE;
    }

    /**
     * Undoes openContainer. Directives lying wholly before the node's end are placed first, so
     * they land inside the container. Then the running offset jumps to the saved end, and the
     * parent becomes current again.
     */
    private int closeContainer(IASTNode node)
    {
        if (this.skippedNodes.contains(node)) {
            return PROCESS_CONTINUE;
        }
        int endOffset = getNodeEndOffset(node);

        if (isInsidePendingNode(endOffset)) {
            emitPendingNodesUntil(endOffset);
        }
        // When the current container's footer ends after this node, the current container is an
        // enclosing one, as happens after addNode closed this container early, so nothing is
        // popped.
        if (isEnclosedByCurrentContainer(node)) {
            return PROCESS_CONTINUE;
        }
        this.currentContainer.setEndTextStartOffSet(this.offset + 1);
        this.offset = ((Integer)this.endOffsetStack.pop()).intValue();
        this.currentContainer = ((ContainerNodeDescriptor)this.containerStack.pop());
        return PROCESS_CONTINUE;
    }

    /**
     * Relies on ascending start order and stops at the first directive starting past end. Both
     * bounds are exclusive, so a directive starting exactly at start or end does not count.
     */
    private boolean hasPendingNodeWithin(int start, int end)
    {
        if (this.pendingNodes.isEmpty()) {
            return false;
        }

        for (Iterator iterator = this.pendingNodes.iterator(); iterator.hasNext();) { NodeDescriptor pending = (NodeDescriptor)iterator.next();
            int offset = pending.getSpan().getStartOffset();
            if (offset > end) {
                return false;
            }
            if ((start < offset) && (offset < end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes at a branch directive only when an if is open and the if and endif directives among
     * the current children balance, meaning the open if began outside this container. For example,
     * children [if, endif] give level 0 and the container closes; children [if] give level 1, so
     * the branch belongs to an inner if.
     */
    private boolean shouldCloseContainer(NodeDescriptor node)
    {
        if (this.openIfStack.isEmpty()) {
            return false;
        }
        if (!NodeKind.isBranchDirective(node.getType())) {
            return false;
        }
        if (this.currentContainer instanceof FileDescriptor) {
            return false;
        }

        int nestingLevel = 0;

        for (int i = 0; i < this.currentContainer.getChildrenCount(); i++) {
            NodeDescriptor descriptor = (NodeDescriptor)this.currentContainer.getChildren().get(i);

            if (NodeKind.isIfDirective(descriptor.getType()))
                nestingLevel++;
            else if (NodeKind.isEndifDirective(descriptor.getType()))
                nestingLevel--;
        }
        if (nestingLevel == 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the next pending directive lies wholly before the node's start.
     */
    private boolean hasPendingNodeBefore(IASTNode nodeToAdd)
    {
        int origin = getNodeOffset(nodeToAdd);
        return isInsidePendingNode(origin);
    }

    private boolean isInsidePendingNode(int origin)
    {
        if (this.pendingNodes.isEmpty()) {
            return false;
        }
        NodeDescriptor pendingNode = (NodeDescriptor)this.pendingNodes.get(0);

        int nodeStartOffset = pendingNode.getSpan().getStartOffset();
        int nodeEndOffset = pendingNode.getSpan().getEndOffset();

        // Holds when the first pending directive both starts and ends before origin: directive
        // 10..20 with origin 25 gives true, and origin 15 gives false. An origin of -1 always
        // gives false.
        if ((origin > nodeStartOffset) && (nodeEndOffset < origin)) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether pending directives fall inside the node's text. Inside an open if with a
     * matching endif still pending, it is true only when the node ends before that endif.
     * Otherwise it is true when the node ends after the next directive starts.
     */
    private boolean shouldDropPendingNodes(IASTNode nodeToAdd)
    {
        if (this.pendingNodes.isEmpty()) {
            return false;
        }

        int endOffset = getNodeEndOffset(nodeToAdd);

        if (!this.openIfStack.empty()) {
            NodeDescriptor matchingEndif = findMatchingEndif();

            if (matchingEndif != null) {
                if (endOffset < matchingEndif.getSpan().getStartOffset())
                    return true;
                return false;
            }
        }
        NodeDescriptor pendingNode = (NodeDescriptor)this.pendingNodes.get(0);
        if (endOffset > pendingNode.getSpan().getStartOffset()) {
            return true;
        }
        return false;
    }

    private boolean startsOnNewLine(IASTNode node)
    {
        int nodeFirstOffSet = getNodeOffset(node);
        return isOnNewLine(nodeFirstOffSet);
    }

    /**
     * True only for the first child of a non-file container that starts on a later line than the
     * running offset; otherwise the gap simply becomes part of the next node's text.
     */
    private boolean isOnNewLine(int nodeStartOffset)
    {
        if ((this.currentContainer instanceof FileDescriptor)) {
            return false;
        }
        if (this.currentContainer.getChildrenCount() > 0) {
            return false;
        }

        int currentLine = this.lineIndex.lineIndexOf(this.offset);
        int nodeLine = this.lineIndex.lineIndexOf(nodeStartOffset);

        if (nodeLine == currentLine) {
            return false;
        }
        return true;
    }

    /**
     * Several declarations always count as a braced block. Otherwise the first brace after the
     * node start is compared with where the body begins. A brace before the first declaration, or
     * before the node end when there is none, counts as a block. A brace found only after that
     * point, such as one in a function body, does not.
     */
    private boolean hasOpeningBrace(ICPPASTLinkageSpecification node)
    {
        IASTDeclaration[] declarations = node.getDeclarations();
        if (declarations.length > 1) {
            return true;
        }
        int headerStart = getNodeOffset(node);
        int headerEnd = this.source.indexOf('{', headerStart);

        if (headerEnd == -1) {
            return false;
        }
        int bodyStart = declarations.length > 0 ?
                getNodeOffset(declarations[0]) :
                getNodeEndOffset(node);

        if (headerEnd < bodyStart) {
            return true;
        }
        return false;
    }

    private boolean isEnclosedByCurrentContainer(IASTNode node)
    {
        int endOffset = getNodeEndOffset(node);
        int footerEnd = this.currentContainer.getFooterSpan().getEndOffset();

        if (footerEnd > endOffset) {
            return true;
        }
        // For the file, an equal end also counts, so a construct ending at the file's last index
        // never pops the file.
        if ((this.currentContainer instanceof FileDescriptor) && (endOffset == footerEnd)) {
            return true;
        }
        return false;
    }

    /**
     * Each emit removes the head, so the loop ends once the head no longer lies before the node or
     * the list is empty.
     */
    private void emitPendingNodesBefore(IASTNode nodeToAdd)
    {
        while (hasPendingNodeBefore(nodeToAdd))
            emitPendingNode();
    }

    private void emitPendingNodesUntil(int endOffset)
    {
        while (isInsidePendingNode(endOffset))
            emitPendingNode();
    }

    /**
     * Removes leading directives that start before the node's end and stops when the list empties;
     * it is reached only after shouldDropPendingNodes has seen a non-empty list.
     */
    private void dropPendingNodesBefore(IASTNode nodeToAdd)
    {
        int endOffset = getNodeEndOffset(nodeToAdd);
        NodeDescriptor pendingNode;
        while (endOffset > (pendingNode = (NodeDescriptor)this.pendingNodes.get(0)).getSpan().getStartOffset()) {
            this.pendingNodes.remove(0);
            if (this.pendingNodes.isEmpty()) {
                return;
            }
        }
    }

    private void emitPendingNode()
    {
        addNode((NodeDescriptor)this.pendingNodes.get(0));
        this.pendingNodes.remove(0);
    }

    /**
     * Extends the current container's text to the end of the current line and consumes that line,
     * so the next child's text starts on the following line.
     */
    private void setTextEndOffset()
    {
        int textEndOffSet = findLineEnd();
        this.currentContainer.setTextEndOffSet(textEndOffSet);
        this.offset = textEndOffSet;
    }

    /**
     * Scans forward from the running offset, which is itself included, for the first line break. A
     * CRLF pair returns the index of its LF, and with no break the source length is returned. For
     * class A {, CR, LF with the offset on the brace at 8, the result is 10.
     */
    private int findLineEnd()
    {
        int lineEnd;
        for (lineEnd = this.offset; 
            lineEnd < this.source.length(); lineEnd++) {
            char character = this.source.charAt(lineEnd);
            if ((character == '\r') || (character == '\n'))
                                        break;
        }
        if (lineEnd == this.source.length()) {
            return lineEnd;
        }
        String text = this.source.substring(lineEnd);

        if (text.startsWith("\r\n")) {
            return lineEnd + 1;
        }

        return lineEnd;
    }

    /**
     * Returns -1 when the node has no file location.
     */
    private static int getNodeOffset(IASTNode node)
    {
        IASTFileLocation fileLocation = node.getFileLocation();
        if (fileLocation == null) {
            return -1;
        }

        return fileLocation.getNodeOffset();
    }

    /**
     * Returns an inclusive end index: the node's end, widened by a same-line trailing comment,
     * then moved onto a directly following line break.
     */
    private int getNodeEndOffset(IASTNode node)
    {
        int endOffsetWithComments = getEndOffsetWithComments(node);
        return adjustToLineEnd(endOffsetWithComments);
    }

    /**
     * Chooses between the raw end and the comment map's comment-inclusive end. The
     * comment-inclusive end wins when there is no raw location, when comments are attached to the
     * node, or when both ends sit on one line. Otherwise the raw end is used.
     */
    private int getEndOffsetWithComments(IASTNode node)
    {
        int rawEndOffset = getRawEndOffset(node);
        int commentedNodeEndOffset = this.commentMap.getEndOffsetIncludingComments(node);

        if (rawEndOffset == -1) {
            return commentedNodeEndOffset;
        }

        if (this.commentMap.getAllCommentsForNode(node).size() > 0) {
            return commentedNodeEndOffset;
        }

        int lineIndexRawEndNode = this.lineIndex.lineIndexOf(rawEndOffset);

        int lineIndexCommentedNodeEndOffset = this.lineIndex.lineIndexOf(commentedNodeEndOffset);

        if (lineIndexRawEndNode == lineIndexCommentedNodeEndOffset) {
            return commentedNodeEndOffset;
        }
        return rawEndOffset;
    }

    private static int getRawEndOffset(IASTNode node)
    {
        IASTFileLocation fileLocation = node.getFileLocation();
        if (fileLocation == null) {
            return -1;
        }
        // Exclusive end, offset plus length: offset 10 with length 5 gives 15.
        return fileLocation.getNodeOffset() + fileLocation.getNodeLength();
    }

    /**
     * Turns an exclusive end into an inclusive one that swallows a directly following line break.
     * In int a; followed by LF, the end 6 sees the LF and returns 6; before a space it returns 5;
     * before CRLF it returns the LF index. At the source length the rest is empty and length minus
     * one is returned.
     */
    private int adjustToLineEnd(int endOffset)
    {
        String text = this.source.substring(endOffset);
        if (text.startsWith("\r\n")) {
            return endOffset + 1;
        }
        if ((text.startsWith("\r")) || (text.startsWith("\n"))) {
            return endOffset;
        }
        return endOffset - 1;
    }

    /**
     * Finds the pending endif that closes the innermost open if, counting nested if and endif
     * pairs; the level starts at 1 because an if is already open. Returns null when no such endif
     * is pending.
     */
    private NodeDescriptor findMatchingEndif()
    {
        int nestingLevel = this.openIfStack.empty() ? 0 : 1;
        int i = 0;
        while (i < this.pendingNodes.size()) {
            NodeDescriptor node = (NodeDescriptor)this.pendingNodes.get(i);
            String type = node.getType();

            if (NodeKind.isIfDirective(type))
                nestingLevel++;
            else if (NodeKind.isEndifDirective(type)) {
                nestingLevel--;
                if (nestingLevel == 0) {
                    return node;
                }
            }
            i++;
        }
        return null;
    }

    private NodeDescriptor getLastChild()
    {
        List children = this.currentContainer.getChildren();
        // A container with no children list yields null here.
        if (children == null) {
            return null;
        }

        return (NodeDescriptor)children.get(children.size() - 1);
    }

    /**
     * Maps each macro name to its definition offset for DirectiveScanner; a name defined twice
     * keeps the entry that comes later in the array.
     */
    private HashMap getMacroOffsets()
    {
        HashMap macroOffsets = new HashMap();
        IASTPreprocessorMacroDefinition[] macros = this.translationUnit.getMacroDefinitions();

        if (macros.length == 0) {
            return macroOffsets;
        }
        for (int i = 0; i < macros.length; i++) {
            IASTPreprocessorMacroDefinition macro = macros[i];
            macroOffsets.put(joinNames(new IASTName[] { macro.getName() }), Integer.valueOf(getNodeOffset(macro)));
        }
        return macroOffsets;
    }

    /**
     * Collects only preprocessor problems flagged as errors; warnings are dropped.
     */
    private List getPreprocessorErrors()
    {
        List preprocessorErrors = new ArrayList();
        IASTProblem[] problems = this.translationUnit.getPreprocessorProblems();

        if (problems.length == 0) {
            return preprocessorErrors;
        }
        for (int i = 0; i < problems.length; i++) {
            IASTProblem problem = problems[i];
            if (problem.isError())
                preprocessorErrors.add(toParsingError(problem));
        }
        return preprocessorErrors;
    }

    private ParsingError toParsingError(IASTProblem problem)
    {
        // The problem's start offset becomes a line-based Location through the line index.
        Location location = this.lineIndex.toLocation(problem.getSourceStart());
        return new ParsingError(location, problem.getMessage());
    }

    /**
     * Uses only the first declarator. The specific declarator interfaces are tested before the
     * CPPASTDeclarator class, so a declarator matching both gets the specific kind.
     */
    private static NodeKind getDeclarationKind(IASTSimpleDeclaration declaration)
    {
        IASTDeclarator declarator =
                declaration.getDeclarators()[0];

        if ((declarator instanceof ICPPASTFieldDeclarator)) {
            return NodeKind.FIELD;
        }
        if ((declarator instanceof ICPPASTFunctionDeclarator)) {
            return getFunctionKind(
                    (ICPPASTFunctionDeclarator)declarator);
        }

        if ((declarator instanceof CPPASTDeclarator)) {
            return classifyVariable(declaration);
        }
        return NodeKind.VARIABLE;
    }

    /**
     * The typedef storage class wins. Anything not at file scope, including a variable inside a
     * namespace, is a FIELD.
     */
    private static NodeKind classifyVariable(IASTSimpleDeclaration simpleDefinition)
    {
        IASTDeclSpecifier declSpecifier = simpleDefinition.getDeclSpecifier();

        if (declSpecifier.getStorageClass() == IASTDeclSpecifier.sc_typedef) {
            return NodeKind.TYPEDEF;
        }
        if (!isFileScope(simpleDefinition)) {
            return NodeKind.FIELD;
        }
        return NodeKind.VARIABLE;
    }

    /**
     * File scope means directly in the translation unit, or in a linkage specification that is
     * itself at file scope, so int x; inside a top-level extern block stays a VARIABLE.
     */
    private static boolean isFileScope(IASTSimpleDeclaration simpleDefinition)
    {
        IASTNode parent = simpleDefinition.getParent();
        if ((parent instanceof IASTTranslationUnit)) {
            return true;
        }
        return ((parent instanceof ICPPASTLinkageSpecification)) && 
            ((parent.getParent() instanceof IASTTranslationUnit));
    }

    private static NodeKind getFunctionKind(ICPPASTFunctionDeclarator declarator)
    {
        return getNameKind((ICPPASTName)declarator.getName());
    }

    /**
     * Walks a qualified name down to its last segment, so A::operator== still yields OPERATOR and
     * A::~A is judged by its binding. The trailing FUNCTION is reached only when the walk ends on
     * null.
     */
    private static NodeKind getNameKind(ICPPASTName name)
    {
        ICPPASTName nestedName = name;
        while (true) {
            if ((nestedName instanceof ICPPASTOperatorName)) {
                return NodeKind.OPERATOR;
            }
            if ((nestedName instanceof ICPPASTConversionName)) {
                return NodeKind.CONVERSION_OPERATOR;
            }
            if (!(nestedName instanceof ICPPASTQualifiedName)) {
                break;
            }
            nestedName = (ICPPASTName)nestedName.getLastName();
        }

        if ((nestedName instanceof ICPPASTName)) {
            return getBindingKind(nestedName.resolveBinding());
        }
        return NodeKind.FUNCTION;
    }

    /**
     * Ordinary methods and any other bindings fall through to FUNCTION; only constructors and
     * destructors get their own kinds.
     */
    private static NodeKind getBindingKind(IBinding binding)
    {
        if ((binding instanceof ICPPConstructor)) {
            return NodeKind.CONSTRUCTOR;
        }
        if ((binding instanceof ICPPMethod)) {
            if (((ICPPMethod)binding).isDestructor()) {
                return NodeKind.DESTRUCTOR;
            }
        }
        return NodeKind.FUNCTION;
    }

    private static NodeKind getCompositeKind(ICPPASTCompositeTypeSpecifier specifier)
    {
        NodeKind kind;
        switch (specifier.getKey()) {
        case ICPPASTCompositeTypeSpecifier.k_struct:
            kind = NodeKind.STRUCT;
            break;
        case ICPPASTCompositeTypeSpecifier.k_union:
            kind = NodeKind.UNION;
            break;
        case ICPPASTCompositeTypeSpecifier.k_class:
            kind = NodeKind.CLASS;
            break;
        default:
            kind = NodeKind.UNKNOWN;
        }

        return kind;
    }

    private static NodeKind getElaboratedKind(ICPPASTElaboratedTypeSpecifier specifier)
    {
        NodeKind kind;
        switch (specifier.getKind()) {
        case ICPPASTElaboratedTypeSpecifier.k_class:
            kind = NodeKind.CLASS;
            break;
        case ICPPASTElaboratedTypeSpecifier.k_struct:
            kind = NodeKind.STRUCT;
            break;
        case ICPPASTElaboratedTypeSpecifier.k_union:
            kind = NodeKind.UNION;
            break;
        case ICPPASTElaboratedTypeSpecifier.k_enum:
            kind = NodeKind.ENUM;
            break;
        default:
            kind = NodeKind.UNKNOWN;
        }

        return kind;
    }

    /**
     * A single name is returned as is; several are joined with a comma and a space, so a and b
     * build a, b plus a trailing separator, which is trimmed to a, b.
     */
    private static String joinNames(IASTName[] ns)
    {
        if (ns.length == 1) {
            return ns[0].toString();
        }

        StringBuilder joinedNames = new StringBuilder(ns.length);

        for (IASTName n : ns) {
            joinedNames.append(n.toString()).append(", ");
        }
        joinedNames.delete(
                joinedNames.length() - 2, joinedNames.length());

        return joinedNames.toString();
    }

    private FileDescriptor fileDescriptor;
    /**
     * Index of the last source character already covered by a node, -1 before any; the next node's
     * text starts at offset + 1.
     */
    private int offset;
    /**
     * Inclusive end of each open container, popped together with containerStack.
     */
    private Stack endOffsetStack;
    private ContainerNodeDescriptor currentContainer;
    /**
     * Parents of the open containers; the top is the parent of currentContainer.
     */
    private Stack containerStack;
    /**
     * Opening conditional directives placed so far and not yet matched by an endif.
     */
    private Stack openIfStack;
    /**
     * Scanned directives not yet placed, consumed from the head.
     */
    private List pendingNodes;
    /**
     * Containers that were not opened because a directive sat in their header; closeContainer
     * ignores them.
     */
    private List skippedNodes;
    private NodeCommentMap commentMap;
    private SourceLocator lineIndex;
    private IASTTranslationUnit translationUnit;
    private String source;
    private String fileName;
}
