// Stand-in for the cloud SDK compat layer's QueryAuthTokenException (micloud.compat): thrown when no
// auth token can be had for a request.
package micloud.compat.independent.request;

public class QueryAuthTokenException extends Exception {
    public QueryAuthTokenException(String message) {
        super(message);
    }
}
