/*
 * Inflates the fragment_privacy_policy layout as this fragment's view and keeps the view's context
 * in a field.
 */
package cocoon.activities.ui.account.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaza.mdr.R;

public class PrivacyPolicyFragment extends Fragment {

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        context = root.getContext();

        return root;
    }
}
