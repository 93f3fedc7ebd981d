package promotion

/**
 * Stand-in for the promotions server's client: promotions come only from that server, which this
 * build has not, so none is ever pending.
 */
class PromotionManager {

    /** A promotion to show: its picture, texts and the link its button opens. */
    class Promotion(
        private val imageUrl: String,
        private val title: String,
        private val description: String,
        private val linkUrl: String,
        private val buttonText: String
    ) {
        fun getImageUrl() = imageUrl
        fun getTitle() = title
        fun getDescription() = description
        fun getLinkUrl() = linkUrl
        fun getButtonText() = buttonText
    }

    /** The next pending promotion; null when none is. */
    fun getPendingPromotion(): Promotion? = null

    /** The promotion to show when the user leaves a screen; null when none is pending. */
    fun getLeavePromotion(): Promotion? = null

    companion object {
        private val instance = PromotionManager()

        fun getInstance(): PromotionManager = instance
    }
}
