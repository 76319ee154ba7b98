/*
 * Keeps one MQTT connection per app user: it connects to the broker with a persistent session,
 * subscribes to a broadcast topic and a per-user topic, and publishes heartbeats and temperature
 * readings as hand-built JSON on an uplink topic. Incoming TempInfo messages are stored through
 * greenDAO, update the matching bound device record, and are posted on EventBus. The client, topic
 * strings and the integer state mStarted are shared by the caller threads, the Paho callback
 * thread and a pool of five worker threads, which run connecting, stopping and publishing. Callers
 * obtain the object through getInstance, which also starts connecting. keepAlive is then called
 * repeatedly to send the heartbeat, resend unsent readings, prune old rows and reconnect when
 * needed.
 */
package com.teldebex.yyzdwristband.service;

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
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 *
 * 消息推送
 *
 */
public class MyMqttClient implements MqttCallback {
	/**
	 * Created lazily by getInstance, and also the object registered as the Paho callback in
	 * reconnect.
	 */
	private static MyMqttClient instance;


	public static final String TAG = "MyMqttClient";
	/**
	 * Lifecycle state: 0 stopped, 1 start requested or connection lost, 2 connect in progress, 3
	 * connected and subscribed. isConnected accepts only 3.
	 */
	private int mStarted = 0;
	/**
	 * Unix seconds of the last keepAlive that was let through; starts at 0, so the first call
	 * always runs.
	 */
	private long lastkeepAliveTime = 0L;
	private MqttConnectOptions mOpts;

	// 获取APP服务器数据主题
	private static final String ALLTOPIC = "sys/app/cloud"; // 所有APP数据

	/**
	 * Static and rewritten by the constructor and by connect; every uplink publish goes to this
	 * topic.
	 */
	private static String UPTOPIC = "";
	private String privateTopic;

	// 发布MQTT消息主题
	private MqttTopic mKeepAliveTopic;
	// 连接url格式
	private static final String MQTT_URL_FORMAT = "tcp://%s:%d";
	private static final String MQTT_BROKER = System.getProperty("yyzd.mqtt", "mqtt.broker.example");

	private static final int MQTT_PORT = 1883;
	// MQTT用户名
	private static final String MQTT_USERNAME = "app";
	// MQTT密码（对应用户名）
	private static final String MQTT_PASSWD = "MQTT_PASSWORD_PLACEHOLDER";


	public static final int MQTT_QOS_0 = 0;// 至多发送一次
	public static final int MQTT_QOS_1 = 1;// 至少发送一次
	public static final int MQTT_QOS_2 = 2;// 确保只发送一次

	private MqttClient mClient;

	/**
	 * The first %s is the msgId (current Unix seconds) and the second is the clientId (mDeviceId).
	 */
	private static final String KEEPALIVE_MSG_FORMAT = "{\"comType\":{\"type\": \"Up\", "
			+ "\"msgId\": \"%s\", \"clientId\": \"%s\", "
			+ "\"content\": { \"type\": \"Heartbeat\"}}}";

	/**
	 * Also serves as the MQTT client id. It is derived from the current user id on the first
	 * connect and reused afterwards.
	 */
	private String mDeviceId;

	private ExecutorService threadPool;

	public static String MQTT_CLIENT_ID = "yyzdwristapp";

	private MyMqttClient() {
		try {
			// stop, reconnect, keepAlive and sendTempMsg queue their work here, so blocking
			// network calls run off the caller's thread.
			threadPool = Executors.newFixedThreadPool(5);
			// myApplocation is already set here, because field initializers run before the
			// constructor body even though that field is declared below.
			UPTOPIC = "sys/cloud/yyzd_app_" +myApplocation.getCurrentUserId();
			privateTopic = "sys/yyzd_app_" +myApplocation.getCurrentUserId() + "/cloud" ;

			mOpts = new MqttConnectOptions();
			// 保留会话
			mOpts.setCleanSession(false);

			mOpts.setUserName(MQTT_USERNAME);
			mOpts.setPassword(MQTT_PASSWD.toCharArray());
		} catch (Exception e) {
			Log.e(TAG, "onCreate错误：" + e.getMessage(), e);
		}
	}

