package app.pairing

import app.http2.toHex

class PairedClient(
        val ssdpClient: SsdpClient,
        val certificate: ByteArray,
        val pairingKey: String
) {
    /**
     * Hex form of the paired client's certificate
     */
    val fingerprint = certificate.toHex()
}
