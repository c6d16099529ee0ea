/*
 * Conditions of the compiled BaaS rules, as AntlrRuleParser hands them over: one OR branch,
 * the BAASSYS.DBMS_BAAS. prefix stripped, '' turned into ' and quoted arrays as '["a","b"]'.
 * Read by ObaasParseTreeVisitor.
 */
grammar ObaasExpr;

options { caseInsensitive = true; }

expr
    : clause (AND clause)* EOF
    ;

clause
    : isNullCheck                          # IsNullClause
    | lhs=funcCall op rhs=literal          # FuncOpLitClause
    | lhs=funcCall op rhs=placeholder      # FuncOpPhClause
    | lhs=literal op rhs=funcCall          # LitOpFuncClause
    | lhs=placeholder op rhs=funcCall      # PhOpFuncClause
    | comparison                           # OtherComparisonClause
    | membership                           # MembershipOnlyClause
    | funcCall                             # BareFuncClause
    ;

comparison
    : lhs=placeholder op rhs=literal       # PhOpLit
    | lhs=literal op rhs=placeholder       # LitOpPh
    | lhs=funcCall op rhs=literal          # FuncOpLit
    | lhs=funcCall op rhs=placeholder      # FuncOpPh
    | lhs=literal op rhs=funcCall          # LitOpFunc
    | lhs=placeholder op rhs=funcCall      # PhOpFunc
    | lhs=literal op rhs=literal           # LitOpLit
    | lhs=placeholder op rhs=placeholder   # PhOpPh
    ;

membership
    : lhs=placeholder IN rhs=placeholder   # PhInArray
    | lhs=literal IN rhs=placeholder       # LitInArray
    | lhs=placeholder IN rhs=sqArray       # PhInSet
    | lhs=literal IN rhs=sqArray           # LitInSet
    ;

isNullCheck
    : placeholder IS NOT? NULL
    ;

funcCall
    : getObjPath
    | INDEX_OBAAS '(' indexTarget ',' (placeholder | literal) ',' (placeholder | literal) ')'
    | (IDENT | TO_CHAR) '(' ((placeholder | literal | sqArray | funcCall | IDENT)
                             (',' (placeholder | literal | sqArray | funcCall | IDENT))*)? ')'
    ;

getObjPath
    : GET_OBJ '(' getObjPath ',' placeholder ')'
    | GET_OBJ '(' getObjPath ',' literal ')'
    | GET_OBAAS '(' placeholder ')'
    ;

indexTarget
    : TO_CHAR '(' placeholder ')'
    | placeholder
    | getObjPath
    | sqArray
    ;

sqArray
    : SQ_LBRACK arrayElems? RBRACK_SQ
    ;

arrayElems
    : arrayElem (',' arrayElem)*
    ;

arrayElem
    : DQ_STRING | STRING | NUMBER | TRUE | FALSE | NULL
    ;

placeholder
    : PH
    ;

literal
    : STRING | NUMBER | TRUE | FALSE | NULL
    ;

op
    : '=' | '==' | '!=' | '<>' | '<' | '<=' | '>' | '>='
    ;

AND         : 'AND';
IN          : 'IN';
IS          : 'IS';
NOT         : 'NOT';
NULL        : 'NULL';
TRUE        : 'TRUE';
FALSE       : 'FALSE';
GET_OBJ     : 'GET_OBJ';
GET_OBAAS   : 'GET_OBAAS';
INDEX_OBAAS : 'INDEX_OBAAS';
TO_CHAR     : 'TO_CHAR';

PH          : ':' [0-9]+;
NUMBER      : '-'? [0-9]+ ('.' [0-9]+)?;
IDENT       : [A-Z_] [A-Z_0-9$#]*;
// a quoted array starts with '[ ; a plain string never does
SQ_LBRACK   : '\'[';
RBRACK_SQ   : ']\'';
STRING      : '\'' (~['[] ~[']*)? '\'';
DQ_STRING   : '"' ~["]* '"';

WS          : [ \t\r\n]+ -> skip;
