/*
 * Exposes the device's audio streams over MQTT and announces them to Home Assistant through
 * discovery configs. establishConnection connects with the user context "connect". When that
 * succeeds, onSuccess subscribes to each volume's command topics and publishes retained discovery
 * configs plus a retained "online" message. When the last subscribe is acknowledged, the state
 * becomes CONNECTED and every current level and mute flag is published. Incoming commands reach
 * messageArrived, which changes the stream through AudioManager and republishes state. All the
 * callbacks share connectionState and the two pending counters, which dropConnection and
 * establishConnection reset.
 */
package app.mqtt

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.util.Log
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import state.StateMapper

/**
 * The class is both the message callback and the action listener for its own client. Each async
 * token it starts reports back to onSuccess or onFailure, and the string user context ("connect"
 * or "subscribe") tells them apart.
 */
class VolumeMqttHelper(val context : Context, @JvmField val callback : HelperCallback)
    : MqttCallback, IMqttActionListener {
    /**
     * Moves to CONNECTING in establishConnection and to CONNECTED after the last subscribe
     * acknowledgement. dropConnection sets it to UNKNOWN when useTls is true and to DISCONNECTED
     * otherwise; connectionLost and deliveryComplete branch on it.
     */
    @JvmField var connectionState = StateMapper.DISCONNECTED
    var useTls = false
    var trustAllCerts = false
    val clientId: String = MqttClient.generateClientId()
    /**
     * Built with an empty server URI and the generated clientId; being a var, it can be replaced.
     */
    @JvmField var client = MqttAndroidClient(context, "", clientId)
    /**
     * Raised once per subscribe call in the connect handler and lowered once per subscribe
     * acknowledgement. For example, two volumes where only one has mute give 3 subscribes, and the
     * third acknowledgement completes the connection.
     */
    var pendingSubscribes = 0
    /**
     * Raised before every publish and lowered in deliveryComplete. In the two-volume example
     * above, the connect handler queues 3 discovery configs plus "online", so it reaches 4.
     */
    @JvmField var pendingPublishes = 0
    /**
     * An empty username or password is simply not set on the connect options.
     */
    var username = ""
    var password = ""

    /**
     * Reports only onDisconnected when the state was DISCONNECTING or DISCONNECTED. In UNKNOWN it
     * returns early and skips dropConnection. Any other state is treated as an unexpected loss; a
     * null cause is rendered as the text "null".
     */
    override fun connectionLost(cause: Throwable?) {
        when (connectionState) {
            StateMapper.DISCONNECTING, StateMapper.DISCONNECTED -> {
                Log.v(TAG, "connectionLost, disconnecting, cause '${cause}'")
                callback.onDisconnected()
            }
            StateMapper.UNKNOWN -> {
                Log.v(TAG, "connectionLost, state gone")
                callback.onDisconnected()
                return
            }
            else -> {
                Log.w(TAG, "connectionLost, connected, cause '${cause}'")
                callback.onError(cause.toString())
            }
        }
        dropConnection(false)
    }

    /**
     * The user context is cast to String, so every token reported here must carry a string context
     * or the cast throws.
     */
    override fun onSuccess(asyncActionToken: IMqttToken) {
        when (asyncActionToken.userContext as String) {
            "connect" -> {
                Log.v(TAG, "onSuccess, connect, will now subscribe")
                // The client can drop between the connect acknowledgement and this callback; in
                // that case it reconnects and issues no subscribes now.
                if (!client.isConnected) {
                    Log.w(TAG, "subscribe, not connected, reconnecting")
                    establishConnection()
                    return
                }
                Log.v(TAG, "subscribe")
                val baseId = callback.deviceId()
                callback.logDevice()
                val manufacturer = Build.MANUFACTURER
                callback.logModel()
                val model = Build.MODEL
                val name = callback.deviceName()
                // For a deviceId of "abc" this is "example.mqttvolumecontrol/abc", the same topic
                // the last will uses.
                val availabilityTopic = "${MQTT_TOPIC}${baseId}"
                for (volume in callback.volumes()) {
                    val volumeId = "${baseId}_${volume.name}"
                    // For a volume named "voice_call": volumeName is "voice call", niceName is
                    // "Voice Call" and volumeId is "abc_voice_call".
                    val volumeName = volume.name.replace("_", " ")
                    val niceName = volumeName.split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
                    val volumeLevelTopic = "${MQTT_TOPIC}${volumeId}/level/command"
                    val volumeLevelStateTopic = "${MQTT_TOPIC}${volumeId}/level/state"
                    Log.v(TAG, "volume '${volume.name}' level state=$volumeLevelStateTopic command=$volumeLevelTopic")
                    // The counter is raised before subscribe so that its acknowledgement lowers a
                    // count that already includes it.
                    pendingSubscribes++
                    client.subscribe(volumeLevelTopic, 1, "subscribe", this)
                    // Describes a number entity that ranges from volume.min to volume.max in steps
                    // of 1. It is tied to the device through identifiers and to the availability
                    // topic.
                    var discoveryContent = """
                        {
                            "availability":[
                                {
                                    "topic":"${availabilityTopic}"
                                }
                            ],
                            "device":{
                                "identifiers": ["${baseId}"],
                                "manufacturer":"${manufacturer}",
                                "model":"${model}",
                                "name":"${name}"
                            },
                            "name":"${name} ${niceName} Volume",
                            "unique_id":"${volumeId}_level",
                            "icon":"mdi:volume-high",
                            "command_topic":"${volumeLevelTopic}",
                            "state_topic":"${volumeLevelStateTopic}",
                            "min":"${volume.min}",
                            "max":"${volume.max}",
                            "step":"1"
                        }""".trimIndent()
                    // For example "homeassistant/number/abc/voice_call_level/config". It is
                    // published retained at QoS 1, so the broker keeps it for later subscribers.
                    var discoveryTopic = "${DISCOVERY_PREFIX}/number/${baseId}/${volume.name}_level/config"
                    pendingPublishes++
                    client.publish(discoveryTopic, discoveryContent.toByteArray(), 1, true)
                    // Streams without mute get only the level entity; the loop skips the mute
                    // subscribe and the switch config.
                    if (!volume.hasMute) {
                        continue
                    }
                    val volumeMuteTopic = "${MQTT_TOPIC}${volumeId}/mute/command"
                    val volumeMuteStateTopic = "${MQTT_TOPIC}${volumeId}/mute/state"
                    Log.v(TAG, "volume '${volume.name}' mute state=$volumeMuteStateTopic command=$volumeMuteTopic")
                    pendingSubscribes++
                    client.subscribe(volumeMuteTopic, 1, "subscribe", this)
                    // A switch entity whose payloads "on" and "off" match what publishMute sends
                    // and what messageArrived compares against.
                    discoveryContent = """
                        {
                            "availability":[
                                {
                                    "topic":"${availabilityTopic}"
                                }
                            ],
                            "device":{
                                "identifiers": ["${baseId}"],
                                "manufacturer":"${manufacturer}",
                                "model":"${model}",
                                "name":"${name}"
                            },
                            "name":"${name} ${niceName} Mute",
                            "unique_id":"${volumeId}_mute",
                            "icon":"mdi:volume-mute",
                            "command_topic":"${volumeMuteTopic}",
                            "state_topic":"${volumeMuteStateTopic}",
                            "payload_on":"on",
                            "payload_off":"off"
                        }""".trimIndent()
                    discoveryTopic = "${DISCOVERY_PREFIX}/switch/${baseId}/${volume.name}_mute/config"
                    pendingPublishes++
                    client.publish(discoveryTopic, discoveryContent.toByteArray(), 1, true)
                }
                // The retained "online" message replaces the retained "offline" will on the same
                // topic. It counts toward pendingPublishes like the other publishes.
                pendingPublishes++
                client.publish(availabilityTopic, "online".toByteArray(), 1, true)
            }
            "subscribe" -> {
                pendingSubscribes--
                Log.v(TAG, "onSuccess, subscribed, pending subscribes $pendingSubscribes")
                // Only the acknowledgement that brings the count to zero completes the connection.
                // It then pushes the level and mute state of every volume, including those without
                // hasMute.
                if (pendingSubscribes == 0) {
                    connectionState = StateMapper.CONNECTED
                    callback.onConnected()
                    // force update all the current states
                    Log.v(TAG, "forceUpdate")
                    for (volume in callback.volumes()) {
                        publishLevel(volume.name, volume.level())
                        publishMute(volume.name, volume.muted())
                    }
                }
            }
            else -> {
                Log.w(TAG, "onSuccess, unknown context")
            }
        }
    }

    /**
     * Matches the topic by suffix against each volume in callback.volumes() order, and the first
     * match wins. For example, "…/abc_music/level/command" matches volume "music".
     */
    override fun messageArrived(topic: String, message: MqttMessage) {
        val messageContent = message.toString()
        Log.v(TAG, "messageArrived, topic='$topic' message='$messageContent'")
        var handled = false
        for (volume in callback.volumes()) {
            if (topic.endsWith("${volume.name}/level/command")) {
                handled = true
                try {
                    Log.v(TAG, "messageArrived, set volume for '${volume.name}' to $messageContent")
                    // A payload that is not an integer throws NumberFormatException, which is
                    // caught and logged; handled stays true, so no "not found" warning follows.
                    val newLevel = messageContent.toInt()
                    volume.audio.setStreamVolume(volume.stream, newLevel, 0)
                    // Update state
                    publishLevel(volume.name, volume.level())
                    publishMute(volume.name, volume.muted())
                } catch (e: Exception) {
                    Log.e(TAG, "messageArrived, set volume exception: ${e}")
                }
                break
            } else if (topic.endsWith("${volume.name}/mute/command")) {
                // A mute command for a volume without hasMute neither sets handled nor breaks, so
                // the loop goes on to the later volumes.
                if (volume.hasMute) {
                    handled = true
                    try {
                        Log.v(TAG, "messageArrived, set mute for '${volume.name}' to $messageContent")
                        // Any payload other than exactly "on" unmutes.
                        val newMute = messageContent == "on"
                        if (volume.hasMute) {
                            if (newMute) {
                                volume.audio.adjustStreamVolume(volume.stream, AudioManager.ADJUST_MUTE, 0)
                            } else {
                                volume.audio.adjustStreamVolume(volume.stream, AudioManager.ADJUST_UNMUTE, 0)
                            }
                        }
                        // Update state
                        publishLevel(volume.name, volume.level())
                        publishMute(volume.name, volume.muted())
                    } catch (e: Exception) {
                        Log.e(TAG, "messageArrived, set volume exception: ${e}")
                    }
                    break
                }
            }
        }
        if (!handled) {
            Log.w(TAG, "messageArrived, could not find matching volume '${topic}'")
        }
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        // Once the state is DISCONNECTING, the delivery that brings the count to zero or below
        // ends the connection.
        pendingPublishes--
        Log.v(TAG, "deliveryComplete, pending publishes ${pendingPublishes}")
        if (connectionState == StateMapper.DISCONNECTING && pendingPublishes <= 0) {
            dropConnection(false)
        }
    }
    
    /**
     * Zeroes both counters first. It calls disconnect only when the state is not UNKNOWN and the
     * client reports being connected. An MqttException is passed to onError only when isError is
     * false.
     */
    fun dropConnection(isError: Boolean) {
        pendingSubscribes = 0
        pendingPublishes = 0
        if (connectionState != StateMapper.UNKNOWN && client.isConnected) {
            Log.v(TAG, "dropConnection, disconnect")
            try {
                client.disconnect()
            } catch (e: MqttException) {
                if (!isError) {
                    callback.onError("${e}")
                }
                Log.e(TAG, "dropConnection, client disconnect exception: ${e}")
            }
        } else {
            Log.v(TAG, "dropConnection, already disconnected")
        }
        connectionState = if (useTls) StateMapper.UNKNOWN else StateMapper.DISCONNECTED
    }

    fun establishConnection() {
        // If the client is already connected, it only calls onConnected and leaves the state, the
        // counters and the subscriptions as they are.
        if (client.isConnected) {
            Log.w(TAG, "establishConnection, already connected")
            callback.onConnected()
            return
        }
        Log.v(TAG, "establishConnection, mqtt connect")
        connectionState = StateMapper.CONNECTING
        pendingPublishes = 0
        pendingSubscribes = 0
        val baseId= callback.deviceId()
        val availabilityTopic = "${MQTT_TOPIC}${baseId}"

        val options = MqttConnectOptions()
        if (username.isNotEmpty()){
            options.userName = username
        }
        if (password.isNotEmpty()) {
            options.password = password.toCharArray()
        }

        // last will, retained like "online": the broker marks the device offline when the connection drops
        options.setWill(availabilityTopic, "offline".toByteArray(), 1, true)
        // Paho gives this interval in seconds.
        options.keepAliveInterval = 60

        // The default socket factory is replaced only when both flags are true. It is then
        // replaced by a TLS SSLContext built around TrustAllManager instead of the default trust
        // managers.
        if (useTls && trustAllCerts) {
            val sslContext = SSLContext.getInstance("TLS")
            val trustAllManager = TrustAllManager()
            val trustManagers = arrayOf<TrustManager>(trustAllManager)
            sslContext.init(null, trustManagers, SecureRandom())
            options.socketFactory = sslContext.socketFactory
        }
        // The "connect" context sends success into the subscribe-and-discovery branch of
        // onSuccess.
        client.connect(options, "connect", this)
    }

    /**
     * Publishes the level as non-retained decimal text at QoS 1. Any exception from publish is
     * reported and drops the whole connection, which also zeroes the counter raised just before
     * it.
     */
    fun publishLevel(name: String, level: Int) {
        val baseId= callback.deviceId()
        val volumeId = "${baseId}_${name}"
        val volumeLevelStateTopic = "${MQTT_TOPIC}${volumeId}/level/state"
        Log.v(TAG, "updateState, volume '$name' update to level '$level'")
        try {
            pendingPublishes++
            client.publish(volumeLevelStateTopic, level.toString().toByteArray(), 1, false)
        } catch (e: Exception) {
            Log.e(TAG, "updateState, publish exception $e")
            callback.onError("publish data exception $e")
            dropConnection(false)
        }
    }

    fun publishMute(name: String, isMuted: Boolean) {
        val baseId= callback.deviceId()
        val volumeId = "${baseId}_${name}"
        val volumeMuteStateTopic = "${MQTT_TOPIC}${volumeId}/mute/state"
        // "on" and "off" match payload_on and payload_off in the switch discovery config.
        val data = if (isMuted) "on" else "off"
        Log.v(TAG, "updateState, volume '$name' update to level mute '$data'")
        try {
            pendingPublishes++
            client.publish(volumeMuteStateTopic, data.toByteArray(), 1, false)
        } catch (e: Exception) {
            Log.e(TAG, "updateState, publish exception $e")
            callback.onError("publish data exception $e")
            dropConnection(false)
        }
    }

    /**
     * The try only guards the context cast and logging. Every failure, whether connect or a single
     * subscribe, reports the exception text and drops the whole connection.
     */
    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
        try {
            when (asyncActionToken.userContext as String) {
                "connect" -> {
                    Log.e(TAG, "onFailure, connect, exception $exception")
                }
                "subscribe" -> {
                    Log.e(TAG, "onFailure, subscribe, exception $exception")
                }
                else -> {
                    Log.e(TAG, "onFailure, unknown, context $exception")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "onFailure, unknown exception $e")
        }
        callback.onError(exception.toString())
        dropConnection(false)
    }

    companion object {
        /**
         * State and command topics sit under MQTT_TOPIC plus the volume id; discovery configs sit
         * under DISCOVERY_PREFIX.
         */
        private const val TAG = "MQTTVolumeControl/MqttHelper"
        private const val MQTT_TOPIC = "example.mqttvolumecontrol/"
        private const val DISCOVERY_PREFIX = "homeassistant"
    }
}
