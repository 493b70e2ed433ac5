/*
 * Suspend callable that sets the service's status flow to Stopped, which collectors of the flow
 * then observe.
 */
package app.service

import app.constant.ServiceStatus
import kotlinx.coroutines.CoroutineScope

internal class StatusBroadcaster(private val service: BoxService) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.status.value = ServiceStatus.Stopped
    }
}
