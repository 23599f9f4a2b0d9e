package com.alrono.wisoapp.view.Information;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
    private List<ListItem> items = new ArrayList<>();
    private AQuery query;

    /**
     * One row per plan (UserProfileFragment.SUBSCRIBE_TYPE_100 and SUBSCRIBE_TYPE_1200). The type
     * field carries the store's product id.
     */
    private void addPlanItems() {
        ListItem listItem;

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

        addPlanItems();
        setListAdapter(new ItemAdapter());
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

        ListItem item = items.get(position);
        AppEvent appEvent = new AppEvent(AppEvent.EventType.SUBSCRIPTION);
        appEvent.tag = item.type;
        EventBus.getDefault().post(appEvent);

        AppFramework.getIapConnector().purchase(getActivity(), item.type);
    }

    private class ViewHolder {
        TextView nameView;
        TextView addressView;

        public ViewHolder(TextView nameView, TextView addressView) {
            this.nameView = nameView;
            this.addressView = addressView;
        }
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_add_device, parent, false);
                holder = new ViewHolder((TextView) view.findViewById(R.id.text_device_name), (TextView) view.findViewById(R.id.text_device_address));
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // The second line is left empty; the label names the plan.
            holder.nameView.setText(items.get(position).label);
            holder.addressView.setText("");
            return view;
        }
    }
}
