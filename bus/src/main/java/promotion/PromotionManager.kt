/*
 * Loads promotions from the API server as JSON on a daemon thread pool when the manager is
 * created, then answers lookups from that result. Each lookup waits up to five seconds for the
 * load and gets no promotions on failure or timeout. A load that has finished with a failure is
 * restarted, so the next lookup tries again. getInstance returns one shared instance, created
 * lazily.
 */
package promotion

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import network.ApiUrls
import network.ServerUrls

/**
 * The promotions pending for the app, from the app's API server: loaded off the main thread as the
 * manager is made; a promotion is asked for by the page it shows on.
 */
class PromotionManager {

    /** A promotion to show: its picture, texts and the link its button opens. */
    class Promotion(
        private val imageUrl: String,
        private val title: String,
        private val description: String,
        private val linkUrl: String,
        private val buttonText: String,
        val page: String = ""
    ) {
        fun getImageUrl() = imageUrl
        fun getTitle() = title
        fun getDescription() = description
        fun getLinkUrl() = linkUrl
        fun getButtonText() = buttonText
    }

    /**
     * Volatile because loaded() may swap in a new load from whatever thread calls it.
     */
    @Volatile
    private var promotions: Future<List<Promotion>> = load()

    /**
     * Parses the reply's promotions array. A missing array or bad JSON fails the future, which
     * loaded() turns into no promotions.
     */
    private fun load(): Future<List<Promotion>> = loader.submit(Callable {
        Gson().fromJson(String(ServerUrls.fetch(ApiUrls.promotionsUrl())), JsonObject::class.java)
            .getAsJsonArray("promotions").map { Gson().fromJson(it, Promotion::class.java) }
    })

    /**
     * The promotions loaded; none while the server cannot be reached or does not answer in time. A
     * failed load is made again at the next ask.
     */
    private fun loaded(): List<Promotion> {
        // Blocks the caller for up to LOAD_SECONDS; a timeout leaves the load running.
        val result = runCatching { promotions.get(LOAD_SECONDS, TimeUnit.SECONDS) }
        // Only a finished load is replaced. After a timeout on a load that is still running, the
        // next lookup waits on that same load, while a load that ended in failure is started
        // again.
        if (result.isFailure && promotions.isDone) {
            promotions = load()
        }
        // Empty on any failure, including a timeout.
        return result.getOrDefault(emptyList())
    }

    /** The next pending promotion for the route's estimates; null when none is. */
    fun getPendingPromotion(): Promotion? = loaded().firstOrNull { it.page == PAGE_ESTIMATION }

    /** The promotion to show when the user leaves a screen; null when none is pending. */
    fun getLeavePromotion(): Promotion? = loaded().firstOrNull { it.page == PAGE_LEAVE }

    companion object {
        private const val PAGE_ESTIMATION = "estimation"
        private const val PAGE_LEAVE = "leave"
        private const val LOAD_SECONDS = 5L
        /**
         * Daemon threads, so a pending load does not keep the process alive.
         */
        private val loader = Executors.newCachedThreadPool { Thread(it, "promotions").apply { isDaemon = true } }
        /**
         * lazy is synchronized by default, so concurrent first calls get one instance and start
         * one load.
         */
        private val shared by lazy { PromotionManager() }

        fun getInstance(): PromotionManager = shared
    }
}
