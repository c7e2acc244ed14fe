/*
 * Keeps one VisitDraft per stop in SharedPreferences, keyed by a versioned, scope-specific prefix
 * plus a SHA-256 of the stop's identifying fields. Changing any hashed field, such as name or
 * position, gives a new key, so the old draft is no longer read.
 */
package kr.privavik.driver

import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import java.security.MessageDigest

class VisitDrafts(private val prefs:SharedPreferences,scope:String){
 private val prefix="draft-v1|$scope|"
 fun key(stop:Stop):String{
  val raw=JSONArray().put(stop.round).put(stop.id).put(stop.day).put(stop.name).put(stop.position).put(stop.sites).put(stop.hold).toString()
  return prefix+Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()),Base64.NO_WRAP)
 }
 fun exists(stop:Stop)=prefs.contains(key(stop))
 @Throws(JSONException::class)
 fun read(stop:Stop,products:List<Product>):VisitDraft?{
  // Stops with a receipt never yield a draft, even when one is stored.
  if(stop.receipt.isNotEmpty())return null
  return prefs.getString(key(stop),null)?.let{VisitDraft.decode(it,stop,products)}
 }
 fun save(stop:Stop,value:VisitDraft){if(value.hasInput)prefs.edit().putString(key(stop),value.encode()).apply() else remove(stop)}
 fun remove(stop:Stop)=prefs.edit().remove(key(stop)).apply()
 /**
  * Keys outside this instance's prefix are ignored.
  */
 fun removeQueued(identity:String){if(identity.startsWith(prefix))prefs.edit().remove(identity).apply()}
 fun removeCompleted(board:Board){val completed=board.stops.filter{it.receipt.isNotEmpty()&&exists(it)};if(completed.isNotEmpty())prefs.edit().apply{completed.forEach{remove(key(it))}}.apply()}
}
