/*
 * Finds the user behind a request from an OAuth2 bearer token taken from the Authorization header
 * and verified by a Nimbus JWT processor. The user name comes from a configured claim, or else
 * from a mapping of the token's roles. The processor is built from the setter values on the first
 * decode and then cached, using a remote JWK set URL when one is set and a shared secret
 * otherwise.
 */
package eu.valnevan.alfresco.auth.common.oauth2;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.ImmutableSecret;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import eu.valnevan.alfresco.auth.common.jwt.RemoteUserResolver;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAuth2RemoteUserResolver implements RemoteUserResolver
{
    private static final Log logger = LogFactory.getLog(OAuth2RemoteUserResolver.class);


    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER = "bearer";

    private static final String ROLES_CLAIM = "roles";

    /**
     * Volatile, so a processor published by one thread is seen by the others. It stays null until
     * the first decode or an explicit createJWTProcessor call.
     */
    private volatile ConfigurableJWTProcessor<SecurityContext> jwtProcessor;
    
    private boolean active;
    /**
     * Connect and read timeouts, in milliseconds, for fetching the JWK set; they are read only
     * when the processor is built.
     */
    private int connectTimeout = 500;
    private int readTimeout = 500;
    private String jwkSetUri;
    private String jwsAlgorithm = "RS256";
    private String secret;
    private String issuer;
    private String audience;
    private String expectedClaims;
    private String userClaim;
	/**
	 * The setter keeps this list sorted by descending role count. It stays null until set, which
	 * disables role mapping.
	 */
	private List<AppToAppUserRoles> appToAppUserRoles;

    @Override
    public String getRemoteUser(HttpServletRequest request) {
        if(!isActive()) return null;
        logger.trace("Checking for remote user !");
        String accessToken = getAccessToken(request);
        if(accessToken==null) return null;

        logger.trace("Received  access token");
        // Any failure while verifying the token or reading its claims is logged and reported as no
        // user. Such failures include a bad signature, an expired token or a malformed JWK URL.
        try {
        	return getRemoteUser(decode(accessToken));
        } catch (Exception ex) {
        	logger.error("Invalid access token received", ex);
        	return null;
        }
    }
    
    /**
     * The configured user claim wins, and role mapping is tried only when that claim is absent. A
     * claim that is present but not a string throws ParseException, which the caller logs.
     */
    String getRemoteUser(JWTClaimsSet claimsSet) throws ParseException {
    	String user = claimsSet.getStringClaim(this.userClaim);

        if(user != null){
            logger.trace("Request for user " + user);
            return user;
	    }
	    
	    user = appToAppUser(claimsSet);
        if(user != null) {
            logger.trace("Roles mapped to user " + user);
            return user;
        }
        logger.trace("No user found in access token!");
        return null;
    }
    
    String appToAppUser(JWTClaimsSet claimsSet) throws ParseException {
        if(this.appToAppUserRoles == null || this.appToAppUserRoles.isEmpty()) return null;
        // A roles claim that is not a list of strings throws ParseException here instead of
        // returning null.
        List<String> providedRoles = claimsSet.getStringListClaim(ROLES_CLAIM);
        if(providedRoles == null || providedRoles.isEmpty()) {
            logger.trace("No roles in the token");
            return null;
        }
        // Token roles are lower-cased and trimmed, but configured roles are compared as stored, so
        // only configured roles already in that form can match. For example, token roles ['Admin
        // ', 'Reader'] become ['admin', 'reader'] and satisfy a mapping whose roles are [admin].
        List<String> normalizedRoles = providedRoles.stream()
                .map(String::toLowerCase)
                .map(String::trim)
                .collect(Collectors.toList());
        // sorting should ensure that the most specific roles are used.
        return this.appToAppUserRoles.stream()
                .filter(a -> normalizedRoles.containsAll(a.getRoles()))
                .findFirst()
                .map(AppToAppUserRoles::getUser)
                .orElse(null);
    }

    String getAccessToken(HttpServletRequest request){
        logger.debug("Checking headers...");
        // Several Authorization headers may be present, and the first one that carries a bearer
        // token wins.
        Enumeration<?> headers = request.getHeaders(AUTHORIZATION_HEADER);
        while(headers.hasMoreElements()){
            Object header = headers.nextElement();
            if(!(header instanceof String)) continue;
            String htrim = ((String)header).trim();
            // The scheme is matched case-insensitively against the first six characters. A header
            // with nothing after the scheme holds no token.
            if(htrim.length()<=BEARER.length()) continue;
            String hstart = htrim.substring(0, BEARER.length());
            if(!hstart.toLowerCase().startsWith(BEARER)) continue;
            // The character after the scheme is dropped as the separator. For example, 'Bearer
            // abc' is longer than six characters, starts with 'bearer' when lower-cased, and
            // yields 'abc'.
            return htrim.substring(BEARER.length()+1).trim();
        }
        return null;
    }

    JWTClaimsSet decode(String accessToken) throws ParseException, JOSEException, BadJOSEException
    {
        // Without synchronization, two concurrent first calls may each build a processor, but the
        // field is only set once the processor is fully configured.
        if(jwtProcessor==null) createJWTProcessor();
        // Throws when the signature or any verified claim does not match, and getRemoteUser turns
        // that into a null user.
        return jwtProcessor.process( accessToken, null );
    }

    /**
     * Builds and caches a processor from the current settings. Calling it again replaces the
     * cached processor, which is how setter changes made after the first decode take effect.
     */
    public void createJWTProcessor()
    {
        ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();
        ResourceRetriever retriever = new DefaultResourceRetriever(connectTimeout, readTimeout);

        // A JWK set URL takes precedence. The secret is used only when no URL is set, and it must
        // then be non-null.
        if(jwkSetUri!=null){
            URL uri;
            try {
                uri = new URL(jwkSetUri);
            } catch (MalformedURLException e) {
                // When this is reached through decode, getRemoteUser catches it and logs it on
                // each request.
                throw new IllegalStateException("url is wrong !", e);
            }
            // The JWK set at the specified URL
            RemoteJWKSet<SecurityContext> keySource = new RemoteJWKSet<>(uri, retriever);

            // The expected JWS algorithm of the access tokens
            JWSAlgorithm expectedJWSAlg = JWSAlgorithm.parse(this.jwsAlgorithm);

            // Configure the JWT processor with a key selector to feed matching public
            // keys sourced from the JWK set URL
            JWSVerificationKeySelector<SecurityContext> keySelector =
                    new JWSVerificationKeySelector<>(expectedJWSAlg, keySource);
            jwtProcessor.setJWSKeySelector(keySelector);
        }
        else{
            // Verify with the configured shared secret
            jwtProcessor.setJWSKeySelector(
                    new JWSVerificationKeySelector<>(
                            new JWSAlgorithm(this.jwsAlgorithm),
                            new ImmutableSecret<>(this.secret.getBytes(StandardCharsets.UTF_8))
                    )
            );
        }


        
        // Set the required issuer claim for access tokens
        JWTClaimsSet exactClaims = new JWTClaimsSet.Builder()
                .issuer(this.issuer)
                .build();

        // Comma lists are split without trimming, so 'sub, scope' requires a claim named ' scope'
        // with a leading space. A blank or null setting gives a null set.
        Set<String> claims = (this.expectedClaims != null && !this.expectedClaims.trim().isEmpty()) ?
        		new LinkedHashSet<>(Arrays.asList(this.expectedClaims.split(","))) : null;

        Set<String> acceptedAudiences = (this.audience != null && !this.audience.trim().isEmpty()) ?
        		new LinkedHashSet<>(Arrays.asList(this.audience.split(","))) : null;

        logger.debug("Expected issuer = '"+this.issuer+"'");
        logger.debug("Expected claims = '"+this.expectedClaims+"'");
        logger.debug("Accepted audiences = '"+(this.audience == null ? "null" : this.audience)+"'");

        // The final null means no prohibited claims. A null audience set makes the verifier accept
        // any audience.
        DefaultJWTClaimsVerifier<SecurityContext> claimsVerifier = new DefaultJWTClaimsVerifier<>(
        	acceptedAudiences,
            exactClaims,
            claims,
            null
        );
        jwtProcessor.setJWTClaimsSetVerifier(claimsVerifier);
        this.jwtProcessor = jwtProcessor;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setJwkSetUri(String jwkSetUri) {
        this.jwkSetUri = jwkSetUri;
    }

    public void setJwsAlgorithm(String jwsAlgorithm) {
        this.jwsAlgorithm = jwsAlgorithm;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public void setExpectedClaims(String expectedClaims) {
        this.expectedClaims = expectedClaims;
    }

    public void setUserClaim(String userClaim) {
        this.userClaim = userClaim;
    }

    /**
     * Sorts by descending role count, so the first match in appToAppUser is the mapping that
     * demands the most roles. For example, sizes 1, 3, 2 become 3, 2, 1, and the stable sort keeps
     * the configured order among equal sizes.
     */
    public void setAppToAppUserRoles(List<AppToAppUserRoles> appToAppUserRoles) {
        this.appToAppUserRoles = appToAppUserRoles.stream()
                .sorted(Comparator.comparing(a -> -a.getRoles().size()))
                .collect(Collectors.toList());
        logger.info("Set " + this.appToAppUserRoles.size() + " app-to-app users:");
        this.appToAppUserRoles.forEach(userRoles -> logger.info(
                userRoles.getUser() + " : " + String.join(",", userRoles.getRoles())));
    }

}
