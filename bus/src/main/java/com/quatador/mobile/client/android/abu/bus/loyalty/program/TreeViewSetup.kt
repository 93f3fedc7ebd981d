/*
 * Lays out the plant-tree screen from the given status: it refreshes the account when a user
 * exists, binds the tree, then picks the navigation and the action button by whether the tree is
 * planted.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import navigation.Navigator
import planttree.PlantTreeStatus
import resources.ResourceStrings

/**
 * Binds the plant tree and sets up the action button for the current tree state.
 */
internal class TreeViewSetup(
    private val account: PlantProgramState.Account,
    private val activity: LoyaltyPlantProgramActivity,
    private val state: PlantTreeStatus
) : Function0<Unit> {
    override fun invoke() {
        if (account.getUser() != null) {
            activity.updateAccount()
        }
        val tree = activity.plantTree
        activity.bindTree(tree)

        if (state.isTreePlanted) {
            // The guide book opens 150 ms later rather than at once, and the button's click starts
            // the view model.
            activity.runDelayed({ openGuideBook(activity) }, 150L)
            activity.showButton(activity.getString(ResourceStrings.plantTreePlantedLabel), true, { _ -> onStartClick(activity) })
        } else {
            // A null treeFlag counts as false, so the default label is used and false is passed to
            // showButton.
            val hasFlag = state.treeFlag == true
            Navigator.open(
                activity, source = activity.plantTree, page = Navigator.Page.PLANT_TREE_FIRST_TIME
            )
            val buttonText = if (hasFlag)
                activity.getString(ResourceStrings.plantTreeFlaggedLabel)
            else
                activity.getString(ResourceStrings.plantTreeDefaultLabel)
            // The click retries loading with the same status this object was built with.
            activity.showButton(buttonText, hasFlag, { _ -> onRetryClick(activity, state) })
        }
    }

    private fun openGuideBook(activity: LoyaltyPlantProgramActivity) {
        Navigator.open(
            activity, source = activity.guideBookUrl, page = Navigator.Page.PLANT_TREE_VIEW_GUIDE_BOOK
        )
    }

    private fun onStartClick(activity: LoyaltyPlantProgramActivity) {
        activity.viewModel.start()
    }

    private fun onRetryClick(activity: LoyaltyPlantProgramActivity, state: PlantTreeStatus) {
        activity.retryTreeLoad(state)
    }
}
