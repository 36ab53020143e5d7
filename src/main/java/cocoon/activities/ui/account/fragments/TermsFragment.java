/*
 * Shows the terms screen by inflating a fixed layout and keeping the view's context for later use.
 */
package cocoon.activities.ui.account.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaza.mdr.R;

public class TermsFragment extends Fragment {
    private Context context;

    public TermsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_terms, container, false);
        this.context = v.getContext();
        return v;
    }
}
