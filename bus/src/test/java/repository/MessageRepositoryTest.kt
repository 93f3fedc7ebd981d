package repository

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import services.AppServices
import transit.server.BusAppServer
import transit.server.TransitServer

@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {

    private val server: TransitServer = BusAppServer.create()

    @Before
    fun startServer() {
        System.setProperty("bus.api.base", server.start() + "/api.bus.example")
    }

    @After
    fun stopServer() {
        System.clearProperty("bus.api.base")
        server.stop()
    }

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
