/*
 * Maps names to body serialization types. fromString matches case-insensitively against lowercased
 * constant names such as "json_object".
 */
package impl.httpServiceForAnt;

import java.util.HashMap;
import java.util.Map;

public enum BodyContentType {
    BYTE_ARRAY,
    STRING,
    JSON_OBJECT,
    X_WWW_FORM_URL_ENCODED;

    private static Map<String, BodyContentType> map = new HashMap<>();

    static {
        for (BodyContentType value : BodyContentType.values()) {
            map.put(value.toString().toLowerCase(), value);
        }
    }

    /**
     * Returns STRING for a null or unknown name: "Json_Object" gives JSON_OBJECT, while "xml"
     * gives STRING.
     */
    public static BodyContentType fromString(String s) {
        BodyContentType bodyContentType = null;
        if(s != null){
            bodyContentType = map.get(s.toLowerCase());
        }
        if (bodyContentType == null) {
            return BodyContentType.STRING;
        }
        return bodyContentType;
    }
}
