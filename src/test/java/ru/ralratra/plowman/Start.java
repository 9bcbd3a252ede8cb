/*
 * The start: launches the app under Robolectric, with Device playing the phone, and prints what
 * the main screen shows. Run it with: mvn -q test -Dtest=Start
 */
package ru.ralratra.plowman;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        View root = Device.launch().findViewById(android.R.id.content);
        System.out.println("Главный экран:");
        print(root);
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID)
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText() + (view.isEnabled() ? "" : " (выключена)"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
