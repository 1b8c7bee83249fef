/*
 * Discovers servers over mDNS. Once the application has started, it opens one JmDNS instance for
 * each IPv4 address of every network interface that is up, and registers the same shared listener
 * for SERVICE_TYPE on each. The instances are kept in a list so that refreshServers can detach the
 * listener, close them all, empty the list and rebuild it through init.
 */
package com.fennoza.via.servers.manager.services.discovery.jmdns;

import com.fennoza.via.servers.manager.services.discovery.ServerDiscoveryService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class JmDNSServerDiscoveryService implements ServerDiscoveryService {

    /**
     * The DNS-SD service type browsed on every instance; the listener also logs it.
     */
    public static final String SERVICE_TYPE = "_evs-licensing._tcp.local.";

    private final static Logger logger = LoggerFactory.getLogger(JmDNSServerDiscoveryService.class);

    private final ServiceListener serviceListener;

    private final List<JmDNS> jmDNS = new ArrayList<>();


    public JmDNSServerDiscoveryService(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.serviceListener = new JmDNSServerListener(applicationEventPublisher);
    }

    @EventListener
    public void init(ApplicationStartedEvent ignored) {
        try {
            Enumeration<NetworkInterface> ifc = NetworkInterface.getNetworkInterfaces();
            while (ifc.hasMoreElements()) {
                NetworkInterface anInterface = ifc.nextElement();
                // Interfaces that are down and IPv6 addresses are skipped, so a host with only
                // IPv6 addresses gets no instance.
                if (anInterface.isUp()) {
                    Enumeration<InetAddress> addr = anInterface.getInetAddresses();
                    while (addr.hasMoreElements()) {
                        InetAddress address = addr.nextElement();
                        if (address instanceof Inet4Address) {
                            logger.debug("Create a mdns listener on ip {}", address.getHostAddress());
                            JmDNS jmdns = JmDNS.create(address);
                            jmdns.addServiceListener(SERVICE_TYPE, serviceListener);
                            jmDNS.add(jmdns);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // One catch covers the whole loop: a failure stops the scan, but the instances created
            // before it stay in the list and keep listening.
            logger.error("Error occurred during init ", e);
        }
    }

    @Override
    public void refreshServers() {
        try {
            // The listener is removed before close so the closed instances stop delivering events
            // to it. The list is cleared before init so only the new instances remain. init
            // ignores its event argument, so null is accepted.
            jmDNS.forEach(j -> j.removeServiceListener(SERVICE_TYPE, serviceListener));
            jmDNS.forEach(j -> {
                try {
                    j.close();
                } catch (IOException e) {
                    logger.error("Error occurred when removing mdns instance", e);
                }
            });

            jmDNS.clear();
            init(null);
        } catch (Exception e) {
            logger.error("Error occurred during refresh of services ", e);
        }
    }

    private final ApplicationEventPublisher applicationEventPublisher;

}
