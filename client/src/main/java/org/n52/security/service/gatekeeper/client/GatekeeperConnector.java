package org.n52.security.service.gatekeeper.client;

import java.io.InputStream;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.rahas.Token;
import org.apache.rahas.TokenStorage;
import org.apache.rahas.TrustUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client for a Rampart secured connection to the Gatekeeper. The WS Security Policy is loaded from policy.xml.
 */
public final class GatekeeperConnector {

    private static final Logger LOGGER = Logger.getLogger(GatekeeperConnector.class);

    private String m_gkURL;

    private Token m_samlTicket;

    private String m_owsRequest;

    private String m_originalBinding;

    /**
     * Values are stored as given; a null binding or request only fails later, when
     * getGatekeeperResponse builds the payload.
     */
    public GatekeeperConnector(String gkURL, Token samlTicket, String owsRequest, String originalBinding) {
        m_gkURL = gkURL;
        m_samlTicket = samlTicket;
        m_owsRequest = owsRequest;
        m_originalBinding = originalBinding;

    }

    /**
     * Requests the Gatekeeper
     * 
     * @return the SOAP response envelope of the Gatekeeper.
     */
    public SOAPEnvelope getGatekeeperResponse() {
        /* build gatekeeper request payload */
        OMElement gkRequest = null;
        try {
            // Any failure while building the payload, including XML that cannot be parsed, is
            // rethrown as a GatekeeperClientException carrying only the cause's message.
            GatekeeperRequestCreator gkReqCreator = new GatekeeperRequestCreator(m_owsRequest, m_originalBinding);
            gkRequest = gkReqCreator.buildGKRequest();
            LOGGER.debug("Succesfully built gatekeeper request");
        }
        catch (Exception e) {
            throw new GatekeeperClientException("Building gatekeeper request failed" + e.getMessage());
        }

        SOAPEnvelope gkResponseEnvelope = callSoapServiceForMessage(gkRequest);

        /* check soap and return */
        if (gkResponseEnvelope == null) {
            throw new GatekeeperClientException(
                                                "The gatekeeper response SOAP body is null for some reasons, please check Gatekeeper service availability.");
        }
        else {
            /* parse soap */
            Document bodyAsDocument;
            try {
                // The body is converted to DOM so that Gatekeeper faults can be found by tag name
                // below.
                bodyAsDocument = XMLUtils.toDOM(gkResponseEnvelope.getBody()).getOwnerDocument();
            }
            catch (Exception e) {
                throw new GatekeeperClientException(e.getCause()
                        + " thrown while parsing authentication response into a DOM document.");
            }

            /* error handling */
            if (bodyAsDocument == null) {
                throw new GatekeeperClientException("For any reason exception DOM document is empty.");
            }
            else {
                // A ServiceException returned inside a normal response body still fails the call.
                // Only the first such element is reported, as its code attribute followed by its
                // text.
                NodeList exceptionList = bodyAsDocument.getElementsByTagName("ServiceException");

                if (exceptionList.getLength() >= 1) {
                    Element exceptionElement = (Element) exceptionList.item(0);
                    throw new GatekeeperClientException(exceptionElement.getAttribute("code") + ": " + " "
                            + exceptionElement.getTextContent());
                }

            }
        }

        // Reached only when the body holds no ServiceException element.
        return gkResponseEnvelope;

    }

