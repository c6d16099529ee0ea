package oracle.dbtools.baas.authz.parser;

import java.util.List;

/**
 * Tokens extracted from rules.
 * <p>
 * {@link Scalar} holds a literal string value; {@link Path} holds a
 * dotted request path (for example: {@code request.body.topicId}).
 */
public sealed interface RuleToken permits RuleToken.Scalar, RuleToken.Path {
    /** A literal scalar value. */
    record Scalar(String value) implements RuleToken { }

    /** A request path expressed as dotted segments (e.g., request.body.rooms). */
    record Path(List<String> segments) implements RuleToken { }
}
