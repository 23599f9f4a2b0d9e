/*
 * Lets the user register a device's LINE account and manage up to three LINE receivers, all synced
 * with the server through the exchange engine and EventBus. Taps on the register button start a
 * LINE login, and its result is saved to preferences and sent to the server as a register request.
 * Taps on the pick buttons fetch or reuse an add-contact link and share it through the LINE app.
 * Server replies arrive as onEvent handlers, which rebuild the receivers map and redraw the UI in
 * refreshUI. The handlers only run between onResume, which registers with EventBus and starts a
 * sync, and onPause, which unregisters.
 */
package com.alrono.wisoapp.view.DeviceList.EditDevice;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.BitmapUtils;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineContactFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineContactToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineDeleteFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineLinkFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineLinkToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineReceiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineRegisterFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineRegisterToEvent;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.directau.fyndralert.R;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Iterator;

import de.greenrobot.event.EventBus;

public class SetLineContactFragment extends PickContactFragment implements View.OnClickListener {
    /**
     * Cached result of the last isLineRegistered read.
     */
    private String registrationState;
    private ImageLoader imageLoader;
    private String webappLinkLine;
    private String webappLinkUrl;
    /**
     * Add-contact link from the server; while null or empty, a pick tap asks the server for it
     * first, and once set it is reused without another request.
     */
    private String lineLink;
    /**
     * Set just before the LINE share screen opens, so the next onResume can tell a return from
     * sharing from an ordinary resume.
     */
    private boolean shareReturnPending;


    public SetLineContactFragment() {
        // Tells the parent which display variant this is; RemoveReceiverListener in refreshUI is
        // built with this type.
        displayType = PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_LINE;
    }

    /**
     * Left empty because receivers come from the server's contact list, not from a local pick.
     */
    @Override
    public void onPickResult(Receiver contact) {
    }

