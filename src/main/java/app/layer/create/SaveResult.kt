package app.layer.create

/**
 * What a wizard page reports after saving its input.
 *
 * @param ok the input was valid and taken over.
 * @param selected the result was chosen as final, so the wizard ends here.
 */
class SaveResult(private val ok: Boolean, private val selected: Boolean = false) {

    fun isSuccessful() = ok

    fun isFinished() = ok && selected

    fun hasNextPage() = ok && !selected
}
