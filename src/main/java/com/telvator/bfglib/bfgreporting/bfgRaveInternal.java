package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGdpr.bfgAgeGate;
import com.telvator.bfglib.bfgPlacements;

/**
 *  Internal manager for Rave integrations.
 */
public class bfgRaveInternal {
    private static final String TAG = bfgRaveInternal.class.getSimpleName();

    // Singleton instance
    private static bfgRaveInternal sSharedInstance = new bfgRaveInternal();
    /**
     * Posting this notification calls handleRaveIdChanged on the shared instance, which refreshes
     * the hmid cache and then logs the age gate event.
     */
    public static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
    public static final String DEFAULT_RAVE_ID = "00000000000000000000000000000000";

    // ================================================================================
    // region Instance variables
    // ================================================================================

    /**
     * Volatile Rave ID, kept as a fallback when no current Rave ID is available.
     */
    private String mVolatileRaveId = null;

    /**
     * True if a Rave modal is being shown.
     */
    private boolean mIsShowingRaveModal = false;

    private String mHmid = null;

    // endregion

    // ================================================================================
    // region Constructors
    // ================================================================================

    // Private constructor for singleton pattern
    private bfgRaveInternal() { }

    /**
     * Returns a shared instance of this object. (Singleton pattern)
     * Registers the instance for Rave ID change notifications.
     * @return sSharedInstance
     */
    @NonNull
    public synchronized static bfgRaveInternal sharedInstance() {
        // Runs on every call, not only the first. The handler is found by the name
        // "handleRaveIdChanged", so renaming that method stops Rave ID changes from reaching this
        // instance.
        NSNotificationCenter.defaultCenter().AddObserver(
            sSharedInstance,
            "handleRaveIdChanged",
            BFG_RAVE_ID_CHANGED,
            null
        );
        return sSharedInstance;
    }

    // endregion

    // ================================================================================
    // region Public methods
    // ================================================================================

    /**
     * Returns the user's current cached Rave ID.
     * @return Rave ID if one exists, otherwise null.
     */
    public String raveId() {
        String raveId = CachedRaveIds.getInstance().getCurrentRaveId();

        // Remember the current ID as the volatile ID while Rave isn't initialized
        if (!RaveSocial.isInitialized() && mVolatileRaveId == null) {
            // Only the first non-null ID seen before Rave initializes is kept. After that it stays
            // until setVolatileRaveId or clearVolatileId replaces it, even if the cached ID later
            // changes or becomes null.
            mVolatileRaveId = raveId;
        }

        return raveId;
    }

    /**
     * Returns the user's Rave ID, (or a default if they're not logged in.)
     * @return RaveID if one exists, otherwise default RaveID
     */
    public String nonNullRaveId() {
        // My Rave ID
        String myRaveId = raveId();

        // Volatile Rave ID
        if (myRaveId == null) {
            // The fallback order is current cached ID, then volatile ID, then DEFAULT_RAVE_ID, so
            // the result is never null.
            myRaveId = mVolatileRaveId;
        }

        // Default Rave ID
        if (myRaveId == null) {
            myRaveId = DEFAULT_RAVE_ID;
        }

        return myRaveId;
    }

    /**
     * Returns the current Rave user's third-party ID (hmid), cached after the first lookup.
     * @return hmid if one is available, otherwise null.
     */
    @Nullable
    public String hmid() {
        // The lookup is lazy. A null result is retried on the next call, but a non-null hmid is
        // not re-read here. Only updateHmidCache replaces it, on a Rave ID change.
        if (mHmid == null) {
            if (bfgRave.sharedInstance().isRaveInitialized() && RaveSocial.getCurrentUser() != null) {
                mHmid = RaveSocial.getCurrentUser().getThirdPartyId();
            }
        }

        return mHmid;
    }

    // endregion

    // ================================================================================
    // region Volatile Rave ID
    // ================================================================================

    /**
     * Sets the volatile Rave ID.
     * @param volatileRaveId The volatile Rave ID to retain.
     */
    public void setVolatileRaveId(String volatileRaveId) {
        mVolatileRaveId = volatileRaveId;
    }

    /**
     * Returns the volatile Rave ID.
     * @return Volatile Rave ID if one exists, otherwise null.
     */
    public String getVolatileRaveId() { return mVolatileRaveId; }

    /**
     * Clears retained volatile Rave ID.
     */
    public void clearVolatileId() {
        mVolatileRaveId = null;
    }

    // endregion

    // ================================================================================
    // region Rave modal state
    // ================================================================================

    /**
     * True if a Rave modal is being shown.
     * @return True if a Rave modal is being shown.
     */
    public boolean showingRaveModal() {
        return mIsShowingRaveModal;
    }

    /**
     * Marks whether or not a Rave modal is being shown.
     * Placements are suppressed while a Rave modal is shown.
     * @param showingRaveModal True if a Rave modal is being shown.
     */
    public void setShowingRaveModal(boolean showingRaveModal) {
        mIsShowingRaveModal = showingRaveModal;
        // Placement suppression mirrors the flag, so setting it back to false is what re-enables
        // placements.
        bfgPlacements.sharedInstance().setSuppressPlacement(mIsShowingRaveModal);
    }

    // endregion

    // ================================================================================
    // region NSNotification handler
    // ================================================================================

    @SuppressWarnings("unused")
    public void handleRaveIdChanged(NSNotification note){
        // Update hmid cache
        updateHmidCache();

        // Handle age gate log
        logAgeGateSegmentationEvent();
    }

    private void updateHmidCache() {
        // hmid can only be pulled from RaveSocial if it's initialized
        if (bfgRave.sharedInstance().isRaveInitialized() && RaveSocial.getCurrentUser() != null) {
            // Unlike hmid(), this overwrites an existing value. If Rave isn't initialized or there
            // is no current user, the previous hmid is kept.
            mHmid = RaveSocial.getCurrentUser().getThirdPartyId();
        }
    }

    /** Logs the age gate segmentation event.
     */
    private void logAgeGateSegmentationEvent() {
        bfgAgeGate.logAgeGateSegmentationEvent();
    }

    // endregion
}
