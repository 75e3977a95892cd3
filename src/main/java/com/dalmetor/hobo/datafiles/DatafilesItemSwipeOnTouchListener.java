/*
 * Adapts the shared swipe listener to the data file list. Swiping a row that contains
 * list_item_container reveals a delete button, and tapping it opens a confirmation dialog.
 * Starting and ending a swipe set the activity's swiping flag through startSwipping and
 * stopSwipping, while the pause hooks do nothing. The dialog holds the swiped row, its button, the
 * file, the adapter and this listener. Cancelling resets the swipe and slides the row back, and
 * confirming also deletes the file through the adapter first.
 */
package com.dalmetor.hobo.datafiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalmetor.hobo.EditableAdapter;
import com.dalmetor.hobo.ItemSwipeOnTouchListener;
import com.dalmetor.hobo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatafilesItemSwipeOnTouchListener extends ItemSwipeOnTouchListener {

	/** Logger */
	protected static final Logger LOG = LoggerFactory
			.getLogger(DatafilesItemSwipeOnTouchListener.class);

	public DatafilesItemSwipeOnTouchListener(Activity activity, ListView list) {
		super(activity, list);
	}

	@Override
	protected void setDeleteOnClickListener(final View itemSwipped,
			final View button) {

        final DatafilesItemSwipeOnTouchListener listener = this;//used by the dialog to toggle off the delete button if cancel event occurs

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The position comes from the tapped button's view, so the file handed to the
				// dialog is the one in the row whose button was pressed.
				int position = list.getPositionForView(v);

				DatafileDeleteItemButtonDialog deleteDialog = new DatafileDeleteItemButtonDialog(
						swippedItem, button, (DataFile)list.getAdapter().getItem(position),
						(EditableAdapter) list.getAdapter(),listener);
				deleteDialog.show(activity.getFragmentManager(),
						"delete_items_dialog");
			}
		});
	}

	/**
	 * Resets the swipped state that may be already existing. Can be called to
	 * force hide the swiped item
	 */
	public void resetSwipe() {
		enableListUpdates();
		// Detaches and disables the inherited button so that a slid-back row cannot open another
		// dialog.
		swippedButton.setOnClickListener(null);

		swippedButton.setClickable(false);

		itemSwipped = false;
		itemSwipping = false;

		unPauseListUpdates();
	}

	@Override
	protected void pauseListUpdates() {
		// Do nothing
	}

	@Override
	protected void unPauseListUpdates() {
		// Do nothing
	}

	@Override
	protected Logger getLogger() {
		return LOG;
	}

	@Override
	protected void disableListUpdates() {
		// starts to swipe just stop the adpter calls till complete
		((DatafilesActivity) activity).startSwipping();
	}

	@Override
	protected void enableListUpdates() {
		((DatafilesActivity) activity).stopSwipping();
	}

	@Override
	protected boolean isSwipeable(View v) {
		View containerView = v.findViewById(R.id.list_item_container);
		// If there is no container then it's not swipable
		return containerView != null;
	}

	/**
	 * Dialog that appears when user clicks the delete button.
	 *
	 */
	public static final class DatafileDeleteItemButtonDialog extends
			DialogFragment {

		private final View swippedItem;
		private final View button;
		private final DataFile swippedFile;
		private final EditableAdapter adapter;
		private final DatafilesItemSwipeOnTouchListener swipeListener;

		/**
		 * No arg constructor. Used by system to restore the serialized instance
		 */
		public DatafileDeleteItemButtonDialog() {
			// Once the system re-creates the dialog through this constructor every field is null,
			// so OK deletes nothing and toggleOffDelete skips each step.
			swippedItem = null;
			button = null;
			swippedFile = null;
			adapter = null;
			swipeListener = null;
		}

		public DatafileDeleteItemButtonDialog(final View swippedItem,
				final View button, final DataFile swippedFile,
				final EditableAdapter adapter, final DatafilesItemSwipeOnTouchListener swipeListener) {
			this.swippedItem = swippedItem;
			this.button = button;
			this.swippedFile = swippedFile;
			this.adapter = adapter;
            this.swipeListener = swipeListener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());

			builder.setTitle(R.string.datafiles_swipe_delete_dialog_title);
			builder.setMessage(R.string.datafiles_swipe_delete_dialog_message);

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							toggleOffDelete();
						}
					});

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Deleting, refreshing and resetting all need both references; if
							// either is missing, OK only closes the dialog.
							if (adapter != null && swippedFile != null) {

								adapter.deleteItem(swippedFile);
								adapter.dataChanged();

								toggleOffDelete();
							}
						}
					});

			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Back or an outside touch cancels the dialog without pressing either button, so the
			// swipe has to be reset here as well.
			toggleOffDelete();
		}

		private void toggleOffDelete() {

			if (swipeListener != null) {
				// Resets the listener's swipe state first, which also clears the activity's
				// swiping flag through enableListUpdates.
				swipeListener.resetSwipe();
			}

			if(swippedItem != null) {
				// Slide back to 0
				swippedItem.animate().setDuration(500)
						.translationX(0);
			}
			if (button != null){
				button.setOnClickListener(null);
			}
		}

	}
}
