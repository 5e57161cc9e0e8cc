/*
 * Encrypts and decrypts strings by XORing them with a keystream whose 16-byte blocks are AES
 * encryptions of a nonce plus a block counter. encrypt advances the counter once per message and
 * passes the result through toHex. decrypt must be given the counter that encrypt used. The single
 * Cipher is shared, so its use is locked.
 */
package app.http2

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

open class AesStreamCipher(aesKey: ByteArray) {
    var counter: Int = 0
        private set
    /**
     * Bytes 16 to 19 of aesKey, repeated four times, so aesKey needs at least 20 bytes.
     */
    private val nonce: ByteArray = ByteArray(16, { aesKey[it % 4 + 16] })
    private val keySpec: SecretKeySpec
    private val cipher: Cipher

    init {
        keySpec = SecretKeySpec(aesKey, 0, 16, "AES")
        cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
    }

    open fun encrypt(input: String): String {
        val plain = input.toByteArray()
        // Pre-increment: the first message uses counter 1, and callers read the value used through
        // the counter property.
        return crypt(plain, ++counter).toHex()
    }

    open fun decrypt(input: String, counter: Int): String {
        val encrypted = input.fromHex()
        val decrypted = crypt(encrypted, counter)
        // Trailing zero bytes are dropped, so a plaintext ending in NUL characters comes back
        // shorter.
        return String(decrypted, 0, effectiveLength(decrypted))
    }

    private fun crypt(input: ByteArray, counter: Int): ByteArray {
        val builder = ByteBuffer.allocate(input.size)
        val fullBlockCount = input.size / 16
        // Each full block takes the next counter value; a 20-byte input uses c for bytes 0-15 and
        // c+1 for the last 4.
        var c = counter
        (0 until fullBlockCount).forEach { i: Int ->
            xorBlock(input, i * 16, builder, 16, c++)
        }
        val bytesLeft = input.size % 16
        if (bytesLeft != 0)
            xorBlock(input, fullBlockCount * 16, builder, bytesLeft, c)
        return builder.array()
    }

    private fun xorBlock(input: ByteArray, offset: Int,
                         builder: ByteBuffer, byteCount: Int, counter: Int) {
        val keyData = keystreamBlock(counter)
        synchronized(this) {
            val keyblock = cipher.doFinal(keyData)
            (0 until byteCount).forEach {
                builder.put((input[it + offset].toInt() xor keyblock[it].toInt()).toByte())
            }
        }
    }

    private fun effectiveLength(data: ByteArray): Int = data
            .indexOfLast { it.toInt() != 0 } + 1

    // nonce with the little-endian counter added (with carry) into its first four bytes
    private fun keystreamBlock(counter: Int): ByteArray {
        val counterBytes = ByteBuffer.allocate(4)
                .apply {
                    order(ByteOrder.LITTLE_ENDIAN)
                    putInt(counter)
                }.array()
        var carry = 0
        return ByteArray(16, {
            if (it < 4) {
                // E.g. nonce byte 0xF0 plus counter byte 0x20 gives 272, stored as 0x10 with a
                // carry of 1 into the next byte; a carry out of byte 3 is lost.
                val output = addBytes(nonce[it].toInt(), counterBytes[it].toInt()) + carry
                carry = if (output < 256) 0 else 1
                output.toByte()
            } else
                nonce[it]
        })
    }

    companion object ByteAdder {
        private fun Int.toUnsignedByte(): Int = (this + 256) and 0xFF

        private fun addBytes(a: Int, b: Int): Int =
                a.toUnsignedByte() + b.toUnsignedByte()
    }
}
