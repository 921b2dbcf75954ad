/*
 * Evaluates a straight line, slope times argument plus intercept, through the Curve contract.
 */
package org.calmelio.analytics.curve;

/**
 * A line.
 */
public class LinearCurve implements Curve {
  //y = ax + b;
  private final Double slope;
  private final Double intercept;
  public LinearCurve(Double slope, Double intercept) {
    this.slope = slope;
    this.intercept = intercept;
  }

  @Override
  public Double evaluate(Double arg) {
    // Example: slope 2, intercept 1 and arg 3 give 7; a null argument fails on unboxing.
    return slope * arg + intercept;
  }
}
