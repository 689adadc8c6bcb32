package org.n52.security.service.gatekeeper.client;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.util.XMLUtils;
import org.n52.security.enforcement.artifact.Key;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds the payload the Gatekeeper expects: a RequestProperty element for Get/KVP requests, or
 * the request's own XML root otherwise.
 */
public final class GatekeeperRequestCreator {

    private String m_owsRequest;

    private String m_originalBinding;

    /**
     * this class builds the gatekeeper request payload
     * 
     * @param owsRequest
     *        the request to be sent by the gatekeeper
     * @param originalBinding
     *        the original request-binding
     */
    public GatekeeperRequestCreator(String owsRequest, String originalBinding) {
        m_owsRequest = owsRequest;
        m_originalBinding = originalBinding;

    }

    /**
     * creates the gatekeeper request payload: from the key value pairs for the Get/KVP binding, otherwise from the
     * XML request
     * 
     * @return the request payload in the form of an OMElement
     */
    public OMElement buildGKRequest() {
        OMElement requestElement;
        // The comparison ignores case, so get/kvp also selects the KVP form. Any other binding is
        // parsed as XML, and a null binding throws NullPointerException.
        if (m_originalBinding.equalsIgnoreCase("Get/KVP")) {
            requestElement = parseRequestToOMElementGet(m_owsRequest);
        }
        else {
            requestElement = parseRequestToOMElementPost(m_owsRequest);
        }

        return requestElement;

    }

    /**
     * parses the key value pairs of the OGCRequest into a RequestProperty element with one property element for each
     * parameter.
     * 
     * @param owsRequest
     *        to be send to the service
     * @return RequestProperty element with the request parameters
     */
    private OMElement parseRequestToOMElementGet(String owsRequest) {
        // Each query parameter becomes one property child, in iterator order; a query with two
        // parameters yields two property elements, and an empty query yields an empty
        // RequestProperty.
        QueryStringPayload owsRequestStringPayload = new QueryStringPayload(owsRequest);
        Iterator<Map.Entry<Key, String>> payloadIterator = owsRequestStringPayload.iterator();

        /* namespaces */
        OMFactory fac = OMAbstractFactory.getOMFactory();
        OMNamespace schemaInstance =
                fac.createOMNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi");
        OMNamespace ows6 = fac.createOMNamespace("http://gatekeeper.service.security.n52.org", "ows6");

        /* create ows request payload */
        OMElement propertyElement = fac.createOMElement("RequestProperty", ows6);
        // xsi is declared on the root so that the schemaLocation attribute's prefix is bound when
        // the element is serialized.
        propertyElement.declareNamespace(schemaInstance);

        propertyElement.addAttribute("schemaLocation",
                                     "http://gatekeeper.service.security.n52.org http://52north.org/schema/security/gatekeeper/KVP2XML.xsd",
                                     schemaInstance);
        OMElement tempElement = null;
        Map.Entry<Key, String> keyValuePair;

        while (payloadIterator.hasNext()) {
            keyValuePair = payloadIterator.next();
            String parameter = keyValuePair.getKey().toString();
            String value = keyValuePair.getValue();

            tempElement = fac.createOMElement("property", ows6);
            OMAttribute attr = fac.createOMAttribute("name", null, parameter);
            // The name attribute carries no namespace, so it is written as a plain name attribute
            // rather than an ows6-prefixed one.
            attr.setOMNamespace(null);
            tempElement.addAttribute(attr);
            tempElement.setText(value);
            propertyElement.addChild(tempElement);
        }

        return propertyElement;

    }

    /**
     * parses the OGCRequest to an OMElement
     * 
     * @param owsRequest
     *        to be send to the service
     * @return OMElement which handles the Request Body
     */
    private OMElement parseRequestToOMElementPost(String owsRequest) {

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the request's element namespaces, so the Axiom copy carries
        // them unchanged.
        documentFactory.setNamespaceAware(true);
        /* do not resolve external entities of the request */
        try {
            documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException e1) {
            // the parser does not support these features
        }
        // Entity references stay as reference nodes instead of being replaced by their text.
        documentFactory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        }
        catch (Exception e1) {
            documentBuilder = null;
            e1.printStackTrace();
        }

        Document bodyDocument = null;
        OMElement requestElement;

        try {
            // Parse and read errors are rethrown with only the parser's message.
            bodyDocument = documentBuilder.parse(new InputSource(new StringReader(owsRequest)));
        }
        catch (SAXException e1) {
            throw new GatekeeperClientException(e1.getMessage());
        }
        catch (IOException e1) {
            throw new GatekeeperClientException(e1.getMessage());
        }

        try {
            // The document element, converted to Axiom, becomes the SOAP body payload as is.
            requestElement = XMLUtils.toOM(bodyDocument.getDocumentElement());
        }
        catch (Exception e) {
            throw new GatekeeperClientException(e.getMessage());
        }

        return requestElement;

    }

}
