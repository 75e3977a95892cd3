// Stand-in for the chart library (model only, no rendering): whether a series animation runs.
package com.rentavan.charts;

enum AnimationState { NOT_ANIMATING, ANIMATING }
