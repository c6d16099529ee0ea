/*
 * Immutable outcome of an authorization check: a PASS, FAIL or UNSUPPORTED status plus an optional
 * reason, built only through the three static factories.
 */
package oracle.dbtools.baas.authz.model;

import java.util.Optional;

public final class AuthorizationDecision {
  private final Status status;
  private final Optional<Reason> reason;

  private AuthorizationDecision(Status status, Optional<Reason> reason) {
    this.status = status;
    // A null Optional becomes empty, so reason() never returns null.
    this.reason = reason == null ? Optional.empty() : reason;
  }

  public static AuthorizationDecision pass() {
    return new AuthorizationDecision(Status.PASS, Optional.empty());
  }

  public static AuthorizationDecision fail(Reason reason) {
    // A null reason gives an empty Optional rather than an error.
    return new AuthorizationDecision(Status.FAIL, Optional.ofNullable(reason));
  }

  public static AuthorizationDecision unsupported(Reason reason) {
    return new AuthorizationDecision(Status.UNSUPPORTED, Optional.ofNullable(reason));
  }

  public Status status() {
    return status;
  }

  public Optional<Reason> reason() {
    return reason;
  }
}
