package org.n52.security.service.gatekeeper.client.example;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.rahas.Token;
import org.n52.security.service.gatekeeper.client.GatekeeperClientException;
import org.n52.security.service.gatekeeper.client.GatekeeperConnector;

/**
 * Sends one OWS request through the Gatekeeper and prints the response body.
 */
public final class GatekeeperClientExample {

    private GatekeeperClientExample() {
    }

    /**
     * @param args
     *        the Gatekeeper's URL, the original binding (for example Get/KVP or Post/XML) and the OWS
     *        request
     */
    public static void main(String[] args) throws Exception {
        try {
            System.out.println(new GatekeeperConnector(args[0], samlTicket(), args[2], args[1])
                    .getGatekeeperResponse().getBody());
        }
        catch (GatekeeperClientException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Builds a SAML 1.1 assertion for the current user, valid for an hour, as the ticket that an
     * authentication service would issue.
     */
    private static Token samlTicket() throws Exception {
        String id = "_" + UUID.randomUUID();
        Date created = new Date();
        Date expires = new Date(created.getTime() + 3600000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String issued = format.format(created);
        String assertion = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\""
                + " MinorVersion=\"1\" AssertionID=\"" + id + "\" Issuer=\"example\" IssueInstant=\"" + issued
                + "\"><saml:Conditions NotBefore=\"" + issued + "\" NotOnOrAfter=\"" + format.format(expires)
                + "\"/><saml:AuthenticationStatement"
                + " AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\" AuthenticationInstant=\"" + issued
                + "\"><saml:Subject><saml:NameIdentifier>"
                + System.getProperty("user.name") + "</saml:NameIdentifier></saml:Subject>"
                + "</saml:AuthenticationStatement></saml:Assertion>";
        return new Token(id, AXIOMUtil.stringToOM(assertion), created, expires);
    }

}
