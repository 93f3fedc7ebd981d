package navigation

import android.content.Context
import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity

/** Where the favourites widget leads. */
object FavoritesNavigator {
    /** The favourites screen at page [index]. */
    fun openPage(context: Context, index: Int) =
        context.startActivity(FavoritesActivity.newPageIntent(context, index).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** The app, to sign in. */
    fun requireLogin(context: Context) =
        context.startActivity(Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
