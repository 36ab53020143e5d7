/*
 * Feeds a ViewPager one page per drawable resource id in the given list, each page an inflated
 * slide layout showing that image. Pages are built on demand in instantiateItem and removed in
 * destroyItem. The page view itself is the key object that the pager tracks.
 */
package cocoon.activities.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollaza.mdr.R;

import java.util.ArrayList;

public class GettingStartedUIAdapter extends PagerAdapter {

    /**
     * Drawable ids in page order. The caller's list is kept, not copied, so later changes to it
     * show up in the pages.
     */
    private ArrayList<Integer> IMAGES;
    private LayoutInflater inflater;
    private Context context;


    public GettingStartedUIAdapter(Context context, ArrayList<Integer> IMAGES) {
        this.context = context;
        this.IMAGES=IMAGES;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return IMAGES.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Not attached here because addView below attaches it, and attaching it twice would throw.
        View myImageLayout = inflater.inflate(R.layout.getting_started_slide, view, false);
        ImageView myImage = myImageLayout.findViewById(R.id.image);
        myImage.setImageResource(IMAGES.get(position));
        view.addView(myImageLayout, 0);
        return myImageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as its key.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        // Null means there is no state to save, and restoreState ignores whatever it is given.
        return null;
    }

}
