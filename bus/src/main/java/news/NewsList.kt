/*
 * A Compose list of news messages with pull-to-refresh and paging. A derived state watches the
 * scroll position. When the last visible row comes within LOAD_MORE_AHEAD rows of the end, an
 * effect calls onLoadMore. Nothing is drawn while news is null, and an empty list shows a message
 * with a retry button instead of rows. The refresh indicator is never shown as refreshing, so a
 * pull only triggers onRefresh.
 */
package news

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.Message
import java.text.DateFormat
import java.util.Date

/** How near the end of the list its next page is asked for, in rows. */
private const val LOAD_MORE_AHEAD = 2

/**
 * The news, newest first, each with its time; pulled down it [onRefresh]es, scrolled near its end
 * it [onLoadMore]s. An empty list says so with a retry.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun NewsList(
    modifier: Modifier,
    news: State<List<Message>?>,
    onClick: (Message) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit
) {
    // Null means no read has finished yet, so nothing is drawn, not even the pull-to-refresh box.
    val messages = news.value ?: return
    val listState = rememberLazyListState()
    val nearEnd by remember {
        // derivedStateOf recomputes only when the layout info it reads changes, and readers see a
        // change only when the boolean flips.
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // With 20 rows, a last visible index of 17 or more counts as near the end, since 17 ≥
            // 20 − 1 − 2. The last >= 0 check stops an empty layout from counting, because −1 ≥ 0
            // − 1 − 2 would otherwise hold.
            last >= 0 && last >= listState.layoutInfo.totalItemsCount - 1 - LOAD_MORE_AHEAD
        }
    }
    // Also keyed on the list size. A page that arrives while the list is still near the end
    // therefore asks for the next page again, while an unchanged key pair does not repeat the
    // call.
    LaunchedEffect(nearEnd, messages.size) {
        if (nearEnd) onLoadMore()
    }
    // refreshing is always false, so the indicator springs back at once and no progress is shown.
    val refreshState = rememberPullRefreshState(refreshing = false, onRefresh = onRefresh)
    Box(modifier.pullRefresh(refreshState)) {
        // The empty state replaces the rows but stays inside the pull-refresh box, so a pull still
        // refreshes.
        if (messages.isEmpty()) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.news_empty))
                Button(onClick = onRetry) { Text(stringResource(R.string.empty_retry)) }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                items(messages) { message ->
                    Column(Modifier.fillMaxWidth().clickable { onClick(message) }.padding(16.dp)) {
                        Text(message.title, style = MaterialTheme.typography.subtitle1)
                        // message.time is treated as epoch milliseconds. The format follows the
                        // device locale, with a medium date and a short time.
                        Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(message.time)),
                            style = MaterialTheme.typography.caption)
                    }
                    Divider()
                }
            }
        }
        // Drawn last so that it sits above the list or the empty state.
        PullRefreshIndicator(false, refreshState, Modifier.align(Alignment.TopCenter))
    }
}
