package eu.valnevan.alfresco.tomcat.embedded.config;

/**
 * The embedded Tomcat's configuration that a {@link ConfigurationProvider} builds on.
 */
public class Configuration {

}
