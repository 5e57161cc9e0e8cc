/*
 * Keeps the latest record of each SSDP client by uuid and reports a copy of the list whenever it
 * changes. Clients not re-registered within the timeout are dropped. A purge is scheduled on the
 * first registration and reschedules itself while clients remain.
 */
package app.pairing

import java.util.concurrent.TimeUnit

internal class ClientList(timeout: Long, unit: TimeUnit,
                          private var scheduler: (() -> Unit, Long) -> Unit, onListChanged: (List<SsdpClient>) -> Unit) {
    private val clients = ArrayList<SsdpClient>()
    private val timeoutMillis = unit.toMillis(timeout)
    private var purgeScheduled = false
    private val listChangedCallback = { onListChanged(clients.toList()) }

    @Synchronized private fun purge() {
        purgeScheduled = false
        val timeNow = System.currentTimeMillis()
        // With a 30 s timeout, a client stamped at t is removed by any purge at or after t + 30000
        // ms.
        if (clients.removeAll { it.timestamp + timeoutMillis <= timeNow })
            listChangedCallback()
        if (clients.isNotEmpty())
            schedulePurge()
    }

    private fun schedulePurge() {
        purgeScheduled = true
        scheduler(this::purge, timeoutMillis)
    }

    @Synchronized fun registerClient(client: SsdpClient) {
        if ("127.0.0.1" in client.hostname || "Windows" !in client.type)
            return
        val clientIndex = clients.indexOfFirst { it.uuid == client.uuid }
        if (clientIndex == -1) {
            clients.add(client)
            listChangedCallback()
        } else if (clients.set(clientIndex, client) != client) {
            listChangedCallback()
        }
        if (!purgeScheduled)
            schedulePurge()
    }
}
