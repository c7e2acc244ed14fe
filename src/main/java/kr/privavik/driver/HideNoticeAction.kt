/*
 * Wraps FieldModel.hideNotice as a plain callback taking no arguments.
 */
package kr.privavik.driver

internal class HideNoticeAction(private val model: FieldModel) : () -> Unit {
    override fun invoke() {
        model.hideNotice()
    }
}
