package oracle.dbtools.baas.authz.model;

/** Order-by term of a query: field and direction. */
public final class OrderBy {
  private final String field;
  private final Direction direction;

  public OrderBy(String field, Direction direction) {
    this.field = field;
    this.direction = direction;
  }

  public String field() {
    return field;
  }

  public Direction direction() {
    return direction;
  }
}
