/*
 * Shows the titles in R.array.main_screen_titles as a list and, on a tap, starts the activity
 * whose class name sits at the same position in R.array.main_screen_classes, so the two arrays
 * must stay in the same order.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by title and opens the one chosen. It is the parent
 * the screens name in activity_000_classes.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView screenList = (ListView) findViewById(R.id.screen_list);
        screenList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_screen_titles)));
        screenList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the class array directly, so it needs at least as many
        // entries as the title array.
        String className = getResources().getStringArray(R.array.main_screen_classes)[position];
        // setClassName with this context looks the class up in the app's own package, so the name
        // must be an activity declared by the app.
        startActivity(new Intent().setClassName(this, className));
    }
}
