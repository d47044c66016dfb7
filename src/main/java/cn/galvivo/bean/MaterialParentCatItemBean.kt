/*
 * Holds the id, name and logo_url of one parent category.
 */
package cn.galvivo.bean

class MaterialParentCatItemBean : BaseBean {
    lateinit var id: String
    lateinit var name: String
    lateinit var logo_url: String
}
