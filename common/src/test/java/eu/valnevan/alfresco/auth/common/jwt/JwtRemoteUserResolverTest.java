/*
 * Checks that JwtRemoteUserResolver asks its resolvers in list order and gives the first user
 * found, passing over any resolver that gives null or throws. It also checks that the chain gives
 * null until it is set active.
 */
package eu.valnevan.alfresco.auth.common.jwt;

import static eu.valnevan.alfresco.auth.common.Tokens.SECRET;
import static eu.valnevan.alfresco.auth.common.Tokens.hs256;
import static eu.valnevan.alfresco.auth.common.Tokens.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nimbusds.jwt.JWTClaimsSet;

import eu.valnevan.alfred.edge.jwt.consumer.ServletJwtTokenResolver;
import eu.valnevan.alfresco.auth.common.edge.EdgeRemoteUserResolver;
import eu.valnevan.alfresco.auth.common.oauth2.OAuth2RemoteUserResolver;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class JwtRemoteUserResolverTest {

    /**
     * Builds an active edge resolver that reads the named header; a null header leaves it with no
     * token resolver at all.
     */
    private static EdgeRemoteUserResolver edge(String header) {
        EdgeRemoteUserResolver resolver = new EdgeRemoteUserResolver();
        resolver.setJwtTokenResolver(header == null ? null : new ServletJwtTokenResolver(header, SECRET));
        resolver.setActive(true);
        return resolver;
    }

    @Test
    void givesTheFirstUserPassingOverNullAndFailures() throws Exception {
        // The first throws, having no token resolver; the inactive OAuth2 resolver gives null.
        JwtRemoteUserResolver chain = new JwtRemoteUserResolver(
                List.of(edge(null), new OAuth2RemoteUserResolver(), edge("X-First"), edge("X-Second")));
        // Both headers carry valid tokens, so only the order decides the user: "bob" from X-First
        // comes before "carol" from X-Second.
        MockHttpServletRequest request = request("X-First",
                hs256(SECRET, new JWTClaimsSet.Builder().subject("bob").build()));
        request.addHeader("X-Second", hs256(SECRET, new JWTClaimsSet.Builder().subject("carol").build()));
        // The chain has not been made active yet, so it gives null even though its resolvers hold
        // a valid token to read.
        assertNull(chain.getRemoteUser(request));
        chain.setActive(true);
        assertEquals("bob", chain.getRemoteUser(request));
    }
}
