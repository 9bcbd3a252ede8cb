/*
 * Shows a licence screen that displays a 15-character prefix of the device ID from
 * TelephonyManager and accepts an activation code to store in Preferences. A code is accepted when
 * its characters at positions 1-3, 6-8, 11-13, 16-18 and 21-23 spell that prefix reversed. The
 * remaining ten positions hold a time, which checkLicense compares against the time passed to
 * newDialog to describe any stored licence. That time, read in onCreate, also decides the wording
 * and whether closing ends the host activity.
 */
package ru.ralratra.plowman.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.ralratra.plowman.R;
import ru.ralratra.plowman.db.Preferences;

public class RequestLicenseDialogFragment extends DialogFragment {

    /**
     * Stays 0 when no arguments were supplied, and checkLicense then always reports -1; the value
     * 1 selects the 24-hour wording and keeps the activity open on close.
     */
    private int mTime = 0;

    /**
     * The time travels through the arguments Bundle under the "time" key, so onCreate reads it
     * back in the same way.
     */
    public static RequestLicenseDialogFragment newDialog(int currentTime) {
        RequestLicenseDialogFragment dialog = new RequestLicenseDialogFragment();

        Bundle option = new Bundle();
        option.putInt("time", currentTime);
        dialog.setArguments(option);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mTime = getArguments().getInt("time");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, so this
        // call stays ahead of inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.request_license_dialog_fragment, container);

        TextView titleTextView = (TextView)view.findViewById(R.id.title_text_view);
        TextView messageTextView = (TextView)view.findViewById(R.id.message_text_view);

        // A non-empty stored licence is assumed to be 25 characters, as checkLicense indexes up to
        // position 24.
        if (!Preferences.getLicense().equals("")) {
            int hours = checkLicense(Preferences.getLicense());

            if (hours != -1) {
                titleTextView.setText("Лицензия");

                // The value 25 is the unlimited marker from checkLicense, not a count of hours.
                if (hours == 25) {
                    messageTextView.setText("Без ограничений");
                } else
                if (mTime == 1) {
                    messageTextView.setText("Лицензия на 24 ч.");
                } else {
                    messageTextView.setText("Оставшееся время: " + hours + " ч.");
                }
            }
        }

        final TextView imeiTextView = (TextView)view.findViewById(R.id.imei_text_view);
        final EditText codeEditText = (EditText)view.findViewById(R.id.code_edit_text);

        TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = manager.getDeviceId();
        // Only the first 15 characters are shown and checked, so longer IDs are cut to that
        // length.
        final String imeiFormat = String.copyValueOf(imei.toCharArray(), 0, 15);

        imeiTextView.append(imeiFormat);
        view.findViewById(R.id.activate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEditText.getText().toString();

                if (isValid(code, imeiFormat)) {
                    Preferences.setLicense(code);
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), "Неверный код активации", Toast.LENGTH_LONG).show();
                }
            }
        });
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With any time other than 1, closing without activating also finishes the host
                // activity.
                if (mTime != 1) {
                    getActivity().finish();
                }
                dismiss();
            }
        });

        return view;
    }

    // The code carries the reversed IMEI in five groups of three characters
    private boolean isValid(String code, String imei) {
        String newImei = "";

        if (code.length() == 25) {
            newImei += String.copyValueOf(code.toCharArray(), 1, 3);
            newImei += String.copyValueOf(code.toCharArray(), 6, 3);
            newImei += String.copyValueOf(code.toCharArray(), 11, 3);
            newImei += String.copyValueOf(code.toCharArray(), 16, 3);
            newImei += String.copyValueOf(code.toCharArray(), 21, 3);

            if (newImei.equals(new StringBuilder(imei).reverse().toString())) {
                return true;
            }
        }

        return false;
    }

    // Returns the remaining hours, 25 for an unlimited license or -1 if expired
    private int checkLicense(String license) {
        int hours;
        int time;
        String timeString = "";
        timeString += license.charAt(0);
        timeString += license.charAt(4);
        timeString += license.charAt(5);
        timeString += license.charAt(9);
        timeString += license.charAt(10);
        timeString += license.charAt(14);
        timeString += license.charAt(15);
        timeString += license.charAt(19);
        timeString += license.charAt(20);
        timeString += license.charAt(24);

        // This fixed digit string marks an unlimited licence and is never parsed as a time.
        if (timeString.equals("9081726354")) {
            hours = 25;
        } else {
            time = Integer.parseInt(timeString);

            // The difference is divided by 3600 with integer truncation, so a time of 1000007200
            // against 1000000000 gives 2 hours, and a gap of 3599 gives 0.
            if (mTime != 0 && time - mTime > 0) {
                hours = (time - mTime) / 3600;
            } else {
                hours = -1;
            }
        }

        return hours;
    }
}
