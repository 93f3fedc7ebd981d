/*
 * Pages news from the MessageRepository singleton against the ApiServerRule server. A forced
 * refresh yields the first 10 items, and each unforced call adds a page: 10, then 20, then 24
 * distinct URLs when the stream ends. After that, unforced calls return the same list, and a
 * forced one brings back the first page.
 */
package repository

import com.quatador.mobile.client.android.abu.bus.ApiServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import services.AppServices

@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun theNewsGrowByAPageUntilTheStreamEndsAndARefreshStartsOver() = runBlocking {
        val api = AppServices.getInstance().getApi()
        val repository = MessageRepository.getInstance()
        val first = repository.fetchNews(api, forceRefresh = true)
        assertEquals(10, first.size)
        assertEquals("https://news.bus.example/01", first[0].url)
        assertEquals(20, repository.fetchNews(api, forceRefresh = false).size)
        val all = repository.fetchNews(api, forceRefresh = false)
        assertEquals(24, all.size)
        assertEquals(24, all.map { it.url }.distinct().size)
        assertEquals(all, repository.fetchNews(api, forceRefresh = false))
        assertEquals(first, repository.fetchNews(api, forceRefresh = true))
    }
}
