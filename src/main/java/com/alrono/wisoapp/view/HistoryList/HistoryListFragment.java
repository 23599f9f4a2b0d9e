package com.alrono.wisoapp.view.HistoryList;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrono.wisoapp.Util.DateUtils;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryItemEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryToEvent;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * History tab of the main screen. It asks the server for the emergency history, lists one row per
 * emergency and opens HistoryEventFragment for the tapped row.
 */
public class HistoryListFragment extends ListFragment {
    /**
     * Replaced by each successful reply; the adapter always reads the field.
     */
    private List<HistoryItemEvent> items = new ArrayList<>();
    private HistoryAdapter adapter;

    /**
     * The reply comes back as HistoryFromEvent. HistoryEventFragment's stop button sends the same
     * request, and this fragment takes that reply too.
     */
    private void requestHistory() {
        AppFramework.getExchangeEngine().sendRetrieveHistory(new HistoryToEvent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy, so a reply that arrives while the tab has no
        // view, or while a history item is shown on top, still refreshes the list.
        EventBus.getDefault().register(this);

        adapter = new HistoryAdapter();
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        requestHistory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only a "success" reply changes the list; a null list empties it.
     */
    public void onEventMainThread(HistoryFromEvent event) {
        if ("success".equals(event.result)) {
            items = event.histories != null ? event.histories : new ArrayList<HistoryItemEvent>();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * RELOAD_HISTORY is posted when an emergency ends.
     */
    public void onEventMainThread(CommandEvent event) {
        switch (event.command) {
            case RELOAD_HISTORY:
                requestHistory();
                break;
            default:
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // setItemEvent must come before the fragment is created, because its onCreate reads the
        // item.
        HistoryEventFragment toFragment = new HistoryEventFragment();
        toFragment.setItemEvent(items.get(position));
        EventBus.getDefault().post(new CommandEvent<Fragment>(CommandEvent.EventType.ADD_FRAGMENT, toFragment, HistoryEventFragment.class.getSimpleName()));
    }

    private class ViewHolder {
        TextView timeView;
        TextView deviceView;

        public ViewHolder(TextView timeView, TextView deviceView) {
            this.timeView = timeView;
            this.deviceView = deviceView;
        }
    }

    /**
     * One row per emergency: its start time on the first line and the device name on the second.
     */
    private class HistoryAdapter extends BaseAdapter {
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
            HistoryItemEvent item = items.get(position);
            // The same start-time format as the title of HistoryEventFragment.
            holder.timeView.setText(DateUtils.parseLongDateToString(
                    DateUtils.parseStringShortToDate(item.client_start_time)));
            holder.deviceView.setText(item.device_name);
            return view;
        }
    }
}
