package eu.valnevan.alfresco.auth.common.oauth2;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An app-to-app user and the roles a token must hold to be mapped to it.
 */
public class AppToAppUserRoles
{
    private final List<String> roles;
    private final String user;

    /**
     * The roles come as a comma-separated list. Each is trimmed and keeps its case.
     */
    public AppToAppUserRoles(Object roles, String user) {
        // String.valueOf turns null into "null", giving the single role "null". Inner empty parts
        // stay, so "a,,b" holds an empty role.
        this.roles = Arrays.stream(String.valueOf(roles).split(","))
                .map(String::trim)
                .collect(Collectors.toList());
        this.user = user;
    }

    public List<String> getRoles() {
        return roles;
    }

    public String getUser() {
        return user;
    }
}
