package com.quavofen.easytaskapp.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavofen.easytaskapp.R;

public class PreferenceManagerGeneral {
    private Context context;
    private SharedPreferences sharedPreferences;

    // constructor
    public PreferenceManagerGeneral(Context context) {
        this.context = context;
        getSharedPreferences();
    }

    // gets the preference file and stores it in a shared preference
    private void getSharedPreferences() {
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.my_preferences), Context.MODE_PRIVATE);
    }

    // writes the init flag for the given preference
    public void writePreference(String preference) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.my_preferences) + preference, "INIT_OK");
        editor.commit();
    }

    // checks if the init flag for the given preference was written
    public boolean checkPreference(String preference) {
        boolean status = true;
        if (sharedPreferences.getString(context.getString(R.string.my_preferences) + preference, "null").equals("null"))
            status = false;

        return status;
    }

    // clears the preference file
    public void clearPreference() {
        sharedPreferences.edit().clear().commit();
    }
}
