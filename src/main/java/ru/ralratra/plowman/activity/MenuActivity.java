/*
 * Main menu with two buttons: one opens the saved-runs list in HistoryActivity, the other shows
 * the license request dialog. Both listeners are set once in onCreate. The views are looked up
 * from activity_menu, so those ids must exist in that layout.
 */
package ru.ralratra.plowman.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import ru.ralratra.plowman.R;
import ru.ralratra.plowman.dialog.RequestLicenseDialogFragment;

public class MenuActivity extends AppCompatActivity {
    Button mArchiveButton;
    Button mActivationButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Архив
        mArchiveButton = findViewById(R.id.history_button);
        mArchiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toHistoryActivity = new Intent(MenuActivity.this, HistoryActivity.class);
                startActivity(toHistoryActivity);
            }
        });

        // Активация
        mActivationButton = findViewById(R.id.activation_button);
        mActivationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built through its newDialog factory with argument 1, can be
                // dismissed by the user, and is shown on the platform fragment manager under the
                // tag "license".
                RequestLicenseDialogFragment licenseDialogFragment = RequestLicenseDialogFragment.newDialog(1);
                licenseDialogFragment.setCancelable(true);
                licenseDialogFragment.show(getFragmentManager(), "license");
            }
        });

    }
}
