package app.lazy

/**
 * Rows of a key/value list: the label and the value of row i are at index i.
 */
class LabelsAndValues(val labels: List<String>, val values: List<String>)
