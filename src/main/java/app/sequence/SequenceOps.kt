/*
 * Sequence helpers: an Iterable view that asks for a new iterator on each iteration, a lazy map
 * backed by TransformingSequence, and toList.
 */
package app.sequence

fun <T> Sequence<T>.asIterable(): Iterable<T> = Iterable { iterator() }

fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
    return TransformingSequence(this, transform)
}

fun <T> Sequence<T>.toList(): List<T> {
    return this.iterator().let {
        if (!it.hasNext()) emptyList()
        else {
            val first = it.next()
            // Zero or one element yields an immutable list; only longer sequences allocate an
            // ArrayList.
            if (!it.hasNext()) return listOf(first)

            val destination = ArrayList<T>()
            destination.add(first)
            while (it.hasNext()) {
                destination.add(it.next())
            }
            return destination
        }
    }
}
