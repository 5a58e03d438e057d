package unnamed

import android.content.Intent
import android.net.Uri
import android.view.View
import com.app.dashboard.glassify.shared.HomeActionCardsView
import com.codecx.sharedmode.NetworkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * The block launched on the first attach, and again on an attach after it was cancelled:
 * fetches the discover feed, then hands the body to [view] on the main thread.
 */
class DiscoverFetchCoroutine(private val view: HomeActionCardsView) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no server the configured cards stay as they are.
        val body = try {
            NetworkConfig.fetchDiscoverResponse()
        } catch (e: Exception) {
            return
        }
        // Cancelled at detach: the body stays cached, but this view gets nothing.
        if (!scope.isActive) return
        view.post { view.parseDiscoverResponse(body) }
    }
}

/** Opens the card's link. */
class CardClickListener(private val card: HomeCard, private val holder: CardViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        contextOf(holder).startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(card.link)))
    }
}

/** Posted on every attach: lays the view out again. */
class RequestLayoutRunnable(private val view: View) : Runnable {
    override fun run() {
        view.requestLayout()
    }
}
