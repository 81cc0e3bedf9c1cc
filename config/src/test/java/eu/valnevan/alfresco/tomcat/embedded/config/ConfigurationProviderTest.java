/*
 * Checks that ConfigurationProvider's getConfiguration, with a customizer that returns its input
 * unchanged, gives a non-null Configuration and a different instance on each call.
 */
package eu.valnevan.alfresco.tomcat.embedded.config;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

class ConfigurationProviderTest {

    @Test
    void buildsOnAFreshConfigurationEachCall() {
        ConfigurationProvider provider = base -> base;
        Configuration first = provider.getConfiguration();
        assertNotNull(first);
        assertNotSame(first, provider.getConfiguration());
    }
}
