/*
 * Lets a grid look up an item's content type by index.
 */
package kr.privavik.driver

/** 인덱스의 아이템에 contentType 함수를 적용한다. 결과는 null 일 수 있다. */
class LazyGridContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>
) : (Int) -> Any? {

  override fun invoke(index: Int): Any? = contentType(items[index])
}
