/*
 * Holds a mutable float 3-vector with public fields. The arithmetic methods return fresh objects,
 * so callers can keep those results without cpy.
 */
package com.calretro.epvweb.shared;

public class Vector3f
{
	public float x;
	public float y;
	public float z;

	public Vector3f() { x = 0; y = 0; z = 0; }
	public Vector3f(float _x, float _y, float _z) { x = _x; y = _y; z = _z; }

	public Vector3f cpy() { return new Vector3f(x, y, z); }

	// operations returning a new vector
	public Vector3f add(Vector3f v) { return new Vector3f(x+v.x, y+v.y, z+v.z); }
	public Vector3f sub(Vector3f v) { return new Vector3f(x-v.x, y-v.y, z-v.z); }
	public Vector3f mul(float f) { return new Vector3f(x*f, y*f, z*f); }
	public Vector3f mul(Vector3f v) { return new Vector3f(x*v.x, y*v.y, z*v.z); }
	/**
	 * A zero component gives infinity or NaN by float rules.
	 */
	public Vector3f div(Vector3f v) { return new Vector3f(x/v.x, y/v.y, z/v.z); }
	/**
	 * Right-handed: (1,0,0) crs (0,1,0) is (0,0,1).
	 */
	public Vector3f crs(Vector3f v) { return new Vector3f(y*v.z - z*v.y, z*v.x - x*v.z, x*v.y - y*v.x); }
	public float dot(Vector3f v) { return x*v.x + y*v.y + z*v.z; }
	public float len() { return (float)Math.sqrt(dot(this)); }

	// operations changing this vector
	public void inc(Vector3f v) { x += v.x; y += v.y; z += v.z; }
	public void dec(Vector3f v) { x -= v.x; y -= v.y; z -= v.z; }
	public void scl(float f) { x *= f; y *= f; z *= f; }
	public void nrm()
	{
		float l = len();
		// A zero vector stays zero rather than turning into NaN.
		if (l > 0)
			scl(1.0f/l);
	}
}
