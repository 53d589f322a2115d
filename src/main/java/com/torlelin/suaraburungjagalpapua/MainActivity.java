/*
 * Shows three entries in a plain list view and maps a tapped position to an action. The first two
 * start the Audio296414 and Audio296416 screens, and any other position runs Market241533's
 * intent.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: the two audio screens and the store link.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ListView list = findViewById(R.id.main_list);
        // The array order fixes the positions the click switch relies on; inserting an entry
        // shifts every case after it.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.Audio296414_activity_title),
                getString(R.string.Audio296416_activity_title),
                getString(R.string.Market241533_title)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        startActivity(new Intent(MainActivity.this, Audio296414.class));
                        break;
                    case 1:
                        startActivity(new Intent(MainActivity.this, Audio296416.class));
                        break;
                    // Position 2, and anything past it, lands here.
                    default:
                        new Market241533().runIntent(MainActivity.this);
                        break;
                }
            }
        });
    }
}
