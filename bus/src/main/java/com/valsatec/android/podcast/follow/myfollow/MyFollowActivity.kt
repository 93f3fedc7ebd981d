/*
 * Hosts one MyFollowFragment in the content area, built from the extras that createIntent packs
 * from a BikeViewModel list with the flag set to true.
 */
package com.valsatec.android.podcast.follow.myfollow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import j8.BikeViewModel

class MyFollowActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = intent.extras
        // Without extras there is nothing to build the fragment from, so the activity closes at
        // once.
        if (args == null) {
            finish()
            return
        }
        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second copy.
        if (fragmentManager.findFragmentById(android.R.id.content) != null) return
        fragmentManager.beginTransaction()
                .add(android.R.id.content, MyFollowFragment.newInstance(args))
                .commit()
    }

    companion object {
        fun createIntent(context: Context, types: List<BikeViewModel>): Intent {
            return Intent(context, MyFollowActivity::class.java)
                    .apply {
                        this.putExtras(MyFollowFragment.createArguments(types, true))
                    }
        }
    }
}
