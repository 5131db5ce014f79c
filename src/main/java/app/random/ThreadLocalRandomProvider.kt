package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.JdkBackedRandom

class ThreadLocalRandomProvider:JdkBackedRandom() {
  /**
   * The result is in [origin, bound). It throws IllegalArgumentException when origin >= bound.
   */
  override fun nextInt2(origin:Int,bound:Int):Int {
    return ThreadLocalRandom.current().nextInt(origin,bound)
  }

  override fun getRandom():Random {
    return ThreadLocalRandom.current()
  }

}
