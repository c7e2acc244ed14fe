/*
 * Holds a signer's name and the signature image bytes as PNG.
 */
package kr.privavik.driver

class SignedInk(val name: String, val png: ByteArray)
