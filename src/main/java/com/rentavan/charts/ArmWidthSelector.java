/*
 * Chooses the proportional width scaler for a positive animation amount and the zero scaler
 * otherwise, including for zero.
 */
package com.rentavan.charts;

interface ArmWidthSelector {
    ArmWidthScaler select(float animationAmount);

    final ArmWidthSelector DEFAULT = new ArmWidthSelector() {
        @Override
        public ArmWidthScaler select(float animationAmount) {
            return animationAmount > 0 ? ArmWidthScaler.proportional : ArmWidthScaler.zero;
        }
    };
}
