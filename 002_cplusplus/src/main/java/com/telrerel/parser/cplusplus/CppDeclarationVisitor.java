/*
 * Walks a CDT C++ syntax tree and turns its declarations into a tree of descriptors that split the
 * source text into consecutive, non-overlapping spans. visit(IASTTranslationUnit) must run first,
 * because it creates every piece of working state; leave(IASTTranslationUnit) then places any
 * directives still waiting. Each declaration either becomes a leaf through addLeafNode, or opens a
 * container through openContainerNode that the matching leave closes through closeContainerNode.
 * Conditional directives placed from pendingNodes are tracked on scopeStack. A branch directive
 * can close a container early, and a container whose header holds a directive is never opened; its
 * node goes into deferredNodes so its leave is ignored.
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
 * Builds a FileDescriptor tree of C++ declarations from a CDT AST while walking it in source
 * order. Spans use inclusive ends, and currentOffset is the last character already given to a
 * node, so every new node starts at currentOffset + 1. Descriptors from DirectiveScanner wait
 * in pendingNodes and are placed, front first, once the walk passes their offsets. The return
 * values are ASTVisitor codes, and PROCESS_SKIP keeps a node's children from being visited.
 */
public final class CppDeclarationVisitor extends ASTVisitor
{
	/**
	 * Root of the result and the bottom-most container, so children outside any namespace, class
	 * or linkage block land here.
	 */
	private FileDescriptor fileDescriptor;
	/**
	 * Starts at -1 so the first node placed begins at offset 0.
	 */
	private int currentOffset;
	/**
	 * Pushed and popped together with containerStack; holds the inclusive end offset of each open
	 * container, which becomes currentOffset again when that container closes.
	 */
	private Stack containerEndOffsets;
	/**
	 * Container that receives every new child; replaced on open and restored from containerStack
	 * on close.
	 */
	private ContainerNodeDescriptor currentContainer;
	private Stack containerStack;
	/**
	 * Conditional directives that have been placed and not yet matched by an end directive; push
	 * and pop happen only in flushFirstPendingNode.
	 */
	private Stack scopeStack;
	/**
	 * Only the front element is ever compared with an offset, so placement relies on this list
	 * staying in source order.
	 */
	private List pendingNodes;
	/**
	 * AST nodes that openContainerNode declined to open; closeContainerNode checks this list so
	 * their leave pops nothing.
	 */
	private List deferredNodes;
	/**
	 * Consulted by getNodeEndOffset to decide whether comments after a node belong to it.
	 */
	private NodeCommentMap commentMap;
	/**
	 * Turns character offsets into line indices and location spans for every descriptor.
	 */
	private SourceLocator locationMapper;
	private IASTTranslationUnit translationUnit;
	private String sourceText;
	private String fileName;

	public CppDeclarationVisitor(String fileName, String sourceText)
	{
		// With true, ASTVisitor sets all of its shouldVisit flags, so every kind of node reaches
		// the visit and leave overloads below.
		super(true);
		this.fileName = fileName;
		this.sourceText = sourceText;
	}

	public final int visit(IASTTranslationUnit ast)
	{
		translationUnit = ast;
		locationMapper = new SourceLocator(sourceText);
		commentMap = ASTCommenter.getCommentedNodeMap(translationUnit);
		// Macro definition offsets go to the scanner together with the text; its result becomes
		// the queue of directive descriptors waiting for placement.
		pendingNodes = new DirectiveScanner(sourceText, locationMapper, collectMacroOffsets()).scanDirectives();
		deferredNodes = new ArrayList();
		// Inclusive index of the last character, e.g. 100 characters give 99; empty text gives 0
		// rather than -1.
		int fileEnd = Math.max(0, sourceText.length() - 1);
		List preprocessorErrors = collectPreprocessorErrors();
		// The file's footer is the single last character, and the error flag is set as soon as any
		// preprocessor error exists.
		fileDescriptor = new FileDescriptor(NodeKind.FILE.getLabel(), fileName, locationMapper.locationSpan(0, fileEnd), new NodeSpan(fileEnd, fileEnd), !preprocessorErrors.isEmpty(), null, preprocessorErrors);
		currentContainer = fileDescriptor;
		scopeStack = new Stack();
		containerStack = new Stack();
		containerEndOffsets = new Stack();
		currentOffset = -1;
		return PROCESS_CONTINUE;
	}

	/**
	 * Directives after the last declaration are still queued at this point, so they are all placed
	 * now as trailing children of whatever container is current.
	 */
	public final int leave(IASTTranslationUnit ast)
	{
		while (pendingNodes.size() > 0)
			flushFirstPendingNode();

		// Whatever follows the last placed character is recorded as the file's closing text.
		fileDescriptor.setEndTextStartOffSet(currentOffset + 1);
		return PROCESS_CONTINUE;
	}

