/*
 * HTTP methods; each constant's name becomes the request method verbatim.
 */
package impl.httpServiceForAnt;

public enum CallType {
    GET,
    POST,
    PUT;
}
