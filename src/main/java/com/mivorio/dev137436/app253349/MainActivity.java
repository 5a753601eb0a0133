/*
 * Start screen built in code. A ListView shows activity_000_titles, and a tap at position n loads
 * class n of activity_000_classes by reflection. Activity classes are started through
 * IntentLauncher. Any other class needs a public no-argument constructor and a runIntent(Context)
 * method, which is called on a new instance.
 */
package com.mivorio.dev137436.app253349;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The start screen: lists the sections of activity_000_classes by title. A tap starts a section's
 * screen, or runs a link entry's runIntent.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that every later LinkOpener check sees this build's store.
        LinkOpener.store = getString(R.string.market_store);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Titles and classes are paired by position, so both arrays must list the sections in the
        // same order and be the same length.
        String name = getResources().getStringArray(R.array.activity_000_classes)[position];
        try {
            Class<?> section = Class.forName(getPackageName() + "." + name);
            if (Activity.class.isAssignableFrom(section)) {
                IntentLauncher.launch(this, new Intent(this, section));
            } else {
                section.getMethod("runIntent", Context.class).invoke(section.newInstance(), this);
            }
        } catch (ReflectiveOperationException | ActivityNotFoundException e) {
            Toast.makeText(this, R.string.section_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
}
