/*
 * The three outcomes of an authorization decision: pass, fail or unsupported.
 */
package oracle.dbtools.baas.authz.model;

public enum Status {
  PASS,
  FAIL,
  UNSUPPORTED
}
