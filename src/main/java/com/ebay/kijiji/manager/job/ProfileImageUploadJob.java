package com.ebay.kijiji.manager.job;

import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusImageUploadedEvent;
import com.ebay.kijiji.manager.category.handler.CategoryResponseHandler;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.MemoryUtils;
import com.google.gson.JsonObject;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.squareup.picasso.Picasso;

import java.util.concurrent.CountDownLatch;

/**
 * Persistent job that uploads a profile or cover picture once the network is up, then clears
 * cached images and posts a bus event.
 */
public class ProfileImageUploadJob extends Job {

    public static final int PRIORITY = 1;
    private String imagePath;
    private EBayProfileManager.ProfilePicType imageType;

    public ProfileImageUploadJob(EBayProfileManager.ProfilePicType type, String path) {
        // persist() keeps the job across restarts, so imagePath and imageType are the only state
        // it can rely on after reload.
        super(new Params(PRIORITY).requireNetwork().persist());
        imagePath = path;
        imageType = type;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // The upload finishes in the callback, so onRun waits for the result; an upload failure is
        // rethrown so the job retries.
        final CountDownLatch latch = new CountDownLatch(1);
        final EBayResponseException[] failure = new EBayResponseException[1];
        EBayProfileManager.getInstance().uploadProfilePic(imageType, imagePath, new CategoryResponseHandler<JsonObject>() {
            @Override
            public void onSuccess(JsonObject object) {
                latch.countDown();

                // Cache clearing is best effort; any exception here is swallowed so the bus event
                // below is still posted.
                try {
                    if (EBayProfileManager.getInstance().isLogged()) {
                        EBayProfile profile = EBayProfileManager.getInstance().getLoggedProfile();
                        if (imageType == EBayProfileManager.ProfilePicType.COVER_PHOTO) {
                            Picasso.with(EBayApplication.context).invalidate(profile.getCoverImage());
                        } else {
                            Picasso.with(EBayApplication.context).invalidate("https://profile.classifieds.example/api/users/" + profile.getId() + "/files/profilePic/small");
                        }
                        // Both temporary keys are removed whichever picture type was uploaded.
                        MemoryUtils.removeData("TEMP_PROFILE_PIC");
                        MemoryUtils.removeData("TEMP_COVER_IMAGE");
                    }
                } catch (Exception ex) {
                }

                // Posted even when no one is logged in, as long as the upload succeeded.
                BusManager.getInstance().post(new BusImageUploadedEvent(imageType, imagePath, object));
            }

            @Override
            public void onFailure(EBayResponseException eBayResponseException) {
                failure[0] = eBayResponseException;
                latch.countDown();
            }
        });
        latch.await();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * called when job failed, you can add extra logic here for reRun.
     *
     * @param throwable - The exception that cause onRun to fail.
     * @param i         - The current run count.
     * @param i2        - maximum number of runs.
     * @return retry constraint - exponential backoff
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i2) {
        // Backoff grows from a 20 ms base with the run count; it applies only to throwables
        // escaping onRun.
        return RetryConstraint.createExponentialBackoff(i, 20);
    }

    /**
     * called when the Job is cancelled.
     */
    @Override
    protected void onCancel() {

    }
}
