/*
 * Wraps a mutable list of Work items, empty by default, as a BaseBean.
 */
package cn.galvivo.modules.main.model.bean

import cn.galvivo.bean.BaseBean
import java.util.ArrayList

data class CloudDiskEntity(
    var work_list: ArrayList<Work> = arrayListOf()
) : BaseBean
