/*
 * Sends HTTP requests through HttpURLConnection and returns each result as an XpoLogHttpResponse.
 * Each request is described by an XpoLogHttpMessageProperties object. An instance holds a base URL
 * that is prefixed to every message URL, and a map of general headers merged into every request.
 * sendMessage can copy a response's session cookie or bearer header into that map so later calls
 * reuse them, which is why main logs in first. Query params are appended to the URL, and bodies
 * are serialized according to their BodyContentType. The builder inner class fills one message and
 * hands it to sendMessage.
 */
package impl.httpServiceForAnt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class HttpServiceForAnt {

    /**
     * Joined to each message URL by plain concatenation; null means the message URL is used as is.
     */
    protected String baseUrl;
    /**
     * Shared headers, filled by addGeneralHeaderParam and by cookie or bearer capture, and sent
     * with every later request from this instance.
     */
    protected Map<String, String> headerParam = new HashMap<>();

    /**
     * Demonstration run: logs in while capturing the session cookie and bearer header into the
     * general headers. It then requests the monitors list with JSON headers and prints the status
     * and body. Any exception is reduced to a single message.
     */
    public static void main(String[] args) {
        HttpServiceForAnt serviceForAnt = new HttpServiceForAnt();
        serviceForAnt.setBaseUrl(args.length > 0 ? args[0] : "http://203.0.113.10:30303/logeye/rest");
        try {
            XpoLogHttpMessageProperties loginRequest = new XpoLogHttpMessageProperties();
            loginRequest.setUrl("/general/login?username=admin&password=admin");
            loginRequest.setCallType(CallType.POST);
            serviceForAnt.sendMessage(loginRequest, true, true);

            serviceForAnt.addGeneralHeaderParam("Content-Type", "application/json");
            serviceForAnt.addGeneralHeaderParam("Accept", "*/*");
            XpoLogHttpMessageProperties monitorRequest = new XpoLogHttpMessageProperties();
            monitorRequest.setUrl("/monitors");
            monitorRequest.setCallType(CallType.GET);


            XpoLogHttpResponse xpoLogHttpResponse = serviceForAnt.sendMessage(monitorRequest);
            System.out.println("code = " + xpoLogHttpResponse.getStatusCode());
            System.out.println("text = " + xpoLogHttpResponse.getContent());
        } catch (Exception e) {
            System.out.println("failed .");
        }

    }

    /**
     * Sends without capturing the cookie or bearer header.
     */
    public XpoLogHttpResponse sendMessage(XpoLogHttpMessageProperties messageProperties) throws Exception{
        return sendMessage(messageProperties,false, false);
    }
    /**
     * Returns null when messageProperties is null. A missing URL or call type throws to the
     * caller. IOExceptions during sending are printed and swallowed, so the returned response may
     * hold only the fields set before the failure.
     */
    public XpoLogHttpResponse sendMessage(XpoLogHttpMessageProperties messageProperties, boolean updateCookies, boolean updateBearer) throws Exception {
        XpoLogHttpResponse response = null;
        if (messageProperties != null) {
            HttpURLConnection urlConnection = null;
            response = new XpoLogHttpResponse();
            try {
                String urlStr = messageProperties.getUrl();
                if (urlStr == null) {
                    throw new Exception("Missing argument exception: http base url was not supplied" + messageProperties.getUrl());
                }

                if (baseUrl != null) {
                    urlStr = baseUrl + urlStr;
                }

                // Params are appended only when present, so a URL carrying its own query string,
                // as in main's login call, is left untouched unless params are also added.
                if (!messageProperties.getParams().isEmpty()) {
                    urlStr = urlStr + buildParamsSuffix(messageProperties.getParams(), messageProperties.isIgnoreEmptyParams());
                }

                URL url = new URL(urlStr);
                // openConnection does not contact the server yet, so the method, headers and
                // timeouts below can still be set.
                urlConnection = (HttpURLConnection) url.openConnection();
                CallType callType = messageProperties.getCallType();

                if (callType == null) {
                    throw new Exception("Missing argument exception: http call type was not supplied " + messageProperties.getUrl());
                }

                urlConnection.setRequestMethod(callType.toString());
                Map<String, String> headerProps = messageProperties.getHeaderProperties();

                // The merge writes into the message's own map, so that map still holds the general
                // entries after the call.
                headerProps.putAll(headerParam); // general header params override the message's own

                if (headerProps != null) {
                    for (Map.Entry<String, String> prop : headerProps.entrySet()) {
                        // With ignoreEmptyHeaders, null or empty values are skipped rather than
                        // sent as empty headers.
                        if (messageProperties.isIgnoreEmptyHeaders() && isEmpty(prop.getValue())) {
                            continue;
                        }
                        urlConnection.setRequestProperty(prop.getKey(), prop.getValue());
                    }
                }


                // -1 is the unset value from XpoLogHttpMessageProperties; in that case the
                // connection's defaults stay in force.
                if (messageProperties.getConnectTimeout() != -1) {
                    urlConnection.setConnectTimeout(messageProperties.getConnectTimeout());
                }
                if (messageProperties.getReadTimeout() != -1) {
                    urlConnection.setReadTimeout(messageProperties.getReadTimeout());
                }

                // GET never carries a body. setDoOutput must precede getOutputStream, and the body
                // is written before the response is requested.
                if (!callType.equals(CallType.GET) && messageProperties.getMessageBody() != null) {
                    urlConnection.setDoOutput(true);
                    OutputStream os = urlConnection.getOutputStream();
                    writeContentToOutputStream(messageProperties, os);
                    os.flush();
                    os.close();
                }
                // When connect is skipped, the status stays 200 and no response headers are
                // recorded.
                int code = HttpURLConnection.HTTP_OK;
                if (messageProperties.isSkipConnect()) {
                    System.out.println("Skipping HttpURLConnection::connect for url = " + urlStr);
                } else {
                    urlConnection.connect();
                    code = urlConnection.getResponseCode();
                    response.setResponseHeaderFields(urlConnection.getHeaderFields());
                }

                // Only a Set-cookie header starting with JSESSIONID is kept, cut at the first
                // semicolon. For example, "JSESSIONID=ab12; Path=/" becomes "JSESSIONID=ab12",
                // which is stored as the general Cookie header.
                if (updateCookies) {
                    String cookieParam = urlConnection.getHeaderField("Set-cookie");
                    String sessionCookie = null;
                    if (cookieParam != null && cookieParam.startsWith("JSESSIONID")) {
                        int end = cookieParam.indexOf(";");
                        sessionCookie = end >= 0 ? cookieParam.substring(0, end) : cookieParam;
                        addGeneralHeaderParam("Cookie", sessionCookie);
                    }
                }
                // Copies the response's Bearer header into a general Authorization header,
                // replacing any earlier one, for all later requests.
                if (updateBearer) {
                    String bearer = urlConnection.getHeaderField("Bearer");
                    addGeneralHeaderParam("Authorization", "Bearer " + bearer);
                }

                response.setStatusCode(code);
                response.setXpoLogHttpMessageProperties(messageProperties);

                String content = "";

                try {
                    // 2xx bodies come from the input stream. Other codes read the error stream,
                    // falling back to the input stream when the connection offers no error stream.
                    if (code >= 200 && code < 300) {
                        content = getContent(urlConnection.getInputStream());
                    } else {
                        InputStream errorStream = urlConnection.getErrorStream();
                        if (errorStream == null) {
                            errorStream = urlConnection.getInputStream();
                        }
                        content = getContent(errorStream);
                    }
                } catch (IOException ioException) {
                    // For 4xx, the reason text, e.g. "Not Found", is stored as content before
                    // rethrowing. The outer catch then returns the response with that text and the
                    // status code already set.
                    if (code >= 400 && code < 500) {
                        response.setContent(urlConnection.getResponseMessage());
                    }
                    throw ioException;
                }
                response.setContent(content);
                urlConnection.disconnect();
            } catch (IOException e) {
                System.out.println("Plugin could not send HTTP request: " + e.getMessage());
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return response;
    }

    /**
     * readLine drops line terminators, so a body "a\nb" becomes "ab". A null stream yields null
     * content, and closing the reader also closes the stream.
     */
    private String getContent(InputStream inputStream) throws IOException {
        if(inputStream == null){
            return null;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder content = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            return content.toString();
        }
    }

    /**
     * Values are not URL-encoded here, and order follows HashMap iteration. With
     * ignoreEmptyParams, {a=1, b=""} gives "?a=1"; if every entry is dropped, the result is just
     * "?".
     */
    private String buildParamsSuffix(Map<String, String> params, boolean ignoreEmptyParams) {
        List<String> keyValuePairs = params.entrySet().stream().filter(ent -> !ignoreEmptyParams || !isEmpty(ent.getValue())).map(keyVsVal -> keyVsVal.getKey() + "=" + keyVsVal.getValue()).collect(Collectors.toList());
        return "?" + String.join("&", keyValuePairs);
    }

    /**
     * Form encoding in UTF-8, so a space becomes "+" and "&" becomes "%26".
     */
    private static String encodeValue(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    /**
     * Builds an x-www-form-urlencoded body, e.g. {name=a b} becomes "name=a+b". Only values are
     * encoded, not keys.
     */
    static String buildStringFromMap(Map<String, String> params) {
        List<String> keyValuePairs = params.entrySet().stream().map(keyVsVal -> keyVsVal.getKey() + "=" + encodeValue(keyVsVal.getValue())).collect(Collectors.toList());
        return String.join("&", keyValuePairs);
    }

    /**
     * The body's runtime type must match its BodyContentType: STRING needs a String,
     * X_WWW_FORM_URL_ENCODED a Map, and BYTE_ARRAY a byte[], or the cast throws
     * ClassCastException. JSON_OBJECT accepts a JSONObject or JSONArray; anything else yields an
     * empty string.
     */
    private void writeContentToOutputStream(XpoLogHttpMessageProperties messageProperties, OutputStream os) throws IOException {
        Object content = messageProperties.getMessageBody();
        BodyContentType bodyContentType = messageProperties.getBodyContentType();
        if (bodyContentType == BodyContentType.JSON_OBJECT || bodyContentType == BodyContentType.STRING || bodyContentType == BodyContentType.X_WWW_FORM_URL_ENCODED) {
            String contentString = "";
            switch (bodyContentType) {
                case JSON_OBJECT:
                    if (content instanceof JSONObject) {
                        contentString = ((JSONObject) content).toJSONString();
                    } else if (content instanceof JSONArray) {
                        contentString = ((JSONArray) content).toJSONString();
                    }
                    break;
                case STRING:
                    contentString = (String) content;
                    break;
                case X_WWW_FORM_URL_ENCODED:
                    contentString = buildStringFromMap((Map<String, String>) content);
                    break;
                default:
                    contentString = "";
                    break;
            }

            OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            // A null or empty string writes nothing, so the request goes out with no body.
            if (isEmpty(contentString)) {
                return;
            }
            osw.write(contentString);
            osw.flush();
            osw.close();
        } else if (bodyContentType == BodyContentType.BYTE_ARRAY) {
            // Raw bytes are written without a charset; sendMessage flushes and closes the stream
            // afterwards.
            os.write((byte[]) messageProperties.getMessageBody());
        }
    }

    /**
     * A repeated key replaces the earlier value, and entries persist for every later request from
     * this instance.
     */
    public void addGeneralHeaderParam(String key, String value) {
        headerParam.put(key, value);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }


    public XpologHttpServiceMessageBuilder createBuilder() {
        return new XpologHttpServiceMessageBuilder(this);
    }

    /**
     * Accumulates one XpoLogHttpMessageProperties; each setter returns the builder for chaining.
     * execute sends through the given service without capturing cookies or bearer headers, and
     * executing twice resends the same message object.
     */
    public class XpologHttpServiceMessageBuilder {
        HttpServiceForAnt service;
        XpoLogHttpMessageProperties messageProperties = new XpoLogHttpMessageProperties();

        public XpologHttpServiceMessageBuilder(HttpServiceForAnt service) {
            this.service = service;
        }

        public XpologHttpServiceMessageBuilder setUrl(String url) {
            messageProperties.setUrl(url);
            return this;
        }

        public XpologHttpServiceMessageBuilder setCallType(CallType callType) {
            messageProperties.setCallType(callType);
            return this;
        }

        /**
         * CallType.valueOf is case-sensitive: "POST" works, but "post" throws
         * IllegalArgumentException.
         */
        public XpologHttpServiceMessageBuilder setCallType(String callType) {
            messageProperties.setCallType(CallType.valueOf(callType));
            return this;
        }

        public XpologHttpServiceMessageBuilder addQueryParam(String key, String value) {
            messageProperties.getParams().put(key, value);
            return this;
        }

        public XpologHttpServiceMessageBuilder addHeaderParam(String key, String value) {
            messageProperties.getHeaderProperties().put(key, value);
            return this;
        }

        /**
         * Plain-text body, replacing the JSON_OBJECT default type.
         */
        public XpologHttpServiceMessageBuilder addBodyParam(String text) {
            return addBodyParam(text, BodyContentType.STRING);
        }

        /**
         * A later call replaces both the body and its type.
         */
        public XpologHttpServiceMessageBuilder addBodyParam(Object body, BodyContentType bodyContentType) {
            messageProperties.setMessageBody(body);
            messageProperties.setBodyContentType(bodyContentType);
            return this;
        }

        public XpoLogHttpResponse execute() throws Exception {
            return service.sendMessage(messageProperties);
        }

    }


}
