/*
 * Re-exports the follow views' resource ids under a local R object, so code in this package can
 * write R.layout, R.id, R.string, R.style and R.styleable while the values stay those of the app's
 * R.
 */
package h8

import com.quatador.mobile.client.android.abu.bus.R as AppR

/** The follow views' resource ids; each points at the app's R. */
object R {
    object layout {
        const val follow_button = AppR.layout.follow_button
        const val follow_button_checked = AppR.layout.follow_button_checked
        const val follow_count_view = AppR.layout.follow_count_view
    }

    object id {
        const val follow_true_view = AppR.id.follow_true_view
        const val follow_false_view = AppR.id.follow_false_view
        const val follow_count = AppR.id.follow_count
    }

    object string {
        const val follow_count_format = AppR.string.follow_count_format
    }

    object style {
        const val FollowCountTextAppearance = AppR.style.FollowCountTextAppearance
    }

    object styleable {
        @JvmField
        val FollowButton: IntArray = AppR.styleable.FollowButton
        /**
         * These are index values into the FollowButton array, as used with obtainStyledAttributes
         * results.
         */
        const val FollowButton_checked = AppR.styleable.FollowButton_checked
        const val FollowButton_gravity = AppR.styleable.FollowButton_gravity
        @JvmField
        val FollowCountView: IntArray = AppR.styleable.FollowCountView
        const val FollowCountView_textAppearance = AppR.styleable.FollowCountView_textAppearance
    }
}
