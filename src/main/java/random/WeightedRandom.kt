package random

import java.util.concurrent.ThreadLocalRandom

/**
 * Picks a value with the chance weight / sum of weights.
 */
class WeightedRandom<T>(private vararg val items: Pair<Float, T>) {
    fun next(): T {
        var r = ThreadLocalRandom.current().nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for (item in items) {
            r -= item.first
            if (r < 0f) return item.second
        }
        return items.last().second
    }
}
