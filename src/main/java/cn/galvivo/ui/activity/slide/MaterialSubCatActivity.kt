/*
 * Shows a material category's sub-categories as a four-column grid above a MaterialFragment that
 * lists the materials of the selected sub-category. The launch helper puts the id and name into
 * the Intent. onCreate reads them and builds the views, then a network call fills dataList from
 * catBean and loads materials for position 0. Tapping an entry moves selectedPosition and reloads
 * the fragment's materials. The entry named "更多" moves more_cat_list in and out of dataList. The
 * inner adapter reads and changes the activity's dataList, catBean, expanded and selectedPosition
 * directly, so every change is followed by a full notifyDataSetChanged.
 */
package cn.galvivo.ui.activity.slide

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.galvivo.R
import cn.galvivo.application.BaseActivity
import cn.galvivo.bean.BaseResponse
import cn.galvivo.bean.MaterialBeanResponse
import cn.galvivo.bean.MaterialSubCatBean
import cn.galvivo.net.retrofit.RetrofitManager
import cn.galvivo.util.ToastUtil
import com.galmelix.zhang.gles20.utils.CollectionUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 二级分类页面
 */
class MaterialSubCatActivity : BaseActivity() {
    /**
     * Entries shown in the grid, in display order; the adapter indexes straight into this list.
     */
    private val dataList = ArrayList<MaterialSubCatBean.Item>()
    /**
     * Index into dataList of the highlighted entry, starting at the first one.
     */
    private var selectedPosition: Int = 0
    /**
     * True while more_cat_list entries are present in dataList.
     */
    private var expanded = false
    private var adapter: SubCatAdapter? = null
    private var catBean: MaterialSubCatBean? = null
    private var fragment: MaterialFragment? = null
    private var hasMore = false
    /**
     * Read from the Intent that `launch` fills, so an activity restored after its process was
     * killed still has them.
     */
    private lateinit var catId: String
    private lateinit var catName: String

    /**
     * Expects both extras that launch sets; if one is absent its lateinit field stays unset, and
     * the first read of catName in initViews throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("catId")?.let { catId = it }
        intent.getStringExtra("catName")?.let { catName = it }
        setContentView(R.layout.activity_material_sub_cat)
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.title_text).text = catName
        findViewById<TextView>(R.id.title_text).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        // The fragment is added before loadSubCats runs, so loadMaterials and the scroll listener
        // can dereference it with !!.
        fragment = MaterialFragment.newInstance(true)
        supportFragmentManager.beginTransaction().add(R.id.frame_view, fragment!!).commit()
        fragment?.userVisibleHint = true
        findViewById<ImageView>(R.id.img_back).setOnClickListener { finish() }
        adapter = SubCatAdapter()
        findViewById<RecyclerView>(R.id.sub_cat_list).layoutManager = GridLayoutManager(this, 4)
        findViewById<RecyclerView>(R.id.sub_cat_list).adapter = adapter
        loadSubCats()
        // Reaching the bottom of the scroll view lets the fragment load the next page
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener { v: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight) {
                // Fires only when scrollY exactly equals content height minus viewport height,
                // e.g. 3000 − 1000 = 2000.
                fragment!!.loadMore(false)
            }
        }
    }

    private fun loadSubCats() {
        RetrofitManager.getInstance().api.getMaterialSubCats(catId).enqueue(object : Callback<BaseResponse<MaterialSubCatBean>> {
            override fun onFailure(call: Call<BaseResponse<MaterialSubCatBean>>, t: Throwable) {
                ToastUtil.showToast(this@MaterialSubCatActivity, "获取数据失败，请检查网络")
            }

            override fun onResponse(call: Call<BaseResponse<MaterialSubCatBean>>, response: Response<BaseResponse<MaterialSubCatBean>>) {
                // A missing body or data ends the callback silently, leaving dataList empty and no
                // materials loaded.
                catBean = response.body()?.data ?: return
                hasMore = CollectionUtil.isNotEmpty(catBean!!.more_cat_list)
                // Both lists are appended, so the extra categories start out visible; expanded is
                // set to match below.
                dataList.addAll(catBean!!.cat_list)
                dataList.addAll(catBean!!.more_cat_list)
                expanded = hasMore
                adapter?.notifyDataSetChanged()
                // Loads the first entry to match the initial selectedPosition of 0.
                loadItemAt(0)
            }
        })
    }

    /**
     * Rebinds every item so the old highlight clears and the new one shows, then fetches materials
     * for that entry.
     */
    private fun updateSelection(position: Int) {
        selectedPosition = position
        adapter?.notifyDataSetChanged()
        loadItemAt(position)
    }

