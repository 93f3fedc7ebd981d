package com.quatador.mobile.client.android.abu.bus.ads

import adconfig.BannerAdConfig.ScenarioType
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import databinding.FragmentBannerBinding
import res.ColorIds
import res.LayoutIds
import res.StyleableResources
import settings.AppSettings
import units.dpToPx

/**
 * Settings can come from newInstance arguments or from XML attributes in onInflate; arguments
 * always win because onInflate only fills keys that are missing.
 */
class BannerFragment : Fragment() {

    private lateinit var binding: FragmentBannerBinding
    private var bannerView: BikeViewModel? = null
    private var scenario: ScenarioType = ScenarioType.Default

    /**
     * Falls back to white if the color resource lookup throws.
     */
    private fun defaultBackgroundColor(): Int {
        return try {
            ContextCompat.getColor(requireContext(), ColorIds.bannerBackground)
        } catch (e: Exception) {
            Color.WHITE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a context, no banner is created and later pause, resume and refresh calls do
        // nothing.
        val ctx = context ?: return
        val container = binding.flFragmentBanner
        // A missing padding key means padding is on; a missing color key, as newInstance leaves
        // when given null, means the default color.
        val paddingEnabled = arguments?.get(BUNDLE_KEY_ENABLE_PADDING) as? Boolean ?: true
        val bgColor = arguments?.get(BUNDLE_KEY_BACKGROUND_COLOR) as? Int ?: defaultBackgroundColor()
        scenario = (arguments?.getSerializable(BUNDLE_KEY_SCENARIO) as? ScenarioType) ?: ScenarioType.Default
        bannerView = BikeViewModel(ctx).also {
            container.addView(it)
            it.setStyle(
                padding = if (paddingEnabled) BikeViewModel.bannerPadding().dpToPx(ctx) else 0,
                backgroundColor = bgColor,
                scenario = scenario
            )
            // The first refresh here ignores the ad setting, unlike refreshIfEnabled.
            it.startRefresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.setFormat(PixelFormat.TRANSLUCENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, LayoutIds.fragmentBanner, container, false)
        return binding.root
    }

    /**
     * The banner is destroyed and cleared before the view goes, so later lifecycle calls on it do
     * nothing.
     */
    override fun onDestroyView() {
        bannerView?.destroy()
        bannerView = null
        super.onDestroyView()
    }

    override fun onInflate(
        context: Context,
        attrs: AttributeSet,
        savedInstanceState: Bundle?
    ) {
        super.onInflate(context, attrs, savedInstanceState)
        val defaultBkgColor = defaultBackgroundColor()
        var paddingEnabled = true
        var bgColor = defaultBkgColor
        var scenario: ScenarioType = ScenarioType.Default

        context.obtainStyledAttributes(attrs, StyleableResources.bannerFragment).apply {
            if (hasValue(StyleableResources.bannerFragmentEnablePadding)) {
                paddingEnabled = getBoolean(StyleableResources.bannerFragmentEnablePadding, paddingEnabled)
            }

            if (hasValue(StyleableResources.bannerFragmentBackgroundColor)) {
                bgColor = getColor(StyleableResources.bannerFragmentBackgroundColor, defaultBkgColor)
            }

            // The stored int is turned into a ScenarioType through fromValue; an absent attribute
            // keeps Default.
            if (hasValue(StyleableResources.bannerFragmentScenarioType)) {
                scenario =
                    ScenarioType.fromValue(
                        getInt(StyleableResources.bannerFragmentScenarioType, ScenarioType.Default.value())
                    )
            }
            recycle()
        }

        // Only missing keys are written, so values from newInstance are kept and XML values fill
        // the gaps.
        if (arguments == null || arguments?.containsKey(BUNDLE_KEY_ENABLE_PADDING) == false) {
            if (arguments == null) {
                arguments = Bundle().apply {
                    putBoolean(BUNDLE_KEY_ENABLE_PADDING, paddingEnabled)
                }
            } else {
                arguments?.putBoolean(BUNDLE_KEY_ENABLE_PADDING, paddingEnabled)
            }
        }
        if (arguments == null || arguments?.containsKey(BUNDLE_KEY_BACKGROUND_COLOR) == false) {
            if (arguments == null) {
                arguments = Bundle().apply {
                    putInt(BUNDLE_KEY_BACKGROUND_COLOR, bgColor)
                }
            } else {
                arguments?.putInt(BUNDLE_KEY_BACKGROUND_COLOR, bgColor)
            }
        }
        if (arguments == null || arguments?.containsKey(BUNDLE_KEY_SCENARIO) == false) {
            if (arguments == null) {
                arguments = Bundle().apply {
                    putSerializable(BUNDLE_KEY_SCENARIO, scenario)
                }
            } else {
                arguments?.putSerializable(BUNDLE_KEY_SCENARIO, scenario)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        bannerView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        bannerView?.onResume()
    }

    /**
     * Does nothing while ads are disabled or before the banner exists.
     */
    fun refreshIfEnabled() {
        if(AppSettings.isAdEnabled()) {
            bannerView?.startRefresh()
        }
    }

    companion object {
        private const val BUNDLE_KEY_ENABLE_PADDING = "bundle_key_enable_padding"
        private const val BUNDLE_KEY_BACKGROUND_COLOR = "bundle_key_background_color"
        private const val BUNDLE_KEY_SCENARIO = "bundle_key_scenario_type"

        fun newInstance(
            paddingEnabled: Boolean = true,
            @ColorInt backgroundColor: Int? = null,
            scenario: ScenarioType = ScenarioType.Default
        ): BannerFragment {
            val fragment = BannerFragment()
            Bundle().apply {
                putBoolean(BUNDLE_KEY_ENABLE_PADDING, paddingEnabled)
                // The color key is left out for null, so the fragment later picks the default
                // color itself.
                backgroundColor?.let { putInt(BUNDLE_KEY_BACKGROUND_COLOR, backgroundColor) }
                putSerializable(BUNDLE_KEY_SCENARIO, scenario)
            }.also {
                fragment.arguments = it
            }
            return fragment
        }
    }
}
