/*
 * Namespace object holding only the ErrorCode enum; it has no members of its own.
 */
package common

object ErrorHandler {
    /** Why the podcast service sent no data, in the caller's extras under "key_data_fetch_error". */
    enum class ErrorCode {
        NETWORK_NOT_AVAILABLE,
        DATA_FETCH_FAIL
    }
}
