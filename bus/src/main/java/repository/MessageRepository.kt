/*
 * A singleton keeps the news list and the stream's paging cursor for the process's life. Each
 * fetchNews either restarts from the first page or appends the next one. The cursor the server
 * returns decides whether another page exists, and entries lacking content or a link are dropped.
 */
package repository

import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.Message
import com.quatador.mobile.client.android.abu.bus.model.toBreakingPagination
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import services.BusApi

/** The news read so far from the news stream, page by page, kept for the app's life. */
class MessageRepository private constructor() {
    private var messages: List<Message> = emptyList()
    private var pagination: BreakingNews.BreakingNewsData.BlendedStream.Pagination? = null

    /**
     * The first page again when [forceRefresh] or nothing is read yet; else the next page added
     * while the stream has more, or the news as they are.
     */
    suspend fun fetchNews(api: BusApi, forceRefresh: Boolean): List<Message> {
        val last = pagination
        val answer = when {
            // A refresh, or the first call, replaces the whole list.
            forceRefresh || last == null -> api.news()
            // More items remain, so ask for the page after the cursor.
            last.remainingCount > 0 -> api.news(last.toBreakingPagination())
            else -> return messages
        }
        val stream = answer.data?.blendedStream
        val read = stream?.stream.orEmpty().mapNotNull { toMessage(it) }
        messages = if (forceRefresh || last == null) read else messages + read
        // A response without paging leaves the cursor null, so the next call starts over from the
        // first page.
        pagination = stream?.pagination
        return messages
    }

    private fun toMessage(stream: BreakingNews.BreakingNewsData.BlendedStream.Stream): Message? {
        val content = stream.content ?: return null
        // An empty click-through URL falls back to the canonical URL; with neither, the item is
        // skipped.
        val url = content.clickThroughUrl?.url?.ifEmpty { null } ?: content.canonicalUrl?.url ?: return null
        // An unparsable or missing date gives time 0 instead of failing the page.
        val time = runCatching { dateFormat().parse(content.pubDate)?.time }.getOrNull() ?: 0L
        return Message(content.title, time, url, content.thumbnail?.findImageUrl() ?: "")
    }

    /**
     * A new formatter on each call, since SimpleDateFormat is not thread-safe. The pattern expects
     * UTC times such as 2000-01-01T08:30:00Z.
     */
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        private val instance = MessageRepository()

        @JvmStatic
        fun getInstance(): MessageRepository = instance
    }
}
