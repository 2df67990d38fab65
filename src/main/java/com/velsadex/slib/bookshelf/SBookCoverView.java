/*
 * A pager page showing a book cover. When its view is created it picks one of five translucent
 * mask colours and paints the mask view. A click on the view returned by setupViews opens the
 * content activity, passing the colour and title as extras and using a shared-element transition
 * for the title, background image and mask. Subclasses supply the layout id and the views through
 * the protected getters, which return null by default. The extra keys match those
 * SBookContActivityBase reads, so the content screen takes on the cover's colour and title.
 */
package com.velsadex.slib.bookshelf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SProbability;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of the sliding BookShelf.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SBookCoverView extends Fragment {
    private static final boolean DEBUG = false;
    private static final String TAG = SBookCoverView.class.getSimpleName();

    @ColorRes
    private static final int MASK_COLORS[] = new int[] {
            R.color.slib_colorTransOrange,
            R.color.slib_colorTransGreen,
            R.color.slib_colorTransBlue,
            R.color.slib_colorTransRed,
            R.color.slib_colorTransPurple
    };

    @LayoutRes
    private int mLayoutId;
    /**
     * Holds one weight per entry of MASK_COLORS; the index it elects is used to look up the
     * colour, so it must stay within that array.
     */
    private SProbability mProb;
    private int mMaskColor;

    protected SBookCoverView(@LayoutRes int layoutId) {
        super();
        mLayoutId = layoutId;
        List<Integer> values = new ArrayList<>();
        // One weight of 1 per colour, giving five equal weights for the five colours.
        for (int i = 0; i < MASK_COLORS.length; i++) values.add(1);
        mProb = new SProbability(values);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rv = inflater.inflate(mLayoutId, container, false);
        // setupViews must return a non-null view here, since the click listener is set on its
        // result directly.
        setupViews(rv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity act = getActivity();
                // The target comes from getBookContActivityClass, so a subclass can open its own
                // content activity.
                Intent intent = new Intent(act, getBookContActivityClass());
                setupExtra(rv, intent);
                ArrayList<Pair> pairs = new ArrayList<>();
                // Results come back to the host activity's onActivityResult under request code
                // REQUEST_CODE_BOOKSHELF_SHOW.
                act.startActivityForResult(intent, SActivityBase.REQUEST_CODE_BOOKSHELF_SHOW,
                        setupTransitionOption(act, rv, pairs).toBundle());
            }
        });
        // A colour is chosen each time the view is created; mMaskColor keeps the last chosen
        // value, which setupExtra sends to the content activity.
        int i = mProb.elect();
        mMaskColor = ContextCompat.getColor(rv.getContext(), MASK_COLORS[i]);
        View v = getBgMaskView(rv);
        if (v != null) v.setBackgroundColor(mMaskColor);
        return rv;
    }

    protected View setupViews(View rootView) {
        return null;
    }
    protected View getBgMaskView(View rootView) {
        return null;
    }
    protected View getBgImageView(View rootView) {
        return null;
    }
    protected View getTitleView(View rootView) {
        return null;
    }

    /**
     * May override.
     */
    protected void setupExtra(View vRoot, Intent intent) {
        intent.putExtra(SBookContActivityBase.EXTRA_MASK_COLOR, mMaskColor);
        View v = getTitleView(vRoot);
        // A title view, if present, must be a TextView because of the cast; with none, the title
        // extra is empty.
        intent.putExtra(SBookContActivityBase.EXTRA_TITLE_TEXT, v == null ? "" : ((TextView) v).getText().toString());
    }

    protected ActivityOptions setupTransitionOption(Activity act, View rootView, ArrayList<Pair> pairs) {
        View v;
        int i = 0;
        // Pairs are added in title, background image, mask order, each tagged with a transition
        // name from a string resource that the matching views in the content layout must share.
        if ((v = getTitleView(rootView)) != null) pairs.add(i++, Pair.create(v, getString(R.string.s_transition_title)));
        if ((v = getBgImageView(rootView)) != null) pairs.add(i++, Pair.create(v, getString(R.string.s_transition_bg_img)));
        if ((v = getBgMaskView(rootView)) != null) pairs.add(i++, Pair.create(v, getString(R.string.s_transition_bg_mask)));
        // Exactly three pairs are read, so all three getters must return views; with fewer,
        // pairs.get throws IndexOutOfBoundsException.
        return ActivityOptions.makeSceneTransitionAnimation(act, pairs.get(0), pairs.get(1), pairs.get(2));
    }

    /**
     * Default will be SBookContActivityBase.
     */
    protected Class<?> getBookContActivityClass() {
        // Override to launch a subclass of the content activity.
        return SBookContActivityBase.class;
    }

    private static void log(String msg) {
    }
}
