package app.sequence

/**
 * Every iteration gets this same iterator, so the elements can be read only once.
 */
fun <T> Iterator<T>.asSequence(): Sequence<T> {
    return Sequence { this }.constrainOnce()
}

/**
 * Wraps this sequence so that it can be iterated only once, unless it already is such a wrapper.
 */
fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    return if (this is ConstrainedOnceSequence<T>) this else ConstrainedOnceSequence(this)
}
