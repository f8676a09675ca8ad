package com.taltetor.kumpulansholawatterbaik2017;

import android.widget.AdapterView;

/**
 * Abstract DashboardActivity that adds no members; concrete subclasses supply onItemClick for
 * adapter-view item clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
