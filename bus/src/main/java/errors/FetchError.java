/*
 * Pairs a failure kind with a free-text message, and each kind carries a fixed numeric code that
 * getCode exposes.
 */
package errors;

/** Why a config fetch failed; its code is what the tracker logs. */
public class FetchError {
    public enum ErrorType {
        /**
         * The codes are given per constant rather than taken from the ordinal, so reordering the
         * constants keeps every code.
         */
        NETWORK(1), SERVER(2), NOT_VALID_JSON(3), IO(4);

        final int code;

        ErrorType(int code) {
            this.code = code;
        }
    }

    private final ErrorType type;
    private final String message;

    public FetchError(ErrorType type, String message) {
        this.type = type;
        this.message = message;
    }

    public ErrorType getType() {
        return type;
    }

    public int getCode() {
        return type.code;
    }

    @Override
    public String toString() {
        // Gives the constant's name, a colon and the message, e.g. SERVER with message "x" gives
        // "SERVER: x".
        return type + ": " + message;
    }
}
