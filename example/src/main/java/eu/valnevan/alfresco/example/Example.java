/*
 * Loads a properties file named by the first argument and builds a resolver chain from it. It
 * schedules AntiIdleScheduledJob on a repeating Quartz trigger and starts an embedded Tomcat on
 * localhost whose servlet answers every path with the resolved user. createResolvers sets up an
 * OAuth2 resolver from keys under "authentication.jwt.oauth2." and lets AppToAppConfigurator add
 * app users from the same properties. It then sets up an edge resolver from keys under
 * "authentication.jwt.edge." and puts it before OAuth2 in an active JwtRemoteUserResolver. main
 * finally blocks in the server's await.
 */
package eu.valnevan.alfresco.example;

import eu.valnevan.alfred.edge.jwt.consumer.ServletJwtTokenResolver;
import eu.valnevan.alfresco.AntiIdleScheduledJob;
import eu.valnevan.alfresco.auth.common.edge.EdgeRemoteUserResolver;
import eu.valnevan.alfresco.auth.common.jwt.JwtRemoteUserResolver;
import eu.valnevan.alfresco.auth.common.jwt.RemoteUserResolver;
import eu.valnevan.alfresco.auth.common.oauth2.AppToAppConfigurator;
import eu.valnevan.alfresco.auth.common.oauth2.OAuth2RemoteUserResolver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Does the Alfresco repository's part: builds the parts from a properties file, answers each
 * request on localhost with the user the chain resolves and runs the job in Quartz.
 */
public class Example
{
    private static final Log logger = LogFactory.getLog(Example.class);

    private static final String OAUTH2 = "authentication.jwt.oauth2.";
    private static final String EDGE = "authentication.jwt.edge.";

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // args[0] must name a readable file; with no argument this throws before anything starts.
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        RemoteUserResolver chain = createResolvers(properties);

        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // The Runnable goes into the job data under "jobExecutor", the key the job test relies on,
        // so each firing only logs a line.
        Runnable executor = () -> logger.info("AntiIdleScheduledJob handed its run to the jobExecutor");
        scheduler.scheduleJob(
                JobBuilder.newJob(AntiIdleScheduledJob.class)
                        .usingJobData(new JobDataMap(Map.of("jobExecutor", executor))).build(),
                TriggerBuilder.newTrigger().withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(
                        Integer.parseInt(properties.getProperty("example.job.interval", "10")))).build());
        scheduler.start();

        Tomcat tomcat = new Tomcat();
        // A fresh temporary directory is the base, so each run gets its own work files.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(Integer.parseInt(properties.getProperty("example.port", "8080")));
        // Binds the connector to localhost only, so other hosts cannot reach the server.
        tomcat.getConnector().setProperty("address", "localhost");
        // The empty context path makes this the root context, and with no document base it serves
        // only the servlet added below.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "user", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String user = chain.getRemoteUser(request);
                // Answers 401 with "no user" when the chain finds nobody, and 200 with the name
                // otherwise, both as plain text.
                response.setStatus(user == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_OK);
                response.setContentType("text/plain");
                response.getWriter().println(user == null ? "no user" : user);
            }
        });
        context.addServletMappingDecoded("/*", "user");
        tomcat.start();
        // Blocks the main thread until the server is told to shut down, while the scheduler keeps
        // running alongside it.
        tomcat.getServer().await();
    }

    static RemoteUserResolver createResolvers(Properties properties) {
        OAuth2RemoteUserResolver oauth2 = new OAuth2RemoteUserResolver();
        oauth2.setJwkSetUri(properties.getProperty(OAUTH2 + "jwkSetUri"));
        // Only jwsAlgorithm has a default, RS256; missing keys leave the other settings null.
        oauth2.setJwsAlgorithm(properties.getProperty(OAUTH2 + "jwsAlgorithm", "RS256"));
        oauth2.setSecret(properties.getProperty(OAUTH2 + "secret"));
        oauth2.setIssuer(properties.getProperty(OAUTH2 + "issuer"));
        oauth2.setAudience(properties.getProperty(OAUTH2 + "audience"));
        oauth2.setExpectedClaims(properties.getProperty(OAUTH2 + "expectedClaims"));
        oauth2.setUserClaim(properties.getProperty(OAUTH2 + "userClaim"));
        oauth2.setActive(true);
        // The configurator is called for its effect on oauth2, and the object is not kept.
        new AppToAppConfigurator(properties, oauth2);

        EdgeRemoteUserResolver edge = new EdgeRemoteUserResolver();
        edge.setJwtTokenResolver(new ServletJwtTokenResolver(
                properties.getProperty(EDGE + "header"), properties.getProperty(EDGE + "secret")));
        edge.setActive(true);

        // Edge comes first, so a user from a valid edge token wins over one from a bearer token.
        JwtRemoteUserResolver chain = new JwtRemoteUserResolver(Arrays.asList(edge, oauth2));
        // The chain must be active, because an inactive chain gives null for every request, as the
        // chain test shows.
        chain.setActive(true);
        return chain;
    }
}
