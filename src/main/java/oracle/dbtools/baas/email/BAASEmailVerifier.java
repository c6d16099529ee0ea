package oracle.dbtools.baas.email;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
class BAASEmailVerifier implements BAASVerifier {

    public BAASEmailVerifier() {}

    @Override
    public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
        String email = req.getParameter("email");
        try{
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(email);
            if(!EMAIL.matcher(email).matches()){
                throw new IllegalArgumentException("is not a valid address");
            }
        } catch (IllegalArgumentException e) {
            throw new BAASVerifier.Exception(HttpServletResponse.SC_BAD_REQUEST, "email " + e.getMessage());
        }
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
}
