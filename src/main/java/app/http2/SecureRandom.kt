package app.http2

import java.math.BigInteger
import java.security.SecureRandom

/**
 * Generate the next random number in a list of candidates between [min] and [max], evenly
 * distributed.
 *
 * [min] and [max] are both inclusive.
 */
internal fun SecureRandom.nextBigInteger(min: BigInteger, max: BigInteger): BigInteger {
    if (min > max) throw IllegalArgumentException("'min' may not be greater than 'max'")
    if (min == max) return min

    // When min is large, drawing the offset in [0, max - min] and adding min avoids rejecting most
    // candidates.
    if (min.bitLength() > max.bitLength() / 2)
        return nextBigInteger(BigInteger.ZERO, max.subtract(min)).add(min)

    // Pick a random candidate and check limits, at most 1000 times
    for (i in 0 until 1000) {
        // This is uniform over [0, 2^bitLength), and out-of-range values are rejected, so every
        // accepted value is equally likely.
        val candidate = BigInteger(max.bitLength(), this)
        if (candidate in min..max) return candidate
    }

    // If exhausted, fall back to a less random algorithm which stays within the limits
    val bits = max.subtract(min).bitLength() - 1
    return BigInteger(bits, this).add(min)
}

/**
 * Generate a random password of [length] characters from digits, letters and a few symbols.
 */
internal fun SecureRandom.nextPassword(length: Int): String {
    // 68 symbols: 10 digits, 52 letters and 6 punctuation marks.
    val alphabet = ('0'..'9') + ('a'..'z') + ('A'..'Z') + '!' + '$' + '/' + '%' + '@' + '#'
    val buffer = CharArray(length)
    for (index in 0 until length)
        buffer[index] = alphabet[nextInt(alphabet.size)]
    return String(buffer)
}

/** Pick a random value from 2^(min(256, bits of [N] / 2) - 1) up to [N] - 1. */
internal fun SecureRandom.nextBelowModulus(N: BigInteger): BigInteger {
    // For a 2048-bit N, min is 2^255. For a 64-bit N, min is 2^31.
    val min = BigInteger.ONE.shiftLeft(Math.min(256, N.bitLength() / 2) - 1)
    val max = N.subtract(BigInteger.ONE)
    return nextBigInteger(min, max)
}
