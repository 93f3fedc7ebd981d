/*
 * Parcelable record of one tree in a collection: its index, the total count and a new-badge flag.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

import tree.Tree

@Keep
@Parcelize
data class CollectionTree(
    val treeCount: Int,
    val tree: Tree, // 樹
    val treeIndex: Int, // 第幾棵樹
    val shouldDisplayNewBadge: Boolean
) : Parcelable
