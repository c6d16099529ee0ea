/*
 * Field constraint holding one compiled java.util.regex.Pattern, stored as given, possibly null.
 */
package oracle.dbtools.baas.authz.normalize;

public final class RegexDomain implements FieldDomain {
  private final java.util.regex.Pattern anchoredRe;

  public RegexDomain(java.util.regex.Pattern anchoredRe) {
    this.anchoredRe = anchoredRe;
  }

  public java.util.regex.Pattern anchoredRe() {
    return anchoredRe;
  }
}
