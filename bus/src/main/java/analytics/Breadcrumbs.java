/*
 * Holds the constant key for errors; the private constructor prevents instances.
 */
package analytics;

/** Keys of the config SDK's tracked events. */
public final class Breadcrumbs {
    public static final String ERROR_KEY = "error";

    private Breadcrumbs() {}
}
