/*
 * Plain mutable holder for the outcome of one HTTP call: status code, body text, response headers
 * with each name mapped to its list of values, and a link back to the properties of the request.
 * Every getter returns the very object its setter last stored, with no copying, defaults or
 * checks.
 */
package impl.httpServiceForAnt;

import java.util.List;
import java.util.Map;

/**
 * The reply to one sent message, with the properties it was sent with.
 */
public class XpoLogHttpResponse {
    /**
     * An int field, so it reads 0 until setStatusCode is called.
     */
    private int statusCode;
    private String content;
    /**
     * Stays null until a setter call stores a map.
     */
    private Map<String, List<String>> responseHeaderFields;
    private XpoLogHttpMessageProperties xpoLogHttpMessageProperties;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, List<String>> getResponseHeaderFields() {
        return responseHeaderFields;
    }

    public void setResponseHeaderFields(Map<String, List<String>> responseHeaderFields) {
        this.responseHeaderFields = responseHeaderFields;
    }

    public XpoLogHttpMessageProperties getXpoLogHttpMessageProperties() {
        return xpoLogHttpMessageProperties;
    }

    public void setXpoLogHttpMessageProperties(XpoLogHttpMessageProperties xpoLogHttpMessageProperties) {
        this.xpoLogHttpMessageProperties = xpoLogHttpMessageProperties;
    }
}
