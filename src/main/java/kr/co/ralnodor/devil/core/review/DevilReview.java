/*
 * Decides when to ask for an in-app review and starts the ReviewManager flow. reviewShouldShow
 * keeps a JSON object in Jevil storage whose keys are the days on which it was called. Once five
 * distinct days are stored, it saves a shown mark and returns true, and while that mark is stored
 * it returns false. review runs that check on every call. If the check passes or force is set, it
 * requests review info and launches the flow asynchronously, returning before the flow completes.
 */
package kr.co.ralnodor.devil.core.review;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import kr.co.ralnodor.devil.core.javascript.Jevil;

import org.json.JSONObject;

public class DevilReview {
    private static DevilReview instance;

    private final String REVIEW_RECORD_DATE = "REVIEW_RECORD_DATE";
    private final String REVIEW_SHOWED = "REVIEW_SHOWED";

    public static DevilReview getInstance() {
        if (instance == null) {
            instance = new DevilReview();
        }

        return instance;
    }

    /**
     * Records today before counting, so several calls on one day count once. Example: four earlier
     * days plus today make five and reach the threshold. Any parse or storage error is printed and
     * yields false.
     */
    public boolean reviewShouldShow(Activity activity) {
        try {
            String recordDates = Jevil.get(REVIEW_RECORD_DATE);
            String reviewShowed = Jevil.get(REVIEW_SHOWED);

            if (reviewShowed != null) return false;
            if (recordDates == null) recordDates = "{}";

            JSONObject jsonObject = new JSONObject(recordDates);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            // Keys are yyyyMMdd strings in the device's default time zone. Putting a day already
            // present overwrites it rather than adding a key.
            jsonObject.put(format.format(System.currentTimeMillis()), true);

            int records = 0;
            // Counts the recorded days, today included.
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                records++;
            }

            Jevil.save(REVIEW_RECORD_DATE, jsonObject.toString());

            // The mark is saved before returning true, so no later call returns true while it
            // stays stored.
            if (records >= 5) {
                Jevil.save(REVIEW_SHOWED, "Y");

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Even with force true, reviewShouldShow runs first, so it still records today and may set the
     * shown mark. Returns true when a flow was requested, not when the user saw or finished it.
     * Neither the flow's outcome nor a request error reaches the caller.
     */
    public boolean review(Activity activity, boolean force) {
        if (!reviewShouldShow(activity) && !force) return false;

        ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                // launchReviewFlow takes the activity itself, while the manager was built from the
                // application context.
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
            } else {
                ((ReviewException) task.getException()).getErrorCode();
            }
        });
        return true;
    }
}
