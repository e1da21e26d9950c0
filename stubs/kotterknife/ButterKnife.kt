// Small replacement for kotterknife (view binding by id for Kotlin), which is not served: the one
// delegate that the code calls, looking the view up in the fragment's view on each read.
package kotterknife

import android.view.View
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> = object : ReadOnlyProperty<Fragment, V> {
    // Unlike kotterknife, which keeps the first view found, this looks it up on every read.
    override fun getValue(thisRef: Fragment, property: KProperty<*>): V =
            thisRef.view?.findViewById(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}
