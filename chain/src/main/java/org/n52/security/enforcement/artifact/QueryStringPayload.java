package org.n52.security.enforcement.artifact;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The parameters of an OWS Get/KVP query string such as
 * <code>SERVICE=WMS&amp;REQUEST=GetMap</code>.
 */
public class QueryStringPayload {

    private List<Map.Entry<Key, String>> m_parameters = new ArrayList<Map.Entry<Key, String>>();

    /**
     * Parses the query: pairs are split on <code>&amp;</code>, name and value on the first
     * <code>=</code>, and both are percent-decoded as UTF-8. A pair without <code>=</code> has an
     * empty value; empty pairs are skipped.
     * 
     * @param query
     *        the query string, without the leading <code>?</code>
     */
    public QueryStringPayload(String query) {
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int separator = pair.indexOf('=');
            String name = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            m_parameters.add(new AbstractMap.SimpleImmutableEntry<Key, String>(new Key(decode(name)),
                                                                               decode(value)));
        }
    }

    /**
     * @return the parameters in the order of the query, each with a {@link Key} as key and the
     *         decoded value as value.
     */
    public Iterator<Map.Entry<Key, String>> iterator() {
        return m_parameters.iterator();
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
