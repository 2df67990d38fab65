/*
 * The base for search screens. Subclasses supply search, getItemList and getLayoutResMap. Each
 * text change cancels the previous search. Empty text runs search("") on the main thread and
 * refreshes the list at once. Other text queues a SearchTask on a single-thread executor; it runs
 * search in the background and then refills the result list from getItemList. Subclasses check
 * isCancelled inside search and may set the hint and inputMaxLength.
 */
package com.velsadex.slib.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SSearchActivityBase extends SActivityBase {
    private static final String TAG = "SSearchActivityBase";
    static final boolean DEBUG = false;

    private String mHintText = "";
    /**
     * Read in onResume to build the length filter, so a subclass must change it before then; with
     * 50, input is capped at 50 characters.
     */
    protected int inputMaxLength = 200;
    private View mClearButton;
    private STextEditor mSteText;
    private SListView mSlvResult;
    /**
     * A single thread runs searches one at a time in order. A new keyword waits until the running
     * search returns. It is shut down with the activity.
     */
    private final ExecutorService mSearchExecutor = Executors.newSingleThreadExecutor();
    /**
     * The last task submitted by the text watcher, kept so the next text change or onDestroy can
     * cancel it.
     */
    @Nullable
    private AsyncTask mSearchTask = null;
    /** the search that the executor runs now */
    @Nullable
    private volatile AsyncTask mRunningTask = null;

    private final class SearchTask extends AsyncTask<String, Void, ArrayList<Object>> {
        @Override
        protected ArrayList<Object> doInBackground(String... keywords) {
            // Assigned when the task starts running, not when it is queued, so isCancelled reports
            // on the search actually in the thread rather than a newer one still waiting.
            mRunningTask = this;
            SSearchActivityBase.this.search(keywords[0]);
            // No results are passed back; the list is refilled from getItemList in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> results) {
            super.onPostExecute(results);

            mSlvResult.setItemList(getItemList());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_sra_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_search);

        mSteText = findViewById(R.id.slib_sra_ste_text_input);
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Any change cancels a running search, clearing included.
                if (mSearchTask != null) {
                    // cancel(false) does not interrupt the thread; a search already running goes
                    // on until it checks isCancelled.
                    mSearchTask.cancel(false);
                    mSearchTask = null;
                }
                if (s.length() == 0) {
                    mClearButton.setVisibility(View.INVISIBLE);
                    // Empty text is searched synchronously on the main thread, with no task and no
                    // cancellation check.
                    search("");
                    mSlvResult.setItemList(getItemList());
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    mSearchTask = new SearchTask().executeOnExecutor(mSearchExecutor, s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.slib_sra_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSearchActivityBase.this.finish();
            }
        });

        mClearButton = findViewById(R.id.slib_sra_sib_clear);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher's empty branch, which hides this button and
                // resets the list.
                mSteText.open(SSearchActivityBase.this);
                mSteText.setText("");
            }
        });
        mClearButton.setVisibility(View.INVISIBLE);

        mSlvResult = findViewById(R.id.slib_sra_slv_result);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The filter, hint and list are set up again on every resume, so changes to
        // inputMaxLength, the hint or the subclass's lists made before then take effect.
        mSteText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputMaxLength)});
        mSteText.setHint(mHintText);
        mSteText.open(this);

        mSlvResult.init(getItemList(), getLayoutResMap());
    }

    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished search and then shuts the executor down.
        if ((mSearchTask != null) && (mSearchTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mSearchTask.cancel(false);
        }
        mSearchExecutor.shutdown();
        super.onDestroy();
    }

    protected abstract void search(String keywords);
    protected abstract List<SListViewItem> getItemList();
    protected abstract SparseIntArray getLayoutResMap();

    /**
     * Tells whether the search that runs on the executor has been cancelled. Also true when no
     * background search has been started. Subclasses poll this inside search to stop early.
     */
    protected boolean isCancelled() {
        if (mRunningTask != null) {
            return mRunningTask.isCancelled();
        } else {
            return true;
        }
    }

    /**
     * Must be called after onCreate, because mSteText is only found there.
     */
    protected void setHint(String text) {
        mHintText = text;
        mSteText.setHint(mHintText);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
