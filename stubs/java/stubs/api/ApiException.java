// Part of the stand-in for the app's API server: an error answer, sent as LantaraError JSON {status, error}.
package stubs.api;

public class ApiException extends RuntimeException {
    public static final int NOT_FOUND = 1000;
    public static final int BAD_REQUEST = 1001;
    public static final int NOT_AUTHORIZED = 2000;
    public static final int WRONG_CREDENTIALS = 2001;
    public static final int EMAIL_TAKEN = 2002;
    public static final int BAD_API_KEY = 2005;
    public static final int OUTSTANDING_BALANCE = 2102;
    public static final int NO_CARD = 2103;
    public static final int CARD_EXPIRED = 2104;
    public static final int CARD_FAILED = 2105;
    public static final int OUTDATED_APP = 9001;

    public final int httpStatus;
    public final int status;

    public ApiException(int httpStatus, int status, String error) {
        super(error);
        this.httpStatus = httpStatus;
        this.status = status;
    }

    public static ApiException badRequest(int status, String error) {
        return new ApiException(400, status, error);
    }

    public static ApiException notFound(String what) {
        return new ApiException(404, NOT_FOUND, what + " not found.");
    }
}
