/*
 * Failure or unsupported reasons an AuthorizationDecision can carry, named in lower snake case.
 */
package oracle.dbtools.baas.authz.model;

public enum Reason {
  context_precondition_failed,
  missing_required_field_constraint,
  operator_not_allowed,
  type_mismatch,
  domain_not_subset,
  oversized_query,
  rule_unsatisfiable,
  unsupported_rule,
  no_applicable_rule
}
