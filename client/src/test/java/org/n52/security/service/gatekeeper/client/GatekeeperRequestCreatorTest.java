/*
 * Checks how GatekeeperRequestCreator turns an OWS request into the element sent to the
 * Gatekeeper. A Get/KVP query becomes a RequestProperty with one property per decoded parameter,
 * and a Post/XML body becomes its parsed root element. XML that can't be parsed raises
 * GatekeeperClientException. The properties helper has package visibility so that
 * GatekeeperConnectorTest can reuse it.
 */
package org.n52.security.service.gatekeeper.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.junit.Test;

public class GatekeeperRequestCreatorTest {

    private static final String GATEKEEPER_NS = "http://gatekeeper.service.security.n52.org";

    /**
     * @return the RequestProperty's properties as name=value; pairs.
     */
    static String properties(OMElement requestProperty) {
        // Fails unless the element and each child are in the Gatekeeper namespace, then joins each
        // child's name attribute and text in child order, for example SERVICE=WMS;REQUEST=GetMap;.
        assertEquals(new QName(GATEKEEPER_NS, "RequestProperty"), requestProperty.getQName());
        StringBuilder properties = new StringBuilder();
        for (Iterator<?> it = requestProperty.getChildElements(); it.hasNext();) {
            OMElement property = (OMElement) it.next();
            assertEquals(new QName(GATEKEEPER_NS, "property"), property.getQName());
            properties.append(property.getAttributeValue(new QName("name"))).append('=').append(property.getText())
                    .append(';');
        }
        return properties.toString();
    }

    @Test
    public void getKvpRequestBecomesRequestProperty() {
        OMElement requestProperty = new GatekeeperRequestCreator("SERVICE=WMS&REQUEST=GetMap&LAYERS=roads%2Crivers",
                                                                 "Get/KVP").buildGKRequest();
        // %2C is decoded, so LAYERS carries roads,rivers, and the properties keep the query's
        // order.
        assertEquals("SERVICE=WMS;REQUEST=GetMap;LAYERS=roads,rivers;", properties(requestProperty));

        // An empty query gives a RequestProperty with no child elements.
        assertFalse(new GatekeeperRequestCreator("", "Get/KVP").buildGKRequest().getChildElements().hasNext());
    }

    @Test
    public void xmlRequestBecomesItsRoot() {
        OMElement root = new GatekeeperRequestCreator("<wms:GetMap xmlns:wms=\"http://www.opengis.net/wms\"><wms:Layer/>"
                + "</wms:GetMap>", "Post/XML").buildGKRequest();
        assertEquals(new QName("http://www.opengis.net/wms", "GetMap"), root.getQName());
        assertEquals("Layer", root.getFirstElement().getLocalName());
    }

    @Test(expected = GatekeeperClientException.class)
    public void unparsableXmlRequestFails() {
        // The GetMap element is never closed, so parsing fails.
        new GatekeeperRequestCreator("<GetMap>", "Post/XML").buildGKRequest();
    }

}
