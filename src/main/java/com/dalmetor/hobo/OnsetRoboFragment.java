package com.dalmetor.hobo;

import roboguice.fragment.provided.RoboFragment;

/**
 * Common base for the app's injected android.app fragments.
 */
public class OnsetRoboFragment extends RoboFragment {
}
