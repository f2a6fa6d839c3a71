/*
 * Supplies the 4x4 float matrix for the view, projection and voxel transforms. multiply, transpose
 * and inverse return new matrices, while the r setters and the Set and Add methods change this one
 * in place. tra treats a point as having w 1, and tra_h also applies the bottom row and divides.
 */
package com.calretro.epvweb.shared;

// Row-major 4x4 matrix acting on column vectors: the translation sits in data[3], data[7], data[11].
public class Matrix4x4f
{
	public float[] data = new float[16];

	public Matrix4x4f()
	{
		data[0] = data[5] = data[10] = data[15] = 1;
	}
	public Matrix4x4f(float[] m)
	{
		for (int i=0; i<16; i++) data[i] = m[i];
	}
	public Matrix4x4f(Matrix4x4f m)
	{
		this(m.data);
	}

	// turns the frame by the angles about x, y and z: points turn the other way (clockwise about z)
	public static Matrix4x4f createRotationMatrix(float ax, float ay, float az)
	{
		// The sines are negated: createRotationMatrix(0, 0, pi/2) sends the point (1,0,0) to
		// (0,-1,0).
		float cx = (float)Math.cos(ax), sx = -(float)Math.sin(ax);
		float cy = (float)Math.cos(ay), sy = -(float)Math.sin(ay);
		float cz = (float)Math.cos(az), sz = -(float)Math.sin(az);
		Matrix4x4f rx = new Matrix4x4f(new float[]{1,0,0,0, 0,cx,-sx,0, 0,sx,cx,0, 0,0,0,1});
		Matrix4x4f ry = new Matrix4x4f(new float[]{cy,0,sy,0, 0,1,0,0, -sy,0,cy,0, 0,0,0,1});
		Matrix4x4f rz = new Matrix4x4f(new float[]{cz,-sz,0,0, sz,cz,0,0, 0,0,1,0, 0,0,0,1});
		// rz·ry·rx applies the x turn to a point first, then y, then z.
		return rz.multiply(ry.multiply(rx));
	}

	// rows of the linear part
	public Vector3f r1() { return new Vector3f(data[0], data[1], data[2]); }
	public Vector3f r2() { return new Vector3f(data[4], data[5], data[6]); }
	public Vector3f r3() { return new Vector3f(data[8], data[9], data[10]); }
	public void r1(Vector3f v) { r1(v.x, v.y, v.z); }
	public void r2(Vector3f v) { r2(v.x, v.y, v.z); }
	public void r3(Vector3f v) { r3(v.x, v.y, v.z); }
	public void r1(float x, float y, float z) { data[0] = x; data[1] = y; data[2] = z; }
	public void r2(float x, float y, float z) { data[4] = x; data[5] = y; data[6] = z; }
	public void r3(float x, float y, float z) { data[8] = x; data[9] = y; data[10] = z; }

	// this * m: m is applied first
	public Matrix4x4f multiply(Matrix4x4f m)
	{
		float[] r = new float[16];
		for (int i=0; i<4; i++)
			for (int j=0; j<4; j++)
			{
				float s = 0;
				for (int k=0; k<4; k++)
					s += data[i*4+k]*m.data[k*4+j];
				r[i*4+j] = s;
			}
		return new Matrix4x4f(r);
	}

	public Matrix4x4f transpose()
	{
		float[] r = new float[16];
		for (int i=0; i<4; i++)
			for (int j=0; j<4; j++)
				r[j*4+i] = data[i*4+j];
		return new Matrix4x4f(r);
	}

	// Gauss-Jordan inversion; a singular matrix gives the identity
	public Matrix4x4f inverse(boolean bSafe)
	{
		float[] a = new float[16];
		float[] r = new Matrix4x4f().data;
		for (int i=0; i<16; i++) a[i] = data[i];
		for (int c=0; c<4; c++)
		{
			// Partial pivoting: the row with the largest magnitude in column c becomes the pivot
			// row.
			int p = c;
			for (int i=c+1; i<4; i++)
				if (Math.abs(a[i*4+c]) > Math.abs(a[p*4+c])) p = i;
			if (Math.abs(a[p*4+c]) < 1e-12f)
				return new Matrix4x4f();
			for (int j=0; j<4; j++)
			{
				// Swapping the same rows in r keeps r equal to every row operation so far, applied
				// to the identity.
				float t = a[c*4+j]; a[c*4+j] = a[p*4+j]; a[p*4+j] = t;
				t = r[c*4+j]; r[c*4+j] = r[p*4+j]; r[p*4+j] = t;
			}
			float d = a[c*4+c];
			// Dividing the pivot row makes its diagonal 1. The next loop clears column c from
			// every other row, so a ends as the identity and r as the inverse.
			for (int j=0; j<4; j++) { a[c*4+j] /= d; r[c*4+j] /= d; }
			for (int i=0; i<4; i++)
			{
				if (i == c) continue;
				float f = a[i*4+c];
				for (int j=0; j<4; j++) { a[i*4+j] -= f*a[c*4+j]; r[i*4+j] -= f*r[c*4+j]; }
			}
		}
		return new Matrix4x4f(r);
	}

	// affine transform of a point
	public Vector3f tra(Vector3f v)
	{
		// The bottom row is ignored; for a matrix whose bottom row is not 0,0,0,1, use tra_h.
		return new Vector3f(data[0]*v.x + data[1]*v.y + data[2]*v.z + data[3],
				data[4]*v.x + data[5]*v.y + data[6]*v.z + data[7],
				data[8]*v.x + data[9]*v.y + data[10]*v.z + data[11]);
	}
	// projective transform of a point, divided by w
	public Vector3f tra_h(Vector3f v)
	{
		Vector3f r = tra(v);
		float w = data[12]*v.x + data[13]*v.y + data[14]*v.z + data[15];
		// A w of 0 leaves the result undivided, and a w of 1 skips a division that would change
		// nothing.
		if (w != 0 && w != 1)
			r.scl(1.0f/w);
		return r;
	}

	public void SetLinScaler(Vector3f s) { SetLinScaler(s.x, s.y, s.z); }
	/**
	 * Replaces only the diagonal entries, so it gives a pure scale only when the other linear
	 * entries are zero, as on a fresh identity.
	 */
	public void SetLinScaler(float x, float y, float z) { data[0] = x; data[5] = y; data[10] = z; }
	// scales the linear part, applied before it
	public void AddLinScaler(float x, float y, float z)
	{
		// Same as multiplying on the right by diag(x, y, z); the translation entries are
		// untouched.
		for (int i=0; i<3; i++) { data[i*4] *= x; data[i*4+1] *= y; data[i*4+2] *= z; }
	}
	public void SetLinTranslate(Vector3f t) { SetLinTranslate(t.x, t.y, t.z); }
	public void SetLinTranslate(float x, float y, float z) { data[3] = x; data[7] = y; data[11] = z; }
	public void AddLinTranslate(Vector3f t) { data[3] += t.x; data[7] += t.y; data[11] += t.z; }
}
