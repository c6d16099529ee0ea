package oracle.dbtools.baas.authz.parser;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link ObaasExprParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface ObaasExprVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.ExprContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpr(ObaasExprParser.ExprContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.IsNullClauseContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIsNullClause(ObaasExprParser.IsNullClauseContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.FuncOpLitClauseContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFuncOpLitClause(ObaasExprParser.FuncOpLitClauseContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.FuncOpPhClauseContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFuncOpPhClause(ObaasExprParser.FuncOpPhClauseContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.LitOpFuncClauseContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLitOpFuncClause(ObaasExprParser.LitOpFuncClauseContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.PhOpFuncClauseContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPhOpFuncClause(ObaasExprParser.PhOpFuncClauseContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.OtherComparisonClauseContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOtherComparisonClause(ObaasExprParser.OtherComparisonClauseContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.MembershipOnlyClauseContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMembershipOnlyClause(ObaasExprParser.MembershipOnlyClauseContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.BareFuncClauseContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBareFuncClause(ObaasExprParser.BareFuncClauseContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.PhOpLitContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPhOpLit(ObaasExprParser.PhOpLitContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.LitOpPhContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLitOpPh(ObaasExprParser.LitOpPhContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.FuncOpLitContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFuncOpLit(ObaasExprParser.FuncOpLitContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.FuncOpPhContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFuncOpPh(ObaasExprParser.FuncOpPhContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.LitOpFuncContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLitOpFunc(ObaasExprParser.LitOpFuncContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.PhOpFuncContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPhOpFunc(ObaasExprParser.PhOpFuncContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.LitOpLitContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLitOpLit(ObaasExprParser.LitOpLitContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.PhOpPhContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPhOpPh(ObaasExprParser.PhOpPhContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.PhInArrayContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPhInArray(ObaasExprParser.PhInArrayContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.LitInArrayContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLitInArray(ObaasExprParser.LitInArrayContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.PhInSetContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPhInSet(ObaasExprParser.PhInSetContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.LitInSetContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLitInSet(ObaasExprParser.LitInSetContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.IsNullCheckContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIsNullCheck(ObaasExprParser.IsNullCheckContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.FuncCallContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFuncCall(ObaasExprParser.FuncCallContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.GetObjPathContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGetObjPath(ObaasExprParser.GetObjPathContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.IndexTargetContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIndexTarget(ObaasExprParser.IndexTargetContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.SqArrayContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSqArray(ObaasExprParser.SqArrayContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.ArrayElemsContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayElems(ObaasExprParser.ArrayElemsContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.ArrayElemContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayElem(ObaasExprParser.ArrayElemContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.PlaceholderContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPlaceholder(ObaasExprParser.PlaceholderContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.LiteralContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLiteral(ObaasExprParser.LiteralContext ctx);
	/**
	 * Visit a parse tree of type {@link ObaasExprParser.OpContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOp(ObaasExprParser.OpContext ctx);
}
