package app.io

/** Handed to a shape loader by its caller, to hear of its progress; the loaders here read at once. */
interface LoadCallback
