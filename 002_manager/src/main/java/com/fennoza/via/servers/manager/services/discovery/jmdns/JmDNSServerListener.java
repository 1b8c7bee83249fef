/*
 * Turns mDNS callbacks into application events. A resolved service publishes one
 * ServerPublishedEvent per advertised address, carrying the port, the "host" property and the
 * secured-API flag. A removed service publishes one ServerUnpublishedEvent per address remembered
 * for that service name. The address map is concurrent, and the same listener is registered on
 * several JmDNS instances.
 */
package com.fennoza.via.servers.manager.services.discovery.jmdns;

import com.fennoza.via.servers.manager.event.ServerPublishedEvent;
import com.fennoza.via.servers.manager.event.ServerUnpublishedEvent;
import com.fennoza.via.servers.manager.exceptions.UnReachableServerException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

class JmDNSServerListener implements ServiceListener {
    private final ApplicationEventPublisher applicationEventPublisher;
    private final static Logger logger = LoggerFactory.getLogger(JmDNSServerListener.class);
    /**
     * A removed event carries no address, so the addresses are kept from the resolved event.
     */
    private final Map<String, InetAddress[]> resolvedAddresses = new ConcurrentHashMap<>();

    public JmDNSServerListener(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
        logger.debug("Server discovery service listening for service type: " + JmDNSServerDiscoveryService.SERVICE_TYPE);
    }


    @Override
    public void serviceAdded(ServiceEvent event) {
        // Only logs; events are published once the service resolves.
        logger.debug("ServiceEvent received with a new service : {}", event.toString());
    }

    @Override
    public void serviceResolved(ServiceEvent event) {

        try {
            logger.debug("ServiceEvent with a resolved service on interface {} : {}", event.getDNS().getInetAddress().getHostAddress(), event);
            // Sometimes resolved event happens on wrong ip causing the wrong server ip to be registered (e.g. localhost)
            if (event.getName().equals("via-licensing")) {
                logger.debug("Old event format causing localhost replacement issue, do not treat this event. Current event name must be followed by hostname.");
                return;
            }
            // The address list is stored before publishing, so a failure while publishing still
            // leaves every address recorded for a later removal. A new resolution of the same name
            // replaces the stored list.
            resolvedAddresses.put(event.getName(), event.getInfo().getInetAddresses());
            for (int i = 0; i < event.getInfo().getInetAddresses().length; i++) {
                InetAddress addr = event.getInfo().getInetAddresses()[i];
                // Only a securedAPI property equal to "true", in any letter case, sets the flag; a
                // missing property or a value such as "yes" gives false.
                String useSecuredApi = event.getInfo().getPropertyString("securedAPI");
                applicationEventPublisher.publishEvent(new ServerPublishedEvent(this, addr.getHostAddress(), event.getInfo().getPort(), event.getInfo().getPropertyString("host"), useSecuredApi != null && useSecuredApi.equalsIgnoreCase("True")));
            }
        } catch (UnReachableServerException | UnknownHostException e) {
            logger.warn("Discovered server is not reachable");
        } catch (Exception e) {
            logger.error("Error resolving service", e);
        }
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        logger.debug("ServiceEvent received with a removed service : {}", event);
        try {
            // A name that was never resolved, or that was skipped as "via-licensing", finds no
            // entry and publishes nothing.
            InetAddress[] addresses = resolvedAddresses.getOrDefault(event.getName(), new InetAddress[0]);
            for (int i = 0; i < addresses.length; i++) {
                InetAddress addr = addresses[i];
                applicationEventPublisher.publishEvent(new ServerUnpublishedEvent(this, addr.getHostAddress(), event.getInfo().getPropertyString("host")));
            }
        } catch (Exception e) {
            logger.error("Error removing service", e);
        }
    }

}
