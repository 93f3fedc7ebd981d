package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.core.ui.BusToolbar
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree
import ads.ViewModelConfig
import model.Tree
import res.ColorIds
import res.LayoutIds
import res.ResourceIds
import res.ResourceStrings
import tracking.TrackingEvent
import tracking.TrackingScreen
import ui.ToolbarHelper
import ui.TreeIntroDialog
import utils.ActivityLauncher
import utils.Analytics
import utils.ParcelUtils
import utils.SpanUtils
import viewdelegate.viewProvider

class LoyaltyPlantIllustratedBookActivity : BaseActivity() {
    private val toolBar by viewProvider<BusToolbar?>(ResourceIds.toolbar)
    private val collectionRl by viewProvider<RecyclerView>(ResourceIds.collectionRecycler)
    private val viewModel: TreeCollectionViewModel by viewModels {
        // Trees handed over by start(); an empty list when none were passed
        @Suppress("UNCHECKED_CAST")
        val trees = intent?.extras?.get("tree_list") as? List<Tree>
        TreeCollectionViewModel.Factory(trees ?: emptyList())
    }
    private val screen = TrackingEvent.TreeCollection

    override val navigationConfig: ViewModelConfig?
        get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityPlantIllustratedBook)

        ToolbarHelper.setUp(this, toolBar, findViewById<View>(ResourceIds.contentRoot))

        observeTrees()
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, so returning from another screen logs the view again.
        Analytics.sendScreenView(TrackingScreen.TreeCollection) {
            setEvent(screen)
        }
    }

    private fun observeTrees() {
        // Any exception while loading or subscribing closes the screen instead of showing it half
        // bound.
        try {
            viewModel.loadTrees()
            viewModel.trees.observe(
                this
            ) { trees: TreeCollectionViewModel.UiState -> this.renderState(trees) }
        } catch (_: Exception) {
            finish()
        }
    }

    private fun renderState(collection: TreeCollectionViewModel.UiState) {
        collectionRl.layoutManager = GridLayoutManager(this, 3)
        bindTrees(collection.trees)
        val colorAccent = ContextCompat.getColor(this, ColorIds.highlight)
        val collectedText = resources.getString(ResourceStrings.collectedCount, collection.total.toString())
        val salvato = SpannableString(collectedText)
        // Only the final character of the collected text gets the accent colour and size 14.
        SpanUtils.setColor(salvato, colorAccent, salvato.length - 1, salvato.length)
        SpanUtils.setAbsoluteSize(salvato, 14, salvato.length - 1, salvato.length)
        findViewById<android.widget.TextView>(ResourceIds.collectedCountText).text = salvato
        val earnedText = this.getString(
            ResourceStrings.earnedCount, collection.earned.toString(),
            collection.trees.size.toString()
        )
        val pointsText = SpannableString(earnedText)
        // Colours the last (digits in the tree total + 2) characters, so 12 trees colours the last
        // 4. This only lines up if the formatted string ends with the total plus two more
        // characters.
        SpanUtils.setColor(
            pointsText,
            colorAccent,
            pointsText.length - collection.trees.size.toString().length - 2,
            pointsText.length
        )
        SpanUtils.setAbsoluteSize(
            pointsText, 18,
            pointsText.length - collection.trees.size.toString().length - 2,
            pointsText.length
        )
        findViewById<android.widget.TextView>(ResourceIds.earnedCountText).text = pointsText
    }

    private fun bindTrees(trees: List<CollectionTree>) {
        collectionRl.layoutManager = GridLayoutManager(this, 3)
        // The adapter and its click listener are created on the first state only. Later states
        // just swap in the new items.
        var treeCollectionAdapter = collectionRl.adapter as? TreeCollectionAdapter

        if (treeCollectionAdapter == null) {
            collectionRl.adapter = TreeCollectionAdapter(
                trees,
                object : TreeCollectionViewHolder.OnBadgeClickListener {
                    override fun onBadgeClick(badge: CollectionTree) {
                        // A badge counts as new only when it is flagged and at least one tree has
                        // been collected. Only then is the event sent and the count recorded.
                        val isNew = badge.shouldDisplayNewBadge && badge.treeCount > 0
                        TreeIntroDialog.newInstance(badge, isNew)
                            .show(supportFragmentManager, "tag")

                        if (isNew) {
                            Analytics.sendEvent("tree_intro") {
                                setEvent(screen)
                            }
                            // Records 0 when the tree has no progress.
                            viewModel.recordTreeCount(badge.tree.progress?.count ?: 0)
                        }
                    }
                }
            )
        } else {
            treeCollectionAdapter = (collectionRl.adapter as? TreeCollectionAdapter)
            if (treeCollectionAdapter != null) {
                treeCollectionAdapter.updateItems(trees)
            }
        }
    }

    companion object {
        fun start(context: Context, collection: List<Tree>?) {
            val intent = Intent(context, LoyaltyPlantIllustratedBookActivity::class.java)
            // A null collection is stored as a null extra, which the view model factory turns into
            // an empty list.
            intent.putExtra("tree_list", if (collection != null) ParcelUtils.wrap(collection) else null)
            ActivityLauncher.launch(context, intent)
        }
    }
}
