package org.calmelio.analytics.solver;

public class Sample {
  /**
   * The first three values are the equation coefficients; coeff is its right-hand side.
   */
  public Sample(Double x, Double y, Double z, Double coeff) {
    this.first = x;
    this.second = y;
    this.third = z;
    this.fourth = coeff;
  }

  public Double first;
  public Double second;
  public Double third;
  public Double fourth;
}
