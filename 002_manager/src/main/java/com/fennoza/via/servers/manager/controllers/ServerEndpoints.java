/*
 * Route constants for the REST controllers, all built from /api; licenses nest under a server as
 * /api/servers/{ip}/licenses.
 */
package com.fennoza.via.servers.manager.controllers;

public class ServerEndpoints {
    public static final String BASE_ENDPOINT = "/api";
    public static final String SERVER_ENDPOINT = BASE_ENDPOINT + "/servers";
    public static final String LICENSE_ENDPOINT = SERVER_ENDPOINT + "/{ip}/licenses";
    public static final String USER_ENDPOINT = BASE_ENDPOINT + "/users";
    public static final String CONFIG_ENDPOINT = BASE_ENDPOINT + "/config";
}
