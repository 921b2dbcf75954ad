/*
 * Evaluates a second-order polynomial in its argument through the Curve contract, with
 * coefficients fixed at construction.
 */
package org.calmelio.analytics.curve;

/**
 * A 2nd order function.
 */
public class QuadraticCurve implements Curve {
  //y = ax^2 + bx + c
  private final Double quadraticCoefficient;
  private final Double linearCoefficient;
  private final Double constant;

  public QuadraticCurve(Double quadraticCoefficient, Double linearCoefficient, Double constant) {
    this.quadraticCoefficient = quadraticCoefficient;
    this.linearCoefficient = linearCoefficient;
    this.constant = constant;
  }
  @Override
  public Double evaluate(Double arg) {
    // Example: coefficients 1, -2, 3 at arg 2 give 4 - 4 + 3 = 3; any null value fails on
    // unboxing.
    return quadraticCoefficient * arg * arg + linearCoefficient * arg + constant;
  }
}
