/*
 * Preference fragment whose onCreatePreferences is final and does nothing, so no preferences are
 * added there and subclasses cannot override it.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

}
