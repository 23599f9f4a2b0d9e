/*
 * Coordinates emergency handling for each paired device, and the audio recording and upload that
 * follow an emergency. Agents are rebuilt from the device list into a static map keyed by MAC
 * address. Each agent carries the email, SMS, call, LineEvent and WxEvent recipients of its
 * device. On startup and on checkState, the in-memory queue and the local database are inspected
 * so an unfinished emergency is resumed. Recording runs in a bound RecordHandler service; when it
 * stops, a get_audio_url request goes to the exchange engine, and the reply triggers an upload, a
 * completion event and a check for the next waiting file.
 */
package com.alrono.wisoapp.framework.state;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.AlarmHelper;
import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.ImageUploadTask;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.RecordHandler;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.AlertRecord;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.DeviceRecord;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ExchangeEmergencyListener;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RecordingAudioEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CallEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmailEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.LineEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.WxEvent;
import com.alrono.wisoapp.view.DeviceList.EditDevice.PickContactFragment;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Registered as an emergency listener with the exchange engine in init and removed in destroy, so
 * replies to requests sent through sendEmergencyEvent arrive in onEmergencyEventSentFinish.
 */
public class StateManager extends AbstractFramework implements ExchangeEmergencyListener{

	/**
	 * Static, so every instance shares the bound-recorder flag. startRecord sets it before the
	 * service connects, and only stopRecord clears it.
	 */
	private static boolean mIsBindRecorder;
	/**
	 * Static and keyed by device MAC. getDeviceInfoFromLocalDB rebuilds it in full, and getAgents
	 * hands it out as it is.
	 */
	private static Map<String, Agent> mAgents = new HashMap<>();
	private RecordHandler mRecordHandler;
	/**
	 * Group id of the current or last recording. startRecord sets it, and the record callbacks and
	 * generateRecordFailEvent read it afterwards.
	 */
	private String mRecordGroupId;
	private RecordHandler.RecordCallback mStateRecordCallback;
	private ObjectMapper mapper;
	private SharedPreferences sp;

	/**
	 * 5*60*1000 = 300000 ms, the delay of the alarm that ends a recording if stopRecord is not
	 * called first.
	 */
	private static final int AUDIO_RECORD_TIME = 5*60*1000;	//5min
	public static final int RECORD_ERROR_CODE_PREPARE_FAIL = 524290;
	public static final int RECORD_ERROR_CODE_RECORD_FAIL = 524291;
	public static final int RECORD_ERROR_CODE_WHISTLE_DISABLE = 524292;

	public static int sBatteryLevel = 100;

	private static boolean isAlarmActive = false;
	private static boolean isCalling = false;
	private static Object lockAlarm = new Object();
	private static Object lockCall = new Object();

	private static WisoState mWisoState = WisoState.STATE_STAND_BY;

	public int i = 0;

	public enum WisoState {
		STATE_STAND_BY,
		STATE_EMERGENCY
	}

	/**
	 * Wraps the caller's callback, so the manager can report the recording outcome to the server
	 * after passing it on.
	 */
	RecordHandler.RecordCallback mManagerRecordCallback = new RecordHandler.RecordCallback() {
		@Override
		public void onRecordStart(String path, Exception error) {
			mStateRecordCallback.onRecordStart(path, error);

			if (error != null) {
				// A start error sends an audio_fail event with the prepare-fail code for the
				// emergency that owns mRecordGroupId.
				sendEmergencyEvent(generateRecordFailEvent(getEmergencyId(mRecordGroupId), RECORD_ERROR_CODE_PREPARE_FAIL));
			}
		}

		@Override
		public void onRecordStop(String path, Exception error) {
			if (mStateRecordCallback != null) {
				mStateRecordCallback.onRecordStop(path, error);
				// Cleared so the caller's callback hears only one stop through this path.
				mStateRecordCallback = null;
			}

			if (error != null) {
				sendEmergencyEvent(generateRecordFailEvent(getEmergencyId(mRecordGroupId), RECORD_ERROR_CODE_RECORD_FAIL));
			} else {
				// A clean stop asks the server for an upload URL; onEmergencyEventSentFinish
				// handles the reply.
				sendEmergencyEvent(generateGetUrlEvent(getEmergencyId(mRecordGroupId)));
			}
		}
	};

