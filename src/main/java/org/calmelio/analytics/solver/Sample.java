package org.calmelio.analytics.solver;

public class Sample {
  /**
   * The first three values are the equation coefficients; rhs is its right-hand side.
   */
  public Sample(Double x, Double y, Double z, Double rhs) {
    this.first = x;
    this.second = y;
    this.third = z;
    this.fourth = rhs;
  }

  public Double first;
  public Double second;
  public Double third;
  public Double fourth;
}
