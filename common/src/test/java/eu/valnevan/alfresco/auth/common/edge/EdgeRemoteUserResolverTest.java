/*
 * Checks that EdgeRemoteUserResolver, given a token resolver that reads "X-Edge-Token" with the
 * shared secret, gives the token's subject as the user, and gives null when the header is absent.
 */
package eu.valnevan.alfresco.auth.common.edge;

import static eu.valnevan.alfresco.auth.common.Tokens.SECRET;
import static eu.valnevan.alfresco.auth.common.Tokens.hs256;
import static eu.valnevan.alfresco.auth.common.Tokens.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nimbusds.jwt.JWTClaimsSet;

import eu.valnevan.alfred.edge.jwt.consumer.ServletJwtTokenResolver;

import org.junit.jupiter.api.Test;

class EdgeRemoteUserResolverTest {

    @Test
    void givesTheSubjectOfTheEdgeToken() throws Exception {
        EdgeRemoteUserResolver resolver = new EdgeRemoteUserResolver();
        resolver.setJwtTokenResolver(new ServletJwtTokenResolver("X-Edge-Token", SECRET));
        resolver.setActive(true);
        String token = hs256(SECRET, new JWTClaimsSet.Builder().subject("bob").build());
        assertEquals("bob", resolver.getRemoteUser(request("X-Edge-Token", token)));
        // A header name with no values means the request carries no header, and the resolver then
        // gives null rather than failing.
        assertNull(resolver.getRemoteUser(request("X-Edge-Token")));
    }
}
