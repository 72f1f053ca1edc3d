/*
 * A screen that asks the user to update the app. The "from" extra sets type: 0, the default, is a
 * forced update that hides the remind and no buttons and shows the forced-update text. "Update
 * now" opens the app's store page. Remind and "No thanks" both go to skipUpdate, and "No thanks"
 * first records in DeviceDB that the reminder was handled. skipUpdate moves on only for type 1 or
 * 2: type 1 goes to profile editing or the main screen, depending on whether the profile was
 * edited, and type 2 goes straight to the main screen.
 */
package com.mivitra.taxi.client.feature.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.user.UserInfo;
import com.mivitra.taxi.client.core.service.QUPService;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;

public class UpdateActivity extends PsgActivity {

    @InjectView(R.id.txtUpdate)
    TextView txtUpdate;
    @InjectView(R.id.btn_remind)
    Button btnRemind;
    @InjectView(R.id.btn_no)
    Button btnNo;
    /**
     * Stays 0 when there is no intent or no "from" extra, which the screen treats as a forced
     * update.
     */
    public int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getIntExtra("from", 0);
        }
        if (type == 0) {
            btnRemind.setVisibility(View.GONE);
            btnNo.setVisibility(View.GONE);
            txtUpdate.setText(R.string.inform_force_update);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

    @Override
    protected int getLayoutId() {
        return R.layout.update_activity;
    }

    @OnClick(R.id.btn_update_now)
    void onUpdateClick() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Finishes the screen, stops QUPService, and ends the whole process with System.exit(0).
     */
    private void exitApp() {
        finish();
        stopService(new Intent(this, QUPService.class));
        System.runFinalization();
        System.exit(0);
    }

    @OnClick(R.id.btn_remind)
    void onRemindClick() {
        skipUpdate();
    }
    
    @OnClick(R.id.btn_no)
    void onNoThanksClick() {
        //disable it from remind. (when open apps)
        DeviceDB deviceDB = DeviceDB.getInstance(this);
        deviceDB.setAppUpdateReminded();
        skipUpdate();
    }

    private void skipUpdate() {
        // For any type other than 1 or 2, skipUpdate does nothing and the screen stays open.
        if (type == 1) {
            UserInfo userInfo = UserInfoDB.getInstance(this).getPassengerInfo();
            String firstName = userInfo.getFirstName();
            String lastName = userInfo.getLastName();
            String email = userInfo.getEmail();
            String avatar = userInfo.getAvatar();
            int tip = userInfo.getTips();
            // A passenger whose profile was never edited goes to ProfileEditActivity with the
            // stored name, email, tip and avatar in extras.
            if(!userInfo.isEditedProfile()) {
                //go create profile
                Intent intent = new Intent(this, ProfileEditActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("from", "FROM_SIGNIN");
                intent.putExtra("email", email);
                intent.putExtra("ln", lastName);
                intent.putExtra("fn", firstName);
                // The tip is sent as text with a percent sign, so a tip of 15 becomes "15%".
                intent.putExtra("tip", "" + tip + "%");
                intent.putExtra("fullN", "" + firstName + " " + lastName);
                intent.putExtra("url", avatar);
                startActivity(intent);
            } else {
                //go home
                startActivityClearTop(QUpMainActivity.class);
            }
            // Both branches close this screen after starting the next one.
            finish();
        } else if (type == 2) {
            //go home
            startActivityClearTop(QUpMainActivity.class);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back just closes the screen, with none of the skipUpdate routing.
        finish();
    }

}
