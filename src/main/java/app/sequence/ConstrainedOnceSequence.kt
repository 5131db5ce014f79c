package app.sequence

/** A sequence that can be iterated only once: a second iterator() throws IllegalStateException. */
class ConstrainedOnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private var source: Sequence<T>? = sequence

    @Synchronized
    override fun iterator(): Iterator<T> {
        val sequence = source ?: throw IllegalStateException("This sequence can be consumed only once.")
        source = null
        return sequence.iterator()
    }
}
