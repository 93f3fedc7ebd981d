/*
 * Stored by name, so renaming a constant breaks rows already saved.
 */
package i8

enum class FollowState {
    TRUE,
    FALSE,
    UNKNOWN
}
