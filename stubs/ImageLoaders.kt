// Stand-in for the Android image-loading library the app uses, which is published only as AARs
// that this Maven build can't take: it reads the bytes at the request's URL off the main thread,
// decodes them with BitmapFactory and sets the bitmap on the target on the main thread.
package unnamed

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import kotlin.concurrent.thread

class ImageRequest(val data: Any?, val target: ImageView?)

class ImageRequestBuilder(context: Context) {
    var data: Any? = null
    private var target: ImageView? = null

    fun into(imageView: ImageView) {
        target = imageView
    }

    /** Clears the target's previous image. */
    fun prepare() {
        target?.setImageDrawable(null)
    }

    fun build() = ImageRequest(data, target)
}

class ImageLoader {
    /** A load that fails leaves the view as it was. */
    fun load(request: ImageRequest) {
        val target = request.target ?: return
        val url = request.data?.toString() ?: return
        thread {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            if (bitmap != null) target.post { target.setImageBitmap(bitmap) }
        }
    }
}

object ImageLoaders {
    fun forContext(context: Context) = ImageLoader()
}
