/*
 * Sorts category names so that "전체" comes first, the primary name second and all other names
 * after.
 */
package kr.privavik.driver

class PrimaryFirstComparator<T>(private val primary: String) :
    Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val ra = if (a == "전체") {
      0
    } else if (a == primary) {
      1
    } else {
      2
    }
    val rb = if (b == "전체") {
      0
    } else if (b == primary) {
      1
    } else {
      2
    }
    // Two other names compare equal, so a stable sort keeps their input order.
    return compareValues(ra, rb)
  }
}
