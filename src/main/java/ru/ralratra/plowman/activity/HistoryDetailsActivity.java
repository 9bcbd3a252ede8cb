/*
 * Shows one saved run on an osmdroid map. It reads the run's id and working width from the
 * launching intent, loads the field outline and the recorded points from DBHelper, centres the
 * map, and then stacks the overlays. The recorded points are kept in mTrackPoints because initMap,
 * drawTrackPolygon and drawTrackLine all read them, so they must be loaded before initMap runs.
 * Overlays are added in a fixed order: scale bar, field outline, covered strips, then track line.
 * osmdroid draws them in list order, so the track line ends up on top.
 */
package ru.ralratra.plowman.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.ArrayList;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;

import ru.ralratra.plowman.R;
import ru.ralratra.plowman.db.helper.DBHelper;
import ru.ralratra.plowman.model.LatLng;

public class HistoryDetailsActivity extends AppCompatActivity {
    private MapView mMapView;

    /**
     * Loaded once in onCreate. Each LatLng supplies both a plain GeoPoint for the line and offset
     * points for the covered strips.
     */
    private ArrayList<LatLng> mTrackPoints;    // Точки заезда

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_detail);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no track id, so the screen shows a message and closes. The
        // return keeps the rest of onCreate from running after finish().
        if (extras == null) {   // Предотвращаем ошибку
            Toast.makeText(HistoryDetailsActivity.this, "Не удалось найти трек", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Bundle.getInt and getDouble return 0 when the key is absent. A missing id therefore
        // reads as track 0, and a missing width draws zero-width strips.
        int track_id = extras.getInt("track_id"); // Получаем id трека
        double width = extras.getDouble("width"); // Получаем ширину захвата

        ArrayList<GeoPoint> areaCoordinates = DBHelper.getItemsFromAreaById(track_id);   // Считываем точки участка

        // Must run before initMap, which falls back to the first of these points when the field
        // outline is empty.
        mTrackPoints = DBHelper.getItemsFromPointsById(track_id);   // Считываем точки заезда

        initMap(areaCoordinates);                       // Инициализируем карту
        drawAreaPolygon(areaCoordinates);               // Рисуем полигон участка
        drawTrackPolygon(width);                          // Рисуем полигон заезда
        drawTrackLine();
    }

    /**
     * Returns the middle of the points' bounding box, not their average: for latitudes 55.0, 55.1
     * and 55.4 the centre latitude is (55.4 + 55.0) / 2 = 55.2. The ±360 seeds lie outside any
     * valid coordinate, so the first point always replaces them. On an empty list the seeds would
     * cancel to (0, 0), which is why initMap calls this only for a non-empty list.
     */
    private GeoPoint findCenter(ArrayList<GeoPoint> areaCoordinates) {
        double maxLat = -360.0d;
        double minLat = 360.0d;
        double maxLng = -360.0d;
        double minLng = 360.0d;

        double lat, lng;

        for (GeoPoint point : areaCoordinates) {
            lat = point.getLatitude();
            lng = point.getLongitude();
            if (lat > maxLat) {             // Находим максимальную широту
                maxLat = lat;
            }
            if (lat < minLat) {             // Находим минимальную широту
                minLat = lat;
            }
            if (lng > maxLng) {             // Находим максимальную долготу
                maxLng = lng;
            }
            if (lng < minLng) {             // Находим минимальную долготу
                minLng = lng;
            }
        }
        return new GeoPoint((maxLat + minLat) / 2, (maxLng + minLng) / 2);
    }

    private void initMap(ArrayList<GeoPoint> areaCoordinates) {
        mMapView = findViewById(R.id.map_view);

        mMapView.setTileSource(TileSourceFactory.MAPQUESTOSM);
        mMapView.setUseDataConnection(true);
        mMapView.setClickable(true);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setMultiTouchControls(true);
        // Zoom is held between 10 and 22, and the starting zoom of 18 set below lies inside that
        // range.
        mMapView.setMaxZoomLevel(22);
        mMapView.setMinZoomLevel(10);

        ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(mMapView);

        myScaleBarOverlay.setScaleBarOffset(myScaleBarOverlay.screenWidth / 2, 16);
        myScaleBarOverlay.setCentred(true);
        mMapView.getOverlays().add(myScaleBarOverlay);

        MapController mapController = (MapController) mMapView.getController();
        mapController.setZoom(18);

        // Centre priority is the field outline's bounding box, else the first recorded point. With
        // neither, the map keeps its default centre.
        if (areaCoordinates.size() != 0) {
            mapController.setCenter(findCenter(areaCoordinates));
        } else if (!mTrackPoints.isEmpty()) {
            mapController.setCenter(mTrackPoints.get(0).getPoint());
        }
    }

    /**
     * Draws the field outline with a green 3 px stroke. An empty list still adds a polygon
     * overlay, only with no points.
     */
    private void drawAreaPolygon(ArrayList<GeoPoint> areaCoordinates) {
        Polygon polygon = new Polygon(this);
        polygon.setStrokeColor(Color.argb(255, 20, 200, 20));
        polygon.setStrokeWidth(3f);
        polygon.setPoints(areaCoordinates);

        mMapView.getOverlays().add(polygon);
        mMapView.invalidate();
    }

    /**
     * Approximates the covered ground as one quadrilateral per pair of consecutive points. Each
     * corner is shifted width/2 from its point at the point's stored bearing plus 90 or plus 270,
     * that is to the right or the left of the direction of travel; with width 4, each point gets
     * corners 2 to the right and 2 to the left. Corners go right then left at point i, then left
     * then right at point i+1, so the outline runs round the quad instead of crossing itself.
     * Fewer than two points draw nothing. Fill is red at alpha 128, so overlapping passes blend
     * darker, and the stroke is hidden.
     */
    private void drawTrackPolygon(double width) {
        for (int i = 0; i < mTrackPoints.size() - 1; i++) {
            ArrayList<GeoPoint> trackCoordinate = new ArrayList<>();

            LatLng leftBottom = mTrackPoints.get(i);
            LatLng rightTop = mTrackPoints.get(i + 1);

            trackCoordinate.add(leftBottom.getPointWithDistanceAndBearing(width/2, 90.0));
            trackCoordinate.add(leftBottom.getPointWithDistanceAndBearing(width/2, 270.0));
            trackCoordinate.add(rightTop.getPointWithDistanceAndBearing(width/2, 270.0));
            trackCoordinate.add(rightTop.getPointWithDistanceAndBearing(width/2, 90.0));

            Polygon polygon = new Polygon(this);
            polygon.setPoints(trackCoordinate);
            polygon.setFillColor(Color.argb(128, 255, 0, 0));
            polygon.setStrokeWidth(0f);
            polygon.setStrokeColor(Color.argb(0, 255, 255, 255));

            mMapView.getOverlays().add(polygon);
        }
        // A single invalidate after the loop redraws all the strips at once.
        mMapView.invalidate();
    }

    /**
     * Joins the recorded points, in stored order, into one green 5 px line. It is drawn above the
     * strips because it is added last.
     */
    private void drawTrackLine() {
        ArrayList<GeoPoint> lineCoordinates = new ArrayList<>();

        for (LatLng point : mTrackPoints) {
            lineCoordinates.add(point.getPoint());
        }

        Polyline polyline = new Polyline(this);
        polyline.setPoints(lineCoordinates);
        polyline.setColor(Color.parseColor("#11aa11"));
        polyline.setWidth(5f);

        mMapView.getOverlays().add(polyline);
        mMapView.invalidate();
    }
}
