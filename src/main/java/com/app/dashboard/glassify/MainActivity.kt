/*
 * Shows a single HomeActionCardsView inside a ScrollView as the whole screen, so the cards can
 * scroll when they outgrow it.
 */
package com.app.dashboard.glassify

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import com.app.dashboard.glassify.shared.HomeActionCardsView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ScrollView(this).apply { addView(HomeActionCardsView(context)) })
    }
}
