/*
 * Draws flat-shaded triangle meshes with fixed-point math in which 32768 stands for 1.0. A caller
 * resets the current stack matrix and queues angles with `turnX`, `turnY` and `turnZ`. It then
 * calls `translate`, which folds in the pending rotation first, and finally `drawMesh`. `drawMesh`
 * transforms the vertices, culls one winding, shades triangles by screen area and fills them
 * through the MIDP Graphics object. The constructor builds 1024-entry sine and cosine tables by
 * mirroring 256 series values, using static scratch fields. Vertex and index lists end at a row
 * whose first value is 32767.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class Renderer3D
{
	/**
	 * Indexed by angle 0..1023; entries use the same 15-bit fraction scale as the matrices.
	 */
	static short sinTable[] = new short[1024];
	static short cosTable[] = new short[1024];
	/**
	 * Output of `transformVertices`; a mesh can hold up to 100 vertices.
	 */
	short vertices[][] = new short[100][3];
	short viewDistance = 8;
	short projectionScale = 750;
	short mode = 0;
	int centerX = 160>>1, centerY = 160>>1;

	/**
	 * Triangle t is stored at row t*3, so only every third row is used and a mesh may have at most
	 * 167 drawn triangles.
	 */
	short triangleCache[][] = new short[500][6];
	short deltaZ = 0, temp = 0, azimuth = 0;
	/**
	 * Only the entry at `stackTop` is read or written by the methods here.
	 */
	int[][][] matrixStack = new int[20][4][4];
	int[][] matrix = new int[4][4];
	short stackTop = 0;
	int angleX = 0, angleY = 0, angleZ = 0;
	static short[][] shortMatrix = new short[4][4];
	/**
	 * Right shift applied to a triangle's doubled area before it is capped as a shade level; 0 by
	 * default, meaning no scaling.
	 */
	int shadingShift;
	static boolean ready = false;
	short[] projectedBuffer = new short[2];
	int projX, projY, sinY, cosY, sinZ, cosZ, sinX, cosX;
	int shade = 0;
	short[] projectedPoint = new short[2];
	/**
	 * `powFixed` and `factorial` share `product` and `innerIndex`. This works only because each
	 * call returns its value before the other one starts.
	 */
	static int tableIndex, phaseStep = 102943, phase = 0, termCount = 5, termIndex;

	static long sign, omega, sum;
	static int innerIndex = 0;
	static long factor = 0L, product = 0L;

	public Renderer3D()
	{
		buildTables();
	}

	short[] projectPoint(short x, short y, short z)
	{
		// Orthographic: z is ignored. Example: x=1000 with scale 750 gives 750000>>18 = 2, plus
		// `centerX` 80 gives 82. The same buffer is returned on every call, so callers copy both
		// values before projecting again.
		projX = (x * projectionScale) >> 18;
		projY = (y * projectionScale) >> 18;
		projectedBuffer[0] = (short) (projX + centerX);
		projectedBuffer[1] = (short) (projY + centerY);
		return projectedBuffer;
	}

	void transformVertices(int[][] M, short[][] invertex, short[][] outvertex)
	{
		short ix = 0, iz = 0;
		int nRow = 0, nMult = 0;
		try
		{

			// Stops at the 32767 sentinel in the first coordinate. Output axis ix is x*M[0][ix] +
			// y*M[1][ix] + z*M[2][ix], plus the translation M[3][ix] raised by 15 bits so the
			// final >>15 leaves it in plain units. Example: identity with M[3][0]=10 maps x=100 to
			// (100*32768 + 10*32768)>>15 = 110.
			for (iz = 0; invertex[iz][0] != 32767; iz++)
			{
				for (ix = 0; ix < 3; ix++)
				{
					nMult = (M[0][ix] * invertex[iz][0]) + (M[1][ix] * invertex[iz][1]) + (M[2][ix] * invertex[iz][2]) + (M[3][ix] << 15);
					nMult >>= 15;
					outvertex[iz][ix] = (short) nMult;
				}
			}
		}
		catch (Exception e)
		{
			// An index error, such as a missing sentinel or more than 100 vertices, only prints;
			// rows written before it stay in place.
			System.out.println("Error at: " + ix + "," + nRow + "," + iz);
		}
	}

	void multiplyMatrices(int[][] M1, int[][] M2, int[][] M3)
	{
		// Results go to a temporary first, so M3 may be the same array as M1 or M2, as `translate`
		// and `buildRotation` both rely on.
		int[][] Temp = new int[4][4];
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				int sum = 0;
				for (int k = 0; k < 4; k++)
				{
					sum += M1[i][k] * M2[k][j];
				}

				// A product of two 1.0 values is 2^30, so the >>15 brings the sum back to the
				// 32768 scale.
				Temp[i][j] = (sum >> (15));
			}

		}

		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				M3[i][j] = Temp[i][j];
			}
		}
	}
	/**
	 * Applies the pending rotation first, then post-multiplies a translation held in row 3. With
	 * an identity stack entry, row 3 keeps x, y, z in plain coordinate units.
	 */
	void translate(int x,int y,int z)
	{
		buildRotation();
		matrix[0][0] = (32768);
		matrix[0][1] = 0;
		matrix[0][2] = 0;
		matrix[0][3] = 0;
		matrix[1][0] = 0;
		matrix[1][1] = (32768);
		matrix[1][2] = 0;
		matrix[1][3] = 0;
		matrix[2][0] = 0;
		matrix[2][1] = 0;
		matrix[2][2] = (32768);
		matrix[2][3] = 0;
		matrix[3][0] = (x);
		matrix[3][1] = (y);
		matrix[3][2] = (z);
		matrix[3][3] = (32768);
		multiplyMatrices(matrixStack[stackTop], matrix, matrixStack[stackTop]);	
	}
	void resetMatrix()
	{
		matrixStack[stackTop][0][0] = (32768);
		matrixStack[stackTop][0][1] = 0;
		matrixStack[stackTop][0][2] = 0;
		matrixStack[stackTop][0][3] = 0;
		matrixStack[stackTop][1][0] = 0;	matrixStack[stackTop][1][1] = (32768);
		matrixStack[stackTop][1][2] = 0;
		matrixStack[stackTop][1][3] = 0;
		matrixStack[stackTop][2][0] = 0;
		matrixStack[stackTop][2][1] = 0;
		matrixStack[stackTop][2][2] = (32768);
		matrixStack[stackTop][2][3] = 0;
		matrixStack[stackTop][3][0] = (0);
		matrixStack[stackTop][3][1] = (0);
		matrixStack[stackTop][3][2] = (0);
		matrixStack[stackTop][3][3] = (32768);
	}
	/**
	 * Angles add up until the next `buildRotation`, which consumes them.
	 */
	void turnX(short amount)
	{
		angleX = angleX + amount;
		if (angleX > 1023)
		{
			angleX = angleX - 1023;
		}
		if (angleX < 0)
		{
			angleX = angleX + 1023;
		}
	}
	void turnY(short amount)
	{
		angleY = angleY + amount;
		if (angleY > 1023)
		{
			angleY = angleY - 1023;
		}
		if (angleY < 0)
		{
			angleY = angleY + 1023;
		}
	}
	void turnZ(short amount)
	{
		angleZ = angleZ + amount;
		if (angleZ > 1023)
		{
			angleZ = angleZ - 1023;
		}
		if (angleZ < 0)
		{
			angleZ = angleZ + 1023;
		}
	}

	/**
	 * Builds one matrix from the three queued angles and post-multiplies it onto the current stack
	 * entry. It then zeroes the angles so the same turn isn't applied twice.
	 */
	void buildRotation()
	{
		sinX = sinTable[angleX];
		sinZ = sinTable[angleZ];
		sinY = sinTable[angleY];
		cosX = cosTable[angleX];
		cosZ = cosTable[angleZ];
		cosY = cosTable[angleY];
		matrix[0][0] = (sinY * sinZ) >> 15;
		matrix[0][1] = (sinY * cosZ) >> 15;
		matrix[0][2] =  -cosY;
		matrix[0][3] = 0;
		matrix[1][0] = (-(sinX * cosZ) >> 15) + ((((cosX * cosY) >> 15) * (sinZ)) >> 15);
		matrix[1][1] = ((sinX * sinZ) >> 15) + ((((cosX * cosY) >> 15) * (cosZ)) >> 15);
		matrix[1][2] =  ((cosX * sinY)) >> 15;
		matrix[1][3] = 0;
		matrix[2][0] = ((cosX * cosZ) >> 15) + ((((sinX * cosY) >> 15) * (sinZ)) >> 15);
		matrix[2][1] =  -((cosX * sinZ) >> 15) + ((((sinX * cosY) >> 15) * (cosZ)) >> 15);
		matrix[2][2] =  ((sinX * sinY)) >> 15;
		matrix[2][3] = 0;
		matrix[3][0] = 0;
		matrix[3][1] = 0;
		matrix[3][2] = 0;
		matrix[3][3] = 32768;
		multiplyMatrices(matrixStack[stackTop], matrix, matrixStack[stackTop]);
		angleX = 0;
		angleZ = 0;
		angleY = 0;
	}

