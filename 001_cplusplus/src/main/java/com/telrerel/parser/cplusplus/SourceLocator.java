/*
 * Converts character offsets in one source text into line and column locations, and tells whether
 * CDT declarations carry names that do not come from regular code. The offset methods share a
 * jface Document built once from the text. They report an offset outside 0 to the text length as
 * null or -1 instead of throwing. The static methods pick the relevant name out of each
 * declaration kind and pass it to hasNameOutsideRegularCode.
 */
package com.telrerel.parser.cplusplus;

import com.telrerel.treedescriptor.Location;
import com.telrerel.treedescriptor.NodeLocationSpan;

import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTImageLocation;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamespaceDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTemplateDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTUsingDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTUsingDirective;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

public class SourceLocator {
    private IDocument document;

    public SourceLocator(String text) {
        document = new Document(text);
    }

    /**
     * Either end may be null when its offset is out of range; the span is built anyway.
     */
    public NodeLocationSpan locationSpan(int startOffset, int endOffset) {
        Location start = toLocation(startOffset);
        Location end = toLocation(endOffset);
        return new NodeLocationSpan(start, end);
    }

    public Location toLocation(int offset) {
        try {
            int lineNumber = this.document.getLineOfOffset(offset);
            int column = offset - this.document.getLineOffset(lineNumber);
            return new Location(lineNumber + 1, column); // Document line indices are zero based.
        } catch (BadLocationException ex) {
            return null;
        }
    }

    /**
     * Gives a zero-based line index, unlike toLocation, and -1 for an offset out of range.
     */
    public int lineIndexOf(int offset) {
        try {
            return this.document.getLineOfOffset(offset);
        } catch (BadLocationException ex) {
            return -1;
        }
    }

    /**
     * Gives the offset of the first character on that offset's line. In the text ab, newline, cd,
     * offset 4 gives 3. An offset out of range gives -1.
     */
    public int lineStartOffset(int offset) {
        try {
            int lineIndex = this.document.getLineOfOffset(offset);
            return this.document.getLineOffset(lineIndex);
        } catch (BadLocationException ex) {
            return -1;
        }
    }

    /**
     * The result has the same length and order as the declarators, with each declarator's name at
     * its own index.
     */
    public static IASTName[] declaratorNames(IASTDeclarator[] declarators) {
        IASTName[] names = new IASTName[declarators.length];
        for (int i = 0, n = declarators.length; i < n; ++i) {
            IASTDeclarator declarator = declarators[i];
            names[i] = declarator.getName();
        }
        return names;
    }

    /**
     * Null entries are skipped, so an empty array or one holding only nulls gives false. A
     * non-null name counts as soon as it has no image location, as an anonymous namespace's name,
     * or its image is not regular code, as a name that a macro expansion brings in.
     */
    private static boolean hasNameOutsideRegularCode(IASTName... names) {
        for (IASTName name : names) {
            if (name != null) {
                IASTImageLocation imageLocation = name.getImageLocation();
                if (imageLocation == null) {
                    return true;
                }
                if (imageLocation.getLocationKind() != IASTImageLocation.REGULAR_CODE) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNamespaceOutsideRegularCode(ICPPASTNamespaceDefinition namespace) {
        IASTName name = namespace.getName();
        // The result depends only on the namespace's own name.
        return hasNameOutsideRegularCode(name);
    }

    public static IASTName functionDefinitionName(ICPPASTFunctionDefinition functionDef) {
        IASTFunctionDeclarator declarator = functionDef.getDeclarator();
        return declarator.getName();
    }

    /**
     * Gives null unless the template wraps a function definition. A null name later makes
     * hasNameOutsideRegularCode return false.
     */
    public static IASTName templateDefinitionName(ICPPASTTemplateDeclaration templateDeclaration) {
        IASTDeclaration declaration = templateDeclaration.getDeclaration();
        if (declaration instanceof ICPPASTFunctionDefinition) {
            ICPPASTFunctionDefinition functionDef = (ICPPASTFunctionDefinition)declaration;
            return functionDefinitionName(functionDef);
        }
        return null;
    }

    /**
     * Picks the names that identify the declaration and reports whether any of them lies outside
     * regular code. A simple declaration uses its declarator names, or the type specifier's name
     * when it has no declarators. Function definitions, using declarations, using directives and
     * function templates each use one name.
     */
    public static boolean isDeclarationOutsideRegularCode(IASTDeclaration declaration) {
        if (declaration instanceof IASTSimpleDeclaration) {
            IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration)declaration;
            IASTName[] names = null;
            IASTDeclarator[] declarators = simpleDeclaration.getDeclarators();
            // A declaration such as int a, b; gives two names, and the result is true if either
            // comes from outside regular code.
            if (declarators.length > 0) {
                names = declaratorNames(declarators);
            }
            else {
                // There are no declarators, as in struct S {}; or enum E;, so the type specifier
                // names the declaration.
                IASTDeclSpecifier simpleDecl = simpleDeclaration.getDeclSpecifier();
                IASTName itemName = null;
                if (simpleDecl instanceof ICPPASTNamedTypeSpecifier) {
                    ICPPASTNamedTypeSpecifier namedDecl = (ICPPASTNamedTypeSpecifier)simpleDecl;
                    itemName = namedDecl.getName();
                }
                else if (simpleDecl instanceof ICPPASTElaboratedTypeSpecifier) {
                    ICPPASTElaboratedTypeSpecifier elaboratedSpec = (ICPPASTElaboratedTypeSpecifier)simpleDecl;
                    itemName = elaboratedSpec.getName();
                }
                else if (simpleDecl instanceof ICPPASTEnumerationSpecifier) {
                    ICPPASTEnumerationSpecifier enumDecl = (ICPPASTEnumerationSpecifier)simpleDecl;
                    itemName = enumDecl.getName();
                }
                else if (simpleDecl instanceof ICPPASTCompositeTypeSpecifier) {
                    ICPPASTCompositeTypeSpecifier classDecl = (ICPPASTCompositeTypeSpecifier)simpleDecl;
                    itemName = classDecl.getName();
                }
                // A specifier of none of the four kinds leaves itemName null. A one-element array
                // holding only null then gives false.
                names = new IASTName[1];
                names[0] = itemName;
            }
            return hasNameOutsideRegularCode(names);
        }
        else if (declaration instanceof ICPPASTFunctionDefinition) {
            ICPPASTFunctionDefinition functionDef = (ICPPASTFunctionDefinition)declaration;
            IASTName name = functionDefinitionName(functionDef);
            return hasNameOutsideRegularCode(name);
        }
        else if (declaration instanceof ICPPASTUsingDeclaration) {
            ICPPASTUsingDeclaration usingDecl = (ICPPASTUsingDeclaration)declaration;
            IASTName name = usingDecl.getName();
            return hasNameOutsideRegularCode(name);
        }
        else if (declaration instanceof ICPPASTUsingDirective) {
            ICPPASTUsingDirective usingDirective = (ICPPASTUsingDirective)declaration;
            IASTName name = usingDirective.getQualifiedName();
            return hasNameOutsideRegularCode(name);
        }
        else if (declaration instanceof ICPPASTTemplateDeclaration) {
            ICPPASTTemplateDeclaration templateDeclaration = (ICPPASTTemplateDeclaration)declaration;
            IASTName name = templateDefinitionName(templateDeclaration);
            return hasNameOutsideRegularCode(name);
        }
        // Every other declaration kind gives false here; namespaces have their own check above.
        return false;
    }
}
