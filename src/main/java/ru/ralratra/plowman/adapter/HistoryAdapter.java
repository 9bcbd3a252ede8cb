/*
 * Feeds a ListView with one row per saved run, filling in the date, distance, area and working
 * width of each row. The adapter holds the caller's list itself, so changes to that list appear
 * the next time rows are rebuilt. Rows are recycled: a layout is inflated only when the ListView
 * has no spare view to hand back.
 */
package ru.ralratra.plowman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.ralratra.plowman.R;
import ru.ralratra.plowman.model.HistoryTrackModel;

public class HistoryAdapter extends BaseAdapter {
    ArrayList<HistoryTrackModel> mTracks;
    Context mContext;

    public HistoryAdapter(ArrayList<HistoryTrackModel> tracks, Context context) {
        this.mTracks = tracks;
        this.mContext = context;
    }
    @Override
    public int getCount() {
        return mTracks.size();
    }

    @Override
    public Object getItem(int i) {
        return mTracks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so the id cannot tell rows apart. A run is identified by its
        // position and getItem.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup container) {
        // Проверяем, существует ли такой отключенный элемент ListView
        if (convertView == null) {
            // A recycled row already holds the inflated layout. Inflating with attachToRoot false
            // leaves attaching the row to the ListView.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.history_item, container, false);
        }

        HistoryTrackModel track = mTracks.get(i);

        TextView dateTextView = convertView.findViewById(R.id.date_text_view);
        dateTextView.setText(track.getDate());

        TextView distanceTextView = convertView.findViewById(R.id.distance_text_view);
        // String.format uses the default locale, so the decimal separator follows the device.
        // Fields are padded to 5 characters, for example a width of 3.5 becomes "  3.5 м".
        // Distance is rounded to whole metres.
        distanceTextView.setText("Пройдено\n" + String.format("%5.0f м", track.getDistance()));

        TextView areaTextView = convertView.findViewById(R.id.area_text_view);
        areaTextView.setText("Площадь\n" + String.format("%5.2f м2", track.getArea()));

        TextView widthTextView = convertView.findViewById(R.id.width_text_view);
        widthTextView.setText("Ширина захвата\n" + String.format("%5.1f м", track.getWidth()));

        return convertView;
    }
}
