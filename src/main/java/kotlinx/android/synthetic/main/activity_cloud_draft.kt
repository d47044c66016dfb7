package kotlinx.android.synthetic.main.activity_cloud_draft

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import cn.galvivo.R

// The views of layout activity_cloud_draft, as the Kotlin Android Extensions' synthetic properties give them.

val Activity.swipe_refresh: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh)
val Activity.rv_list: RecyclerView get() = findViewById(R.id.rv_list)
val Activity.topBarRightBtn: TextView get() = findViewById(R.id.topBarRightBtn)
val Activity.tv_delete: TextView get() = findViewById(R.id.tv_delete)
val Activity.cl_loading_page: ConstraintLayout get() = findViewById(R.id.cl_loading_page)