public void drawMeshWithShading(short[][] points, short[][] indices, int[] baseColors, Graphics g)
{
drawMesh(points, indices, baseColors, g);
	}
	public void drawMesh(short[][] points, short[][] indices, int[] colors, Graphics g)
	{
		transformVertices(matrixStack[stackTop], points, vertices);
		int triCount = 0;
		// Triangles run until an index row starting with 32767, and `colors` needs one entry per
		// triangle.
		for (triCount = 0; indices[triCount][0] != 32767; triCount++)
		{
			int x1 = vertices[indices[triCount][0]][0];
			int x2 = vertices[indices[triCount][1]][0];
			int x3 = vertices[indices[triCount][2]][0];
			int y1 = vertices[indices[triCount][0]][1];
			int y2 = vertices[indices[triCount][1]][1];
			int y3 = vertices[indices[triCount][2]][1];
			// Twice the signed area of the transformed triangle before projection. Only zero or
			// negative values are drawn, which culls the other winding. Example: (0,0), (10,0),
			// (0,10) gives 0*10 - (-10)*10 = 100, so that triangle is skipped.
			shade = (x3 - x1) * (y3 - y2) - (x3 - x2) * (y3 - y1);
			if (shade <= 0)
			{
				shade = -shade;
				shade >>= shadingShift;
				// The area's magnitude, shifted by `shadingShift` and capped at 0x68, becomes a
				// brightness added to the base color. Larger triangles on screen come out lighter.
				if (shade > 0x68)
					shade = 0x68;
				// repeat the shade level into the red, green and blue channels
shade = shade + (shade << 8) + (shade << 16);
				projectedPoint = projectPoint(vertices[indices[triCount][0]][0], vertices[indices[triCount][0]][1], vertices[indices[triCount][0]][2]);
				triangleCache[(triCount * 3)][0] = projectedPoint[0];
				triangleCache[(triCount * 3)][1] = projectedPoint[1];
				projectedPoint = projectPoint(vertices[indices[triCount][1]][0], vertices[indices[triCount][1]][1], vertices[indices[triCount][1]][2]);
				triangleCache[(triCount * 3)][2] = projectedPoint[0];
				triangleCache[(triCount * 3)][3] = projectedPoint[1];
				projectedPoint = projectPoint(vertices[indices[triCount][2]][0], vertices[indices[triCount][2]][1], vertices[indices[triCount][2]][2]);
				triangleCache[(triCount * 3)][4] = projectedPoint[0];
				triangleCache[(triCount * 3)][5] = projectedPoint[1];

				g.setColor(colors[triCount] + shade);
				g.fillTriangle(triangleCache[(triCount * 3)][0], triangleCache[(triCount * 3)][1], triangleCache[(triCount * 3)][2], triangleCache[(triCount * 3)][3], triangleCache[(triCount * 3)][4], triangleCache[(triCount * 3)][5]);

			}

		}
	}

	/**
	 * Computes 256 series values and mirrors each into three more indices. For sine, 511-i and
	 * 512+i get the negated value and 1023-i the same value. For cosine, 511-i keeps the value
	 * while 512+i and 1023-i negate it. `phase` restarts at 0, so rebuilding gives identical
	 * tables.
	 */
	public static void buildTables()
	{
		phase = 0;
		for (tableIndex = 0; tableIndex < 256; tableIndex++)
		{
			sinTable[tableIndex] = (short) (cosineSeries(phase));
			cosTable[tableIndex] = (short) (sineSeries(phase));
			sinTable[511 - tableIndex] = (short) -sinTable[tableIndex];
			cosTable[511 - tableIndex] = (short) cosTable[tableIndex];
			sinTable[512 + tableIndex] = (short) -sinTable[tableIndex];
			cosTable[512 + tableIndex] = (short) -cosTable[tableIndex];
			sinTable[1023 - tableIndex] = (short) sinTable[tableIndex];
			cosTable[1023 - tableIndex] = (short) -cosTable[tableIndex];
			phase += phaseStep;
		}
	}

	/**
	 * Series x - x^3/3! + x^5/5! ... with five correction terms. `powFixed` keeps 24 fraction
	 * bits, and the final >>9 leaves 15 bits to match the 32768 scale.
	 */
	public static int sineSeries(long x)
{

    		omega = 3L;
    		sign = -1;
    		sum = x;

    		for (termIndex = 0; termIndex < termCount; termIndex++)
    {
        long term = (powFixed(x, omega) / factorial(omega));
        sum += (sign * term);
        omega += 2;
        sign *= -1;
    }

    return (int) (sum >> 9);
}

	/**
	 * Same scheme starting from the x^2/2! term with 0xFFFFFF as the leading term. At x=0 every
	 * term is 0, so it returns 0xFFFFFF>>9 = 32767.
	 */
	public static int cosineSeries(long x)
	{
		omega = 2;
		sign = -1;
		sum = 0xFFFFFF;
		for (termIndex = 0; termIndex < termCount; termIndex++)
		{
			long term = (powFixed(x, omega) / factorial(omega));
			sum += (sign * term);
			omega += 2;
			sign *= -1;
		}

		return (int) (sum >> 9);
	}

	/**
	 * Integer n!; for example n=3 gives 3*2*1 = 6. The series need at most 11!, which fits in a
	 * long.
	 */
	public static long factorial(long n)
	{
		factor = n;
		product = 1;
		for (innerIndex = 0; innerIndex < n; innerIndex++)
		{
			product *= factor;
			factor -= 1;
		}
		return product;
	}

	/**
	 * Raises a value with 24 fraction bits to `exp`, dropping 24 bits after each multiply so the
	 * result keeps that scale. An `exp` of 0 or 1 returns `base` unchanged.
	 */
	public static long powFixed(long base, long exp)
	{
		product = base;
		if (exp > 1)
		{
			for (innerIndex = 1; innerIndex < exp; innerIndex++)
			{
				product *= base;
				product = product >> 24;
			}
		}
		return product;
	}
}
