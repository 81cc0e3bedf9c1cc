/*
 * Contract for naming the user behind a request, with a switch that turns resolution on or off.
 */
package eu.valnevan.alfresco.auth.common.jwt;

import javax.servlet.http.HttpServletRequest;

public interface RemoteUserResolver
{
    public String getRemoteUser(HttpServletRequest request);

    public void setActive(boolean active);

    public boolean isActive();
}
