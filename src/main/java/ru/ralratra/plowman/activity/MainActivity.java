/*
 * Runs a field-work tracker on an osmdroid map: GPS fixes feed LocListener, which adds each
 * accepted step to a travelled line, grows the area (step length times the configured width) and
 * paints a translucent strip under the vehicle. A WorkingMode value controls what fixes do: while
 * started they are recorded, while paused a move of 5 m or more resumes work, and in area-edit
 * mode taps on the map build a separate outline. Stopping saves the track totals and the outline
 * through DBHelper under the current track id, then advances that id in Preferences. Every fix
 * also runs a license check that can end work and stop GPS updates.
 */
package ru.ralratra.plowman.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;

import ru.ralratra.plowman.R;
import ru.ralratra.plowman.db.Preferences;
import ru.ralratra.plowman.db.helper.DBHelper;
import ru.ralratra.plowman.dialog.EditWidthDialogFragment;
import ru.ralratra.plowman.dialog.RequestLicenseDialogFragment;

/**
 * The activity is its own MapEventsReceiver, so taps on the map arrive in singleTapConfirmedHelper
 * and longPressHelper.
 */
public class MainActivity extends AppCompatActivity implements MapEventsReceiver {

    /**
     * True only between a successful startGpsUpdates and a successful stopGpsUpdates; onDestroy
     * and the start button read it to avoid removing or adding the listener twice.
     */
    private boolean mIsUpdatesStarted = false;

    private MapView mMapView;
    private MapController mMapController;
    /**
     * Short line across the vehicle, one width long, showing the current working swath.
     */
    private Polyline mWidthPolyline;
    /**
     * Travelled path, drawn from mLinePoints.
     */
    private Polyline mPolyLine;
    /**
     * User-drawn outline whose vertices are mAreaPoints; the same list is saved by stopWorking.
     */
    private Polygon mAreaPolygon;
    private ArrayList<GeoPoint> mAreaPoints;
    /**
     * Accepted track positions; the last one is the reference point for measuring each new step.
     */
    private ArrayList<GeoPoint> mLinePoints;
    /**
     * Holds exactly the left and right ends of the current swath line after each update.
     */
    private ArrayList<GeoPoint> mMyPoints;
    /**
     * Every swath end ever placed in this run, appended as left then right, so the last two
     * entries are the previous right and left ends; recreated by startWorking.
     */
    private ArrayList<GeoPoint> mPointsWidth;
    private Marker mMyPositionMarker;
    /**
     * Accepted fixes, used only to compute the heading from the previous fix; cleared when work
     * stops.
     */
    private ArrayList<Location> mLocations = new ArrayList<>();

    private TextView mAreaTextView;
    private TextView mDistanceTextView;
    private TextView mSatellitesTextView;

    /**
     * Running totals in square metres and metres, shown on screen and saved when work stops.
     */
    private float mArea = 0.0f;
    private float mDistance = 0.0f;
    /**
     * Time of the first accepted fix of the run; zero means none yet.
     */
    private long mDate = 0;

    private boolean mNightMode = false;
    private PowerManager.WakeLock mWakeLock;

    private ArrayList<Marker> mAreaMarkers = new ArrayList<>();

    LocationManager mLocationManager;
    LocListener mListener;

    private Button mStartButton;
    private Button mMenuButton;
    private Button mPauseButton;
    private Button mEditAreaButton;
    private Button mGoToMyLocationButton;
    private Button mSatellitesButton;
    private Button mZoomPlusButton;
    private Button mZoomMinusButton;

