/*
 * Robolectric tests for the menu, the archive list and a run's map screen, driven as a user would
 * through Device. Device launches the main screen and starts each activity that the previous one
 * asked for. The helpers build on each other: openMenu presses the menu button, openArchive goes
 * on into the history list, and openRun taps a row to open that run's map. recordRun makes a whole
 * run with the main screen's buttons and writes its points straight into the database between
 * start and stop.
 */
package ru.ralratra.plowman.activity;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.ralratra.plowman.Device;
import ru.ralratra.plowman.R;
import ru.ralratra.plowman.db.Preferences;
import ru.ralratra.plowman.db.helper.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** The menu, as the main screen's menu button opens it. */
    public static MenuActivity openMenu() {
        MainActivity main = Device.launch();
        main.findViewById(R.id.menu_button).performClick();
        return Device.follow(main, MenuActivity.class);
    }

    static HistoryActivity openArchive() {
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.history_button).performClick();
        return Device.follow(menu, HistoryActivity.class);
    }

    /**
     * Builds the adapter's row with no recycled view and reads one TextView from it, so formatting
     * can be checked without laying out the list.
     */
    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static HistoryDetailsActivity openRun(int position) {
        HistoryActivity archive = openArchive();
        ListView list = archive.findViewById(R.id.history_list_view);
        // Clicking the adapter's own view at that position fires HistoryActivity's item listener,
        // which asks for HistoryDetailsActivity with that run's id and width.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return Device.follow(archive, HistoryDetailsActivity.class);
    }

    /** One run from the main screen, its points saved as a GPS fix would save them. */
    private static void recordRun(GeoPoint[] outline, GeoPoint... points) {
        // The order matters. Edit mode is switched on so the taps add outline corners, then
        // switched off, and only then is the run started. The points go in under
        // Preferences.getTrackId(), which is the running track's id until stop moves it on. Every
        // point has bearing 45.
        MainActivity main = Device.launch();
        main.findViewById(R.id.edit_area_button).performClick();
        for (GeoPoint corner : outline)
            main.singleTapConfirmedHelper(corner);
        main.findViewById(R.id.edit_area_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        for (GeoPoint point : points)
            DBHelper.insertIntoPoints(Preferences.getTrackId(), point, 45f);
        main.findViewById(R.id.start_button).performClick();
    }

    @Test
    public void menuOpensTheArchiveAndACancellableLicenceDialog() {
        // The licence dialog opened from the menu can be cancelled and leaves the menu running,
        // unlike the one shown on the main screen.
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.activation_button).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) menu.getFragmentManager().findFragmentByTag("license");
        assertTrue(dialog.isCancelable());
        dialog.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertNull(menu.getFragmentManager().findFragmentByTag("license"));
        assertFalse(menu.isFinishing());

        menu.findViewById(R.id.history_button).performClick();
        assertNotNull(Device.follow(menu, HistoryActivity.class));
    }

    @Test
    public void archiveListsEverySavedRun() {
        ListView empty = openArchive().findViewById(R.id.history_list_view);
        assertEquals(0, empty.getAdapter().getCount());

        long noonUtc = 1785585600000L; // 2026-08-01 12:00 UTC
        // The arguments are time, area, distance and width, as the row texts show: area 250.5
        // reads "250.50", distance 123.6 rounds to "124" and width 3.5 keeps one decimal.
        DBHelper.insertIntoTracks(noonUtc, 250.5f, 123.6f, 3.5f);
        DBHelper.insertIntoTracks(noonUtc + 86400000L, 10f, 20f, 5f);
        ListView list = openArchive().findViewById(R.id.history_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Rows come back in insertion order: the run inserted first is position 0 and the one a
        // day later is position 1.
        assertEquals("2026-08-01", row(list, 0, R.id.date_text_view));
        assertEquals("Пройдено\n  124 м", row(list, 0, R.id.distance_text_view));
        assertEquals("Площадь\n250.50 м2", row(list, 0, R.id.area_text_view));
        assertEquals("Ширина захвата\n  3.5 м", row(list, 0, R.id.width_text_view));
        assertEquals("2026-08-02", row(list, 1, R.id.date_text_view));
    }

    @Test
    public void aRunsMapShowsItsOutlineStripsAndTrack() {
        // The first run's outline has two corners, and its map centres on their midpoint:
        // (54.0+54.2)/2 = 54.1 and (55.0+55.4)/2 = 55.2. The second run has no outline, so its map
        // centres on its first point, 53.5, 56.5.
        recordRun(new GeoPoint[] {new GeoPoint(54.0, 55.0), new GeoPoint(54.2, 55.4)},
                new GeoPoint(54.05, 55.05), new GeoPoint(54.06, 55.06), new GeoPoint(54.07, 55.07));
        recordRun(new GeoPoint[0], new GeoPoint(53.5, 56.5), new GeoPoint(53.6, 56.6));

        HistoryDetailsActivity first = openRun(0);
        MapView mapView = first.findViewById(R.id.map_view);
        IGeoPoint centre = mapView.getMapCenter();
        assertEquals(54.1, centre.getLatitude(), 1e-3);
        assertEquals(55.2, centre.getLongitude(), 1e-3);

        List<Overlay> overlays = mapView.getOverlays();
        // Five overlays: the scale bar at 0, the two-corner outline at 1, a strip polygon at 2 and
        // the track polyline with all three points at 4.
        assertEquals(5, overlays.size());
        assertTrue(overlays.get(0) instanceof ScaleBarOverlay);
        assertEquals(2, ((Polygon) overlays.get(1)).getPoints().size());
        Polygon strip = (Polygon) overlays.get(2);
        GeoPoint east = strip.getPoints().get(0);
        GeoPoint west = strip.getPoints().get(1);
        // The activity is only built, not set up, because it is needed just for distanceBetween.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // each corner lies half the width (5 m) from the point, whatever the bearing
        assertEquals(2.5, main.distanceBetween(54.05, 55.05, east.getLatitude(), east.getLongitude()), 0.1);
        assertEquals(2.5, main.distanceBetween(54.05, 55.05, west.getLatitude(), west.getLongitude()), 0.1);
        assertEquals(3, ((Polyline) overlays.get(4)).getPoints().size());

        centre = ((MapView) openRun(1).findViewById(R.id.map_view)).getMapCenter();
        assertEquals(53.5, centre.getLatitude(), 1e-3);
        assertEquals(56.5, centre.getLongitude(), 1e-3);
    }

    @Test
    public void aRunsMapWithoutExtrasSaysSoAndCloses() {
        // Built with no launching intent, so neither the track id nor the width is present.
        HistoryDetailsActivity details = Robolectric.buildActivity(HistoryDetailsActivity.class).setup().get();
        assertEquals("Не удалось найти трек", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
    }
}
