/*
 * Pick-list screen whose rows depend on the "type" argument: a sorted country list filtered
 * against the country table, an action list, or four g-sensor levels. onCreate fills items before
 * the adapter is attached, and onCreateView chooses a matching title from the same argument.
 * Tapping a row posts that ListItem on the default EventBus and pops the back stack, so the opener
 * learns the choice through an event subscriber rather than a return value. Any other type leaves
 * the list empty and sets no title.
 */
package com.alrono.wisoapp.view.Other;

import android.content.res.Resources;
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
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.UserRecord;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class WisoListFragment extends ListFragment
{
    /**
     * Backing list read by ItemAdapter by position; for countries loadCountries replaces it with a
     * new list.
     */
    private List<ListItem> items = new ArrayList<>();
    private AQuery query;
    /**
     * Country-table rows keyed by shortName; buildCountryList keeps only locales whose country
     * code is a key here. Where two rows share a shortName, the later one wins.
     */
    private Map<String, UserRecord> countriesByCode = new HashMap<>();

    /**
     * Four rows in fixed order high, mid, low, off, each typed list_type_g_sensor; the value is
     * what the receiver gets, the label is only shown.
     */
    private void addGSensorItems()
    {
        ListItem listItem;

        listItem = new ListItem();
        listItem.label = getActivity().getResources().getString(R.string.str_profile_gsensor_high);
        listItem.type = "list_type_g_sensor";
        listItem.value = "high";
        items.add(listItem);

        listItem = new ListItem();
        listItem.label = getActivity().getResources().getString(R.string.str_profile_gsensor_mid);
        listItem.type = "list_type_g_sensor";
        listItem.value = "mid";
        items.add(listItem);

        listItem = new ListItem();
        listItem.label = getActivity().getResources().getString(R.string.str_profile_gsensor_low);
        listItem.type = "list_type_g_sensor";
        listItem.value = "low";
        items.add(listItem);

        listItem = new ListItem();
        listItem.label = getActivity().getResources().getString(R.string.str_profile_gsensor_off);
        listItem.type = "list_type_g_sensor";
        listItem.value = "off";
        items.add(listItem);
    }

    /**
     * The g-sensor button list offers recording and silent only; every other action list puts
     * alarm first. Each row's type carries listType, so a subscriber can tell which setting the
     * choice belongs to.
     */
    private void addActionItems(String listType)
    {
        final Resources res = getActivity().getResources();
        ListItem listItem;

        if ("list_type_g_sensor_button".equals(listType))
        {
            listItem = new ListItem();
            listItem.label = res.getString(R.string.str_profile_charger_action_record);
            listItem.type = listType;
            listItem.value = "recording";
            items.add(listItem);

            listItem = new ListItem();
            listItem.label = res.getString(R.string.str_profile_charger_action_nothing);
            listItem.type = listType;
            listItem.value = "silent";
            items.add(listItem);

        } else
        {
            listItem = new ListItem();
            listItem.label = res.getString(R.string.str_profile_action_alarm);
            listItem.type = listType;
            listItem.value = "alarm";
            items.add(listItem);

            listItem = new ListItem();
            listItem.label = res.getString(R.string.str_profile_action_record);
            listItem.type = listType;
            listItem.value = "recording";
            items.add(listItem);

            listItem = new ListItem();
            listItem.label = res.getString(R.string.str_profile_action_nothing);
            listItem.type = listType;
            listItem.value = "silent";
            items.add(listItem);
        }
    }

    /**
     * A null result from getCountryCodes leaves the map empty, so the built list has no rows.
     */
    private void loadCountries()
    {
        //populate map of available country codes
        AppFramework.getDatabaseHelper();
        List<UserRecord> countryCodes = DatabaseHelper.getCountryCodes(getActivity());
        if (countryCodes != null)
        {
            for (UserRecord cd : countryCodes)
            {
                countriesByCode.put(cd.shortName, cd);
            }
        }

        items = buildCountryList();
    }

    /**
     * Walks every installed locale and keeps one row per display name, then sorts the rows. The
     * type is the locale's country code and the value is the table's countryCode. For example,
     * with an English default locale, en_US and es_US both display as "United States", so only the
     * first one seen is added.
     */
    private List<ListItem> buildCountryList()
    {
        List<ListItem> countries = new ArrayList<>();

        Locale[] locales = Locale.getAvailableLocales();
        List<String> countryNames = new ArrayList<String>();
        if (locales != null)
        {
            for (Locale locale : locales)
            {
                // Locales with no country give an empty display name, which the trim check below
                // drops.
                String countryName = locale.getDisplayCountry();
                try
                {
                    //only show countries which have entries in our country table
                    if (countryName.trim().length() > 0 && !countryNames.contains(countryName) && countriesByCode.containsKey(locale.getCountry()))
                    {
                        ListItem listItem = new ListItem();
                        listItem.label = countryName;
                        listItem.type = locale.getCountry();
                        listItem.value = countriesByCode.get(locale.getCountry()).countryCode;
                        countries.add(listItem);
                        countryNames.add(countryName);
                    }
                } catch (MissingResourceException mrEx)
                {
                    //resource issue, ignoring
                }

            }
        }

        // Case-insensitive ordering by label, so rows like "aland" and "Austria" interleave by
        // letters rather than by case.
        Collections.sort(countries, new Comparator<ListItem>()
        {
            @Override
            public int compare(ListItem lhs, ListItem rhs)
            {
                return lhs.label.compareToIgnoreCase(rhs.label);
            }
        });

        return countries;
    }

    /**
     * Needs arguments holding a "type" string; the checks below put the constant first, so a
     * missing type just leaves items empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        String listType = bundle.getString("type");

        if ("list_type_countries".equals(listType))
        {
            loadCountries();
        } else if ("list_type_button_recording".equals(listType) || "list_type_whistle_recording".equals(listType) || "list_type_g_sensor_button".equals(listType))
        {
            addActionItems(listType);
        } else if ("list_type_g_sensor".equals(listType))
        {
            addGSensorItems();
        }

        // Set after items is filled; for countries the adapter reads the list that loadCountries
        // assigned.
        ItemAdapter adapter = new ItemAdapter();
        setListAdapter(adapter);
    }

    /**
     * Unlike onCreate, this calls equals on listType directly, so the "type" argument must be
     * present.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_wiso_list, container, false);
        query = new AQuery(getActivity(), view);
        Bundle bundle = getArguments();
        String listType = bundle.getString("type");
        if (listType.equals("list_type_countries"))
        {
            query.id(R.id.text_title).text(R.string.str_profile_country);
        } else if (listType.equals("list_type_button_recording") || listType.equals("list_type_whistle_recording") || listType.equals("list_type_g_sensor_button"))
        {
            query.id(R.id.text_title).text(R.string.str_profile_action_record);
        } else if ("list_type_g_sensor".equals(listType))
        {
            query.id(R.id.text_title).text(R.string.str_profile_gsensor_title);
        }

        return view;
    }

    /**
     * position indexes items straight, matching getItem; the event is posted before the back stack
     * is popped.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        EventBus.getDefault().post(items.get(position));
        getFragmentManager().popBackStack();
    }

    /**
     * Keeps a row's two TextViews on the row view's tag, so a recycled row skips findViewById.
     */
    private class ViewHolder
    {
        TextView nameView;
        TextView addressView;

        public ViewHolder(TextView nameView, TextView addressView)
        {
            this.nameView = nameView;
            this.addressView = addressView;
        }
    }

    private class ItemAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The position doubles as the id; the rows have no other key.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            ViewHolder holder;
            // A null convertView means a new row to inflate; otherwise the holder is read back
            // from the recycled row's tag.
            if (convertView == null)
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_add_device, parent, false);
                holder = new ViewHolder((TextView) view.findViewById(R.id.text_device_name), (TextView) view.findViewById(R.id.text_device_address));
                view.setTag(holder);
            } else
            {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            ListItem item = items.get(position);
            holder.nameView.setText(item.label);
            if (item.type != null && !item.type.startsWith("list_type_"))
            {
                // The second line shows the country code of country rows; the other lists' type is
                // an internal key and is not shown.
                holder.addressView.setText(item.type);
            }

            return view;
        }
    }
}
