package com.quatador.mobile.client.android.abu.bus.railway.traininfo

import embrace.EmbraceBridge
import common.Features
import utils.ActivityLauncher
import utils.Analytics
import util.DensityUtil
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.livedata.observeAsState
import com.quatador.mobile.client.android.abu.bus.ads.NavGraph
import screens.TrainInfoScreen
import tracking.TrackingEvent
import tracking.TrackingScreen
import base.BaseActivity

class TrainInfoActivity : BaseActivity() {
    private val viewModel: TrainInfoViewModel by viewModels {
        TrainInfoViewModel.Factory(
             navigationSpec = NavGraph(this,lifecycle))
    }
    private val screen = TrackingEvent.TrainScheduleV2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fetchTrainInfo()
        setContent {
            // Passing fetchTrainInfo as the callback lets the screen rerun the same load with the
            // same train id and language.
            TrainInfoScreen(viewModel.getTrainInfo().observeAsState(), ::fetchTrainInfo)
        }
    }

    private fun fetchTrainInfo() {
        // Throws IllegalArgumentException when the extra is absent; start() always sets it, so the
        // activity must be opened through start().
        val trainId = requireNotNull(intent.getStringExtra(EXTRA_KEY_TRAIN_ID))
        val lang = if (Features.isChineseLocale()) "zh" else "en"
        // The width passed is the screen width minus 32, e.g. a width of 360 gives 328.
        viewModel.loadTrainInfo(trainId, lang, EmbraceBridge.Screen.TrainInfo, DensityUtil.screenWidthDp(this) - ORIGINAL_WIDTH, MARGIN)
    }


    override fun onResume() {
        super.onResume()
        Analytics.yi13nSendScreenView(TrackingScreen.TrainScheduleV2) {
            setScreen(screen)
        }
    }

    companion object {
        private const val ORIGINAL_WIDTH = 32
        private const val MARGIN = 100

        private const val EXTRA_KEY_TRAIN_ID = "trainId"
        fun start(context: Context, trainId: String) {
            val intent = Intent(context, TrainInfoActivity::class.java).apply {
                putExtra(EXTRA_KEY_TRAIN_ID, trainId)
            }
            ActivityLauncher.launch(context, intent)
        }

    }
}
