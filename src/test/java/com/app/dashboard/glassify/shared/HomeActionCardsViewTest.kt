/*
 * Robolectric tests of the home cards view as MainActivity shows it, together with helpers the
 * discover tests share. Tests launch the real activity, pull the cards view out of its ScrollView
 * and compare the visible texts in layout order. Where background work posts results back, they
 * pump the main looper until a condition holds. Each test starts with a cached "{}" response, so
 * the view shows only the configured cards and makes no request. The tests cover row grouping by
 * columns and headers, label versus icon, link clicks and image loading.
 */
package com.app.dashboard.glassify.shared

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.app.dashboard.glassify.MainActivity
import com.codecx.sharedmode.NetworkConfig
import dev.jahir.frames.R
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.CardItem
import unnamed.HomeCard
import unnamed.SectionHeaderItem

/**
 * The configured entries' texts in layout order: the header, the rate card's title and subtitle,
 * the icons card's label and then its title, and the wallpapers card's title and subtitle.
 */
val configuredTexts = listOf("Quick actions", "Rate us", "Leave a review", "500+", "Icons", "Wallpapers", "New every week")

fun launch(): HomeActionCardsView {
    // setup() runs the activity through create, start, resume and visible, so the view is already
    // attached when it is returned.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val scroll = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
    return scroll.getChildAt(0) as HomeActionCardsView
}

/** The non-empty texts of the shown views, in layout order. */
fun texts(view: View): List<String> = when {
    // A view that is not VISIBLE hides its whole subtree, so GONE cards and captions drop out.
    view.visibility != View.VISIBLE -> emptyList()
    // Empty TextViews are skipped, so unset titles or subtitles don't appear as blank entries.
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Idles the main looper until [done], for at most [tries] times 50 ms: 20 s by default, as a cold machine can be slow. */
fun idleUntil(tries: Int = 400, done: () -> Boolean) {
    repeat(tries) {
        // Runs everything queued on the main looper, including results posted from background
        // threads, before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // If done() never holds, the loop just ends after the last try, and the assertions that
        // follow report the failure.
        if (done()) return
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeActionCardsViewTest {

    @Before
    fun noDiscoverFetch() {
        // A cached body stops launch() from fetching, and "{}" adds no discover cards.
        NetworkConfig.cachedResponse = "{}"
    }

    private fun card(title: String, columns: Int = 1) = CardItem(HomeCard(title = title, columns = columns))

    /** The app's start: MainActivity shows the configured header and cards. */
    @Test
    fun mainActivityShowsConfiguredCards() {
        // With no cache, this launch tries the discover feed. The take() below checks only the
        // configured part, so the test passes whether or not discover cards arrive within the 100
        // tries.
        NetworkConfig.cachedResponse = null
        val view = launch()
        // With the discover stand-in served, its cards follow the configured ones.
        idleUntil(100) { view.childCount > 3 }
        println("Home screen: " + texts(view))
        assertEquals(configuredTexts, texts(view).take(configuredTexts.size))
        // Child 1 is the row holding the rate and icons cards side by side. The two-column
        // wallpapers card gets a child of its own.
        assertEquals(listOf("Rate us", "Leave a review", "500+", "Icons"), texts(view.getChildAt(1)))
    }

    @Test
    fun rowsFollowColumnsAndHeaders() {
        val view = launch()
        // Two one-column cards fill a row. A blank-titled header is skipped and does not break the
        // row, so c and d share one. A two-column card takes a row alone, and a shown header
        // closes the open row, leaving g by itself.
        view.renderItems(listOf(
            card("a"), card("b"), card("c"), SectionHeaderItem(" "), card("d"),
            card("wide", columns = 2), card("g"), SectionHeaderItem("Head"), card("e")
        ))
        // One list per child of the view, so each inner list is a row, a wide card or a header.
        val children = (0 until view.childCount).map { texts(view.getChildAt(it)) }
        assertEquals(
            listOf(listOf("a", "b"), listOf("c", "d"), listOf("wide"), listOf("g"), listOf("Head"), listOf("e")),
            children
        )
    }

    @Test
    fun labelWinsOverIconAndBadgeAddsCaption() {
        val view = launch()
        view.renderItems(listOf(
            CardItem(HomeCard(title = "both", label = "L", iconRes = R.drawable.ic_home_rate)),
            CardItem(HomeCard(title = "icon", iconRes = R.drawable.ic_home_rate, badge = "Caption"))
        ))
        val row = view.getChildAt(0) as ViewGroup
        val both = row.getChildAt(0) as ViewGroup
        val icon = row.getChildAt(1) as ViewGroup
        // With both a label and an icon, the label shows and the icon is gone. The label's text
        // comes before the title.
        assertEquals(listOf("L", "both"), texts(both))
        assertEquals(View.GONE, both.findViewById<View>(R.id.card_icon).visibility)
        assertEquals(View.VISIBLE, icon.findViewById<View>(R.id.card_icon).visibility)
        // The badge adds one child to the card, which holds its caption after the title.
        assertEquals(1, both.childCount)
        assertEquals(2, icon.childCount)
        assertEquals(listOf("icon", "Caption"), texts(icon))
    }

    @Test
    fun linkedCardOpensItsLink() {
        val view = launch()
        // Child 1 is the configured row: the linked rate card first, then the icons card, which
        // has no link.
        val row = view.getChildAt(1) as ViewGroup
        val linked = row.getChildAt(0).findViewById<View>(R.id.card_root)
        val unlinked = row.getChildAt(1).findViewById<View>(R.id.card_root)
        assertTrue(linked.isClickable)
        assertEquals(View.VISIBLE, linked.findViewById<View>(R.id.link_indicator).visibility)
        assertFalse(unlinked.isClickable)
        assertEquals(View.GONE, unlinked.findViewById<View>(R.id.link_indicator).visibility)

        // The shadow records activities started from this activity, so a click that starts nothing
        // leaves nextStartedActivity null.
        val activity = shadowOf(view.context as Activity)
        unlinked.performClick()
        assertNull(activity.nextStartedActivity)
        linked.performClick()
        val intent = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.app.dashboard.glassify", intent.dataString)
    }

    @Test
    fun cardImageLoads() {
        // A 5 by 3 PNG in a temp file gives the loader a file: URL that it can open as a stream.
        val file = File.createTempFile("card", ".png")
        ImageIO.write(BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", file)
        val view = launch()
        view.renderItems(listOf(CardItem(HomeCard(imageUrl = file.toURI().toString()))))
        val image = view.findViewById<ImageView>(R.id.card_image)
        // The image is loaded on another thread, so the test idles until a drawable appears.
        idleUntil { image.drawable != null }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertEquals(5, bitmap.width)
        assertEquals(3, bitmap.height)
        file.delete()
    }
}
