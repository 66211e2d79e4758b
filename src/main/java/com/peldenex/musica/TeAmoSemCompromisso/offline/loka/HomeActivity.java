/*
 * Lists screen titles from one string array and, on a tap, starts the activity whose class name
 * sits at the same index in a second array.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the audio screens by title and opens the one chosen. */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays must line up by index, and each entry must be a fully qualified class
        // name. A class array shorter than the title array throws ArrayIndexOutOfBoundsException
        // when a row past its end is tapped.
        String screen = getResources().getStringArray(R.array.home_screen_classes)[position];
        startActivity(new Intent().setClassName(this, screen));
    }
}
