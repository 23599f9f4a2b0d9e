/*
 * Base fragment for editing up to three alert receivers of one channel type (SMS, email, call,
 * LINE or WEIXIN) on a device, along with that channel's message text. onCreate reads preferences
 * and the user name, then getData loads the device and the receivers whose stored type matches
 * displayType into slots keyed 1 to 3. Subclasses must set displayType before onCreate runs, and
 * must set aq and messageEdit before calling setReceiverLayout or setMessageEdit. Pick buttons
 * launch a system contact picker with request code 3002; onActivityResult turns the chosen row
 * into a Receiver for the abstract onPickResult, and handleResult places it in a slot and stores
 * it. Remove buttons confirm first, then either delete locally and close the gap or send a server
 * delete request for LINE and WEIXIN, and onPause writes the edited message back into the device
 * and saves it.
 */
package com.alrono.wisoapp.view.DeviceList.EditDevice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.BitmapUtils;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineDeleteToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent.WxDeleteToEvent;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Slot views follow the pattern layout_profile_0N, text_name_0N, text_detail_0N and img_photo_0N,
 * resolved by name at run time, with N equal to the receiver's key in receivers; position 0 is the
 * add button whose view is layout_photo_00.
 */
public abstract class PickContactFragment extends Fragment {
	/**
	 * Compared with pickedUri in onActivityResult to tell which list a contact was picked from.
	 */
	private static final Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	private static final Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
	/**
	 * Loaded by getData during onCreate and written back to the database in onPause; null before
	 * onCreate.
	 */
	protected Device device;
	/**
	 * Content URI the last email pick was launched with: either the email data list or the general
	 * contacts list. onActivityResult reads different columns for each, so the value is saved
	 * across recreation under the key email_uri.
	 */
	private Uri pickedUri;
	/**
	 * Set as a side effect of isOverLimit and read by buildString right after; it holds the SMS
	 * length limit for the last message checked.
	 */
	private int textLimit;
	private String userName;
	/**
	 * Number of CALL_PHONE requests made, persisted under call_permission_count. Below 2, a denial
	 * offers a retry; from 2 on, the user is sent to the app settings instead.
	 */
	private int callPermissionCount;

	/**
	 * Ordinals of these constants are stored as Receiver.type, so their order is part of the saved
	 * data.
	 */
	public static enum DisplayType {
		PICK_CONTACT_DISPLAY_TYPE_SMS,
		PICK_CONTACT_DISPLAY_TYPE_EMAIL,
		PICK_CONTACT_DISPLAY_TYPE_CALL,
		PICK_CONTACT_DISPLAY_TYPE_LINE,
		PICK_CONTACT_DISPLAY_TYPE_WEIXIN
	}

	protected DisplayType displayType;
	public SharedPreferences prefs;
	private AlertDialog permissionDialog;
	/**
	 * Numbers of the last picked contact; the choice dialog's listener reads this list when
	 * clicked, so it must stay unchanged until then.
	 */
	private List<String> phoneNumbers = new ArrayList<String>();
	private boolean isWizard;
	/**
	 * Receivers of the current type keyed by slot 1 to 3. New entries go at size + 1, and
	 * compactReceivers keeps the keys contiguous after a removal, so a key always names the views
	 * whose id ends in that digit.
	 */
	protected Map<Integer, Receiver> receivers = new LinkedHashMap<Integer, Receiver>();
	protected AQuery aq;
	protected TextView textView;
	protected EditText messageEdit;
	/**
	 * Sent with WEIXIN delete requests in confirmDelete.
	 */
	protected String wxMemberId;
	protected String deviceMac;
	/**
	 * Width of the default contact image in dp, set in onCreate; it is static, so every instance
	 * shares it.
	 */
	private static int photoWidth;
	/**
	 * Static and shared by all instances: 0 makes handleResult append the next picked receiver,
	 * while 1 to 3 makes it replace that slot. Each pick button stores its position here before
	 * launching the picker.
	 */
	protected static int selectedIndex = 0;

	/**
	 * Wraps source with target coloured red. Target must occur in source, since indexOf returning
	 * -1 would give an invalid span start. For source "Help from Ann" and target "Ann", the span
	 * covers indices 10 to 13.
	 */
	private SpannableStringBuilder highlightText(String source, String target) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		SpannableString sb = new SpannableString(source);
		sb.setSpan(new ForegroundColorSpan(Color.RED), source.indexOf(target), target.length() + source.indexOf(target),
				0);
		builder.append(sb);

