/*
 * Inflates the layout fragment_banner and holds its root view and the banner frame found in it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.quatador.mobile.client.android.abu.bus.R

/** The views of the layout fragment_banner: the frame the banner goes in. */
class FragmentBannerBinding private constructor(val root: View) {
    /**
     * Looked up once when the binding is built; the non-null type makes a layout without this id
     * fail here.
     */
    val flFragmentBanner: FrameLayout = root.findViewById(R.id.fl_fragment_banner)

    companion object {
        // attachToParent goes to the inflater unchanged. When it is true and a parent is given,
        // inflate returns the parent, so root is the parent rather than the layout's own root.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentBannerBinding =
            FragmentBannerBinding(inflater.inflate(R.layout.fragment_banner, parent, attachToParent))
    }
}
