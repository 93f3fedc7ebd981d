package com.quatador.mobile.client.android.abu.bus.loyalty.program

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.loyalty.Challenges
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyException
import com.quatador.mobile.client.android.abu.bus.model.loyalty.isWaterSuccess
import com.quatador.mobile.platform.phoenix.core.Account
import com.quatador.mobile.platform.phoenix.core.AccountManager
import com.quatador.mobile.platform.phoenix.core.CurrentAccount
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BusTree
import network.LoyaltyApi
import plant.TreeItem
import tree.Tree

/**
 * The tree-planting programme's page: the signed-in account's membership, the tree it grows
 * (waterings and level), its points and tree collection, from the loyalty server. Opening the page
 * checks the member in for the day.
 */
class BikeViewModel(application: Application) : AndroidViewModel(application) {

    sealed class UiState {
        abstract val account: Account?

        data class Loading(override val account: Account?) : UiState()
        data class Ready(override val account: Account?) : UiState()
        data class Agreement(override val account: Account?, val url: String) : UiState()
        data class Atos(
            override val account: Account?,
            val title: String,
            val message: String,
            val positiveText: String,
            val negativeText: String,
            val moreUrl: String,
        ) : UiState()
        /** Signed out, or not a member yet. */
        data class Empty(override val account: Account?) : UiState()
        /** The server could not be reached. */
        data class Retry(override val account: Account?) : UiState()
        data class Error(override val account: Account?, val error: LoyaltyException) : UiState()
    }

    enum class Mode { WATER_ERROR, FETCH_TREE_ERROR }

    data class PlantData(val count: Int, val level: Int, val nextItem: TreeItem?)

    private val state = MutableLiveData<UiState>()
    private val plantState = MutableLiveData<Mode>()
    private val plantData = MutableLiveData<PlantData>()
    private val points = MutableLiveData<Int?>()
    private val dialog = MutableLiveData<LoyaltyException>()
    private var collection: List<Tree>? = null
    private var watering: Job? = null
    private var grower: Account? = null

    fun getState(): LiveData<UiState> = state
    fun getPlantState(): LiveData<Mode> = plantState
    fun getPlantData(): LiveData<PlantData> = plantData
    fun getPoints(): LiveData<Int?> = points
    fun getDialog(): LiveData<LoyaltyException> = dialog
    fun getIllustratedBookState(): List<Tree>? = collection

    /** The signed-in member's account while it grows a tree (as last loaded), or null: signed out, or not a member. */
    fun currentPlant(context: Context): Account? = grower?.takeIf { it.userName == CurrentAccount.get(context) }

    /** The signed-in account, or null. */
    private fun signedIn(context: Context): Account? {
        val name = CurrentAccount.get(context) ?: return null
        return (AccountManager.getInstance(context) as AccountManager).findAccount(name)
    }

    fun refresh() = load(checkIn = true)

    fun reload() = load(checkIn = false)

    private fun load(checkIn: Boolean) {
        val account = signedIn(getApplication())
        state.value = UiState.Loading(account)
        if (account == null) {
            grower = null
            state.value = UiState.Empty(null)
            return
        }
        val api = LoyaltyApi(getApplication(), account)
        viewModelScope.launch {
            try {
                val data = withContext(Dispatchers.IO) {
                    if (checkIn) api.doAction("checkin")
                    val challenge = api.challenges().challenges?.firstOrNull()
                    collection = api.collection()
                    points.postValue(api.points())
                    challenge.toPlantData()
                }
                grower = account.takeIf { data.nextItem != null }
                state.value = UiState.Ready(account)
                // the tree follows the ready page, whose planting button waits for it
                plantData.value = data
            } catch (e: LoyaltyException) {
                state.value = when (e.errorCode) {
                    NOT_A_MEMBER -> UiState.Empty(account).also { grower = null }
                    // the member has not agreed to the programme's terms: their page, or the
                    // dialog telling that they changed
                    TERMS_NOT_AGREED -> UiState.Agreement(account, api.termsUrl())
                    TERMS_CHANGED -> getApplication<Application>().run {
                        UiState.Atos(account, getString(R.string.loyalty_terms_changed), e.errorMessage,
                            getString(R.string.loyalty_terms_read), getString(R.string.loyalty_terms_later), api.termsUrl())
                    }
                    else -> UiState.Error(account, e)
                }
            } catch (e: IOException) {
                state.value = UiState.Retry(account)
            }
        }
    }

    /** Waters [item]; a watering the server did not count is a [Mode.WATER_ERROR]. */
    fun confirm(item: TreeItem) {
        val account = signedIn(getApplication()) ?: return
        watering = viewModelScope.launch {
            val watered = try {
                withContext(Dispatchers.IO) { LoyaltyApi(getApplication(), account).doAction("water") }.isWaterSuccess
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (watered) reload() else plantState.value = Mode.WATER_ERROR
        }
    }

    /** Joins the programme, then runs [done]; signed out, it asks to sign in instead. */
    fun startPlanting(activity: Activity, page: String?, done: () -> Unit) {
        val account = signedIn(activity)
        if (account == null) {
            com.quatador.mobile.client.android.abu.bus.core.account.AccountManager.getInstance(activity).signIn(activity)
            return
        }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { LoyaltyApi(getApplication(), account).join() }
                done()
            } catch (e: LoyaltyException) {
                dialog.value = e
            } catch (e: IOException) {
                plantState.value = Mode.FETCH_TREE_ERROR
            }
        }
    }

    /** The page waits for the next watering: one still under way is dropped. */
    fun disablePlanting() {
        watering?.cancel()
    }

    private fun Challenges.Challenge?.toPlantData(): PlantData {
        if (this == null || state != Challenges.STATE.ONGOING) {
            return PlantData(0, 0, null)
        }
        val count = currentExecutionTimes ?: 0
        val level = degree ?: 1
        val badge = challengeLevels?.firstOrNull { it.degree == level }?.rewardBadges?.firstOrNull()
        val perLevel = (maxExecutionTimes ?: 0) / MAX_LEVEL
        val tree = BusTree(
            defaultChallengeLevelId ?: "", count - (level - 1) * perLevel, perLevel, name ?: "",
            badge?.icons?.firstOrNull()?.url, false, badge?.longDescription ?: "", null,
            badge?.greetings ?: emptyList(), level
        )
        return PlantData(count, level, tree)
    }

    private companion object {
        const val NOT_A_MEMBER = 404001
        const val TERMS_NOT_AGREED = 403001
        const val TERMS_CHANGED = 403002
        const val MAX_LEVEL = 30
    }
}
