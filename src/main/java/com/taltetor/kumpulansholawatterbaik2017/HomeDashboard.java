/*
 * Shows the home_screen_titles array in a plain list and, on a tap, starts the activity whose
 * class name sits at the same position in home_screen_classes. The two arrays must match in length
 * and order.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (activity 000): lists the audio screens by title and opens the tapped one.
 */
public class HomeDashboard extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        // The activity itself is the listener; taps arrive in onItemClick.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position picks the class by index: tapping row 2 starts home_screen_classes[2],
        // resolved within this app's package.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_screen_classes)[position]));
    }
}
