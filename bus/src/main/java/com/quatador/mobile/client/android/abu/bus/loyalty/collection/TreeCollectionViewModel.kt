package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree
import model.Tree
import preferences.ReminderPreferences

/**
 * The member's tree collection: each tree of the programme with how many of it were grown, marked
 * new while more were grown than when a new tree was last looked at.
 */
class TreeCollectionViewModel(private val collection: List<Tree>) : ViewModel() {

    /** [total] trees grown, of [earned] kinds. */
    data class UiState(val trees: List<CollectionTree>, val total: Int, val earned: Int)

    class Factory(private val collection: List<Tree>) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TreeCollectionViewModel(collection) as T
    }

    private val state = MutableLiveData<UiState>()
    val trees: LiveData<UiState> = state

    fun loadTrees() {
        val seen = ReminderPreferences.treeCountSeen()
        val trees = collection.mapIndexed { index, tree ->
            val count = tree.progress?.count ?: 0
            CollectionTree(count, tree, index, count > seen)
        }
        state.value = UiState(trees, trees.sumOf { it.treeCount }, trees.count { it.treeCount > 0 })
    }

    fun recordTreeCount(count: Int) {
        ReminderPreferences.setTreeCountSeen(count)
        loadTrees()
    }
}
