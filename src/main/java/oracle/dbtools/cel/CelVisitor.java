/*
 * Declares one visit method per CelParser rule context, each returning a caller-chosen type T, so
 * that a visitor can fold the tree produced by rulesFile into any result. Expression rules form a
 * precedence chain (logicExprOr, logicExprAnd, relation, addition, multiplication, member), and
 * ExtractVisitor walks that chain from top to bottom.
 */
package oracle.dbtools.cel;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public interface CelVisitor<T> extends ParseTreeVisitor<T> {
    T visitRulesFile(CelParser.RulesFileContext ctx);
    T visitRulesVersionDecl(CelParser.RulesVersionDeclContext ctx);
    T visitMatchBlocks(CelParser.MatchBlocksContext ctx);
    T visitMatchBlock(CelParser.MatchBlockContext ctx);
    T visitMatchBody(CelParser.MatchBodyContext ctx);
    T visitConditions(CelParser.ConditionsContext ctx);
    T visitCondition(CelParser.ConditionContext ctx);
    T visitUsrfuncDefs(CelParser.UsrfuncDefsContext ctx);
    T visitUsrfuncDef(CelParser.UsrfuncDefContext ctx);
    /**
     * ExtractVisitor overrides this with a narrower ArrayList<String> return type, which Java
     * allows for an overriding method.
     */
    T visitArgList(CelParser.ArgListContext ctx);
    T visitLetStmts(CelParser.LetStmtsContext ctx);
    T visitLetStmt(CelParser.LetStmtContext ctx);
    T visitRetStmt(CelParser.RetStmtContext ctx);
    T visitExprList(CelParser.ExprListContext ctx);
    T visitExpr(CelParser.ExprContext ctx);
    T visitLogicExprOr(CelParser.LogicExprOrContext ctx);
    T visitLogicExprAnd(CelParser.LogicExprAndContext ctx);
    T visitRelation(CelParser.RelationContext ctx);
    T visitAddition(CelParser.AdditionContext ctx);
    T visitMultiplication(CelParser.MultiplicationContext ctx);
    T visitMember(CelParser.MemberContext ctx);
    T visitStringLit(CelParser.StringLitContext ctx);
    T visitListLit(CelParser.ListLitContext ctx);
    T visitLongIdentifier(CelParser.LongIdentifierContext ctx);
    T visitMemAccess(CelParser.MemAccessContext ctx);
    T visitMemFuncCall(CelParser.MemFuncCallContext ctx);
    T visitFuncCall(CelParser.FuncCallContext ctx);
    T visitIndexAccess(CelParser.IndexAccessContext ctx);
    T visitSliceAccess(CelParser.SliceAccessContext ctx);
}
