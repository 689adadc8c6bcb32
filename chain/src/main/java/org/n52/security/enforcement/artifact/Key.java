package org.n52.security.enforcement.artifact;

/**
 * The name of a request parameter, as written in the request.
 */
public class Key {

    private String m_name;

    /**
     * @param name
     *        the parameter name
     */
    public Key(String name) {
        m_name = name;
    }

    /**
     * @return the parameter name as written in the request.
     */
    public String toString() {
        return m_name;
    }

}
