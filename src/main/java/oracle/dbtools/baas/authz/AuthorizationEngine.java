package oracle.dbtools.baas.authz;

import java.util.List;

import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.model.AuthorizationDecision;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.model.RuleJson;

/**
 * Contract for a rule-containment authorization engine.
 * <p>
 * Produces decisions for a {@link Query} against a set of {@link RuleJson}
 * entries and a runtime {@link AuthContext}. Returns a structured {@link AuthorizationDecision}
 * (status + reason).
 */
public interface AuthorizationEngine {
    /**
     * Authorize a query against a set of rules and a runtime context.
     *
     * @param query the query to authorize; values are JSON nodes
     * @param rules active security rules for the collection
     * @param ctx   runtime context (auth, request time, etc.)
     * @return structured decision
     */
    AuthorizationDecision authorize(Query query, List<RuleJson> rules, AuthContext ctx);
}