		return builder;
	}

	/**
	 * Asks only on Android 6.0 and later, where runtime permissions exist; code 105 is the one
	 * onEventMainThread matches. The counter is bumped and saved at once, so the retry-or-settings
	 * choice survives restarts.
	 */
	private void requestCallPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				getActivity().requestPermissions(new String[] { Manifest.permission.CALL_PHONE },
						105);
				callPermissionCount++;
				prefs.edit().putInt("call_permission_count", callPermissionCount).apply();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shifts higher slots down after the one at position was removed, so keys stay 1..n. With
	 * receivers at 1, 2 and 3, removing 1 moves 2 to 1 and 3 to 2; removing 3 needs no move. The
	 * views are then redrawn from the map.
	 */
	private void compactReceivers(int position) {
		switch (position) {
			case 1:
				if (receivers.containsKey(2)) {
					receivers.put(1, receivers.remove(2));
				}
				if (receivers.containsKey(3)) {
					receivers.put(2, receivers.remove(3));
				}
				break;
			case 2:
				if (receivers.containsKey(3)) {
					receivers.put(2, receivers.remove(3));
				}
				break;
		}
		refreshReceiverViews();
	}

	/**
	 * LINE deletions need the server, so without a connection a disconnected-dialog command is
	 * posted on EventBus and no question is asked. Otherwise a confirmation dialog is shown, and
	 * only its positive button acts.
	 */
	private void confirmDelete(final int position, final DisplayType type) {
		if (type.equals(DisplayType.PICK_CONTACT_DISPLAY_TYPE_LINE) && !AppFramework.getNetworkManager().isConnected()) {
			EventBus.getDefault().post(
					new CommandEvent<>(
							CommandEvent.EventType.DIALOG_SERVER_DISCONNECTED));
		} else {
			showAlertDialog(getActivity(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// SMS and email receivers live only in the local database, so they are
							// deleted and the slots compacted at once.
							if (type.equals(DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS)
									|| type.equals(DisplayType.PICK_CONTACT_DISPLAY_TYPE_EMAIL)) {
								removeReceiver(position);
								compactReceivers(position);
							} else if (type.equals(DisplayType.PICK_CONTACT_DISPLAY_TYPE_LINE)) {
								LoadingDialog.show(getActivity());
								AppFramework.getExchangeEngine().sendLineDeleteEvent(new LineDeleteToEvent(getDeviceId(), receivers.get(position).detail));
							} else if (type.equals(DisplayType.PICK_CONTACT_DISPLAY_TYPE_WEIXIN)) {
								LoadingDialog.show(getActivity());
								AppFramework.getExchangeEngine().sendWxDeleteEvent(new WxDeleteToEvent(getDeviceId(), wxMemberId, receivers.get(position).detail));
							}
							break;

						default:
							break;
					}
				}
			}, getResources().getString(R.string.str_sz_del_contact_description),
					getResources().getString(R.string.str_cancel), getResources().getString(R.string.str_ok));
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showAlertDialog(Activity activity, DialogInterface.OnClickListener listener, String description,
								 String negBtn, String posBtn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(description)
				.setPositiveButton(posBtn, listener)
				.setNegativeButton(negBtn, listener);
		builder.create();
		builder.show();
	}

	/**
	 * Dismisses any dialog already showing, so only one is open at a time. With shouldRetry, the
	 * positive button asks for the permission again; otherwise it opens this app's system details
	 * page, where the permission can be granted by hand.
	 */
	private void showPermissionDialog(final boolean shouldRetry) {
		if (getActivity() != null) {
			if (permissionDialog != null) {
				permissionDialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(
					getActivity().getResources().getString(R.string.str_permission_call_phone))
					.setPositiveButton(shouldRetry ?
									getActivity().getResources().getString(R.string.str_permission_retry)
									: getActivity().getResources()
									.getString(R.string.str_permission_setting),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (getActivity() != null) {
								if (shouldRetry) {
									requestCallPermission();
								} else {
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri =
											Uri.fromParts("package", getActivity().getPackageName(), null);
									intent.setData(uri);
									getActivity().startActivityForResult(intent, 3002);
								}
							}
						}
					})
					.setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), null);
			permissionDialog = builder.create();
			permissionDialog.show();
		}
	}

	/**
	 * True when at least one installed activity handles the intent; the email picker uses it to
	 * fall back to the general contacts list.
	 */
	private boolean isIntentResolvable(Intent intent) {
		final List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent,
				0);
		return list.size() > 0;
	}

	/**
	 * Returns the user name shortened so the whole SMS fits the limit; the room left for the name
	 * is the limit minus the other characters. For a 60-character message with a 10-character name
	 * and a limit of 70, the name may use 70 - 50 = 20 characters.
	 */
	private String trimToLimit(String message, String userName) {
		int messageLength = message.length();
		int userNameLength = userName.length();
		int trimLength = getTextLimitNum(message) - (messageLength - userNameLength);
		userName = AppUtils.formatUserName(userName, trimLength);
		return userName;
	}

	/**
	 * Redraws all three slots from receivers. A slot shows only when it holds a receiver with
	 * non-empty detail; otherwise it is hidden and its texts are cleared.
	 */
	private void refreshReceiverViews() {
		for (int i = 1; i <= 3; i++) {
			if (receivers.get(i) != null && receivers.get(i).detail.length() > 0) {
				aq.id(getResourceIdByName("layout_profile_0" + String.valueOf(i))).visibility(View.VISIBLE);
				aq.id(getResourceIdByName("text_name_0" + String.valueOf(i))).text(
						receivers.get(i).receiverName);
				aq.id(getResourceIdByName("text_detail_0" + String.valueOf(i))).text(
						receivers.get(i).detail);
				Bitmap bitmap = loadContactPhoto(receivers.get(i).photoPath);
				if (bitmap == null) {
					aq.id(getResourceIdByName("img_photo_0" + String.valueOf(i)))
							.image(R.drawable.img_common_contact_photo_default);
				} else {
					aq.id(getResourceIdByName("img_photo_0" + String.valueOf(i))).image(bitmap);
				}
			} else {
				aq.id(getResourceIdByName("layout_profile_0" + String.valueOf(i))).visibility(View.GONE);
				aq.id(getResourceIdByName("text_name_0" + String.valueOf(i))).text("");
				aq.id(getResourceIdByName("text_detail_0" + String.valueOf(i))).text("");
			}
		}
		View addPhotoView = aq.id(R.id.layout_photo_00).getView();
		if (receivers.size() >= 3) {
			addPhotoView.clearAnimation();
			addPhotoView.setVisibility(View.GONE);
		} else {
			// Below three receivers, the add view fades from 10 % to full opacity every second and
			// repeats until the animation is cleared.
			AlphaAnimation animation = new AlphaAnimation(
					0.1f, 1.0f);
			animation.setDuration(1000);
			animation.setStartOffset(0);
			animation.setRepeatCount(Animation.INFINITE);
			addPhotoView.startAnimation(animation);
			addPhotoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Deletes the database row before dropping the map entry, since the entry is needed to find
	 * the row; callers compact the keys afterwards.
	 */
	private void removeReceiver(int position) {
		deleteReceiverInDatabase(receivers.get(position));
		receivers.remove(position);
	}

	/**
	 * Measures the bundled default contact image and converts its pixel width to dp.
	 */
	private int getDefaultPhotoWidthDp() {
		Bitmap defaultPhotoBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.img_common_contact_photo_default)).getBitmap();
		return (int) BitmapUtils.convertPixelsToDp(defaultPhotoBitmap.getWidth(), getActivity()
				.getApplicationContext());
	}

	/**
	 * Order matters here: prefs must exist before the user name and the permission counter are
	 * read, and the user name must be known before getData, which puts it into default messages.
	 * The fragment needs arguments, since is_wizard and edit_type are read from them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
		if (savedInstanceState != null) {
			// Restores which list an email pick was launched from, in case the picker result
			// arrives after the fragment is recreated.
			String uriString = savedInstanceState.getString("email_uri");
			if (uriString != null)
				pickedUri = Uri.parse(uriString);
		}
		photoWidth = getDefaultPhotoWidthDp();
		isWizard = getArguments().getBoolean("is_wizard");
		userName = PreferenceCrypto.getEncryptedString(prefs, "user_name",
				"encryption_user_name");
		getData();
		callPermissionCount = prefs.getInt("call_permission_count", 0);
	}

	/**
	 * Called by EventBus on the main thread, through the onEventMainThread naming rule, with
	 * permission results. Only code 105 (CALL_PHONE) is handled, and an empty result array, as
	 * after a cancelled request, is ignored.
	 */
	public void onEventMainThread(PermissionResultEvent event) {
		// Check if the only required permission has been granted
		if (event.requestCode == 105) {
			if (event.grantResults.length > 0) {
				if (event.grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					// On a grant the phone picker opens at once, with selectedIndex reset so the
					// pick is added as a new receiver.
					selectedIndex = 0;
					intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					startActivityForResult(intent, 3002);
				} else {
					// On a denial, the first two requests offer a retry and later ones send the
					// user to settings.
					if (callPermissionCount < 2) {
						showPermissionDialog(true);
					} else {
						showPermissionDialog(false);
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Copies the edited text into the field for the current type; CALL has no message field, so
	 * its device is only saved. The device is then stored, and any permission dialog is closed so
	 * it does not stay over the paused screen.
	 */
	@Override
	public void onPause() {
		super.onPause();

		switch (displayType) {
			case PICK_CONTACT_DISPLAY_TYPE_EMAIL:
				device.emailMessage = aq.id(R.id.edit_message).getEditText().getText()
						.toString();
				break;

			case PICK_CONTACT_DISPLAY_TYPE_SMS:
				device.smsMessage = aq.id(R.id.edit_message).getEditText().getText()
						.toString();
				break;
			case PICK_CONTACT_DISPLAY_TYPE_LINE:
				device.lineMessage = aq.id(R.id.edit_message).getEditText().getText()
						.toString();
				break;
			case PICK_CONTACT_DISPLAY_TYPE_WEIXIN:
				device.wxMessage = aq.id(R.id.edit_message).getEditText().getText()
						.toString();
				break;
			default:
				break;

		}

		AppFramework.getDatabaseHelper();
		DatabaseHelper.insertDevice(device);

		if (permissionDialog != null) {
			permissionDialog.dismiss();
		}
	}

	/**
	 * Handles picker results for code 3002. The chosen row is queried with all columns; its
	 * display name becomes the receiver name, and its contact id, kept in photoPath, later finds
	 * the contact photo.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3002:
				if (resultCode == Activity.RESULT_OK) {
					Uri pickUri = data.getData();
					// A pick that returns no row is reported with the no-email dialog, whatever
					// the type.
					if (pickUri == null) {
						showNoEmailDialog();
						return;
					}
					Cursor c = getActivity().getContentResolver().query(pickUri, null, null, null,
							null);
					if (c.moveToFirst()) {
						String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						// A row from the general contacts list carries the contact id in _ID,
						// while rows from the email or phone data lists carry it in CONTACT_ID.
						String contactId =
								(pickedUri != null && pickedUri.equals(contactsUri)) ? c.getString(c
										.getColumnIndex(ContactsContract.Contacts._ID))
										: c.getString(c
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						switch (displayType) {
							case PICK_CONTACT_DISPLAY_TYPE_EMAIL:
								String email = "";
								// An email data row holds the address itself in DATA.
								if (pickedUri.equals(emailUri)) {
									email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								} else {
									// Picked from the general contacts list: look up the contact's emails, the last one is used
									ContentResolver cr = getActivity().getContentResolver();
									Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
											null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
									if (emailCursor != null) {
										while (emailCursor.moveToNext()) {
											email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
										}
										emailCursor.close();
									}
								}
								// A contact without any email address is not added; the no-email
								// dialog is shown instead.
								if (email.length() > 0) {
									Receiver receiver = new Receiver();
									receiver.photoPath = contactId;
									receiver.receiverName = name;
									receiver.detail = email;
									onPickResult(receiver);
								} else {
									showNoEmailDialog();
								}
								break;

							case PICK_CONTACT_DISPLAY_TYPE_SMS:
							case PICK_CONTACT_DISPLAY_TYPE_CALL:
								// For phone picks, the picked data row is queried again for its
								// number, and the first row's number becomes the receiver.
								Uri uri = data.getData();

								String number = null;
								if (null != uri) {
									Cursor cursor = null;
									try {
										cursor = getActivity().getContentResolver().query(uri,
												new String[]{Phone.NUMBER, Phone.TYPE}, null, null, null);
										// If the cursor returned is valid, get
										// the phone number
										if (null != cursor && cursor.moveToFirst()) {
											number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
											onPickResult(newNumberReceiver(contactId, name, number));
										}
									} finally {
										if (null != cursor) {
											cursor.close();
										}
									}
								} else {
									// Without a data URI, the contact's phone rows are read when
									// HAS_PHONE_NUMBER equals "1". More than one number opens a
									// list to choose from; otherwise the single number read is
									// used.
									String hasNumber = c.getString(c.getColumnIndex(
											ContactsContract.Contacts.HAS_PHONE_NUMBER));
									if (Boolean
											.parseBoolean(hasNumber.equalsIgnoreCase("1") ? "true" : "false")) {
										Cursor phones =
												getActivity().getContentResolver().query(
														ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
														ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
														null,
														null);

										// Cleared first so numbers from an earlier pick do not
										// appear in the list.
										phoneNumbers.clear();
										while (phones.moveToNext()) {
											number =
													phones.getString(phones
															.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
											phoneNumbers.add(number);
										}
										if (phoneNumbers.size() > 1) {
											CharSequence[] cs =
													phoneNumbers.toArray(new CharSequence[phoneNumbers.size()]);
											AlertDialog.Builder builder =
													new AlertDialog.Builder(getActivity());
											builder.setItems(cs,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog, int which) {
															onPickResult(newNumberReceiver(contactId, name, phoneNumbers
																	.get(which)));
														}
													});
											builder.show();
										} else {
											onPickResult(newNumberReceiver(contactId, name, number));
										}
										phones.close();
									}
								}
								break;
							default:
								break;
						}
					}
					c.close();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Rejects a receiver whose detail matches an existing one, naming the email case when the
	 * detail contains @. With selectedIndex 1 to 3, that slot's views are overwritten and the new
	 * receiver replaces the old one. With 0, it goes into the next free slot, size + 1, so with
	 * two receivers it fills slot 3. The receiver is then stored, and the add button hides once
	 * three are held.
	 */
	protected void handleResult(Receiver receiver) {
		if (IsDuplicate(receiver)) {
			showProfileDuplicateDialog(receiver.detail.contains("@") ? "email" : "phone_number");
		} else {
			Bitmap bitmap = loadContactPhoto(receiver.photoPath);
			if (selectedIndex != 0) {
				if (bitmap == null) {
					aq.id(getResourceIdByName("img_photo_0" + String.valueOf(selectedIndex))).image(
							R.drawable.img_common_contact_photo_default);
				} else {
					aq.id(getResourceIdByName("img_photo_0" + String.valueOf(selectedIndex))).image(bitmap);
				}
				aq.id(getResourceIdByName("text_name_0" + String.valueOf(selectedIndex))).text(
						receiver.receiverName);
				aq.id(getResourceIdByName("text_detail_0" + String.valueOf(selectedIndex)))
						.text(receiver.detail);
				// The old receiver's row is removed before its map entry is overwritten, because
				// afterwards it can no longer be reached.
				deleteReceiverInDatabase(receivers.get(selectedIndex));
				receivers.put(selectedIndex, receiver);
			} else {
				aq.id(getResourceIdByName("layout_profile_0" + String.valueOf(receivers.size() + 1)))
						.visibility(View.VISIBLE);

				if (bitmap == null) {
					aq.id(getResourceIdByName("img_photo_0" + String.valueOf(receivers.size() + 1))).image(
							R.drawable.img_common_contact_photo_default);
				} else {
					aq.id(getResourceIdByName("img_photo_0" + String.valueOf(receivers.size() + 1))).image(
							bitmap);
				}
				aq.id(getResourceIdByName("text_name_0" + String.valueOf(receivers.size() + 1)))
						.text(receiver.receiverName);
				aq.id(getResourceIdByName("text_detail_0" + String.valueOf(receivers.size() + 1)))
						.text(receiver.detail);
				receivers.put(receivers.size() + 1, receiver);
			}
			saveToDatabase(receiver);
			if (receivers.size() >= 3) {
				aq.id(R.id.layout_photo_00).getView().clearAnimation();
			}
			aq.id(R.id.layout_photo_00).visibility(receivers.size() >= 3 ? View.GONE : View.VISIBLE);
		}
	}

	public abstract void onPickResult(Receiver receiver);

	/**
	 * Keeps the email pick source across recreation; for a temporary device being set up
	 * (edit_type 1), it also writes the is_need_reload_tmp_device_info flag.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pickedUri != null) {
			outState.putString("email_uri", pickedUri.toString());
		}
		if (getArguments().getInt("edit_type") == 1) {
			outState.putBoolean("is_need_reload_tmp_device_info", true);
		}
	}

	/**
	 * Binds click listeners and draws the stored receivers; aq must be set first. Remove buttons
	 * are bound for positions 0 to 3 and pick buttons for 0 to 4, and each listener keeps its
	 * position and the current displayType.
	 */
	protected void setReceiverLayout() {

		for (int i = 0; i <= 4; i++) {
			if (i < 4) {
				aq.id(getResourceIdByName("btn_remove_0" + String.valueOf(i))).clicked(new RemoveReceiverListener(displayType, i));
			}
			aq.id(getResourceIdByName("btn_pick_contact_0" + String.valueOf(i))).clicked(
					new PickContactListener(displayType, i));
		}

		// Assumes the keys run 1..size without gaps, which getData, handleResult and
		// compactReceivers keep.
		for (int i = 1; i <= receivers.size(); i++) {
			aq.id(getResourceIdByName("layout_profile_0" + String.valueOf(i))).visibility(View.VISIBLE);
			aq.id(getResourceIdByName("text_name_0" + String.valueOf(i))).text(
					receivers.get(i).receiverName);
			aq.id(getResourceIdByName("text_detail_0" + String.valueOf(i))).text(
					receivers.get(i).detail);
			Bitmap bitmap = loadContactPhoto(receivers.get(i).photoPath);
			if (bitmap == null) {
				aq.id(getResourceIdByName("img_photo_0" + String.valueOf(i))).image(
						R.drawable.img_common_contact_photo_default);
			} else {
				aq.id(getResourceIdByName("img_photo_0" + String.valueOf(i))).image(bitmap);
			}
		}

		// The same add-button rule as in refreshReceiverViews applies: hidden at three receivers,
		// pulsing otherwise.
		View addPhotoView = aq.id(R.id.layout_photo_00).getView();
		if (receivers.size() >= 3) {
			addPhotoView.clearAnimation();
			addPhotoView.setVisibility(View.GONE);
		} else {
			addPhotoView.setVisibility(View.VISIBLE);
			AlphaAnimation animation =
					new AlphaAnimation(0.1f, 1.0f);
			animation.setDuration(1000);
			animation.setStartOffset(0);
			animation.setRepeatCount(Animation.INFINITE);
			addPhotoView.startAnimation(animation);
		}
	}

	protected void deleteReceiverInDatabase(Receiver receiver) {
		AppFramework.getDatabaseHelper();
		DatabaseHelper.deleteReceiver(receiver);
	}

	/**
	 * edit_type 1 takes a new temporary device and fills missing SMS, email and WEIXIN messages
	 * with defaults built from the user name; edit_type 2 loads the saved device by the MAC
	 * address argument. The code after the branch needs device set, so edit_type must be 1 or 2.
	 */
	protected void getData() {
		if (getArguments().getInt("edit_type") == 1) {
			device = AppFramework.getBleDeviceManager().getNewTmpDevice();
			if (device.smsMessage == null) {
				// The SMS default is built with isSms true, so it is either cut or has the name
				// shortened to fit the SMS limit.
				device.smsMessage = buildString(String.format(getActivity().getResources().getString(
						R.string.str_default_sms_message), userName), userName, true).toString();
			}
			if (device.emailMessage == null) {
				device.emailMessage = buildString(String.format(getActivity().getResources().getString(
						R.string.str_default_mail_message), userName), userName, false).toString();
			}
			if (device.emailMessage == null) {
				device.emailMessage = buildString(String.format(getActivity().getResources().getString(
						R.string.str_default_mail_message), userName), userName, false).toString();
			}
			if (device.wxMessage == null) {
				device.wxMessage = getActivity().getResources().getString(
						R.string.str_default_wechat_message);
			}
		} else if (getArguments().getInt("edit_type") == 2) {
			Bundle args = getArguments();
			device = AppFramework.getBleDeviceManager().getDevice(args.getString("device_mac_address"));
		}
		// The LINE default uses the mail template rather than the SMS one, and is not
		// length-limited.
		if (device.lineMessage == null) {
			device.lineMessage = buildString(String.format(getActivity().getResources().getString(
					R.string.str_default_mail_message), userName), userName, false).toString();
		}

		// Only receivers whose stored type equals displayType's ordinal are kept, keyed 1, 2, 3 in
		// list order.
		List<Receiver> savedReceivers = device.getReceivers();
		if (savedReceivers != null) {
			for (Receiver r : savedReceivers) {
				if (r.type == displayType.ordinal()
						) {
					receivers.put(receivers.size() + 1, r);
				}
			}
		}
	}

	/**
	 * photoPath holds the contact id rather than a file path; loadContactPhoto parses it as a
	 * number.
	 */
	public Receiver newNumberReceiver(String contactId, String name, String number) {
		Receiver receiver = new Receiver();
		receiver.photoPath = contactId;
		receiver.receiverName = name;
		receiver.detail = number;
		return receiver;
	}

	/**
	 * Compares detail by exact string equality, so the same number written with different spacing
	 * or prefix counts as a new one.
	 */
	protected boolean IsDuplicate(Receiver receiver) {
		for (Map.Entry<Integer, Receiver> map : receivers.entrySet()) {
			if (receiver.detail.equals(map.getValue().detail)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For SMS, isOverLimit both tests the length and sets textLimit. When over, the message is cut
	 * to textLimit characters and the name highlighted up to the cut: with a limit of 70 and a
	 * 15-character name at 60, the span runs 60 to 70. Otherwise the template is formatted afresh,
	 * the SMS one with the name shortened by trimToLimit or the mail one with the full name, and
	 * the name is highlighted.
	 */
	protected SpannableStringBuilder buildString(String message, String userName,
												 boolean isSms) {
		SpannableStringBuilder builder;
		if (isSms && isOverLimit(message, userName)) {
			message = message.substring(0, textLimit);
			builder = new SpannableStringBuilder();
			SpannableString sb = new SpannableString(message);
			sb.setSpan(new ForegroundColorSpan(Color.RED),
					message.indexOf(userName),
					(message.indexOf(userName) + userName.length() > textLimit ? textLimit : (message
							.indexOf(userName) + userName.length())),
					0);
			builder.append(sb);
		} else {
			userName = isSms ? trimToLimit(message, userName) : userName;

			builder = highlightText(isSms ? String.format(getActivity().getResources().getString(
							R.string.str_default_sms_message), userName)
							: String.format(getActivity().getResources().getString(
									R.string.str_default_mail_message), userName),
					userName);
		}
		return builder;
	}

	/**
	 * Over the limit when the message without the name is already longer than the limit: with 90
	 * characters, a 10-character name and a limit of 70, 80 > 70 holds. The name part is left out
	 * because trimToLimit can shorten it.
	 */
	private boolean isOverLimit(String message, String userName) {
		int messageLength = message.length();
		int userNameLength = userName.length();
		int numberRemained = messageLength - userNameLength;
		textLimit = getTextLimitNum(message);
		return numberRemained > textLimit;
	}

	/**
	 * Picks the limit by encoding through SmsMessage.calculateLength, whose index 3 holds the
	 * encoding code. A value of 1 means the GSM 7-bit alphabet and gets the 7-bit limit resource;
	 * anything else gets the other limit. Null or empty text counts as 7-bit.
	 */
	public int getTextLimitNum(String emergencyText) {
		int[] tmpCount = null;

		if (null != emergencyText && !"".equals(emergencyText)) {
			tmpCount = SmsMessage.calculateLength(emergencyText, false);

			if (tmpCount[3] != 1) {
				return getActivity().getResources().getInteger(R.integer.emergency_sms_text_limit);
			} else {
				return getActivity().getResources().getInteger(R.integer.emergency_sms_text_7_bit_limit);
			}
		} else {
			return getActivity().getResources().getInteger(R.integer.emergency_sms_text_7_bit_limit);
		}
	}

	/**
	 * contactId must be a decimal contact id, since Long.valueOf throws otherwise. Returns null
	 * when the contact has no photo, and callers then show the default image.
	 */
	protected Bitmap loadContactPhoto(String contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				Long.valueOf(contactId));
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), uri);
		if (input == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Launches a contact picker for one slot, storing its position in selectedIndex so
	 * handleResult knows whether to replace or append.
	 */
	protected class PickContactListener implements View.OnClickListener {
		DisplayType displayType;
		private int position;

		public PickContactListener(DisplayType displayType, int position) {
			this.displayType = displayType;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			intent = new Intent();
			intent.setAction(Intent.ACTION_PICK);
			selectedIndex = position;
			switch (displayType) {
				case PICK_CONTACT_DISPLAY_TYPE_EMAIL:
					// Prefers the email data list, which returns a row holding the address. If no
					// app can handle it, the general contacts list is used, and pickedUri records
					// that for onActivityResult.
					pickedUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
					intent.setData(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
					boolean intentResolvable = isIntentResolvable(intent);
					if (!intentResolvable) {
						pickedUri = ContactsContract.Contacts.CONTENT_URI;
						intent.setData(ContactsContract.Contacts.CONTENT_URI);
					}
					break;
				case PICK_CONTACT_DISPLAY_TYPE_SMS:
					intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					break;
				case PICK_CONTACT_DISPLAY_TYPE_CALL:
					// On Android 6.0 and later the picker opens only once CALL_PHONE is granted.
					// Otherwise it returns without launching, after a permission request for the
					// first two attempts or the settings dialog later; a grant then opens the
					// picker from onEventMainThread.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE)
								== PackageManager.PERMISSION_GRANTED) {
							intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
						} else {
							if (callPermissionCount < 2) {
								requestCallPermission();
								return;
							} else {
								showPermissionDialog(false);
								return;
							}
						}
					} else {
						intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					}
					break;

				// LINE and WEIXIN set no data URI, so the pick intent is started without one.
				default:
					break;
			}
			startActivityForResult(intent, 3002);
		}
	}

	/**
	 * Holds a slot position and type, and hands both to confirmDelete on click.
	 */
	protected class RemoveReceiverListener implements View.OnClickListener {
		private int position;
		private final DisplayType displayType;

		public RemoveReceiverListener(DisplayType displayType, int position) {
			this.position = position;
			this.displayType = displayType;

		}

		@Override
		public void onClick(View v) {
			confirmDelete(position, displayType);
		}
	}

	/**
	 * Links the receiver to the device and tags it with the current type's ordinal, the value
	 * getData filters on when loading.
	 */
	protected void saveToDatabase(Receiver receiver) {
		receiver.device = device;
		receiver.type = displayType.ordinal();
		AppFramework.getDatabaseHelper();
		DatabaseHelper.insertReceiver(receiver);
	}

	/**
	 * Also used when the picker returns no row at all.
	 */
	protected void showNoEmailDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage(R.string.str_sz_error_no_email);
		b.setNeutralButton(R.string.str_ok, null);
		b.show();
	}

	/**
	 * Chooses the email message only for the exact string email; any other value shows the
	 * phone-number message.
	 */
	protected void showProfileDuplicateDialog(String dataType) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		if (dataType.equals("email")) {
			b.setMessage(R.string.str_sz_contact_mail_exists);
		} else {
			b.setMessage(R.string.str_sz_contact_phone_exists);
		}
		b.setNeutralButton(R.string.str_ok, null);
		b.show();
	}

	/**
	 * Turns a name such as text_name_01 into a view id of this app at run time; getIdentifier
	 * returns 0 when no such id exists.
	 */
	protected int getResourceIdByName(String name) {
		return getResources().getIdentifier(name, "id",
				getActivity().getPackageName());
	}

	/**
	 * Shows the stored message, using the red-highlighted default through messageEdit when the
	 * stored text equals the freshly built default for the current user name. WEIXIN text is
	 * always shown as stored.
	 */
	protected void setMessageEdit() {
		String userName = PreferenceCrypto.getEncryptedString(prefs, "user_name",
				"encryption_user_name");
		switch (displayType) {
			case PICK_CONTACT_DISPLAY_TYPE_EMAIL:
				SpannableStringBuilder emailBuilder = buildString(String.format(getActivity()
								.getResources().getString(
										R.string.str_default_mail_message),
						userName), userName, false);
				if (device.emailMessage.equals(emailBuilder.toString())) {
					messageEdit.setText(emailBuilder, TextView.BufferType.SPANNABLE);
				} else {
					aq.id(R.id.edit_message).text(device.emailMessage);
				}
				break;
			case PICK_CONTACT_DISPLAY_TYPE_SMS:
				SpannableStringBuilder smsBuilder = buildString(String.format(getActivity()
								.getResources().getString(
										R.string.str_default_sms_message),
						userName), userName, true);
				if (device.smsMessage.equals(smsBuilder.toString())) {
					messageEdit.setText(smsBuilder, TextView.BufferType.SPANNABLE);
				} else {
					aq.id(R.id.edit_message).text(device.smsMessage);
				}
				break;
			case PICK_CONTACT_DISPLAY_TYPE_LINE:
				SpannableStringBuilder lineBuilder = buildString(String.format(getActivity()
								.getResources().getString(
										R.string.str_default_mail_message),
						userName), userName, false);
				if (device.lineMessage.equals(lineBuilder.toString())) {
					messageEdit.setText(lineBuilder, TextView.BufferType.SPANNABLE);
				} else {
					aq.id(R.id.edit_message).text(device.lineMessage);
				}
				break;
			case PICK_CONTACT_DISPLAY_TYPE_WEIXIN:
				aq.id(R.id.edit_message).text(device.wxMessage);
				break;
			default:
				break;
		}
	}

	/**
	 * Joins the decimal hash of the stored user id with the hash of MAC address plus register
	 * date. Hashes can be negative, so a user hash of -12 and a device hash of 34 give "-1234".
	 */
	protected String getDeviceId() {
		return String.valueOf((PreferenceCrypto.getEncryptedString(prefs, "user_id", "encryption_user_id").hashCode())) +
				String.valueOf((device.macAddress + device.registerDate).hashCode());
	}

	/**
	 * Hides the message title and the message area.
	 */
	protected void setChinaLayouts() {
		aq.id(R.id.text_message_title).visibility(View.GONE);
		aq.id(R.id.layout_message).visibility(View.GONE);
	}
}