	public final int visit(ICPPASTNamespaceDefinition definition)
	{
		// Such a namespace is not opened, but PROCESS_CONTINUE still lets its members be visited
		// and attached to the enclosing container.
		if (SourceLocator.isNamespaceOutsideRegularCode(definition))
		{
			return PROCESS_CONTINUE;
		} else
		{
			String namespaceName = namesToString(new IASTName[] {
				definition.getName()
			});
			return openContainerNode(definition, NodeKind.NAMESPACE, namespaceName);
		}
	}

	public final int leave(ICPPASTNamespaceDefinition definition)
	{
		// Must apply the same test as visit; closing a namespace that was never opened would pop
		// an unrelated container.
		if (SourceLocator.isNamespaceOutsideRegularCode(definition))
			return PROCESS_CONTINUE;
		else
			return closeContainerNode(definition);
	}

	public final int visit(IASTDeclaration declaration)
	{
		// PROCESS_SKIP here drops the whole subtree, so nothing inside it is described either.
		if (SourceLocator.isDeclarationOutsideRegularCode(declaration))
			return PROCESS_SKIP;
		if (declaration instanceof IASTASMDeclaration)
		{
			IASTASMDeclaration asmDecl = (IASTASMDeclaration)declaration;
			// Inline assembly gets an empty name.
			return addLeafNode(asmDecl, NodeKind.ASM, "");
		}
		if (declaration instanceof IASTSimpleDeclaration)
		{
			IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration)declaration;
			IASTDeclSpecifier declSpecifier = simpleDeclaration.getDeclSpecifier();
			// Any specifier kind not handled below leaves this value, so the declaration produces
			// no node and its children are skipped.
			int res = PROCESS_SKIP;
			if (declSpecifier instanceof ICPPASTSimpleDeclSpecifier)
			{
				// a lone ";" is not reported
				if (simpleDeclaration.getDeclarators().length > 0 || !simpleDeclaration.getRawSignature().equals(";"))
					res = addDeclarators(simpleDeclaration, simpleDeclaration.getDeclarators());
			}
			else if (declSpecifier instanceof ICPPASTNamedTypeSpecifier)
			{
				ICPPASTNamedTypeSpecifier node = (ICPPASTNamedTypeSpecifier)declSpecifier;
				// With declarators the declared names are used, e.g. "Foo a, b;" gives "a, b";
				// without them the type name itself becomes the leaf, classified by storage.
				if (simpleDeclaration.getDeclarators().length > 0)
				{
					res = addDeclarators(simpleDeclaration, simpleDeclaration.getDeclarators());
				} else
				{
					NodeKind nodeType = classifyStorage(simpleDeclaration);
					res = addLeafNode(simpleDeclaration, nodeType, namesToString(new IASTName[] {
						node.getName()
					}));
				}
			}
			else if (declSpecifier instanceof ICPPASTElaboratedTypeSpecifier)
			{
				ICPPASTElaboratedTypeSpecifier node = (ICPPASTElaboratedTypeSpecifier)declSpecifier;
				if (simpleDeclaration.getDeclarators().length > 0)
				{
					res = addDeclarators(simpleDeclaration, simpleDeclaration.getDeclarators());
				} else
				{
					// No declarators means a bare declaration such as "class Foo;", which becomes
					// a leaf named after the type.
					NodeKind nt = NodeKind.UNKNOWN;
					switch (node.getKind())
					{
					case ICPPASTElaboratedTypeSpecifier.k_class:
						nt = NodeKind.CLASS;
						break;

					case ICPPASTElaboratedTypeSpecifier.k_union:
						nt = NodeKind.UNION;
						break;

					case ICPPASTElaboratedTypeSpecifier.k_enum:
						nt = NodeKind.ENUM;
						break;

					case ICPPASTElaboratedTypeSpecifier.k_struct:
						nt = NodeKind.STRUCT;
						break;

					default:
						nt = NodeKind.UNKNOWN;
						break;
					}
					res = addLeafNode(simpleDeclaration, nt, namesToString(new IASTName[] {
						node.getName()
					}));
				}
			}
			else if (declSpecifier instanceof ICPPASTEnumerationSpecifier)
			{
				ICPPASTEnumerationSpecifier node = (ICPPASTEnumerationSpecifier)declSpecifier;
				if (simpleDeclaration.getDeclarators().length > 0)
				{
					res = addDeclarators(simpleDeclaration, simpleDeclaration.getDeclarators());
				} else
				{
					res = addLeafNode(simpleDeclaration, NodeKind.ENUM, namesToString(new IASTName[] {
						node.getName()
					}));
				}
			}
			else if (declSpecifier instanceof ICPPASTCompositeTypeSpecifier)
			{
				ICPPASTCompositeTypeSpecifier node = (ICPPASTCompositeTypeSpecifier)declSpecifier;
				// A body followed by names: "typedef struct {...} T;" opens a TYPEDEF container
				// named T, while "struct S {...} s;" collapses into a single leaf, whose
				// PROCESS_SKIP hides the members.
				if (simpleDeclaration.getDeclarators().length > 0)
				{
					NodeKind nodeType = classifyDeclaration(simpleDeclaration);
					String nodeName = namesToString(SourceLocator.declaratorNames(simpleDeclaration.getDeclarators()));
					if (nodeType != NodeKind.TYPEDEF)
						res = addLeafNode(simpleDeclaration, nodeType, nodeName);
					else
						res = openContainerNode(simpleDeclaration, nodeType, nodeName);
				} else
				{
					// A plain definition such as "struct S {...};" opens a container; a key other
					// than class, union or struct stays UNKNOWN.
					NodeKind nt = NodeKind.UNKNOWN;
					switch (node.getKey())
					{
					case ICPPASTCompositeTypeSpecifier.k_class:
						nt = NodeKind.CLASS;
						break;

					case ICPPASTCompositeTypeSpecifier.k_union:
						nt = NodeKind.UNION;
						break;

					case ICPPASTCompositeTypeSpecifier.k_struct:
						nt = NodeKind.STRUCT;
						break;
					}
					res = openContainerNode(simpleDeclaration, nt, namesToString(new IASTName[] {
						node.getName()
					}));
				}
			}
			return res;
		}
		if (declaration instanceof ICPPASTFunctionDefinition)
		{
			ICPPASTFunctionDefinition functionDefinition = (ICPPASTFunctionDefinition)declaration;
			// The cast assumes every function definition carries a function declarator; the body
			// is never visited because addLeafNode returns PROCESS_SKIP.
			ICPPASTFunctionDeclarator functionDecl = (ICPPASTFunctionDeclarator)functionDefinition.getDeclarator();
			NodeKind nodeType = classifyFunctionDeclarator(functionDecl);
			return addLeafNode(functionDefinition, nodeType, namesToString(new IASTName[] {
				SourceLocator.functionDefinitionName(functionDefinition)
			}));
		}
		if (declaration instanceof ICPPASTLinkageSpecification)
		{
			ICPPASTLinkageSpecification linkageDecl = (ICPPASTLinkageSpecification)declaration;
			// The linkage literal, e.g. "C", serves as the node name.
			String type = linkageDecl.getLiteral().toString();
			// "extern "C" int f();" becomes one leaf, while a braced block becomes a container
			// whose declarations are visited as children.
			if (!isBlockLinkage(linkageDecl))
				return addLeafNode(linkageDecl, NodeKind.LINKAGE_SPECIFICATION, type);
			else
				return openContainerNode(linkageDecl, NodeKind.LINKAGE_SPECIFICATION, type);
		}
		if (declaration instanceof ICPPASTUsingDeclaration)
		{
			ICPPASTUsingDeclaration usingDeclaration = (ICPPASTUsingDeclaration)declaration;
			return addLeafNode(usingDeclaration, NodeKind.USING_DECLARATION, namesToString(new IASTName[] {
				usingDeclaration.getName()
			}));
		}
		if (declaration instanceof ICPPASTUsingDirective)
		{
			ICPPASTUsingDirective usingDirective = (ICPPASTUsingDirective)declaration;
			String name = usingDirective.getQualifiedName().toString();
			return addLeafNode(usingDirective, NodeKind.USING, name);
		}
		if (declaration instanceof ICPPASTTemplateDeclaration)
		{
			ICPPASTTemplateDeclaration templateDecl = (ICPPASTTemplateDeclaration)declaration;
			// Only template function definitions become leaves here; other templates continue, so
			// their inner declaration is visited and classified on its own.
			if (templateDecl.getDeclaration() instanceof ICPPASTFunctionDefinition)
			{
				String templateName = namesToString(new IASTName[] {
					SourceLocator.templateDefinitionName(templateDecl)
				});
				return addLeafNode(templateDecl, NodeKind.FUNCTION, templateName);
			} else
			{
				return PROCESS_CONTINUE;
			}
		}
		if (declaration instanceof IASTProblemDeclaration)
		{
			IASTProblemDeclaration problem = (IASTProblemDeclaration)declaration;
			IASTProblem node = problem.getProblem();
			// Only problems flagged as errors are recorded, and the problem declaration itself
			// gets no node.
			if (node.isError())
				fileDescriptor.addParsingError(toParsingError(node));
		}
		return PROCESS_SKIP;
	}

	/**
	 * Closes exactly the containers opened in visit: composite types without declarators,
	 * typedef'd composites, and block linkage specifications.
	 */
	public final int leave(IASTDeclaration declaration)
	{
		if (SourceLocator.isDeclarationOutsideRegularCode(declaration))
			return PROCESS_SKIP;
		if (declaration instanceof IASTSimpleDeclaration)
		{
			IASTSimpleDeclaration simpleDecl = (IASTSimpleDeclaration)declaration;
			IASTDeclSpecifier declSpecifier = simpleDecl.getDeclSpecifier();
			int res = PROCESS_SKIP;
			if (declSpecifier instanceof ICPPASTCompositeTypeSpecifier)
			{
				if (simpleDecl.getDeclarators().length > 0)
				{
					NodeKind nodeType = classifyDeclaration(simpleDecl);
					if (nodeType == NodeKind.TYPEDEF)
						res = closeContainerNode(simpleDecl);
				} else
				{
					res = closeContainerNode(simpleDecl);
				}
			}
			return res;
		}
		if (declaration instanceof ICPPASTLinkageSpecification)
		{
			ICPPASTLinkageSpecification linkageDecl = (ICPPASTLinkageSpecification)declaration;
			if (isBlockLinkage(linkageDecl))
				return closeContainerNode(linkageDecl);
		}
		return PROCESS_SKIP;
	}

	public final FileDescriptor getFileDescriptor()
	{
		return fileDescriptor;
	}

	/**
	 * One leaf covers every declarator of the declaration; its kind comes from the first
	 * declarator and its name joins all names with ", ".
	 */
	private int addDeclarators(IASTSimpleDeclaration declaration, IASTDeclarator declarators[])
	{
		NodeKind nodeType = classifyDeclaration(declaration);
		return addLeafNode(declaration, nodeType, namesToString(SourceLocator.declaratorNames(declarators)));
	}

	/**
	 * First places directives lying wholly before the node, then drops queued directives that fall
	 * inside the node's span, then gives the node all text from currentOffset + 1 through its end.
	 */
	private int addLeafNode(IASTNode node, NodeKind nodeType, String name)
	{
		if (hasPendingBefore(node))
			flushPendingBefore(node);
		boolean needFlush = false;
		checkPending:
		if (!pendingNodes.isEmpty())
		{
			int endOffset = getNodeEndOffset(node);
			if (!scopeStack.empty())
			{
				// look for the pending node that closes the currently open scope
				int count = scopeStack.empty() ? 0 : 1;
				NodeDescriptor pendingEndDecl = null;
				// Finds the end directive closing the open scope, counting nested starts: for
				// queued [#if, #endif, #endif] the count goes 2, 1, 0, selecting the second
				// #endif.
				for (int i = 0; i < pendingNodes.size(); i++)
				{
					NodeDescriptor candidate = (NodeDescriptor)pendingNodes.get(i);
					if (NodeKind.isIfDirective(candidate.getType()))
					{
						count++;
						continue;
					}
					if (NodeKind.isEndifDirective(candidate.getType()) && --count == 0)
					{
						pendingEndDecl = candidate;
						break;
					}
				}

				if (pendingEndDecl != null)
				{
					// Directives inside the node are dropped only when the node ends before that
					// closing directive; a node reaching past it keeps the queue intact.
					needFlush = endOffset < pendingEndDecl.getSpan().getStartOffset();
					break checkPending;
				}
			}
			NodeDescriptor pendingNode = (NodeDescriptor)pendingNodes.get(0);
			// Outside any scope, the node overlaps the front directive when its end lies beyond
			// that directive's start.
			if (endOffset > pendingNode.getSpan().getStartOffset())
				needFlush = true;
		}
		if (needFlush)
		{
			int nodeEndOffset = getNodeEndOffset(node);
			// Removed descriptors are discarded, not placed, so directives inside a leaf's text
			// never appear in the tree; removal stops at the first directive starting at or after
			// the node's end.
			while (nodeEndOffset > ((NodeDescriptor)pendingNodes.get(0)).getSpan().getStartOffset())
			{
				pendingNodes.remove(0);
				if (pendingNodes.isEmpty())
					break;
			}
		}
		// Only for the first child of a non-file container on a later line: the rest of the header
		// line goes to the container, so the child begins on its own line.
		if (needsLineSkip(node))
			skipToLineEnd();
		// Starting at currentOffset + 1 hands any whitespace or comments since the previous node
		// to this node.
		int startOffset = currentOffset + 1;
		int endOffset = getNodeEndOffset(node);
		NodeLocationSpan locationSpan = locationMapper.locationSpan(startOffset, endOffset);
		NodeSpan span = new NodeSpan(startOffset, endOffset);
		NodeDescriptor nodeDescriptor = new NodeDescriptor(nodeType.getLabel(), name, locationSpan, span);
		currentContainer.addChild(nodeDescriptor);
		currentOffset = endOffset;
		return PROCESS_SKIP;
	}

	/**
	 * The header runs from currentOffset + 1 to the first '{' at or after the node start, and the
	 * footer from the last '}' at or before the node end to that end. E.g. "namespace a {\n int
	 * x;\n}\n", assuming the comment map adds nothing, gives header 0..12 and footer 22..23, and
	 * the first child starts at 13.
	 */
	private int openContainerNode(IASTNode node, NodeKind nodeType, String name)
	{
		if (hasPendingBefore(node))
			flushPendingBefore(node);
		if (needsLineSkip(node))
			skipToLineEnd();
		int rawStart = getNodeOffset(node);
		int rawEnd = getNodeEndOffset(node);
		int startOffset = currentOffset + 1;
		boolean hasPendingPrefix = false;
		int brOpenOffset = sourceText.indexOf('{', rawStart);
		if (!pendingNodes.isEmpty())
		{
			for (Iterator it = pendingNodes.iterator(); it.hasNext();)
			{
				NodeDescriptor pending = (NodeDescriptor)it.next();
				int pendingStart = pending.getSpan().getStartOffset();
				if (pendingStart > brOpenOffset)
					break;
				// A directive between the header start and the '{' means the header spans a
				// conditional, so the node is not made into a container.
				if (startOffset < pendingStart && pendingStart < brOpenOffset)
				{
					hasPendingPrefix = true;
					break;
				}
			}

		}
		// a pending node inside the header: the container is not opened
		if (hasPendingPrefix)
		{
			deferredNodes.add(node);
			// PROCESS_CONTINUE still visits the members, which then attach to the current,
			// enclosing container.
			return PROCESS_CONTINUE;
		}
		int brCloseOffset = sourceText.lastIndexOf('}', rawEnd);
		int endOffset = rawEnd;
		NodeLocationSpan locationSpan = locationMapper.locationSpan(startOffset, endOffset);
		NodeSpan headerSpan = new NodeSpan(startOffset, brOpenOffset);
		NodeSpan footerSpan = new NodeSpan(brCloseOffset, endOffset);
		ContainerNodeDescriptor containerNodeDescriptor = new ContainerNodeDescriptor(nodeType.getLabel(), name, locationSpan, headerSpan, footerSpan, null);
		currentContainer.addChild(containerNodeDescriptor);
		containerEndOffsets.push(Integer.valueOf(endOffset));
		containerStack.push(currentContainer);
		currentOffset = brOpenOffset;
		currentContainer = containerNodeDescriptor;
		return PROCESS_CONTINUE;
	}

	private int closeContainerNode(IASTNode node)
	{
		if (deferredNodes.contains(node))
			return PROCESS_CONTINUE;
		int endOffset = getNodeEndOffset(node);
		// Directives ending inside the body are placed now, before the close, so they become
		// children of this container.
		for (; isPendingNodeBefore(endOffset); flushFirstPendingNode());
		int containerEndOffset = getNodeEndOffset(node);
		int containerCurrentEndOffset = currentContainer.getFooterSpan().getEndOffset();
		boolean isEnclosedByCurrentContainer = false;
		// A current container reaching past this node means this node's container is no longer
		// current, so nothing is popped; at file level an equal end also means nothing to pop.
		if (containerCurrentEndOffset > containerEndOffset)
			isEnclosedByCurrentContainer = true;
		else
		if ((currentContainer instanceof FileDescriptor) && containerEndOffset == containerCurrentEndOffset)
			isEnclosedByCurrentContainer = true;
		if (isEnclosedByCurrentContainer)
		{
			return PROCESS_CONTINUE;
		} else
		{
			// Text after the last child up to the footer is the container's closing text;
			// currentOffset then jumps to the container's end and the parent becomes current
			// again.
			currentContainer.setEndTextStartOffSet(currentOffset + 1);
			currentOffset = ((Integer)containerEndOffsets.pop()).intValue();
			currentContainer = (ContainerNodeDescriptor)containerStack.pop();
			return PROCESS_CONTINUE;
		}
	}

	/**
	 * True only inside a conditional scope, for a branch directive, in a non-file container whose
	 * children so far hold as many start directives as end directives; flushFirstPendingNode then
	 * closes that container before placing the directive.
	 */
	private boolean isContainerBalanced(NodeDescriptor currentNodeDescriptor)
	{
		if (scopeStack.isEmpty())
			return false;
		if (!NodeKind.isBranchDirective(currentNodeDescriptor.getType()))
			return false;
		if (currentContainer instanceof FileDescriptor)
			return false;
		int openCount = 0;
		for (int i = 0; i < currentContainer.getChildrenCount(); i++)
		{
			NodeDescriptor node = (NodeDescriptor)currentContainer.getChildren().get(i);
			if (NodeKind.isIfDirective(node.getType()))
				openCount++;
			else
			if (NodeKind.isEndifDirective(node.getType()))
				openCount--;
		}

		if (openCount == 0)
			return true;
		else
			return false;
	}

	private boolean hasPendingBefore(IASTNode node)
	{
		int nodeOffset = getNodeOffset(node);
		return isPendingNodeBefore(nodeOffset);
	}

	/**
	 * Checks only the front directive and requires it to lie wholly before the offset: a span
	 * 10..20 gives true for 25 and false for 15.
	 */
	private boolean isPendingNodeBefore(int offset)
	{
		if (pendingNodes.isEmpty())
			return false;
		NodeDescriptor pendingNode = (NodeDescriptor)pendingNodes.get(0);
		int startOffset = pendingNode.getSpan().getStartOffset();
		int endOffset = pendingNode.getSpan().getEndOffset();
		return offset > startOffset && endOffset < offset;
	}

	private boolean needsLineSkip(IASTNode node)
	{
		int nodeOffset = getNodeOffset(node);
		return isNewLineBetween(nodeOffset);
	}

	private boolean isNewLineBetween(int offset)
	{
		if (currentContainer instanceof FileDescriptor)
			return false;
		if (currentContainer.getChildrenCount() > 0)
			return false;
		int fromLine = locationMapper.lineIndexOf(currentOffset);
		int toLine = locationMapper.lineIndexOf(offset);
		if (toLine == fromLine)
			return false;
		else
			return true;
	}

	/**
	 * More than one inner declaration always means a block. Otherwise the first '{' after the
	 * linkage start must precede the first inner declaration; with none, it is compared with the
	 * linkage end, so an empty braced block still counts.
	 */
	private boolean isBlockLinkage(ICPPASTLinkageSpecification linkageDecl)
	{
		IASTDeclaration declarations[] = linkageDecl.getDeclarations();
		if (declarations.length > 1)
			return true;
		int linkageOffset = getNodeOffset(linkageDecl);
		int leftBraceOffset = sourceText.indexOf('{', linkageOffset);
		// No '{' anywhere after the linkage start means the single-declaration form.
		if (leftBraceOffset == -1)
			return false;
		int declStart = declarations.length <= 0 ? getNodeEndOffset(linkageDecl) : getNodeOffset(declarations[0]);
		if (leftBraceOffset < declStart)
			return true;
		else
			return false;
	}

	private void flushPendingBefore(IASTNode node)
	{
		while (hasPendingBefore(node)) 
			flushFirstPendingNode();
	}

	/**
	 * Places the front queued directive as a child of the current container and removes it from
	 * the queue; conditional directives first adjust the previous leaf, the open container and
	 * scopeStack.
	 */
	private void flushFirstPendingNode()
	{
		NodeDescriptor node = (NodeDescriptor)pendingNodes.get(0);
		if (NodeKind.isConditionalDirective(node.getType()))
		{
			boolean needsClosingSpan = false;
			if (!scopeStack.isEmpty() && NodeKind.isBranchDirective(node.getType()))
			{
				// A branch directive inside the last leaf's span, e.g. #else at 60 within a leaf
				// 40..90, shortens that leaf to 40..59 and moves currentOffset to 59.
				NodeDescriptor lastNode = lastChildDescriptor();
				if (lastNode != null && !lastNode.IsContainer())
				{
					int lastEndOffset = lastNode.getSpan().getEndOffset();
					int currentWordStartOffset = node.getSpan().getStartOffset();
					if (currentWordStartOffset < lastEndOffset)
						needsClosingSpan = true;
				}
			}
			// cut the previous leaf so it ends right before this node
			if (needsClosingSpan)
			{
				NodeDescriptor lastNode = lastChildDescriptor();
				int startOffset = lastNode.getSpan().getStartOffset();
				int endOffset = node.getSpan().getStartOffset() - 1;
				NodeLocationSpan locationSpan = locationMapper.locationSpan(startOffset, endOffset);
				NodeSpan span = new NodeSpan(startOffset, endOffset);
				lastNode.setLocationSpan(locationSpan);
				lastNode.setSpan(span);
				currentOffset = endOffset;
			}
			if (isContainerBalanced(node))
			{
				// Closing early: the container ends at the end of the line holding its last child,
				// its location is recomputed from the header start, and the directive itself is
				// then placed into the parent.
				int containerStartOffset = currentContainer.getHeaderSpan().getStartOffset();
				int endTextStartOffset = currentOffset + 1;
				int containerEndOffset = adjustToLineEnd(endTextStartOffset);
				NodeLocationSpan locationSpan = locationMapper.locationSpan(containerStartOffset, containerEndOffset);
				currentContainer.setEndTextStartOffSet(endTextStartOffset);
				currentContainer.setEndTextEndOffSet(containerEndOffset);
				currentContainer.setLocationSpan(locationSpan);
				containerEndOffsets.pop();
				currentOffset = currentContainer.getFooterSpan().getEndOffset();
				currentContainer = (ContainerNodeDescriptor)containerStack.pop();
			}
			String nodeTypeId = node.getType();
			if (NodeKind.isIfDirective(nodeTypeId))
				scopeStack.push(node);
			else
			if (NodeKind.isEndifDirective(nodeTypeId) && scopeStack.size() > 0)
				scopeStack.pop();
		}
		int nodeStartOffset = node.getSpan().getStartOffset();
		int nodeEndOffset = node.getSpan().getEndOffset();
		if (isNewLineBetween(nodeStartOffset))
			skipToLineEnd();
		int startOffset = currentOffset + 1;
		int endOffset = nodeEndOffset;
		// Every directive's span is stretched or trimmed so it ends on its line break, keeping
		// whole lines inside the directive.
		endOffset = adjustToLineEnd(endOffset);
		NodeLocationSpan locationSpan = locationMapper.locationSpan(startOffset, endOffset);
		NodeSpan span = new NodeSpan(startOffset, endOffset);
		node.setLocationSpan(locationSpan);
		node.setSpan(span);
		currentContainer.addChild(node);
		currentOffset = endOffset;
		pendingNodes.remove(0);
	}

	/**
	 * Scans from currentOffset to the first '\r' or '\n', steps onto the '\n' of a "\r\n" pair so
	 * the pair is never split, and records that point as the container's text end; with no line
	 * break it stops at the text length.
	 */
	private void skipToLineEnd()
	{
		int i;
		for (i = currentOffset; sourceText.length() > i; i++)
		{
			char ch = sourceText.charAt(i);
			if (ch == '\r' || ch == '\n')
				break;
		}

		if (i != sourceText.length())
		{
			String textAhead = sourceText.substring(i);
			if (textAhead.startsWith("\r\n"))
				i++;
		}
		currentContainer.setTextEndOffSet(i);
		currentOffset = i;
	}

	private static int getNodeOffset(IASTNode node)
	{
		// Nodes without a file location report -1.
		IASTFileLocation fileLocation = node.getFileLocation();
		if (fileLocation == null)
			return -1;
		else
			return fileLocation.getNodeOffset();
	}

	/**
	 * The raw end is one past the node's last character; comment-inclusive ends are used when the
	 * map holds comments for the node.
	 */
	private int getNodeEndOffset(IASTNode node)
	{
		IASTFileLocation fileLocation = node.getFileLocation();
		int offset = fileLocation != null ? fileLocation.getNodeOffset() + fileLocation.getNodeLength() : -1;
		int adjustedOffset = commentMap.getEndOffsetIncludingComments(node);
		// trailing comments count only when they are on the node's own line
		adjustedOffset = offset != -1 ? commentMap.getAllCommentsForNode(node).size() <= 0 ? locationMapper.lineIndexOf(offset) != locationMapper.lineIndexOf(adjustedOffset) ? offset : adjustedOffset : adjustedOffset : adjustedOffset;
		// Converts the exclusive end into the inclusive offset of the last character the node
		// owns.
		return adjustToLineEnd(adjustedOffset);
	}

	/**
	 * Takes an exclusive end: a following line break is kept ("\r\n" keeps both characters),
	 * anything else steps back one. E.g. "int x;\n" at 0 gives 6, and "int x; int y;" gives 5.
	 */
	private int adjustToLineEnd(int nodeEndOffset)
	{
		String endTextAhead = sourceText.substring(nodeEndOffset);
		if (endTextAhead.startsWith("\r\n"))
			nodeEndOffset++;
		else
		if (!endTextAhead.startsWith("\r") && !endTextAhead.startsWith("\n"))
			nodeEndOffset--;
		return nodeEndOffset;
	}

	private NodeDescriptor lastChildDescriptor()
	{
		// Returns null for a container with no children, so callers check before reading spans.
		List children = currentContainer.getChildren();
		if (children == null || children.isEmpty())
			return null;
		else
			return (NodeDescriptor)children.get(children.size() - 1);
	}

	/**
	 * Maps each macro name to its definition offset for the directive scanner; for a name defined
	 * twice the later definition replaces the earlier one.
	 */
	private HashMap collectMacroOffsets()
	{
		HashMap macroOffsets = new HashMap();
		IASTPreprocessorMacroDefinition macroDefs[] = translationUnit.getMacroDefinitions();
		if (macroDefs.length == 0)
			return macroOffsets;
		for (int i = 0; i < macroDefs.length; i++)
		{
			IASTPreprocessorMacroDefinition macroDef = macroDefs[i];
			IASTName name = macroDef.getName();
			int offset = getNodeOffset(macroDef);
			macroOffsets.put(namesToString(new IASTName[] {
				name
			}), Integer.valueOf(offset));
		}

		return macroOffsets;
	}

	/**
	 * Warnings are dropped; only problems flagged as errors become entries and mark the file as
	 * erroneous.
	 */
	private List collectPreprocessorErrors()
	{
		List preprocErrors = new ArrayList();
		IASTProblem preprocProblems[] = translationUnit.getPreprocessorProblems();
		if (preprocProblems.length == 0)
			return preprocErrors;
		for (int i = 0; i < preprocProblems.length; i++)
		{
			IASTProblem preprocProblem = preprocProblems[i];
			if (preprocProblem.isError())
				preprocErrors.add(toParsingError(preprocProblem));
		}

		return preprocErrors;
	}

	private ParsingError toParsingError(IASTProblem cdtError)
	{
		// Only the problem's start offset is converted to a location, so each error points at a
		// single position.
		Location spanBegin = locationMapper.toLocation(cdtError.getSourceStart());
		String message = cdtError.getMessage();
		return new ParsingError(spanBegin, message);
	}

	private static NodeKind classifyFunctionDeclarator(ICPPASTFunctionDeclarator funcDecl)
	{
		return classifyName((ICPPASTName)funcDecl.getName());
	}

	private static NodeKind classifyDeclaration(IASTSimpleDeclaration declaration)
	{
		// Reads the first declarator only, so it needs at least one, and "int f(), x;" is
		// classified by f alone.
		IASTDeclarator declarator = declaration.getDeclarators()[0];
		NodeKind nodeType = NodeKind.UNKNOWN;
		if (declarator instanceof ICPPASTFieldDeclarator)
			return NodeKind.FIELD;
		if (declarator instanceof ICPPASTFunctionDeclarator)
			return classifyFunctionDeclarator((ICPPASTFunctionDeclarator)declarator);
		if (declarator instanceof CPPASTDeclarator)
		{
			nodeType = classifyStorage(declaration);
		}
		else
		{
			nodeType = NodeKind.VARIABLE;
		}
		return nodeType;
	}

	/**
	 * A typedef gives TYPEDEF. Declarations at file scope, or in a linkage specification at
	 * file scope, are VARIABLE. Any other level, including a namespace, gives FIELD.
	 */
	private static NodeKind classifyStorage(IASTSimpleDeclaration declaration)
	{
		IASTDeclSpecifier declSpecifier = declaration.getDeclSpecifier();
		NodeKind nodeType;
		if (declSpecifier.getStorageClass() == IASTDeclSpecifier.sc_typedef)
		{
			nodeType = NodeKind.TYPEDEF;
		}
		else
		{
			IASTNode parentNode = declaration.getParent();
			boolean isVariable = false;
			if (parentNode instanceof IASTTranslationUnit)
				isVariable = true;
			else
			if (parentNode instanceof ICPPASTLinkageSpecification)
			{
				// Only a linkage block directly at file scope counts; one nested in a namespace
				// still yields FIELD.
				IASTNode grandParent = parentNode.getParent();
				if (grandParent instanceof IASTTranslationUnit)
					isVariable = true;
			}
			if (!isVariable)
				nodeType = NodeKind.FIELD;
			else
				nodeType = NodeKind.VARIABLE;
		}
		return nodeType;
	}

	private static NodeKind classifyName(ICPPASTName name)
	{
		ICPPASTName result = name;
		// Qualified names are unwrapped to their last segment, so "A::B::~B" is judged by "~B".
		while (result instanceof ICPPASTQualifiedName) 
			result = (ICPPASTName)result.getLastName();
		if (result instanceof ICPPASTOperatorName)
			return NodeKind.OPERATOR;
		if (result instanceof ICPPASTConversionName)
		{
			return NodeKind.CONVERSION_OPERATOR;
		} else
		{
			// Constructors and destructors are recognised only through the resolved binding;
			// anything not matched is a FUNCTION.
			IBinding binding = result instanceof ICPPASTName ? result.resolveBinding() : null;
			if (binding instanceof ICPPConstructor)
				return NodeKind.CONSTRUCTOR;
			if (binding instanceof ICPPMethod && ((ICPPMethod)binding).isDestructor())
			{
				return NodeKind.DESTRUCTOR;
			} else
			{
				return NodeKind.FUNCTION;
			}
		}
	}

	/**
	 * A single name is returned as is; several are joined with ", " and the trailing separator is
	 * cut, e.g. [a, b] gives "a, b".
	 */
	private static String namesToString(IASTName names[])
	{
		String stringResult = "";
		if (names.length == 1)
			stringResult = names[0].toString();
		else
		{
			StringBuilder sb = new StringBuilder(names.length);
			for (IASTName name : names)
				sb.append(name.toString()).append(", ");

			sb.delete(sb.length() - 2, sb.length());
			stringResult = sb.toString();
		}
		return stringResult;
	}
}
