package app.sequence

/**
 * A [Sequence] that transforms the values from a [sequence] of type [T] using the [transformer] function
 * and returns values of type [R].
 */
class TransformingSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {
    /**
     * Each call opens a fresh source iterator. The transformer runs once per next(), and never in
     * hasNext().
     */
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        private val iterator = sequence.iterator()
        override fun hasNext() = iterator.hasNext()

        override fun next(): R = transformer(iterator.next())
    }
}
