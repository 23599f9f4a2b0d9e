/*
 * Checks which first screen MainActivity shows on launch, looking fragments up by their class's
 * simple name as the tag. With no stored user it shows the login fragment. With a user id and
 * security token saved in the "wiso" preferences, it shows the main fragment and not the login
 * one.
 */
package com.alrono.wisoapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.alrono.wisoapp.view.Login.LoginFragment;
import com.alrono.wisoapp.view.Other.WisoMainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void freshStartShowsTheLoginScreen() {
        FragmentManager screens = host.launch().get().getSupportFragmentManager();
        assertNotNull(screens.findFragmentByTag(LoginFragment.class.getSimpleName()));
        assertNull(screens.findFragmentByTag(WisoMainFragment.class.getSimpleName()));
    }

    @Test
    public void startWithAStoredUserShowsTheMainScreen() {
        // addAccount returns the token that is stored with user id u1 below.
        String token = host.server.addAccount("u1", "Ann");
        host.app.getSharedPreferences("wiso", Context.MODE_PRIVATE).edit()
                .putString("de_encryption_user_id", "u1").putString("de_encryption_security_token", token).commit();
        FragmentManager screens = host.launch().get().getSupportFragmentManager();
        assertNotNull(screens.findFragmentByTag(WisoMainFragment.class.getSimpleName()));
        assertNull(screens.findFragmentByTag(LoginFragment.class.getSimpleName()));
    }
}
