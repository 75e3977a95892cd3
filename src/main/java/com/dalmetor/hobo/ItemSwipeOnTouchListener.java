package com.dalmetor.hobo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.slf4j.Logger;

/**
 * Touch listener for list rows where a left swipe slides the row's container aside to reveal a
 * delete button. Subclasses decide which rows can swipe, what the button does and how list updates
 * are held off.
 */
public abstract class ItemSwipeOnTouchListener implements View.OnTouchListener {
    protected final Activity activity;
    protected final ListView list;

    /**
     * A move counts as a swipe only once it is more than 20 px left of the down point. It is
     * negative because a left move gives a negative x delta.
     */
    protected int swipeSlop = -20;
    protected float downX;

    protected boolean itemSwipping, itemSwipped;
    protected boolean noSwipe;

    protected View swippedItem, swippedButton;

    public ItemSwipeOnTouchListener(Activity activity, ListView list) {
        this.activity = activity;
        this.list = list;
        itemSwipping = false;
        itemSwipped = false;
        // -1 means no ACTION_DOWN has been recorded yet.
        downX = -1;

        if(list == null)
            getLogger().debug("list is NULL");
    }

    public void disableSwipe(){
        noSwipe = true;
    }
    public void enableSwipe(){
        noSwipe = false;
    }
    
