/*
 * Walks the tree produced by CelParser.rulesFile, and for every match path records which condition
 * string applies to each action. It also collects user-defined functions and the rules version.
 * Nested match blocks push their PATH text onto a stack, and the concatenation of that stack is
 * the map key. Each expression is rebuilt as a string with single spaces around binary operators.
 * Problems are printed to System.err, which CelMain captures and reports as a 401.
 */
package oracle.dbtools.cel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ExtractVisitor extends CelBaseVisitor<Object> {
    /**
     * Key is the joined path, for example "/x" nested inside "/y" gives "/y/x"; the inner map goes
     * from action name to condition string.
     */
    public HashMap<String, HashMap<String, String>> path2Action2Condition;
    /**
     * Function name maps to a three-element list: the path string where the function was defined,
     * its argument names, and its return expression as a string. A later definition with the same
     * name replaces the earlier one.
     */
    public HashMap<String, ArrayList<Object>> usrFuncDict;

    public int cel_version = 2;    // by default it is the new version (v2)

    private final ArrayList<String> currPath;

    public ExtractVisitor() {
        this.path2Action2Condition = new HashMap<>();
        this.usrFuncDict = new HashMap<>();
        this.currPath = new ArrayList<>();
    }

    @Override
    public Object visitRulesVersionDecl(CelParser.RulesVersionDeclContext ctx)
    {
        // Only a literal whose text is exactly '1', quotes included, switches to version 1; any
        // other literal leaves the default of 2.
        if (ctx.STRING_LIT().getText().equals("'1'")) {
            this.cel_version = 1;
        }
        visitChildren(ctx);
        return null;
    }

    @Override
    public Object visitMatchBlock(CelParser.MatchBlockContext ctx)
    {
        // Pushed before and popped after the body, so sibling blocks do not inherit each other's
        // path segments.
        this.currPath.add(ctx.PATH().getText());
        visit(ctx.matchBody());
        this.currPath.remove(this.currPath.size()-1);
        return null;
    }

    @Override
    public Object visitMatchBody(CelParser.MatchBodyContext ctx)
    {
        int cnt = ctx.getChildCount();
        for (int i=0; i<cnt; i++)
            visit(ctx.getChild(i));
        return null;
    }

    @Override
    public Object visitConditions(CelParser.ConditionsContext ctx)
    {
        int cnt = ctx.getChildCount();
        for (int i=0; i<cnt; i++)
            visit(ctx.getChild(i));
        return null;
    }

    /**
     * Returns the first action not in the allowed set, or "" when every action is allowed; an
     * empty list also yields "".
     */
    private String checkAction(ArrayList<String> actionArr) {
        HashSet<String> set = new HashSet<String>() {{
            add("read"); add("get"); add("list");
            add("write"); add("create"); add("update"); add("delete");
        }};

        for (String action: actionArr) {
            if(!set.contains(action)) {
                return action;
            }
        }
        return "";
    }

    @Override
    public Object visitCondition(CelParser.ConditionContext ctx)
    {
        // a later declaration of the same action for the same path overrides the earlier one
        String pathStr=String.join("", this.currPath);
        if(!(this.path2Action2Condition.containsKey(pathStr)))
            this.path2Action2Condition.put(pathStr, new HashMap<>());
        HashMap<String, String> action2Condition=this.path2Action2Condition.get(pathStr);

        ArrayList<String> actionArr = visitArgList(ctx.argList());
        String invalidAction = checkAction(actionArr);
        // The unknown action is only reported here; it is still stored below and the walk
        // continues.
        if (!invalidAction.isEmpty())
            System.err.println("invalid action: " + invalidAction);

        for (String action: actionArr) {
            // The expression is rebuilt once per action, so "read, write" stores the same string
            // under both keys.
            action2Condition.put(action, (String) visit(ctx.expr()));    
        }

        return null;
    }

    @Override
    public Object visitUsrfuncDefs(CelParser.UsrfuncDefsContext ctx) {
        int cnt = ctx.getChildCount();
        for (int i=0; i<cnt; i++)
            visitUsrfuncDef(ctx.usrfuncDef(i));
        return null;
    }

    @Override
    public Object visitUsrfuncDef(CelParser.UsrfuncDefContext ctx)
    {
        ArrayList<Object> list=new ArrayList<Object>();

        String pathStr=String.join("", this.currPath);
        list.add(pathStr);

        ArrayList<String> arg_list = new ArrayList<String>();
        // A function with no argument list gets an empty argument list.
        if (ctx.argList() != null) {
            arg_list = visitArgList(ctx.argList());
        }
        list.add(arg_list);
        list.add((String) visit(ctx.retStmt().expr()));
        String funcName = ctx.IDENTIFIER().getText();
        this.usrFuncDict.put(funcName, list);
        return null;
    }

    @Override
    public ArrayList<String> visitArgList(CelParser.ArgListContext ctx)
    {
        ArrayList<String> list = new ArrayList<String>();
        for( TerminalNode id_node : ctx.IDENTIFIER() ) {
            list.add(id_node.getText());
        }
        return list;
    }

    private String sqlExist(String exprStr) {
        List<String> reserved_word_arr=new ArrayList<String>( Arrays.asList("select", "insert", "update", "delete", "create", "drop") );
        for (int i=0; i< reserved_word_arr.size(); i++) {
            String reserved_word = reserved_word_arr.get(i);
            if(exprStr.toLowerCase().contains(reserved_word))
                return reserved_word;
        }
        return "";
    }

    @Override
    public Object visitExpr(CelParser.ExprContext ctx) {
        ctx.getText();
        String retStr;
        String logicExprOrStr = (String) visitLogicExprOr(ctx.logicExprOr());
        // The negation covers the whole disjunction, so NOT applied to a || b becomes "!(a || b)".
        if(ctx.NOT() != null) {
            retStr = "!("+logicExprOrStr+")";
        }
        else {
            retStr = logicExprOrStr;
        }

        return retStr;
    }

    @Override
    public Object visitLogicExprOr(CelParser.LogicExprOrContext ctx) {
        if (ctx != null) {
            ctx.getText();
        }

        // One child means this level has no operator and passes straight through to the next
        // level; three children means left, operator, right. Any other shape falls back to the
        // node's raw text.
        if (ctx.getChildCount()==1) {
            return visit(ctx.logicExprAnd());
        }
        else if (ctx.getChildCount()==3) {
            Object left_str = visit(ctx.left);
            Object right_str = visit(ctx.right);
            // The operator is always written as "||", whatever the source token.
            String op = "||";
            return left_str + " " + op + " " + right_str;
        }
        return ctx.getText();
    }

    @Override
    public Object visitLogicExprAnd(CelParser.LogicExprAndContext ctx) {
        ctx.getText();

        if (ctx.getChildCount()==1) {
            return visit(ctx.relation());
        }
        else if (ctx.getChildCount()==3) {
            Object left_str = visit(ctx.left);
            Object right_str = visit(ctx.right);
            String op = "&&";
            return left_str + " " + op + " " + right_str;
        }
        return ctx.getText();
    }

    @Override
    public Object visitRelation(CelParser.RelationContext ctx) {
        ctx.getText();

        if (ctx.getChildCount()==1) {
            return visit(ctx.addition());
        }
        else if (ctx.getChildCount()==3) {
            // Relational operators are copied as written, so a==b becomes "a == b".
            String op = ctx.op.getText();
            String left_str = (String) visit(ctx.left);    
            String right_str = (String) visit(ctx.right);    
            return left_str + " " + op + " " + right_str;
        }
        return ctx.getText();
    }

    @Override
    public Object visitAddition(CelParser.AdditionContext ctx) { 
        if (ctx.getChildCount()==1) {
            return visit(ctx.multiplication());
        }
        else if (ctx.getChildCount()==3) {
            String op = ctx.op.getText();
            String left_str = (String) visit(ctx.left);    
            String right_str = (String) visit(ctx.right);    
            return left_str + " " + op + " " + right_str;
        }
        return ctx.getText();
    }

    @Override
    public Object visitMultiplication(CelParser.MultiplicationContext ctx) { 
        if (ctx.getChildCount()==1) {
            return visitMember(ctx.member());
        }
        else if(ctx.getChildCount()==3) {
            String op = ctx.op.getText();
            Object left_str = visit(ctx.left);
            Object right_str = visit(ctx.right);

            return left_str + " " + op + " " + right_str;
        }
        return ctx.getText();
    }


    @Override
    public Object visitMember(CelParser.MemberContext ctx) { 
        // A parenthesised sub-expression is rebuilt recursively and re-wrapped, with "!" in front
        // if it was negated, for example "!(a && b)". Other members, such as literals, identifiers
        // and calls, keep their source text from getText.
        if (ctx.logicExprOr() != null) {
            String retStr = (String) visit(ctx.logicExprOr());
            retStr = "(" + retStr + ")";
            if(ctx.NOT() != null) {
                retStr = "!" + retStr;
            }
            return retStr;
        }
        return ctx.getText();
    }
}
