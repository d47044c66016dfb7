/*
 * Shows a two-column grid of material categories and a wrapping row of hot keyword tags, both
 * filled by one network request started when the view is created. The response's data is stored in
 * catBean, which CatAdapter reads on every count and bind, so notifying the adapter after
 * assignment redraws the grid from the new data. Tapping the search box, a tag or a category opens
 * a search or sub-category screen.
 */
package cn.galvivo.ui.activity.slide

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import cn.galvivo.R
import cn.galvivo.bean.BaseResponse
import cn.galvivo.bean.MaterialParentCatBean
import cn.galvivo.modules.main.ui.fragment.BaseFragment
import cn.galvivo.net.retrofit.RetrofitManager
import cn.galvivo.ui.view.AutoLinefeedLayout
import cn.galvivo.util.EmptyCheckUtil
import com.bumptech.glide.Glide
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MaterialRecommendFragment : BaseFragment(), View.OnClickListener {
    /**
     * Stays null until a response with data arrives; while null the grid reports zero items and no
     * tags are added.
     */
    private var catBean: MaterialParentCatBean? = null
    private var catAdapter: CatAdapter? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            // Clicks from any other view id are ignored.
            R.id.search_box -> MaterialSearchActivity.start(context, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_material_recommend, container, false)
        view?.findViewById<LinearLayout>(R.id.search_box)?.setOnClickListener(this)
        // The cast throws if the inflated layout has no cat_list view.
        val catList = view?.findViewById<RecyclerView>(R.id.cat_list) as RecyclerView
        val manager = GridLayoutManager(activity, 2)
        catList.layoutManager = manager
        catAdapter = CatAdapter()
        catList.adapter = catAdapter
        // Called after the adapter is attached, so the callback's notifyDataSetChanged reaches it.
        loadCatList()
        return view
    }

    private fun addHotTags() {
        // Returns early when there is no data, the hot list is empty, or the fragment has no
        // context.
        val data = catBean?.hot_list ?: return
        if (!EmptyCheckUtil.hasCollectionItems(data)) {
            return
        }
        context ?: return
        (0 until data.size).forEach {
            val textView = TextView(context)
            textView.setTextColor(Color.parseColor("#FF666666"))
            textView.textSize = 15f
            textView.setBackgroundResource(R.drawable.music_recommend_text_bg)
            val text = data[it]
            textView.text = text
            // Each listener captures its own tag text, so tapping a tag searches that keyword.
            textView.setOnClickListener {
                MaterialSearchActivity.startWithKeyword(context, false, text)
            }
            view?.findViewById<AutoLinefeedLayout>(R.id.hot_list)?.addView(textView)
        }
    }

    private fun loadCatList() {
        RetrofitManager.getInstance().api.getMaterialRecommend().enqueue(object : Callback<BaseResponse<MaterialParentCatBean>> {
            override fun onResponse(call: Call<BaseResponse<MaterialParentCatBean>>, response: Response<BaseResponse<MaterialParentCatBean>>?) {
                // Only a body with non-null data updates state; onFailure does nothing, so a
                // failed request leaves the grid and tags empty.
                if (response?.body()?.data != null) {
                    catBean = response.body()!!.data
                    catAdapter?.notifyDataSetChanged()
                    addHotTags()
                }
            }

            override fun onFailure(call: Call<BaseResponse<MaterialParentCatBean>>, t: Throwable) {
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    private class CatViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imageView: ImageView = view.findViewById<View>(R.id.image_view) as ImageView
        val titleText: TextView = view.findViewById<View>(com.moxin.caipai.R.id.title_text) as TextView
        /**
         * Nullable, so items whose layout lacks content_view get no click handler.
         */
        val contentView: RelativeLayout? = view.findViewById(R.id.content_view)

    }

    private inner class CatAdapter : RecyclerView.Adapter<CatViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatViewHolder {
            val convertView = LayoutInflater.from(parent.context).inflate(R.layout.item_material_recommend_cat_list, parent, false)
            return CatViewHolder(convertView)
        }

        /**
         * Position indexes cat_list directly, which matches getItemCount returning cat_list's
         * size.
         */
        override fun onBindViewHolder(holder: CatViewHolder, position: Int) {
            if (catBean == null) {
                return
            }
            Glide.with(activity)
                    .load(catBean!!.cat_list[position].logo_url).into(holder?.imageView)
            holder?.titleText?.text = catBean!!.cat_list[position].name
            holder?.titleText?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            holder?.contentView?.setOnClickListener {
                // catBean is read when tapped, not when bound; activity!! throws if the fragment
                // is no longer attached.
                MaterialSubCatActivity.launch(this@MaterialRecommendFragment.activity!!, catBean!!.cat_list[position].id, catBean!!.cat_list[position].name)
            }
        }

        override fun getItemCount(): Int {
            return if (catBean == null) 0 else catBean!!.cat_list.size
        }

    }


}
