/*
 * Keeps a product id order for each owner and group in SharedPreferences, and reapplies it to a
 * product list; save writes every group in one batched edit, and an empty id list deletes that
 * group's entry.
 */
package kr.privavik.driver

import android.content.Context
import android.content.SharedPreferences

/**
 * 소유자·그룹별 제품 표시 순서를 로컬에 저장하고, 받은 목록 위에 그 순서를 얹는다.
 * 저장된 순서에 없는 제품은 원래 순서대로 뒤에 붙는다.
 */
class ProductOrder(context: Context, private val owner: String) {
    private val prefs = context.getSharedPreferences("product_order", Context.MODE_PRIVATE)
    private fun key(group: String) = "$owner|$group"

    fun load(group: String, products: List<Product>): List<Product> {
        val saved = prefs.getString(key(group), null) ?: return products
        val order = saved.split(',')
        val byId = products.associateBy { it.id }.toMutableMap()
        // Each id is matched at most once and unknown ids are skipped, so saved "b,x,a" over
        // [a,b,c] yields [b,a] plus the leftover [c].
        val sorted = order.mapNotNull { byId.remove(it) }
        return sorted + byId.values
    }

    fun save(changes: Map<String, List<String>>) {
        val editor = prefs.edit()
        changes.forEach { (group, ids) ->
            if (ids.isEmpty()) editor.remove(key(group)) else editor.putString(key(group), ids.joinToString(","))
        }
        editor.apply()
    }
}
