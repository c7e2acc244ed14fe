/*
 * Exposes FieldModel.sign as a function that takes raw byte data.
 */
package kr.privavik.driver

internal class EntrySignAction(private val model: FieldModel) : (ByteArray) -> Unit {
    override fun invoke(bmp: ByteArray) {
        model.sign(bmp)
    }
}
