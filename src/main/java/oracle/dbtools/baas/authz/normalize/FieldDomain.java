/*
 * Closed set of per-field constraint kinds; only the four listed domain classes may implement it.
 */
package oracle.dbtools.baas.authz.normalize;

public sealed interface FieldDomain
    permits
        oracle.dbtools.baas.authz.normalize.EqualityDomain,
        oracle.dbtools.baas.authz.normalize.RangeDomain,
        oracle.dbtools.baas.authz.normalize.ArrayContainsDomain,
        RegexDomain {}
