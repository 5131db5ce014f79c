package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.JdkBackedRandom

class ThreadLocalRandomProvider:JdkBackedRandom() {
  /**
   * The result is in [from, until). It throws IllegalArgumentException when from >= until.
   */
  override fun nextInt(from:Int,until:Int):Int {
    return ThreadLocalRandom.current().nextInt(from,until)
  }

  override fun getRandom():Random {
    return ThreadLocalRandom.current()
  }

}
