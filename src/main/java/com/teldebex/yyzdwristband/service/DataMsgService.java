/*
 * Keeps an MQTT connection to a broker open from an Android background service, stores temperature
 * records that the cloud pushes, and uploads records stored on the device. The static action
 * helpers send intents, and onStartCommand passes each one to start, stop, keepAlive or
 * reconnectIfNecessary. Connecting and publishing run on a five-thread pool. Both synchronized
 * methods and pool runnables read and write mStarted (0 not started, 1 started, 2 connecting, 3
 * connected). A repeating alarm delivers the keepalive action, which sends a heartbeat, uploads
 * records whose Isupload is 0 and deletes expired ones. Incoming TempInfo messages update greenDAO
 * tables and are reposted on EventBus as type 5, while EventBus events of type 15 upload one
 * record.
 */
package com.teldebex.yyzdwristband.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.EventMsg;
import com.teldebex.yyzdwristband.greendao.gen.DeviceBeanDao;
import com.teldebex.yyzdwristband.greendao.gen.DeviceTempBeanDao;
import com.teldebex.yyzdwristband.utils.AppUtils;
import com.teldebex.yyzdwristband.utils.StringUtils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * MQTT消息推送服务，負責訂閱各種類型的消息
 */
public class DataMsgService extends Service implements MqttCallback {
	/**
	 * Besides tagging logs, TAG prefixes every action string and the handler thread name, so
	 * changing it changes the intent actions as well.
	 */
	public static final String TAG = "DataMsgService";

	private static final String MQTT_THREAD_NAME = "MqttService[" + TAG + "]";
	private static final String MQTT_USERNAME = "app";
	private static final String MQTT_PASSWD = "MQTT_PASSWORD_PLACEHOLDER";
	private static final String MQTT_BROKER = System.getProperty("yyzd.mqtt", "mqtt.broker.example");
	/**
	 * With clean session false, the broker is asked to keep subscriptions and queued QoS 1/2
	 * messages for the same client id across reconnects.
	 */
	private static final boolean MQTT_CLEAN_SESSION = false;

	/** mqtt的心跳包 */
	private static final String KEEPALIVE_MSG_FORMAT = "{\"comType\":{\"type\": \"Up\", \"msgId\": \"%s\", \"clientId\": \"%s\", \"content\": { \"type\": \"Heartbeat\"}}}";

	/**
	 * reconnect subscribes to this shared topic and to privateTopic, and messageArrived handles
	 * messages only from these two.
	 */
	private static final String ALLTOPIC = "sys/app/cloud";

	// 所属用户的发布推送消息主题，有新温度数据后直接推给服务器
	private static String UPTOPIC = "";


	private static final String MQTT_URL_FORMAT = "tcp://%s:%d";

	private static final int MQTT_PORT = 1883;

	/**
	 * 5 * 60 * 1000 = 300000 ms is used only as the repeat interval of the keepalive alarm in
	 * startKeepAlives; mOpts never receives it as an MQTT keep-alive.
	 */
	private static final int MQTT_KEEP_ALIVE = 5 * 60 * 1000;

	// 心跳消息的QoS
	private static final int MQTT_KEEP_ALIVE_QOS = 0;

	public static String MQTT_CLIENT_ID = "yyzdwristapp";


	/*
    QoS 0– 最多一次的传输(发后不理)
    QoS 1– 至少一次的传输(发后等服务器确认收到)
    QoS 2– 确保只有一次的传输(等服务器回复后，再回复服务器，成功交换专属密钥后，服务器再删除消息)
     */
	public static final int MQTT_QOS_0 = 0;
	public static final int MQTT_QOS_1 = 1;
	public static final int MQTT_QOS_2 = 2;

	// 启动 action
	private static final String ACTION_START = TAG + ".START";
	// 停止 action
	private static final String ACTION_STOP = TAG + ".STOP";
	
	// 保持连接 action
	private static final String ACTION_KEEPALIVE = TAG + ".KEEPALIVE";
	private static final String ACTION_RECONNECT = TAG + ".RECONNECT";

