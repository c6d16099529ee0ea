package oracle.dbtools.baas.authz.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link ObaasExprParser}.
 */
public interface ObaasExprListener extends ParseTreeListener {
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.ExprContext}.
	 * @param ctx the parse tree
	 */
	void enterExpr(ObaasExprParser.ExprContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.ExprContext}.
	 * @param ctx the parse tree
	 */
	void exitExpr(ObaasExprParser.ExprContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.IsNullClauseContext}.
	 * @param ctx the parse tree
	 */
	void enterIsNullClause(ObaasExprParser.IsNullClauseContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.IsNullClauseContext}.
	 * @param ctx the parse tree
	 */
	void exitIsNullClause(ObaasExprParser.IsNullClauseContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.FuncOpLitClauseContext}.
	 * @param ctx the parse tree
	 */
	void enterFuncOpLitClause(ObaasExprParser.FuncOpLitClauseContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.FuncOpLitClauseContext}.
	 * @param ctx the parse tree
	 */
	void exitFuncOpLitClause(ObaasExprParser.FuncOpLitClauseContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.FuncOpPhClauseContext}.
	 * @param ctx the parse tree
	 */
	void enterFuncOpPhClause(ObaasExprParser.FuncOpPhClauseContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.FuncOpPhClauseContext}.
	 * @param ctx the parse tree
	 */
	void exitFuncOpPhClause(ObaasExprParser.FuncOpPhClauseContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.LitOpFuncClauseContext}.
	 * @param ctx the parse tree
	 */
	void enterLitOpFuncClause(ObaasExprParser.LitOpFuncClauseContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.LitOpFuncClauseContext}.
	 * @param ctx the parse tree
	 */
	void exitLitOpFuncClause(ObaasExprParser.LitOpFuncClauseContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.PhOpFuncClauseContext}.
	 * @param ctx the parse tree
	 */
	void enterPhOpFuncClause(ObaasExprParser.PhOpFuncClauseContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.PhOpFuncClauseContext}.
	 * @param ctx the parse tree
	 */
	void exitPhOpFuncClause(ObaasExprParser.PhOpFuncClauseContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.OtherComparisonClauseContext}.
	 * @param ctx the parse tree
	 */
	void enterOtherComparisonClause(ObaasExprParser.OtherComparisonClauseContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.OtherComparisonClauseContext}.
	 * @param ctx the parse tree
	 */
	void exitOtherComparisonClause(ObaasExprParser.OtherComparisonClauseContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.MembershipOnlyClauseContext}.
	 * @param ctx the parse tree
	 */
	void enterMembershipOnlyClause(ObaasExprParser.MembershipOnlyClauseContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.MembershipOnlyClauseContext}.
	 * @param ctx the parse tree
	 */
	void exitMembershipOnlyClause(ObaasExprParser.MembershipOnlyClauseContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.BareFuncClauseContext}.
	 * @param ctx the parse tree
	 */
	void enterBareFuncClause(ObaasExprParser.BareFuncClauseContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.BareFuncClauseContext}.
	 * @param ctx the parse tree
	 */
	void exitBareFuncClause(ObaasExprParser.BareFuncClauseContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.PhOpLitContext}.
	 * @param ctx the parse tree
	 */
	void enterPhOpLit(ObaasExprParser.PhOpLitContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.PhOpLitContext}.
	 * @param ctx the parse tree
	 */
	void exitPhOpLit(ObaasExprParser.PhOpLitContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.LitOpPhContext}.
	 * @param ctx the parse tree
	 */
	void enterLitOpPh(ObaasExprParser.LitOpPhContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.LitOpPhContext}.
	 * @param ctx the parse tree
	 */
	void exitLitOpPh(ObaasExprParser.LitOpPhContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.FuncOpLitContext}.
	 * @param ctx the parse tree
	 */
	void enterFuncOpLit(ObaasExprParser.FuncOpLitContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.FuncOpLitContext}.
	 * @param ctx the parse tree
	 */
	void exitFuncOpLit(ObaasExprParser.FuncOpLitContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.FuncOpPhContext}.
	 * @param ctx the parse tree
	 */
	void enterFuncOpPh(ObaasExprParser.FuncOpPhContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.FuncOpPhContext}.
	 * @param ctx the parse tree
	 */
	void exitFuncOpPh(ObaasExprParser.FuncOpPhContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.LitOpFuncContext}.
	 * @param ctx the parse tree
	 */
	void enterLitOpFunc(ObaasExprParser.LitOpFuncContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.LitOpFuncContext}.
	 * @param ctx the parse tree
	 */
	void exitLitOpFunc(ObaasExprParser.LitOpFuncContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.PhOpFuncContext}.
	 * @param ctx the parse tree
	 */
	void enterPhOpFunc(ObaasExprParser.PhOpFuncContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.PhOpFuncContext}.
	 * @param ctx the parse tree
	 */
	void exitPhOpFunc(ObaasExprParser.PhOpFuncContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.LitOpLitContext}.
	 * @param ctx the parse tree
	 */
	void enterLitOpLit(ObaasExprParser.LitOpLitContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.LitOpLitContext}.
	 * @param ctx the parse tree
	 */
	void exitLitOpLit(ObaasExprParser.LitOpLitContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.PhOpPhContext}.
	 * @param ctx the parse tree
	 */
	void enterPhOpPh(ObaasExprParser.PhOpPhContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.PhOpPhContext}.
	 * @param ctx the parse tree
	 */
	void exitPhOpPh(ObaasExprParser.PhOpPhContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.PhInArrayContext}.
	 * @param ctx the parse tree
	 */
	void enterPhInArray(ObaasExprParser.PhInArrayContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.PhInArrayContext}.
	 * @param ctx the parse tree
	 */
	void exitPhInArray(ObaasExprParser.PhInArrayContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.LitInArrayContext}.
	 * @param ctx the parse tree
	 */
	void enterLitInArray(ObaasExprParser.LitInArrayContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.LitInArrayContext}.
	 * @param ctx the parse tree
	 */
	void exitLitInArray(ObaasExprParser.LitInArrayContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.PhInSetContext}.
	 * @param ctx the parse tree
	 */
	void enterPhInSet(ObaasExprParser.PhInSetContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.PhInSetContext}.
	 * @param ctx the parse tree
	 */
	void exitPhInSet(ObaasExprParser.PhInSetContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.LitInSetContext}.
	 * @param ctx the parse tree
	 */
	void enterLitInSet(ObaasExprParser.LitInSetContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.LitInSetContext}.
	 * @param ctx the parse tree
	 */
	void exitLitInSet(ObaasExprParser.LitInSetContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.IsNullCheckContext}.
	 * @param ctx the parse tree
	 */
	void enterIsNullCheck(ObaasExprParser.IsNullCheckContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.IsNullCheckContext}.
	 * @param ctx the parse tree
	 */
	void exitIsNullCheck(ObaasExprParser.IsNullCheckContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.FuncCallContext}.
	 * @param ctx the parse tree
	 */
	void enterFuncCall(ObaasExprParser.FuncCallContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.FuncCallContext}.
	 * @param ctx the parse tree
	 */
	void exitFuncCall(ObaasExprParser.FuncCallContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.GetObjPathContext}.
	 * @param ctx the parse tree
	 */
	void enterGetObjPath(ObaasExprParser.GetObjPathContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.GetObjPathContext}.
	 * @param ctx the parse tree
	 */
	void exitGetObjPath(ObaasExprParser.GetObjPathContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.IndexTargetContext}.
	 * @param ctx the parse tree
	 */
	void enterIndexTarget(ObaasExprParser.IndexTargetContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.IndexTargetContext}.
	 * @param ctx the parse tree
	 */
	void exitIndexTarget(ObaasExprParser.IndexTargetContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.SqArrayContext}.
	 * @param ctx the parse tree
	 */
	void enterSqArray(ObaasExprParser.SqArrayContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.SqArrayContext}.
	 * @param ctx the parse tree
	 */
	void exitSqArray(ObaasExprParser.SqArrayContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.ArrayElemsContext}.
	 * @param ctx the parse tree
	 */
	void enterArrayElems(ObaasExprParser.ArrayElemsContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.ArrayElemsContext}.
	 * @param ctx the parse tree
	 */
	void exitArrayElems(ObaasExprParser.ArrayElemsContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.ArrayElemContext}.
	 * @param ctx the parse tree
	 */
	void enterArrayElem(ObaasExprParser.ArrayElemContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.ArrayElemContext}.
	 * @param ctx the parse tree
	 */
	void exitArrayElem(ObaasExprParser.ArrayElemContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.PlaceholderContext}.
	 * @param ctx the parse tree
	 */
	void enterPlaceholder(ObaasExprParser.PlaceholderContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.PlaceholderContext}.
	 * @param ctx the parse tree
	 */
	void exitPlaceholder(ObaasExprParser.PlaceholderContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.LiteralContext}.
	 * @param ctx the parse tree
	 */
	void enterLiteral(ObaasExprParser.LiteralContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.LiteralContext}.
	 * @param ctx the parse tree
	 */
	void exitLiteral(ObaasExprParser.LiteralContext ctx);
	/**
	 * Enter a parse tree of type {@link ObaasExprParser.OpContext}.
	 * @param ctx the parse tree
	 */
	void enterOp(ObaasExprParser.OpContext ctx);
	/**
	 * Exit a parse tree of type {@link ObaasExprParser.OpContext}.
	 * @param ctx the parse tree
	 */
	void exitOp(ObaasExprParser.OpContext ctx);
}
