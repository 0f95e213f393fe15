package co.alvovio.ankasecure.sdk.exception;

/**
 * Unchecked error of every SDK call. The status is the HTTP status of the failed request, or -1
 * for an error raised locally; the body is the raw response body, "" when there is none.
 */
public class AnkaSecureSdkException extends RuntimeException {
    private final int statusCode;
    private final String responseBody;

    public AnkaSecureSdkException(String message, int statusCode, String responseBody, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
