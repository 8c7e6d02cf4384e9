package com.telrerel.parser.cplusplus;

import com.telrerel.treedescriptor.NodeDescriptor;
import com.telrerel.treedescriptor.NodeLocationSpan;
import com.telrerel.treedescriptor.NodeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.cdt.core.dom.parser.IScannerExtensionConfiguration;
import org.eclipse.cdt.core.dom.parser.cpp.GPPScannerExtensionConfiguration;
import org.eclipse.cdt.core.parser.IToken;
import org.eclipse.cdt.core.parser.OffsetLimitReachedException;
import org.eclipse.cdt.internal.core.parser.scanner.ILexerLog;
import org.eclipse.cdt.internal.core.parser.scanner.Lexer;
import org.eclipse.cdt.internal.core.parser.scanner.Lexer.LexerOptions;
import org.eclipse.cdt.internal.core.parser.scanner.Token;

/**
 * Lexes the raw text a second time to find preprocessor directives and macro uses, each recorded
 * as a node spanning whole lines.
 */
public final class DirectiveScanner {
    // All preprocessor directives
    private static final HashSet directives;
    // Directives whose argument is recorded as the node's name.
    private static final HashSet argumentDirectives;
    private static final HashMap directiveKinds;

    private String sourceText;
    private SourceLocator locator;
    private HashMap macroOffsets;

    /**
     * macroOffsets maps a macro name to an Integer offset. A use is recorded only after that
     * offset.
     */
    public DirectiveScanner(String sourceText, SourceLocator locator, HashMap macroOffsets) {
        this.sourceText = sourceText;
        this.locator = locator;
        this.macroOffsets = macroOffsets;
    }

    public final List scanDirectives() {
        List directiveItems = new ArrayList();
        char[] source = this.sourceText.toCharArray();

        IScannerExtensionConfiguration configuration = GPPScannerExtensionConfiguration.getInstance();
        LexerOptions lexerOpts = new LexerOptions();
        lexerOpts.fCreateImageLocations = true;
        lexerOpts.fSupportAtSignInIdentifiers = configuration.supportAtSignInIdentifiers();
        lexerOpts.fSupportDollarInIdentifiers = configuration.support$InIdentifiers();
        lexerOpts.fSupportMinAndMax = configuration.supportMinAndMaxOperators();
        lexerOpts.fSupportRawStringLiterals = configuration.supportRawStringLiterals();
        lexerOpts.fSupportSlashPercentComments = configuration.supportSlashPercentComments();
        lexerOpts.fSupportUserDefinedLiterals = false;
        lexerOpts.fSupportUTFLiterals = configuration.supportUTFLiterals();

        Lexer lexer = new Lexer(source, lexerOpts, ILexerLog.NULL, this);
        // Every loop here stops at the first null from nextToken. That happens at end of input, at
        // the offset limit.
        for (Token token = nextToken(lexer); token != null; token = nextToken(lexer)) {
            // isMacroExpansion does not advance the lexer, so the current token is still the
            // identifier.
            if (isMacroExpansion(lexer, token)) {
                token = lexer.currentToken();
                NodeDescriptor nodeDesc = createDirectiveDescriptor(lexer, token, NodeKind.MACRO_EXPANSION, token.getImage());
                directiveItems.add(nodeDesc);
            }
            else {
                token = lexer.currentToken();
                // isPreprocessorDirectiveStart consumes one more token when it sees a '#'. The
                // current token is therefore read again afterwards.
                if (isPreprocessorDirectiveStart(lexer, token)) {
                    token = lexer.currentToken(); // now it's on the directive name (if, else, etc.)
                    // The get is never null only while every name in directives also has a key in
                    // directiveKinds; keep both in sync.
                    NodeDescriptor nodeDesc = createDirectiveDescriptor(lexer, token, (NodeKind) directiveKinds.get(token.getImage()), readDirectiveArgument(lexer));
                    directiveItems.add(nodeDesc);
                }
            }
        }

        return directiveItems;
    }

    /**
     * Creates a node out of the current directive token.
     *
     * Consumes the tokens up to the end of the directive.
     */
    private NodeDescriptor createDirectiveDescriptor(Lexer lexer, Token currentToken, NodeKind kind, String label) {
        Token token;
        // The span always starts at the beginning of the token's line, not at the token itself. If
        // the offset is invalid this is -1.
        int startOffset = this.locator.lineStartOffset(currentToken.getOffset());
        int endOffset = currentToken.getEndOffset();
        for (token = nextToken(lexer); token != null; token = nextToken(lexer)) {
            if (isEndOfDirective(token)) {
                break;
            }
        }

        // The node ends where the directive or the input ends.
        token = lexer.currentToken();
        if (isEndOfDirective(token) || isEndOfInput(token)) {
            endOffset = token.getOffset();
        }
        NodeLocationSpan locationSpan = this.locator.locationSpan(startOffset, endOffset);
        NodeDescriptor nodeDesc = new NodeDescriptor(kind.getLabel(), label, locationSpan, new NodeSpan(startOffset, endOffset));
        return nodeDesc;
    }

