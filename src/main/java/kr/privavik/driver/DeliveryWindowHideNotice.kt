/*
 * Adapts FieldModel.hideNotice into a no-argument function object for callers.
 */
package kr.privavik.driver

internal class DeliveryWindowHideNotice(private val model: FieldModel) : () -> Unit {
    override fun invoke() {
        model.hideNotice()
    }
}
