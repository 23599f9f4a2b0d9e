/*
 * Shows the contact-picking page set up for email. The constructor sets the inherited display
 * type, and onCreateView fills the title, description and message editor and then lays out the
 * receivers. Picked contacts go to the base class's handleResult.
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

public class SetEmailFragment extends  PickContactFragment {
    public SetEmailFragment() {
        // The type is set in the constructor, so it is already in place before any lifecycle
        // method of the base class runs.
        displayType = PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_EMAIL;
    }

    public static SetEmailFragment newInstance(Bundle args) {
        SetEmailFragment fragment = new SetEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_contact, container, false);
        aq = new AQuery(getActivity(), view);

        aq.id(R.id.text_topic).text(R.string.str_email);
        aq.id(R.id.text_description).text(R.string.str_sz_email_description);
        aq.id(R.id.layout_line_contact_title_bar).getView().setVisibility(View.GONE);

        if (!"australia".equals("china"))
        {
            messageEdit = aq.id(R.id.edit_message).getEditText();
            setMessageEdit();
        }
        else
        {
            setChinaLayouts();
        }
        setReceiverLayout();

        // Blocked devices get the same grayscale treatment as on the device-name page.
        if (device.blocked) {
            BitmapUtils.grayscale(view, false);
        }

        return view;
    }

    @Override
    public void onPickResult(Receiver receiver) {
        // Forwards the picked receiver unchanged to the base class, which handles it according to
        // the email display type.
        super.handleResult(receiver);
    }

}
