/*
 * Robolectric tests of the licence and working-width dialogs, reached as a user would reach them:
 * the licence dialog from the menu or from a GPS reading, the width dialog from the main screen's
 * button. Each lookup first idles the main looper, so showing and dismissing fragments has taken
 * effect before the tag is checked. The tests read the dialog's texts and type into its fields.
 * They then check toasts, the stored Preferences and whether the dialog and its activity are still
 * there. The last test follows a saved width on to the width bar and the next saved run.
 */
package ru.ralratra.plowman.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.ralratra.plowman.Device;
import ru.ralratra.plowman.R;
import ru.ralratra.plowman.activity.HistoryTest;
import ru.ralratra.plowman.activity.MainActivity;
import ru.ralratra.plowman.activity.MainActivityTest;
import ru.ralratra.plowman.activity.MenuActivity;
import ru.ralratra.plowman.db.Preferences;
import ru.ralratra.plowman.db.helper.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Fragment show and dismiss take effect on the main looper, so it is idled first; null means
     * no dialog under that tag.
     */
    private static DialogFragment shown(Activity activity, String tag) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private static void press(DialogFragment dialog, int button, int field, String value) {
        ((EditText) dialog.getView().findViewById(field)).setText(value);
        dialog.getView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void licenceDialogShowsTheImeiAndRefusesWrongCodes() {
        MenuActivity menu = HistoryTest.openMenu();
        menu.findViewById(R.id.activation_button).performClick();
        DialogFragment dialog = shown(menu, "license");

        assertEquals("IMEI: " + Device.IMEI, text(dialog, R.id.imei_text_view));
        assertEquals("Активация", text(dialog, R.id.title_text_view));
        assertEquals("Лицензия не найдена. Введите код активации.", text(dialog, R.id.message_text_view));
        // An empty code and a 25-digit code are both refused with a toast. The licence stays empty
        // and the dialog stays open.
        for (String code : new String[] {"", "1234567890123456789012345"}) {
            press(dialog, R.id.activate_button, R.id.code_edit_text, code);
            assertEquals("Неверный код активации", ShadowToast.getTextOfLatestToast());
            assertEquals("", Preferences.getLicense());
            assertNotNull(shown(menu, "license"));
        }

        dialog.getView().findViewById(R.id.close_button).performClick();
        assertNull(shown(menu, "license"));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void closingTheLicenceDialogOfAGpsFixClosesTheMainScreen() {
        MainActivity main = Device.launch();
        Device.fix(54.74, 55.98, 8);
        // Closing the licence dialog that a GPS reading raised finishes the main screen, while
        // closing it from the menu leaves the menu running.
        shown(main, "license").getView().findViewById(R.id.close_button).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void savedWidthIsUsedByTheWidthBarAndTheNextRun() {
        MainActivity main = Device.launch();
        main.findViewById(R.id.edit_width_button).performClick();
        DialogFragment dialog = shown(main, "EditWidth");
        // The field shows the default width as String.valueOf gives it, "5.0".
        assertEquals("5.0", text(dialog, R.id.width_edit_text));

        press(dialog, R.id.save_button, R.id.width_edit_text, "");
        assertEquals("Неверная ширина захвата", ShadowToast.getTextOfLatestToast());
        assertEquals(5.0f, Preferences.getWidth(), 0f);
        assertNotNull(shown(main, "EditWidth"));

        // "8" parses, is stored and closes the dialog. The width bar then measures about 8 m,
        // within 0.3.
        press(dialog, R.id.save_button, R.id.width_edit_text, "8");
        assertEquals(8.0f, Preferences.getWidth(), 0f);
        assertNull(shown(main, "EditWidth"));
        assertEquals(8.0, MainActivityTest.widthBarAfterGoingTo(main, 54.5, 56.1), 0.3);

        main.findViewById(R.id.start_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        // The run started after the change is saved with the new width of 8.
        assertEquals(8.0, DBHelper.getItemsFromTracks().get(0).getWidth(), 1e-6);
    }
}