	/**
	 * Synchronized so concurrent first callers share one object; start runs only when the object
	 * is created.
	 */
	public static synchronized MyMqttClient getInstance() {
		if (null == instance) {
			instance = new MyMqttClient();
			instance.start();
		}
		return instance;
	}

	private MyApplocation myApplocation = MyApplocation.getInstance();


	/**
	 * Returns at once unless the state is 0, so repeated calls do nothing while a start, connect
	 * or connection is active.
	 */
	private synchronized void start() {
		if(mStarted > 0){
			return;
		}

		// 标记启动中
		mStarted = 1;

		try {
			connect();
		} catch (Exception e) {
			Log.e(TAG, "start error：" + e.getMessage(), e);
		}
	}

	public synchronized void stop() {
		if (mStarted == 0) {// if we have not started, do nothing.
			Log.d(TAG, "Attemtpign to stop connection that isn't running");
			return;
		}

		if (mClient != null) {
			// The client is taken here: a second stop queued before this one has run still has a
			// client to disconnect and close after the first one has dropped the field.
			final MqttClient client = mClient;
			// Disconnect and close run on a pool thread, so the state stays nonzero until the task
			// has run. When there is no client, nothing is queued and the state is left unchanged.
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						client.disconnect();
						client.close();
					} catch (MqttException e) {
						Log.d(TAG, "捕捉错误33：" + e);
					}
					mClient = null;
					mStarted = 0;
				}
			});
		}
	}

	// 连接mqtt订阅主题
	private synchronized void connect() {
		String url = String.format(MQTT_URL_FORMAT, MQTT_BROKER, MQTT_PORT);
		try {
			// The id and both topics are computed only while mDeviceId is empty, so later connects
			// reuse them.
			if(StringUtils.isEmpty(mDeviceId)){
				mDeviceId = "yyzd_app_" + myApplocation.getCurrentUserId();
				UPTOPIC = "sys/cloud/" + mDeviceId;
				privateTopic = "sys/" +mDeviceId + "/cloud" ;
			}

			if(StringUtils.isEmpty(mDeviceId)){
				Log.d(TAG, "设备号为空，终止链接MQTT");
				mStarted = 0;
				return;
			}

			// With null persistence, Paho keeps no file store for in-flight messages.
			mClient = new MqttClient(url, mDeviceId , null);
		} catch (Exception e) {
			mStarted = 0;
			Log.e(TAG, "connect error：" + e.getMessage(), e);
		}
		// Runs even when client creation failed; the queued task then finds mClient null and
		// resets the state to 0.
		reconnect();
	}

	private synchronized void reconnect() {
		threadPool.execute(new Runnable() {
			@Override
			public void run() {

				try {
					if (mClient == null) {
						// 未能初始化成功
						mStarted = 0;
						return;
					}
					// The check and the set happen under the object lock, so only one queued task
					// goes on to connect. Tasks that find state 2 or 3 return.
					synchronized (MyMqttClient.this) {
						if (mStarted > 1) {
							return;
						}
						mStarted = 2;
					}
					// instance is this singleton, so connectionLost, messageArrived and
					// deliveryComplete arrive on this object.
					mClient.setCallback(instance);
					mClient.connect(mOpts);

					subTopic(ALLTOPIC, MQTT_QOS_0);
					subTopic(privateTopic, MQTT_QOS_0);

					mStarted = 3;
					Log.d(TAG, "成功连接" + MQTT_BROKER + "和订阅，开始保持连接");
				} catch (Exception e) {
					// Going back to 1 with a client still present makes reconnectIfNecessary
					// choose reconnect rather than connect or start.
					mStarted = 1;
					Log.d(TAG, "连接推送服务错误:" + e);
					try {
						// Waits five seconds on the pool thread before retrying. The retry happens
						// only when the network is up; otherwise the next keepAlive triggers it.
						Thread.sleep(5000);
					} catch (InterruptedException ie) {
					}
                    if (myApplocation.isNetworkConnected()) {
                        reconnectIfNecessary();
                    }
				}
			}
		});
	}

	// 订阅主题
	public void subTopic(String topicName) throws MqttException {
		if (mClient != null && mClient.isConnected()) {
			mClient.subscribe(topicName, MQTT_QOS_0);
		}
	}

	public void subTopic(String topicName, Integer qos)
			throws MqttException {

		if (mClient != null && mClient.isConnected()) {
			mClient.subscribe(topicName, qos);
		} else if (mClient == null) {
			Log.d(TAG, "主题[" + topicName + "] 订阅失败，原因mqtt连接未成功：mclient为空");
		} else {
			Log.d(TAG, "主题[" + topicName + "] 订阅失败，原因mqtt连接未成功："
					+ mClient.isConnected());
		}
	}

	public void pubTopic(String topicName, String message) throws MqttException {
		pubTopic(topicName, message, MQTT_QOS_0);
	}

	/**
	 * Messages are sent with retained false. getBytes uses the platform default charset.
	 */
	private void pubTopic(String topicName, String message, Integer qos)
			throws MqttException {

			Log.d(TAG, "推送消息内容 ==> topicName:"+ topicName +",message:" + message );
			if (mClient != null && mClient.isConnected()) {
				mClient.publish(topicName, message.getBytes(), qos, false);
			} else {
				// Throwing makes every caller fall into its MqttException handler, which calls
				// reconnectIfNecessary.
				throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
			}
	}

	/**
	 * Requires both state 3 and a live Paho connection. A client that is connected but not yet
	 * subscribed (state 2) counts as not connected.
	 */
	private boolean isConnected(){
		boolean ret = false;
		if(null != mClient){
			if(mStarted == 3 && mClient.isConnected()){
				ret = true;
			}
		}else{
			Log.d(TAG,"连接断开了");
		}
		return ret;
	}

	public void keepAlive() {
		long currentTime = StringUtils.getUnixtimestamp();

		// Example: last run at 1000 and now 1100 gives 100 < 120, so the call returns; at 1120 it
		// proceeds. The timestamp is stored before the task runs, so a failed run still blocks
		// retries for 120 s.
		if ((currentTime - lastkeepAliveTime < 2 * 60 )) {
			return;
		}
		lastkeepAliveTime = currentTime;

		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				if(isConnected()){
					try {
						sendKeepAlive();

						pushNoUploadTempData();

						deleteOldData();

					} catch (Exception e) {
						Log.d(TAG, "未知错误:" + e.getMessage() + "......" + e);
						reconnectIfNecessary();
					}
				}else{
					reconnectIfNecessary();
				}
			}
		});
	}


	private synchronized void sendKeepAlive() {
			if (isConnected()) {
				try {

					String keepAliveMsg = String.format(KEEPALIVE_MSG_FORMAT,
							String.valueOf(StringUtils.getUnixtimestamp()), mDeviceId);
					pubTopic(UPTOPIC, keepAliveMsg);

				} catch (MqttPersistenceException e) {
					Log.d(TAG, "持久化异常:" + e.getMessage() + "...." + e);
					reconnectIfNecessary();
				} catch (MqttException e) {
					Log.d(TAG, "未知错误:" + e.getMessage() + "......" + e);
					reconnectIfNecessary();
				}
			} else {
				reconnectIfNecessary();
			}
	}

	/**
	 * Three cases: state above 0 with no client goes to connect, which builds a new client; state
	 * above 0 with an unconnected client goes to reconnect, which reuses it; state 0 goes to
	 * start. A connected client in state 3 leads to no action.
	 */
	private synchronized void reconnectIfNecessary() {
		if (mStarted > 0 && mClient == null) {
			connect();
		} else if (mStarted > 0 && !isConnected()) {
			reconnect();
		} else if (mStarted == 0) {
			start();
		}
	}

	@Override
	public void connectionLost(Throwable e) {
		try {
			mClient.close();
		} catch (MqttException ce) {
			Log.d(TAG, "close error：" + ce);
		}
		mClient = null;
		mStarted = 1;
        if (myApplocation.isNetworkConnected()) {
            try {
                // Sleeps on the Paho callback thread before retrying, and only when the network is
                // reported up.
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
            reconnectIfNecessary();
        }
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		Log.d("IMSuccess:", String.valueOf(token));
	}


	/**
	 * The publish runs on a pool thread. update assumes the bean is already stored. isupload
	 * becomes 1 only after a successful publish; on failure the row stays 0 and is resent later by
	 * pushNoUploadTempData.
	 */
	public void sendTempMsg(final DeviceTempBean tempBean){
		Log.d(TAG,"sendTempMsg:" + tempBean);
		threadPool.execute(new Runnable() {
			@Override
			public void run() {

				if (isConnected()) {
					try {
					// Apptype is built as "2/versionCode/versionName", and detecTime is converted
					// from the stored date text to Unix seconds.
					String msg = "{ \"comType\": " +
							"{ \"type\": \"Up\", " +
							"\"msgId\": \""+ StringUtils.getUnixtimestamp() + "\", " +
							"\"clientId\": \""+ mDeviceId +"\", " +
							"\"content\": " +
							"{ \"type\": \"AppTempInfo\", \"Apptype\":\"2/"+  AppUtils.getVersionCode(myApplocation)  +"/" +AppUtils.getVersionName(myApplocation) + "\", \"data\":[" +
							"{\"deviceNo\":\""+ tempBean.getDeviceNo() +"\"" +
							",\"biTemp\":"+tempBean.getFormatBiTempNoUnit() +
							",\"bsTemp\":"+ tempBean.getFormatBsTempNoUnit() +
							",\"detecTime\":"+ StringUtils.toUnixtimestamp(tempBean.getDetecTime()) +
							",\"deviceType\":\""+ tempBean.getDeviceType() +"\"" +
							",\"envTemp\":"+tempBean.getFormatEnvTempNoUnit() +
							",\"isWear\":"+tempBean.getIsWear() +
							",\"power\":"+ tempBean.getPower() +
							",\"placeName\":\""+ tempBean.getPlaceName() +"\"" +
							",\"gps\":\""+ tempBean.getGps() +"\"" +
							",\"rssi\":"+ tempBean.getRssi() +
							",\"envHumidity\":"+ tempBean.getEnvhumidity() +
							",\"pack\":\""+ tempBean.getPack() +"\"" +
							"}" +
							"]} } }";

						pubTopic(UPTOPIC, msg);

						// 更新为已经上传
						tempBean.setIsupload(1);
						myApplocation.getDaoSession().getDeviceTempBeanDao().update(tempBean);

						// 更新其他没有上传过的数据
						pushNoUploadTempData();

					} catch (MqttPersistenceException e) {
						Log.d(TAG, "持久化异常:" + e.getMessage() + "...." + e);
						reconnectIfNecessary();
					} catch (MqttException e) {
						Log.d(TAG, "未知错误:" + e.getMessage() + "......" + e);
						reconnectIfNecessary();
					}
				} else {
					reconnectIfNecessary();
				}
			}
		});
	}


	@Override
	public void messageArrived(String topicName, MqttMessage message) throws Exception {
		Log.d(TAG, "topic:" + topicName + ",msg:" + message.toString());

		try {
			if (topicName != null &&
					(topicName.equals(privateTopic) ||
							topicName.equals(ALLTOPIC))) {

				// Expects a payload of the form {"comType":{"content":{"type":...,"data":{...}}}}.
				JSONObject root = JSON.parseObject(new String(message.getPayload()));

				JSONObject comType = root.getJSONObject("comType");
				JSONObject content = comType.getJSONObject("content");
				String type = content.getString("type");

				if("TempInfo".equals(type)){
					DeviceTempBean tempBean = content.getObject("data", DeviceTempBean.class);
					tempBean.setDatasource(1);
					// The incoming detecTime holds Unix seconds as text. It is converted to the
					// stored date format before the lookup so that it matches local rows.
					tempBean.setDetecTime(StringUtils.fromUnixtimestamp(Integer.parseInt(tempBean.getDetecTime())));
					// A row with the same device number and detection time supplies its id, so
					// insertOrReplace overwrites that row instead of adding a duplicate.
					DeviceTempBean deviceTemp = myApplocation.getDaoSession().getDeviceTempBeanDao()
							.queryBuilder()
							.where(DeviceTempBeanDao.Properties.DeviceNo.eq(tempBean.getDeviceNo()))
							.where(DeviceTempBeanDao.Properties.DetecTime.eq(tempBean.getDetecTime()))
							.limit(1)
							.unique();

					if (deviceTemp != null) {
						tempBean.setId(deviceTemp.getId());
					}
					// Marked as uploaded so that the reading is never sent back to the server.
					tempBean.setIsupload(1);

					// Looks up the device by number, limited to devices bound to the current user.
					// It may be null, in which case only the reading is stored.
					DeviceBean device = myApplocation.getDaoSession().getDeviceBeanDao().queryBuilder().where(DeviceBeanDao.Properties.BindUserId.eq(myApplocation.getCurrentUserId())).where(DeviceBeanDao.Properties.DeviceNo.eq(tempBean.getDeviceNo())).limit(1).unique();

					// 计算异常状态
					int errorStatus = tempBean.checkAbnormalStatus(device);
					tempBean.setTemp_status_type(errorStatus);

					myApplocation.getDaoSession().getDeviceTempBeanDao().insertOrReplace(tempBean);

					//更新 最后观察和手表最后设备时间等等
					if(device != null){
						device.setCurrPower(tempBean.getPower());
						long currTime =StringUtils.getUnixtimestamp() ;

						device.setUpdateTime(StringUtils.getNowDateTime()); // 最后一次更新设备时间备注

						if(tempBean.getIsWear() == 1){
							device.setCurrTemp(tempBean.getBiTemp());
							device.setLastDetecTime(tempBean.getDetecTime());
						}

						if(tempBean.getIsWear() == 1 || errorStatus == 3){
							// 计算最后体温异常时间
							long secondsInStatus = StringUtils.diffDateWithTodaySecond(device.getTemp_status_start_time());
							// The status start time is reset when the status changes or has lasted
							// at least max_threshold seconds. Example: with a threshold of 600 and
							// a status held for 700 s, the start time is reset to now.
							if ( secondsInStatus >= myApplocation.getSettingBean().getMax_threshold() || errorStatus != device.getTemp_status_type()) {
								device.setTemp_status_start_time(StringUtils.getNowDateTime());
								device.setTemp_status_type(errorStatus);
							}
						}

						if(tempBean.getIsWear() != device.getIsWear()){
							device.setLastWearChangeTime(tempBean.getDetecTime()); // 最后一次 状态改变时间
						}
						device.setIsWear(tempBean.getIsWear());
						device.setIsupload(1);
						myApplocation.getDaoSession().getDeviceBeanDao().save(device);
					}

					Log.i("DataMsgService","d:" + device  + ",ntempBean:" + tempBean );

					// Event code 5 carries the stored reading to EventBus subscribers.
					EventBus.getDefault().post(new EventMsg(5,tempBean));
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "messageArrived error: " + e.getMessage(), e);
		}
	}


	/**
	 * 推送未上传到服务器的体温数据
	 */
	private void pushNoUploadTempData() {
		QueryBuilder<DeviceTempBean> pendingQuery = myApplocation.getDaoSession().getDeviceTempBeanDao()
				.queryBuilder();
		pendingQuery.where(DeviceTempBeanDao.Properties.Isupload.eq(0));
		long totalCount = pendingQuery.count();
		final int PAGE_SIZE = 20;
		// Example: 45 unsent rows give ceil(2.25) = 3 pages of 20, 20 and 5. The count is taken
		// once, so rows added during the loop wait for a later call.
		int pageCount = (int) Math.ceil(  totalCount * 1.0 / PAGE_SIZE);

		for (int i = 0; i < pageCount; i++) {
			List<DeviceTempBean> dataList = pendingQuery.orderAsc(DeviceTempBeanDao.Properties.DetecTime)
					.offset(0) // the rows of the page before are marked sent, so the next unsent page starts at 0
					.limit(PAGE_SIZE)
					.list();

			if (dataList != null && dataList.size() > 0) {
				try {
					StringBuffer msg = new StringBuffer("{ \"comType\": " +
							"{ \"type\": \"Up\", " +
							"\"msgId\": \""+ StringUtils.getUnixtimestamp() + "\", " +
							"\"clientId\": \""+ mDeviceId +"\", " +
							"\"content\": " +
							"{ \"type\": \"AppTempInfo\", \"Apptype\":\"2/"+ AppUtils.getVersionCode(myApplocation) +"/" +AppUtils.getVersionName(myApplocation) +"\", \"data\":[");
					// Collects the sent row ids as a comma-separated list for the SQL IN clause.
					StringBuffer ids = new StringBuffer();
					for (int indx =0;indx < dataList.size();indx++){
						DeviceTempBean t = dataList.get(indx);
						if(indx > 0){
							msg.append(",");
							ids.append(",");
						}
						ids.append(String.valueOf(t.getId()));

						msg.append( "{\"deviceNo\":\"" +t.getDeviceNo() + "\"" +
								",\"biTemp\":"+t.getFormatBiTempNoUnit() +
								",\"bsTemp\":"+ t.getFormatBsTempNoUnit() +
								",\"detecTime\":"+ StringUtils.toUnixtimestamp(t.getDetecTime()) +
								",\"deviceType\":\""+ t.getDeviceType() +"\"" +
								",\"envTemp\":"+t.getFormatEnvTempNoUnit() +
								",\"isWear\":"+t.getIsWear() +
								",\"power\":"+ t.getPower() +
								",\"placeName\":\""+ t.getPlaceName() +"\"" +
								",\"gps\":\""+ t.getGps() +"\"" +
								",\"rssi\":"+ t.getRssi() +
								",\"envHumidity\":"+ t.getEnvhumidity() +
								",\"pack\":\""+ t.getPack() +"\"" +
								"}");
					}
					msg.append("]} } }");

					// Each page goes out as one message whose data array holds up to 20 readings.
					pubTopic(UPTOPIC, msg.toString());

					// 更新为已经上传
					myApplocation.getDaoSession().getDatabase().execSQL("update device_temp set ISUPLOAD = 1 where _id in ("+ ids.toString() +")");

				} catch (MqttPersistenceException e) {
					Log.e(TAG, "持久化异常:" + e.getMessage(), e);
					reconnectIfNecessary();
				} catch (MqttException e) {
					Log.e(TAG, "pushNoUploadTempData mqtt错误:" + e.getMessage(), e);
					reconnectIfNecessary();
				}catch (Exception e) {
					Log.e(TAG, "pushNoUploadTempData :" + e.getMessage(), e);
					reconnectIfNecessary();
				}
			}
		}
	}

	/**
	 * 删除老数据
	 */
	private void deleteOldData() {
		try{
		    // 清空最大保存天数之外的以前数据
            Calendar cutoff = Calendar.getInstance();
            // Example: at 14:30 on day D with maxSaveTempDay 7, the cutoff becomes 00:00:00 on day
            // D−7.
            cutoff.add(Calendar.DATE, 0 - myApplocation.getSettingBean().getMaxSaveTempDay());
            cutoff.set(Calendar.HOUR_OF_DAY, 0);
            cutoff.set(Calendar.MINUTE, 0);
            cutoff.set(Calendar.SECOND, 0);

            String beforeDateStr = StringUtils.ymdhissdf.format(cutoff.getTime());
            if(!StringUtils.isEmpty(beforeDateStr)){
				// Compares DetecTime as text against the cutoff formatted with ymdhissdf.
				myApplocation.getDaoSession().getDeviceTempBeanDao()
						.queryBuilder()
						.where(DeviceTempBeanDao.Properties.DetecTime.lt(beforeDateStr))
						.buildDelete()
						.executeDeleteWithoutDetachingEntities();
			}
		} catch (Exception e) {
			Log.e(TAG, "deleteOldData:" + e.getMessage(), e);
		}
	}

}
