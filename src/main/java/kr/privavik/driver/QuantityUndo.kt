/*
 * Pairs a VisitDraft with a message, visible only in this file.
 */
package kr.privavik.driver

data class QuantityUndo(val draft: VisitDraft, val message: String)
