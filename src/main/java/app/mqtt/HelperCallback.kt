package app.mqtt

/** What VolumeMqttHelper asks of its owner, the service. */
interface HelperCallback {
    fun onConnected()
    fun onDisconnected()
    fun onError(error: String)
    fun deviceId(): String
    fun deviceName(): String
    fun logDevice()
    fun logModel()
    fun volumes(): List<Volume>
}