    private fun loadItemAt(position: Int) {
        // Guards against a call before data arrives or an index past the current list, which
        // shrinks when the extras are collapsed.
        if (catBean == null || position >= dataList.size) return
        val item = dataList[position]
        loadMaterials(item.id)
    }

    private fun loadMaterials(id: String?) {
        // The fragment gets the sub-category id before the first page is requested.
        fragment!!.setCatId(id)
        // Asks for this sub-category's list with the fixed arguments 0 and 20. A failure only
        // shows a toast, and a null material_list is ignored, so the fragment keeps its previous
        // content.
        RetrofitManager.getInstance().api.getMaterialSubCatList(id, 0, 20).enqueue(object : Callback<MaterialBeanResponse> {
            override fun onFailure(call: Call<MaterialBeanResponse>, t: Throwable) {
                ToastUtil.showToast(this@MaterialSubCatActivity, "获取数据失败，请检查网络")
            }

            override fun onResponse(call: Call<MaterialBeanResponse>, response: Response<MaterialBeanResponse>) {
                val materialList = response.body()?.material_list
                if (materialList != null) {
                    fragment?.setMaterials(materialList)
                }
            }
        })
    }

    private inner class SubCatAdapter : RecyclerView.Adapter<SubCatViewHolder>() {
        private val itemViewType: Int = 1
        private var moreViewType: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubCatViewHolder {
            return createItemHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: SubCatViewHolder, position: Int) {
            bindItem(holder, position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Type 0 marks the entry whose name is exactly "更多"; every other entry is type 1. Both
         * inflate the same layout and differ only in bindItem.
         */
        override fun getItemViewType(position: Int): Int {
            if ("更多" == dataList[position].name) return moreViewType
            return itemViewType
        }

        fun createItemHolder(group: ViewGroup, i: Int): SubCatViewHolder {
            val inflater = LayoutInflater.from(group.context)
            val view = inflater.inflate(R.layout.item_material_sub_cat, group, false)
            return SubCatViewHolder(view)
        }

        /**
         * Recycled holders keep old state, so every branch resets the text colour, background,
         * icon visibility and click listener.
         */
        fun bindItem(holder: SubCatViewHolder, i: Int) {
            val item = dataList[i]
            holder.textView.text = item.name
            if (getItemViewType(i) == moreViewType) {
                // The "more" item toggles the extra categories in and out of the list
                holder.contentView.setOnClickListener {
                    if (this@MaterialSubCatActivity.expanded) {
                        dataList.removeAll(catBean!!.more_cat_list)
                        holder.moreIcon.setImageResource(R.drawable.material_recommend_label_drop)
                    } else {
                        // Expanding inserts the extras before the last entry. For example, with A,
                        // B, 更多 and two extras X and Y, the list becomes A, B, X, Y, 更多.
                        val index = itemCount - 1
                        dataList.addAll(index, catBean!!.more_cat_list)
                        holder.moreIcon.setImageResource(R.drawable.material_recommend_label_expand)
                    }
                    expanded = !expanded
                    notifyDataSetChanged()
                }
                holder.textView.setTextColor(Color.parseColor("#FF666666"))
                holder.backgroundView.background = getDrawable(R.drawable.shape_material_sub_cat_item)
                holder.moreIcon.visibility = View.VISIBLE
            } else {
                if (selectedPosition == i) {
                    holder.textView.setTextColor(Color.parseColor("#FFF55A45"))
                    holder.backgroundView.background = getDrawable(R.drawable.shape_material_sub_cat_item_select)
                } else {
                    holder.textView.setTextColor(Color.parseColor("#FF666666"))
                    holder.backgroundView.background = getDrawable(R.drawable.shape_material_sub_cat_item)
                }
                // The listener captures the bind-time index i, which stays valid because every
                // change to dataList is followed by a full rebind.
                holder.contentView.setOnClickListener { updateSelection(i) }
                holder.moreIcon.visibility = View.GONE
            }
        }
    }

    /**
     * Looks up the four child views once per inflated item so binding reuses them.
     */
    private inner class SubCatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val contentView: View = view.findViewById<View>(R.id.content_view)
        val textView: TextView = view.findViewById<View>(R.id.text_view) as TextView
        val moreIcon: ImageView = view.findViewById<View>(R.id.iv_more) as ImageView
        val backgroundView: View = view.findViewById<View>(R.id.background_view)
    }

    companion object {
        /**
         * Use this to start the screen: it sets the catId and catName extras that onCreate reads.
         */
        fun launch(activity: Activity, id: String, name: String) {
            val intent = Intent(activity, MaterialSubCatActivity::class.java)
            intent.putExtra("catId", id)
            intent.putExtra("catName", name)
            activity.startActivity(intent)
        }
    }
}
