/*
 * Shows the SMS page of the device editor. It reuses PickContactFragment's contact picking with
 * the SMS display type, fills the shared contact layout with SMS texts, and sets up the message
 * editor and receiver list through the base class. A blocked device's page is drawn in grey.
 * Picked receivers go to the base class's handleResult.
 */
package com.alrono.wisoapp.view.DeviceList.EditDevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.BitmapUtils;
import com.alrono.wisoapp.framework.database.Receiver;
import com.directau.fyndralert.R;

/**
 * PickContactFragment set up to pick and show SMS receivers.
 */
public class SetSmsFragment extends PickContactFragment {
    /**
     * The display type is set in the constructor, so it is in place before onCreateView runs.
     */
    public SetSmsFragment() {
        displayType = PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS;
    }

    /**
     * The arguments go through setArguments, which the fragment framework keeps when it re-creates
     * the fragment.
     */
    public static SetSmsFragment newInstance(Bundle args) {
        SetSmsFragment fragment = new SetSmsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_contact, container, false);
        // aq is bound to this inflated view, so later aq.id lookups search only this layout.
        aq = new AQuery(getActivity(), view);

        aq.id(R.id.text_topic).text(R.string.str_sms);
        aq.id(R.id.text_description).text(R.string.str_sz_sms_description);
        // The contact title bar is hidden in the SMS view.
        aq.id(R.id.layout_line_contact_title_bar).getView().setVisibility(View.GONE);

        if (!"australia".equals("china"))
        {
            // The base class trims the default SMS message to the SMS length limit.
            messageEdit = aq.id(R.id.edit_message).getEditText();
            setMessageEdit();
        }
        else
        {
            setChinaLayouts();
        }
        setReceiverLayout();

        // Greying comes after every text and list is set, so it covers the whole filled view.
        if (device.blocked) {
            BitmapUtils.grayscale(view, false);
        }

        return view;
    }

    @Override
    public void onPickResult(Receiver receiver) {
        super.handleResult(receiver);
    }

}
