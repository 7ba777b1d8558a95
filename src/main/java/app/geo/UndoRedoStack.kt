/*
 * Keeps a linear history of tasks with a cursor: tasks before the cursor can be undone, and tasks
 * from the cursor on can be redone. Executing a new task first drops the redo part, and each
 * execute, undo or redo that acts notifies the listener.
 */
package app.geo

/**
 * Helper class to manage undo/redo operations for a given task.
 */
class UndoRedoStack(
    private val undoLabel: String?,
    private val redoLabel: String?
) {

    interface ChangeListener {
        fun onChange()
    }

    private var listener: ChangeListener? = null
    private val operations = ArrayList<Task>()
    /**
     * Number of applied tasks, kept between 0 and operations.size.
     */
    private var cursor = 0

    private fun notifyListener() {
        listener?.onChange()
    }

    fun canRedo() = cursor < operations.size
    fun canUndo() = cursor > 0

    /**
     * The listener is not notified here.
     */
    fun clear() {
        operations.clear()
        cursor = 0
    }

    /**
     * Execute the given task/operation.
     */
    fun execute(op: Task) {
        val size = operations.size

        // Removes the redo tail at the cursor index. With 5 entries and cursor 3, two removals
        // leave 3 entries, then the new task makes 4 with cursor 4.
        if (cursor < size) {
            var index = cursor
            while (index < size) {
                operations.removeAt(cursor)
                index++
            }
        }

        // The task runs before it is recorded, so if execute throws it is not added, though the
        // redo tail is already gone.
        op.execute()
        operations.add(op)
        cursor++
        notifyListener()
    }

    /**
     * Get a label for the current redo operation to execute.
     */
    val redoText: String?
        get() {
            if (cursor < operations.size && redoLabel != null) {
                val sb = StringBuilder(redoLabel)
                operations[cursor].description?.let { desc ->
                    sb.append(" ").append(desc)
                }
                return sb.toString()
            }
            // Without a pending redo, or with a null label, the bare label is returned.
            return redoLabel
        }

    /**
     * Get a label for the current undo operation to execute.
     */
    val undoText: String?
        get() {
            if (cursor > 0 && undoLabel != null) {
                val sb = StringBuilder(undoLabel)
                operations[cursor - 1].description?.let { desc ->
                    sb.append(" ").append(desc)
                }
                return sb.toString()
            }
            return undoLabel
        }

    fun hasOperations(): Boolean {
        return operations.size > 0 && cursor != 0
    }

    fun redo(): Boolean {
        if (cursor < operations.size) {
            val op = operations[cursor]
            cursor++
            op.run()
            notifyListener()
            return true
        }
        return false
    }

    fun setListener(listener: ChangeListener?) {
        this.listener = listener
    }

    /**
     * Undo calls cancel on the task just before the cursor; redo calls run on the task at the
     * cursor.
     */
    fun undo(): Boolean {
        if (cursor > 0) {
            cursor--
            val op = operations[cursor]
            op.cancel()
            notifyListener()
            return true
        }
        return false
    }
}
