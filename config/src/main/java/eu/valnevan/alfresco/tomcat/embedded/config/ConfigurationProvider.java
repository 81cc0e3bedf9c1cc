/*
 * Supplies a Configuration; the no-argument form passes a freshly constructed Configuration as the
 * base.
 */
package eu.valnevan.alfresco.tomcat.embedded.config;

public interface ConfigurationProvider {

    default Configuration getConfiguration() {
        return this.getConfiguration(new Configuration());
    }

    Configuration getConfiguration(Configuration base);

}
