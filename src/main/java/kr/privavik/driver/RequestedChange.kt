/*
 * Records a requested change at one site from the before value to the after value.
 */
package kr.privavik.driver

data class RequestedChange(val site: Int, val name: String, val before: Int, val after: Int)
