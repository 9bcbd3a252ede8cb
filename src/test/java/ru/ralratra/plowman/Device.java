/*
 * Test helper that plays the device's part under Robolectric: it grants what the manifest asks at
 * install, gives the phone an IMEI, launches the app as the launcher does and gives GPS fixes.
 */
package ru.ralratra.plowman;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.ralratra.plowman.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    public static final String IMEI = "356938035643809";

    private Device() {
    }

    public static MainActivity launch() {
        return start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE).get();
    }

    /** Launches the app with only the given permissions granted; the controller drives its lifecycle. */
    public static ActivityController<MainActivity> start(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!MainActivity.class.getName().equals(launcher.getComponent().getClassName()))
            throw new AssertionError("the launcher starts " + launcher.getComponent());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Starts the activity that the given one asked for, as the system does. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A GPS receiver's fix, with the number of satellites in its extras. */
    public static void fix(double latitude, double longitude, int satellites) {
        Location location = location(latitude, longitude);
        Bundle extras = new Bundle();
        extras.putInt("satellites", satellites);
        location.setExtras(extras);
        deliver(location);
    }

    public static void deliver(Location location) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }
}
