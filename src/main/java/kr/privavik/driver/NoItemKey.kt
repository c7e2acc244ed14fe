/*
 * A function object that maps every item, null included, to a null key.
 */
package kr.privavik.driver

internal object NoItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
