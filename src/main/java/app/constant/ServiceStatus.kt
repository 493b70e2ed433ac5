/*
 * Two-state lifecycle value that BoxService publishes through its status flow.
 */
package app.constant

enum class ServiceStatus {
    Stopped,
    Started,
}
