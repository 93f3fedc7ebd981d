/*
 * The only screen area where a promotion may appear is Estimation.
 */
package placement

/** The places of a screen where a promotion may be shown. */
enum class PromoPage {
    Estimation
}
