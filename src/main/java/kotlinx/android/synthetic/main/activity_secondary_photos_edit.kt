// Bindings of layout activity_secondary_photos_edit, written by hand in the form the Kotlin Android Extensions
// plugin generates (kotlinx.android.synthetic): one property per view id, looked up in the activity's content view.
package kotlinx.android.synthetic.main.activity_secondary_photos_edit

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import cn.galvivo.R
import cn.galvivo.ui.view.TopBar

val Activity.top_bar: TopBar
    get() = findViewById(R.id.top_bar)

val Activity.add_btn: TextView
    get() = findViewById(R.id.add_btn)

val Activity.delete_btn: TextView
    get() = findViewById(R.id.delete_btn)

val Activity.list_view: RecyclerView
    get() = findViewById(R.id.list_view)
