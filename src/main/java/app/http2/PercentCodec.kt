/*
 * Converts bytes to percent-encoded text and to uppercase hex, and parses hex back to bytes.
 */
package app.http2

/**
 * Indexed by nibble value 0 to 15, so the output is uppercase.
 */
private val hexDigits = "0123456789ABCDEF".toCharArray()

/** Append [bytes] to this builder as a sequence of percent encoded bytes.  */
internal fun StringBuilder.appendPercentEncoded(bytes: ByteArray) {
    for (byte in bytes) {
        // A negative byte becomes a char far above ASCII, so it falls to the escape branch; e.g.
        // -23 becomes "%E9".
        val character = byte.toChar()
        when {
            character in 'A'..'Z' -> append(character)
            character in 'a'..'z' -> append(character)
            character in '0'..'9' -> append(character)
            character in "-_.~" -> append(character)
            else -> append('%').appendByte(byte)
        }
    }
}

private fun StringBuilder.appendByte(value: Byte): StringBuilder {
    val intVal = value.toInt()
    // Masking removes sign extension, so -1 gives nibbles 15 and 15 ("FF").
    val highNibble = (intVal and 0xF0) shr 4
    val lowNibble = (intVal and 0x0F)
    return appendHexPair(highNibble, lowNibble)
}

private fun StringBuilder.appendHexPair(highNibble: Int, lowNibble: Int): StringBuilder {
    append(hexDigits[highNibble])
    append(hexDigits[lowNibble])
    return this
}

/**
 * Parse a single hexadecimal digit to its numeric value in the range 0-15.
 */
private fun hexDigitValue(digit: Char): Int {
    // Both cases are accepted, so 'a' and 'A' each give 10.
    val value = Character.digit(digit, 16)
    if (value == -1) throw IllegalArgumentException("'$digit' is not an hexadecimal symbol")
    return value
}

internal fun ByteArray.toHex(): String {
    val builder = StringBuilder(2 * size)
    for (element in this) {
        builder.appendByte(element)
    }
    return builder.toString()
}

internal fun String.fromHex(): ByteArray {
    // Odd lengths are rejected, and an empty string gives an empty array.
    if (length % 2 != 0) throw IllegalArgumentException("input string size is odd")
    val array = ByteArray(length / 2)
    for (index in array.indices) {
        val nibbles = index * 2
        val high = hexDigitValue(this[nibbles])
        val low = hexDigitValue(this[nibbles + 1])
        // For example, "3F" gives 3 shl 4 + 15 = 63, and "FF" gives 255, which wraps to -1.
        array[index] = ((high shl 4) + low).toByte()
    }
    return array
}
