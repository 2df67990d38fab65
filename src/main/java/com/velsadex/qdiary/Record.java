/*
 * Models one diary entry: text, like, mood, weather, address, up to IMG_MAX image URLs, a
 * background id, and creation and update times. The times are in seconds, as the ×1000 conversions
 * show. Helpers convert the image list to and from a JSON array, load images into ImageViews with
 * Glide, and format parts of the creation time in the default locale, returning an empty string if
 * formatting throws.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.velsadex.slib.utils.SDateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class Record {
    private static final boolean DEBUG = false;
    private static final String TAG = "Record";
    /**
     * The cap is applied by the copy constructor and both setImages overloads, but not by direct
     * writes to images.
     */
    static final int IMG_MAX = 6;

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    int     id;
    String  content;
    int     like;
    int     mood;
    int     weather;
    String  address;
    List<String> images;
    int     bg;
    int     createdAt;
    int     updatedAt;

    /**
     * A new entry takes the current default background from Configs and starts with equal creation
     * and update times, set to now.
     */
    Record() {
        id          = 0;
        content     = "";
        like        = 0;
        mood        = 0;
        weather     = 0;
        address     = "";
        images      = new ArrayList<>();
        bg          = Configs.getDefBgId();
        createdAt   = SDateTime.getEpochTime();
        updatedAt   = createdAt;
    }

    public Record(Record src) {
        // A null source leaves every field at its Java default, including a null images list.
        // Otherwise src.images must be non-null.
        if (src == null) return;

        this.id             = src.id;
        this.content        = src.content;
        this.like           = src.like;
        this.mood           = src.mood;
        this.weather        = src.weather;
        this.address        = src.address;
        this.images         = new ArrayList<>();
        // Only the first IMG_MAX URLs are copied into a new list, so the copy has its own list.
        for (int i=0; i<src.images.size() && i<IMG_MAX; i++) {
            this.images.add(src.images.get(i));
        }
        this.bg             = src.bg;
        this.createdAt      = src.createdAt;
        this.updatedAt      = src.updatedAt;
    }

    boolean liked() {
        return like > 0;
    }

    String getImagesJson() {
        if (images != null && images.size() > 0) {
            Gson gson = new Gson();
            // A null or empty list gives the literal "[]".
            return gson.toJson(images.toArray());
        } else {
            return "[]";
        }
    }

    void setImages(String json) {
        // A null argument leaves images unchanged. JSON that parses to null leaves an empty list.
        if (json == null) return;

        Gson gson = new Gson();
        String[] arr = gson.fromJson(json, String[].class);

        this.images = new ArrayList<>();
        if (arr == null) return;

        // Keeps at most the first six entries. Unlike the List overload, null or empty strings are
        // kept.
        for (int i=0; i<arr.length && i<IMG_MAX; i++) {
            this.images.add(arr[i]);
        }
    }

    void setImages(List<String> images) {
        this.images = new ArrayList<>();
        if (images == null) return;

        // The cap counts input positions, not kept entries. For example,
        // ["a","","b","c","d","e","f"] checks indexes 0 to 5 and keeps a, b, c, d and e; "f" is
        // never reached.
        for (int i=0; i<images.size() && i<IMG_MAX; i++) {
            String img = images.get(i);
            if (img != null && !img.isEmpty()) {
                this.images.add(images.get(i));
            }
        }
    }

    void showImage(Context context, ImageView iv, int position) {
        if (context == null) return;
        if (iv == null) return;

        // A position outside the list loads nothing, and the view keeps whatever it showed before.
        if (images.size() > 0 && position >= 0 && position < images.size()) {
            try {
                Glide.with(context)
                        .load(images.get(position))
                        .apply(new RequestOptions().centerCrop())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(iv);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    void showImages(Context context, ImageView[] iv) {
        if (context == null) return;
        if (iv == null) return;
        // Image i goes to view i until the shorter array ends. Null views and null URLs are
        // skipped, and views beyond the image count are left untouched.
        for (int i=0; i<images.size() && i< iv.length; i++) {
            if (iv[i] == null) continue;
            String url = images.get(i);
            if (url != null) {
                try {
                    Glide.with(context)
                            .load(url)
                            .apply(new RequestOptions().centerCrop())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(iv[i]);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
        }
    }

    int getCreateDepoch() {
        // The day number PageToday compares against MainActivity's target day.
        return SDateTime.getDepoch(createdAt);
    }

    String getYear() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        try {
            // createdAt is widened to long before the ×1000 because second counts such as
            // 1,700,000,000 overflow int when multiplied.
            long timestamp = (long) createdAt * 1000;
            return sdf.format(new Date(timestamp));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    String getYearMonth() {
        // Months are written without zero padding, so the third month appears as a single digit
        // after the year and dash.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M", Locale.getDefault());
        try {
            long timestamp = (long) createdAt * 1000;
            return sdf.format(new Date(timestamp));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    String getMonth() {
        // Abbreviated month name in the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
        try {
            long timestamp = (long) createdAt * 1000;
            return sdf.format(new Date(timestamp));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    String getDate() {
        // Day of the month without zero padding.
        SimpleDateFormat sdf = new SimpleDateFormat("d", Locale.getDefault());
        try {
            long timestamp = (long) createdAt * 1000;
            return sdf.format(new Date(timestamp));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    String getWeekday() {
        // Abbreviated weekday name in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        try {
            long timestamp = (long) createdAt * 1000;
            return sdf.format(new Date(timestamp));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    String getTime() {
        // Time on a 24-hour clock, hours and minutes, each two digits.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            long timestamp = (long) createdAt * 1000;
            return sdf.format(new Date(timestamp));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }
}
