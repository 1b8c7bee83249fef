/*
 * Calls a remote server's v0 REST API to upload license files, list and delete its licenses, and
 * read its lock code. Each public method builds the URL from getBaseURI, takes headers from
 * getDefaultHeaders, sends one request through an injected RestTemplate and converts the response
 * body to DTOs through the entity mappers. The lock-code read goes through
 * shortTimeoutRestTemplate and the other three calls go through restTemplate. Any exception inside
 * a request block, including a null response body, ends as an UnReachableServerException carrying
 * the ip, so callers see a single failure type. The class holds no state beyond the two templates.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import com.fennoza.logging.spring.monitoring.Monitor;
import com.fennoza.via.servers.common.spring.FileNameAwareByteArrayResource;
import com.fennoza.via.servers.manager.dto.License;
import com.fennoza.via.servers.manager.dto.LockCode;
import com.fennoza.via.servers.manager.dto.UploadLicenseResponse;
import com.fennoza.via.servers.manager.exceptions.UnReachableServerException;
import com.fennoza.via.servers.manager.persistence.entities.LicenseEntity;
import com.fennoza.via.servers.manager.persistence.entities.LockCodeEntity;
import com.fennoza.via.servers.manager.persistence.mappers.LicenseEntityMapper;
import com.fennoza.via.servers.manager.persistence.mappers.LockCodeEntityMapper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
@Monitor(loggerClass = RESTLicenseDAO.class, logLevel = Monitor.LogLevel.TRACE, showArguments = true, showReturn = true)
public class RESTLicenseDAO implements LicenseDAO {

    final static private Logger logger = LoggerFactory.getLogger(RESTLicenseDAO.class);
    /**
     * Sent as the x-api-key header only when the secured API is used, so plain HTTP requests carry
     * no key.
     */
    final static private String API_KEY = "<API_KEY>";

    private final RestTemplate restTemplate;
    /**
     * Used only by getLockCode, while every other call goes through restTemplate.
     */
    private final RestTemplate shortTimeoutRestTemplate;

    /**
     * Spring picks each template by its bean qualifier, so swapping the two qualifiers would swap
     * which calls use which template.
     */
    public RESTLicenseDAO(
        @Qualifier("normalTimeoutRestTemplate") RestTemplate restTemplate,
        @Qualifier("shortTimeoutRestTemplate") RestTemplate shortTimeoutRestTemplate) {
        this.restTemplate = restTemplate;
        this.shortTimeoutRestTemplate = shortTimeoutRestTemplate;
    }

    private String getBaseURI(String ip, Integer port, boolean useSecuredAPI) {
        return "%s%s:%d/v0".formatted(useSecuredAPI ? "https://" : "http://", ip, port);
    }

    private HttpHeaders getDefaultHeaders(boolean useSecuredAPI) {
        // A fresh header object is built for each call, so the multipart content type set by
        // uploadLicenses never reaches other requests.
        HttpHeaders headers = new HttpHeaders();
        if(useSecuredAPI) {
            headers.add("x-api-key", API_KEY);
        }
        return headers;
    }

    @Override
    public List<UploadLicenseResponse> uploadLicenses(String ip, Integer port, boolean useSecuredAPI, List<byte[]> files) {
        String uri = "%s/licenses".formatted(getBaseURI(ip, port, useSecuredAPI));

        HttpHeaders headers = getDefaultHeaders(useSecuredAPI);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // Each byte array becomes one part named files, with a random UUID as its file name so the
        // parts' file names differ. An empty list posts a body with no parts.
        files.forEach(file -> body.add("files", new FileNameAwareByteArrayResource(UUID.randomUUID().toString(), file)));

        try {
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            // Send the request
            ResponseEntity<UploadLicenseResponse[]> res = restTemplate.postForEntity(uri, requestEntity, UploadLicenseResponse[].class);
            // A null body is treated like an unreachable server. The exception thrown here is
            // caught by the handlers below and replaced by a new one for the same ip.
            if (res.getBody() == null) {
                throw new UnReachableServerException(ip);
            }

            // Keeps the server's order of results, and an empty array gives an empty list.
            return Arrays.stream(res.getBody()).collect(Collectors.toList());
        } catch (RestClientException re) {
            // Occurs when an http.. exception occurs. (Server connection error)
            throw new UnReachableServerException(ip);
        } catch (Exception e) {
            // Occurs when an unknown issue occurs (like a mapping issue)
            logger.error(e.getMessage(), e);
            throw new UnReachableServerException(ip);
        }
    }

    @Override
    public List<License> getAvailableLicenses(String ip, Integer port, boolean useSecuredAPI) {
        String uri = "%s/licenses".formatted(getBaseURI(ip, port, useSecuredAPI));
        try {
            HttpEntity<Object> request = new HttpEntity<>(getDefaultHeaders(useSecuredAPI));
            ResponseEntity<LicenseEntity[]> res = restTemplate.exchange(uri, HttpMethod.GET, request, LicenseEntity[].class);

            if (res.getBody() == null) {
                throw new UnReachableServerException(ip);
            }


            // List.of rejects null elements, so a null entry in the array throws
            // NullPointerException. The generic handler logs it and turns it into
            // UnReachableServerException.
            return LicenseEntityMapper.convert(List.of(res.getBody()));
        } catch (RestClientException re) {
            // Occurs when an http.. exception occurs. (Server connection error)
            logger.info(re.getMessage());
            throw new UnReachableServerException(ip);
        } catch (Exception e) {
            // Occurs when an unknown issue occurs (like a mapping issue)
            logger.error(e.getMessage(), e);
            throw new UnReachableServerException(ip);
        }
    }

    @Override
    public void deleteLicense(String ip, Integer port, boolean useSecuredAPI, String licenseHash) {
        String uri = "%s/licenses/%s".formatted(getBaseURI(ip, port, useSecuredAPI), licenseHash);
        try {
            HttpEntity<Object> request = new HttpEntity<>(getDefaultHeaders(useSecuredAPI));
            // The response body is discarded, and success simply means no exception was thrown.
            restTemplate.exchange(uri, HttpMethod.DELETE, request, Void.class);
        } catch (RestClientException re) {
            // Occurs when an http.. exception occurs. (Server connection error)
            throw new UnReachableServerException(ip);
        } catch (Exception e) {
            // Occurs when an unknown issue occurs (like a mapping issue)
            logger.error(e.getMessage(), e);
            throw new UnReachableServerException(ip);
        }
    }

    @Override
    public LockCode getLockCode(String ip, Integer port, boolean useSecuredAPI) {
        String uri = "%s/lockcode".formatted(getBaseURI(ip, port, useSecuredAPI));
        try {
            HttpEntity<Object> request = new HttpEntity<>(getDefaultHeaders(useSecuredAPI));
            // Unlike the license calls, the response is a single LockCodeEntity rather than an
            // array.
            ResponseEntity<LockCodeEntity> res = shortTimeoutRestTemplate.exchange(uri, HttpMethod.GET, request, LockCodeEntity.class);

            if (res.getBody() == null) {
                throw new UnReachableServerException(ip);
            }

            return LockCodeEntityMapper.convert(res.getBody());
        } catch (RestClientException re) {
            // Occurs when an http.. exception occurs. (Server connection error)
            logger.info(re.getMessage());
            throw new UnReachableServerException(ip);
        } catch (Exception e) {
            // Occurs when an unknown issue occurs (like a mapping issue)
            logger.error(e.getMessage(), e);
            throw new UnReachableServerException(ip);
        }
    }
}
