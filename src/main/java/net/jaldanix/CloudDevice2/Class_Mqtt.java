/*
 * Connects to one MQTT broker through a Paho Android client as soon as it is constructed. The
 * connection uses automatic reconnect, a persistent session and the given username and password.
 * After a successful connect, messages published while offline are buffered in memory. subscribe
 * and publish both use QoS 0. Subscribe failures go to handler_boss, while publish returns whether
 * the client accepted the message. isConnected and disconnect absorb exceptions, so callers see
 * false or nothing at all.
 */
package net.jaldanix.CloudDevice2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

/**
 * Wraps a Paho Android client and reports problems to handler_boss: MESSAGE_MQTT_CONNECT_FAILED
 * when a connect attempt fails, MESSAGE_MQTT_SUBSCRIBE_FAILED with the topic as obj when a
 * subscribe fails.
 */
public class Class_Mqtt {
	private final static String TAG = "MQTT";
	
	public MqttAndroidClient mqttAndroidClient; 
    String clientId = "";
    String serverUri = "";
	String username = "";
	String password = "";
	
	Handler handler_boss;
  
	/**
	 * The connect request is issued here, so a callback passed to setCallback later is registered
	 * after the attempt has already started.
	 */
	public Class_Mqtt(Context context, String _clientId, String _serverUri, String _username, String _password, Handler myHandler) {
		clientId = _clientId;
		serverUri = _serverUri;
		username = _username;
		password = _password;
		
		handler_boss = myHandler;
		
		mqttAndroidClient = new MqttAndroidClient(context, serverUri, clientId);

		connect();					
	}

	public void setCallback(MqttCallbackExtended callback) {
		mqttAndroidClient.setCallback(callback);
  	}

	public void connect() {
		MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
		mqttConnectOptions.setAutomaticReconnect(true);
		// With clean session off, the broker keeps the session and its subscriptions for this
		// clientId between connections.
		mqttConnectOptions.setCleanSession(false);
		mqttConnectOptions.setUserName(this.username);
		// The constructor overwrites the empty default, so a null _password fails here on
		// toCharArray().
		mqttConnectOptions.setPassword(this.password.toCharArray());

		try {
			// This listener answers only this connect call; reconnects made by automatic reconnect
			// do not reach onSuccess or onFailure.
			mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {

			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				// Buffer messages published while disconnected
				DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();		
				disconnectedBufferOptions.setBufferEnabled(true);
				// Up to 100 messages are held while offline. Because the oldest are not dropped, a
				// publish beyond that limit throws an MqttException, which publish() logs before
				// returning false.
				disconnectedBufferOptions.setBufferSize(100);
				// The buffer lives only in memory, so buffered messages are lost if the process
				// ends.
				disconnectedBufferOptions.setPersistBuffer(false);
				disconnectedBufferOptions.setDeleteOldestMessages(false);
				mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
			}
			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				Log.e(TAG, "Failed to connect to: " + serverUri + ", " + exception.toString());
				// Only the what code is sent; the exception text stays in the log.
				handler_boss.sendEmptyMessage(Common.MESSAGE_MQTT_CONNECT_FAILED);
			}
			});   	        	          	
		} catch (MqttException e) {
			e.printStackTrace();
		}					    
	}

    public boolean isConnected() {
        // After disconnect() the MQTT service no longer knows this client's handle and throws.
        try {
            return mqttAndroidClient.isConnected();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void disconnect() {
		try {
			// Exceptions are swallowed, so disconnecting a client that is already closed or
			// disconnected just returns.
			mqttAndroidClient.disconnect();
        } catch (Exception e){};
    }
    
	public void subscribe(String _topic) {
		try {
			// QoS 0 means at most once: the broker does not confirm delivery of each message.
			mqttAndroidClient.subscribe(_topic, 0, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Log.i(TAG, "Subscribe OK, topic=" + _topic);		            	
				}

				@Override
 				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					// The same MESSAGE_MQTT_SUBSCRIBE_FAILED is sent whether the subscribe is rejected later or
					// throws at once.
					Message msg = new Message();
					msg.what = Common.MESSAGE_MQTT_SUBSCRIBE_FAILED;
					msg.obj = _topic;
					handler_boss.sendMessage(msg);
        	    	Log.e(TAG, "Subscribed fail! ***");
				}
			});
		} catch (MqttException ex) {
	    	Message msg = new Message();
	    	msg.what = Common.MESSAGE_MQTT_SUBSCRIBE_FAILED;
	    	msg.obj = _topic;
			handler_boss.sendMessage(msg);
			Log.e(TAG, "MqttException, " + ex.toString());
		}
	}
	
	/**
	 * true means only that the client accepted the message for sending or buffering. getBytes()
	 * uses the platform default charset.
	 */
	public boolean publish(String _topic, String _msg) {
		boolean bOK = false;
		MqttMessage message = new MqttMessage(_msg.getBytes());
   		message.setQos(0);
   		message.setRetained(false);
	
		try {
	    	  mqttAndroidClient.publish(_topic, message);
	    	  Log.i(TAG, "Message published, topic=[" + _topic + "], msg=[" + _msg + "]");
	    	  bOK = true;
		} catch (MqttPersistenceException e) {
			Log.e(TAG, "MqttPersistenceException, " + e.toString());
		} catch (MqttException e) {
			Log.e(TAG, "MqttException, " + e.toString());
		}

		return bOK;
	}
}
