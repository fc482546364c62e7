package host;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands the Play Review package's own FakeReviewManager in for the store: ReviewManagerFactory
 * hands it back, and each review flow it launches is kept with the fake's answer. Needs
 * instrumentedPackages = "com.google.android.play.core.review" on the test's @Config.
 */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
    public static final List<Task<Void>> launched = new ArrayList<>();

    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context) {
            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                Task<Void> flow = super.launchReviewFlow(activity, reviewInfo);
                launched.add(flow);
                return flow;
            }
        };
    }

    @Resetter
    public static void reset() {
        launched.clear();
    }
}
