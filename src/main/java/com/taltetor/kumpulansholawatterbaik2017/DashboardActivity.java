package com.taltetor.kumpulansholawatterbaik2017;

/**
 * Base of the home screen, the root that the other screens' Up leads to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
