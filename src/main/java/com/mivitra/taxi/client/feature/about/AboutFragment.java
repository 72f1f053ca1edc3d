/*
 * Shows the About screen. On view creation it fills in the version line, the support-email and
 * rules texts, and, only for the taxigroup build flavor, a second support email and a hotline; it
 * then builds a terms-and-privacy sentence with clickable spans. Clicking an email text cuts the
 * address out of its markup string and opens an email chooser. The hotline click requests
 * CALL_PHONE when needed, and onRequestPermissionsResult retries it once the permission is
 * granted. The terms and privacy spans open TermOfUseActivity with a fromAction extra of 1 or 2,
 * which that activity uses to pick the page to load.
 */
package com.mivitra.taxi.client.feature.about;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxi.BuildConfig;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.util.JustifiedTextView;

public class AboutFragment extends PsgFragment {

    /**
     * Ties the CALL_PHONE request in onHotlineClick to its answer in onRequestPermissionsResult,
     * so both sides must use this same value.
     */
    private final int callPermissionRequestCode = 102;

    @InjectView(R.id.txtTermsOfUser)
    TextView mTermsOfUser;

    @InjectView(R.id.app_version)
    TextView mAppVersion;
    @InjectView(R.id.tvIfYou)
    TextView tvIfYou;
    @InjectView(R.id.txtEmailSupport2)
    TextView txtEmailSupport2;
    @InjectView(R.id.txtHotlineAbout)
    TextView txtHotlineAbout;
    @InjectView(R.id.txtWebsite)
    TextView txtWebsite;

    /**
     * Not injected: it is looked up from the hosting activity rather than from this fragment's
     * view.
     */
    JustifiedTextView justifiedText;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBarTitle(R.string.menu_about);

        // With a version name of 2.1 and a revision of 45, this gives the app_version label
        // followed by "2.1 (R45)".
        String strVersion = getResources().getString(R.string.app_version)+" "+BuildConfig.VERSION_NAME+" (R"+BuildConfig.APP_REVISION+")";
        mAppVersion.setText(strVersion);

        int linkColor = getColor(R.color.link_color);
        // The support-email string is a format string that takes the link colour as its argument,
        // passed as decimal text. Html.fromHtml then turns the formatted markup into styled text.
        tvIfYou.setText(Html.fromHtml(getString(R.string.app_email_support, String.valueOf(linkColor))));

        // The lookup goes through the activity, so a view with id justiText must already be in the
        // activity's hierarchy by this point.
        justifiedText = (JustifiedTextView) getActivity().findViewById(R.id.justiText);
        justifiedText.setText(getString(R.string.app_text_rule));

        // For every other flavor this block is skipped, and both views keep whatever visibility
        // the layout gives them.
        if (BuildConfig.FLAVOR.equals("taxigroup")) {
            txtEmailSupport2.setVisibility(View.VISIBLE);
            txtHotlineAbout.setVisibility(View.VISIBLE);
            txtHotlineAbout.append(" "+getString(R.string.hotlineNumber));
            txtEmailSupport2.setText(Html.fromHtml(getResources().getString(R.string.app_email_support2, String.valueOf(linkColor))));
        }

        // Without a movement method, links inside the website text render but do nothing when
        // tapped.
        txtWebsite.setMovementMethod(LinkMovementMethod.getInstance());

        setupLinkText(mTermsOfUser);
    }

    /**
     * Builds please_read, terms, and_text, privacy and get_more in one buffer. Each span is set
     * right after its piece is appended, so text.length() marks that piece's end. Example: with
     * please_read at 12 chars, terms at 5 and and_text at 5, the terms click span covers 12–17 and
     * the white span covers 17–22, which is only the and_text piece.
     */
    private void setupLinkText(TextView tv) {
        SpannableStringBuilder text =  new SpannableStringBuilder(getString(R.string.please_read));
        text.append(getString(R.string.title_termsOfUse));
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onTermsOfUserClick();
            }
        }, text.length() - getString(R.string.title_termsOfUse).length(), text.length(),0);
        text.append(getString(R.string.and_text));
        text.setSpan(new ForegroundColorSpan(Color.WHITE), getString(R.string.title_termsOfUse).length() + getString(R.string.please_read).length(),
                text.length(), 0);
        text.append(getString(R.string.privacy));
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onPrivacyClick();
            }
        }, text.length() - getString(R.string.privacy).length(), text.length(),0);
        text.append(getString(R.string.get_more));

        // LinkMovementMethod routes taps to the ClickableSpans, and the SPANNABLE buffer type
        // keeps the spans attached to the text.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(text, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.about_activity;
    }

    /**
     * Builds the call intent for the hotline. Without CALL_PHONE it only requests the permission,
     * and the call is placed later from onRequestPermissionsResult.
     */
    @TargetApi(23)
    @OnClick(R.id.txtHotlineAbout)
    protected void onHotlineClick() {
        String uri = "tel: "+getString(R.string.hotlineNumber);
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) !=  PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
        } else {
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Re-enters onHotlineClick only for this fragment's request code with a granted first
        // result; a denial or an empty result does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == callPermissionRequestCode) {
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onHotlineClick();
            }
        }
    }

    @OnClick(R.id.txtEmailSupport2)
    protected void onEmailSupport2Click() {
        String strEmail = getResources().getString(R.string.app_email_support2);
        // The address sits inside markup: skip the leading tag and the trailing suffix
        String email = strEmail.substring(21, strEmail.length() - 15);
        // ACTION_SEND with the message/rfc822 type offers apps that handle email, and the address
        // goes into EXTRA_EMAIL as a one-element array.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }

    @OnClick(R.id.tvIfYou)
    protected void onEmailSupportClick() {
        String strEmail = getResources().getString(R.string.app_email_support);
        // The address sits inside markup: skip the leading tag and the trailing suffix
        String email = strEmail.substring(21, strEmail.length() - 15);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }

    /**
     * Opens the terms page only when the link_term resource is non-empty; fromAction 1 tells
     * TermOfUseActivity to load the terms link.
     */
    public void onTermsOfUserClick() {
        if (!TextUtils.isEmpty(getString(R.string.link_term))) {
            Intent intent = new Intent(getActivity(), TermOfUseActivity.class);
            intent.putExtra("fromAction", 1);
            startActivity(intent);
        }
    }

    /**
     * Works like the terms click, but fromAction 2 makes TermOfUseActivity set a privacy title and
     * load the privacy link.
     */
    protected void onPrivacyClick() {
        if (!TextUtils.isEmpty(getString(R.string.link_privacy))) {
            Intent intent = new Intent(getActivity(), TermOfUseActivity.class);
            intent.putExtra("fromAction", 2);
            startActivity(intent);
        }
    }
}
