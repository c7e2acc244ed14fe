/*
 * Enum with four notice values, carrying no data and no behavior.
 */
package kr.privavik.driver

enum class DeliveryNotice { WAITING, RECONNECT, REJECTED, STORAGE }
