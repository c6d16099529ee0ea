/*
 * Accepts a request only if its requesttype parameter is non-empty and exactly one of the allowed
 * values, and reports any failure as a 400 verifier exception.
 */
package oracle.dbtools.baas.email;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
class BAASEmailRequestTypeVerifier implements BAASVerifier {

    public BAASEmailRequestTypeVerifier() {}

    @Override
    public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
        String requestType = req.getParameter("requesttype");
        try{
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(requestType);
            if(!ALLOWED_TYPES.contains(requestType)){
                throw new IllegalArgumentException("contains invalid value");
            }
        } catch (IllegalArgumentException e) {
            // Both the empty check and the membership check throw IllegalArgumentException, so
            // this one catch maps either failure to 400, with the message prefixed by 'requesttype
            // '.
            throw new BAASVerifier.Exception(HttpServletResponse.SC_BAD_REQUEST, "requesttype " + e.getMessage());
        }
    }

    /**
     * Matching is exact and case-sensitive, so for example 'ResetPwd' is rejected.
     */
    private static final List<String> ALLOWED_TYPES = Arrays.asList("verifyemail", "resetpwd");
}
