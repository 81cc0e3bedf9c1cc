/*
 * Returns the user name from the token result that the injected servlet token resolver finds for
 * the request. It returns null when the resolver is inactive or no result is present.
 */
package eu.valnevan.alfresco.auth.common.edge;

import eu.valnevan.alfred.edge.jwt.consumer.JwtTokenValidationResult;
import eu.valnevan.alfred.edge.jwt.consumer.ServletJwtTokenResolver;
import eu.valnevan.alfresco.auth.common.jwt.RemoteUserResolver;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public class EdgeRemoteUserResolver implements RemoteUserResolver {

    private boolean active;
    private ServletJwtTokenResolver jwtTokenResolver;

    @Override
    public String getRemoteUser(HttpServletRequest request) {
        if (!isActive()) {
            return null;
        }

        // The token resolver must be set before any call made while active, because it is used
        // without a null check.
        Optional<JwtTokenValidationResult> token = jwtTokenResolver.resolveToken(request);

        return token.isPresent() ? token.get().getUsername() : null;
    }

    public void setJwtTokenResolver(ServletJwtTokenResolver jwtTokenResolver) {
        this.jwtTokenResolver = jwtTokenResolver;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }
}
