/*
 * Shows a Compose screen with a news list backed by a view model and starts the first fetch in
 * onCreate. The list reports taps and refresh or load requests back through lambdas that call into
 * the view model. Tapping a message sends a tracking event and then opens its URL in the in-app
 * browser. A screen view is reported on every resume.
 */
package com.quatador.mobile.client.android.abu.bus.breakingnews

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Scaffold
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.model.Message
import util.yi13nSend
import util.yi13nSendScreenView
import base.BaseActivity
import components.LoadingIndicator
import news.BikeViewModel
import news.NavGraph
import news.NewsList
import news.ThemeColors
import repository.MessageRepository
import services.AppServices
import theme.AppTheme
import tracking.ReportProcessor
import tracking.TrackingEvent
import tracking.TrackingScreen

class BreakingNewsActivity : BaseActivity() {
    /**
     * The lambda supplies the factory used to build the view model, giving it the message
     * repository singleton and the API service.
     */
    private val viewModel by viewModels<BikeViewModel> {
        NavGraph(MessageRepository.getInstance(), AppServices.getInstance().getApi())
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            AppTheme {
                Scaffold(topBar = ThemeColors.topBar) {
                    Column {
                        // The state is null until the LiveData first emits, and the list
                        // recomposes whenever a new value arrives.
                        val news = viewModel.news.observeAsState()

                        // Only the second lambda forces a refresh; the last two call fetchNews
                        // with its default arguments.
                        NewsList(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f, true),
                            news,
                            { message -> onMessageClicked(message) },
                            { viewModel.fetchNews(forceRefresh = true) },
                            { viewModel.fetchNews() },
                            { viewModel.fetchNews() }
                        )

                        LoadingIndicator()
                    }
                }
            }
        }

        // The first load is requested after the content is set, and it runs again on every
        // onCreate, including after recreation.
        viewModel.fetchNews()
    }

    override fun onResume() {
        super.onResume()

        // Reporting in onResume counts each return to the foreground, not just the first creation.
        yi13nSendScreenView(TrackingScreen.TopNews) {
            event(TrackingEvent.TopNews)
        }
    }

    private fun onMessageClicked(message: com.quatador.mobile.client.android.abu.bus.model.Message) {
        // The event is sent before the browser starts, so it carries the message title under the
        // SLK key.
        yi13nSend("topnews_news") {
            event(TrackingEvent.TopNews)
            extras {
                put(ReportProcessor.SLK, message.title)
            }
        }
        BrowserActivity.launchWithOptions(this, url = message.url)
    }
}
