/*
 * Wraps an iterable of strings as a Grouping in which each string is its own key, so eachCount()
 * counts each distinct string.
 */
package kr.privavik.driver

import kotlin.collections.Grouping

class DriverHistoryGroupingBy(private val groupingBy: Iterable<String>) : Grouping<String, String> {
  override fun sourceIterator(): Iterator<String> = groupingBy.iterator()
  override fun keyOf(element: String) = element
}
