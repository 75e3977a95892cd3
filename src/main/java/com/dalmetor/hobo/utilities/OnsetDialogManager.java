package com.dalmetor.hobo.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalmetor.hobo.R;

import java8.util.Optional;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Builds the app's plain alert, question and progress dialogs. Each dialog reports its buttons
 * through an Observable, so a caller subscribes before showing it. The texts travel in the
 * arguments, so a dialog the framework recreates shows the same texts, but subscriptions made
 * before a recreation are not carried over.
 */
public class OnsetDialogManager implements DialogManager {

    private static Bundle createArguments(String title, String message, boolean canCancel) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("canCancel", canCancel);
        return args;
    }

    /**
     * The dialog is left only through its OK button, so buttonClick always emits once.
     */
    @Override
    public DialogFragment getAlertDialog(String title, String message) {
        DefaultAlertDialogFragment dialog = new DefaultAlertDialogFragment();
        dialog.setArguments(createArguments(title, message, false));
        return dialog;
    }

    /**
     * The dialog is left only through one of its two buttons, so selection always emits once.
     */
    @Override
    public DialogFragment getQuestionDialog(String title, String message, String positiveAnswer, String negativeAnswer) {
        DefaultQuestionDialogFragment dialog = new DefaultQuestionDialogFragment();
        Bundle args = createArguments(title, message, false);
        args.putString("positive", positiveAnswer);
        args.putString("negative", negativeAnswer);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The Optional carries the label of the cancel button. When it is empty the dialog has no
     * cancel button and cannot be cancelled with the back key; the caller dismisses it.
     */
    @Override
    public DialogFragment getProgressDialog(String title, String summary, Optional<String> deprecatedMessage) {
        DefaultProgressDialogFragment dialog = new DefaultProgressDialogFragment();
        Bundle args = createArguments(title, summary, deprecatedMessage.isPresent());
        args.putString("cancelLabel", deprecatedMessage.orElse(null));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Does nothing when no dialog is shown under the tag. State loss is allowed, so this also
     * works after the activity has saved its state.
     */
    @Override
    public void dismissDialog(Activity activity, String dialogTag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(dialogTag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Title, message and one OK button.
     */
    public static class DefaultAlertDialogFragment extends DialogFragment {
        private final PublishSubject<Void> buttonClick = PublishSubject.create();

        public DefaultAlertDialogFragment() {
            // The framework needs a public no-argument constructor to recreate this dialog.
        }

        public Observable<Void> buttonClick() {
            return buttonClick;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            setCancelable(args.getBoolean("canCancel"));
            return new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            buttonClick.onNext(null);
                        }
                    })
                    .create();
        }
    }

    /**
     * Title, message and two answers; selection emits true for the positive answer and false for
     * the negative one.
     */
    public static class DefaultQuestionDialogFragment extends DialogFragment {
        private final PublishSubject<Boolean> selection = PublishSubject.create();

        public DefaultQuestionDialogFragment() {
            // The framework needs a public no-argument constructor to recreate this dialog.
        }

        public Observable<Boolean> selection() {
            return selection;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            setCancelable(args.getBoolean("canCancel"));
            return new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            selection.onNext(true);
                        }
                    })
                    .setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            selection.onNext(false);
                        }
                    })
                    .create();
        }
    }

    /**
     * An indeterminate spinner with title and message. With canCancel set it has a cancel button
     * (labelled by "cancelLabel") and the back key cancels it too; both emit on cancelClick.
     * onCreateDialog returns a ProgressDialog, which subclasses may cast and adjust.
     */
    public static class DefaultProgressDialogFragment extends DialogFragment {
        private final PublishSubject<Void> cancelClick = PublishSubject.create();

        public DefaultProgressDialogFragment() {
            // The framework needs a public no-argument constructor to recreate this dialog.
        }

        public Observable<Void> cancelClick() {
            return cancelClick;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            boolean canCancel = args.getBoolean("canCancel");
            setCancelable(canCancel);

            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(args.getString("title"));
            dialog.setMessage(args.getString("message"));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            if (canCancel) {
                String cancelLabel = args.getString("cancelLabel");
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        cancelLabel != null ? cancelLabel : getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                cancelClick.onNext(null);
                            }
                        });
            }
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Reached through the back key only; the cancel button dismisses without cancelling.
            cancelClick.onNext(null);
        }
    }
}
