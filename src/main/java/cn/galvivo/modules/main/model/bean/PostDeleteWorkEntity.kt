/*
 * Carries a mutable list of strings, empty by default, as a BaseBean.
 */
package cn.galvivo.modules.main.model.bean

import cn.galvivo.bean.BaseBean
import java.util.ArrayList

data class PostDeleteWorkEntity(
    var work_list: ArrayList<String> = arrayListOf()
) : BaseBean
