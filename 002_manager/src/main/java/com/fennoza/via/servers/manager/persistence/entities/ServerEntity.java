/*
 * JPA entity for the servers table, with one row per ip, which is the primary key. Enum fields are
 * stored as their names, so renaming a constant of Online, OriginEntity or LicenseStatus leaves
 * existing rows unreadable. A new object starts with port 5000 and useSecuredAPI false, but the
 * full constructor overwrites both with whatever values are passed.
 */
package com.fennoza.via.servers.manager.persistence.entities;

import com.fennoza.via.servers.manager.dto.LicenseStatus;
import com.fennoza.via.servers.manager.dto.Online;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "servers")
public class ServerEntity {
    @Id
    private String ip;

    /**
     * The column is declared non-null, so a null port passed through the full constructor or
     * setPort conflicts with it.
     */
    @Column(name = "port", nullable = false)
    private Integer port = 5000;

    @Column(name = "host_name", length = 50, nullable = true)
    private String hostName;

    @Column(name = "online", nullable = true)
    @Enumerated(EnumType.STRING)
    private Online online;

    @Column(name = "origin", nullable = false)
    @Enumerated(EnumType.STRING)
    private OriginEntity origin;

    @Enumerated(EnumType.STRING)
    private LicenseStatus licensesStatus;

    @Column(name = "useSecuredAPI")
    private Boolean useSecuredAPI = false;


    public ServerEntity() {
    }

    public ServerEntity(String ip, Integer port, String hostName, Online online, OriginEntity origin,
            LicenseStatus licensesStatus, Boolean useSecuredAPI) {
        this.ip = ip;
        this.port = port;
        this.hostName = hostName;
        this.online = online;
        this.origin = origin;
        this.licensesStatus = licensesStatus;
        this.useSecuredAPI = useSecuredAPI;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Online getOnline() {
        return online;
    }

    public void setOnline(Online online) {
        this.online = online;
    }

    public OriginEntity getOrigin() {
        return this.origin;
    }

    public void setOrigin(OriginEntity origin) {
        this.origin = origin;
    }

    public LicenseStatus getLicensesStatus() {
        return licensesStatus;
    }

    public void setLicensesStatus(LicenseStatus licensesStatus) {
        this.licensesStatus = licensesStatus;
    }

    public Boolean getUseSecuredAPI() {
        // A null value reads as true. For example, a row whose useSecuredAPI column is null
        // reports a secured API, even though new objects default to false.
        return useSecuredAPI == null || useSecuredAPI;
    }

    /**
     * Unlike the other setters, this one returns this, so it can be chained.
     */
    public ServerEntity setUseSecuredAPI(Boolean useSecuredAPI) {
        this.useSecuredAPI = useSecuredAPI;
        return this;
    }
}
