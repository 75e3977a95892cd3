/*
 * Declares how callers get alert, question and progress dialogs as DialogFragment instances built
 * from text arguments, and how they dismiss a shown dialog in an Activity by its tag.
 */
package com.dalmetor.hobo.utilities;

import android.app.Activity;
import android.app.DialogFragment;

import java8.util.Optional;

/**
 * Provides a set of methods for managing dialogs in different manners
 */
public interface DialogManager {
    public DialogFragment getAlertDialog(String title, String message);
    public DialogFragment getQuestionDialog(String title, String message, String positiveAnswer, String negativeAnswer);
    public DialogFragment getProgressDialog(String title, String summary, Optional<String> deprecatedMessage);

    public void dismissDialog(Activity activity, String dialogTag);
}
