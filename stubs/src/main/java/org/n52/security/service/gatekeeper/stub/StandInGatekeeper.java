package org.n52.security.service.gatekeeper.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Gatekeeper, the security proxy in front of the protected OWS, which is a server
 * that can't be had here. It listens on 127.0.0.1 and answers each SOAP request with a SOAP 1.1
 * envelope computed from it: a ServiceException when the wsse:Security header holds no SAML
 * Assertion, or when a Get/KVP RequestProperty has no REQUEST property; otherwise a body that
 * carries the received payload, standing in for the protected service's answer.
 */
public final class StandInGatekeeper implements HttpHandler {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String WSSE_NS =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    private static final String GATEKEEPER_NS = "http://gatekeeper.service.security.n52.org";

    private HttpServer m_server;

    /**
     * Starts the stand-in.
     * 
     * @param port
     *        the port to listen on, 0 for any free one
     * @throws IOException
     *         if the port cannot be bound
     */
    public StandInGatekeeper(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/", this);
        m_server.start();
    }

    /**
     * @return the port the stand-in listens on.
     */
    public int getPort() {
        return m_server.getAddress().getPort();
    }

    /**
     * Stops the stand-in.
     */
    public void stop() {
        m_server.stop(0);
    }

    /**
     * Answers one request.
     */
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] response;
        try {
            Document request = parse(rootPart(readAll(exchange.getRequestBody()),
                                              exchange.getRequestHeaders().getFirst("Content-Type")));
            response = serialize(answer(request));
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        }
        catch (Exception e) {
            status = 400;
            response = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, response.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response);
        out.close();
    }

    private Document answer(Document request) throws Exception {
        Document response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element envelope = response.createElementNS(SOAP_NS, "soapenv:Envelope");
        Element body = response.createElementNS(SOAP_NS, "soapenv:Body");
        response.appendChild(envelope).appendChild(body);

        Element security = first(request.getDocumentElement(), WSSE_NS, "Security");
        Element binding = first(request.getDocumentElement(), GATEKEEPER_NS, "OriginalBinding");
        Element payload = firstChildElement(first(request.getDocumentElement(), SOAP_NS, "Body"));
        if (security == null || first(security, "*", "Assertion") == null) {
            body.appendChild(serviceException(response, "NoApplicableCode",
                                              "The wsse:Security header holds no SAML Assertion."));
        }
        else if (binding != null && binding.getTextContent().trim().equalsIgnoreCase("Get/KVP")
                && !hasProperty(payload, "REQUEST")) {
            body.appendChild(serviceException(response, "MissingParameterValue",
                                              "The request has no REQUEST parameter."));
        }
        else if (payload != null) {
            body.appendChild(response.importNode(payload, true));
        }
        return response;
    }

    private static boolean hasProperty(Element requestProperty, String name) {
        NodeList properties = requestProperty.getElementsByTagNameNS(GATEKEEPER_NS, "property");
        for (int i = 0; i < properties.getLength(); i++) {
            if (name.equalsIgnoreCase(((Element) properties.item(i)).getAttribute("name"))) {
                return true;
            }
        }
        return false;
    }

    private static Element serviceException(Document document, String code, String text) {
        // Unprefixed and without namespace, so that a lookup by tag name finds it.
        Element exception = document.createElement("ServiceException");
        exception.setAttribute("code", code);
        exception.setTextContent(text);
        return exception;
    }

    private static Element first(Element parent, String namespace, String localName) {
        return (Element) parent.getElementsByTagNameNS(namespace, localName).item(0);
    }

    private static Element firstChildElement(Element parent) {
        Node child = parent.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    /**
     * The SOAP envelope of the request: the whole body, or for MTOM (multipart MIME) the first part
     * without its headers.
     */
    private static byte[] rootPart(byte[] body, String contentType) {
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            return body;
        }
        String boundary = contentType.substring(boundaryAt + "boundary=".length()).split(";")[0];
        byte[] delimiter = ("--" + boundary.replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), indexOf(body, delimiter, 0)) + 4;
        int end = indexOf(body, delimiter, start);
        byte[] part = new byte[end - start];
        System.arraycopy(body, start, part, 0, part.length);
        return part;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        throw new IllegalArgumentException("Malformed multipart request");
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static byte[] serialize(Document document) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Runs the stand-in until the process ends.
     * 
     * @param args
     *        the port to listen on
     */
    public static void main(String[] args) throws IOException {
        StandInGatekeeper gatekeeper = new StandInGatekeeper(Integer.parseInt(args[0]));
        System.out.println("Stand-in Gatekeeper listening on http://127.0.0.1:" + gatekeeper.getPort() + "/");
    }

}
