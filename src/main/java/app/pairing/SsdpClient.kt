package app.pairing

/**
 * A discovered pairing client reached over https. Equality and toString both leave out timestamp,
 * which holds the time this instance was created.
 */
data class SsdpClient(
    val uuid: String,
    override val hostname: String,
    override val port: Int,
    override val name: String,
    val type: String
) : ClientEndpoint() {

    val timestamp = System.currentTimeMillis()

    override val scheme: String = "https"

    override fun toString() =
        "Client(uuid=$uuid, hostname=$hostname, port=$port, name=$name, type=$type)"
}
