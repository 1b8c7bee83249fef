/*
 * Spring application event that carries a server's ip, port, host name and secured-API flag to
 * listeners. The source passed to ApplicationEvent is the publishing object. There are no setters,
 * so the values are fixed once the event is constructed.
 */
package com.fennoza.via.servers.manager.event;

import org.springframework.context.ApplicationEvent;

public class ServerPublishedEvent extends ApplicationEvent {

    private String ip;

    private Integer port;

    private String hostName;

    private boolean useSecuredAPI = true;

    public ServerPublishedEvent(Object source, String ip, Integer port, String hostName, boolean useSecuredAPI) {
        super(source);
        this.ip = ip;
        this.port = port;
        this.hostName = hostName;
        this.useSecuredAPI = useSecuredAPI;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isUseSecuredAPI() {
        return useSecuredAPI;
    }
}
