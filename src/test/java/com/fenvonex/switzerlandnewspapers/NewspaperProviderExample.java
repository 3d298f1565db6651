package com.fenvonex.switzerlandnewspapers;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: Android creates the provider when a client asks for its authority. Robolectric is
// the host here; this asks for the newspapers as a screen of the app would and prints them.
@RunWith(RobolectricTestRunner.class)
public class NewspaperProviderExample {

    @Test
    public void listNewspapers() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                NewspapersDbAdapter.databaseUri, NewspapersDbAdapter.projection, null, null, "newspaper_order");
        while (cursor.moveToNext()) {
            System.out.println(cursor.getInt(cursor.getColumnIndexOrThrow("newspaper_order")) + " "
                    + cursor.getString(cursor.getColumnIndexOrThrow("newspaper_name")) + " "
                    + cursor.getString(cursor.getColumnIndexOrThrow("newspaper_url")));
        }
        cursor.close();
    }
}
