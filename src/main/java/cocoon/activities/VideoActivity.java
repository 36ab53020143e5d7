/*
 * Shows the intro tour: three slide images in a swipeable pager with dot indicators, advancing on
 * its own every three seconds. Closing the tour, by the close button or the back key, opens the
 * monetization screen.
 */
package cocoon.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import cocoon.activities.adapters.GettingStartedUIAdapter;
import cocoon.utils.CocoonUtils;

import com.sollaza.mdr.R;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;

public class VideoActivity extends AppCompatActivity {
    private VideoView videoView;
    private AdvancedWebView webView;
    private ImageButton imgCloseVideo;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Index of the next slide to show. It counts up to 3 and is reset to 0 before it is used.
     */
    private int currentPage = 0;


    @Override
    protected void onResume() {
        super.onResume();
        if(videoView!=null)
            videoView.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        ImageButton imgBtnClose = findViewById(R.id.btnClose);
        // Raised above the pager so that the close button stays visible and tappable over the
        // slides.
        imgBtnClose.bringToFront();
        imgBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CocoonUtils.openMonetization(VideoActivity.this);
            }
        });

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabDots);

        ArrayList<Integer> imageArrayList = new ArrayList<Integer>();

        imageArrayList.add(R.drawable.cocoon_introtour_slide_1);
        imageArrayList.add(R.drawable.cocoon_introtour_slide_2);
        imageArrayList.add(R.drawable.cocoon_introtour_slide_3);



        GettingStartedUIAdapter gettingStartedUIAdapter = new GettingStartedUIAdapter(this, imageArrayList);
        viewPager.setAdapter(gettingStartedUIAdapter);
        // The true argument makes the tabs refresh from the pager's adapter, so the dots match the
        // slide count.
        tabLayout.setupWithViewPager(viewPager, true);
        // The auto-advance runnable shows the next slide now and every three seconds after.
        final Handler handler = new Handler();
        final Runnable autoAdvance = new Runnable() {
            public void run() {
                // The 3 matches the three slides added above. Trace: the runs show slides 0, 1 and
                // 2, then currentPage is 3 and is reset, so slide 0 follows slide 2.
                if (currentPage == 3) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage++, true);
                // The runnable reposts itself, which repeats the advance every 3000 ms.
                handler.postDelayed(this, 3000);
            }
        };
        handler.post(autoAdvance);

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behavior with the same action as the close button.
        CocoonUtils.openMonetization(this);
    }
}
