/*
 * Collects error and warning texts under one shared title and turns them into a plain-text report.
 */
package com.miberen.mapapp

class MessageLog {

    /**
     * Each add call overwrites this, so it holds the title passed with the latest message.
     */
    var title: String? = null
        private set
    private val warnings: MutableList<String> = ArrayList()
    private val errors: MutableList<String> = ArrayList()
    private val attributes: HashMap<String, String> = HashMap()

    fun addError(title: String, errMsg: String) {
        this.title = title
        this.errors.add(errMsg)
    }

    fun addWarning(title: String, warnMsg: String) {
        this.title = title
        this.warnings.add(warnMsg)
    }

    /**
     * Lists all errors before all warnings, one per line with its kind as prefix, and returns an
     * empty string when there are no messages.
     */
    fun formatReport(): String {
        val sb = StringBuilder()

        if (errors.isNotEmpty()) {
            for (error in errors) {
                sb.append("Error: ").append(error).append("\n")
            }
        }

        if (warnings.isNotEmpty()) {
            for (warning in warnings) {
                sb.append("Warning: ").append(warning).append("\n")
            }
        }

        return sb.toString()
    }

    fun hasErrors(): Boolean = errors.isNotEmpty()

    fun hasMessages(): Boolean {
        return warnings.isNotEmpty() || errors.isNotEmpty()
    }
}
