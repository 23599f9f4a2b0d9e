/*
 * Displays one stored emergency history entry: its start time, the people each channel (call, SMS,
 * email, Line, WeChat) reached with success and failure counts, the first and last track
 * locations, an audio recording and a map link, plus a stop button for an entry whose state is not
 * "end". onCreate restores the entry from saved JSON when there is one, registers with EventBus
 * and folds every channel's recipients into recipientsByKey. onCreateView then binds all sections
 * from that map and sends map-URL and audio-check requests; their replies come back through the
 * onEventMainThread handlers. historyItem must already be set, through setItemEvent or saved
 * state, before onCreate runs, because every binding step reads it without a null check.
 */
package com.alrono.wisoapp.view.HistoryList;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.DateUtils;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.SnapshotImageListener;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.CheckUserAudioFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.CheckUserAudioToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.HistoryMapUrlFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.HistoryMapUrlToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RecordingAudioEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmailEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.TrackEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryEmailEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryEmailRecipient;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryItemEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryLineEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryLineRecipient;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistorySmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistorySmsRecipient;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryWxEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryWxRecipient;
import com.alrono.wisoapp.framework.state.StateManager;
import com.directau.fyndralert.R;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryEventFragment extends Fragment {
	private AQuery query;
	private SharedPreferences preferences;

	/**
	 * Set by setItemEvent or restored in onCreate; read by almost every method here.
	 */
	private HistoryItemEvent historyItem;
	private LinearLayout smsGroup;
	private LinearLayout emailGroup;
	private LinearLayout callGroup;
	private LinearLayout lineGroup;
	private LinearLayout wxGroup;
	private Map<String, RecipientSummary> recipientsByKey = new LinkedHashMap<>();
	/**
	 * Read once on the main thread so LocationLookupTask can use it from its background thread
	 * without touching resources.
	 */
	private String noLocationPermissionText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Round trip with onSaveInstanceState; parseHistoryItem yields null if Jackson cannot
			// read the string.
			historyItem = parseHistoryItem(savedInstanceState
					.getString("item_event"));
		}
		noLocationPermissionText = getActivity().getResources().getString(R.string.str_no_location_permission);
		// Registered before onCreateView sends the map and audio requests, so their replies are not missed.
		EventBus.getDefault().register(this);
		// Must run before onCreateView, which builds every recipient row from the map filled here.
		loadHistoryRecipients();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history_event,
				container, false);
		// Bound to rootView, so each later query.id(...) lookup searches this inflated layout.
		query = new AQuery(getActivity(), rootView);


		query.id(R.id.text_title).text(getActivity().getResources().getString(R.string.str_history));
		smsGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_sms_group);
		emailGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_email_group);
		callGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_call_group);
		lineGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_line_group);
		wxGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_wx_group);

		// Converts client_start_time from the short string form to the long display form through a
		// Date.
		query.id(R.id.txt_event_title).text(DateUtils.parseLongDateToString(
				DateUtils.parseStringShortToDate(historyItem.client_start_time)));

		// Loaded lazily; sendEndSms and sendEndEmail repeat the same check in case this has not
		// run yet.
		if (preferences == null){
			preferences = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
		}
		// The audio layout is shown here and again by the audio-check reply; it stays hidden when
		// the entry has no audio.
		if (historyItem.audio) { // audio=true
			query.id(R.id.layout_play_audio).visibility(View.VISIBLE);
		} else { // audio=false
			query.id(R.id.layout_play_audio).visibility(View.GONE);
		}
		bindActionSections();
		bindTrackSection();
		setupStopButton();
		// The reply arrives in onEventMainThread(HistoryMapUrlFromEvent), which wires the map
		// button.
		requestMapUrl();

		if (historyItem.audio) {
			// Shows a loading text until the CheckUserAudioFromEvent reply replaces it.
			requestRecordingAudio();
		} else {
			query.id(R.id.layout_play_audio).visibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate; replies arriving after this are not delivered
		// here.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Only delivered between onCreate and onDestroy, while this fragment is registered. A success
	 * result with a nonzero error_code leaves the play button dimmed.
	 */
	public void onEventMainThread(CheckUserAudioFromEvent from) {
		// Any reply makes the audio layout visible, whatever its result.
		query.id(R.id.layout_play_audio).visibility(View.VISIBLE);
		if (from.result.equals("success")) {
			if (from.error_code != 0) { // error_code != 0
				query.id(R.id.text_recording_description).text("Error code:" + from.error_code);

				// The sticky event keeps the last upload status even when it was posted before
				// this fragment existed, so an upload still in progress for this emergency
				// replaces the error code text with the upload message.
				RecordingAudioEvent recording = EventBus.getDefault().getStickyEvent(RecordingAudioEvent.class);
				if (recording != null) {
					if (recording.emergencyId == historyItem.emergency_id) {
						if (recording.status.equals("recording_file_uploading") == true) {
							query.id(R.id.text_recording_description).text(R.string.str_audio_upload);
						}
					}
				}

				query.id(R.id.btn_play_audio).getImageView().setAlpha(0.2f);
			} else { // error_code == 0
				query.id(R.id.text_recording_description).visibility(View.GONE);
				// The listener opens the recording URL with ACTION_VIEW and does nothing for an
				// empty URL.
				query.id(R.id.layout_play_audio).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (from.url.length() > 0) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(from.url));
							startActivity(intent);
						}
					}
				});
				query.id(R.id.btn_play_audio).getImageView().setAlpha(1f);
			}
		} else {
			// A failed check shows a dedicated message for the whistle-disabled code; any other
			// code is substituted into the general error string, e.g. code 5 fills the format
			// placeholder with "5".
			if (from.error_code == StateManager.RECORD_ERROR_CODE_WHISTLE_DISABLE) {
				query.id(R.id.text_recording_description).text(R.string.str_whistle_activation_recording_disabled);
			} else {
				String error = getResources().getString(R.string.str_err_audio_general);
				error = String.format(error, String.valueOf(from.error_code));
				query.id(R.id.text_recording_description).text(error);
			}
			query.id(R.id.btn_play_audio).getImageView().setAlpha(0.2f);
		}
	}

	/**
	 * Only a success reply attaches a click handler to btn_open_map; on failure the button keeps
	 * whatever handler it had.
	 */
	public void onEventMainThread(HistoryMapUrlFromEvent from) {
		if (from.result.equals("success")) {
			query.id(R.id.btn_open_map).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (from.url.length() > 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(from.url));
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Pairs with the uploading text set above: once this emergency's upload finishes, the audio
	 * check is sent again so the play button can become active.
	 */
	public void onEventMainThread(RecordingAudioEvent recording) {
		if (recording.emergencyId == historyItem.emergency_id) {
			if (recording.status.equals("recording_file_upload_finish") == true) {
				requestRecordingAudio();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (historyItem != null){
			// Stored under the same "item_event" key that onCreate reads back.
			outState.putString("item_event", toJsonObject(historyItem).toString());
		}
	}

	/**
	 * Method for parsing json string to history item
	 */
	private HistoryItemEvent parseHistoryItem(String jsonString){
		// Returns null when Jackson throws an IOException; the trace is printed and nothing else
		// is reported.
		HistoryItemEvent item = null;
		ObjectMapper mapper = new ObjectMapper();

		try {
			item = mapper.readValue(jsonString, HistoryItemEvent.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * Method for parsing event object to json
	 */
	private JSONObject toJsonObject(Object object){
		// Goes through a Jackson string and then org.json parsing; returns null if either step
		// throws.
		JSONObject jsonObject = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			String jsonString = mapper.writeValueAsString(object);
			jsonObject = new JSONObject(jsonString);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Without saved state this must be called before the fragment's onCreate.
	 */
	public void setItemEvent(HistoryItemEvent itemEvent){
		historyItem = itemEvent;
	}

	private void requestRecordingAudio() {
		query.id(R.id.text_recording_description).text(R.string.str_loading);

		CheckUserAudioToEvent to = new CheckUserAudioToEvent(historyItem.emergency_id);
		// Asks the server about this emergency's recording; the answer comes back as
		// CheckUserAudioFromEvent.
		AppFramework.getExchangeEngine().sendCheckUserAudioRequest(to);
	}

	private void bindActionSections() {
		// A call_id of "0" hides the call group; any other value shows one call row built from
		// callEvent.
		if (historyItem.callEvent.call_id.equals("0")){
			callGroup.setVisibility(View.GONE);
		} else {
			callGroup.setVisibility(View.VISIBLE);
			//set title
			TextView callTitle = (TextView)callGroup.findViewById(R.id.text_action_title);
			callTitle.setText(getActivity().getResources().getString(R.string.str_call));

			bindRecipientRows(callGroup, "@call");
		}
		//set table contents
		if (historyItem.smsEvents == null){
			smsGroup.setVisibility(View.GONE);
		} else {
			smsGroup.setVisibility(View.VISIBLE);
			//set title
			TextView smsTitle = (TextView)smsGroup.findViewById(R.id.text_action_title);
			smsTitle.setText(getActivity().getResources().getString(R.string.str_sms));

			bindRecipientRows(smsGroup, "@sms");
		}

		// A group is hidden when its event list is null; Line and WeChat are also hidden when the
		// first event's recipient list is empty.
		if (historyItem.lineEvents == null) {
			lineGroup.setVisibility(View.GONE);
		} else {
			if (historyItem.lineEvents.get(0).getHistoryRecipients().size() == 0) {
				lineGroup.setVisibility(View.GONE);
			} else {
				lineGroup.setVisibility(View.VISIBLE);
				// set title
				lineGroup.findViewById(R.id.img_line_title).setVisibility(View.VISIBLE);
				lineGroup.findViewById(R.id.text_action_title).setVisibility(View.GONE);
				bindRecipientRows(lineGroup, "@line");
			}
		}

		if (historyItem.wxEvents == null) {
			wxGroup.setVisibility(View.GONE);
		} else {
			if (historyItem.wxEvents.get(0).getHistoryRecipients().size() == 0) {
				wxGroup.setVisibility(View.GONE);
			} else {
				wxGroup.setVisibility(View.VISIBLE);
				// set title
				wxGroup.findViewById(R.id.img_wx_title).setVisibility(View.VISIBLE);
				wxGroup.findViewById(R.id.text_action_title).setVisibility(View.GONE);
				bindRecipientRows(wxGroup, "@weixin");
			}
		}

		if (historyItem.emailEvents == null){
			emailGroup.setVisibility(View.GONE);
		} else {
			emailGroup.setVisibility(View.VISIBLE);
			//set title
			TextView emailTitle = (TextView)emailGroup.findViewById(R.id.text_action_title);
			emailTitle.setText(getActivity().getResources().getString(R.string.str_email));

			bindRecipientRows(emailGroup, "@email");
		}

		// The no-data text appears only when email, SMS, Line and WeChat are all null and call_id is "0".
		if ((historyItem.emailEvents == null)  &&
				(historyItem.smsEvents == null) &&
				(historyItem.lineEvents == null) &&
				(historyItem.wxEvents == null) &&
				(historyItem.callEvent.call_id.equals("0"))){
			query.id(R.id.text_action_no_data).visibility(View.VISIBLE).text(R.string.str_histroy_no_data);
		}
	}

	/**
	 * Each group has exactly three row layouts. A row matches when its key ends with keyType.
	 */
	private void bindRecipientRows(LinearLayout groupLayout, String keyType) {
		RelativeLayout layout1st = (RelativeLayout) groupLayout.findViewById(R.id.layout_receiver_01);
		RelativeLayout layout2nd = (RelativeLayout) groupLayout.findViewById(R.id.layout_receiver_02);
		RelativeLayout layout3rd = (RelativeLayout) groupLayout.findViewById(R.id.layout_receiver_03);

		// Keeps the map's insertion order, so row one is the first matching recipient added.
		List<RecipientSummary> recipientsByType = new ArrayList<>();
		if (recipientsByKey.keySet() != null){
			for (String key: recipientsByKey.keySet()) {
				if (key.endsWith(keyType)){
					recipientsByType.add(recipientsByKey.get(key));
				}
			}
		}

		int numRecipients = recipientsByType.size();
		// Two "@sms" keys, for example, give case 2: rows one and two are bound and row three is
		// hidden. With zero or more than three matches the default branch binds and hides nothing,
		// leaving the rows as the layout defines them.
		switch (numRecipients) {
			case 1:
				layout2nd.setVisibility(View.GONE);
				layout3rd.setVisibility(View.GONE);
				bindRecipientRow(layout1st, recipientsByType.get(0), keyType);
				break;
			case 2:
				layout3rd.setVisibility(View.GONE);
				bindRecipientRow(layout1st, recipientsByType.get(0), keyType);
				bindRecipientRow(layout2nd, recipientsByType.get(1), keyType);
				break;
			case 3:
				bindRecipientRow(layout1st, recipientsByType.get(0), keyType);
				bindRecipientRow(layout2nd, recipientsByType.get(1), keyType);
				bindRecipientRow(layout3rd, recipientsByType.get(2), keyType);
				break;
			default: break;
		}
	}

	/**
	 * Email, SMS and call rows show the address and a contact photo found through the device
	 * contacts. Line and WeChat rows hide the address, which holds an image URL or member id, show
	 * the default photo and hand that stored address to ImageLoader.
	 */
	private void bindRecipientRow(RelativeLayout row, RecipientSummary summary, String keyType) {
		TextView nameView = (TextView) row.findViewById(R.id.text_action_name);
		TextView infoView = (TextView) row.findViewById(R.id.text_action_info);
		TextView successView = (TextView) row.findViewById(R.id.text_action_success_count);
		TextView failView = (TextView) row.findViewById(R.id.text_action_fail_count);
		ImageView photoView = (ImageView) row.findViewById(R.id.img_action_photo);

		// The divider and device info views of the shared row layout are never used here.
		row.findViewById(R.id.line_group_divider).setVisibility(View.GONE);
		row.findViewById(R.id.text_device_action_info).setVisibility(View.GONE);

		nameView.setText(summary.name);
		infoView.setText(summary.address);
		// Counts come from loadHistoryRecipients; a row with no results shows 0 and 0.
		successView.setText(String.valueOf(summary.successCount));
		failView.setText(String.valueOf(summary.failCount));
		if (!keyType.equals("@line") && !keyType.equals("@weixin")) {
			infoView.setVisibility(View.VISIBLE);
			loadContactPhoto(summary.address, photoView);
		} else {
			infoView.setVisibility(View.GONE);
			photoView.setImageResource(R.drawable.img_common_contact_photo_default);
			ImageLoader.getInstance().loadImage(summary.address, new SnapshotImageListener(photoView, 146));
		}
	}

	private void bindTrackSection() {
		if (historyItem.trackEvents != null){
			// The first track event gives the start and the last gives the end; with a single
			// event both show the same point and time.
			final TrackEvent startTrackEvent = historyItem.trackEvents.get(0);
			final TrackEvent endTrackEvent =
					historyItem.trackEvents.get(historyItem.trackEvents.size() - 1);

			resolveLocation(query.id(R.id.text_start_location).getTextView(), startTrackEvent.location);
			query.id(R.id.text_start_track_time).text(formatShortTime(startTrackEvent.timestamp));

			// The two literals differ, so delay is 0 and the end lookup is posted to run on a
			// later pass of the main looper.
			int delay = "australia".equals("china") ? 3000 : 0;
			Handler delayedHandler = new Handler();
			delayedHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resolveLocation(query.id(R.id.text_end_location).getTextView(), endTrackEvent.location);
				}
			}, delay);

			query.id(R.id.text_end_track_time).text(formatShortTime(endTrackEvent.timestamp));

			// This row opens map_url from the history item, separate from the URL that
			// btn_open_map gets from the server reply.
			query.id(R.id.layout_track).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (historyItem.map_url.length() > 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(historyItem.map_url));
						startActivity(intent);
					}
				}
			});
		} else {
			// Without track events every location view is hidden and the no-data text takes their
			// place.
			query.id(R.id.layout_track).clickable(false);
			query.id(R.id.btn_open_map).visibility(View.INVISIBLE);
			query.id(R.id.text_start_location).visibility(View.INVISIBLE);
			query.id(R.id.imageView6).visibility(View.INVISIBLE);
			query.id(R.id.text_start_track_time).visibility(View.INVISIBLE);
			query.id(R.id.imageView8).visibility(View.INVISIBLE);
			query.id(R.id.text_end_location).visibility(View.INVISIBLE);
			query.id(R.id.text_end_track_time).visibility(View.INVISIBLE);

			query.id(R.id.text_location_no_data).visibility(View.VISIBLE).text(R.string.str_histroy_no_data);
		}
	}

	private String formatShortTime(String timeString) {
		// Formats the time as hours and minutes and maps a null result to an empty string.
		String time = DateUtils.parseDateShort(timeString, "HH:mm");
		return time == null ? "" : time;
	}

	/**
	 * Falls back to the default drawable when no contact matches the address or the contact has no
	 * photo.
	 */
	private void loadContactPhoto(String address, ImageView imageView) {
		String id = findContactId(address);
		if (id.length() > 0) {
			Bitmap bitmap = fetchContactPhoto(id);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.img_common_contact_photo_default);
			}
		} else {
			imageView.setImageResource(R.drawable.img_common_contact_photo_default);
		}
	}

	private Bitmap fetchContactPhoto(String id) {
		InputStream photoDataStream = null;
		Bitmap photo = null;
		// From M onward the photo is read only when READ_CONTACTS is granted. Below M it is read
		// without a check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				// The id is the numeric contact id string from findContactId; it is appended to
				// the contacts URI to open that contact's photo.
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
				photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
						getActivity().getContentResolver(), uri);
			}
		} else {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
			photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
					getActivity().getContentResolver(), uri);
		}


		if (photoDataStream != null) {
			// Decoded before closing; a failed decode leaves photo null and the caller shows the
			// default image.
			photo = BitmapFactory.decodeStream(photoDataStream);
			try {
				photoDataStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return photo;
	}

	private void resolveLocation(TextView addressTextView, String pointString) {
		// Each call starts its own AsyncTask; the text is set in onPostExecute on the main thread.
		new LocationLookupTask(addressTextView, getActivity()).execute(pointString);
	}

	/**
	 * Merges every channel's recipients into recipientsByKey with per-channel counting rules.
	 * Email and SMS add one count per recipient status. Line and WeChat count events and copy
	 * running totals onto their recipients. A call adds a single entry with one success or one
	 * failure.
	 */
	private void loadHistoryRecipients() {
		//get recipients for email recipients 
		if (historyItem.emailEvents != null){
			for (int j = 0; j < historyItem.emailEvents.size(); j++){
				HistoryEmailEvent itemEmail = historyItem.emailEvents.get(j);
				int numberOfRecipientsEmail = itemEmail.getHistoryRecipients().size();
				for (int i = 0; i < numberOfRecipientsEmail; i++) {
					List<HistoryEmailRecipient> itemEmailRecipients = historyItem.emailEvents.get(j).getHistoryRecipients();
					// Email recipients from every event are added, but only once per address; a
					// later event's name for the same address is ignored.
					if (recipientsByKey.get(itemEmailRecipients.get(i).recipient_email + "@email") == null) {
						RecipientSummary summary = new RecipientSummary();
						summary.name = itemEmailRecipients.get(i).recipient_name;
						summary.address = itemEmailRecipients.get(i).recipient_email;
						recipientsByKey.put(summary.address + "@email", summary);
					}
				}

				if (itemEmail.getHistoryRecipients() != null) {
					// Counts add up across events: one address marked "success" in one event and
					// anything else in another ends with 1 success and 1 failure.
					for (HistoryEmailRecipient recipient : itemEmail.getHistoryRecipients()) {
						RecipientSummary summary = recipientsByKey.get(recipient.recipient_email + "@email");
						if (summary != null) {
							if (recipient.status.equals("success")) {
								summary.successCount++;
							} else {
								summary.failCount++;
							}
						}
					}
				}
			}
		}

		//get recipients for SMS
		if (historyItem.smsEvents != null){
			for (int j = 0; j < historyItem.smsEvents.size(); j++){
				HistorySmsEvent itemSms = historyItem.smsEvents.get(j);
				RecipientSummary summary;
				// SMS summaries come only from the first event; numbers appearing only in later
				// events find no summary and are not counted.
				if (j == 0) {
					int numberOfRecipientsSms = itemSms.getHistoryRecipients().size();
					List<HistorySmsRecipient> itemSmsRecipients = itemSms.getHistoryRecipients();
					for (int i = 0; i < numberOfRecipientsSms; i++) {
						summary = new RecipientSummary();
						summary.name = itemSmsRecipients.get(i).recipient_name;
						summary.address = itemSmsRecipients.get(i).recipient_number;
						recipientsByKey.put(summary.address + "@sms", summary);
					}
				}
				if (itemSms.getHistoryRecipients() != null) {
					for (HistorySmsRecipient recipient : itemSms.getHistoryRecipients()) {
						summary = recipientsByKey.get(recipient.recipient_number + "@sms");
						if (summary != null) {
							if (recipient.status.equals("success")) {
								summary.successCount++;
							} else {
								summary.failCount++;
							}
						}
					}
				}
			}
		}

		// get recipients for Line
		if (historyItem.lineEvents != null) {
			int successCount = 0;
			int failCount = 0;
			for (int i = 0; i < historyItem.lineEvents.size(); i++) {
				HistoryLineEvent lineEvent = historyItem.lineEvents.get(i);

				// The status belongs to the whole Line event, so these are running counts of
				// events, not of recipients.
				if (lineEvent.status.equals("success")) {
					successCount++;
				} else {
					failCount++;
				}

				RecipientSummary summary;
				if (i == 0) {
					int numberOfRecipients = lineEvent.getHistoryRecipients().size();
					List<HistoryLineRecipient> itemRecipients = lineEvent.getHistoryRecipients();
					for (int j = 0; j < numberOfRecipients; j++) {
						summary = new RecipientSummary();
						summary.name = itemRecipients.get(j).name;
						summary.address = itemRecipients.get(j).img_url;
						recipientsByKey.put(summary.address + "@line", summary);
					}
				}

				if (lineEvent.getHistoryRecipients() != null) {
					for (HistoryLineRecipient recipient : lineEvent.getHistoryRecipients()) {
						summary = recipientsByKey.get(recipient.img_url + "@line");
						if (summary != null) {
							// Totals are assigned, not added, so a recipient ends with the totals
							// as of the last event it appears in. Three events with success,
							// failed, success give a recipient in all three 2 and 1; one only in
							// the first event keeps 1 and 0.
							summary.successCount = successCount;
							summary.failCount = failCount;
						}
					}
				}
			}
		}

		// get recipients for Wechat
		if (historyItem.wxEvents != null) {
			int successCount = 0;
			int failCount = 0;
			for (int i = 0; i < historyItem.wxEvents.size(); i++) {
				HistoryWxEvent wxEvent = historyItem.wxEvents.get(i);

				// Same scheme as Line, using the boolean success flag instead of a status string.
				if (wxEvent.success) {
					successCount++;
				} else {
					failCount++;
				}

				RecipientSummary summary;
				if (i == 0) {
					int numberOfRecipients = wxEvent.getHistoryRecipients().size();
					List<HistoryWxRecipient> itemRecipients = wxEvent.getHistoryRecipients();
					for (int j = 0; j < numberOfRecipients; j++) {
						summary = new RecipientSummary();
						summary.name = itemRecipients.get(j).nickname;
						summary.address = itemRecipients.get(j).member_id;
						recipientsByKey.put(summary.address + "@weixin", summary);
					}
				}

				if (wxEvent.getHistoryRecipients() != null) {
					for (HistoryWxRecipient recipient : wxEvent.getHistoryRecipients()) {
						summary = recipientsByKey.get(recipient.member_id + "@weixin");
						if (summary != null) {
							summary.successCount = successCount;
							summary.failCount = failCount;
						}
					}
				}
			}
		}

		if (!historyItem.callEvent.call_id.equals("0")){
			RecipientSummary summary = new RecipientSummary();
			summary.name = historyItem.callEvent.callee;
			summary.address = historyItem.callEvent.phone_number;
			// Any status other than "success" counts as a failure, so a call row always shows 1
			// and 0 or 0 and 1.
			if (historyItem.callEvent.status.equals("success")){
				summary.successCount++;
			} else {
				summary.failCount++;
			}
			recipientsByKey.put(summary.address + "@call", summary);
		}
	}

	private void setupStopButton() {
		// Shown for any state other than "end". A click with a network connection sends the end
		// SMS, the end email and the end event, hides the button and asks for the history list
		// again. Without a connection only the no-connection dialog command is posted.
		if (!historyItem.state.equals("end")){
			query.id(R.id.stop_button).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppFramework.getNetworkManager().isConnected()) {
						sendEndSms();
						sendEndEmail();
						sendEndEvent();
						// change button state
						query.id(R.id.stop_button).visibility(View.GONE);
						//Go to list to get recent history
						AppFramework.getExchangeEngine().sendRetrieveHistory(new HistoryToEvent());
					} else {
						EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DIALOG_NO_CONNECTION));
					}
				}
			});
		} else {
			query.id(R.id.stop_button).visibility(View.INVISIBLE);
		}
	}

	private void sendEndSms(){
		if (historyItem.smsEvents != null) {
			if (preferences == null) {
				preferences = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
			}

			//Get user name from preference
			String userName = PreferenceCrypto.getEncryptedString(preferences, "user_name", "encryption_user_name");

			String startTimeInString = AppFramework.getISOtime();

			//Initial emergency to
			EmergencyToEvent emergencyTo = new EmergencyToEvent(startTimeInString,
					false,
					"end sms",
					historyItem.emergency_id, historyItem.trigger, historyItem.device_mac,
					historyItem.device_name, historyItem.isBlockDevice);
			emergencyTo.sendEndMessage = true;
			emergencyTo.eventType = "end sms";
			emergencyTo.smsEvent = new SmsEvent();
			emergencyTo.smsEvent.type = "send";
			// The message body is the user name as shaped by AppUtils.formatUserName with a limit
			// argument of 40.
			emergencyTo.smsEvent.content = AppUtils.formatUserName(userName, 40);
			emergencyTo.smsEvent.category = EmergencyToEvent.CATEGORY_END;
			// the first sms event holds the recipients
			emergencyTo.smsEvent.recipients = (List<SmsEvent.SmsRecipient>) (List) historyItem.smsEvents.get(0).recipients;

			AppFramework.getExchangeEngine().sendEmergencyRequest(emergencyTo);
		}
	}

	private void sendEndEmail(){
		if (historyItem.emailEvents != null) {

			if (preferences == null) {
				preferences = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
			}

			//Get user name from preference
			String userName = PreferenceCrypto.getEncryptedString(preferences, "user_name", "encryption_user_name");

			String startTimeInString = AppFramework.getISOtime();

			//Initial emergency to
			EmergencyToEvent emergencyTo = new EmergencyToEvent(startTimeInString,
					false,
					"end email",
					historyItem.emergency_id, historyItem.trigger,
					historyItem.device_mac,
					historyItem.device_name, historyItem.isBlockDevice);

			emergencyTo.sendEndMessage = true;
			emergencyTo.eventType = "end email";
			emergencyTo.emailEvent = new EmailEvent();
			emergencyTo.emailEvent.type = "send";
			emergencyTo.emailEvent.content = AppUtils.formatUserName(userName, 40);
			emergencyTo.emailEvent.category = EmergencyToEvent.CATEGORY_END;
			// the first email event holds the recipients
			emergencyTo.emailEvent.recipients = (List<EmailEvent.Recipient>) (List) historyItem.emailEvents.get(0).recipients;

			AppFramework.getExchangeEngine().sendEmergencyRequest(emergencyTo);
		}
	}

	private void sendEndEvent(){
		// Sent even when the entry has no SMS or email events; unlike those two it sets no
		// sendEndMessage flag.
		String startTimeInString = AppFramework.getISOtime();

		//Initial emergency to
		EmergencyToEvent emergencyTo = new EmergencyToEvent(startTimeInString,
				false,
				"end",
				historyItem.emergency_id, historyItem.trigger,
				historyItem.device_mac,
				historyItem.device_name, historyItem.isBlockDevice);
		emergencyTo.eventType = "end";
		// The local AppEvent is posted only when connected, while the server request below is sent
		// either way.
		if (AppFramework.getNetworkManager().isConnected()){
			EventBus.getDefault().post(new AppEvent(AppEvent.EventType.EMERGENCY_EVENT,
					"end",
					"0",
					"0"));
		}
		AppFramework.getExchangeEngine().sendEmergencyRequest(emergencyTo);
	}

	/**
	 * One row's data: a display name, an address used both as key prefix and photo source, and
	 * counts that start at zero.
	 */
	private class RecipientSummary {

		public String name;
		public String address;
		public int successCount = 0;
		public int failCount = 0;
	}

	@SuppressLint("NewApi")
	private class LocationLookupTask extends AsyncTask<String, Integer, String> {

		public TextView locationView;
		public Activity activity;

		public LocationLookupTask(TextView locationView, Activity activity){
			this.locationView = locationView;
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... point) {
			String address = null;
			if (point[0] != null){
				// Expects exactly "latitude,longitude", e.g. "-33.8,151.2" gives lat -33.8 and
				// lang 151.2.
				String[] parsedPoint = point[0].split(",");
				double lat = Double.parseDouble(parsedPoint[0]);
				double lang = Double.parseDouble(parsedPoint[1]);
				// -1,-1 marks a point recorded without location permission
				if (lat != -1.0 || lang != -1.0) {
					try {
						StringBuilder strAdd = new StringBuilder();

						// The literals differ, so this early return does not run and the geocoder
						// is always used.
						if ("australia".equals("china")) {
							return strAdd.toString();
						}

						Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
						// Up to 100 results are requested, but only the first is read.
						List<Address> addresses = geocoder.getFromLocation(lat, lang, 100);

						if (addresses != null && !addresses.isEmpty()) {
							// Lines one and two are appended only when present; an empty result
							// leaves an empty string.
							strAdd.append(addresses.get(0).getAddressLine(0));
							if (addresses.get(0).getAddressLine(1) != null) {
								strAdd.append(addresses.get(0).getAddressLine(1));
							}
							if (addresses.get(0).getAddressLine(2) != null) {
								strAdd.append(addresses.get(0).getAddressLine(2));
							}
						}

						return strAdd.toString();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					address = noLocationPermissionText;
				}
			}

			return address;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so the view can be updated directly.
			locationView.setText(result);
		}
	}

	private void requestMapUrl() {
		// The reply comes back as HistoryMapUrlFromEvent and is handled by the matching
		// onEventMainThread.
		HistoryMapUrlToEvent to = new HistoryMapUrlToEvent(historyItem.emergency_id);
		AppFramework.getExchangeEngine().sendCheckMapUrlRequest(to);
	}

	/**
	 * Looks up the contact id for an address. An address containing "@" is searched in the email
	 * data table, any other in the phone table. Before M the query always runs; from M it runs
	 * unless WRITE_CONTACTS is denied. It returns "" when the query is skipped or no row matches.
	 */
	private String findContactId(String address) {
		Uri uri;
		String[] projection;
		String selection;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_DENIED) {
			if (address.contains("@")) {
				uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
				projection = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID };
				selection = ContactsContract.CommonDataKinds.Email.DATA + " = ?";

			} else {
				uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
				projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
				selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
			}

			Cursor cur = null;
			try {
				cur = getActivity().getContentResolver().query(
						uri,
						projection,
						selection,
						new String[] { address },
						null);
				cur.moveToFirst();
				// Phone.CONTACT_ID and Email.CONTACT_ID name the same "contact_id" column, so this
				// index works for either table.
				int id = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
				return cur.getString(id);
			} catch (CursorIndexOutOfBoundsException e) {
				e.printStackTrace();
			} finally {
				if (cur != null) {
					// The cursor is closed on every path, including the early return of the id.
					cur.close();
				}
			}
		}
		return "";
	}
}
