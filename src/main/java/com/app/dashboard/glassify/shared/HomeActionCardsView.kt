/*
 * Builds a vertical stack of home cards and section headers from the app config, then appends a
 * "discover" section parsed from a JSON response. On the first attach, the config items are
 * rendered, and a cached discover response is parsed at once; without one, a background fetch is
 * launched. renderItems throws away all child views and rebuilds them, packing cards into
 * two-column rows that each section header breaks. parseDiscoverResponse renders again with
 * homeItems followed by the parsed discover items, so homeItems must be set before any discover
 * render. The fetch job is cancelled on detach and launched again on the next attach.
 */
package com.app.dashboard.glassify.shared

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.codecx.sharedmode.NetworkConfig
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dev.jahir.frames.R
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.CardClickListener
import unnamed.CardItem
import unnamed.CardViewHolder
import unnamed.DiscoverFetchCoroutine
import unnamed.HomeCard
import unnamed.HomeItem
import unnamed.ImageLoaders
import unnamed.ImageRequestBuilder
import unnamed.RequestLayoutRunnable
import unnamed.SectionHeaderItem
import unnamed.contextOf
import unnamed.hide
import unnamed.show

/**
 * Renders the home action cards from [AppConfig.getHomeActionItems].
 *
 * Cards are laid out in rows of up to two columns. Section headers start a new row.
 * Discover items, read from the cached discover response or fetched in the
 * background, are appended after the configured items.
 */
class HomeActionCardsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * A single inflater is created from the view's context and reused for every header and card in
     * renderItems.
     */
    private val inflater = LayoutInflater.from(context)
    private val cardsGap: Int
    private val horizontalPadding: Int
    private val verticalPadding: Int
    private val tenDpPx: Int
    /**
     * Set on the first attach so the config render and discover load are not repeated on later
     * attaches.
     */
    private var initialized = false
    /**
     * The running or last discover fetch; null when the cached response was used or before the
     * first attach.
     */
    private var discoverFetch: Job? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        cardsGap = resources.getDimensionPixelSize(R.dimen.home_cards_gap)
        horizontalPadding = resources.getDimensionPixelSize(R.dimen.home_cards_container_padding_horizontal)
        verticalPadding = resources.getDimensionPixelSize(R.dimen.home_cards_container_padding_vertical)
        tenDpPx = (10 * resources.displayMetrics.density).toInt()
        // The bottom padding is half the vertical padding; for example, a vertical padding of 32px
        // gives 32px on top and 16px at the bottom.
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding / 2)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // onAttachedToWindow runs on every attach. The config render and the discover load happen
        // only on the first one, so reattaching does not rebuild the cards or start another fetch,
        // unless the fetch was cancelled at detach.
        if (!initialized) {
            initialized = true
            try {
                val config = AppConfig.getHomeActionItems(context)
                // homeItems is stored before rendering so that a later discover render can put
                // these items first. If the config call throws, homeItems stays empty and a
                // discover render shows only discover items.
                homeItems = config
                renderItems(config)
            } catch (e: Exception) {
                // Silently ignore config errors
            }

            // Use the cached discover response, or fetch it in the background.
            val cachedResponse = NetworkConfig.getCachedDiscoverResponse()
            if (cachedResponse != null) {
                // Parsed synchronously during attach, so the discover section appears in the same
                // pass as the config cards.
                parseDiscoverResponse(cachedResponse)
            } else {
                discoverFetch = CoroutineScope(Dispatchers.IO).launch(
                    block = DiscoverFetchCoroutine(this)
                )
            }
        } else if (discoverFetch?.isCancelled == true) {
            // A fetch cancelled at the last detach starts again.
            discoverFetch = CoroutineScope(Dispatchers.IO).launch(
                block = DiscoverFetchCoroutine(this)
            )
        }

        // Posts RequestLayoutRunnable for this view to the message queue, so it runs after the
        // attach pass completes, on every attach.
        post(RequestLayoutRunnable(this))
    }

    override fun onDetachedFromWindow() {
        // Cancels a discover fetch that is still running, so its result is not rendered into this
        // view. The next attach starts it again.
        discoverFetch?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Parses the discover response and re-renders with the discover items appended
     * when any exist.
     */
    internal fun parseDiscoverResponse(responseBody: String) {
        try {
            // Any exception thrown from here on is caught below and drops the whole response
            // without rendering. This includes invalid JSON, an element that is not an object, or
            // a "text" value that is not an object.
            val responseRoot = Gson().fromJson(responseBody, JsonObject::class.java)
            // A response with no "items" array, or one whose "items" is not an array, leaves the
            // current cards unchanged.
            val entries = responseRoot.get("items") as? JsonArray ?: return
            val items = mutableListOf<HomeItem>()

            // The header always goes in first, so the list holds at least one item even when every
            // entry is skipped.
            items.add(SectionHeaderItem(context.getString(R.string.home_section_discover)))

            val pkgName = context.packageName
            // The two-letter language code, such as "de", selects the localized text block. A
            // missing block falls back to "en".
            val lang = Locale.getDefault().language

            for (el in entries) {
                val obj = el.asJsonObject
                // Entries without a "link" are skipped entirely.
                val link = obj.get("link")?.asString ?: continue
                // Skip entries that point to this app
                if (link.contains(pkgName)) continue
                // "image_wide" is preferred over "image". An entry with neither is skipped.
                val imageUrl = obj.get("image_wide")?.asString ?: obj.get("image")?.asString ?: continue
                val textObj = obj["text"] as JsonObject?
                val langObj = textObj?.get(lang) as JsonObject?
                    ?: textObj?.get("en") as JsonObject?
                // Translated title, shown as the caption under the card
                val title = langObj?.get("title")?.asString

                // Each discover card spans two columns and so fills its own row. It has an empty
                // title, and the translated title is shown as the badge text below the card; a
                // null title leaves out the badge.
                items.add(CardItem(HomeCard(
                    title = "",
                    columns = 2,
                    imageUrl = imageUrl,
                    link = link,
                    isHighlighted = true,
                    badge = title
                )))
            }

            // A size above 1 means at least one card survived the filters after the header. With
            // only the header, the previous render is kept.
            if (items.size > 1) {
                discoverItems = items
                renderItems(homeItems + discoverItems)
            }
        } catch (_: Exception) {
            // Non-fatal
        }
    }

    /**
     * Rebuilds all children from scratch on each call, so callers pass the complete list every
     * time.
     */
    fun renderItems(items: List<HomeItem>) {
        removeAllViews()

        val screenWidth = resources.displayMetrics.widthPixels
        val availableWidth = screenWidth - horizontalPadding * 2
        // Card height is half the content width minus one gap. For example, a 1080px screen with
        // 32px horizontal padding and a 24px gap gives (1080 - 64 - 24) / 2 = 496px.
        val defaultCardSize = (availableWidth - cardsGap) / 2

        var currentRow: LinearLayout? = null
        var itemsInRow = 0

        for (item in items) {
            when (item) {
                is SectionHeaderItem -> {
                    // A blank header is skipped entirely and does not break the current row.
                    if (item.title.isNotBlank()) {
                        // Resetting the row makes the next card start a fresh row below the
                        // header.
                        currentRow = null
                        itemsInRow = 0

                        // The layout and the title id are looked up by name in the app's own
                        // package.
                        val headerView = inflater.inflate(
                            resources.getIdentifier("item_home_section_header", "layout", context.packageName),
                            this, false
                        )
                        headerView.findViewById<TextView>(
                            resources.getIdentifier("section_title", "id", context.packageName)
                        ).text = item.title

                        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        // No top margin for the first child, so the first item sits directly under
                        // the top padding.
                        if (childCount > 0) lp.topMargin = cardsGap
                        headerView.layoutParams = lp
                        addView(headerView)
                    }
                }

                is CardItem -> {
                    val card = item.card
                    val columns = card.columns

                    // Start a new row if the current one is full (or none exists yet)
                    if (currentRow == null || (itemsInRow + columns) > 2) {
                        val row = LinearLayout(context).apply {
                            orientation = HORIZONTAL
                            gravity = Gravity.CENTER
                            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                            // Qualified with the outer class, because inside apply the bare
                            // childCount would be the new row's own count, which is always 0.
                            if (this@HomeActionCardsView.childCount > 0) lp.topMargin = cardsGap
                            layoutParams = lp
                        }
                        addView(row)
                        currentRow = row
                        itemsInRow = 0
                    }

                    // ── Inflate the card ──────────────────────────────────────
                    val cardView = inflater.inflate(
                        R.layout.item_home_action_card, currentRow, false
                    )

                    // All bindings below go through the holder's accessors, each guarded with ?.
                    // so a missing view is skipped.
                    val holder = CardViewHolder(cardView)

                    // ── Bind values ───────────────────────────────────────────
                    // Link indicator only for linked cards, fallback view otherwise.
                    val hasLink = !card.link.isNullOrEmpty()
                    if (hasLink) {
                        holder.linkIndicator.value?.let { show(it, animate = false) }
                        holder.fallbackView.value?.let { hide(it) }
                    } else {
                        holder.linkIndicator.value?.let { hide(it) }
                        holder.fallbackView.value?.let { show(it, animate = false) }
                    }
                    // Apply per-card image scale
                    when (card.scaleType) {
                        "fitCenter" -> holder.imageView()?.scaleType = ImageView.ScaleType.FIT_CENTER
                        "center"    -> holder.imageView()?.scaleType = ImageView.ScaleType.CENTER
                        else        -> holder.imageView()?.scaleType = ImageView.ScaleType.CENTER_CROP
                    }

                    val hasImage = !card.imageUrl.isNullOrEmpty()
                    // The request targets the card's image view with card.imageUrl as its data,
                    // and it is handed to the context's loader.
                    if (hasImage) {
                        holder.imageView()?.let { show(it, animate = false) }
                        holder.imageView()?.let { iv ->

                            with(iv) {
                                val loader = ImageLoaders.forContext(context)
                                val ib = ImageRequestBuilder(context)
                                with(ib) {
                                    data = card.imageUrl
                                    into(iv)
                                    prepare()
                                }
                                loader.load(ib.build())
                            }
                        }
                    } else {
                        holder.imageView()?.let { hide(it) }
                    }
                    // Overlay shown whenever there is an image
                    if (hasImage) {
                        holder.imageOverlay.value?.let { show(it, animate = false) }
                    } else {
                        holder.imageOverlay.value?.let { hide(it) }
                    }
                    // A label takes precedence over an icon, so a card with both shows only the
                    // label.
                    if (!card.label.isNullOrEmpty()) {
                        holder.labelView()?.let { show(it, animate = false) }
                        holder.labelView()?.text = card.label
                        holder.labelView()?.let { it.setTextSize(card.labelSize.toFloat()) }
                        // A labelColor of 0 keeps the color from the layout. Any other value is
                        // resolved as a color resource.
                        if (card.labelColor != 0) {
                            holder.labelView()?.setTextColor(contextOf(holder).getColor(card.labelColor))
                        }
                        holder.iconView()?.let { hide(it) }
                    } else if (card.iconRes != 0) {
                        holder.iconView()?.let { show(it, animate = false) }
                        holder.iconView()?.setImageResource(card.iconRes)
                        holder.iconView()?.clearColorFilter()
                        holder.labelView()?.let { hide(it) }
                    } else {
                        holder.iconView()?.let { hide(it) }
                        holder.labelView()?.let { hide(it) }
                    }
                    // Title text and size
                    holder.titleView.value?.text = card.title
                    // setTextSize with a float uses sp units, so titleSize is in sp.
                    holder.titleView.value?.setTextSize(card.titleSize.toFloat())

                    if (!card.subtitle.isNullOrEmpty()) {
                        holder.subtitleContainer.value?.let { show(it, animate = false) }
                        holder.subtitleView.value?.text = card.subtitle
                    } else {
                        holder.subtitleContainer.value?.let { hide(it) }
                    }

                    if (card.isHighlighted) {
                        holder.highlightBadge.value?.let { show(it, animate = false) }
                    } else {
                        holder.highlightBadge.value?.let { hide(it) }
                    }

                    // Only make the card interactive when it has a link
                    if (hasLink) {
                        holder.cardView()?.isClickable = true
                        holder.cardView()?.isFocusable = true
                        holder.cardView()?.setOnClickListener(CardClickListener(card, holder))
                    } else {
                        // Cleared first: setOnClickListener makes the view clickable again.
                        holder.cardView()?.setOnClickListener(null)
                        holder.cardView()?.isClickable = false
                        holder.cardView()?.isFocusable = false
                        holder.cardView()?.foreground = null  // no press ripple
                    }

                    // ── Wrap card + optional badge ─────────────────────────────
                    val slot = LinearLayout(context).apply {
                        orientation = VERTICAL
                    }

                    // Card, half the available width tall
                    val cardLp = LayoutParams(LayoutParams.MATCH_PARENT, defaultCardSize)
                    // The inflated params are replaced, making every card the same height whatever
                    // its column count.
                    cardView.layoutParams = cardLp
                    slot.addView(cardView)

                    // Optional badge below the card
                    if (!card.badge.isNullOrEmpty()) {
                        // The badge is drawn at 60% opacity, 11sp, with a 4dp top gap converted to
                        // pixels.
                        val badgeView = FrameLayout(context).apply {
                            alpha = 0.6f
                        }

                        val badgeText = TextView(context).apply {
                            text = card.badge
                            setTextSize(11f)
                            setTextColor(context.getColor(R.color.body_text_color))
                            gravity = Gravity.CENTER
                            setPadding(0, (4 * resources.displayMetrics.density).toInt(), 0, 0)
                        }

                        badgeView.addView(badgeText)
                        slot.addView(badgeView)
                    }

                    // Layout params for slot in the row
                    val slotLp: LinearLayout.LayoutParams = when (columns) {
                        // Zero width with weight 1 lets two one-column slots share a row equally.
                        1 -> LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f) // half row
                        2 -> LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
                        ) // full row
                        else -> LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    }
                    // Only the second slot in a row gets the start gap, which matches the single
                    // gap subtracted in defaultCardSize.
                    if (itemsInRow > 0) {
                        slotLp.marginStart = cardsGap
                    }
                    slot.layoutParams = slotLp

                    currentRow?.addView(slot)
                    // Adds the card's column count, which the next card's fit check in the row
                    // test above reads.
                    itemsInRow += columns
                }
            }
        }
    }

    // ── Items state ───────────────────────────────────────────────────────────

    private var homeItems: List<HomeItem> = emptyList()
    /**
     * Holds the last parsed discover list, header included, which is appended after homeItems when
     * rendering.
     */
    private var discoverItems: List<HomeItem> = emptyList()
}
