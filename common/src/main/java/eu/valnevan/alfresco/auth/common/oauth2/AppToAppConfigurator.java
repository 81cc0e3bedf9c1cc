/*
 * Building an instance is its whole job: the constructor scans the global properties for keys
 * under the prefix and hands the resulting role mappings to the OAuth2 resolver.
 */
package eu.valnevan.alfresco.auth.common.oauth2;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppToAppConfigurator
{
    private static final Log logger = LogFactory.getLog(AppToAppConfigurator.class);

    static final String PROPERTY_PREFIX = "authentication.jwt.oauth2.apptoapp";

    public AppToAppConfigurator(Properties globalProperties,
            OAuth2RemoteUserResolver userResolver) {
        logger.info("Configuring the AppToApp settings ...");
        configure(globalProperties, userResolver);
    }

    private static void configure(Properties globalProperties, OAuth2RemoteUserResolver userResolver) {
        // Each matching key yields one mapping built from its value and the key text after the
        // prefix and one separator character, so 'authentication.jwt.oauth2.apptoapp.x'
        // contributes 'x'.
        List<AppToAppUserRoles> userRoles = globalProperties.entrySet().stream()
                .filter(e -> ((String) e.getKey()).startsWith(PROPERTY_PREFIX))
                .map(e -> new AppToAppUserRoles(e.getValue(), ((String)e.getKey()).substring(PROPERTY_PREFIX.length() + 1)))
                .collect(Collectors.toList());
        logger.info("Number of user roles = " + userRoles.size());
        // only call setAppToAppUserRoles if we actually have user roles.
        if (!userRoles.isEmpty()) {
            // With no mappings, the resolver keeps its list unset, which is null by default, and
            // role mapping is skipped.
            userResolver.setAppToAppUserRoles(userRoles);
        }
    }

}
