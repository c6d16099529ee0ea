/*
 * Static integer caps for predicate counts, list sizes, constrained fields, clauses and field path
 * length.
 */
package oracle.dbtools.baas.authz.model;

public final class Limits {
  public static final int MAX_PREDICATES = 20;
  public static final int MAX_IN_SIZE = 10;
  public static final int MAX_CONTAINS_ANY_SIZE = 10;
  public static final int MAX_CONSTRAINED_FIELDS = 5;
  public static final int MAX_DNF_CLAUSES = 16;
  public static final int MAX_FIELD_PATH_LENGTH = 128;

  private Limits() {}
}
