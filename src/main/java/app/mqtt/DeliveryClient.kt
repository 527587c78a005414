package app.mqtt

import android.content.Context
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * Paho's MqttAndroidClient that ends every publish in the callback's deliveryComplete, once: at the
 * publish's own success or failure, which always comes. Paho's MqttService drops the
 * deliveryComplete of a publish whose acknowledgement arrives before the service has stored it (a
 * race in the library), and a failed publish has none; either would leave VolumeMqttHelper's
 * pendingPublishes above zero and a disconnect waiting for good.
 */
class DeliveryClient(context: Context, serverURI: String, clientId: String, private val callback: MqttCallback)
    : MqttAndroidClient(context, serverURI, clientId), IMqttActionListener {
    init {
        super.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) = callback.connectionLost(cause)

            override fun messageArrived(topic: String, message: MqttMessage) = callback.messageArrived(topic, message)

            // onSuccess and onFailure stand for it
            override fun deliveryComplete(token: IMqttDeliveryToken?) {
            }
        })
    }

    override fun publish(topic: String, payload: ByteArray, qos: Int, retained: Boolean): IMqttDeliveryToken =
        publish(topic, payload, qos, retained, null, this)

    override fun onSuccess(asyncActionToken: IMqttToken) = callback.deliveryComplete(asyncActionToken as IMqttDeliveryToken)

    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) = onSuccess(asyncActionToken)

    // Members of mqttv3's client interface that MqttAndroidClient 1.1.1 predates; nothing calls them
    override fun removeMessage(token: IMqttDeliveryToken?) = throw UnsupportedOperationException()

    override fun reconnect() = throw UnsupportedOperationException()

    override fun getInFlightMessageCount() = throw UnsupportedOperationException()
}