    /**
     * Only include, define and undef get an argument. All other directives get "".
     */
    static private String readDirectiveArgument(Lexer lexer) {
        Token token = lexer.currentToken();
        if (!argumentDirectives.contains(token.getImage())) {
            return "";
        }
        // In include mode the lexer reads <...> or "..." as one header-name token.
        lexer.setInsideIncludeDirective(token.getImage().equals("include"));
        token = nextToken(lexer);
        if (token == null) {
            return "";
        }
        // An argument not opened by a "<" is just one token. For "#define N 1", the result is "N".
        if (!isOpeningAngleBracket(token)) {
            // Simple tokens
            return token.getImage();
        }
        // Token images are joined with no spaces up to the first '>', so nested brackets end
        // early. An unclosed bracket reads until nextToken gives null.
        StringBuilder sb = new StringBuilder();
        // <tokens>, so read until the closing bracket
        sb.append(token.getImage());
        for (token = nextToken(lexer); token != null; token = nextToken(lexer)) {
            sb.append(token.getImage());
            if (isClosingAngleBracket(token))
                break;
        }
        return sb.toString();
    }

    static private Token nextToken(Lexer lexer) {
        try {
            Token token = lexer.nextToken();
            // Every caller takes null as the end of input.
            return (token != null && !isEndOfInput(token)) ? token : null;
        }
        catch(OffsetLimitReachedException e) {
            return null;
        }
    }

    private static boolean isIdentifier(Token token) {
        return (token.getType() == IToken.tIDENTIFIER);
    }

    private static boolean isEndOfInput(Token token) {
        return (token.getType() == IToken.tEND_OF_INPUT);
    }

    private static boolean isEndOfDirective(Token token) {
        return (token.getType() == Lexer.tNEWLINE);
    }

    private boolean isMacroExpansion(Lexer lexer, Token token) {
        if (token == null) {
            return false;
        }
        // The Integer cast relies on macroOffsets holding only Integer values.
        return isIdentifier(token) &&
               this.macroOffsets.containsKey(token.getImage()) &&
               ((Integer)this.macroOffsets.get(token.getImage())).intValue() < token.getOffset();
    }

    private static boolean isPreprocessorDirectiveStart(Lexer lexer, Token token) {
        if (token.getType() != IToken.tPOUND) {
            return false;
        }
        // This read advances the lexer, and the caller depends on that.
        Token name = nextToken(lexer);
        return name != null && isIdentifier(name) && directives.contains(name.getImage());
    }

    private static boolean isOpeningAngleBracket(Token token) {
        return (token.getType() == IToken.tLT);
    }

    private static boolean isClosingAngleBracket(Token token) {
        return (token.getType() == IToken.tGT);
    }

    static {
        directives = new HashSet();
        directives.add("include");
        directives.add("define");
        directives.add("undef");
        directives.add("line");
        directives.add("warning");
        directives.add("error");
        directives.add("pragma");
        directives.add("if");
        directives.add("ifndef");
        directives.add("ifdef");
        directives.add("elif");
        directives.add("else");
        directives.add("endif");

        // Must stay a subset of directives, since it is only consulted for names already found
        // there.
        argumentDirectives = new HashSet();
        argumentDirectives.add("include");
        argumentDirectives.add("define");
        argumentDirectives.add("undef");

        directiveKinds = new HashMap();
        directiveKinds.put("include", NodeKind.INCLUDE_DIRECTIVE);
        directiveKinds.put("define", NodeKind.DEFINE_DIRECTIVE);
        directiveKinds.put("undef", NodeKind.UNDEF_DIRECTIVE);
        directiveKinds.put("line", NodeKind.LINE_DIRECTIVE);
        directiveKinds.put("warning", NodeKind.WARN_DIRECTIVE);
        directiveKinds.put("error", NodeKind.ERROR_DIRECTIVE);
        directiveKinds.put("pragma", NodeKind.PRAGMA_DIRECTIVE);
        directiveKinds.put("if", NodeKind.IF_DIRECTIVE);
        directiveKinds.put("ifndef", NodeKind.IFNDEF_DIRECTIVE);
        directiveKinds.put("ifdef", NodeKind.IFDEF_DIRECTIVE);
        directiveKinds.put("elif", NodeKind.ELIF_DIRECTIVE);
        directiveKinds.put("else", NodeKind.ELSE_DIRECTIVE);
        directiveKinds.put("endif", NodeKind.ENDIF_DIRECTIVE);
    }
}
