/*
 * Fetches the stop's print copy from the API and parses it, together with the stop, through
 * ReceiptForm.read.
 */
package kr.privavik.driver

import kotlinx.coroutines.CoroutineScope

/** Loads the printable receipt form for a stop. */
internal class PrintReceiptForm(
    private val model: FieldModel,
    private val stop: Stop,
) {
    suspend operator fun invoke(scope: CoroutineScope): ReceiptForm =
        ReceiptForm.read(model.api.printCopy(stop), stop)
}
