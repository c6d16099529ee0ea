/*
 * Sort direction values, ascending or descending, named in lower case.
 */
package oracle.dbtools.baas.authz.model;

public enum Direction {
  asc,
  desc
}
