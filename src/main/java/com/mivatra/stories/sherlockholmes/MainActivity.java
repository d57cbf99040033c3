/*
 * Inflates the layout that holds the content container, then adds a MenuFragment to it, tagged
 * with its simple class name, on a fresh start only. On recreation the fragment manager restores
 * whichever screen was showing, so no second menu is stacked on it.
 */
package com.mivatra.stories.sherlockholmes;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: holds the container that every screen is placed in, and opens the menu.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.contentFragment, new MenuFragment(), MenuFragment.class.getSimpleName())
                    .commit();
        }
    }
}
