/*
 * Holds two lists, cat_list and more_cat_list, of nested Item entries that each carry an id and a
 * name.
 */
package cn.galvivo.bean

class MaterialSubCatBean : BaseBean {
    lateinit var cat_list: List<Item>
    lateinit var more_cat_list: List<Item>

    class Item : BaseBean {
        lateinit var id: String
        lateinit var name: String
    }
}
