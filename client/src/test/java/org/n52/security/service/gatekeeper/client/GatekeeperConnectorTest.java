/*
 * Runs GatekeeperConnector end to end against a StandInGatekeeper on a free local port. A Get/KVP
 * request and a Post/XML request come back in the response body. A ServiceException answer and an
 * unreachable URL each surface as GatekeeperClientException. One gatekeeper is started for the
 * whole class and shared by every test, and each test sends its own request through payload and
 * reads only the first body element.
 */
package org.n52.security.service.gatekeeper.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Date;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.rahas.Token;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.service.gatekeeper.stub.StandInGatekeeper;

public class GatekeeperConnectorTest {

    private static StandInGatekeeper m_gatekeeper;

    private static String m_url;

    @BeforeClass
    public static void startGatekeeper() throws Exception {
        // Port 0 lets the server bind any free port, so the URL is built from getPort after
        // binding.
        m_gatekeeper = new StandInGatekeeper(0);
        m_url = "http://127.0.0.1:" + m_gatekeeper.getPort() + "/gatekeeper";
    }

    @AfterClass
    public static void stopGatekeeper() {
        m_gatekeeper.stop();
    }

    /**
     * Sends the request with a SAML ticket and returns the first element of the response body.
     */
    private static OMElement payload(String url, String request, String binding) throws Exception {
        // StandInGatekeeper answers NoApplicableCode unless a SAML Assertion reaches its
        // wsse:Security header, so the token wraps one and is valid from now for an hour
        // (3,600,000 ms).
        Token ticket = new Token("ticket-1",
                                 AXIOMUtil.stringToOM("<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\""
                                         + " AssertionID=\"ticket-1\" Issuer=\"test\"/>"),
                                 new Date(),
                                 new Date(System.currentTimeMillis() + 3600000));
        return new GatekeeperConnector(url, ticket, request, binding).getGatekeeperResponse()
                .getBody().getFirstElement();
    }

    @Test
    public void getKvpRequestReachesTheGatekeeper() throws Exception {
        OMElement requestProperty = payload(m_url, "SERVICE=WMS&REQUEST=GetMap", "Get/KVP");
        // StandInGatekeeper echoes the received payload, so the first body element is the
        // RequestProperty built from the query.
        assertEquals("SERVICE=WMS;REQUEST=GetMap;", GatekeeperRequestCreatorTest.properties(requestProperty));
    }

    @Test
    public void postXmlRequestReachesTheGatekeeper() throws Exception {
        OMElement root = payload(m_url, "<GetCapabilities xmlns=\"http://www.opengis.net/wms\" service=\"WMS\"/>",
                                 "Post/XML");
        assertEquals("{http://www.opengis.net/wms}GetCapabilities", root.getQName().toString());
    }

    @Test
    public void serviceExceptionFailsTheCall() throws Exception {
        try {
            // The query has no REQUEST parameter, so StandInGatekeeper answers with a
            // MissingParameterValue ServiceException, and the message must start with that code.
            payload(m_url, "SERVICE=WMS", "Get/KVP");
            fail();
        }
        catch (GatekeeperClientException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("MissingParameterValue:"));
        }
    }

    @Test
    public void unreachableGatekeeperFailsTheCall() throws Exception {
        // Binding port 0 and closing the socket yields a local port that no longer has a listener,
        // so connecting to it is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        try {
            payload("http://127.0.0.1:" + socket.getLocalPort() + "/", "SERVICE=WMS&REQUEST=GetMap", "Get/KVP");
            fail();
        }
        catch (GatekeeperClientException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Requesting the Gatekeeper failed"));
        }
    }

}
