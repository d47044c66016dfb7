/*
 * Holds the hot_list strings and the parent category items from one response.
 */
package cn.galvivo.bean

class MaterialParentCatBean : BaseBean {
    lateinit var hot_list: List<String>
    lateinit var cat_list: List<MaterialParentCatItemBean>
}
