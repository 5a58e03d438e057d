/*
 * Builds the fixed list of home entries that the cards view renders: one section header followed
 * by three cards, with texts and resources read through the given context.
 */
package com.app.dashboard.glassify.shared

import android.content.Context
import dev.jahir.frames.R
import unnamed.CardItem
import unnamed.HomeCard
import unnamed.HomeItem
import unnamed.SectionHeaderItem

object AppConfig {
    /** The app's configured home items. */
    fun getHomeActionItems(context: Context): List<HomeItem> = listOf(
        SectionHeaderItem(context.getString(R.string.home_section_actions)),
        CardItem(HomeCard(
            title = context.getString(R.string.home_card_rate_title),
            subtitle = context.getString(R.string.home_card_rate_subtitle),
            iconRes = R.drawable.ic_home_rate,
            link = "market://details?id=" + context.packageName
        )),
        CardItem(HomeCard(
            title = context.getString(R.string.home_card_icons_title),
            label = context.getString(R.string.home_card_icons_label),
            labelColor = R.color.home_label_color
        )),
        CardItem(HomeCard(
            title = context.getString(R.string.home_card_wallpapers_title),
            subtitle = context.getString(R.string.home_card_wallpapers_subtitle),
            columns = 2
        ))
    )
}
