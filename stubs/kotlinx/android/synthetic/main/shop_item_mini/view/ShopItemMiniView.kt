// Stand-in for the view accessors that the Kotlin Android Extensions plugin (kotlin-android-extensions,
// removed from Kotlin) generated for layout shop_item_mini; used by ShopItemViewAdapter.
package kotlinx.android.synthetic.main.shop_item_mini.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renratia.lifeshop.R
import com.renratia.lifeshop.shop.views.InfoLabelView

val View.shop_item_image: ImageView get() = findViewById(R.id.shop_item_image)
val View.shop_item_icon: ImageView get() = findViewById(R.id.shop_item_icon)
val View.store_item_label: TextView get() = findViewById(R.id.store_item_label)
val View.store_item_infolabels: InfoLabelView get() = findViewById(R.id.store_item_infolabels)
val View.store_item_pricetag: TextView get() = findViewById(R.id.store_item_pricetag)
