/*
 * Shows a titled WebView page inside the app. The page is opened only through start, which
 * launches the activity when the URL matches the bundled-asset pattern and otherwise does nothing.
 * onCreate reads the title and url extras that start puts in the intent.
 */
package com.valsatec.android.podcast.ui.common.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import resources.R

class BrowserActivity : AppCompatActivity() {

    companion object {

        private val ASSET_URL_PATTERN: Regex =
            Regex("(file:///android_asset/)([/.%\\w]*)")

        fun start(context: Context, title: String, url: String) {
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            if (isAllowedUrl(url)) {
                context.startActivity(intent)
            }
        }

        // only pages bundled in the app's assets are opened
        private fun isAllowedUrl(url: String): Boolean {
            return ASSET_URL_PATTERN.matches(url)
        }
    }

    private lateinit var contentWv: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        contentWv = findViewById(R.id.content_wv)

        val title = intent.getStringExtra("title")
        val url = intent.getStringExtra("url")
        // A missing url extra loads an empty string.
        this.contentWv.loadUrl(url ?: "")

        // Inside apply, findViewById runs on the toolbar, so the title and back views are looked
        // up among its children.
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            findViewById<TextView>(R.id.toolbar_title).text = title
            findViewById<ImageView>(R.id.toolbar_back).setOnClickListener { finish() }
        }
    }

}
