package org.calmelio.analytics.h.g.curve.point;

/**
 * The getters are rotated: getControl2 returns the first constructor argument, getEnd the second
 * and getControl1 the third.
 */
public class BezierSegment {
  private Point control1;
  private Point control2;
  private Point end;

  public BezierSegment(Point control1, Point control2, Point end) {
    this.control1 = control1;
    this.control2 = control2;
    this.end = end;
  }

  public Point getControl1() {
    return end;
  }

  public Point getControl2() {
    return control1;
  }

  public Point getEnd() {
    return control2;
  }
}
