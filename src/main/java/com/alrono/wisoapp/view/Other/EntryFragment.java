/*
 * Shows the entry layout and waits for the framework to finish starting, then posts a command to
 * enter the main fragment. It stays registered on EventBus from onCreate to onDestroy, so the
 * signal is caught even when no view exists.
 */
package com.alrono.wisoapp.view.Other;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrono.wisoapp.Util.event.CommandEvent;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

public class EntryFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; no view state is kept or restored.
        return inflater.inflate(R.layout.fragment_entry, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register in onCreate, so a view made again still gets events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the posting thread. FRAMEWORK_INIT_FINNISH triggers ENTER_MAIN_FRAGMENT.
     */
    public void onEvent(CommandEvent event) {
        if (event.command == CommandEvent.EventType.FRAMEWORK_INIT_FINNISH) {
            EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.ENTER_MAIN_FRAGMENT));
        }
    }
}
