package eu.valnevan.alfred.edge.jwt.consumer;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the edge token library's resolver, which can't be had: it reads a JWT from one
 * request header, checks its HMAC signature with a shared secret and its expiry, and gives the
 * token's subject as the user.
 */
public class ServletJwtTokenResolver {

    private final String headerName;
    private final String secret;

    public ServletJwtTokenResolver(String headerName, String secret) {
        this.headerName = headerName;
        this.secret = secret;
    }

    public Optional<JwtTokenValidationResult> resolveToken(HttpServletRequest request) {
        String token = request.getHeader(headerName);
        if (token == null) {
            return Optional.empty();
        }
        try {
            SignedJWT jwt = SignedJWT.parse(token.trim());
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            Date expiry = claims.getExpirationTime();
            if (!jwt.verify(new MACVerifier(secret)) || (expiry != null && expiry.before(new Date()))) {
                return Optional.empty();
            }
            return Optional.of(new JwtTokenValidationResult(claims.getSubject()));
        } catch (ParseException | JOSEException e) {
            return Optional.empty();
        }
    }
}
