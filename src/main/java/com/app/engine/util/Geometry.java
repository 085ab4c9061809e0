package com.app.engine.util;

/**
 * Rotation of points in canvas space (y down), so a positive angle turns clockwise on screen.
 */
public class Geometry
{
  private static Geometry instance;

  public static Geometry getInstance()
  {
    if (instance == null) { instance = new Geometry(); }
    return instance;
  }

  public float rotateX(float x, float y, float pivotX, float pivotY, float degrees)
  {
    double rad = Math.toRadians(degrees);
    return (float) (pivotX + (x - pivotX) * Math.cos(rad) - (y - pivotY) * Math.sin(rad));
  }

  public float rotateY(float x, float y, float pivotX, float pivotY, float degrees)
  {
    double rad = Math.toRadians(degrees);
    return (float) (pivotY + (x - pivotX) * Math.sin(rad) + (y - pivotY) * Math.cos(rad));
  }
}
