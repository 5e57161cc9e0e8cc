package srp

import app.http2.Credentials
import app.http2.nextBelowModulus
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Client side of an SRP-6a handshake (SHA-1) over the group [n], generator [g] and the user's
 * salt [s], as the server sent them.
 *
 * Order of use: [publicKey], [isValidServerKey], [verifier] (client proof M1),
 * [isValidClientProof] (the server's proof M2), then [sessionKey].
 */
class Table(private val n: BigInteger, private val g: BigInteger, private val s: BigInteger) {
    private val a = SecureRandom().nextBelowModulus(n)
    private val publicA = g.modPow(a, n)
    private lateinit var credentials: Credentials
    private lateinit var key: ByteArray
    private lateinit var proof: ByteArray

    fun publicKey(credentials: Credentials): BigInteger {
        this.credentials = credentials
        return publicA
    }

    /** Takes the server key B; false when B or the scrambler u is zero modulo N. */
    fun isValidServerKey(b: BigInteger): Boolean {
        val u = hash(pad(publicA), pad(b)).toBigInteger()
        if (b.mod(n).signum() == 0 || u.signum() == 0) return false
        val x = hash(bytes(s), hash("${credentials.username}:${credentials.password}".toByteArray())).toBigInteger()
        val k = hash(bytes(n), pad(g)).toBigInteger()
        val base = b.subtract(k.multiply(g.modPow(x, n))).mod(n)
        key = hash(bytes(base.modPow(a.add(u.multiply(x)), n)))
        val hn = hash(bytes(n))
        val hg = hash(bytes(g))
        val hng = ByteArray(hn.size) { (hn[it].toInt() xor hg[it].toInt()).toByte() }
        proof = hash(hng, hash(credentials.username.toByteArray()), bytes(s), bytes(publicA), bytes(b), key)
        return true
    }

    fun verifier(): BigInteger = proof.toBigInteger()

    fun isValidClientProof(serverProof: BigInteger): Boolean =
        serverProof == hash(bytes(publicA), proof, key).toBigInteger()

    fun sessionKey(): ByteArray = key

    private fun pad(value: BigInteger) = bytes(value).let { ByteArray(bytes(n).size - it.size) + it }

    companion object {
        /** Unsigned big-endian bytes of [value], without a sign byte. */
        fun bytes(value: BigInteger): ByteArray = value.toByteArray().let {
            if (it.size > 1 && it[0].toInt() == 0) it.copyOfRange(1, it.size) else it
        }

        fun hash(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").run {
            parts.forEach { update(it) }
            digest()
        }

        fun ByteArray.toBigInteger() = BigInteger(1, this)
    }
}
