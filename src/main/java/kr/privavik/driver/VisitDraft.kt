/*
 * Holds the unsaved entry state for one stop's visit and round-trips it through a compact JSON
 * string. decode rebuilds lines from the known product list and then checks the draft against the
 * stop, so a draft whose products or sites no longer fit fails to load.
 */
package kr.privavik.driver

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class VisitDraft(val lines:List<Line> = emptyList(),val zero:Boolean = false,val site:Int = 1,val search:String = "",val selected:Product? = null,val qty:String = "",val lastItems:Map<Int,String> = emptyMap()){
 /**
  * Falls back to the site's most recent line only when nothing is remembered; a remembered empty
  * id is returned as is.
  */
 val currentItem:String? get() = lastItems[site]?:lines.lastOrNull{it.site==site}?.item?.id
 val hasInput:Boolean get() = lines.isNotEmpty()||zero||search.isNotEmpty()||selected!=null||qty.isNotEmpty()
 fun encode():String{
  val json=JSONObject().put("site",site).put("zero",zero).put("search",search).put("product",selected?.id).put("qty",qty)
  if(lastItems.isNotEmpty())json.put("lastItems",JSONObject().also{memory->lastItems.forEach{entry->memory.put(entry.key.toString(),entry.value)}})
  return json.put("lines",JSONArray().also{values->lines.forEach{values.put(JSONArray().put(it.site).put(it.item.id).put(it.qty))}}).toString()
 }
 companion object{
  @Throws(JSONException::class)
  fun decode(raw:String,stop:Stop,products:List<Product>):VisitDraft{
   val json=JSONObject(raw);val byId=products.associateBy{it.id};val values=json.getJSONArray("lines");require(values.length()<=500)
   // An id missing from products makes getValue throw NoSuchElementException, and a bad range
   // throws IllegalArgumentException; neither is a JSONException.
   val lines=(0 until values.length()).map{val value=values.getJSONArray(it);Line(value.getInt(0),byId.getValue(value.getString(1)),value.getInt(2)).also{line->require(line.site in 1..stop.sites&&line.qty in 1..9999)}}
   require(lines.map{it.site to it.item.id}.toSet().size==lines.size)
   // A remembered item that no line of its site uses is kept as an empty id
   val product=json.isNull("product").let{if(it)null else byId.getValue(json.getString("product"))};val lastItems=json.optJSONObject("lastItems")?.let{memory->lines.groupBy{it.site}.mapNotNull{(site,siteLines)->memory.takeIf{it.has(site.toString())}?.optString(site.toString())?.let{item->site to (if(siteLines.any{it.item.id==item})item else "")}}.toMap()}.orEmpty()
   val draft=VisitDraft(lines,json.getBoolean("zero"),json.getInt("site"),json.getString("search"),product,json.getString("qty"),lastItems)
   // A zero visit must carry no lines.
   require(draft.site in 1..stop.sites&&(!draft.zero||lines.isEmpty()))
   require(draft.qty.length<=4&&draft.qty.all{it.isDigit()})
   return draft
  }
 }
}
