package util

import java.util.concurrent.ThreadLocalRandom

/**
 * Random ints that avoid the last noRepeat results, while the bound leaves another choice.
 */
class IntRandom(private val noRepeat: Int) {
    private val recent = ArrayDeque<Int>()

    /**
     * A value in [0, bound).
     */
    fun nextInt(bound: Int): Int {
        val choices = (0 until bound).filter { it !in recent }.ifEmpty { (0 until bound).toList() }
        val value = choices[ThreadLocalRandom.current().nextInt(choices.size)]
        recent.addLast(value)
        while (recent.size > noRepeat) recent.removeFirst()
        return value
    }
}
