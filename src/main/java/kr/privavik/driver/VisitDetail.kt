/*
 * Turns a server JSON record of a stop's visit into a VisitDetail, failing with
 * IllegalArgumentException unless the record belongs to the given stop and its lines hold
 * together.
 */
package kr.privavik.driver

import org.json.JSONObject

data class VisitDetail(val stop: Stop,val lines:List<Line>,val received:Long,val revision:Int,val pending:Boolean){
 companion object{
  fun read(data:JSONObject,stop:Stop):VisitDetail{
   require(data.getLong("stop")==stop.id&&data.getLong("round")==stop.round)
   require(data.getString("day")==stop.day&&data.getInt("sites")==stop.sites)
   val values=data.getJSONArray("lines");val lines=(0 until values.length()).map{val value=values.getJSONObject(it);Line(value.getInt("site"),Product(value.getString("product"),value.getString("name")),value.getInt("qty"))}
   // For example, lines of qty 2 and 3 pass only when units is 5.
   val total=data.getInt("units");require(lines.all{it.site in 1..stop.sites&&it.qty>0}&&lines.sumOf{it.qty}==total)
   require(lines.map{it.site to it.item.id}.toSet().size==lines.size)
   // The returned stop takes its name and units from the record, not from the caller's stop.
   val saved=stop.copy(name=data.getString("name"),units=total)
   return VisitDetail(saved,lines,data.getLong("received"),data.getInt("revision"),data.getBoolean("pending"))
  }
 }
}
