/*
 * Solves for three unknowns by Cramer's rule. solve() builds the coefficient matrix from the rows
 * plus three copies with one column replaced by the right-hand sides, then divides each copy's
 * determinant by the original's. A singular system makes the denominator zero, so the results
 * become infinite or NaN rather than throwing.
 */
package org.calmelio.analytics.solver;

/**
 * Solves a system of three linear equations with three unknowns using
 * Cramer's rule.
 *
 * Each sample holds the three coefficients of one equation and its
 * right-hand side.
 */
public class CoefficientSolver {
  private Sample row1;
  private Sample row2;
  private Sample row3;

  /**
   * Holds the result of the last solve() call; stays null until solve() has run.
   */
  private Double coefficientA;

  private Double coefficientB;

  private Double coefficientC;

  public CoefficientSolver(Sample row1, Sample row2, Sample row3) {
    this.row1 = row1;
    this.row2 = row2;
    this.row3 = row3;
  }

  /**
   * Expands a 3x3 determinant by the rule of Sarrus: the three down-right diagonal products minus
   * the three up-right ones.
   */
  private Double determinant(Double[][] matrix) {
    return (matrix[0][0] * matrix[1][1] * matrix[2][2]
        + matrix[0][1] * matrix[1][2] * matrix[2][0]
        + matrix[0][2] * matrix[1][0] * matrix[2][1]) - (matrix[0][2]
        * matrix[1][1] * matrix[2][0] + matrix[0][1] * matrix[1][0]
        * matrix[2][2] + matrix[0][0] * matrix[1][2] * matrix[2][1]);
  }

  public Double getCoefficientB() {
    return coefficientB;
  }

  public Double getCoefficientC() {
    return coefficientC;
  }

  public void solve() {
    Double[][] originalMatrix = new Double[][] { new Double[] { row1.first,
        row1.second, row1.third }, new Double[] { row2.first, row2.second,
        row2.third }, new Double[] { row3.first, row3.second, row3.third } };
    // Column 0 is replaced by the right-hand sides; the B and C matrices replace columns 1 and 2
    // in the same way.
    Double[][] coeffAMatrix = new Double[][] { new Double[] { row1.fourth,
        row1.second, row1.third }, new Double[] { row2.fourth, row2.second,
        row2.third }, new Double[] { row3.fourth, row3.second, row3.third } };
    Double[][] coeffBMatrix = new Double[][] { new Double[] { row1.first,
        row1.fourth, row1.third }, new Double[] { row2.first, row2.fourth,
        row2.third }, new Double[] { row3.first, row3.fourth, row3.third } };
    Double[][] coeffCMatrix = new Double[][] { new Double[] { row1.first,
        row1.second, row1.fourth }, new Double[] { row2.first, row2.second,
        row2.fourth }, new Double[] { row3.first, row3.second, row3.fourth } };
    Double originalDeterminant = determinant(originalMatrix);
    Double coeffADeterminant = determinant(coeffAMatrix);
    Double coeffBDeterminant = determinant(coeffBMatrix);
    Double coeffCDeterminant = determinant(coeffCMatrix);
    // Example: rows (1,0,0,2), (0,1,0,3), (0,0,1,4) give an original determinant of 1 and
    // coefficients 2, 3 and 4.
    coefficientA = coeffADeterminant / originalDeterminant;
    coefficientB = coeffBDeterminant / originalDeterminant;
    coefficientC = coeffCDeterminant / originalDeterminant;
  }

  public Double getCoefficientA() {
    return coefficientA;
  }
}
