/*
 * Spring application event carrying a server's IP and host name, both fixed at construction and
 * exposed only through getters; source is the object that published it.
 */
package com.fennoza.via.servers.manager.event;

import org.springframework.context.ApplicationEvent;

public class ServerUnpublishedEvent extends ApplicationEvent {

    private String ip;

    private String hostName;

    public ServerUnpublishedEvent(Object source, String ip, String hostName) {
        super(source);
        this.ip = ip;
        this.hostName = hostName;
    }

    public String getIp() {
        return ip;
    }

    public String getHostName() {
        return hostName;
    }
}