	/**
	 * Recording starts only once the service is bound, so startRecord returns before any audio is
	 * captured.
	 */
	private ServiceConnection mRecordConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mRecordHandler = ((RecordHandler.RecordBinder) service).getService();
			mRecordHandler.setAudioCallback(mManagerRecordCallback).doStartRecord(mRecordGroupId);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the service is reported to the caller as a stop with an error, and the
			// handler reference is dropped.
			mStateRecordCallback.onRecordStop(mRecordGroupId, new Exception("RecordHandler was killed."));
			mRecordHandler = null;
		}

	};

	public StateManager(Context context) {
		super(context);
	}

	@Override
	public void init() {
		// NON_EMPTY is set last and replaces NON_NULL. It leaves out null values as well as empty
		// strings and collections when saveEventToLocalData writes events to JSON.
		mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		AppFramework.getExchangeEngine().registerEmergencyEventListener(this);
		// Preferences must be loaded before the device list is read, because getDeviceId reads the
		// encrypted user id from them for each agent.
		sp = getContext().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
		getDeviceInfoFromLocalDB();
		// Runs after the agents exist; it only opens MainActivity and does not restart any agent.
		checkNeedToStartActivity();
	}

	public void checkState() {
		checkQueueState();
	}

	/**
	 * Returns true and opens MainActivity with the check-sent-event action when the newest stored
	 * state is not "end". Alert records are checked first; the last sent server event is consulted
	 * only when there are no alert records.
	 */
	private boolean checkNeedToStartActivity() {
		//check local database status
		boolean flag = false;

		List<AlertRecord> eventEntries = DatabaseHelper.getAllAAEmergencyEvent(false);
		if (eventEntries != null && eventEntries.size() > 0) {
			int size = eventEntries.size();

			// Only the entry at the end of the list is compared with "end".
			if (!eventEntries.get(size-1).eventType.equals("end")) {
				Intent intent = new Intent(getContext(), MainActivity.class);
				intent.setAction("com.alrono.wiso.action.CHECK_SENT_EVENT");
				// Starting an activity from a context that is not an activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				flag =  true;
			} else {
				flag =  false;
			}
		} else {
			DeviceRecord deviceRecord = DatabaseHelper.getLastSentServerEvent();
			if (deviceRecord != null && !deviceRecord.eventState.equals("end")) {
				Intent intent = new Intent(getContext(), MainActivity.class);
				intent.setAction("com.alrono.wiso.action.CHECK_SENT_EVENT");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				flag =  true;
			} else {
				flag =  false;
			}
		}

		return flag;
	}

	/**
	 * Looks at the last queued event first; if its state is neither "end" nor "audio", its
	 * emergency is restarted and true is returned. A non-empty queue whose last event is finished
	 * returns false without consulting the database. Only an empty queue falls back to
	 * checkSentEvents.
	 */
	private boolean checkQueueState() {
		//check memory queue
		List<EmergencyToEvent> eventToEntries = AppFramework.getExchangeEngine().getAllEmergencyEventFromQueue();

		if (eventToEntries.size() > 0) {
			int size = eventToEntries.size();
			EmergencyToEvent eventToEntry = eventToEntries.get(size-1);
			// State "audio" is set only by the recording follow-up events built in this class, so
			// such an entry does not restart an agent.
			if (!eventToEntry.state.equals("end") && !eventToEntry.state.equals("audio")) { //If last queue event task not finish than restart task
				AppFramework.getStateManager().enterEmergencyState(eventToEntry);
				return true;
			} else {
				return false;
			}
		}

		return checkSentEvents();
	}

	/**
	 * Restarts the emergency of the last sent server event when its state is not "end"; with no
	 * stored event it returns false.
	 */
	private boolean checkSentEvents() {
		boolean flag = false;

		DeviceRecord deviceRecord = DatabaseHelper.getLastSentServerEvent();
		if (deviceRecord != null) {
			if (!deviceRecord.eventState.equals("end")) {
				AppFramework.getStateManager().enterEmergencyState(deviceRecord);
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public void destroy() {
		AppFramework.getExchangeEngine().unregisterEmergencyEventListener(this);
	}

	/**
	 * Publishes the event on the default EventBus as an EMERGENCY_EVENT, with its JSON as label,
	 * the emergency id as detail and the event type as target. If serialization fails, the label
	 * is left unset and the event is still posted.
	 */
	private void saveEventToLocalData(EmergencyToEvent toEvent) {
		AppEvent appEvent = new AppEvent(AppEvent.EventType.EMERGENCY_EVENT);
		appEvent.source = toEvent.client_time;

		try {
			appEvent.label = mapper.writeValueAsString(toEvent);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		appEvent.detail = String.valueOf(toEvent.emergency_id);
		appEvent.target = toEvent.eventType;

		EventBus.getDefault().post(appEvent);
	}

	public WisoState getState() {
		return mWisoState;
	}

	public void setState(WisoState state) {
		mWisoState = state;
	}

	/**
	 * Builds one event per channel from the device's messages, each in "send" state. It then fills
	 * recipients by matching receiver.type against the ordinals of
	 * PickContactFragment.DisplayType. Every channel event is set on the agent even when it has no
	 * recipients.
	 */
	private void putDeviceData(Device device, Agent agent) {
		EmailEvent emailEvent = new EmailEvent(device.emailMessage, "send");
		SmsEvent smsEvent = new SmsEvent(device.smsMessage, "send");
		CallEvent callEvent = new CallEvent();
		LineEvent lineEvent = new LineEvent(agent.deviceId, device.lineMessage, "send");
		WxEvent wxEvent = new WxEvent(agent.deviceId, device.wxMessage, "send");

		List<Receiver> receivers = device.getReceivers();
		if (receivers != null) {
			for (Receiver receiver : receivers) {
				if (receiver.type == PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS.ordinal()) {
					smsEvent.addRecipient(new SmsEvent.SmsRecipient(receiver.receiverName, receiver.detail));
				} else if (receiver.type == PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_EMAIL.ordinal()) {
					emailEvent.addRecipient(new EmailEvent.Recipient(receiver.receiverName, receiver.detail));
				} else if (receiver.type == PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL.ordinal()) {
					// A call holds a single callee, so with several call receivers the last one in
					// the list wins.
					callEvent.callee = receiver.receiverName;
					callEvent.phone_number = receiver.detail;
				} else if (receiver.type == PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_LINE.ordinal()) {
					lineEvent.addRecipient(new LineEvent.LineRecipient(receiver.receiverName, receiver.detail));
				} else if (receiver.type == PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_WEIXIN.ordinal()) {
					wxEvent.addRecipient(new WxEvent.WxRecipient(receiver.receiverName, receiver.detail));
				}
			}
		}

		agent.setCallEvent(callEvent);
		agent.setSmsEvent(smsEvent);
		agent.setEmailEvent(emailEvent);
		agent.setLineEvent(lineEvent);
		agent.setWxEvent(wxEvent);
	}

	/**
	 * Global state goes to standby before each agent is stopped.
	 */
	public void stopAllEmergencyState() {
		setState(WisoState.STATE_STAND_BY);

		if (mAgents.entrySet() != null) {
			for (Map.Entry<String, Agent> entry:mAgents.entrySet()) {
				entry.getValue().stopEmergencyState();
			}
		}
	}

	/**
	 * Returns null when no agent exists for the MAC.
	 */
	public WisoState getAgentState(String deviceMac) {
		if (mAgents.get(deviceMac) != null) {
			return mAgents.get(deviceMac).getState();
		}
		return null;
	}

	public void enterEmergencyState(DeviceRecord deviceRecord) {
		// A restart from a stored record always asks for the end message.
		restartEmergencyState(deviceRecord.emergencyId, deviceRecord.deviceMac, deviceRecord.trigger, deviceRecord.groupId, true);
	}

	public void enterEmergencyState(EmergencyToEvent toEvent) {
		restartEmergencyState(toEvent.emergency_id, toEvent.device_mac, toEvent.trigger, toEvent.group_id, toEvent.sendEndMessage);
	}

	/**
	 * A deviceMac with no agent in mAgents (the device was removed) is not restarted. Otherwise
	 * global state becomes EMERGENCY before the agent restarts.
	 */
	private void restartEmergencyState(long emergencyId, String deviceMac, String trigger, String groupId, boolean sendEndMessage) {
		if (mAgents.get(deviceMac) == null) {
			return;
		}
		setState(WisoState.STATE_EMERGENCY);

		mAgents.get(deviceMac).restartEmergency(emergencyId, trigger, groupId, sendEndMessage);
	}

	/**
	 * Global state becomes EMERGENCY before the agent is asked to call, and the call is marked as
	 * coming from the device.
	 */
	public void deviceCallEmergency(String deviceMac, String type) {
		setState(WisoState.STATE_EMERGENCY);
		mAgents.get(deviceMac).callEmergency(type, Agent.CALL_FROM_DEVICE);
	}

	public Map<String, Agent> getAgents() {
		return mAgents;
	}

	public void reloadDeviceInfo() {
		getDeviceInfoFromLocalDB();
	}

	/**
	 * Concatenates two decimal hash codes as strings: if the user id hashes to 12 and mac plus uid
	 * to -34, the id is "12-34". The same user, MAC and register date always give the same id.
	 */
	private String getDeviceId(String mac, String uid) {
		String userHash = String.valueOf(PreferenceCrypto.getEncryptedString(sp, "user_id", "encryption_user_id").hashCode());
		String macHash = String.valueOf((mac + uid).hashCode());
		return userHash + macHash;
	}

	private Map<String, Agent> getDeviceInfoFromLocalDB() {
		// Existing agents are dropped, so any state they held is lost on reload.
		mAgents.clear();

		List<com.alrono.wisoapp.framework.database.Device> deviceList = AppFramework.getBleDeviceManager().getDevices();
		if (deviceList != null) {
			for (com.alrono.wisoapp.framework.database.Device device:deviceList) {
				Agent agent =  new Agent(WisoState.STATE_STAND_BY, getDeviceId(device.macAddress, device.registerDate));
				putDeviceData(device, agent);
				agent.manager = this;
				agent.deviceName = device.deviceName;
				agent.deviceMac = device.macAddress;
				agent.deviceType = device.deviceType;
				agent.isBlock = device.blocked;

				// Keyed by MAC, so a later device with the same MAC replaces the earlier one.
				mAgents.put(agent.deviceMac, agent);
			}
		}

		return mAgents;
	}

	public void sendEmergencyEvent(EmergencyToEvent toEvent) {
		AppFramework.getExchangeEngine().sendEmergencyRequest(toEvent);
	}

	@Override
	public void onEmergencyEventSentFinish(boolean isSuccess, EmergencyToEvent sentEvent, EmergencyFromEvent receivEvent) {
		if (isSuccess) {
			if (sentEvent.state.equals("start")) {
				AppFramework.getExchangeEngine().updateQueueEmergencyId(receivEvent.emergency_id, sentEvent.group_id);
				AppFramework.getDatabaseHelper().updateEmergencyId(receivEvent.emergency_id, sentEvent.group_id);
			}

			if (sentEvent.eventType.equals("get_audio_url")) {
				if (receivEvent.result.equals("success")) {
					if (isAudioFileExist(sentEvent.group_id)) {
						// The sticky RecordingAudioEvent acts as an upload lock. It stays posted
						// until the upload flow ends and is removed on every failure path below,
						// so another upload can begin.
						if (EventBus.getDefault().getStickyEvent(RecordingAudioEvent.class) == null) {	//prevent duplication
							EventBus.getDefault().postSticky(new RecordingAudioEvent("recording_file_uploading", sentEvent.emergency_id));
							new ImageUploadTask(new ImageUploadTask.UploadCallback() {
								@Override
								public void onFinish(boolean isSuccess, final String filePath) {
									if (isSuccess) {
										// The uploaded file is opened with MediaPlayer only to
										// read its duration for the completion event.
										final MediaPlayer mp = new MediaPlayer();

										try {
											mp.setDataSource("file://" + filePath);
											mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
												@Override
												public void onPrepared(MediaPlayer player) {
													int duration = player.getDuration();
													player.release();
													// Order matters here. The completion event is sent
													// and the lock released before the file is deleted
													// and the next file is looked for, because
													// isAudioFileNeededUpload does nothing while the
													// sticky lock is set.
													sendEmergencyEvent(generateUploadCompleteEvent(sentEvent, duration));

													removeRecordingUploadEvent();
													new File(filePath).delete();
													EventBus.getDefault().post(new RecordingAudioEvent("recording_file_upload_finish", sentEvent.emergency_id));
													//check any file left
													isAudioFileNeededUpload();
												}
											});

											mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
												@Override
												public boolean onError(MediaPlayer player, int what, int extra) {
													player.release();
													removeRecordingUploadEvent();
													return true;
												}
											});
											mp.prepareAsync();
										} catch (IOException e) {
											mp.release();
											removeRecordingUploadEvent();
										}
									} else {
										removeRecordingUploadEvent();
									}
								}
							}).execute(receivEvent.url, AppUtils.getAudioFilePath(getContext(), sentEvent.group_id));
						}
					}
				} else {
					// The server already has this recording, so the local copy is deleted and the
					// next waiting file is tried.
					if (receivEvent.message.equals("Audio upload already complete")) {
						new File(AppUtils.getAudioFilePath(getContext(), sentEvent.group_id)).delete();
						//check any file left
						isAudioFileNeededUpload();
					}
				}
			}
		}
	}

	/**
	 * isAlarmActive and isCalling are static flags guarded by separate locks, so reading one never
	 * waits on the other.
	 */
	public static void setIsAlarmActivated(boolean isActived) {
		synchronized (lockAlarm) {
			isAlarmActive = isActived;
		}
	}

	public static boolean isAlarmActived() {
		synchronized (lockAlarm) {
			return isAlarmActive;
		}
	}

	public static boolean isCalling() {
		synchronized (lockCall) {
			return isCalling;
		}
	}

	public static void setIsCalling(boolean isActived) {
		synchronized (lockCall) {
			isCalling = isActived;
		}
	}

	/**
	 * group_id comes from the bundle, which getEmergencyId fills for the group it looked up.
	 */
	private EmergencyToEvent generateGetUrlEvent(Bundle bundle) {
		EmergencyToEvent emergencyToEvent = new EmergencyToEvent();
		emergencyToEvent.emergency_id = bundle.getLong("emergency_id");
		emergencyToEvent.user_audio = "get_url";
		emergencyToEvent.language = AppUtils.getLanguage();
		emergencyToEvent.eventType = "get_audio_url";
		emergencyToEvent.audio = true;
		emergencyToEvent.group_id = bundle.getString("group_id");
		// State "audio" keeps this event from being treated as an unfinished emergency by
		// checkQueueState.
		emergencyToEvent.state = "audio";
		emergencyToEvent.device_mac = bundle.getString("device_mac");

		saveEventToLocalData(emergencyToEvent);
		return emergencyToEvent;
	}

	/**
	 * Builds an audio_fail event carrying the given error code. Unlike generateGetUrlEvent, it
	 * takes the group id from mRecordGroupId rather than the bundle, and it adds a client time.
	 */
	private EmergencyToEvent generateRecordFailEvent(Bundle bundle, int errorCode) {
		EmergencyToEvent emergencyToEvent = new EmergencyToEvent();
		emergencyToEvent.audio = true;
		emergencyToEvent.client_time = AppFramework.getISOtime();
		emergencyToEvent.emergency_id = bundle.getLong("emergency_id");
		emergencyToEvent.user_audio = "fail";
		emergencyToEvent.language = AppUtils.getLanguage();
		emergencyToEvent.eventType = "audio_fail";
		emergencyToEvent.group_id = mRecordGroupId;
		emergencyToEvent.state = "audio";
		emergencyToEvent.device_mac = bundle.getString("device_mac");
		emergencyToEvent.error_code = errorCode;

		saveEventToLocalData(emergencyToEvent);
		return emergencyToEvent;
	}

	/**
	 * Builds the audio_upload_complete event for the same emergency and group as the get_audio_url
	 * request, adding the MediaPlayer duration in milliseconds and the sender name. Recipients are
	 * copied from the agent of the event's MAC; with no agent they stay null.
	 */
	private EmergencyToEvent generateUploadCompleteEvent(EmergencyToEvent fromEvent, int duration) {
		List<EmailEvent.Recipient> email_recipients = null;
		List<SmsEvent.SmsRecipient> sms_recipients = null;
		String userName = PreferenceCrypto.getEncryptedString(sp, "user_name", "encryption_user_name");

		Agent agent = mAgents.get(fromEvent.device_mac);

		EmergencyToEvent emergencyToEvent = new EmergencyToEvent();
		if (agent != null) {
			if (agent.getEmailEvent() != null) {
				email_recipients = agent.getEmailEvent().getRecipients();
			}
			if (agent.getSmsEvent() != null) {
				sms_recipients = agent.getSmsEvent().getRecipients();
			}
			if (agent.getLineEvent() != null && agent.getLineEvent().getRecipients().size() > 0) {
				// The blanks are applied to the object from getCloneLineEvent, not the agent's own
				// LineEvent, and only when at least one recipient exists. Content, category and
				// type are emptied so the recipients go out without the message text.
				emergencyToEvent.lineEvent = agent.getCloneLineEvent();
				emergencyToEvent.lineEvent.content = "";
				emergencyToEvent.lineEvent.category = "";
				emergencyToEvent.lineEvent.type = "";
			}
			if (agent.getWxEvent() != null && agent.getWxEvent().getRecipients().size() > 0) {
				emergencyToEvent.wxEvent = agent.getCloneWxEvent();
				emergencyToEvent.wxEvent.content = "";
				emergencyToEvent.wxEvent.category = "";
				emergencyToEvent.wxEvent.type = "";
			}
		}

		emergencyToEvent.duration = duration;
		emergencyToEvent.audio = true;
		emergencyToEvent.client_time = AppFramework.getISOtime();
		emergencyToEvent.emergency_id = fromEvent.emergency_id;
		emergencyToEvent.user_audio = "complete";
		emergencyToEvent.language = AppUtils.getLanguage();
		emergencyToEvent.eventType = "audio_upload_complete";
		emergencyToEvent.group_id = fromEvent.group_id;
		emergencyToEvent.state = "audio";
		emergencyToEvent.email_recipients = email_recipients;
		emergencyToEvent.sms_recipients = sms_recipients;
		emergencyToEvent.sender_name = userName;

		saveEventToLocalData(emergencyToEvent);
		return emergencyToEvent;
	}

	/**
	 * Looks up the emergency id and MAC for a group, preferring the queued event over sent records
	 * in the database. From the database, the id comes from the last record and the MAC from the
	 * first. With nothing found, the id stays 0, which isAudioFileNeededUpload treats as not
	 * ready.
	 */
	private Bundle getEmergencyId(String groupId) {
		Bundle bundle = new Bundle();

		long emergencyId = 0;
		String mac = "";

		EmergencyToEvent toEvent = AppFramework.getExchangeEngine().getEmergencyEventFromQueue(groupId);
		if (toEvent != null) {
			emergencyId = toEvent.emergency_id;
			mac = toEvent.device_mac;
		} else {
			List<DeviceRecord> records = DatabaseHelper.getSentEmergencyEvents(groupId);
			if (records.size() > 0) {
				emergencyId = records.get(records.size() - 1).emergencyId;
				mac = records.get(0).deviceMac;
			}
		}

		bundle.putLong("emergency_id", emergencyId);
		bundle.putString("device_mac", mac);
		bundle.putString("group_id", groupId);

		return bundle;
	}

	public boolean isAudioRecording() {
		return mIsBindRecorder;
	}

	public boolean isRecordEnable() {
		return !isAudioRecording();
	}

	/**
	 * Returns false without doing anything while a recorder is already bound. Otherwise it binds
	 * RecordHandler, whose connection starts the recording, and sets an alarm to stop it after
	 * AUDIO_RECORD_TIME. Request code 1030 must match the one stopRecord cancels.
	 */
	public boolean startRecord(String groupId, RecordHandler.RecordCallback recordCallback) {
		if (!mIsBindRecorder) {
			mRecordGroupId = groupId;
			mStateRecordCallback = recordCallback;

			Context context = getContext().getApplicationContext();
			Intent intent = new Intent(context, RecordHandler.class);
			context.bindService(intent, mRecordConnection, Context.BIND_AUTO_CREATE);

			// Set right after binding, before the service connects, so a second call is refused at
			// once.
			mIsBindRecorder = true;

			AlarmHelper.setAlarm("com.alrono.wiso.stop_audio_record", 1030, AUDIO_RECORD_TIME);

			return true;
		} else {
			return false;
		}
	}

	public void stopRecord() {
		if (mIsBindRecorder) {
			AlarmHelper.cancelAlarm("com.alrono.wiso.stop_audio_record", 1030);

			// The handler is null before the service connects or after it was killed.
			if (mRecordHandler != null) {
				mRecordHandler.doStopRecord();
			}
			getContext().getApplicationContext().unbindService(mRecordConnection);

			// Cleared last, after unbinding, so isAudioFileNeededUpload can take the finished
			// file.
			mIsBindRecorder = false;
			mRecordHandler = null;
		}
	}

	/**
	 * Does nothing while an upload holds the sticky lock or a recording is in progress, so the
	 * file being recorded is not taken. Returns true whenever a file is waiting, even when no
	 * emergency id was found and no request is sent.
	 */
	public boolean isAudioFileNeededUpload() {
		//audio file left, sent upload message if uploading audio file list is empty
		if (EventBus.getDefault().getStickyEvent(RecordingAudioEvent.class) == null && !mIsBindRecorder) {
			File[] files = getAudioFiles();
			if (files != null && files.length > 0) {
				// Recording files are named after their group id: "g1.mp4" gives group "g1". Only
				// the first listed file is tried.
				Bundle bundle = getEmergencyId(files[0].getName().replace(".mp4", ""));
				if (bundle != null && 0L != bundle.getLong("emergency_id")) {
					sendEmergencyEvent(generateGetUrlEvent(bundle));
					return true;
				} else {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isAudioFileExist(String groupId) {
		String path = AppUtils.getAudioFilePath(getContext(), groupId);

		File file = new File(path);

		return file.exists();
	}

	/**
	 * Lists the recording folder under the app's files directory, creating it first if it is
	 * absent.
	 */
	private File[] getAudioFiles() {
		String path = getContext().getFilesDir().getAbsolutePath() + "/recording";
		File file = new File(path);

		if (!file.exists()) {
			file.mkdirs();
		}

		return file.listFiles();
	}

	/**
	 * Releases the sticky upload lock taken in onEmergencyEventSentFinish.
	 */
	public void removeRecordingUploadEvent() {
		//remove recording_file_upload message in sticky queue
		EventBus.getDefault().removeStickyEvent(RecordingAudioEvent.class);
	}
}
