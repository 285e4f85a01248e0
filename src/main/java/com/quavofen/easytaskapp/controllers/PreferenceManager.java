package com.quavofen.easytaskapp.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavofen.easytaskapp.R;

public class PreferenceManager {
    private Context context;
    private SharedPreferences sharedPreferences;

    // constructor
    public PreferenceManager(Context context) {
        this.context = context;
        getSharedPreferences();
    }

    // gets the preference file and stores it in a shared preference
    private void getSharedPreferences() {
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.my_preferences), Context.MODE_PRIVATE);
    }

    // writes the init flag to the preference file
    public void writePreference() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.my_preferences_key), "INIT_OK");
        editor.commit();
    }

    // checks if the init flag was written
    public boolean checkPreference() {
        boolean status = true;
        if (sharedPreferences.getString(context.getString(R.string.my_preferences_key), "null").equals("null"))
            status = false;

        return status;
    }

    // clears the preference file
    public void clearPreference() {
        sharedPreferences.edit().clear().commit();
    }
}
