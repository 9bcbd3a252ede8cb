/*
 * Robolectric tests of the main screen, each starting it through Device with the needed
 * permissions granted. Small helpers press a view and idle the main looper, and read texts and
 * background drawable ids, so each test checks the screen after posted work has run. They cover
 * start, stop and pause and what a finished run stores, satellite counts from GPS readings and the
 * licence dialog they bring up, and releasing the wake lock and location updates. They also cover
 * editing the outline with markers, the map buttons, night brightness and reading runs, points and
 * outlines back from DBHelper by track id.
 */
package ru.ralratra.plowman.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowLooper;

import ru.ralratra.plowman.Device;
import ru.ralratra.plowman.R;
import ru.ralratra.plowman.db.Preferences;
import ru.ralratra.plowman.db.helper.DBHelper;
import ru.ralratra.plowman.model.HistoryTrackModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Compares backgrounds by the drawable resource they were inflated from, so tests can assert
     * R.drawable ids instead of drawable objects.
     */
    static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Idling the main looper after the click lets any work the click posts finish before the test
     * reads the screen.
     */
    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The blue bar the go-to-my-location button draws across the last known fix. */
    public static double widthBarAfterGoingTo(MainActivity activity, double latitude, double longitude) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Device.location(latitude, longitude));
        click(activity, R.id.go_to_my_location_button);
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.map_view)).getOverlays())
            if (overlay instanceof Polyline && ((Polyline) overlay).getColor() == 0xff03a9f4) {
                List<GeoPoint> bar = ((Polyline) overlay).getPoints();
                assertEquals(2, bar.size());
                return activity.distanceBetween(bar.get(0).getLatitude(), bar.get(0).getLongitude(),
                        bar.get(1).getLatitude(), bar.get(1).getLongitude());
            }
        throw new AssertionError("no width bar");
    }

    /**
     * Reads Marker's listener fields by reflection under the given name, so tests can call the
     * click and drag handlers the activity installed without touch events.
     */
    private static Object listener(Marker marker, String name) throws Exception {
        Field field = Marker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(marker);
    }

    /**
     * Only draggable markers are counted, so other markers on the map are not taken for outline
     * corners.
     */
    private static List<Marker> markers(MapView mapView) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : mapView.getOverlays())
            if (overlay instanceof Marker && ((Marker) overlay).isDraggable())
                markers.add((Marker) overlay);
        return markers;
    }

    @Test
    public void startAndStopSaveOneRunAndAdvanceTheTrackId() {
        MainActivity activity = Device.launch();
        Button start = activity.findViewById(R.id.start_button);

        // While a run is going the button reads "СТОП" on a red background and pause is enabled.
        click(activity, R.id.start_button);
        assertEquals("СТОП", start.getText().toString());
        assertEquals(R.drawable.red_button, backgroundOf(start));
        assertTrue(activity.findViewById(R.id.pause_button).isEnabled());

        click(activity, R.id.start_button);
        assertEquals("СТАРТ", start.getText().toString());
        assertEquals(R.drawable.green_button, backgroundOf(start));
        assertFalse(activity.findViewById(R.id.pause_button).isEnabled());
        // One start and stop saves the run and moves the track id from its default of 1 to 2.
        assertEquals(2, Preferences.getTrackId());

        click(activity, R.id.start_button); // a stopped run is not saved again
        assertEquals(1, DBHelper.getItemsFromTracks().size());
        // The saved width is the default 5 m, since no width was set.
        assertEquals(5.0, DBHelper.getItemsFromTracks().get(0).getWidth(), 1e-6);
    }

    @Test
    public void gpsFixShowsSatellitesThenTheLicenceDialogEndsWork() {
        MainActivity activity = Device.launch();
        click(activity, R.id.start_button);
        // Seven satellites turn the satellite button green. With six, in the second launch below,
        // it is red, so the green threshold lies between 6 and 7.
        Device.fix(54.74, 55.98, 7);

        assertEquals("Cпутников: 7", text(activity, R.id.satellites_text_view));
        assertEquals(R.drawable.green_button, backgroundOf(activity.findViewById(R.id.satellites_button)));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("license");
        // With no licence, the GPS reading brings up a dialog that cannot be cancelled. The run is
        // then stopped, location updates are removed and no point is stored for track 1.
        assertNotNull(dialog);
        assertFalse(dialog.isCancelable());
        assertEquals("СТАРТ", text(activity, R.id.start_button));
        assertFalse(activity.findViewById(R.id.pause_button).isEnabled());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
        assertTrue(DBHelper.getItemsFromPointsById(1).isEmpty());

        MainActivity second = Device.launch();
        Device.fix(54.74, 55.98, 6);
        assertEquals(R.drawable.red_button, backgroundOf(second.findViewById(R.id.satellites_button)));

        MainActivity third = Device.launch();
        Device.deliver(Device.location(54.74, 55.98)); // a fix without extras
        // A location with no extras is shown as 0 satellites rather than failing.
        assertEquals("Cпутников: 0", text(third, R.id.satellites_text_view));
    }

    @Test
    public void closingTheScreenReleasesTheWakeLockAndTheGps() {
        // Setup holds a wake lock and registers exactly one location listener, and destroying the
        // activity releases both.
        ActivityController<MainActivity> controller = Device.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(manager).getRequestLocationUpdateListeners().size());

        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pauseTogglesWhileARunIsGoing() {
        MainActivity activity = Device.launch();
        // Pause only works while a run is going; each press flips its text between "ПАУЗА" and
        // "ПРОДОЛЖИТЬ".
        click(activity, R.id.start_button);
        click(activity, R.id.pause_button);
        assertEquals("ПРОДОЛЖИТЬ", text(activity, R.id.pause_button));
        click(activity, R.id.pause_button);
        assertEquals("ПАУЗА", text(activity, R.id.pause_button));
    }

    @Test
    public void editedOutlineIsSavedWithTheRun() throws Exception {
        MainActivity activity = Device.launch();
        MapView mapView = activity.findViewById(R.id.map_view);
        View editArea = activity.findViewById(R.id.edit_area_button);

        click(activity, R.id.edit_area_button);
        assertEquals(R.drawable.green_button, backgroundOf(editArea));
        // In edit mode each tap adds one draggable marker, so three taps give three corners.
        activity.singleTapConfirmedHelper(new GeoPoint(54.0, 55.0));
        activity.singleTapConfirmedHelper(new GeoPoint(54.1, 55.1));
        activity.singleTapConfirmedHelper(new GeoPoint(54.2, 55.2));
        List<Marker> markers = markers(mapView);
        assertEquals(3, markers.size());

        Marker second = markers.get(1);
        ((Marker.OnMarkerClickListener) listener(second, "mOnMarkerClickListener")).onMarkerClick(second, mapView);
        Marker first = markers.get(0);
        first.setPosition(new GeoPoint(54.05, 55.05));
        ((Marker.OnMarkerDragListener) listener(first, "mOnMarkerDragListener")).onMarkerDrag(first);
        assertEquals(2, markers(mapView).size());

        click(activity, R.id.edit_area_button);
        assertEquals(R.drawable.primary_button, backgroundOf(editArea));
        // Outside edit mode a tap adds nothing, so the outline keeps two corners.
        activity.singleTapConfirmedHelper(new GeoPoint(54.3, 55.3)); // out of the mode: nothing added

        click(activity, R.id.start_button);
        click(activity, R.id.start_button);
        // The outline is stored at stop under the track id of that run, here 1.
        List<GeoPoint> outline = DBHelper.getItemsFromAreaById(1);
        assertEquals(2, outline.size());
        assertEquals(54.05, outline.get(0).getLatitude(), 1e-5);
        assertEquals(55.2, outline.get(1).getLongitude(), 1e-5);
    }

    @Test
    public void goToMyLocationCentresOnTheFixWithTheWidthBar() {
        MainActivity activity = Device.launch();
        MapView mapView = activity.findViewById(R.id.map_view);

        assertEquals(5.0, widthBarAfterGoingTo(activity, 54.5, 56.1), 0.2);
        // The move to the location is animated, so the looper is run on for 3 seconds and
        // computeScroll applies the final position before the centre is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        mapView.computeScroll();
        assertEquals(54.5, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(56.1, mapView.getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void goToMyLocationWithoutTheLocationPermissionLeavesTheMap() {
        // With only READ_PHONE_STATE granted, the button leaves the map at its starting centre.
        MainActivity activity = Device.start(Manifest.permission.READ_PHONE_STATE).get();
        click(activity, R.id.go_to_my_location_button);
        assertEquals(54.739078, ((MapView) activity.findViewById(R.id.map_view)).getMapCenter().getLatitude(), 1e-4);
    }

    @Test
    public void zoomButtonsChangeTheLevelByOne() {
        MainActivity activity = Device.launch();
        MapView mapView = activity.findViewById(R.id.map_view);
        // Each zoom is animated and runs for a second. One plus from the starting level 18 gives
        // 19, and two minus presses give 17.
        click(activity, R.id.zoom_plus_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(19, mapView.getZoomLevel());
        click(activity, R.id.zoom_minus_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(activity, R.id.zoom_minus_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(17, mapView.getZoomLevel());
    }

    @Test
    public void nightModeHalvesTheBrightnessAndRestoresIt() {
        MainActivity activity = Device.launch();
        // Night mode sets the window brightness to 0.5 and a second press sets it back to 1.
        click(activity, R.id.night_mode_button);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        click(activity, R.id.night_mode_button);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void menuButtonOpensTheMenu() {
        MainActivity activity = Device.launch();
        click(activity, R.id.menu_button);
        assertNotNull(Device.follow(activity, MenuActivity.class));
    }

    @Test
    public void savedRunsAndPointsAreReadBackByTrackId() {
        Device.launch();
        // Track ids start at 1. Points are filtered by track id and come back in insertion order,
        // so track 1 gets the 10° and 30° points and index 1 has bearing 30. The outline is stored
        // only under track 2, so track 1 has none.
        DBHelper.insertIntoTracks(1000L, 250.5f, 50.0f, 5.0f);
        DBHelper.insertIntoPoints(1, new GeoPoint(54.0, 55.0), 10f);
        DBHelper.insertIntoPoints(2, new GeoPoint(54.1, 55.1), 20f);
        DBHelper.insertIntoPoints(1, new GeoPoint(54.2, 55.2), 30f);
        ArrayList<GeoPoint> outline = new ArrayList<>();
        outline.add(new GeoPoint(53.0, 54.0));
        DBHelper.insertIntoArea(2, outline);

        HistoryTrackModel run = DBHelper.getItemsFromTracks().get(0);
        assertEquals(1, run.getId());
        assertEquals(50.0, run.getDistance(), 1e-6);
        assertEquals(250.5, run.getArea(), 1e-6);
        assertEquals(2, DBHelper.getItemsFromPointsById(1).size());
        assertEquals(30.0, DBHelper.getItemsFromPointsById(1).get(1).getBearing(), 1e-6);
        assertEquals(54.1, DBHelper.getItemsFromPointsById(2).get(0).getPoint().getLatitude(), 1e-5);
        assertTrue(DBHelper.getItemsFromAreaById(1).isEmpty());
        assertEquals(1, DBHelper.getItemsFromAreaById(2).size());
    }

    @Test
    public void distanceBetweenAndPreferenceDefaults() {
        MainActivity activity = Device.launch();
        // One degree of latitude is about 111195 m, which is 6371000 × π / 180 on a sphere of
        // radius 6371 km.
        assertEquals(111195, activity.distanceBetween(54.0, 55.0, 55.0, 55.0), 1);
        for (int i = 0; i < 1000; i++) // a first fix is compared with itself
            assertEquals(0, activity.distanceBetween(54.7 + i / 1e4, 55.98, 54.7 + i / 1e4, 55.98), 0.5);
        assertEquals(5.0f, Preferences.getWidth(), 0f);
        assertEquals(1, Preferences.getTrackId());
    }
}
