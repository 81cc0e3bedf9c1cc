/*
 * Checks OAuth2RemoteUserResolver against bearer tokens in the Authorization header. HS256 tokens
 * are checked with the shared secret, and RS256 tokens against a JWK set served over local HTTP.
 * The tests also map role claims to app-to-app users set up by AppToAppConfigurator. Each resolver
 * gets the same issuer, audience list, required "tenant" claim and "preferred_username" user
 * claim, and claims() builds tokens that meet all of these unless a test changes one.
 */
package eu.valnevan.alfresco.auth.common.oauth2;

import static eu.valnevan.alfresco.auth.common.Tokens.SECRET;
import static eu.valnevan.alfresco.auth.common.Tokens.hs256;
import static eu.valnevan.alfresco.auth.common.Tokens.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class OAuth2RemoteUserResolverTest {

    private static final String ISSUER = "https://issuer.test";

    /**
     * The audience "alfresco,share" is a comma-separated list, and claims() sets "share", so its
     * tokens match one listed audience.
     */
    private static OAuth2RemoteUserResolver resolver(String algorithm) {
        OAuth2RemoteUserResolver resolver = new OAuth2RemoteUserResolver();
        resolver.setJwsAlgorithm(algorithm);
        resolver.setSecret(SECRET);
        resolver.setIssuer(ISSUER);
        resolver.setAudience("alfresco,share");
        resolver.setExpectedClaims("tenant");
        resolver.setUserClaim("preferred_username");
        resolver.setActive(true);
        return resolver;
    }

    private static JWTClaimsSet.Builder claims() {
        return new JWTClaimsSet.Builder().issuer(ISSUER).audience("share").claim("tenant", "t1")
                .claim("preferred_username", "alice");
    }

    @Test
    void firstBearerTokenGivesItsUserClaim() throws Exception {
        String bob = hs256(SECRET, claims().claim("preferred_username", "bob").build());
        // The Basic value is passed over, and of the two bearer tokens the first wins, so the user
        // is "alice" rather than "bob".
        assertEquals("alice", resolver("HS256").getRemoteUser(request("Authorization",
                "Basic YWxpY2U6c2VjcmV0", "Bearer " + hs256(SECRET, claims().build()), "Bearer " + bob)));
    }

    @Test
    void failedChecksGiveNull() throws Exception {
        OAuth2RemoteUserResolver resolver = resolver("HS256");
        assertNull(resolver.getRemoteUser(request("Authorization")));
        // Each token breaks one check in turn: a different signing secret, a different issuer, an
        // audience not in the list, and a tenant claim set to null.
        for (String token : List.of(
                hs256("another-secret-of-at-least-32-characters", claims().build()),
                hs256(SECRET, claims().issuer("https://other.test").build()),
                hs256(SECRET, claims().audience("other").build()),
                hs256(SECRET, claims().claim("tenant", null).build()))) {
            assertNull(resolver.getRemoteUser(request("Authorization", "Bearer " + token)));
        }
    }

    @Test
    void verifiesWithRemoteJwkSet() throws Exception {
        // The key id "k1" is both in the published key set and in the token's header, so the token
        // names the key the server publishes.
        RSAKey key = new RSAKeyGenerator(2048).keyID("k1").generate();
        byte[] jwks = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URI
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/jwks", exchange -> {
            // Sends the exact body length first, then writes the public key set and closes the
            // exchange.
            exchange.sendResponseHeaders(200, jwks.length);
            exchange.getResponseBody().write(jwks);
            exchange.close();
        });
        server.start();
        try {
            OAuth2RemoteUserResolver resolver = resolver("RS256");
            resolver.setJwkSetUri("http://localhost:" + server.getAddress().getPort() + "/jwks");
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                    claims().build());
            jwt.sign(new RSASSASigner(key));
            assertEquals("alice", resolver.getRemoteUser(request("Authorization", "Bearer " + jwt.serialize())));
        } finally {
            // Stops the server at once, with no delay, even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    void rolesMapToTheAppUserNeedingMostRoles() throws Exception {
        Properties properties = new Properties();
        // Each property under the prefix names an app user by the key's suffix and lists the roles
        // that user needs; here the two users need one role and two roles.
        properties.setProperty(AppToAppConfigurator.PROPERTY_PREFIX + ".svc-reader", "reader");
        properties.setProperty(AppToAppConfigurator.PROPERTY_PREFIX + ".svc-admin", "reader, admin");
        OAuth2RemoteUserResolver resolver = resolver("HS256");
        new AppToAppConfigurator(properties, resolver);
        // The user claim is set to null, so the token has only its roles to go on.
        JWTClaimsSet.Builder roles = claims().claim("preferred_username", null);
        // The test expects "Reader" to meet the configured "reader", so roles match without regard
        // to case, and "svc-admin", which needs two roles, wins over "svc-reader", which needs
        // one.
        assertEquals("svc-admin", resolver.getRemoteUser(request("Authorization",
                "Bearer " + hs256(SECRET, roles.claim("roles", List.of("Reader", "admin")).build()))));
        // "writer" meets neither user's roles, so no user is given.
        assertNull(resolver.getRemoteUser(request("Authorization",
                "Bearer " + hs256(SECRET, roles.claim("roles", List.of("writer")).build()))));
    }
}
