/**
 * Carries an HTTP status code and a kind code beside its message; kind 1 marks network failures.
 */
public final class HttpStatusException extends Exception {

    public int statusCode = -1;
    public int errorType = 0;
    
    public HttpStatusException(int errorType, int statusCode, String description) {
        super(description);
        this.errorType = errorType;
        this.statusCode = statusCode;
    }
}
