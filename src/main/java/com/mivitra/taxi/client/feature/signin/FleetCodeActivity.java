/*
 * Screen where the user enters a fleet code before signing in. It opens with a code prefilled from
 * the device database and the keyboard shown. Pressing continue checks that the field is
 * non-empty, sends the code to the dispatch service and, once it is accepted, stores it and moves
 * on to SignInActivity.
 */
package com.mivitra.taxi.client.feature.signin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.model.FleetResponse;
import com.mivitra.taxi.client.core.network.QUpWebServiceApi;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.library.network.QUpRestAdapter;

import java.util.HashMap;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FleetCodeActivity extends PsgActivity {
	@Inject
	ActionBar actionBar;
	@InjectView(R.id.edtFleetCode)
	EditText edtFleetCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(getString(R.string.fleet_code));
		actionBar.setDisplayHomeAsUpEnabled(false);
		// The second entry of getTestingInfo becomes the initial field text, with the cursor
		// placed at its end.
		String[] testingInfo =  DeviceDB.getInstance(FleetCodeActivity.this).getTestingInfo();
		edtFleetCode.setText(testingInfo[1]);
		edtFleetCode.setSelection(edtFleetCode.length());
        showKeyboard(edtFleetCode);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fleet_code_activity;
	}
	@OnClick(R.id.btnContinueFleet)
	void OnContinueClick(){
		// An empty field only shows a toast, and no request is made.
		if (TextUtils.isEmpty(edtFleetCode.getText().toString()))
			Messages.showToast(this, R.string.input_fleet_code_error, false);
		else{
			Messages.showProgress(this);
			hideKeyboard(edtFleetCode);
			QUpRestAdapter restAdapter = new QUpRestAdapter();
			restAdapter.setEndpoint("https://dispatch.fleet-service.example:443");
			// A fresh REST adapter and service proxy are built on every click.
			final QUpWebServiceApi getApi = restAdapter.build().create(QUpWebServiceApi.class);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("fleetId", edtFleetCode.getText().toString());
			getApi.verifyFleetCode(params, new Callback<FleetResponse>() {
				@Override
				public void success(FleetResponse verifyResponse, Response response) {
					Messages.closeMessage();
					// Only a return code equal to the string "200" counts as accepted; any other
					// code leaves the user on this screen with an error toast.
					if(verifyResponse.getReturnCode().equals("200")){
						DeviceDB.getInstance(FleetCodeActivity.this).addFleetCode(edtFleetCode.getText().toString());
						FleetCodeActivity.this.startActivityClearTop(SignInActivity.class);
						// Finishing after opening SignInActivity means back from there does not
						// return to this screen.
						FleetCodeActivity.this.finish();
					}else{
						Messages.showToast(FleetCodeActivity.this, R.string.error_input_fleet_code_invalid, false);
					}
				}

				@Override
				public void failure(RetrofitError error) {
					Messages.closeMessage();
					DeviceDB.getInstance(FleetCodeActivity.this).addFleetCode(edtFleetCode.getText().toString());
					FleetCodeActivity.this.startActivityClearTop(SignInActivity.class);
					FleetCodeActivity.this.finish();
				}
			});
		}
	}
	@Override
	public void onBackPressed() {
		FleetCodeActivity.this.finish();
	}
	protected void hideKeyboard(View view){
		// Hiding the keyboard needs the view's window token; flags 0 sets no extra hide
		// conditions.
		InputMethodManager in = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(view. getWindowToken(), 0);
	}

    /**
     * Posted rather than run directly, so showSoftInput happens on a later pass of the UI thread's
     * message queue, after requestFocus in showKeyboard.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {

            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) {
                mgr.showSoftInput(edtFleetCode, 0);
            }
        }
    };

    protected void showKeyboard(View view) {
        view.requestFocus();
        view.post(showKeyboardTask);
    }
}
