package oracle.dbtools.cel;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link CelParser}.
 */
public interface CelListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link CelParser#rulesFile}.
	 * @param ctx the parse tree
	 */
	void enterRulesFile(CelParser.RulesFileContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#rulesFile}.
	 * @param ctx the parse tree
	 */
	void exitRulesFile(CelParser.RulesFileContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#rulesVersionDecl}.
	 * @param ctx the parse tree
	 */
	void enterRulesVersionDecl(CelParser.RulesVersionDeclContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#rulesVersionDecl}.
	 * @param ctx the parse tree
	 */
	void exitRulesVersionDecl(CelParser.RulesVersionDeclContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#matchBlocks}.
	 * @param ctx the parse tree
	 */
	void enterMatchBlocks(CelParser.MatchBlocksContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#matchBlocks}.
	 * @param ctx the parse tree
	 */
	void exitMatchBlocks(CelParser.MatchBlocksContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#matchBlock}.
	 * @param ctx the parse tree
	 */
	void enterMatchBlock(CelParser.MatchBlockContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#matchBlock}.
	 * @param ctx the parse tree
	 */
	void exitMatchBlock(CelParser.MatchBlockContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#matchBody}.
	 * @param ctx the parse tree
	 */
	void enterMatchBody(CelParser.MatchBodyContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#matchBody}.
	 * @param ctx the parse tree
	 */
	void exitMatchBody(CelParser.MatchBodyContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#conditions}.
	 * @param ctx the parse tree
	 */
	void enterConditions(CelParser.ConditionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#conditions}.
	 * @param ctx the parse tree
	 */
	void exitConditions(CelParser.ConditionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#condition}.
	 * @param ctx the parse tree
	 */
	void enterCondition(CelParser.ConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#condition}.
	 * @param ctx the parse tree
	 */
	void exitCondition(CelParser.ConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#usrfuncDefs}.
	 * @param ctx the parse tree
	 */
	void enterUsrfuncDefs(CelParser.UsrfuncDefsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#usrfuncDefs}.
	 * @param ctx the parse tree
	 */
	void exitUsrfuncDefs(CelParser.UsrfuncDefsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#usrfuncDef}.
	 * @param ctx the parse tree
	 */
	void enterUsrfuncDef(CelParser.UsrfuncDefContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#usrfuncDef}.
	 * @param ctx the parse tree
	 */
	void exitUsrfuncDef(CelParser.UsrfuncDefContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#argList}.
	 * @param ctx the parse tree
	 */
	void enterArgList(CelParser.ArgListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#argList}.
	 * @param ctx the parse tree
	 */
	void exitArgList(CelParser.ArgListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#letStmts}.
	 * @param ctx the parse tree
	 */
	void enterLetStmts(CelParser.LetStmtsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#letStmts}.
	 * @param ctx the parse tree
	 */
	void exitLetStmts(CelParser.LetStmtsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#letStmt}.
	 * @param ctx the parse tree
	 */
	void enterLetStmt(CelParser.LetStmtContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#letStmt}.
	 * @param ctx the parse tree
	 */
	void exitLetStmt(CelParser.LetStmtContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#retStmt}.
	 * @param ctx the parse tree
	 */
	void enterRetStmt(CelParser.RetStmtContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#retStmt}.
	 * @param ctx the parse tree
	 */
	void exitRetStmt(CelParser.RetStmtContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#exprList}.
	 * @param ctx the parse tree
	 */
	void enterExprList(CelParser.ExprListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#exprList}.
	 * @param ctx the parse tree
	 */
	void exitExprList(CelParser.ExprListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#expr}.
	 * @param ctx the parse tree
	 */
	void enterExpr(CelParser.ExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#expr}.
	 * @param ctx the parse tree
	 */
	void exitExpr(CelParser.ExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#logicExprOr}.
	 * @param ctx the parse tree
	 */
	void enterLogicExprOr(CelParser.LogicExprOrContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#logicExprOr}.
	 * @param ctx the parse tree
	 */
	void exitLogicExprOr(CelParser.LogicExprOrContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#logicExprAnd}.
	 * @param ctx the parse tree
	 */
	void enterLogicExprAnd(CelParser.LogicExprAndContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#logicExprAnd}.
	 * @param ctx the parse tree
	 */
	void exitLogicExprAnd(CelParser.LogicExprAndContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#relation}.
	 * @param ctx the parse tree
	 */
	void enterRelation(CelParser.RelationContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#relation}.
	 * @param ctx the parse tree
	 */
	void exitRelation(CelParser.RelationContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#addition}.
	 * @param ctx the parse tree
	 */
	void enterAddition(CelParser.AdditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#addition}.
	 * @param ctx the parse tree
	 */
	void exitAddition(CelParser.AdditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#multiplication}.
	 * @param ctx the parse tree
	 */
	void enterMultiplication(CelParser.MultiplicationContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#multiplication}.
	 * @param ctx the parse tree
	 */
	void exitMultiplication(CelParser.MultiplicationContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#member}.
	 * @param ctx the parse tree
	 */
	void enterMember(CelParser.MemberContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#member}.
	 * @param ctx the parse tree
	 */
	void exitMember(CelParser.MemberContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#stringLit}.
	 * @param ctx the parse tree
	 */
	void enterStringLit(CelParser.StringLitContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#stringLit}.
	 * @param ctx the parse tree
	 */
	void exitStringLit(CelParser.StringLitContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#listLit}.
	 * @param ctx the parse tree
	 */
	void enterListLit(CelParser.ListLitContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#listLit}.
	 * @param ctx the parse tree
	 */
	void exitListLit(CelParser.ListLitContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#longIdentifier}.
	 * @param ctx the parse tree
	 */
	void enterLongIdentifier(CelParser.LongIdentifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#longIdentifier}.
	 * @param ctx the parse tree
	 */
	void exitLongIdentifier(CelParser.LongIdentifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#memAccess}.
	 * @param ctx the parse tree
	 */
	void enterMemAccess(CelParser.MemAccessContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#memAccess}.
	 * @param ctx the parse tree
	 */
	void exitMemAccess(CelParser.MemAccessContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#memFuncCall}.
	 * @param ctx the parse tree
	 */
	void enterMemFuncCall(CelParser.MemFuncCallContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#memFuncCall}.
	 * @param ctx the parse tree
	 */
	void exitMemFuncCall(CelParser.MemFuncCallContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#funcCall}.
	 * @param ctx the parse tree
	 */
	void enterFuncCall(CelParser.FuncCallContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#funcCall}.
	 * @param ctx the parse tree
	 */
	void exitFuncCall(CelParser.FuncCallContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#indexAccess}.
	 * @param ctx the parse tree
	 */
	void enterIndexAccess(CelParser.IndexAccessContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#indexAccess}.
	 * @param ctx the parse tree
	 */
	void exitIndexAccess(CelParser.IndexAccessContext ctx);
	/**
	 * Enter a parse tree produced by {@link CelParser#sliceAccess}.
	 * @param ctx the parse tree
	 */
	void enterSliceAccess(CelParser.SliceAccessContext ctx);
	/**
	 * Exit a parse tree produced by {@link CelParser#sliceAccess}.
	 * @param ctx the parse tree
	 */
	void exitSliceAccess(CelParser.SliceAccessContext ctx);
}
