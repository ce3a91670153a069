/*
 * Converts lookup services, endpoints, search criteria and registration forms between the internal
 * lookup model and the generated VMODL binding types, in both directions. Every converter returns
 * null for null input, and the collection converters apply the single-object converters element by
 * element. Certificates travel as Base64 strings on the VMODL side and as X509Certificate objects
 * internally. A single X.509 CertificateFactory is created when the class loads; if the platform
 * cannot supply one, class initialization fails with IllegalStateException. Bad enum names or
 * certificate data raise IllegalArgumentException, which VmodlEnhancer reports to the caller as
 * InvalidArgument.
 */
package com.vmware.vim.lookup.vlsi.util;

import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.lookup.EndpointProtocol;
import com.vmware.vim.lookup.SearchCriteria;
import com.vmware.vim.lookup.ServiceId;
import com.vmware.vim.lookup.ServiceRegistrationForm;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class VmodlUtil {

    private static final String FACTORY_TYPE = "X.509";
    private static final CertificateFactory _x509CertificateFactory;
    static {
        try {
            _x509CertificateFactory = CertificateFactory.getInstance(FACTORY_TYPE);
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    private VmodlUtil() {
    }

    public static Service toVmodl(com.vmware.vim.lookup.Service service) {
        if (service == null) {
            return null;
        }

        Service vmodlService = new Service();
        // The id is flattened to its string form; fromVmodl(Service) parses it back with
        // ServiceId.parseServiceId.
        vmodlService.setServiceId(service.getServiceId().getAsString());
        vmodlService.setVersion(service.getVersion());
        vmodlService.setType(service.getType());
        vmodlService.setOwnerId(service.getOwnerId());
        vmodlService.setServiceName(service.getServiceName());
        vmodlService.setDescription(service.getDescription());
        vmodlService.setEndpoints(toVmodlEndpoints(service.getEndpoints()));
        vmodlService.setViSite(service.getViSite());
        vmodlService.setProductId(service.getProductId());

        return vmodlService;
    }

    public static Service[] toVmodlServices(Set<com.vmware.vim.lookup.Service> services) {
        if (services == null) {
            return null;
        }

        // The array is sized to the set, and its order follows the set's iteration order; for
        // example, a set of three services gives an array of length 3 filled at indexes 0, 1 and
        // 2.
        Service[] vmodlServices = new Service[services.size()];
        int i = 0;
        for (com.vmware.vim.lookup.Service service : services) {
            vmodlServices[i] = toVmodl(service);
            i++;
        }
        return vmodlServices;
    }

    public static ServiceEndpoint toVmodl(com.vmware.vim.lookup.ServiceEndpoint endpoint) {
        if (endpoint == null) {
            return null;
        }
        // The protocol enum is stored as its name and read back with EndpointProtocol.valueOf. The
        // address becomes the VMODL url that fromVmodl(ServiceEndpoint) reads through getUrl.
        return new ServiceEndpoint(certificateToVmodl(endpoint.getSslTrustAnchor()), endpoint.getAddress(),
                                   endpoint.getProtocol().name());
    }

    private static ServiceEndpoint[] toVmodlEndpoints(List<com.vmware.vim.lookup.ServiceEndpoint> endpoints) {
        if (endpoints == null) {
            return null;
        }
        // A null element in the list becomes a null slot in the array, because toVmodl returns
        // null for it.
        ServiceEndpoint[] vmodlEndpoints = new ServiceEndpoint[endpoints.size()];
        for (int i = 0; i < vmodlEndpoints.length; i++) {
            vmodlEndpoints[i] = toVmodl(endpoints.get(i));
        }
        return vmodlEndpoints;
    }

    public static SearchCriteria fromVmodl(com.vmware.vim.binding.lookup.SearchCriteria criteria) {
        if (criteria == null) {
            return null;
        }
        // The endpoint protocol is optional here and stays null when absent. A name that matches
        // no EndpointProtocol constant makes valueOf throw IllegalArgumentException.
        return new SearchCriteria(criteria.serviceType, criteria.viSite,
                criteria.getEndpointProtocol() == null ? null : EndpointProtocol.valueOf(criteria
                        .getEndpointProtocol()));
    }

    public static com.vmware.vim.lookup.Service fromVmodl(Service vmodlService) {
        if (vmodlService == null) {
            return null;
        }
        List<com.vmware.vim.lookup.ServiceEndpoint> endpoints =
                new ArrayList<com.vmware.vim.lookup.ServiceEndpoint>();
        // Each endpoint, certificate included, is converted through fromVmodl(ServiceEndpoint), so
        // a malformed certificate fails the whole conversion.
        for (ServiceEndpoint endpoint : vmodlService.getEndpoints()) {
            endpoints.add(fromVmodl(endpoint));
        }

        // The builder constructor takes the required fields; the optional ones are set on it
        // afterwards, before create().
        com.vmware.vim.lookup.Service.Builder builder =
                new com.vmware.vim.lookup.Service.Builder(
                        ServiceId.parseServiceId(vmodlService.getServiceId()), vmodlService.getVersion(),
                        vmodlService.getType(), vmodlService.getViSite(), endpoints);
        builder.setDescription(vmodlService.getDescription());
        builder.setOwnerId(vmodlService.getOwnerId());
        builder.setServiceName(vmodlService.getServiceName());
        builder.setProductId(vmodlService.getProductId());
        return builder.create();
    }

    public static ServiceRegistrationForm fromVmodl(com.vmware.vim.binding.lookup.ServiceRegistrationForm vmodlServiceRegForm) {
        if (vmodlServiceRegForm == null) {
            return null;
        }

        List<com.vmware.vim.lookup.ServiceEndpoint> endpoints =
                new ArrayList<com.vmware.vim.lookup.ServiceEndpoint>();
        for (ServiceEndpoint endpoint : vmodlServiceRegForm.getEndpoints()) {
            endpoints.add(fromVmodl(endpoint));
        }
        // A registration form carries no service id or site, unlike a full service; the legacy id
        // is the only field here that Service conversion lacks.
        ServiceRegistrationForm.Builder formBuilder =
                new ServiceRegistrationForm.Builder(vmodlServiceRegForm.getVersion(),
                        vmodlServiceRegForm.getType(), endpoints);
        formBuilder.setDescription(vmodlServiceRegForm.getDescription());
        formBuilder.setOwnerId(vmodlServiceRegForm.getOwnerId());
        formBuilder.setServiceName(vmodlServiceRegForm.getServiceName());
        formBuilder.setProductId(vmodlServiceRegForm.getProductId());
        formBuilder.setLegacyId(vmodlServiceRegForm.getLegacyId());
        return formBuilder.createForm();
    }

    public static com.vmware.vim.lookup.ServiceEndpoint fromVmodl(ServiceEndpoint endpoint) {
        if (endpoint == null) {
            return null;
        }

        // An unknown protocol name makes valueOf throw IllegalArgumentException.
        return new com.vmware.vim.lookup.ServiceEndpoint(endpoint.getUrl(),
                certificateFromVmodl(endpoint.getSslTrustAnchor()),
                EndpointProtocol.valueOf(endpoint.getProtocol()));
    }

    // Decodes a Base64-encoded X.509 certificate; null stays null
    private static X509Certificate certificateFromVmodl(String vmodlData) {
        X509Certificate data = null;
        if (vmodlData != null) {
            try {
                // The Base64 text is decoded to bytes and parsed as a certificate; the cast
                // assumes an X.509 factory, which is the only type this class creates.
                data =
                        (X509Certificate) _x509CertificateFactory
                                .generateCertificate(new ByteArrayInputStream(
                                        Base64.decodeBase64(vmodlData)));
            } catch (CertificateException e) {
                // Rethrown unchecked so that VmodlEnhancer reports bad client data as
                // InvalidArgument rather than a generic fault.
                throw new IllegalArgumentException("Invalid X.509 certificate", e);
            }
        }
        return data;
    }

    // Encodes the certificate as Base64; null stays null
    private static String certificateToVmodl(X509Certificate data) {
        try {
            return data != null ? Base64.encodeBase64String(data.getEncoded()) : null;
        } catch (CertificateEncodingException e) {
            // An encoding failure here is a server-side problem, so it becomes
            // IllegalStateException, which VmodlEnhancer maps to ServiceFault.
            throw new IllegalStateException("Invalid X.509 certificate", e);
        }
    }
}