    /**
     * Asks the host, through a posted command, to show the add-receiver notice; its click listener
     * then shares the link, so the link must be set before this is called.
     */
    private void showAddReceiverNotice() {
        CommandEvent commandEvent = new CommandEvent<>(CommandEvent.EventType.ADD_LINE_RECEIVER_NOTICE);
        commandEvent.listener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                shareAddContactLink();
            }
        };
        EventBus.getDefault().post(commandEvent);
    }

    /**
     * The register button and the receiver layout are mutually exclusive: one is shown and the
     * other hidden.
     */
    private void showRegisterButton(boolean isShow){
        if (isShow){
            aq.id(R.id.layout_receiver).visibility(View.GONE);
            aq.id(R.id.btn_register_line).clicked(this).visibility(View.VISIBLE);
        } else{
            aq.id(R.id.layout_receiver).visibility(View.VISIBLE);
            aq.id(R.id.btn_register_line).visibility(View.GONE);
        }
    }

    private void shareAddContactLink() {
        // Set before leaving for LINE so that onResume shows the waiting mask on return.
        shareReturnPending = true;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getResources()
                .getString(R.string.str_default_line_share_add_contact_link), lineLink));
        // Restricts the send intent to the LINE app; callers check that it is installed before
        // reaching here.
        intent.setPackage("jp.naver.line.android");
        intent.setType("text/plain");
        getActivity().startActivity(intent);
    }

    private boolean isLineRegistered() {
        // Registration is read through PreferenceCrypto, so any value other than the exact string
        // "registered", including null, counts as not registered.
        registrationState = PreferenceCrypto.getEncryptedString(prefs, "line_registration", "encryption_line_registration");
        return registrationState != null && registrationState.equals("registered");
    }

    /**
     * Opens the LINE app's store listing; used whenever a LINE action is tapped but the app is
     * missing.
     */
    private void openLineStorePage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android"));

        getActivity().startActivity(intent);
    }


    /**
     * The args bundle is read for the "need_title_bar" flag; Bundle.getBoolean gives false when
     * the key is absent, which selects the no-title-bar layout.
     */
    public static SetLineContactFragment newInstance(Bundle args) {
        SetLineContactFragment fragment = new SetLineContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on creation so a new fragment never shows the post-share mask.
        shareReturnPending = false;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_set_contact, container, false);

        this.aq = new AQuery(this.getActivity(), v);

        // Hide the text topic
        aq.id(R.id.text_topic).visibility(View.GONE);

        // Change image for topic
        aq.id(R.id.img_line_topic).visibility(View.VISIBLE);
        aq.id(R.id.text_description).text(R.string.str_sz_line_description);

        messageEdit = aq.id(R.id.edit_message).getEditText();

        // With a title bar the fragment stands alone and offers a done button; without it, it is
        // embedded and some masks are delegated to the host through EventBus.
        if (getArguments().getBoolean("need_title_bar")) {
            aq.id(R.id.layout_line_contact_title_bar).getView().setVisibility(View.VISIBLE);
            aq.id(R.id.txt_title_bat_title).text(getResources().getString(R.string.str_setting));
            aq.id(R.id.btn_done).clicked(this).visibility(View.VISIBLE);
        } else {
            aq.id(R.id.layout_line_contact_title_bar).getView().setVisibility(View.GONE);
        }

        setMessageEdit();

        // When offline no server reply will redraw the screen, so the current receivers map is
        // drawn right away.
        if (!AppFramework.getNetworkManager().isConnected()) {
            refreshUI();
        }

        // A blocked device is drawn in grayscale over the whole inflated view.
        if (device.blocked) {
            BitmapUtils.grayscale(v, false);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a share the user may have added a contact, so a mask is shown: the host's alert
        // mask when embedded, or a local mask that hides itself after 5000 ms when a title bar is
        // present.
        if(shareReturnPending){
            shareReturnPending = false;

            if(!getArguments().getBoolean("need_title_bar")) {
                EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.SHOW_ALERT_MASK));
            } else{
                aq.id(R.id.layout_loading_mask_fragment).visibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        aq.id(R.id.layout_loading_mask_fragment).visibility(View.GONE);
                    }
                }, 5000);
            }
        }else{
            // Otherwise a loading dialog covers the wait for the server; LineContactFromEvent or a
            // "new" device reply dismisses it.
            LoadingDialog.show(getActivity());
        }
        // Registration must happen before the sync request below so the reply is not missed.
        EventBus.getDefault().register(this);

        // Unregistered accounts get the register button; registered ones ask the server for the
        // current contact list.
        if (!isLineRegistered()) {
            showRegisterButton(true);
        } else{
            LoadingDialog.show(getActivity());
            syncReceiversWithServer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in onClick for LINE login.
        switch(requestCode) {

            // LINE login request
            case 1:
                LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                switch (result.getResponseCode()) {

                    case SUCCESS:
                        // On success the receiver layout replaces the register button at once,
                        // before the server confirms.
                        showRegisterButton(false);
                        String userId = result.getLineProfile().getUserId();
                        String displayName = result.getLineProfile().getDisplayName();
                        String tokenString = result.getLineCredential().getAccessToken().getAccessToken();
                        String statusMessage = result.getLineProfile().getStatusMessage();
                        String pictureUrl = result.getLineProfile().getPictureUrl().toString();

                        // Profile, token and registration flag are written under the
                        // "de_encryption_" keys and committed synchronously before the register
                        // request is sent.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("de_encryption_line_access_token", tokenString);
                        editor.putString("de_encryption_line_display_name", displayName);
                        editor.putString("de_encryption_line_user_id", userId);
                        editor.putString("de_encryption_line_status_message", statusMessage);
                        editor.putString("de_encryption_line_picture_url", pictureUrl);
                        editor.putString("de_encryption_line_registration", "registered");

                        editor.commit();
                        // The server answers with a LineRegisterFromEvent, handled below, which
                        // decides between syncing and a fresh empty list.
                        LineRegisterToEvent event = new LineRegisterToEvent(getDeviceId(), userId, displayName, tokenString, statusMessage, pictureUrl);

                        AppFramework.getExchangeEngine().sendLineRegisterEvent(event);

                        break;

                    case CANCEL:
                        Log.e("ERROR","LINE Login Canceled by user!!");
                        break;

                    // Any response code other than SUCCESS or CANCEL is treated as a failure and
                    // its error data is logged.
                    default:
                        Log.e("ERROR","Login FAILED!");
                        Log.e("ERROR",result.getErrorData().toString());
                }
                break;

            default:
                Log.e("ERROR","Unsupported Request");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the register in onResume; the device is then saved so
        // edits survive leaving the screen.
        EventBus.getDefault().unregister(this);
        device.save();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.btn_register_line:
                // Registration needs the server, so when offline a disconnected dialog is posted
                // instead of starting login.
                if (!AppFramework.getNetworkManager().isConnected()) {
                    EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DIALOG_SERVER_DISCONNECTED));
                    break;
                }

                if (!EditDeviceActivity.appInstalledOrNot(getContext(), "jp.naver.line.android")) {
                    openLineStorePage();
                    break;
                }
                try {
                    // Request code 1 routes the login result to the first case of
                    // onActivityResult; any exception while building or starting the intent is
                    // only logged.
                    Intent loginIntent = LineLoginApi.getLoginIntent(v.getContext(), "YOUR_LINE_CHANNEL_ID");
                    startActivityForResult(loginIntent, 1);
                } catch(Exception e) {
                    Log.e("thewiso", e.toString());
                }
                break;
            // All four pick buttons behave the same: share an add-contact link, so which slot was
            // tapped does not matter.
            case R.id.btn_pick_contact_00:
            case R.id.btn_pick_contact_01:
            case R.id.btn_pick_contact_02:
            case R.id.btn_pick_contact_03:

               if (!EditDeviceActivity.appInstalledOrNot(getContext(), "jp.naver.line.android")) {
                   openLineStorePage();
                   break;
               }

                // With no link yet, the server is asked for one and the notice is shown from the
                // LineLinkFromEvent reply; with a link, the notice is shown directly.
                if (lineLink == null || lineLink.length() == 0) {

                    if (!AppFramework.getNetworkManager().isConnected()) {
                        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DIALOG_SERVER_DISCONNECTED));
                        break;
                    }

                    LoadingDialog.show(getActivity());
                    AppFramework.getExchangeEngine().sendLineLinkEvent(new LineLinkToEvent(getDeviceId()));

                } else {
                    showAddReceiverNotice();
                }
                break;

            case R.id.btn_done:
                // Done clears the temporary new device held by the BLE device manager before
                // closing the activity.
                AppFramework.getBleDeviceManager().clearTmpNewTmpDevice();
                getActivity().finish();
                break;
        }
    }

    /**
     * A plain onEvent handler runs on the posting thread, unlike the main-thread handlers below.
     * Any reply closes the loading dialog shown for the request.
     */
    public void onEvent(LineLinkFromEvent event) {
        LoadingDialog.dismiss();
        // On a failed reply the link stays unset, so the next pick tap requests it again.
        if (event.result.equals("success")) {
            lineLink = event.link;
            showAddReceiverNotice();
        }
    }

    /**
     * Handles the server's answer to the register request sent after LINE login.
     */
    public void onEventMainThread(LineRegisterFromEvent event) {
        if(event.result.equals("success")) {

            // An "existing" device may already have receivers on the server, so they are fetched;
            // a "new" one has none, so the dialog is dismissed and the empty list drawn.
            if (event.account_type.equals("registered")) {
                showRegisterButton(false);
                try {
                    prefs.edit().putString("de_encryption_line_registration", "registered").apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (event.device_type.equals("existing")) {
                    syncReceiversWithServer();
                } else if (event.device_type.equals("new")) {
                    LoadingDialog.dismiss();
                    refreshUI();
                }
            } else {
                showRegisterButton(true);
            }
            // Webapp links are stored for any successful reply, registered or not.
            webappLinkLine = event.webapp_link_line;
            webappLinkUrl = event.webapp_link_url;

        }
    }

    /**
     * After the server confirms a deletion, the full list is fetched again rather than edited
     * locally.
     */
    public void onEventMainThread(LineDeleteFromEvent event) {
        if(event.result.equals("success")) {
            syncReceiversWithServer();
        }
    }

    /**
     * Replaces every local receiver with the server's list, so the server is the single source of
     * truth.
     */
    public void onEventMainThread(LineContactFromEvent event) {
        LoadingDialog.dismiss();
        if(event.result.equals("success")) {

            // Old receivers are deleted from storage as well as from the map, so no stale rows
            // remain after a sync.
            Iterator it = receivers.values().iterator();
            while (it.hasNext()) {
                Receiver contact = (Receiver) it.next();
                contact.delete();
            }
            receivers.clear();

            if (event.contacts != null && event.contacts.size() > 0) {
                for(LineReceiver receiver : event.contacts) {
                    Receiver contact = new Receiver();
                    contact.receiverName = receiver.name;
                    // The server's mid_sec value is kept as the receiver's detail.
                    contact.detail = receiver.mid_sec;
                    contact.photoPath = receiver.img_url;
                    // Keys run from 1 upward in list order: with two contacts, the first gets key
                    // 1 (size 0 plus 1) and the second key 2, matching the 1..3 slots drawn in
                    // refreshUI.
                    receivers.put(receivers.size()+1, contact);
                    saveToDatabase(contact);
                }
            }
            refreshUI();
        }
    }

    /**
     * Redraws the add button and the three profile slots from the receivers map, whose keys are
     * expected to be 1, 2 and 3.
     */
    public void refreshUI() {
        View btnProfile00 = aq.id(R.id.layout_photo_00).getView();
        // At three receivers all slots are full, so the add button is hidden; below that it pulses
        // from 10% to full opacity every second, repeating forever.
        if (this.receivers.size() >= 3) {
            btnProfile00.clearAnimation();
            btnProfile00.setVisibility(View.GONE);
        } else{
            AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(1000);
            anim.setStartOffset(0);
            anim.setRepeatCount(Animation.INFINITE);
            btnProfile00.startAnimation(anim);
            btnProfile00.setVisibility(View.VISIBLE);
        }

        //For each Btn Remove/Profile
        for (int i = 0; i <= 4; i ++) {
            // Remove listeners are bound for indices 0 to 3 and pick clicks for indices 0 to 4,
            // rebound on every refresh.
            if (i < 4)
                aq.id(getResourceIdByName("btn_remove_0" + String.valueOf(i))).clicked(new PickContactFragment.RemoveReceiverListener(this.displayType, i));
            aq.id(getResourceIdByName("btn_pick_contact_0" + String.valueOf(i))).clicked(this);
        }

        // Slot i shows receivers.get(i); a missing key hides the slot and clears its name and
        // detail texts.
        for (int i = 1; i <= 3; i ++) {
            if (this.receivers.get(i) != null) {

                aq.id(getResourceIdByName("layout_profile_0" + String.valueOf(i))).visibility(View.VISIBLE);
                aq.id(getResourceIdByName("text_name_0" + String.valueOf(i))).text(this.receivers.get(i).receiverName);

                // An empty photo path uses the default contact image; otherwise the image is
                // loaded asynchronously and set by SnapshotImageListener when done.
                if (this.receivers.get(i).photoPath.length() > 0) {
                    this.imageLoader.loadImage(this.receivers.get(i).photoPath, new SnapshotImageListener(aq.id(getResourceIdByName("img_photo_0" + String.valueOf(i))).getImageView()));
                } else {
                    aq.id(getResourceIdByName("img_photo_0" + String.valueOf(i))).image(R.drawable.img_common_contact_photo_default);
                }

            } else{

                aq.id(getResourceIdByName("layout_profile_0" + String.valueOf(i))).visibility(View.GONE);
                aq.id(getResourceIdByName("text_name_0" + String.valueOf(i))).text("");
                aq.id(getResourceIdByName("text_detail_0" + String.valueOf(i))).text("");
            }
        }
    }

    /**
     * Asks the server for this device's LINE contacts by device id and MAC; the reply arrives as
     * LineContactFromEvent.
     */
    public void syncReceiversWithServer() {
        Log.d("LINEv2", "syncReceiversWithServer: ");
        AppFramework.getExchangeEngine().sendLineContactsEvent(new LineContactToEvent(getDeviceId(), deviceMac));
    }

    /**
     * Sets the loaded bitmap, passed through BitmapUtils.getSnapshot, on the ImageView given at
     * construction; a failed or cancelled load leaves the current image unchanged.
     */
    public class SnapshotImageListener implements ImageLoadingListener {

        private ImageView imageView;

        public SnapshotImageListener(ImageView Imageview) {
            super();
            imageView = Imageview;
        }
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            // The image is set on the stored ImageView, not on the view passed to the callback.
            aq.id(imageView).image(BitmapUtils.getSnapshot(bitmap, 146));
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    }
}
