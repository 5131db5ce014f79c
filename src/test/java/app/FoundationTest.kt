/*
 * Checks that the app.sequence extensions are lazy and that an iterator-backed sequence is
 * single-use. Also checks that ThreadLocalRandomProvider keeps its bounds and works as a
 * kotlin.random.Random.
 */
package app

import app.random.ThreadLocalRandomProvider
import app.sequence.asSequence
import app.sequence.map
import app.sequence.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric: kotlin.random reads android.os.Build, which only the sandbox can load. */
@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    @Test
    fun sequencesMapLazilyAndReadAnIteratorOnce() {
        var calls = 0
        val mapped = sequenceOf(1, 2, 3).map { calls++; it * 10 }
        // map runs nothing until the sequence is consumed.
        assertEquals(0, calls)
        assertEquals(listOf(10, 20, 30), mapped.toList())
        assertEquals(3, calls)
        assertEquals(listOf(7), sequenceOf(7).toList())

        val once = listOf("a", "b").iterator().asSequence()
        assertEquals(listOf("a", "b"), once.toList())
        // The sequence wraps one iterator, so a second iteration is refused.
        assertThrows(IllegalStateException::class.java) { once.iterator() }
    }

    @Test
    fun threadLocalRandomStaysInRangeAndServesAsKotlinRandom() {
        val random = ThreadLocalRandomProvider()
        repeat(200) { assertTrue(random.nextInt(-3, 4) in -3 until 4) }
        // An empty range, with from equal to until, is rejected.
        assertThrows(IllegalArgumentException::class.java) { random.nextInt(5, 5) }
        val kotlinRandom: kotlin.random.Random = random
        repeat(200) { assertTrue(kotlinRandom.nextInt(2, 9) in 2 until 9) }
        // Shuffling keeps all three elements.
        assertEquals(3, listOf(1, 2, 3).shuffled(kotlinRandom).toSet().size)
    }
}
