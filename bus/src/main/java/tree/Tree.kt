/*
 * A parcelable tree with a name and an optional progress count, so it can travel between screens
 * in a bundle.
 */
package tree

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A tree of the loyalty collection, with how far it has grown. */
@Parcelize
data class Tree(val name: String, val progress: Progress?) : Parcelable {

    @Parcelize
    data class Progress(val count: Int) : Parcelable
}