	// 保持连接闹钟
	private AlarmManager mAlarmManager;
	// 网络状态管理器
	private ConnectivityManager mConnectivityManager;
	
	/**
	 * Holds the current client, and null means none exists. connect creates it, while stop's
	 * runnable and connectionLost set it back to null.
	 */
	private MqttClient mClient;
	private MqttConnectOptions mOpts;
	private MqttTopic mKeepAliveTopic;
	
	// 连接状态：0未启动，1已启动，2连接中，3已连接
	private int mStarted = 0;
	private boolean isstartbc = true;
	private boolean callfirst = false;

	/**
	 * Filled once in connect as "yyzd_app_" plus the user id. It serves as the MQTT client id and
	 * as clientId in every payload.
	 */
	private String mDeviceId;
	private Handler mConnHandler;
	
	private MyApplocation myApplocation;
	/**
	 * Topic the cloud uses to address this user; messages on it are parsed in messageArrived.
	 */
	private String privateTopic;
	private ExecutorService threadPool;
	/**
	 * Guards registerConnectivityReceiver so the receiver is registered at most once until stop
	 * clears it.
	 */
	private boolean mReceiverRegistered = false;

	/**
	 * Every call reaches onStartCommand, but start returns early while mStarted is above 0, so
	 * repeated calls do not open a second connection.
	 */
	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, DataMsgService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}
	
	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, DataMsgService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}
	
	public static void actionKeepalive(Context ctx) {
		Intent i = new Intent(ctx, DataMsgService.class);
		i.setAction(ACTION_KEEPALIVE);
		ctx.startService(i);
	}

	public DataMsgService() {
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// The cast requires the application class to be MyApplocation, which supplies the user id,
		// DAO session and settings used throughout.
		myApplocation = (MyApplocation) getApplication();
		try {
			// 初始化一个固定数量的线程池，不宜设置过大
			threadPool = Executors.newFixedThreadPool(5);
			//开启EventBus注册管理
			EventBus.getDefault().register(this);
			//根据当前用户编号(userId)组成主题
			UPTOPIC = "sys/cloud/yyzd_app_"+myApplocation.getCurrentUserId();
			privateTopic = "sys/yyzd_app_"+myApplocation.getCurrentUserId()+"/cloud";


			//
			// Create a new HandlerThread and
			// then a Handler with its Looper
			//
			HandlerThread thread = new HandlerThread(MQTT_THREAD_NAME);
			// The thread has to be started before getLooper can return its looper.
			thread.start();
			mConnHandler = new Handler(thread.getLooper());

			// Only clean session and credentials are set, so the library's defaults apply to
			// keep-alive and timeouts.
			mOpts = new MqttConnectOptions();
			mOpts.setCleanSession(MQTT_CLEAN_SESSION);
			mOpts.setUserName(MQTT_USERNAME);
			mOpts.setPassword(MQTT_PASSWD.toCharArray());

			mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			mConnectivityManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
		}catch (Exception e){
			// If anything here throws, the fields after that point stay null and later calls that
			// use them fail.
			Log.e(TAG,"onCreate错误："+e.getMessage(),e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();

		Log.d(TAG, "Received action of " + action);

		// 注册网络变化监听
		registerConnectivityReceiver();

		// A null action is only logged, and no connection work starts.
		if (action == null) {
			Log.d(TAG, "Starting service with no action\n Probably from a crash");
		} else if (action.equals(ACTION_START)) {
			Log.d(TAG, "Received ACTION_START");
			try{
				start();
			}catch (Exception e){
				Log.d(TAG,"捕捉错误11："+e);
			}
		} else if (action.equals(ACTION_STOP)) {
			stop();
		} else if (action.equals(ACTION_KEEPALIVE)) {
			keepAlive();
		} else if (action.equals(ACTION_RECONNECT)) {
			// ACTION_RECONNECT does nothing without an active network.
			if (isNetworkAvailable()) {
				reconnectIfNecessary();
			}
		}
		
		// 当Service被Kill掉后会自动重启并重新投递Intent
		return START_REDELIVER_INTENT;
	}

	// 接收广播，处理网络变化
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {


			// When the app reports a network but isConnected is false, reconnectIfNecessary picks
			// connect, reconnect or start from the current state.
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				//网络有变化，重连MQTT
				if (myApplocation.isNetworkConnected() && !isConnected()) {
					// 如果当前网络可用且MQTT未连接，则重新连接MQTT
					reconnectIfNecessary();
				}
			}


		}
	};
	
	// Service管理
	private synchronized void start() {
		// Any state from 1 to 3 counts as already started.
		if (mStarted > 0)
			return; // MQTT Service already started
		// Setting 1 before connect lets reconnect's runnable move the state from 1 to 2.
		mStarted = 1;
		// 如果已有闹钟，先停止闹钟
		if (hasScheduledKeepAlives()) {
			// Cancelling an existing alarm lets startKeepAlives schedule a fresh one once the
			// connection succeeds.
			stopKeepAlives();
		}

		try{
			connect();
		}catch (Exception e){
			Log.d(TAG,"捕捉错误222："+e);
		}
			
		// 注册网络状态变化的处理
		registerConnectivityReceiver();
	}
	
	/** Registers the connectivity receiver once; stop unregisters it and clears the flag. */
	private void registerConnectivityReceiver() {
		if (!mReceiverRegistered) {
			registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mReceiverRegistered = true;
		}
	}
	
	private synchronized void stop() {
		// Nothing is released when the service was never started.
		if (mStarted == 0) {
			Log.d(TAG, "Attemtpign to stop connection that isn't running");
			return;
		}
		if (mClient != null) {
			// The disconnect runs on the pool, so mStarted returns to 0 only after it finishes.
			// When there is no client, mStarted keeps its current value.
			// The client is taken here: a second stop queued before this one has run still has a
			// client to disconnect and close after the first one has dropped the field.
			final MqttClient client = mClient;
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						client.disconnect();
						client.close();
					} catch (MqttException ex) {
						Log.d(TAG,"捕捉错误33："+ex);
					}
					mClient = null;
					mStarted = 0;
				}
			});
		}
		// The alarm is cancelled at once, while the disconnect queued above may still be pending
		// on the pool.
		stopKeepAlives();
		unregisterReceiver(mConnectivityReceiver);
		mReceiverRegistered = false;
	}
	
	// 创建MQTT客户端并连接到服务器
	private synchronized void connect() {
		// The broker URL is rebuilt on every call, so a changed system property takes effect on
		// the next connect.
		String url = String.format(MQTT_URL_FORMAT, MQTT_BROKER, MQTT_PORT);

		try {
			// The id is derived only while empty, so a later change of user id keeps the old id
			// and topics.
			if(StringUtils.isEmpty(mDeviceId)){
				mDeviceId = "yyzd_app_"+myApplocation.getCurrentUserId();
				UPTOPIC = "sys/cloud/"+mDeviceId;
				privateTopic = "sys/"+mDeviceId+"/cloud";
			}
			if(!StringUtils.isEmpty(mDeviceId)){
				mClient = new MqttClient(url, mDeviceId, null);
			}else{
				Log.d(TAG,"设备号为空，终止链接MQTT");
				// Aborting resets the state so a later reconnectIfNecessary takes the start
				// branch.
				mStarted = 0;
				return;
			}

		} catch (Exception e) {
			mStarted = 0;
			Log.d(TAG,"捕捉错误444："+e);
		}
		// reconnect still runs after an exception, and its runnable returns state 0 when mClient
		// is null.
		reconnect();
	}
	// 连接到MQTT服务器并订阅主题
	private synchronized void reconnect() {
		// Connecting is queued on the pool, so start, connect and reconnectIfNecessary return
		// without blocking on the network.
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {

					// Try to use existing client object,
					// unless it is null! reuse is preferred
					if (mClient == null) {
						mStarted = 0;
						return;
					}
					// fix 连接冲突
					synchronized (DataMsgService.this) {
						if (mStarted > 1)
							return;
						mStarted = 2;
					}

					//設置監聽MQTT服務器的回調
					mClient.setCallback(DataMsgService.this);
					mClient.connect(mOpts);
					// Subscriptions come after the blocking connect because subTopic does nothing
					// unless the client is connected.
					subTopic(ALLTOPIC,MQTT_QOS_0);
					subTopic(privateTopic,MQTT_QOS_0);
					// State 3 is what isConnected requires, so heartbeats and uploads only start
					// after both subscriptions.
					mStarted = 3;
					Log.d(TAG, "成功连接和订阅开始保持连接");
					startKeepAlives();
				} catch (Exception e) { // Could not connect.
					// Falling back to 1 lets the next reconnect pass the check above. The retry
					// waits 5 s on the pool thread and repeats while the network is available.
					mStarted = 1;
					Log.d(TAG, "连接推送服务错误:" + e);
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
					}
					if (isNetworkAvailable())
						reconnectIfNecessary();
				}
			}
		});
	}

	/**
	  * 订阅主题  qos 0
	  *
	  */
	public void subTopic(String topicName) throws MqttException {
		// When the client is missing or disconnected, nothing is subscribed and no error is
		// raised.
		if (mClient != null && mClient.isConnected()) {
			mClient.subscribe(topicName, MQTT_QOS_0);
		}
	}

	/**
	  * 订阅主题
	  *
	  */
	public void subTopic(String topicName,Integer qos) throws MqttException {
		// Unlike pubTopic, a failure here is only logged, so callers cannot tell whether the
		// subscription happened.
		if (mClient != null && mClient.isConnected()) {
			mClient.subscribe(topicName, qos);
		}else if(mClient==null){
			Log.d(TAG,"主题["+topicName+"] 订阅失败，原因mqtt连接未成功：mclient为空");
		}else{
			Log.d(TAG,"主题["+topicName+"] 订阅失败，原因mqtt连接未成功："+mClient.isConnected());
		}
	}

	/**
     * 发布消息到服务端  默认 qos 0
     * @param topicName
     * @param message
     * @throws MqttException
     */
    public void pubTopic(String topicName, String message)  throws MqttException {
        // Callers get QoS 0 unless they use the private overload.
        pubTopic(topicName,message,MQTT_QOS_0);
    }

    /**
     * 发布消息到服务端
     * @param topicName
     * @param message
     * @param qos
     * @throws MqttException
     */
    private void pubTopic(String topicName, String message, Integer qos) throws MqttException{

		Log.d(TAG, "推送消息内容 ==> topicName:"+topicName+",message:"+message);

		// Throwing REASON_CODE_CLIENT_NOT_CONNECTED sends callers into their catch blocks, which
		// call reconnectIfNecessary and leave the records unmarked.
		if (mClient != null && mClient.isConnected()) {
			// The retained flag is false, so the broker does not keep this message for later
			// subscribers.
			mClient.publish(topicName, message.getBytes(), qos.intValue(), false);
		} else {
			throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
		}
    }

	private void startKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, DataMsgService.class);
		i.setAction(ACTION_KEEPALIVE);
		// startKeepAlives, stopKeepAlives and hasScheduledKeepAlives build the same intent with
		// request code 0, so all three refer to one PendingIntent.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		// The first trigger is the current time, so a keepalive runs right after connecting and
		// then every 300000 ms; RTC_WAKEUP wakes the device for it.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), MQTT_KEEP_ALIVE, pi);
	}
	
	private void stopKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, DataMsgService.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		mAlarmManager.cancel(pi);
	}
	
	// 發送心跳包，并上传未上传的记录、删除过期记录
	private synchronized void keepAlive() {
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				// When the link is down the heartbeat is skipped and only a reconnect is
				// attempted.
				if (isConnected()){
					try {
						// The heartbeat goes first, so if it throws, neither the backlog upload
						// nor the cleanup runs on this tick.
						sendKeepAlive();
						pushNoUploadTempData();
						deleteOldData();
					} catch (MqttConnectivityException e) {
						Log.d(TAG,"连接失败:"+e.getMessage()+"...."+e);
						reconnectIfNecessary();
					} catch (MqttPersistenceException e) {
						Log.d(TAG,"持久化异常:"+e.getMessage()+"...."+e);
						reconnectIfNecessary();
					} catch (MqttException e) {
						Log.d(TAG,"未知错误:"+e.getMessage()+"......"+e);
						reconnectIfNecessary();
					}
				}else {
					reconnectIfNecessary();
				}
			}
		});
	}


	/**
	 * 尝试重连MQTT
	 */
	private synchronized void reconnectIfNecessary() {
		// Example: after connectionLost, mStarted is 1 and mClient is null, so connect builds a
		// new client. A live client that has dropped is reused by reconnect, and state 0 goes
		// through start. When mStarted is above 0 and the link is connected, nothing happens.
		if (mStarted > 0 && mClient == null) {//如果之前连接过 但是mClient为 null 则 重新连接
			connect();
		}else if (mStarted > 0 && !isConnected()) {//如果之前连接过 但是断开了 则重新连接
			reconnect();
		}else if(mStarted == 0  ){
			start();
		}
	}

	 // 代码确定自己是否在联网
	 private boolean isNetworkAvailable() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		// No active network counts as unavailable.
		return (info == null) ? false : info.isConnected();
	 }
	 
	 // 判断MQTT是否连接
	 private boolean isConnected() {
		 if(mClient !=null){
			// Both the service state and the library must agree, so this is false during state 2
			// even when the socket is already open.
			return mStarted == 3 && mClient.isConnected();
		}else {
				 Log.d(TAG, "连接断开了");
			 return false;
		 }

	}

	 // 发送心跳包
	 private synchronized MqttDeliveryToken sendKeepAlive() throws MqttConnectivityException, MqttPersistenceException, MqttException {
		 if (!isConnected())
			 throw new MqttConnectivityException();
		 // The heartbeat goes to the same upload topic as temperature data.
		 mKeepAliveTopic = mClient.getTopic(UPTOPIC);

		 String message = String.format(KEEPALIVE_MSG_FORMAT, String.valueOf(StringUtils.getUnixtimestamp()), mDeviceId);
	     MqttMessage mqttMessage = new MqttMessage(message.getBytes());
	     mqttMessage.setQos(MQTT_KEEP_ALIVE_QOS);
	     // The delivery token is returned, but keepAlive does not use it.
	     return mKeepAliveTopic.publish(mqttMessage);
	 }
	 
	 // 判断是否有闹钟存在
	 private synchronized boolean hasScheduledKeepAlives() {
		 Intent i = new Intent();
		 i.setClass(this, DataMsgService.class);
		 i.setAction(ACTION_KEEPALIVE);
		 // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so null means no
		 // alarm is scheduled.
		 PendingIntent pi = PendingIntent.getService(this, 0, i,PendingIntent.FLAG_NO_CREATE);
		 
		 return (pi != null);
	 }

	@Override
	public void connectionLost(Throwable cause) {
		// 停止心跳闹钟
		stopKeepAlives();
		try {
			mClient.close();
		} catch (MqttException e) {
			Log.d(TAG,"close error:"+e);
		}
		// Dropping the closed client together with state 1 makes reconnectIfNecessary take its
		// connect branch and build a new client.
		mClient = null;
		mStarted = 1;
		if (isNetworkAvailable()) {
			// 稍等片刻后重新连接
			try {
				// The 1 s pause blocks the thread that delivered connectionLost.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
			reconnectIfNecessary();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		Log.d("IMSuccess:", String.valueOf(token));
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		Log.d(TAG,"topic:"+topic+",msg:"+message.toString());
		if(topic != null && (topic.equals(privateTopic)|| topic.equals(ALLTOPIC))){
			// 解析温度数据
			try {
				// The expected shape is {"comType":{"content":{"type":...,"data":{...}}}}; a
				// missing key throws and is only logged by the catch below.
				JSONObject jsonObject = JSON.parseObject(new String(message.getPayload()));
				JSONObject contentObj = jsonObject.getJSONObject("comType").getJSONObject("content");
				String typeStr = contentObj.getString("type");

				if("TempInfo".equals(typeStr)){
					DeviceTempBeanDao deviceTempBeanDao = myApplocation.getDaoSession().getDeviceTempBeanDao();
					DeviceTempBean ntempBean = contentObj.getObject("data",DeviceTempBean.class);
					// detecTime arrives as an integer string and is converted by
					// StringUtils.fromUnixtimestamp before the lookup, so the stored format is
					// what is compared.
					ntempBean.setDetecTime(StringUtils.fromUnixtimestamp(Integer.parseInt(ntempBean.getDetecTime())));
					// A record with the same device number and detection time has its id copied,
					// so insertOrReplace overwrites it instead of adding a duplicate row.
					DeviceTempBean deviceTemp = deviceTempBeanDao.queryBuilder()
							.where(DeviceTempBeanDao.Properties.DeviceNo.eq(ntempBean.getDeviceNo()))
							.where(DeviceTempBeanDao.Properties.DetecTime.eq(ntempBean.getDetecTime()))
							.limit(1).unique();
					if(deviceTemp != null){
						ntempBean.setId(deviceTemp.getId());
					}
					// Records that came from the cloud are marked uploaded, so
					// pushNoUploadTempData never sends them back.
					ntempBean.setIsupload(1);
					deviceTempBeanDao.insertOrReplace(ntempBean);

					DeviceBeanDao deviceBeanDao = myApplocation.getDaoSession().getDeviceBeanDao();
					// The device must belong to the current user. Without such a row only the
					// temperature record is saved and the event is still posted.
					DeviceBean device = deviceBeanDao.queryBuilder().where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId())).where(DeviceBeanDao.Properties.DeviceNo.eq(ntempBean.getDeviceNo())).limit(1).unique();
					int status = ntempBean.checkAbnormalStatus(device);
					// The status start time resets when the time since it reaches max_threshold or
					// when checkAbnormalStatus returns a different status type.
					if(device != null
							&& (StringUtils.diffDateWithTodaySecond(device.getTemp_status_start_time()) >= myApplocation.getSettingBean().getMax_threshold() || status != device.getTemp_status_type())){
						// 超过阈值时间，刷新时间
						// 温度状态类型发生变化
						device.setTemp_status_start_time(StringUtils.getNowDateTime());
						device.setTemp_status_type(status);
					}
					if(device!=null){
						device.setCurrPower(ntempBean.getPower());
						long time = StringUtils.getUnixtimestamp();
						device.setUpdateTime(StringUtils.getNowDateTime());
						// Current temperature and last detection time change only when the band is
						// worn (isWear 1), while power and wear state always update.
						if(ntempBean.getIsWear() == 1){
							device.setCurrTemp(ntempBean.getBiTemp());
							device.setLastDetecTime(ntempBean.getDetecTime());
						}
						// The comparison has to come before setIsWear below overwrites the stored
						// value.
						if(ntempBean.getIsWear() != device.getIsWear()){
							device.setLastWearChangeTime(ntempBean.getDetecTime());
						}
						device.setIsWear(ntempBean.getIsWear());
						device.setIsupload(1);

						deviceBeanDao.save(device);
					}
					Log.i(TAG,"d:"+device+",ntempBean:"+ntempBean);

					// Listeners get the saved record as an EventBus message of type 5.
					EventBus.getDefault().post(new EventMsg<DeviceTempBean>(5,ntempBean));
				}
			}catch (Exception e){
				Log.d(TAG,"messageArrived error: "+e.getMessage(),e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only through startService intents.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			EventBus.getDefault().unregister(this);
			if(mConnectivityReceiver != null){
				unregisterReceiver(mConnectivityReceiver);
			}
		}catch (Exception e){
			Log.d(TAG,"unregisterReceiver(mConnectivityReceiver);:"+e.getMessage(),e);
		}
	}

	/**
	 * 订阅事件，收到新的温度记录后上传到服务器
	 * @param event 事件
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveEventMsg(EventMsg event) {
		// Only type 15 carries a record to upload. The handler runs on the main thread, so the
		// network work goes to the pool.
		if(event.getType() == 15){
			DeviceTempBean tempBean = (DeviceTempBean)event.getMsg();
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					if (isConnected()){
						try {
                            /*****
                             *
                             Apptype: 表示APP版本号
                             ******/
							String message = "{ \"comType\": { \"type\": \"Up\", \"msgId\": \""+StringUtils.getUnixtimestamp()+"\", \"clientId\": \""+mDeviceId+"\", " +
									"\"content\": { \"type\": \"AppTempInfo\", \"Apptype\":\"2/"+AppUtils.getVersionCode(getApplicationContext())+"\", " +
									"\"data\":[" +
                      /* 						“deviceNo”:设备号
                                                 “biTemp”:额头温度
                                                 “bsTemp”:腋下温度
                                                 “detecTime”:检测时间
                                                 “deviceType”:设备类型
                                                 “envTemp” 环境温度
                                                 “isWear”:是否佩戴
                                                 “power”:电池电量
                                                 “placeName”:数据来源地点
                                                 “gps” 设备地理位置
                                                 “rssi”:信号强度
                                                 “pack”: 腕带数据包标识 */
									"{\"deviceNo\":\""+tempBean.getDeviceNo()+"\"" +
									",\"biTemp\":"+tempBean.getFormatBiTempNoUnit()+
									",\"bsTemp\":"+tempBean.getFormatBsTempNoUnit()+
									",\"detecTime\":"+StringUtils.toUnixtimestamp(tempBean.getDetecTime())+
									",\"deviceType\":\""+tempBean.getDeviceType()+"\"" +
									",\"envTemp\":"+tempBean.getFormatEnvTempNoUnit()+
									",\"isWear\":"+tempBean.getIsWear()+
									",\"power\":"+tempBean.getPower()+
									",\"placeName\":\""+tempBean.getPlaceName()+
									"\",\"gps\":\""+tempBean.getGps()+
									"\",\"rssi\":"+tempBean.getRssi()+
									",\"pack\":\""+tempBean.getPack()+
									"\"}"+

									"]} " +
									"} }";
							pubTopic(UPTOPIC, message);

							// The record is marked uploaded only after pubTopic returns. pubTopic
							// throws when the client is not connected.
							tempBean.setIsupload(1);
							// The record is updated by its entity, so it has to already exist in
							// the DAO's table.
							myApplocation.getDaoSession().getDeviceTempBeanDao().update(tempBean);
							// After one record is sent, any backlog is flushed in the same pool
							// task.
							pushNoUploadTempData();//推送一条也要推送未上传的数据

						} catch (MqttPersistenceException e) {
							Log.d(TAG,"持久化异常:"+e.getMessage()+"...."+e);
							reconnectIfNecessary();
						} catch (MqttException e) {
							Log.d(TAG,"未知错误:"+e.getMessage()+"......"+e);
							reconnectIfNecessary();
						}
					}else {
						reconnectIfNecessary();
					}
				}
			});
		}
	}


    // 自定义MQTT连接异常类
    private class MqttConnectivityException extends Exception {
        private static final long serialVersionUID = -7385866796799469420L;
    }

	/**
	 * 推送预、离线的记录
	 */
	private void pushNoUploadTempData(){
		DeviceTempBeanDao tempDao = myApplocation.getDaoSession().getDeviceTempBeanDao();

		QueryBuilder<DeviceTempBean> pendingQuery = tempDao.queryBuilder();
		pendingQuery.where(DeviceTempBeanDao.Properties.Isupload.eq(0));
		// Example: 45 pending rows give pageCount = ceil(45 / 20) = 3, i.e. pages of 20, 20 and 5.
		final long count = pendingQuery.count();
		final int pageSize = 20;
		final int pageCount = (int) Math.ceil((double) count / pageSize);
		for (int pageNumber = 0; pageNumber < pageCount; pageNumber++) {
			List<DeviceTempBean> list = pendingQuery.orderAsc(DeviceTempBeanDao.Properties.DetecTime)
					.offset(0).limit(pageSize).list(); // the page before is marked sent, so the next unsent page starts at 0
			// If a publish fails, its rows stay at Isupload 0, so later iterations read the same
			// rows again.
			if(list!=null&&list.size()>0){
				try {
                        /*****
                         *
                         Apptype: 表示APP版本号
                         ******/
					StringBuffer sb = new StringBuffer("{ \"comType\": { \"type\": \"Up\", " +
							"\"msgId\": \""+StringUtils.getUnixtimestamp()+"\", \"clientId\": " +
							"\""+mDeviceId+"\", \"content\": { \"type\": \"AppTempInfo\", " +
							"\"Apptype\":\"2/"+AppUtils.getVersionCode(getApplicationContext())+"\", " +
							"\"data\":[");
					// Collects the row ids in the same order as the JSON items, for the update
					// after publishing.
					StringBuffer ids = new StringBuffer();
					for(int i=0;i<list.size();i++){
						DeviceTempBean bean = list.get(i);
						if(i>0){
							sb.append(",");
							ids.append(",");
						}
						ids.append(String.valueOf(bean.getId()));
						sb.append("{\"deviceNo\":\""+bean.getDeviceNo()+"\"" +
								",\"biTemp\":"+bean.getFormatBiTempNoUnit()+
								",\"bsTemp\":"+bean.getFormatBsTempNoUnit()+
								",\"detecTime\":"+StringUtils.toUnixtimestamp(bean.getDetecTime())+
								",\"deviceType\":\""+bean.getDeviceType()+"\"" +
								",\"envTemp\":"+bean.getFormatEnvTempNoUnit()+
								",\"isWear\":"+bean.getIsWear()+
								",\"power\":"+bean.getPower()+
								",\"placeName\":\""+bean.getPlaceName()+
								"\",\"gps\":\""+bean.getGps()+
								"\",\"rssi\":"+bean.getRssi()+
								"}");
					}
					sb.append("]} } }");
					pubTopic(UPTOPIC, sb.toString());
					StringBuffer updateSql = new StringBuffer();
					// The rows are marked in one raw SQL statement only after pubTopic returned; a
					// thrown publish skips this line.
					updateSql.append("update device_temp set ")
							.append("ISUPLOAD").append(" = 1").append(" where _id in (").append(ids.toString()).append(")");
					myApplocation.getDaoSession().getDatabase().execSQL(updateSql.toString());
				} catch (MqttPersistenceException e) {
					Log.e(TAG,"持久化异常:"+e.getMessage(),e);
					reconnectIfNecessary();
				} catch (MqttException e) {
					Log.e(TAG,"pushNoUploadTempData mqtt错误:"+e.getMessage(),e);
					reconnectIfNecessary();
				}catch (Exception e){
					Log.e(TAG,"pushNoUploadTempData :"+e.getMessage(),e);
					reconnectIfNecessary();
				}
			}
		}
	}

	//删除过期的温度记录
	private void deleteOldData(){
		try{
			// Example: with maxSaveTempDay 7 on the 10th, the cutoff is the 3rd at 00:00:00.
			Calendar cutoff = Calendar.getInstance();
			cutoff.add(Calendar.DATE, 0-myApplocation.getSettingBean().getMaxSaveTempDay());
			cutoff.set(Calendar.HOUR_OF_DAY, 0);
			cutoff.set(Calendar.MINUTE, 0);
			cutoff.set(Calendar.SECOND, 0);
			String dateStr = StringUtils.ymdhissdf.format(cutoff.getTime());
			if(!StringUtils.isEmpty(dateStr)){
				DeviceTempBeanDao tempDao = myApplocation.getDaoSession().getDeviceTempBeanDao();
				QueryBuilder<DeviceTempBean> qb = tempDao.queryBuilder();
				// DetecTime is stored as a string, so this is a string comparison against
				// ymdhissdf output.
				qb.where(DeviceTempBeanDao.Properties.DetecTime.lt(dateStr))
						.buildDelete().executeDeleteWithoutDetachingEntities();//批量刪除
			}
		}catch (Exception e){
			Log.e(TAG,"deleteOldData:"+e.getMessage(),e);
		}
	}
}
