/*
 * Lists the BLE device manager's devices so the user can pick one, and hands the pick back over
 * the EventBus. onCreate fills the shared items list through loadItems. The inner adapter reads
 * that list by position and recycles rows through a DeviceViewHolder kept in each row's tag. A tap
 * posts the chosen ListItem on the default EventBus and pops this fragment off the back stack.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.view.Other.ListItem;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CopyWisoListFragment extends ListFragment{
    /**
     * Shared by loadItems, the adapter and the click handler; loadItems refills this same instance
     * in place.
     */
    private List<ListItem> items = new ArrayList<>();

    private AQuery q;

    private class DeviceViewHolder {
        TextView name;
        TextView address;

        public DeviceViewHolder(TextView name, TextView address) {
            this.name = name;
            this.address = address;
        }
    }

    /**
     * Rebuilds the list from the manager's devices, one row per device, and a null device
     * collection leaves it empty. Returns the field itself, so the assignment in onCreate keeps
     * the same list.
     */
    private List<ListItem> loadItems() {
        items.clear();
        if(AppFramework.getBleDeviceManager().getDevices() == null){
        }else {
            for(Device item : AppFramework.getBleDeviceManager().getDevices()){
                ListItem li = new ListItem();
                li.label = item.deviceName;
                // The MAC address, which AddDeviceFragment looks the device up by, travels in the
                // type field and is shown as the row's second line.
                li.type = item.macAddress;
                items.add(li);
            }
        }
        return items;
    }
    
    private class DeviceListAdapter extends BaseAdapter {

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
            // The row position serves as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder viewHolder = null;

            // A new row is inflated only when there is no view to recycle. Its holder is stored in
            // the tag, so later binds skip the findViewById lookups.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_add_device, parent, false);
                viewHolder = new DeviceViewHolder(((TextView)convertView.findViewById(R.id.text_device_name)),
                        ((TextView)convertView.findViewById(R.id.text_device_address)));

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            }

            ListItem item  = items.get(position);

            viewHolder.name.setText(item.label);
            // A null type clears the address text, so a recycled row keeps no other device's.
            if(!(item.type == null)){
                viewHolder.address.setText(item.type);
            } else {
                viewHolder.address.setText("");
            }
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is loaded once per fragment creation; recreating only the view does not reload
        // it.
        items = loadItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wiso_list, container, false);

        // init query
        q = new AQuery(getActivity(), view);
        q.id(R.id.text_title).text( R.string.str_sz_infomation);


        DeviceListAdapter adapter = new DeviceListAdapter();
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Posts the ListItem itself, carrying the MAC address in its type field, before leaving
        // this screen.
        EventBus.getDefault().post(items.get(position));
        this.getFragmentManager().popBackStack();

    }
}
