/*
 * Shows one intro page. Each page is a fragment that inflates the shared pager-item layout and
 * fills it from its position argument. After the views are bound, onViewCreated reads the int
 * stored under the "IntroFragment" key and sets the matching background image, title and
 * description. Positions 0 to 6 map to resources numbered 1 to 7. The fragment keeps no state of
 * its own beyond the three bound views.
 */
package com.mivitra.taxi.client.feature.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;

public class IntroFragment extends PsgFragment {

    @InjectView(R.id.imIntro)
    ImageView imIntro;
    @InjectView(R.id.desIntro)
    TextView desIntro;
    @InjectView(R.id.titleIntro)
    TextView titleIntro;

    @Override
    protected int getLayoutId() {
        return R.layout.intro_pager_item;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must be set before the view is created; a null bundle throws a
        // NullPointerException here. A missing key reads as 0, the first page.
        Bundle bundle = getArguments();
        // Example: position 3 sets intro_pager_4, intro_title_4 and intro_des_4. Any value outside
        // 0 to 6 leaves the layout's defaults.
        switch (bundle.getInt("IntroFragment")){
            case 0:
                imIntro.setBackgroundResource(R.drawable.intro_pager_1);
                desIntro.setText(R.string.intro_des_1);
                titleIntro.setText(R.string.intro_title_1);
                break;
            case 1:
                imIntro.setBackgroundResource(R.drawable.intro_pager_2);
                desIntro.setText(R.string.intro_des_2);
                titleIntro.setText(R.string.intro_title_2);
                break;
            case 2:
                imIntro.setBackgroundResource(R.drawable.intro_pager_3);
                desIntro.setText(R.string.intro_des_3);
                titleIntro.setText(R.string.intro_title_3);
                break;
            case 3:
                imIntro.setBackgroundResource(R.drawable.intro_pager_4);
                desIntro.setText(R.string.intro_des_4);
                titleIntro.setText(R.string.intro_title_4);
                break;
            case 4:
                imIntro.setBackgroundResource(R.drawable.intro_pager_5);
                desIntro.setText(R.string.intro_des_5);
                titleIntro.setText(R.string.intro_title_5);
                break;
            case 5:
                imIntro.setBackgroundResource(R.drawable.intro_pager_6);
                desIntro.setText(R.string.intro_des_6);
                titleIntro.setText(R.string.intro_title_6);
                break;
            case 6:
                imIntro.setBackgroundResource(R.drawable.intro_pager_7);
                desIntro.setText(R.string.intro_des_7);
                titleIntro.setText(R.string.intro_title_7);
                break;
        }
    }
}
