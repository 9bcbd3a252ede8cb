/*
 * The archive: one row per saved run. A tap on a row opens that run's map in
 * HistoryDetailsActivity with the run's id and working width.
 */
package ru.ralratra.plowman.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.ralratra.plowman.R;
import ru.ralratra.plowman.adapter.HistoryAdapter;
import ru.ralratra.plowman.db.helper.DBHelper;
import ru.ralratra.plowman.model.HistoryTrackModel;

/**
 * The list of saved runs is read from DBHelper only here in onCreate, so a run saved while this
 * screen is open shows up only after the activity is created again.
 */
public class HistoryActivity extends AppCompatActivity {
    ListView mHistoryListView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // The same final list feeds both the adapter and the click listener, so a row's position
        // is used directly as an index into it; the two must keep the same order.
        final ArrayList<HistoryTrackModel> tracks = DBHelper.getItemsFromTracks();
        mHistoryListView = findViewById(R.id.history_list_view);
        mHistoryListView.setAdapter(new HistoryAdapter(tracks, this));
        mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryTrackModel track = tracks.get(position);
                Intent toHistoryDetailsActivity = new Intent(HistoryActivity.this, HistoryDetailsActivity.class);
                // HistoryDetailsActivity reads these two extras by these exact keys; HistoryTest
                // builds it with no extras and expects a toast and the activity finishing.
                toHistoryDetailsActivity.putExtra("track_id", track.getId());
                toHistoryDetailsActivity.putExtra("width", track.getWidth());
                startActivity(toHistoryDetailsActivity);
            }
        });
    }
}
