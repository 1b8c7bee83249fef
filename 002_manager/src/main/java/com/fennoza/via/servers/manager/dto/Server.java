/*
 * Models a managed server: its address, host name, origin, reachability, license list, lock code
 * and whether the secured API is used. equals and hashCode use only ip, port, hostName, origin and
 * useSecuredAPI. As a result, two instances whose online state, licenses or lock code differ still
 * compare equal. Setters return this for chaining.
 */
package com.fennoza.via.servers.manager.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Server {

    private String ip;

    private Integer port;

    private String hostName;

    private Online online;

    private Origin origin;

    private LicenseStatus licensesStatus;

    /**
     * Empty by default, so a fresh instance never returns null from getLicenses unless setLicenses
     * is given null.
     */
    private List<License> licenses = new ArrayList<>();

    private LockCode lockCode;

    private boolean useSecuredAPI = false;

    public Server() {
    }

    /**
     * Builds a server that has not been contacted yet. online starts as PENDING and licensesStatus
     * as NO_STATUS until a refresh sets them.
     */
    public Server(String ip, Integer port, String hostName, Origin origin, boolean useSecuredAPI) {
        this.ip = ip;
        this.port = port;
        this.hostName = hostName;
        this.origin = origin;
        this.online = Online.PENDING;
        this.licensesStatus = LicenseStatus.NO_STATUS;
        this.licenses = new ArrayList<>();
        this.useSecuredAPI = useSecuredAPI;
    }

    /**
     * Takes the state values from the caller. licenses keeps the field's empty-list default and
     * lockCode stays null. The boxed useSecuredAPI is unboxed on assignment, so passing null
     * throws NullPointerException.
     */
    public Server(String ip, Integer port, String hostName, Online online, Origin origin, LicenseStatus licensesStatus,
                  Boolean useSecuredAPI) {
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

    public Server setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public Server setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public Server setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public Online getOnline() {
        return online;
    }

    public Server setOnline(Online online) {
        this.online = online;
        return this;
    }

    public Origin getOrigin() {
        return origin;
    }

    public Server setOrigin(Origin origin) {
        this.origin = origin;
        return this;
    }

    public LicenseStatus getLicensesStatus() {
        return licensesStatus;
    }

    public Server setLicensesStatus(LicenseStatus licensesStatus) {
        this.licensesStatus = licensesStatus;
        return this;
    }

    public List<License> getLicenses() {
        return licenses;
    }

    public Server setLicenses(List<License> licenses) {
        this.licenses = licenses;
        return this;
    }

    public LockCode getLockCode() {
        return lockCode;
    }

    public Server setLockCode(LockCode lockCode) {
        this.lockCode = lockCode;
        return this;
    }

    public boolean getUseSecuredAPI() {
        return useSecuredAPI;
    }

    public Server setUseSecuredAPI(boolean useSecuredAPI) {
        this.useSecuredAPI = useSecuredAPI;
        return this;
    }

    /**
     * Compares only the identity fields. Leaving out online, licensesStatus, licenses and lockCode
     * makes a refreshed copy equal to its earlier version.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Server server = (Server) o;
        return Objects.equals(ip, server.ip) && Objects.equals(port, server.port) &&
                Objects.equals(hostName, server.hostName) &&
                Objects.equals(useSecuredAPI, server.useSecuredAPI) &&
                origin == server.origin;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the equals/hashCode
        // contract.
        return Objects.hash(ip, port, hostName, origin, useSecuredAPI);
    }

    @Override
    public String toString() {
        // Leaves out licenses and lockCode, so a logged server stays one line however many
        // licenses it holds.
        return "Server{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                ", hostName='" + hostName + '\'' +
                ", online=" + online +
                ", origin=" + origin +
                ", licensesStatus=" + licensesStatus +
                ", useSecuredAPI=" + useSecuredAPI +
                '}';
    }
}
