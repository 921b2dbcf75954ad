package org.calmelio.analytics.h.g.curve.point;

/**
 * One cubic segment: its two control points and its end point.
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
    return control1;
  }

  public Point getControl2() {
    return control2;
  }

  public Point getEnd() {
    return end;
  }
}
