/*
 * Combines several user resolvers into one and checks its own active flag before delegating, while
 * each delegate still checks its own flag. An exception from a delegate never escapes, so one
 * broken resolver cannot stop the others from being asked.
 */
package eu.valnevan.alfresco.auth.common.jwt;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks each configured resolver in turn and returns the first user found.
 */
public class JwtRemoteUserResolver implements RemoteUserResolver
{
    private static final Log logger = LogFactory.getLog(JwtRemoteUserResolver.class);

    private boolean active;
    private final List<RemoteUserResolver> remoteUserResolvers;

    public JwtRemoteUserResolver(List<RemoteUserResolver> remoteUserResolvers)
    {
        // The unmodifiable view blocks edits through this field, and the order of the given list
        // decides which resolver is asked first.
        this.remoteUserResolvers = Collections.unmodifiableList(remoteUserResolvers);
        logger.info("JwtRemoteUserResolver with "+remoteUserResolvers.size()+" resolvers");
    }

    @Override
    public String getRemoteUser(HttpServletRequest request) {
        if(!isActive()) return null;
        for(RemoteUserResolver resolver: remoteUserResolvers){
            try{
                String user = resolver.getRemoteUser(request);
                if(user==null) continue;
                return user;
            }
            catch(Exception e){
                // a failing resolver is logged and falls through to the next one
                logger.error("Remote user resolver failed", e);
            }
        }
        // Reached when the list is empty, when every resolver returned null, or when every
        // resolver threw.
        return null;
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
