package unnamed

/** One entry of the home screen: a section header or a card. */
sealed class HomeItem

data class SectionHeaderItem(val title: String) : HomeItem()

data class CardItem(val card: HomeCard) : HomeItem()

/**
 * A home action card. Every property has a default, so a card sets only what it needs.
 * [labelColor] is a colour resource id and [iconRes] a drawable id, 0 for none.
 */
data class HomeCard(
    val title: String = "",
    val subtitle: String? = null,
    val columns: Int = 1,
    val imageUrl: String? = null,
    val scaleType: String? = null,
    val label: String? = null,
    val labelSize: Int = 24,
    val labelColor: Int = 0,
    val iconRes: Int = 0,
    val titleSize: Int = 16,
    val link: String? = null,
    val isHighlighted: Boolean = false,
    val badge: String? = null
)