    private String getActionString(int action){
    	return (action == MotionEvent.ACTION_CANCEL) ? "ACTION_CANCEL" :
    		(action == MotionEvent.ACTION_DOWN) ? "ACTION_DOWN" :
    			(action == MotionEvent.ACTION_UP) ? "ACTION_UP" :
    				(action == MotionEvent.ACTION_MOVE) ? "ACTION_MOVE" :
    					"UNKNOWN";
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(final View v, MotionEvent event) {

    	boolean ret = true;
    	
    	//discard a cancel event whose x is outside the valid bounds
    	if(event.getX() <= 0.0f && event.getAction() == MotionEvent.ACTION_CANCEL) {
        	// v is never dereferenced in this branch, so a null view is only logged here.
        	if(v == null){
        		getLogger().debug("View v is NULL");
        	}
        	
        	getLogger().debug("Suspicious event, discarding to avoid app crash.");
        	ret = false;
    	}
    	else if(noSwipe) {
    		//if we are not using the swipe delete feature, then just eat the ACTION_UP
    		if(event.getAction() == MotionEvent.ACTION_UP)
    			ret = performItemClick(v);
    		else
    			ret = false;
    	}
    	else {
	    	// The row layout must hold all three views. button, background and container are used
	    	// below without null checks.
	    	View container = v.findViewById(R.id.list_item_container);

	        // Find the item delete button
	        final View button = v.findViewById(R.id.delete_item_button);
	        View background = v.findViewById(R.id.item_background);

	        if(!isSwipeable(v)) {
	        	ret = false;
	        	
	            // itemSwipped is set together with swippedItem and swippedButton, so both are
	            // non-null here.
	            if(itemSwipped) {
	                //restore the swiped item since the list item is currently unswipeable
                    enableListUpdates();

                    swippedItem.animate().setDuration(500).translationX(0);
                    swippedButton.setOnClickListener(null);
                    swippedButton.setClickable(false);

	                itemSwipped = false;
	                
	                ret = true; //handled by resetting the swiped item
	            }
	        }
	        else {
	            //get heights for button, view 'v' is the list item view
	            int bHeight = button.getHeight();
	            int vHeight = v.getHeight();

	            //adjusting to fill
	            if(bHeight != vHeight) {
	                // The button is stretched to the row height so it covers the whole row once
	                // revealed.
	                ViewGroup.LayoutParams params = button.getLayoutParams();
	                params.height = vHeight;
	                button.setLayoutParams(params);
	            }

	            // A width of 0 is taken to mean the background has not been sized yet. For
	            // example, a 1080 px container with a 200 px button gives an 880 px background.
	            if(background.getWidth() == 0) {
	                //adjusting the width of background so that the container hides the button on the right
	                ViewGroup.LayoutParams params = background.getLayoutParams();

	                //also sizing the height
	                int bkHeight = background.getHeight();
	                if(bkHeight != vHeight) {
	                    params.height = vHeight;
	                }

	                params.width = container.getWidth() - button.getWidth();
	                background.setLayoutParams(params);
	            }

	            // The action is not masked, so multi-touch pointer actions fall through to the
	            // default case.
	            switch(event.getAction()) {
	                //when finger is put down
	                case MotionEvent.ACTION_DOWN:
                        pauseListUpdates();

	                    // While a row is swiped open, a down closes it instead of starting a new
	                    // swipe. downX is left unchanged.
	                    if(!itemSwipped)
	                        downX = event.getX();
	                    else if(swippedItem != null){
                            enableListUpdates();

	                        swippedItem.animate().setDuration(500).translationX(0);
	                        swippedButton.setOnClickListener(null);
	                        swippedButton.setClickable(false);
	                    }
	                    
	                    //returns true because handled
	                    break;

	                //when finger let going up
	                case MotionEvent.ACTION_UP:
                        // The up that ends the closing tap is consumed here without a click. It
                        // clears itemSwipped so the next tap behaves normally.
                        if(itemSwipped)
                        {
                            // item was already swiped, start updating the list again
                            itemSwipped = false;
                            unPauseListUpdates();
                            ret =  true;
                            break;
                        }

	                    if(itemSwipping) {
	                        float xDelta = event.getX() - downX;
	                        boolean shouldItemReset = false;

	                        float deleteButtonWidth = button.getWidth();
	                        // A swipe opens only past half the button width. With a 200 px button
	                        // the threshold is -100: -80 snaps back to 0, and -120 settles at
	                        // -200.
	                        float buttonThreshold = -1 * (deleteButtonWidth / 2);
	                        float endX;

	                        if(xDelta > buttonThreshold) {
	                        	// swipe did not reach the minimum number of pixels to trigger the delete button to be visible 
	                            getLogger().debug("Swipe not past threshold, resetting.");
	                            endX = 0;
	                            shouldItemReset = true;
	                        }
	                        else {
	                        	// setup for cleanup after we animate the container into place
	                            //else let it swipe out of sight and setDeleteButton
	                            getLogger().debug("Swipe past threshold, setting deleting button");
	                            endX = (float)(0 - deleteButtonWidth);
	                            itemSwipped = true;

	                            // These are remembered so a later down, or a touch on an
	                            // unswipeable row, can slide the row back.
	                            swippedItem = container;
	                            swippedButton = button;
	                        }

	                        //disable the list while the item is animating and the on click listener is set
	                        list.setEnabled(false);

	                        // The list stays disabled until the end action runs. That action
	                        // re-enables the list and clears itemSwipping.
	                        final boolean finalShouldItemReset = shouldItemReset;
	                        container.animate().setDuration(500).translationX(endX).
	                                withEndAction(new Runnable() {
	                                    @Override
	                                    public void run() {

		                                            if(finalShouldItemReset) {
                                                        // remove the listener so make sure the Hobo doesn't get deleted
                                                        // due to pressing the button in the reset position
	                                            	    button.setOnClickListener(null);
	                                                    button.setClickable(false);
	                                            	
	                                            		// swipe was not far enough, the item is reset to 0
			                        		            unPauseListUpdates();
                                                        enableListUpdates();
		                                            }
	                                            	else
	                                            		setDeleteOnClickListener(v, button);

		                                            //resume swipping list
		                                            itemSwipping = false;
		                                            list.setEnabled(true);
	                                            }
						                });
	                    }
	                    else {
                            unPauseListUpdates();
                            getLogger().debug("Not swipping, executing performClick on the list.");

	                        ret =  performItemClick(v);
	                    }

	                    break;
	                
	                // when finger is moved while touching the screen
	                case MotionEvent.ACTION_MOVE:
	                	
	                    if(!itemSwipped) { //prevent item from moving if it was swiped to show deletion...
	                        // The delta is measured from the down point, not from the last move,
	                        // so the translation is set absolutely.
	                        float xDelta = event.getX() - downX;

	                        if(!itemSwipping) { //was not swipping initially
	                            //check for a swipe to the left past the slop
	                            if(xDelta < swipeSlop) {
	                                itemSwipping = true;
	                                // This keeps the ListView from taking the gesture as a scroll
	                                // once a horizontal swipe has started.
	                                list.requestDisallowInterceptTouchEvent(true);

                                    // disable the list from updating
                                    disableListUpdates();
	                            }
	                        }
	                        else {
	                            //guard so that it does not move in the positive direction
	                            if(xDelta <= 0)
	                                container.setTranslationX(xDelta);
	                        }

	                    }
	                    break;
	                
	                //cancelling
	                case MotionEvent.ACTION_CANCEL:
	                	//reset the item swipped
                        itemSwipped = false;
                        itemSwipping = false;
	                	
	                	//animate
	                	container.animate().setDuration(500).translationX(0);
	                	
	                	//re-enable the list and list updates
	                	list.setEnabled(true);
                        enableListUpdates();

                        unPauseListUpdates();
	                	
	                	ret = true;
	                	
	                	break;
	                
	                //default (which is any unhandled case statements)
	                default: {
	                	unPauseListUpdates();
	                    getLogger().debug("Recieved an event not handled by this listener: {}", event.getAction());
	                	// The event is not consumed. Updates are unpaused because the preceding
	                	// down paused them.
	                	return false; 
	                
	                }
	            }
	        }
	    }

    	return ret;
    }

	/**
	 * Routes a tap through the list's own item-click handling, using this row's position and id.
	 */
	protected boolean performItemClick(View v) {
		int position = list.getPositionForView(v);
		return list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

    /**
     * This only animates the row back. itemSwipped and the button listener are left as they are.
     */
    public void resetSwippedItem(){
        if(swippedItem != null) {
            swippedItem.animate().setDuration(500).translationX(0);
        }
    }

    /**
     * Called on every touch. A false result closes any row that is currently swiped open.
     */
    protected abstract boolean isSwipeable(View v);
    protected abstract void setDeleteOnClickListener(View container, View deleteButton);
    protected abstract void pauseListUpdates();
    protected abstract void unPauseListUpdates();
    protected abstract void disableListUpdates();
    protected abstract void enableListUpdates();
    protected abstract Logger getLogger();
}
