package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.function.Predicate;

/**
 * type of validation that need to occur on a given 'Step' parameter when the user changes it via the UI.
 */
@FunctionalInterface
public interface StepPropertyValidator extends Predicate<Object> {

  /**
   * Only test() is required, so validators can be written as lambdas. The description defaults to
   * null.
   */
  default String getDescription() {
    return null;
  }

  /**
   * @return the minimum allowed value, or null if there is none
   */
  default Object getMinValue() {
    return null;
  }

  /**
   * @return the maximum allowed value, or null if there is none
   */
  default Object getMaxValue() {
    return null;
  }
}
