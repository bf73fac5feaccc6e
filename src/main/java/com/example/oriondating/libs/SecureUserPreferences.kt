package com.example.oriondating.libs

import android.content.Context
import com.example.oriondating.components.feed.data.MatchLayoutOption

/**
 * The user's app settings, kept in the app's private preferences.
 */
object SecureUserPreferences {
    private const val MATCH_LAYOUT = "match_layout"

    /**
     * The name of the feed layout the user chose; swiping one card at a time until a choice is
     * stored.
     */
    fun getMatchLayoutPreference(context: Context): String =
        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
            .getString(MATCH_LAYOUT, MatchLayoutOption.SINGLE_ITEM_LIST.name)!!

    /** Stores the feed layout the user chose. */
    fun setMatchLayoutPreference(context: Context, layout: MatchLayoutOption) {
        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
            .putString(MATCH_LAYOUT, layout.name).apply()
    }
}
