/*
 * Finds the child views of one inflated card layout by id, each lookup giving null where the
 * layout lacks that id, and adds small helpers to read the context and to show or hide a view.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dev.jahir.frames.R

/** The views of one inflated item_home_action_card. */
class CardViewHolder(val view: View) {
    /**
     * Each field is a Lazy, so callers read .value. The first read runs findViewById once and
     * caches the result, a null result included.
     */
    val linkIndicator = lazy<View?> { view.findViewById(R.id.link_indicator) }
    val fallbackView = lazy<View?> { view.findViewById(R.id.fallback_view) }
    val imageOverlay = lazy<View?> { view.findViewById(R.id.image_overlay) }
    val titleView = lazy<TextView?> { view.findViewById(R.id.card_title) }
    val subtitleContainer = lazy<View?> { view.findViewById(R.id.subtitle_container) }
    val subtitleView = lazy<TextView?> { view.findViewById(R.id.card_subtitle) }
    val highlightBadge = lazy<View?> { view.findViewById(R.id.highlight_badge) }

    /**
     * Unlike the fields above, these search the view tree again on every call.
     */
    fun imageView(): ImageView? = view.findViewById(R.id.card_image)
    fun labelView(): TextView? = view.findViewById(R.id.card_label)
    fun iconView(): ImageView? = view.findViewById(R.id.card_icon)
    fun cardView(): View? = view.findViewById(R.id.card_root)
}

fun contextOf(holder: CardViewHolder): Context = holder.view.context

fun show(view: View, animate: Boolean) {
    view.visibility = View.VISIBLE
}

/**
 * GONE rather than INVISIBLE, so the hidden view takes no space in the layout.
 */
fun hide(view: View) {
    view.visibility = View.GONE
}
