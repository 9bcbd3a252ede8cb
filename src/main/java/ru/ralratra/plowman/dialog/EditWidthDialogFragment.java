/*
 * Dialog for the working width kept in Preferences. It fills its field with the stored width. On
 * save it parses the text as a float, stores it and closes. If the text does not parse, it shows a
 * toast and stays open with the old width kept.
 */
package ru.ralratra.plowman.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import ru.ralratra.plowman.R;
import ru.ralratra.plowman.db.Preferences;

public class EditWidthDialogFragment extends DialogFragment {

    public static EditWidthDialogFragment newDialog() {
        return new EditWidthDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, so it is
        // done before the layout is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.edit_width_dialog_fragment, container);

        final EditText widthEditText = view.findViewById(R.id.width_edit_text);
        widthEditText.setText(String.valueOf(Preferences.getWidth()));

        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty field throws NumberFormatException before setWidth runs, so neither
                    // the stored width nor the dialog changes; DialogsTest checks this with "".
                    Preferences.setWidth(Float.parseFloat(widthEditText.getText().toString()));
                    dismiss();
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), "Неверная ширина захвата", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }
}
