/*
 * Builds HS256-signed JWTs, and mock servlet requests that carry a given header, for the resolver
 * tests.
 */
package eu.valnevan.alfresco.auth.common;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Mints tokens and requests for the tests.
 */
public final class Tokens {

    /**
     * HS256 through MACSigner needs a secret of at least 256 bits, which is 32 bytes, and this
     * string is longer than that.
     */
    public static final String SECRET = "a-shared-secret-of-at-least-32-characters";

    public static String hs256(String secret, JWTClaimsSet claims) throws JOSEException {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        jwt.sign(new MACSigner(secret));
        return jwt.serialize();
    }

    /**
     * Adds each value as a separate header of the same name, in order; with no values, the request
     * has no such header at all.
     */
    public static MockHttpServletRequest request(String header, String... values) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (String value : values) {
            request.addHeader(header, value);
        }
        return request;
    }
}
