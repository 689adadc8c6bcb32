/*
 * Checks QueryStringPayload's parsing by flattening the parsed parameters into one string and
 * comparing it with the expected rendering of each query.
 */
package org.n52.security.enforcement.artifact;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class QueryStringPayloadTest {

    /**
     * Renders each parameter as [name|value] in iteration order, so an empty value shows as
     * [name|] and a query with no parameters gives "".
     */
    private static String parameters(String query) {
        StringBuilder parameters = new StringBuilder();
        for (Iterator<Map.Entry<Key, String>> it = new QueryStringPayload(query).iterator(); it.hasNext();) {
            Map.Entry<Key, String> parameter = it.next();
            parameters.append('[').append(parameter.getKey()).append('|').append(parameter.getValue()).append(']');
        }
        return parameters.toString();
    }

    @Test
    public void queryRules() {
        // Names and values are both percent-decoded, and only the first = splits a pair, so
        // %C3%A4=1 becomes the value ä=1.
        assertEquals("[LAYERS|roads,rivers][a b|ä=1]", parameters("LAYERS=roads%2Crivers&a%20b=%C3%A4=1"));
        assertEquals("[TRANSPARENT|][b|2]", parameters("TRANSPARENT&b=2"));
        // The empty pair between && is skipped, and the trailing & adds nothing because
        // String.split drops trailing empty strings.
        assertEquals("[a|1][b|2]", parameters("a=1&&b=2&"));
        // An empty query splits into one empty pair, which is skipped.
        assertEquals("", parameters(""));
    }

}
