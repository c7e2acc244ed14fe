/*
 * Holds a product's id and display name; equality compares both.
 */
package kr.privavik.driver

data class Product(val id: String, val name: String)