    /**
     * Sends the payload in a SOAP message to the Gatekeeper. Requests are being secured by Rampart.
     * 
     * @param requestPayload
     *        payload of the gatekeeper request.
     * @return the SOAP envelope of the response.
     */
    private SOAPEnvelope callSoapServiceForMessage(OMElement requestPayload) {

        OMElement responsePayload;
        ConfigurationContext ctx = null;
        ServiceClient serviceClient = null;
        try {
            /* AXIS configuration context with repository */
            String repository =
                    GatekeeperConnector.class.getClassLoader().getResource("").toURI().getPath();

            // The classpath root serves as the Axis2 repository, so its decoded path is passed as a
            // file system path.
            ctx = ConfigurationContextFactory.createConfigurationContextFromFileSystem(repository, null);
            // The SAML ticket goes into the context's token store so that Rampart can look it up
            // by the id given as customIssuedToken below.
            TokenStorage store = TrustUtil.getTokenStore(ctx);
            store.add(m_samlTicket);

            /* service client */
            serviceClient = new ServiceClient(ctx, null);
            Options serviceClientOpts = new Options();
            serviceClientOpts.setAction("urn:method");
            serviceClient.setTargetEPR(new EndpointReference(this.m_gkURL));
            serviceClientOpts.setTo(new EndpointReference(this.m_gkURL));
            // The Rampart policy is read from policy.xml on the classpath; a missing or
            // unreadable file makes loadPolicy throw, and that is wrapped below.
            serviceClientOpts.setProperty("rampartPolicy",
                                          loadPolicy(GatekeeperConnector.class.getClassLoader()
                                                                              .getResourceAsStream("policy.xml")));
            serviceClientOpts.setProperty("customIssuedToken", m_samlTicket.getId());
            serviceClient.setOptions(serviceClientOpts);

            /* mtom support */
            serviceClientOpts.setProperty("enableMTOM", "true");

            /* TimeOut */
            serviceClientOpts.setTimeOutInMilliSeconds(100000000);

            /* apply module config */
            serviceClient.engageModule("addressing");
            // Rampart applies the policy and issued token set in the options; addressing supplies
            // the To and Action headers.
            serviceClient.engageModule("rampart");

            // The Gatekeeper is told how the client's request originally arrived, for example
            // Get/KVP, because the payload form depends on it.
            SOAPHeaderBlock header = buildOriginalBindingHeaderBlock(m_originalBinding);
            serviceClient.addHeader(header);

            responsePayload = serviceClient.sendReceive(requestPayload);
            // The whole response is read now, as the transport is released below.
            ((OMElement) ((OMElement) responsePayload.getParent()).getParent()).buildWithAttachments();
            LOGGER.debug("Successfully requested Gatekeeper");

        }
        catch (AxisFault e) {
            // Transport faults and all other failures are both rethrown as
            // GatekeeperClientException with the cause's message appended.
            throw new GatekeeperClientException("Requesting the Gatekeeper failed" + e.getMessage());
        }
        catch (Exception e) {
            throw new GatekeeperClientException("Requesting the Gatekeeper failed" + e.getMessage());
        }
        finally {
            // The connection and the context of this call, with the service client in it, are released.
            try {
                if (serviceClient != null) {
                    serviceClient.cleanupTransport();
                }
                if (ctx != null) {
                    ctx.terminate();
                }
            }
            catch (AxisFault e) {
                LOGGER.warn("Releasing the Gatekeeper connection failed: " + e.getMessage());
            }
        }
        // sendReceive returns the first child of the response body, so two steps up reach the
        // envelope: payload, then SOAPBody, then SOAPEnvelope.
        SOAPBody soapbody = (SOAPBody) responsePayload.getParent();
        return (SOAPEnvelope) soapbody.getParent();

    }

    /**
     * Builds an ows6:OriginalBinding header whose text is the binding name and which carries an
     * xsi:schemaLocation pointing at the KVP2XML schema.
     */
    private SOAPHeaderBlock buildOriginalBindingHeaderBlock(String originalBinding) {
        SOAPFactory soapFactory = OMAbstractFactory.getSOAP11Factory();
        OMFactory omFactory = OMAbstractFactory.getOMFactory();
        OMNamespace schemaInstance =
                omFactory.createOMNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi");
        OMNamespace ows6 = omFactory.createOMNamespace("http://gatekeeper.service.security.n52.org", "ows6");
        SOAPHeaderBlock header = soapFactory.createSOAPHeaderBlock("OriginalBinding", ows6);
        header.addAttribute("schemaLocation",
                                "http://gatekeeper.service.security.n52.org http://52north.org/schema/security/gatekeeper/KVP2XML.xsd",
                                schemaInstance);
        header.setText(originalBinding);
        return header;
    }

    /**
     * loads the WS Security Policy for the soap message
     * 
     * @param xmlStream
     *        stream to the policy.xml
     * @return org.apache.neethi.Policy
     * @throws Exception
     *         if the policy cannot be read.
     */
    private Policy loadPolicy(InputStream xmlStream) throws Exception {
        // The stream is parsed with Axiom, handed to Neethi and closed; a null stream from a missing
        // resource fails here.
        try (InputStream policyStream = xmlStream) {
            StAXOMBuilder builder = new StAXOMBuilder(policyStream);
            return PolicyEngine.getPolicy(builder.getDocumentElement());
        }
    }
}
