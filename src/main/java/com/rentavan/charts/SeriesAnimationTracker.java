/*
 * Tracks which registered series animations are running and notifies a shared list of listeners at
 * the two transitions. register() must be called for an animation before its callbacks have any
 * effect; callbacks from other animations are ignored. A start that leaves every registered
 * animation running fires each listener's onAnimationStart. A finish that leaves none running
 * fires onAnimationEnd. Both pass along the owning SeriesAnimator.
 */
package com.rentavan.charts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the animation state of the registered series animations and notifies the listeners
 * when all of them have started or all of them have finished.
 */
@SuppressWarnings("PMD.TooManyMethods")
class SeriesAnimationTracker implements SeriesAnimation.AnimationCallback {

    /**
     * Keyed by animation; register() seeds NOT_ANIMATING, and the callbacks switch entries between
     * the two states.
     */
    private final Map<SeriesAnimation, AnimationState> map = new HashMap<SeriesAnimation, AnimationState>();
    private final SeriesAnimator seriesAnimator;
    /**
     * Held by reference, so listeners added to this list later are notified as well.
     */
    private final List<SeriesAnimator.Listener> listeners;

    @SuppressWarnings("PMD.ArrayIsStoredDirectly")
    public SeriesAnimationTracker(SeriesAnimator seriesAnimator, List<SeriesAnimator.Listener> listeners) {

        super();

        this.seriesAnimator = seriesAnimator;
        this.listeners = listeners;
    }

    /**
     * Registering an animation that is already present resets it to NOT_ANIMATING.
     */
    void register(SeriesAnimation animation) {

        map.put(animation, AnimationState.NOT_ANIMATING);
    }


    //////////////////////////////////////////////////
    //// Animation callbacks

    @Override
    public void onAnimationStarted(SeriesAnimation animation) {

        if (!map.containsKey(animation)) {
            return;
        }

        // With three registered animations, the start notification fires only when the third one
        // starts.
        map.put(animation, AnimationState.ANIMATING);
        if (allAnimating()) {
            callTheirOnAnimationStart();
        }
    }

    @Override
    public void onAnimationFinished(SeriesAnimation animation) {

        if (!map.containsKey(animation)) {
            return;
        }

        map.put(animation, AnimationState.NOT_ANIMATING);
        if (allNotAnimating()) {
            callTheirOnAnimationEnd();
        }
    }

    // Resets every tracked animation, without notifying the listeners
    @Override
    public void onAnimationCancelled(SeriesAnimation animation) {

        // Ignores unregistered animations, like the other callbacks do.
        if (!map.containsKey(animation)) {
            return;
        }

        for (SeriesAnimation seriesAnimation : map.keySet()) {
            map.put(seriesAnimation, AnimationState.NOT_ANIMATING);
        }
    }

    private void callTheirOnAnimationStart() {

        for (SeriesAnimator.Listener listener : listeners) {
            listener.onAnimationStart(seriesAnimator);
        }
    }

    private void callTheirOnAnimationEnd() {

        for (SeriesAnimator.Listener listener : listeners) {
            listener.onAnimationEnd(seriesAnimator);
        }
    }


    //////////////////////////////////////////////////
    //// Boolean parts

    private boolean allAnimating() {

        return allInState(AnimationState.ANIMATING);
    }

    private boolean allNotAnimating() {

        return allInState(AnimationState.NOT_ANIMATING);
    }


    /**
     * Returns true for an empty map, since no entry is checked; otherwise it stops at the first
     * entry found in a different state.
     */
    private boolean allInState(AnimationState state) {

        boolean rv = true;

        for (Map.Entry<SeriesAnimation, AnimationState> entry : map.entrySet()) {
            if (entry.getValue() != state) {
                rv = false;
                break;
            }
        }

        return rv;
    }

}
