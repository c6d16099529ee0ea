/*
 * Security rules in the Firebase rules language (rules_version, service, match, allow ... if,
 * function, let, return) and the CEL expressions in them. Read by ExtractVisitor (rules file) and
 * FuncReplaceVisitor (one condition, parsed again from expr).
 */
grammar Cel;

rulesFile
    : rulesVersionDecl? (SERVICE IDENTIFIER (DOT IDENTIFIER)* LBRACE matchBlocks? RBRACE | matchBlocks) EOF
    ;

rulesVersionDecl
    : RULES_VERSION ASSIGN STRING_LIT SEMI?
    ;

matchBlocks
    : matchBlock+
    ;

matchBlock
    : MATCH PATH LBRACE matchBody RBRACE
    ;

matchBody
    : (usrfuncDefs | conditions | matchBlocks)*
    ;

conditions
    : condition+
    ;

condition
    : ALLOW argList COLON IF expr SEMI?
    ;

usrfuncDefs
    : usrfuncDef+
    ;

usrfuncDef
    : FUNCTION IDENTIFIER LPAREN argList? RPAREN LBRACE letStmts? retStmt RBRACE
    ;

argList
    : IDENTIFIER (COMMA IDENTIFIER)*
    ;

letStmts
    : letStmt+
    ;

letStmt
    : LET IDENTIFIER ASSIGN expr SEMI
    ;

retStmt
    : RETURN expr SEMI?
    ;

exprList
    : expr (COMMA expr)*
    ;

expr
    : NOT? logicExprOr
    ;

logicExprOr
    : left=logicExprOr OR right=logicExprAnd
    | logicExprAnd
    ;

logicExprAnd
    : left=logicExprAnd AND right=relation
    | relation
    ;

relation
    : left=relation op=(LT | LE | GT | GE | EQ | NE | IN) right=addition
    | addition
    ;

addition
    : left=addition op=(PLUS | MINUS) right=multiplication
    | multiplication
    ;

multiplication
    : left=multiplication op=(STAR | SLASH | PERCENT) right=member
    | member
    ;

member
    : member (memAccess | memFuncCall | indexAccess | sliceAccess)
    | NOT? LPAREN logicExprOr RPAREN
    | funcCall (memAccess | memFuncCall | indexAccess | sliceAccess)*
    | stringLit (memFuncCall | indexAccess | sliceAccess)*
    | listLit (memFuncCall | indexAccess | sliceAccess)*
    | longIdentifier
    | TRUE | FALSE | NULL | NUMBER | PATH
    ;

stringLit
    : STRING_LIT
    ;

listLit
    : LBRACKET exprList? RBRACKET
    ;

longIdentifier
    : IDENTIFIER (memAccess | memFuncCall | indexAccess | sliceAccess)*
    ;

memAccess
    : DOT IDENTIFIER
    ;

memFuncCall
    : DOT funcCall
    ;

funcCall
    : IDENTIFIER LPAREN exprList? RPAREN
    ;

indexAccess
    : LBRACKET addition RBRACKET
    ;

sliceAccess
    : LBRACKET addition COLON addition RBRACKET
    ;

RULES_VERSION : 'rules_version';
SERVICE       : 'service';
MATCH         : 'match';
ALLOW         : 'allow';
IF            : 'if';
FUNCTION      : 'function';
LET           : 'let';
RETURN        : 'return';
TRUE          : 'true';
FALSE         : 'false';
NULL          : 'null';
IN            : 'in';

OR        : '||';
AND       : '&&';
EQ        : '==';
NE        : '!=';
LE        : '<=';
GE        : '>=';
LT        : '<';
GT        : '>';
NOT       : '!';
ASSIGN    : '=';
PLUS      : '+';
MINUS     : '-';
STAR      : '*';
SLASH     : '/';
PERCENT   : '%';
LPAREN    : '(';
RPAREN    : ')';
LBRACE    : '{';
RBRACE    : '}';
LBRACKET  : '[';
RBRACKET  : ']';
DOT       : '.';
COMMA     : ',';
COLON     : ':';
SEMI      : ';';

// a document path such as /users/{userId}, /{path=**} or /users/$(request.auth.uid)
PATH        : ('/' (PATH_CHAR | '$(' ~[)\r\n]* ')')+)+;
NUMBER      : [0-9]+ ('.' [0-9]+)?;
STRING_LIT  : '\'' (~['\\\r\n] | '\\' .)* '\'' | '"' (~["\\\r\n] | '\\' .)* '"';
IDENTIFIER  : [a-zA-Z_] [a-zA-Z_0-9]*;

LINE_COMMENT  : '//' ~[\r\n]* -> skip;
BLOCK_COMMENT : '/*' .*? '*/' -> skip;
WS            : [ \t\r\n]+ -> skip;

fragment PATH_CHAR : [a-zA-Z0-9_\-{}=*.];
