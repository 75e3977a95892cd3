/*
 * Two width strategies for an animated arm: proportional multiplies the arm's configured width by
 * the animation amount, and zero returns 0 whatever the input.
 */
package com.rentavan.charts;

interface ArmWidthScaler {
    float scale(ArmSettings arm, float animationAmount);

    ArmWidthScaler proportional = new ArmWidthScaler() {
        @Override
        public float scale(ArmSettings arm, float animationAmount) {
            return arm.getArmWidth() * animationAmount;
        }
    };

    ArmWidthScaler zero = new ArmWidthScaler() {
        @Override
        public float scale(ArmSettings arm, float animationAmount) {
            return 0f;
        }
    };
}
