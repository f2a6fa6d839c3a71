package com.calretro.epvweb.shared;

public class JMathUtils
{
	// a - b, wrapped into [-pi, pi]
	public static float AngleDiff(float a, float b)
	{
		double d = (a - b) % (2*Math.PI);
		if (d > Math.PI) d -= 2*Math.PI;
		if (d < -Math.PI) d += 2*Math.PI;
		return (float)d;
	}

	// clips the line coords[0..3] (x1,y1,x2,y2) to the rectangle in place; false if it misses the rectangle
	public static boolean ClipLine2D(float[] coords, float xmin, float ymin, float xmax, float ymax)
	{
		float x1 = coords[0], y1 = coords[1];
		float dx = coords[2] - x1, dy = coords[3] - y1;
		float[] p = {-dx, dx, -dy, dy};
		float[] q = {x1 - xmin, xmax - x1, y1 - ymin, ymax - y1};
		float t0 = 0, t1 = 1;
		for (int i=0; i<4; i++)
		{
			if (p[i] == 0)
			{
				if (q[i] < 0) return false;
				continue;
			}
			float t = q[i]/p[i];
			if (p[i] < 0) t0 = Math.max(t0, t);
			else t1 = Math.min(t1, t);
		}
		if (t0 > t1) return false;
		coords[0] = x1 + t0*dx; coords[1] = y1 + t0*dy;
		coords[2] = x1 + t1*dx; coords[3] = y1 + t1*dy;
		return true;
	}

	// Intersects the planes z=0 of two world-to-voxel transforms, through their positions:
	// point_and_dir gets a point of the line and its unit direction; false if the planes are parallel.
	public static boolean IntersectPlanesFaster(Vector3f[] point_and_dir, Matrix4x4f w2v1, Vector3f pos1,
			Matrix4x4f w2v2, Vector3f pos2)
	{
		Vector3f n1 = w2v1.r3(), n2 = w2v2.r3();
		n1.nrm();
		n2.nrm();
		Vector3f dir = n1.crs(n2);
		float l2 = dir.dot(dir);
		if (l2 < 1e-6f) return false;
		float d1 = n1.dot(pos1), d2 = n2.dot(pos2);
		point_and_dir[0] = n2.crs(dir).mul(d1).add(dir.crs(n1).mul(d2)).mul(1.0f/l2);
		dir.nrm();
		point_and_dir[1] = dir;
		return true;
	}
}
