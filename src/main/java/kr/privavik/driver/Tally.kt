/*
 * Holds a named count of units keyed by a string id.
 */
package kr.privavik.driver

data class Tally(val id: String, val name: String, val units: Int)
