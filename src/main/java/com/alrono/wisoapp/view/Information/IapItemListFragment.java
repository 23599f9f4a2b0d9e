/*
 * Lists the SMS plans and buys the one the user taps. items is filled once in onCreate, and the
 * adapter's label list is copied from it in the same order, so a row position indexes the plan
 * directly. A tap first posts a SUBSCRIPTION AppEvent tagged with the product id. It then calls
 * IapConnector.purchase, which reports the outcome asynchronously.
 */
package com.alrono.wisoapp.view.Information;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.inAppPurchase.IapConnector;
import com.alrono.wisoapp.view.Other.ListItem;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMS plans, opened from the profile screen's subscribe button. Tapping a plan starts its
 * purchase through IapConnector.
 */
public class IapItemListFragment extends ListFragment {
    /**
     * Plans in row order; labels in the adapter mirror this list, so the two must stay in step.
     */
    private List<ListItem> items = new ArrayList<>();
    private AQuery query;

    /**
     * One row per plan (UserProfileFragment.SUBSCRIBE_TYPE_100 and SUBSCRIBE_TYPE_1200). The type
     * field carries the store's product id.
     */
    private void addPlanItems() {
        ListItem listItem;

        // Each plan gets its own ListItem, because each instance is kept in items.
        listItem = new ListItem();
        listItem.label = getActivity().getResources().getString(R.string.str_iap_item_100);
        listItem.type = IapConnector.PRODUCT_SMS_100;
        items.add(listItem);

        listItem = new ListItem();
        listItem.label = getActivity().getResources().getString(R.string.str_iap_item_1200);
        listItem.type = IapConnector.PRODUCT_SMS_1200;
        items.add(listItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // addPlanItems appends without clearing, so running it twice on one instance would
        // duplicate the rows.
        addPlanItems();
        // One line per plan: its label, the second line of the row left empty.
        List<String> labels = new ArrayList<>();
        for (ListItem item : items) {
            labels.add(item.label);
        }
        // Reuses the device row layout and fills only its text_device_name view.
        setListAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_add_device, R.id.text_device_name, labels));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wiso_list, container, false);
        query = new AQuery(getActivity(), view);
        query.id(R.id.text_title).text(R.string.str_iap_title);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // position maps straight into items because the labels were built from it in the same
        // order.
        ListItem item = items.get(position);
        // Posted before the purchase starts, so the attempt is recorded even when the user later
        // cancels.
        AppEvent appEvent = new AppEvent(AppEvent.EventType.SUBSCRIPTION);
        appEvent.tag = item.type;
        EventBus.getDefault().post(appEvent);

        // The result arrives later, through the activity result that is routed to
        // IapConnector.handleActivityResult.
        AppFramework.getIapConnector().purchase(getActivity(), item.type);
    }
}
