/*
 * Turns a CEL parse tree into SQL expression text, one string per tree node, built bottom-up. The
 * visit methods descend in a fixed chain: expr, OR, AND, relation, addition, multiplication, then
 * member. Each returns the translated text of its subtree, and the parent joins these with SQL
 * keywords or wraps them in BAASSYS.DBMS_BAAS helper calls. Member chains such as a.b[1].size()
 * fold left to right, so each accessor wraps the text built so far. The isListLit field is the
 * only state that changes during a walk: visitListLit sets it so that string literals inside a
 * list get a second level of quote doubling.
 */
package oracle.dbtools.cel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class FuncReplaceVisitor extends CelBaseVisitor<Object> {
    /**
     * When true, every quote mark the visitor emits is doubled: string literals, list brackets,
     * timestamp member names and the hasXXX operation names.
     */
    private final boolean dml_via_sqlstmt;
    /**
     * Turns on the prefix checks in visitMember. These only print to standard error and never
     * change the text that is returned.
     */
    private final boolean validate_request_resource;
    /**
     * Version 1 wraps any operand whose text starts with "resource" in to_char(...) for in, +,
     * index and slice. Any other value leaves operands as they are.
     */
    private final int cel_version;
    /**
     * Fixed at 1, so the stype test in visitMember always passes.
     */
    private final int stype = 1;
    private final HashMap<String, String> cel2plFuncName;
    /**
     * Read by visitStringLit to pick the deeper quoting level while visitListLit is visiting list
     * elements.
     */
    private boolean isListLit = false;
    /**
     * Member names that, when called with no arguments on a receiver, become a
     * BAASSYS.DBMS_BAAS.timestamp_obaas(receiver, 'name') call instead of a mapped function.
     */
    private final ArrayList<String> timestampMembers = new ArrayList<>(Arrays.asList(
        "date", "day", "dayOfWeek", "dayOfYear", "hours", "minutes", "nanos", "seconds", "time", "toMillis", "year", "month"
    ));

    public FuncReplaceVisitor(boolean dml_via_sqlstmt, boolean validate_request_resource, int cel_version){
        this.dml_via_sqlstmt = dml_via_sqlstmt;
        this.validate_request_resource = validate_request_resource;
        this.cel_version = cel_version;
        // CEL function name to SQL function name. A free call whose name is not listed passes
        // through unchanged. A member call looks its name up here and expects to find it. hasAll,
        // hasOnly and hasAny share one target; the operation name is passed as an extra argument.
        cel2plFuncName = new HashMap<String, String>() {
            {
                put("bool", "to_boolean");
                put("int", "to_number");
                put("string", "to_char");
                put("Timestamp", "BAASSYS.DBMS_BAAS.timestamp_obaas");
                put("abs", "ABS");
                put("ceil", "CEIL");
                put("floor", "floor");
                put("round", "round");
                put("sqrt", "sqrt");
                put("pow", "power");
                put("lower", "lower");
                put("upper", "upper");
                put("replace", "replace");
                put("size", "BAASSYS.DBMS_BAAS.size_obaas");
                put("trim", "trim");
                put("matches", "REGEXP_LIKE");
                put("split", "BAASSYS.DBMS_BAAS.split_obaas");
                put("concat", "BAASSYS.DBMS_BAAS.concat_obaas");
                put("hasAll", "BAASSYS.DBMS_BAAS.has_obaas");
                put("hasOnly", "BAASSYS.DBMS_BAAS.has_obaas");
                put("hasAny", "BAASSYS.DBMS_BAAS.has_obaas");
                put("keys","BAASSYS.DBMS_BAAS.get_obj");
            }
        };
    }

    /**
     * A leading NOT wraps the whole OR chain in parentheses, so "!a || b" becomes "NOT (a OR b)"
     * rather than negating only a.
     */
    @Override
    public Object visitExpr(CelParser.ExprContext ctx) {
        String ctx_str = ctx.getText();
        String logicExprOrStr = (String)visitLogicExprOr(ctx.logicExprOr());
        if (ctx.NOT() != null)
            return "NOT (" + logicExprOrStr + ")";
        else
            return logicExprOrStr;
    }

    /**
     * Three children means left, operator token, right. One child is a plain AND expression. Any
     * other shape returns the raw source text.
     */
    @Override
    public Object visitLogicExprOr(CelParser.LogicExprOrContext ctx) {
        String ctx_str = "";
        if (ctx != null)
            ctx_str = ctx.getText();

        if (ctx.getChildCount() == 1){
            return visit(ctx.logicExprAnd());
        }
        else if (ctx.getChildCount() == 3){
            Object left_str = visit(ctx.left);
            Object right_str = visit(ctx.right);

            return left_str + " OR " + right_str;
        }
        return ctx.getText();
    }

    /**
     * Same shape as the OR rule, joined with " AND ". "a && b" becomes "a AND b".
     */
    @Override
    public Object visitLogicExprAnd(CelParser.LogicExprAndContext ctx) {
        String ctx_str = ctx.getText();

        if (ctx.getChildCount() == 1){
            return visit(ctx.relation());
        }
        else if (ctx.getChildCount() == 3){
            Object left_str = visit(ctx.left);
            Object right_str = visit(ctx.right);

            return left_str + " AND " + right_str;
        }
        return ctx.getText();
    }

    /**
     * Both operands are translated first, so the null and "in" checks below look at translated
     * text, not CEL source.
     */
    @Override
    public Object visitRelation(CelParser.RelationContext ctx) {
        String ctx_str = ctx.getText();
        if (ctx.getChildCount() == 1){
            return visit(ctx.addition());
        }
        else if (ctx.getChildCount() == 3){
            String op = ctx.op.getText();
            String left_str = (String)visit(ctx.left);
            String right_str = (String)visit(ctx.right);

            // "x in list" becomes BAASSYS.DBMS_BAAS.in_obaas(x, list). Under version 1, an operand
            // whose translated text starts with "resource" is wrapped in to_char first.
            if (op.equals("in")) {
                String ret_str;
                if (cel_version == 1) {
                    if (left_str.startsWith("resource"))
                        left_str = "to_char(" + left_str + ")";

                    if (right_str.startsWith("resource"))
                        right_str = "to_char(" + right_str + ")";

                    ret_str = "BAASSYS.DBMS_BAAS.in_obaas(" + left_str + ", " + right_str + ")";
                }
                else {
                    ret_str = "BAASSYS.DBMS_BAAS.in_obaas(" + left_str + ", " + right_str + ")";
                }

                return ret_str;
            }
            else {
                // Only a right-hand null becomes IS / IS NOT: "a == null" gives "a IS null" and "a
                // != null" gives "a IS NOT null". Any other operator against null falls through to
                // the generic infix form.
                if (right_str.equals("null")){
                    if (op.equals("=="))
                        return left_str + " IS " + right_str;
                    else if (op.equals("!="))
                        return left_str + " IS NOT " + right_str;
                }
                else{
                    // CEL "==" has no SQL spelling, so it becomes "=". Other operators such as
                    // "!=", "<" and ">=" are copied through below.
                    if (op.equals("=="))
                        return left_str + " = " + right_str;
                }

                return left_str + " " + op + " " + right_str;
            }
        }
        return ctx.getText();
    }

    /**
     * One child is a plain multiplication. Three children are left, operator, right.
     */
    @Override
    public Object visitAddition(CelParser.AdditionContext ctx) {
        if (ctx.getChildCount() == 1){
            return visit(ctx.multiplication());
        }
        else if (ctx.getChildCount() == 3){
            String ret_str = "";
            String left_str = (String)visit(ctx.left);
            String right_str = (String)visit(ctx.right);
            String op = ctx.op.getText();

            // "+" is never emitted as SQL "+". It becomes BAASSYS.DBMS_BAAS.add_obaas(left,
            // right), with the same version-1 to_char wrapping of resource operands as "in".
            if (op.equals("+")) {
                if (cel_version == 1) {
                    if (left_str.startsWith("resource"))
                        left_str = "to_char(" + left_str + ")";

                    if (right_str.startsWith("resource"))
                        right_str = "to_char(" + right_str + ")";

                    ret_str = "BAASSYS.DBMS_BAAS.add_obaas(" + left_str + ", " + right_str + ")";
                }
                else {
                    ret_str = "BAASSYS.DBMS_BAAS.add_obaas(" + left_str + ", " + right_str + ")";
                }
            }
            else{
                // Any other additive operator, such as "-", stays infix: "a - b" gives "a - b".
                ret_str = left_str + " " + op + " " + right_str;
            }

            return  ret_str;
        }

        return ctx.getText();
    }

    /**
     * The operator is copied unchanged between the translated operands, so "a * b" stays "a * b".
     * A single child goes straight to visitMember.
     */
    @Override
    public Object visitMultiplication(CelParser.MultiplicationContext ctx) {
        if (ctx.getChildCount() == 1){
            return visitMember(ctx.member());
        }
        else if (ctx.getChildCount() == 3){
            Object left_str = visit(ctx.left);
            Object right_str = visit(ctx.right);
            String op = ctx.op.getText();

            return left_str + " " + op + " " + right_str;
        }

        return ctx.getText();
    }

    /**
     * The prefixes are sorted longest first, so the most specific path is tried before a shorter
     * one. The sort is stable, so "request.time" stays behind the other 12-character prefixes and
     * is the last one checked.
     */
    private void validateRequestCtxForDb(String memberStr) {
        ArrayList<String> prefixArr = new ArrayList<>(Arrays.asList(
            "request.auth", "request.auth.uid", "request.auth.token", "request.auth.token.user_id",
            "request.auth.token.user_displayname", "request.auth.token.user_phonenumber", "request.auth.token.sub",
            "request.auth.token.iss", "request.auth.token.iat", "request.auth.token.exp", "request.auth.token.idp_name",
            "request.auth.token.idp_type", "request.auth.token.email_verified", "request.method", "request.path",
            "request.query", "request.resource", "request.resource.__name__", "request.resource.data",
            "request.resource.id", "request.time"
        ));

        // longest prefixes first
        prefixArr.sort(Comparator.<String>comparingInt(String::length).reversed());

        // The first matching prefix ends the loop. A message is printed only when the loop reaches
        // the final prefix, "request.time", and that prefix does not match either, which means
        // none matched. "request.foo" prints, while "request.auth.token.sub.x" matches and prints
        // nothing.
        for (String prefix: prefixArr) {
            if (memberStr.startsWith(prefix)) {
                break;
            }
            else if (prefix.equals("request.time")) {
                System.err.println("invalid object: " + memberStr);
            }
        }
    }

    /**
     * Works like the request check. After the length sort, "resource.id" is the shortest prefix
     * and is checked last, so reaching it without a match means "resource" was not followed by
     * __name__, data or id.
     */
    private void validateResourceCtxForDb(String memberStr) {
        ArrayList<String> prefixArr = new ArrayList<>(Arrays.asList(
            "resource.__name__", "resource.data", "resource.id"
        ));

        // longest prefixes first
        prefixArr.sort(Comparator.<String>comparingInt(String::length).reversed());

        for (String prefix: prefixArr) {
            if (memberStr.startsWith(prefix)) {
                break;
            }
            else if (prefix.equals("resource.id")) {
                System.err.println("invalid object: " + memberStr);
            }
        }
    }

    /**
     * Dispatches on the shape of the children. Single-child forms are literals, calls or
     * identifiers. Longer forms fold their accessor children, left to right, over a translated
     * base. The parenthesised form recurses into the OR rule.
     */
    @Override
    public Object visitMember(CelParser.MemberContext ctx) {
        String s = ctx.getText();
        int childCount = ctx.getChildCount();
        ParseTree lastChild = ctx.getChild(childCount - 1);
        int ruleIndex = ctx.getRuleIndex();

        // The validation uses the whole source text of this member, so a nested member can be
        // checked again by each enclosing member that shares its prefix.
        if (stype == 1 || stype == 3){
            if (validate_request_resource){
                if (s.startsWith("request"))
                    validateRequestCtxForDb(s);

                if (s.startsWith("resource"))
                    validateResourceCtxForDb(s);
            }
        }

        // A single child that matches none of the listed kinds falls through to the raw text
        // returned at the end.
        if (childCount == 1) {
            // Boolean, null and number tokens are copied verbatim.
            if (ctx.getChild(0) instanceof TerminalNode){ // TerminalNode: [true|false|null|number]
                TerminalNode lit_node = (TerminalNode) ctx.getChild(0);
                return ctx.getText();
            } else if (ctx.getChild(0) instanceof CelParser.StringLitContext) {
                return visitStringLit(ctx.stringLit());
            } else if (ctx.getChild(0) instanceof CelParser.ListLitContext) {
                return visitListLit(ctx.listLit());
            } else if (ctx.getChild(0) instanceof CelParser.FuncCallContext) {
                return visitFuncCall(ctx.funcCall());
            } else if (ctx.getChild(0) instanceof CelParser.LongIdentifierContext){
                return visitLongIdentifier(ctx.longIdentifier());
            }
        } else if ((ctx.getChild(0) instanceof CelParser.StringLitContext || ctx.getChild(0) instanceof CelParser.ListLitContext) && childCount > 1) {
            // string or list literal followed by member calls / index / slice access
            int childCnt = ctx.getChildCount();

            // The base string is the quoted literal text, so "'abc'.size()" gives
            // BAASSYS.DBMS_BAAS.size_obaas('abc'). Field access (MemAccess) is not handled on a
            // literal base and is skipped by this loop.
            String currIdentifier = ctx.stringLit() != null ? visitStringLit(ctx.stringLit()) : visitListLit(ctx.listLit());
            // Each accessor replaces currIdentifier with a call that wraps the previous value.
            // Child order is the nesting order, so the first accessor ends up innermost.
            for (int i=1; i<childCnt; i++){
                if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext){
                    currIdentifier = (String)visitFuncCall(((CelParser.MemFuncCallContext)ctx.getChild(i)).funcCall(), currIdentifier);
                }
                else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                    currIdentifier = visitIndexAccess((CelParser.IndexAccessContext)ctx.getChild(i), currIdentifier);
                }
                else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                    currIdentifier = visitSliceAccess((CelParser.SliceAccessContext)ctx.getChild(i), currIdentifier);
                }
            }
            return currIdentifier;
        } else if (ctx.getChild(0) instanceof CelParser.MemberContext && childCount > 1) {

            // child[0] - memberCtx (recursive)
            String currIdentifier = (String)visitMember((CelParser.MemberContext)ctx.getChild(0));

            // Field access here becomes a get_obj call rather than dotted text. With base text t,
            // ".b" then "[0]" give index_obaas(get_obj(t, b), 0, -1).
            for (int i=1; i<childCount; i++){
                if (ctx.getChild(i) instanceof CelParser.MemAccessContext) {
                    String memberName = ctx.getChild(i).getText().substring(1); // remove leading '.'
                    // The base text has already been translated, so this test sees the translated
                    // string, not the CEL source. If it matches, a message is printed and the
                    // access is still translated as usual.
                    if (isTimestampBase(currIdentifier)) {
                        System.err.println("invalid object: " + currIdentifier + "." + memberName);
                        currIdentifier = visitMemAccess((CelParser.MemAccessContext)ctx.getChild(i), currIdentifier);
                    } else {
                        currIdentifier = visitMemAccess((CelParser.MemAccessContext) ctx.getChild(i), currIdentifier);
                    }
                } else if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) {
                    currIdentifier = (String) visitFuncCall(((CelParser.MemFuncCallContext) ctx.getChild(i)).funcCall(), currIdentifier);
                } else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                    currIdentifier = visitIndexAccess((CelParser.IndexAccessContext)ctx.getChild(i), currIdentifier);
                } else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                    currIdentifier = visitSliceAccess((CelParser.SliceAccessContext) ctx.getChild(i), currIdentifier);
                }
            }

            return currIdentifier;
        } else if (ctx.getChild(0) instanceof CelParser.FuncCallContext && childCount > 1) {

            // child[0] - funcCall
            String currIdentifier = (String) visitFuncCall(ctx.funcCall());

            // After a call such as f(x), ".a" gives BAASSYS.DBMS_BAAS.get_obj(f(x), a), and any
            // further accessors wrap that result.
            for (int i=1; i<childCount; i++){
                if (ctx.getChild(i) instanceof CelParser.MemAccessContext) {
                    String memberName = ctx.getChild(i).getText().substring(1); // remove leading '.'
                    // Only the first accessor is checked, and it is checked against the raw call
                    // text. So a field read straight on a Timestamp(...) call prints a message,
                    // but a later field does not.
                    if (i == 1 && isTimestampBase(ctx.funcCall().getText())) {
                        System.err.println("invalid object: " + ctx.funcCall().getText() + "." + memberName);
                        currIdentifier = visitMemAccess((CelParser.MemAccessContext)ctx.getChild(i), currIdentifier);
                    } else {
                        currIdentifier = visitMemAccess((CelParser.MemAccessContext) ctx.getChild(i), currIdentifier);
                    }
                } else if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) {
                    currIdentifier = (String) visitFuncCall(((CelParser.MemFuncCallContext) ctx.getChild(i)).funcCall(), currIdentifier);
                } else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                    currIdentifier = visitIndexAccess((CelParser.IndexAccessContext)ctx.getChild(i), currIdentifier);
                } else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                    currIdentifier = visitSliceAccess((CelParser.SliceAccessContext) ctx.getChild(i), currIdentifier);
                }
            }

            return currIdentifier;
        } else if (ctx.LPAREN() != null && ctx.RPAREN() != null) {
            String retStr = "(" + visitLogicExprOr(ctx.logicExprOr()) + ")";
            if (ctx.NOT() != null) retStr = "NOT " + retStr;
            return retStr;
        }

        return ctx.getText();
    }

    /**
     * The CEL quotes, one character at each end, are removed, and the content is quoted again for
     * SQL. Embedded single quotes are doubled at the same level.
     */
    @Override
    public String visitStringLit(CelParser.StringLitContext ctx) {
        String orgStr = ctx.getText();
        String content = orgStr.substring(1,orgStr.length() - 1);
        // Outside a list, 'it' stays 'it' in plain mode and becomes ''it'' with dml_via_sqlstmt.
        if (!isListLit){
            if (dml_via_sqlstmt)
                return quoteLiteral(content, "''");
            else
                return quoteLiteral(content, "'");
        }
        else{// quote of string in list
            // Inside a list the whole list text is itself quoted, so each element needs one more
            // level of quote doubling.
            if (dml_via_sqlstmt)
                return quoteLiteral(content, "''''");
            else
                return quoteLiteral(content, "''");
        }
    }

    /**
     * Wraps content in quote and replaces each single quote inside with quote written twice. With
     * quote "'", it's becomes 'it''s'. With "''", it becomes ''it''''s''.
     */
    private static String quoteLiteral(String content, String quote) {
        return quote + content.replace("'", quote + quote) + quote;
    }

    /**
     * A list becomes a quoted bracket string. With plain quoting, ["a", "b"] gives '[''a'',''b'']'
     * and [] gives '[]'.
     */
    @Override
    public String visitListLit(CelParser.ListLitContext ctx) {
        // Set before the elements are visited so that visitStringLit, reached through
        // visitExprList, picks the nested quoting. It is reset to false once the list is built.
        isListLit = true;
        ArrayList<String> argList = new ArrayList<>();
        if (ctx.exprList() != null)
            argList = visitExprList(ctx.exprList());
        StringBuilder sb = new StringBuilder();

        if (dml_via_sqlstmt)
            sb.append("''");
        else
            sb.append("'");

        sb.append("[");
        for (String arg: argList){
            sb.append(arg);
            sb.append(',');
        }
        // The empty check keeps the opening "[" from being deleted when there are no elements.
        if (!argList.isEmpty())
            sb.deleteCharAt(sb.length()-1); // remove last ','
        sb.append("]");

        if (dml_via_sqlstmt)
            sb.append("''");
        else
            sb.append("'");

        // After this line, string literals outside any list quote at the top level again.
        isListLit = false;
        return sb.toString();
    }

    /**
     * Without any index, slice or method-call child, the identifier path is copied verbatim, dots
     * included. So resource.data.name stays as written, with no get_obj wrapping.
     */
    @Override
    public String visitLongIdentifier(CelParser.LongIdentifierContext ctx) {
        if (ctx.indexAccess() != null || ctx.sliceAccess() != null || ctx.memFuncCall() != null ){
            // A path rooted at "math" is translated as its first method call alone, as a free
            // function. math.abs(x) gives ABS(x), and any later accessors are ignored.
            if (ctx.IDENTIFIER().getText().equals("math")){
                return (String) visitFuncCall(ctx.memFuncCall(0).funcCall());
            }

            // child[0] - "identifier"
            int childCnt = ctx.getChildCount();
            // Field steps are added as dotted text, so the base stays a plain path until the first
            // call, index or slice wraps it. a.b[1] gives index_obaas(a.b, 1, -1).
            String currIdentifier = ctx.IDENTIFIER().getText();
            // For request.time.year(), the loop first builds "request.time", then hands it to the
            // member-call overload, which gives BAASSYS.DBMS_BAAS.timestamp_obaas(request.time,
            // 'year') in plain mode.
            for (int i=1; i<childCnt; i++){
                if (ctx.getChild(i) instanceof CelParser.MemAccessContext) {
                    String memberName = ctx.getChild(i).getText().substring(1); // remove leading '.'
                    if (isTimestampBase(currIdentifier)) {
                        System.err.println("invalid object: " + currIdentifier + "." + memberName);
                        currIdentifier += ctx.getChild(i).getText();
                    } else {
                        // Both branches append the same text. The timestamp branch only adds the
                        // printed message.
                        currIdentifier += ctx.getChild(i).getText();
                    }
                }
                else if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) {
                    currIdentifier = (String) visitFuncCall(((CelParser.MemFuncCallContext) ctx.getChild(i)).funcCall(), currIdentifier);
                }
                else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                    currIdentifier = visitIndexAccess((CelParser.IndexAccessContext)ctx.getChild(i), currIdentifier);
                }
                else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                    currIdentifier = visitSliceAccess((CelParser.SliceAccessContext) ctx.getChild(i), currIdentifier);
                }
            }

            return currIdentifier;
        }
        else {
            return ctx.getText();
        }
    }

    /**
     * The field name is passed as bare text, not as a quoted literal. With base t, ".b" gives
     * BAASSYS.DBMS_BAAS.get_obj(t, b).
     */
    private String visitMemAccess(CelParser.MemAccessContext ctx, String identifierStr) {
        String arg = ctx.IDENTIFIER().getText();

        return "BAASSYS.DBMS_BAAS.get_obj(" + identifierStr + ", " + arg + ")";
    }

    /**
     * A single index is encoded as a slice with -1 as its end, so x[2] gives
     * BAASSYS.DBMS_BAAS.index_obaas(x, 2, -1). The slice form uses the same helper.
     */
    private String visitIndexAccess(CelParser.IndexAccessContext ctx, String identifierStr){
        String arg1 = (String)visit(ctx.addition());

        String ret_str;
        // Under version 1, a base starting with "resource" is converted with to_char before
        // indexing, matching the handling of "in" and "+".
        if (cel_version == 1) {
            String idStr = identifierStr.startsWith("resource") ? "to_char(" + identifierStr + ")" : identifierStr;
            ret_str = "BAASSYS.DBMS_BAAS.index_obaas(" + idStr + ", " + arg1 + ", -1)";
        }
        else {
            ret_str = "BAASSYS.DBMS_BAAS.index_obaas(" + identifierStr + ", " + arg1 + ", -1)";
        }

        return ret_str;
    }

    /**
     * Both bounds go through the addition rule and are passed as the second and third arguments.
     * x[1:3] gives BAASSYS.DBMS_BAAS.index_obaas(x, 1, 3).
     */
    private String visitSliceAccess(CelParser.SliceAccessContext ctx, String identifierStr){
        String arg1 = (String)visit(ctx.addition(0));
        String arg2 = (String)visit(ctx.addition(1));

        String ret_str;
        if (cel_version == 1) {
            String idStr = identifierStr.startsWith("resource") ? "to_char(" + identifierStr + ")" : identifierStr;
            ret_str = "BAASSYS.DBMS_BAAS.index_obaas(" + idStr + ", " + arg1 + ", " + arg2 + ")";
        }
        else {
            ret_str = "BAASSYS.DBMS_BAAS.index_obaas(" + identifierStr + ", " + arg1 + ", " + arg2 + ")";
        }

        return ret_str;
    }

    /**
     * Free-function form: the name is mapped when listed and kept as written otherwise. So size(x)
     * gives BAASSYS.DBMS_BAAS.size_obaas(x), and foo(a, b) gives foo(a,b).
     */
    @Override
    public Object visitFuncCall(CelParser.FuncCallContext ctx) {
        String funcName = ctx.IDENTIFIER().getText();
        ArrayList<String> argList = new ArrayList<>();
        if (ctx.exprList() != null)
            argList = visitExprList(ctx.exprList());

        if (cel2plFuncName.containsKey(funcName)){
            funcName = cel2plFuncName.get(funcName);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(funcName);
        sb.append('(');
        for (String arg: argList){
            sb.append(arg);
            sb.append(',');
        }
        // This drops the comma that follows the last argument. It runs whenever an argument list
        // node exists.
        if (ctx.exprList() != null)
            sb.deleteCharAt(sb.length()-1); // remove last ','
        sb.append(')');

        return sb.toString();
    }

    /**
     * Method-call form: the receiver text becomes the first argument of the mapped function.
     * x.lower() gives lower(x), and s.replace('a','b') gives replace(s,'a','b').
     */
    private Object visitFuncCall(CelParser.FuncCallContext ctx, String currIdentifier) {
        String funcName = ctx.IDENTIFIER().getText();

        // A timestamp member is matched only when it has no arguments. With arguments, the name
        // goes through the normal mapping below.
        if (isTimestampMember(funcName)
            && (ctx.exprList() == null || ctx.exprList().expr().isEmpty())) {
            // The receiver may already be a translated Timestamp call. extractTimestampArg removes
            // that wrapper, so Timestamp(t).year() gives timestamp_obaas(t, 'year') instead of a
            // nested timestamp_obaas call.
            String arg = extractTimestampArg(currIdentifier);
            String memberLit = dml_via_sqlstmt ? "''" + funcName + "''" : "'" + funcName + "'";
            return "BAASSYS.DBMS_BAAS.timestamp_obaas(" + arg + ", " + memberLit + ")";
        }

        ArrayList<String> argList = new ArrayList<>();
        if (ctx.exprList() != null)
            argList = visitExprList(ctx.exprList());

        // With assertions disabled, an unlisted name makes plFuncName null, and StringBuilder
        // appends the text "null" as the function name.
        assert cel2plFuncName.containsKey(funcName) : "not supported cel member function.";
        String plFuncName = cel2plFuncName.get(funcName);


        StringBuilder sb = new StringBuilder();
        sb.append(plFuncName);
        sb.append('(');
        sb.append(currIdentifier);
        sb.append(',');

        for (String arg: argList){

            sb.append(arg);
            sb.append(',');
        }

        // special handling for "hasXXX" funcs
        if (funcName.equals("hasAll") || funcName.equals("hasOnly") || funcName.equals("hasAny")){
            // The trailing comma after the last argument is kept, and the quoted operation name is
            // added as the final argument. With plain quoting, x.hasAll(['a']) gives
            // BAASSYS.DBMS_BAAS.has_obaas(x,'[''a'']','hasAll').
            String operationType = dml_via_sqlstmt ? "''" + funcName + "''" : "'" + funcName + "'";
            sb.append(operationType);
            sb.append(')');
        }
        else if (cel2plFuncName.containsKey("keys")
            && "BAASSYS.DBMS_BAAS.get_obj".equals(cel2plFuncName.get("keys"))
            && funcName.equals("keys")) {
            // keys() becomes a get_obj call whose last argument is the literal 'keys()', so
            // m.keys() gives BAASSYS.DBMS_BAAS.get_obj(m,'keys()').
            String memberLit = dml_via_sqlstmt ? "''keys()''" : "'keys()'";
            sb.append(memberLit);
            sb.append(')');
        }
        else{
            // This removes the comma after the receiver or after the last argument. Because a
            // comma always follows the receiver, there is always one to remove.
            sb.deleteCharAt(sb.length()-1); // remove last ','
            sb.append(')');
        }

        return sb.toString();
    }

    /**
     * Each argument is translated through the full expression rule, in source order, so arguments
     * may contain OR, AND and NOT.
     */
    @Override
    public ArrayList<String> visitExprList(CelParser.ExprListContext ctx) {
        ArrayList<String> argList = new ArrayList<>();
        int exprCnt = ctx.expr().size();
        for (int i=0; i<exprCnt; i++){
            String exprStr = (String)visitExpr(ctx.expr(i));
            argList.add(exprStr);
        }

        return argList;
    }

    /**
     * Exact, case-sensitive match against the fixed member list.
     */
    private boolean isTimestampMember(String memberName) {
        return timestampMembers.contains(memberName);
    }

    /**
     * True for the exact text "request.time" or for text beginning with a Timestamp( call. A path
     * such as request.time.x does not match.
     */
    private boolean isTimestampBase(String baseIdentifier) {
        return baseIdentifier.equals("request.time") || baseIdentifier.startsWith("Timestamp(");
    }

    /**
     * Reduces a timestamp receiver to the single argument for timestamp_obaas. Any other text is
     * returned unchanged.
     */
    private String extractTimestampArg(String baseIdentifier) {
        if (baseIdentifier.equals("request.time")) {
            return baseIdentifier;
        }
        // Removes the translated wrapper by its prefix and the final closing parenthesis, keeping
        // the inner argument text exactly as it was translated.
        if (baseIdentifier.startsWith("BAASSYS.DBMS_BAAS.timestamp_obaas(")) {
            return baseIdentifier.substring(
                "BAASSYS.DBMS_BAAS.timestamp_obaas(".length(),
                baseIdentifier.length() - 1);
        }
        // Handles untranslated Timestamp(...) source text. The argument is taken from between the
        // parentheses, and its double quotes are replaced by SQL quoting at the current level.
        if (baseIdentifier.startsWith("Timestamp(")) {
            String arg = baseIdentifier.substring(
                "Timestamp(".length(),
                baseIdentifier.length() - 1);
            // Only a string literal in double quotes is unwrapped. Any other argument text is
            // quoted as a whole.
            if (arg.startsWith("\"") && arg.endsWith("\"")) {
                arg = arg.substring(1, arg.length() - 1);
            }
            return quoteLiteral(arg, dml_via_sqlstmt ? "''" : "'");
        }
        // Any other receiver text is passed through unchanged as the timestamp argument.
        return baseIdentifier;
    }



}