    /**
     * WORK_ENDED is terminal for this activity: the start button ignores taps in that mode.
     * EDIT_AREA suspends recording because only WORK_STARTED records fixes.
     */
    private enum WorkingMode {
        WORK_STARTED,
        WORK_PAUSED,
        WORK_ENDED,
        EDIT_AREA
    }
    /**
     * Starts as null, which the start button treats as not started and not ended, so the first tap
     * starts work.
     */
    private WorkingMode mMode;
    /**
     * Mode to return to when area editing is switched off.
     */
    private WorkingMode mLastMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // GPS updates are requested before the views exist; location callbacks are posted through
        // the main thread's looper, so they arrive after initUI has set the fields they touch.
        startGpsUpdates();
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when permission was never granted, since mLocationManager is then null.
        if (mIsUpdatesStarted)
            stopGpsUpdates();
        // Matches the acquire in initUI; the lock is held for the whole life of the activity.
        mWakeLock.release();
    }

    /**
     * Builds the map view and its overlays in drawing order: tap receiver at the bottom, then path
     * line, swath line, scale bar and the vehicle marker on top.
     */
    private void initMap(Context context) {
        mMapView = findViewById(R.id.map_view);
        mMapView.setTileSource(TileSourceFactory.MAPQUESTOSM);
        mMapView.setUseDataConnection(true);
        mMapView.setClickable(true);
        mMapView.setMultiTouchControls(true);
        mMapView.setMaxZoomLevel(24);
        mMapView.setMinZoomLevel(10);

        mMapController = (MapController) mMapView.getController();
        mMapController.setZoom(18);
        mMapController.setCenter(new GeoPoint(54.739078, 55.983195));

        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this, this);
        // Inserted at index 0 so it sits under every other overlay; osmdroid hands events to the
        // topmost overlays first, so markers get their own taps before a tap reaches
        // singleTapConfirmedHelper.
        mMapView.getOverlays().add(0, mapEventsOverlay);

        mAreaPolygon = new Polygon(context);
        mAreaPoints = new ArrayList<>();
        mLinePoints = new ArrayList<>();
        mMyPoints = new ArrayList<>();

        mWidthPolyline = new Polyline(context);
        mWidthPolyline.setColor(Color.parseColor("#03a9f4"));
        mWidthPolyline.setWidth(8);

        mPolyLine = new Polyline(context);
        mPolyLine.setColor(Color.argb(255, 11, 200, 11));
        mPolyLine.setWidth(5);

        mMapView.getOverlays().add(mPolyLine);
        mMapView.getOverlays().add(mWidthPolyline);
        mMapController.zoomTo(18);

        //region Scale Bar Initialisation
        ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(mMapView);
        // Offset by half the screen width and centred so the scale bar sits in the middle near the
        // top.
        myScaleBarOverlay.setScaleBarOffset(myScaleBarOverlay.screenWidth / 2, 16);
        myScaleBarOverlay.setCentred(true);
        //endregion

        mMapView.getOverlays().add(myScaleBarOverlay);

        //region My Positioning Initialisation
        mMyPositionMarker = new Marker(mMapView);
        // Context.getDrawable(int) exists only from API 21; older devices fall back to
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= 21)
            mMyPositionMarker.setIcon(getDrawable(R.drawable.ic_tractor));
        else
            mMyPositionMarker.setIcon(getResources().getDrawable(R.drawable.ic_tractor));
        mMapView.getOverlays().add(mMyPositionMarker);
        //endregion My Positioning Initialisation

        mMapView.invalidate();
    }

    /**
     * Acquires the wake lock, builds the map, finds the views and attaches every button handler;
     * it must run before any location fix is handled.
     */
    private void initUI() {
        //region WakeLock Initialisation
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so fixes keep
        // arriving during long work.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "whatever");
        mWakeLock.acquire();
        //endregion

        //region Map Initialisation
        initMap(this);
        //endregion

        //region View's Handling
        mStartButton = findViewById(R.id.start_button);
        mPauseButton = findViewById(R.id.pause_button);
        mMenuButton = findViewById(R.id.menu_button);
        Button nightModeButton = findViewById(R.id.night_mode_button);
        mZoomMinusButton = findViewById(R.id.zoom_minus_button);
        mZoomPlusButton = findViewById(R.id.zoom_plus_button);
        mEditAreaButton = findViewById(R.id.edit_area_button);
        Button editWidthButton = findViewById(R.id.edit_width_button);
        mGoToMyLocationButton = findViewById(R.id.go_to_my_location_button);
        mSatellitesButton = findViewById(R.id.satellites_button);
        mDistanceTextView = findViewById(R.id.distance_text_view);
        mAreaTextView = findViewById(R.id.area_text_view);
        mSatellitesTextView = findViewById(R.id.satellites_text_view);
        //endregion View's Handling

        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MenuActivity.class));
            }
        });

        final Activity activity = this;
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles start and stop. Once the mode is WORK_ENDED neither branch
                // runs, so a second run needs a new activity.
                if (mMode == WorkingMode.WORK_STARTED)
                    stopWorking(activity);
                else if (mMode != WorkingMode.WORK_ENDED) { // Work has not ended
                    // Updates may have been stopped by the license dialog or never started, so
                    // they are requested again before work begins.
                    if (!mIsUpdatesStarted)
                        startGpsUpdates();
                    startWorking();
                }
            }
        });

        // Pause only flips the mode and the label; fixes keep arriving, and LocListener ignores
        // them while paused unless the vehicle moves 5 m or more.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMode == WorkingMode.WORK_STARTED) {
                    mMode = WorkingMode.WORK_PAUSED;
                    mPauseButton.setText("ПРОДОЛЖИТЬ");
                } else if (mMode == WorkingMode.WORK_PAUSED) {
                    mMode = WorkingMode.WORK_STARTED;
                    mPauseButton.setText("ПАУЗА");
                }
            }
        });

        if (nightModeButton != null) {
            nightModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Toggles window brightness between half and full for this window only.
                    if (!mNightMode) {
                        mNightMode = true;
                        lp.screenBrightness = 0.5f;
                    } else {
                        mNightMode = false;
                        lp.screenBrightness = 1;
                    }
                    getWindow().setAttributes(lp);
                }
            });
        }

        mZoomPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // zoomTo is bounded by the 10 to 24 range set in initMap.
                mMapController.zoomTo(mMapView.getZoomLevel() + 1);
            }
        });

        mZoomMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapController.zoomTo(mMapView.getZoomLevel() - 1);
            }
        });

        mGoToMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mLocationManager is set only by startGpsUpdates after the permission check, so
                // null means no updates were ever requested.
                if (mLocationManager == null) // no location permission at start, so no location manager
                    return;
                Location loc = null;
                // The GPS fix is read only when permission is known; if it is missing or older,
                // the network provider's last fix is tried next.
                if ((Build.VERSION.SDK_INT < 23) || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (loc == null)
                    loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (loc != null) {
                    mMapController.animateTo(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
                    double width = Preferences.getWidth();
                    // Places the swath ends half a width either side of the heading; for example
                    // width 6 and bearing 0 give points 3 units away at bearings 90 and 270.
                    GeoPoint geoPointLeft = getPointWithDistanceAndBearing(loc, width / 2, loc.getBearing() + 90);
                    GeoPoint geoPointRight = getPointWithDistanceAndBearing(loc, width / 2, loc.getBearing() + 270);
                    mMyPoints.clear();
                    mMyPoints.add(geoPointLeft);
                    mMyPoints.add(geoPointRight);
                    mWidthPolyline.setPoints(mMyPoints);
                    mMyPositionMarker.setPosition(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
                    mMapView.invalidate();
                }
            }
        });

        if (editWidthButton != null) {
            editWidthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditWidthDialogFragment.newDialog().show(getFragmentManager(), "EditWidth");
                }
            });
        }

        // Toggles area editing. Entering stores the current mode and makes outline markers
        // draggable; leaving restores that mode and locks them.
        mEditAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMode != WorkingMode.EDIT_AREA) {
                    mLastMode = mMode;
                    mMode = WorkingMode.EDIT_AREA;
                    mEditAreaButton.setBackgroundResource(R.drawable.green_button);
                    for (Marker m : mAreaMarkers)
                        m.setDraggable(true);
                } else {
                    mMode = mLastMode;
                    mEditAreaButton.setBackgroundResource(R.drawable.primary_button);
                    for (Marker m : mAreaMarkers)
                        m.setDraggable(false);
                }
            }
        });
    }

    private void startWorking() {
        // A fresh list means the first strip of this run starts as a single swath line rather than
        // joining a previous run's strip.
        mPointsWidth = new ArrayList<>();
        mPauseButton.setEnabled(true);
        mStartButton.setText("СТОП");
        mStartButton.setBackgroundResource(R.drawable.red_button);
        Log.d("WORKING", "STARTED");

        mMode = WorkingMode.WORK_STARTED;
    }

    /**
     * Saves the run and ends work. Without fine-location permission on API 23 and up it only logs,
     * leaving the mode unchanged.
     */
    private void stopWorking(Context context) {
        if ((Build.VERSION.SDK_INT >= 23) && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            Log.e("PERMISSION", "NOT_GRANTED");
        else {
            mLocationManager.removeUpdates(mListener);
            // Totals are saved with the current width, so a width changed mid-run is stored as the
            // final value only.
            DBHelper.insertIntoTracks(mDate, mArea, mDistance, Preferences.getWidth());
            int trackId = Preferences.getTrackId();
            // The outline is stored under the id read before the increment, the same id
            // LocListener used for this run's points.
            DBHelper.insertIntoArea(trackId, mAreaPoints);
            // Advancing the id makes later point rows belong to a new track.
            Preferences.setTrackId(trackId + 1);
            mMode = WorkingMode.WORK_ENDED;
            Log.d("WORKING", "STOPPED");
            mStartButton.setText("СТАРТ");
            mStartButton.setBackgroundResource(R.drawable.green_button);
            mPauseButton.setEnabled(false);
            mLocations.clear();
        }
    }

    /**
     * Handles each GPS fix: license check, satellite display, step measurement, and while working
     * the path, swath, strip polygon and map rotation.
     */
    public class LocListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Fix time is converted from milliseconds to whole seconds for the license comparison.
            checkLicense((int) (location.getTime() / 1000));
            double latitude;
            double longitude;

            // With no track points yet the fix is compared with itself, so the first accepted step
            // has distance 0 and adds nothing to the totals.
            if (mLinePoints.size() == 0) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                latitude = mLinePoints.get(mLinePoints.size() - 1).getLatitude();
                longitude = mLinePoints.get(mLinePoints.size() - 1).getLongitude();
            }

            // The satellite count comes from the fix's extras bundle; a missing bundle counts as
            // zero. Seven or more turns the indicator green.
            int satellitesCount = location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
            mSatellitesTextView.setText("Cпутников: " + satellitesCount);
            if (satellitesCount >= 7)
                mSatellitesButton.setBackgroundResource(R.drawable.green_button);
            else
                mSatellitesButton.setBackgroundResource(R.drawable.red_button);

            double distance = distanceBetween(location.getLatitude(), location.getLongitude(),
                    latitude, longitude);

            // A step of 20 m or more from the last track point is treated as a jump and not
            // recorded, and the reference point does not move.
            if (mMode == WorkingMode.WORK_STARTED && distance < 20) // Work started
            {
                // Heading is taken from the previous accepted fix to this one and written into the
                // fix, so getPointWithDistanceAndBearing uses it; the first fix keeps the
                // provider's own bearing.
                if (mLocations.size() != 0) // Set bearing (direction) of tractor
                {
                    lastBearing = mLocations.get(mLocations.size() - 1).bearingTo(location);
                    location.setBearing(lastBearing);
                } else
                    lastBearing = location.getBearing();

                // Preparing data
                mLocations.add(location);
                // Keeps the time of the first accepted fix of the run.
                mDate = ((mDate == 0) ? location.getTime() : mDate);
                double width = Preferences.getWidth();
                mDistance += distance;
                // Each step adds a rectangle of step length times width; for example a 2 m step at
                // width 6 adds 12 m².
                mArea += (distance * width);
                double halfWidth = width / 2;

                // Output data
                mAreaTextView.setText("Площадь " + String.format("%7.2f м2", mArea));
                mDistanceTextView.setText("Пройдено " + String.format("%7.2f м", mDistance));
                GeoPoint myLocationPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                mLinePoints.add(myLocationPoint);
                DBHelper.insertIntoPoints(Preferences.getTrackId(), myLocationPoint, lastBearing);

                ArrayList<GeoPoint> points = new ArrayList<>();

                GeoPoint geoPointLeft, geoPointRight;
                // Each branch places the left end at heading minus 90 and the right end at heading
                // plus 90, choosing the form that stays within 0 to 360. For bearing 100 that
                // gives 10 and 190; for 300, 210 and 30; for 45, 315 and 135.
                if ((lastBearing >= 90) && (lastBearing <= 270)) { // if bearing from 90 to 270 then this case will be executed
                    geoPointLeft = getPointWithDistanceAndBearing(location, halfWidth, lastBearing - 90);
                    geoPointRight = getPointWithDistanceAndBearing(location, halfWidth, lastBearing + 90);
                } else // else depending on side
                {
                    if (lastBearing > 270) { // if bearing from 270 to 360 then use this polygon
                        geoPointLeft = getPointWithDistanceAndBearing(location, halfWidth, lastBearing - 90);
                        geoPointRight = getPointWithDistanceAndBearing(location, halfWidth, lastBearing - 270);
                    } else { // if bearing below 90 use this polygon
                        geoPointLeft = getPointWithDistanceAndBearing(location, halfWidth, lastBearing + 270);
                        geoPointRight = getPointWithDistanceAndBearing(location, halfWidth, lastBearing + 90);
                    }
                }

                mMyPoints.clear();
                mMyPoints.add(geoPointLeft);
                mMyPoints.add(geoPointRight);

                mMyPositionMarker.setPosition(myLocationPoint);
                mWidthPolyline.setPoints(mMyPoints);

                points.add(geoPointLeft);
                points.add(geoPointRight);
                // The strip polygon is left, right, previous right, previous left, a quadrilateral
                // joining the last swath line to this one without crossing. On the first fix there
                // is no previous line, so the current pair is repeated and the polygon has no
                // area.
                if (mPointsWidth.size() == 0) {
                    points.add(geoPointLeft);
                    points.add(geoPointRight);
                } else {
                    // The last entry is the previous right end and the one before it the previous
                    // left end, because pairs are appended left then right.
                    points.add(mPointsWidth.get(mPointsWidth.size() - 1));
                    points.add(mPointsWidth.get(mPointsWidth.size() - 2));
                }
                mPointsWidth.add(geoPointLeft);
                mPointsWidth.add(geoPointRight);

                mPolyLine.setPoints(mLinePoints);
                mMapController.animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
                // Rotating by the negative heading turns the map so the direction of travel points
                // up the screen.
                mMapView.setMapOrientation(-lastBearing);
                drawPolygon(points);
                mMapView.invalidate();
            } else if (mMode == WorkingMode.WORK_PAUSED && distance >= 5) {
                mMode = WorkingMode.WORK_STARTED;
                mPauseButton.setText("ПАУЗА");
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Adds one translucent red strip piece with an invisible stroke; pieces accumulate as separate
     * overlays and are never removed.
     */
    public void drawPolygon(ArrayList<GeoPoint> points) {
        Polygon path = new Polygon(this);
        path.setPoints(points);
        path.setFillColor(Color.argb(96, 255, 0, 0));
        path.setStrokeWidth(0);
        path.setStrokeColor(Color.argb(0, 255, 255, 255));
        mMapView.getOverlays().add(path);
    }

    /**
     * Projects a point from a fix along a bearing on a sphere, using the standard
     * destination-point formula with angles in radians.
     */
    private GeoPoint getPointWithDistanceAndBearing(Location location, double distance, double bearing) {
        double lat = (location.getLatitude() / 180) * Math.PI;
        double lng = (location.getLongitude() / 180) * Math.PI;
        // The distance is divided by 31, then by 3600, taken as degrees and turned into radians;
        // for 3 that is about 2.69e-5 degrees before conversion.
        distance = (((distance / 31) / 3600) / 180) * Math.PI;
        bearing = (bearing / 180) * Math.PI;
        double latFinal = Math.sin(lat) * Math.cos(distance) + Math.cos(lat) * Math.sin(distance) * Math.cos(bearing);
        latFinal = (Math.asin(latFinal) * 180) / Math.PI;
        double lngFinal = (Math.sin(distance) * Math.sin(bearing)) / (Math.cos(lat) * Math.cos(distance) - Math.sin(lat) * Math.sin(distance) * Math.cos(bearing));
        // Math.atan returns only -90 to 90 degrees, so the longitude offset is taken directly from
        // the ratio; for the small swath distances used here the offset is tiny and stays in that
        // range.
        lngFinal = (Math.atan(lngFinal) + lng) * 180 / Math.PI;
        return new GeoPoint(latFinal, lngFinal);
    }

    /**
     * In area-edit mode each tap adds an outline vertex with a marker. The tap is always consumed,
     * so nothing else reacts to single taps on the map.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        if (mMode == WorkingMode.EDIT_AREA) {
            Marker m = new Marker(mMapView);
            if (Build.VERSION.SDK_INT >= 21)
                m.setIcon(getDrawable(R.drawable.circle_marker));
            else
                m.setIcon(getResources().getDrawable(R.drawable.circle_marker));
            m.setPosition(p);
            m.setDraggable(true);
            // Tapping a marker in edit mode deletes it and its vertex; outside edit mode the tap
            // is swallowed with no effect.
            m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    if (mMode == WorkingMode.EDIT_AREA) {
                        marker.remove(mapView);
                        // The related object is the very point stored in mAreaPoints, which lets
                        // remove and indexOf find the matching vertex.
                        GeoPoint point = (GeoPoint) marker.getRelatedObject();
                        mAreaPoints.remove(point);
                        mAreaPolygon.setPoints(mAreaPoints);
                        mapView.invalidate();
                    }
                    return true;
                }
            });
            // During a drag the vertex is replaced in place by the marker's new position and the
            // marker is rebound to that new object, so the next drag event finds it again.
            m.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker marker) {
                    if (mMode == WorkingMode.EDIT_AREA) {
                        GeoPoint point = (GeoPoint) marker.getRelatedObject();
                        int index = mAreaPoints.indexOf(point);
                        mAreaPoints.remove(index);
                        mAreaPoints.add(index, marker.getPosition());
                        marker.setRelatedObject(mAreaPoints.get(index));
                        mAreaPolygon.setPoints(mAreaPoints);
                        mMapView.invalidate();
                    }
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                }

                @Override
                public void onMarkerDragStart(Marker marker) {
                }
            });
            mAreaPoints.add(p);
            mAreaPolygon.setPoints(mAreaPoints);
            mAreaPolygon.setStrokeColor(Color.argb(255, 20, 200, 20));
            mAreaPolygon.setStrokeWidth(3);
            // Binding the marker to the list entry it created ties later click and drag lookups to
            // this vertex.
            m.setRelatedObject(mAreaPoints.get(mAreaPoints.size() - 1));
            mMapView.getOverlays().add(mAreaPolygon);
            mMapView.getOverlays().add(m);
            mMapView.invalidate();
            mAreaMarkers.add(m);
        }
        return true;
    }

    /**
     * Returning false leaves long presses unhandled.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    /**
     * Great-circle distance in metres by the spherical law of cosines with an Earth radius of
     * 6371000 m.
     */
    public double distanceBetween(double latFrom, double lngFrom,
                                         double latTo, double lngTo) {
        double gradus2rad = Math.PI / 180;

        double latFrom1 = latFrom * gradus2rad;
        double lngFrom1 = lngFrom * gradus2rad;
        double latTo1 = latTo * gradus2rad;
        double lngTo1 = lngTo * gradus2rad;

        double d = Math.sin(latFrom1) * Math.sin(latTo1) +
                Math.cos(latFrom1) * Math.cos(latTo1) * Math.cos(lngTo1 - lngFrom1);

        double dist = Math.acos(Math.min(d, 1)); // rounding can lift d above 1 for one point
        return (6371000 * dist);
    }

    /**
     * Runs on every fix with the fix time in seconds. An empty stored license shows the license
     * dialog, which ends work and stops updates.
     */
    private void checkLicense(int timeNow) {
        String sLicense = "";
        String license = Preferences.getLicense();
        if (!license.equals("")) {
            // Ten characters are taken from fixed positions of the license, which must therefore
            // be at least 25 characters long.
            sLicense += license.charAt(0);
            sLicense += license.charAt(4);
            sLicense += license.charAt(5);
            sLicense += license.charAt(9);
            sLicense += license.charAt(10);
            sLicense += license.charAt(14);
            sLicense += license.charAt(15);
            sLicense += license.charAt(19);
            sLicense += license.charAt(20);
            sLicense += license.charAt(24);

            // When the picked characters equal this fixed value no expiry check is made; otherwise
            // they must form an integer for parseInt.
            if (!sLicense.equals("9081726354")) {
                int time = Integer.parseInt(sLicense);
                // Work ends when the decoded number is not greater than the current time; for
                // example 1000 against a time of 1000 gives 0, which ends work.
                if (time - timeNow <= 0) {
                    mMode = WorkingMode.WORK_ENDED;
                    showLicenseProblemDialog(timeNow);
                }
            }
        }
        else
            showLicenseProblemDialog(timeNow);
    }

    /**
     * Shows a non-cancelable license dialog, resets the buttons as stopWorking does without saving
     * anything, and stops GPS updates, so no further fixes arrive.
     */
    private void showLicenseProblemDialog(int timeNow) {
        RequestLicenseDialogFragment dialog = RequestLicenseDialogFragment.newDialog(timeNow);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "license");

        mMode = WorkingMode.WORK_ENDED;
        Log.d("WORKING", "STOPPED");
        mStartButton.setText("СТАРТ");
        mStartButton.setBackgroundResource(R.drawable.green_button);
        mPauseButton.setEnabled(false);
        // This clears mIsUpdatesStarted, so a later start tap requests updates again.
        stopGpsUpdates();
    }

    /**
     * Removes the listener only when fine-location permission is granted, which is also the
     * condition under which startGpsUpdates created it.
     */
    private void stopGpsUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.removeUpdates(mListener);
            mIsUpdatesStarted = false;
        }
    }

    /**
     * Registers a new listener only with fine-location permission; this method never requests
     * permission, so without it mLocationManager stays null.
     */
    private void startGpsUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mListener = new LocListener();
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Requests a GPS fix about every 1000 ms with no minimum distance, so every fix is
            // delivered.
            mLocationManager.
                    requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mListener);
            mIsUpdatesStarted = true;
        }
    }

    /**
     * Heading of the last recorded fix in degrees, shared across fixes and used to place swath
     * ends and rotate the map.
     */
    float lastBearing=0;
}
