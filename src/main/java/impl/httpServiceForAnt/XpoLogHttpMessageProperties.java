/*
 * Holds one request's settings for HttpServiceForAnt.sendMessage: relative URL, method, body and
 * its serialization type, query params, headers, timeouts and flags. Getters return the live maps,
 * so the builder's additions land directly in this object.
 */
package impl.httpServiceForAnt;

import java.util.HashMap;
import java.util.Map;

public class XpoLogHttpMessageProperties {
    private String url;
    private CallType callType;
    /**
     * null means no body is written, whatever the call type.
     */
    private Object messageBody = null;
    /**
     * Must not be null, since sendMessage calls isEmpty on it.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Must not be null, since sendMessage merges the general headers into it.
     */
    private Map<String, String> headerProperties = new HashMap<>();
    /**
     * -1 means unset, and sendMessage then leaves the connection's own timeout alone. Values are
     * milliseconds, as HttpURLConnection expects.
     */
    private int connectTimeout = -1;
    private int readTimeout = -1;
    /**
     * Defaults to JSON_OBJECT, whereas BodyContentType.fromString falls back to STRING.
     */
    private BodyContentType bodyContentType = BodyContentType.JSON_OBJECT;
    /**
     * When true, sendMessage skips connect and reports status 200.
     */
    private boolean skipConnect = false;
    /**
     * Both flags default to false, so empty headers and params are sent unless set.
     */
    private boolean ignoreEmptyHeaders;
    private boolean ignoreEmptyParams;

    @Override
    public String toString() {
        // Labels the url field as baseUrl and leaves out skipConnect and the two ignore flags.
        return "XpoLogHttpMessageProperties{" + "baseUrl='" + url + '\'' + ", callType=" + callType + ", messageBody=" + messageBody + ", params=" + params + ", headerProperties=" + headerProperties + ", connectTimeout=" + connectTimeout + ", readTimeout=" + readTimeout + ", bodyContentType=" + bodyContentType + '}';
    }

    public BodyContentType getBodyContentType() {
        return bodyContentType;
    }

    public void setBodyContentType(BodyContentType bodyContentType) {
        this.bodyContentType = bodyContentType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public Object getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(Object messageBody) {
        this.messageBody = messageBody;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getHeaderProperties() {
        return headerProperties;
    }

    public void setHeaderProperties(Map<String, String> headerProperties) {
        this.headerProperties = headerProperties;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isSkipConnect() {
        return skipConnect;
    }

    public void setSkipConnect(boolean skipConnect) {
        this.skipConnect = skipConnect;
    }

    public boolean isIgnoreEmptyHeaders() {
        return ignoreEmptyHeaders;
    }

    public void setIgnoreEmptyHeaders(boolean ignoreEmptyHeaders) {
        this.ignoreEmptyHeaders = ignoreEmptyHeaders;
    }

    public boolean isIgnoreEmptyParams() {
        return ignoreEmptyParams;
    }

    public void setIgnoreEmptyParams(boolean ignoreEmptyParams) {
        this.ignoreEmptyParams = ignoreEmptyParams;
    }
}
