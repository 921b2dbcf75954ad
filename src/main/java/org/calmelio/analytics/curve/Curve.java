package org.calmelio.analytics.curve;

/**
 * A curve contract.
 */
public interface Curve {
  /**
   * Evaluates value of result for a specific curve and passed argument.
   *
   * @param arg numeric argument passed into the function
   * @return numeric result of the function
   */
  Double evaluate(Double arg);
}
