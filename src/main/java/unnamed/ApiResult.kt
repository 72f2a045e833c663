/*
 * Holds an API call's outcome as status, reason and error text with an ok flag.
 */
package unnamed

data class ApiResult(val ok: Boolean, val status: Short, val reason: String, val error: String) {
    /**
     * Takes the fields in a different order; toShort keeps the low 16 bits, so statuses outside
     * -32768..32767 wrap.
     */
    constructor(reason: String, error: String, status: Int, ok: Boolean) : this(ok, status.toShort(), reason, error)

    override fun toString(): String = "Result(ok=$ok, status=$status, reason=$reason, error=$error)"
}
