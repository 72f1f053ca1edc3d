/*
 * Shows the launch screen, starts QUPService three seconds after each resume, and routes the user
 * based on the returnCode of register responses that arrive through onSocketResponse. Success
 * opens an update prompt, profile completion, a pending receipt or the main screen. Failure codes
 * show a message and close the app screen, or force an update. Any other code sends the user to
 * the intro, fleet-code entry or sign-in, depending on the stored IS_SKIP flag and fleet id. Most
 * outcomes disconnect the socket before leaving; success does not. A network error goes straight
 * to the main screen.
 */
package com.mivitra.taxi.client.feature.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mivitra.taxi.BuildConfig;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.QUpMainActivity;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.ReceiptDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.user.UserInfo;
import com.mivitra.taxi.client.core.service.QUPService;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.client.feature.intro.IntroActivity;
import com.mivitra.taxi.client.feature.profile.ProfileEditActivity;
import com.mivitra.taxi.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxi.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxi.client.feature.signin.SignInActivity;
import com.mivitra.taxi.client.feature.update.UpdateActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends PsgActivity {

    /**
     * Starts the service with startByUser set to true.
     */
    private Runnable startServiceTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, QUPService.class);
            intent.putExtra("startByUser", true);
            startService(intent);
        }
    };

    /**
     * Bound to the main looper, so the task runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected int getLayoutId() {
        return R.layout.splash_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Another activity of the app is already running: bring it back instead of showing the splash
        if(getInstance() != null && !(getInstance() instanceof SplashActivity)) {
            // The running activity's intent is started again only when its state is 3. In every
            // case the splash finishes, and finish inside onCreate skips onResume, so the service
            // start is never posted.
            if(getInstance().getState() == 3)
                startActivity(getInstance().getIntent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume and removed in onPause, so leaving within 3 s cancels the start
        // and returning begins a new delay.
        handler.postDelayed(startServiceTask, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(startServiceTask);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onSocketResponse(String from, final Object data) {
        try {
            // Assumes data is a JSONObject. A missing returnCode, currentRev or msg throws
            // JSONException, which is only printed and leaves the splash on screen.
            switch (((JSONObject) data).getInt("returnCode")) {
                case -1:
                    // connection error: cancel or try to register again
                    Messages.showMessageConfirm(this,
                            R.string.error_connection,
                            R.string.cancel,
                            R.string.try_again,
                            new Messages.Listener() {
                                @Override
                                public void onClick() {
                                    // Cancel drops the connection before closing so no socket is
                                    // left open behind the finished screen.
                                    disconnectSocket();
                                    finish();
                                }
                            },
                            new Messages.Listener() {
                                @Override
                                public void onClick() {
                                    // Retry re-sends "register" in mode 3 with auth built from the
                                    // stored passenger info, marked as a stored user's re-login like
                                    // the service's first attempt. Its response comes back to this
                                    // method.
                                    JSONObject jsonObject = ServiceUtils.getJSONAuthorise(UserInfoDB.getInstance(SplashActivity.this).getPassengerInfo(), SplashActivity.this);
                                    try { jsonObject.put("verifyCode", "1"); } catch (JSONException e) { e.printStackTrace(); }
                                    RequestEvent requestEvent = new RequestEvent(jsonObject, QUPService.ACTION_REGISTER, SplashActivity.this);
                                    requestEvent.setMode(3);
                                    callSocket(requestEvent);
                                }
                            });
                    break;
                case 0:
                    // server unavailable
                    disconnectSocket();
                    Messages.showMessage(this, R.string.server_unavailable, new Messages.Listener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
                    break;
                case 1:
                    // registered: suggest an update, complete the profile or open the app
                    if (NumberUtils.isOlderVersion(((JSONObject) data).getString("currentRev"), BuildConfig.VERSION_NAME)
                            && !DeviceDB.getInstance(this).isUpdateAppReminded()) {
                        // The update screen opens with from set to 2 only when isOlderVersion is
                        // true for the server's currentRev and this build's version name, and the
                        // reminder flag is not yet set.
                        Intent updateIntent = new Intent(this, UpdateActivity.class);
                        updateIntent.putExtra("from", 2);
                        startActivity(updateIntent);
                    } else {
                        UserInfo userInfo = UserInfoDB.getInstance(this).getPassengerInfo();
                        // Example: a user with tips 15 and names Ann and Lee gets tip "15%" and
                        // fullN "Ann Lee" in the profile-edit extras.
                        if (!userInfo.isEditedProfile()) {
                            String fn = userInfo.getFirstName();
                            String ln = userInfo.getLastName();
                            String email = userInfo.getEmail();
                            String avatarURL = userInfo.getAvatar();
                            int tip = userInfo.getTips();
                            Intent intent = new Intent(this, ProfileEditActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("from", "FROM_SIGNIN");
                            intent.putExtra("email", email);
                            intent.putExtra("ln", ln);
                            intent.putExtra("fn", fn);
                            intent.putExtra("tip", tip + "%");
                            intent.putExtra("fullN", fn + " " + ln);
                            intent.putExtra("url", avatarURL);
                            startActivity(intent);
                        } else {
                            // A receipt left on top takes priority over the main screen.
                            if (ReceiptDB.getInstance(this).getReceiptOnTop() != null) {
                                startActivityClearTop(PaymentCompletedActivity.class);
                            } else {
                                startActivityClearTop(QUpMainActivity.class);
                            }
                        }
                    }
                    // The success branch finishes without calling disconnectSocket, unlike the
                    // other return codes.
                    finish();
                    break;
                case 6:
                    // server maintenance
                    disconnectSocket();
                    Messages.showMessage(this, R.string.server_maintenance, new Messages.Listener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
                    break;
                case 7:
                    // update required
                    disconnectSocket();
                    // Clear-top opens the update screen with no way back to earlier screens.
                    startActivityClearTop(UpdateActivity.class);
                    finish();
                    break;
                case 10:
                    // message sent by the server
                    disconnectSocket();
                    // Shows the server's own text from the msg field; the screen closes when it is
                    // dismissed.
                    Messages.showMessage(this, ((JSONObject) data).getString("msg"), new Messages.Listener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
                    break;
                // Any code not listed, for example 2, ends up here. It mirrors
                // IntroActivity.finishIntro when IS_SKIP is set, and otherwise shows the intro.
                default:
                    disconnectSocket();
                    Boolean isSkip = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IS_SKIP", false);
                    if(isSkip) {
                        if (TextUtils.isEmpty(DeviceDB.getInstance(this).getFleetId())) {
                            startActivityClearTop(FleetCodeActivity.class);
                        } else {
                            startActivityClearTop(SignInActivity.class);
                        }
                    }else{
                        startActivityClearTop(IntroActivity.class);
                    }
                    finish();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a "disconnect" request event through callSocket with a null third argument, where the
     * retry passes this activity.
     */
    private void disconnectSocket() {
        RequestEvent requestEvent = new RequestEvent("disconnect", 4, null);
        callSocket(requestEvent);
    }

    @Override
    public void onRequestNetworkError() {
        // no network
        startActivity(new Intent(this, QUpMainActivity.class));
        finish();
    }
}
