/*
 * Lets a grid look up an item key by index.
 */
package kr.privavik.driver

/** 인덱스의 아이템에 key 함수를 적용한다. */
class LazyGridItemKey(
  private val key: (Any) -> Any,
  private val items: List<Any>
) : (Int) -> Any {

  /**
   * An index outside items throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
