/*
 * Fills a list from the titles array and, on a tap, loads the class named at the same position in
 * the classes array: Activity subclasses are started by an explicit intent, and any other class is
 * built and its runIntent(Context) is called.
 */
package com.dorrazo.nissa.sabyan.cengdev;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The main screen: lists the screens and store links of activity_000_classes under their titles.
 * A tap starts the screen, or runs the store link's intent.
 */
public class MainActivity extends ListActivity {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arrays are matched by position, so entries must share order and the classes array
        // must be at least as long as the titles.
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
            Class<?> entry = Class.forName(classNames[position]);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // Non-activity entries need a public no-argument constructor and a public
                // runIntent(Context); an exception inside runIntent arrives as
                // InvocationTargetException.
                entry.getMethod("runIntent", Context.class).invoke(entry.getConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + classNames[position], e);
        }
    }
}
