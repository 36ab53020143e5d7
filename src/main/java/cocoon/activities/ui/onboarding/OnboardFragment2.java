/*
 * Second onboarding page, built the same way as the first but with its own layout. Tapping
 * anywhere in the main layout advances the flow through the page delegate, and Page supplies a
 * fresh fragment when the flow needs it.
 */
package cocoon.activities.ui.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sollaza.mdr.R;

import org.chromium.chrome.browser.firstrun.FirstRunFragment;
import org.chromium.chrome.browser.firstrun.FirstRunPage;
import org.chromium.chrome.browser.preferences.datareduction.DataReductionBrandingResourceProvider;

public class OnboardFragment2 extends Fragment implements FirstRunFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id passed in is onboard_fragment_2, and getFirstRunLayout decides which id is
        // actually inflated.
        return inflater.inflate(DataReductionBrandingResourceProvider.getFirstRunLayout(R.layout.onboard_fragment_2), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The click target is the whole fre_main_layout container rather than a button, so any tap
        // on the page advances.
        LinearLayout next = view.findViewById(R.id.fre_main_layout);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPageDelegate().advanceToNextPage();
            }
        });
    }

    public static class Page implements FirstRunPage<OnboardFragment2> {
        public Page() {
        }

        @Override
        public OnboardFragment2 instantiateFragment() {
            return new OnboardFragment2();
        }
    }
}
