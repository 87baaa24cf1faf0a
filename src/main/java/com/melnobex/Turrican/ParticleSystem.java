/*
 * Renders flat-shaded triangle meshes in software using 15-bit fixed point, where 32768 stands for
 * 1.0. The constructor runs buildTables, which fills two 1024-entry lookup tables from power
 * series. turnX, turnY and turnZ accumulate angle indices, and buildRotation or translate folds
 * them into the current matrix rotation3D[rotationStep]. drawMesh transforms the vertex list into
 * dustParticles, skips triangles by the sign of their screen area, shades the rest by that area,
 * and projects and fills them. Vertex and polygon lists must end with a row whose first value is
 * MAX_COORD.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class ParticleSystem
{
	/**
	 * Two-element result buffer handed back by every projectPoint call, so each result is
	 * overwritten by the next call.
	 */
	short			sparkXY[];
	// precalced sin/cos tables
	static short	sin_64x[]			= new short[1024];
	static short	cos_64x[]			= new short[1024];

	// Constants
	// end marker of the vertex and polygon lists
	static final int	MAX_COORD			= 0x7FFF;

	// particles used for the turrican logo and the dust
	short			dustParticles[][]	= new short[100][3];
	private final static int	SIN_TABLE_SIZE		= 1024;

	short			maxDustParticles	= 8;
	short			dustLifetime		= 750;
	short			dustCount			= 0;
	int				originX				= 80;
	int				originY				= 80;

	/**
	 * Projected screen corners: each drawn triangle uses row i*3 for its three x,y pairs, so a
	 * polygon list can hold at most 167 triangles (row 498 is the last that fits).
	 */
	short			sparkParticles[][]	= new short[500][6];
	short			sparkCount			= 0;
	short			sparkActive			= 0;
	short			sparkIndex			= 0;

	/**
	 * Stack of 20 matrices; the methods here read and change only the one at rotationStep.
	 */
	int				rotation3D[][][]	= new int[20][4][4];
	/**
	 * Scratch matrix that buildRotation and translate rebuild before multiplying it into the
	 * current matrix.
	 */
	int				transform3D[][] 	= new int[4][4];
	short			rotationStep		= 0;

	/**
	 * Pending rotation angles, held as indices into the 1024-entry tables; buildRotation applies
	 * them and sets them back to 0.
	 */
	int				rotX				= 0;
	int				rotY				= 0;
	int				rotZ				= 0;

	static short	lightMatrix[][]		= new short[4][4];
	
	static int		frameCount;
	static int		VERTEX_COUNT				= 102943;
	static int		rotAngle = 0;
	static int		rotSpeed			= 5;
	static int		logoFrame;
	static long		logoStartTime;
	static long		logoEndTime;
	static long		logoFadeTime;
	static int		logoStep			= 0;
	static long		rotTimer			= 0;
	static long		logoTimer			= 0;
	static boolean logoActive = false;

	/**
	 * Right shift applied to the triangle area before it becomes a brightness; larger values give
	 * less added brightness.
	 */
	int		shift;


	public ParticleSystem()
	{

		sparkXY = new short[2];

		// Refills the shared static tables on each construction, producing the same values every
		// time.
		buildTables();
	}

	// --------------------
	// Graphics
	// --------------------

	short[] projectPoint(short x, short y, short z)
	{
		// Scales x and y to the screen and moves them to the origin; z is not used

		drawX = (( x * dustLifetime) >> 18);
		drawY = (( y * dustLifetime) >> 18);

		// Example: x = 1000 with dustLifetime 750 gives 750000 >> 18 = 2, which is drawn at 82
		// with originX 80.
		sparkXY[0] = (short) (drawX + originX);
		sparkXY[1] = (short) (drawY + originY);

		return sparkXY;
	}

	// Transforms the vertices of src by the fixed point (x.15) matrix into dst,
	// up to the MAX_COORD end marker
	void transformVertices(int mat[][], short[][] src, short[][] dst)
	{
		int i;
		int j;
		int sum;
		int x = 0, y = 0;

		i = 0;
		try
		{
			// Only the x column is tested for the end marker, and the marker row itself is not
			// copied; dst needs a row for every vertex before it.
			while (src[i][0] != MAX_COORD)
			{
				for (j = 0; j < 3; j++)
				{
					sum = mat[0][j] * src[i][0];
					sum += mat[1][j] * src[i][1];
					sum += mat[2][j] * src[i][2];
					// Row 3 holds the translation, and shifting it by 15 before the final >> 15
					// makes it count in whole vertex units rather than in fractions.
					sum += mat[3][j] << 15;

					dst[i][j] = (short) (sum >> 15);
				}
				i++;
			}
			
		}
		catch (Exception e)
		{
			// Running past the end of src or dst ends the loop here, and dst keeps the rows
			// already written.
			System.out.println("Error at: " + x + "," + y + "," + i);
		}

	}

	void multiplyMatrices(int[][] a, int[][] b, int[][] m)
	{
		int i;
		int j;
		int k;
		int sum;
		// Results go into a temporary first, so m may be the same array as a or b; translate and
		// buildRotation pass the current matrix as both a and m.
		int[][] c = new int[4][4];

		for (i = 0; i < 4; i++)
		{
			for (j = 0; j < 4; j++)
			{
				sum = 0;
				for (k = 0; k < 4; k++)
				{
					sum = (int) (sum + a[i][k] * b[k][j]);
				}
				// Each product of two 15-bit fractions carries 30 fraction bits, and this shift
				// brings the sum back to 15.
				c[i][j] = sum >> 15;
			}
		}
		for (i = 0; i < 4; i++)
		{
			for (j = 0; j < 4; j++)
			{
				m[i][j] = c[i][j];
			}
		}
	}

	void translate(int dx, int dy, int dz)
	{
		// Pending turn angles are applied first, so the translation is multiplied in after any
		// rotation requested since the last build.
		buildRotation();

		transform3D[0][0] = 32768;
		transform3D[0][1] = 0;
		transform3D[0][2] = 0;
		transform3D[0][3] = 0;

		transform3D[1][0] = 0;
		transform3D[1][1] = 32768;
		transform3D[1][2] = 0;
		transform3D[1][3] = 0;

		transform3D[2][0] = 0;
		transform3D[2][1] = 0;
		transform3D[2][2] = 32768;
		transform3D[2][3] = 0;

		// Translation row; transformVertices adds these values as whole vertex units.
		transform3D[3][0] = dx;
		transform3D[3][1] = dy;
		transform3D[3][2] = dz;
		transform3D[3][3] = 32768;

		multiplyMatrices(rotation3D[rotationStep], transform3D, rotation3D[rotationStep]);

	}

	void resetMatrix()
	{
		rotation3D[rotationStep][0][0] = 32768;
		rotation3D[rotationStep][0][1] = 0;
		rotation3D[rotationStep][0][2] = 0;
		rotation3D[rotationStep][0][3] = 0;
		rotation3D[rotationStep][1][0] = 0;
		rotation3D[rotationStep][1][1] = 32768;
		rotation3D[rotationStep][1][2] = 0;
		rotation3D[rotationStep][1][3] = 0;
		rotation3D[rotationStep][2][0] = 0;
		rotation3D[rotationStep][2][1] = 0;
		rotation3D[rotationStep][2][2] = 32768;
		rotation3D[rotationStep][2][3] = 0;
		rotation3D[rotationStep][3][0] = 0;
		rotation3D[rotationStep][3][1] = 0;
		rotation3D[rotationStep][3][2] = 0;
		rotation3D[rotationStep][3][3] = 32768;
	}

	void turnX(short rx)
	{
		// Wraps by 1023, so 1024 becomes 1 and -1 becomes 1022; a step whose magnitude is below
		// 1023 keeps the index inside the table.
		rotX += rx;
		if (rotX > SIN_TABLE_SIZE-1)
			rotX -= SIN_TABLE_SIZE-1;
		if( rotX < 0)
			rotX += SIN_TABLE_SIZE-1;
	}

	void turnY(short ry)
	{
		
		rotY += ry;
		if (rotY > SIN_TABLE_SIZE-1)
			rotY -= SIN_TABLE_SIZE-1;
		if( rotY < 0)
			rotY += SIN_TABLE_SIZE-1;
	}
	
	void turnZ(short rz)
	{
		rotZ += rz;
		if (rotZ > SIN_TABLE_SIZE-1)
			rotZ -= SIN_TABLE_SIZE-1;
		if( rotZ < 0)
			rotZ += SIN_TABLE_SIZE-1;	
	}

	

	void buildRotation()
	{

		// Each angle indexes the tables in the range 0..1023, and every product of two table
		// values below is shifted by 15 to keep 15 fraction bits.
		sinX = sin_64x[rotX];
		sinZ = sin_64x[rotZ];
		sinY = sin_64x[rotY];
		cosX = cos_64x[rotX];
		cosZ = cos_64x[rotZ];
		cosY = cos_64x[rotY];

		transform3D[0][0] = ((( sinY * sinZ) >> 15));
		transform3D[0][1] = ((( sinY * cosZ) >> 15));
		transform3D[0][2] = -(cosY);
		transform3D[0][3] = 0;

		transform3D[1][0] = ((-( sinX * cosZ) >> 15)
				+ (((( cosX * cosY) >> 15) * sinZ) >> 15));
		transform3D[1][1] = ((( sinX * sinZ) >> 15)
				+ (((( cosX * cosY) >> 15) * cosZ) >> 15));
		transform3D[1][2] = ((( cosX * sinY) >> 15));
		transform3D[1][3] = 0;

		transform3D[2][0] = ((( cosX * cosZ) >> 15)
				+ (((( sinX * cosY) >> 15) * sinZ) >> 15));
		transform3D[2][1] = (-(( cosX * sinZ) >> 15)
				+ (((( sinX * cosY) >> 15) * cosZ) >> 15));
		transform3D[2][2] = ((( sinX * sinY) >> 15));
		transform3D[2][3] = 0;

		transform3D[3][0] = 0;
		transform3D[3][1] = 0;
		transform3D[3][2] = 0;
		transform3D[3][3] = 32768;

		multiplyMatrices(rotation3D[rotationStep], transform3D, rotation3D[rotationStep]);

		// The angles are increments, so they are cleared once folded into the matrix; otherwise
		// the next build would apply them again.
		rotX = rotZ = rotY = 0;
	}

	int	drawX;
	int	drawY;
	int	sinY;
	int	cosY;

	int	sinZ;
	int	sinX;
	int	cosX;
	int	cosZ;

	int	shade				= 0;

	short[] projected = new short[2];

	public void drawMeshWithShading(short[][] particles, short[][] polys, int[] colors, Graphics g) {
		// Same output as drawMesh, with no extra shading step.
		drawMesh(particles, polys, colors, g);
	}
	 
	public void drawMesh(short[][] particles, short[][] polys, int[] colors, Graphics g)
	{
		int	i;
		
		boolean first = false;

		// Transformed vertices land in dustParticles, so a mesh can have at most 100 vertices and
		// polygon indices must be below 100.
		transformVertices(rotation3D[rotationStep], particles, dustParticles);
		// all triangles
		for (i = 0; polys[i][0] != MAX_COORD; i++)
		{
			short x0 = dustParticles[polys[i][0]][0];
			short x1 = dustParticles[polys[i][1]][0];
			short x2 = dustParticles[polys[i][2]][0];
			short y0 = dustParticles[polys[i][0]][1];
			short y1 = dustParticles[polys[i][1]][1];
			short y2 = dustParticles[polys[i][2]][1];

			// Compute angle (cull test)
			shade = (x2 - x0) * (y2 - y1) - (x2 - x1) * (y2 - y0);

			// The value is twice the signed screen area: triangles with a positive value are
			// skipped, and the others are drawn brighter the larger they are.
			if (shade <= 0)
			{
				shade = -shade;

				shade >>= shift;
				// Example: area 500 with shift 2 gives 125, which is clamped to 104 and becomes
				// 0x686868 below; a colors channel above 151 then carries into the next channel.
				if (shade > 104)
					shade = 104;
				// same brightness added to the red, green and blue channel
				shade = shade + (shade << 8) + (shade << 16);

				// The shared sparkXY buffer is copied out right away, before the next projectPoint
				// call overwrites it.
				projected = projectPoint( dustParticles[polys[i][0]][0],dustParticles[polys[i][0]][1],dustParticles[polys[i][0]][2]);
				sparkParticles[i*3][0] = projected[0];
				sparkParticles[i*3][1] = projected[1];

				projected = projectPoint( dustParticles[polys[i][1]][0],dustParticles[polys[i][1]][1],dustParticles[polys[i][1]][2]);
				sparkParticles[i*3][2] = projected[0];
				sparkParticles[i*3][3] = projected[1];

				projected = projectPoint( dustParticles[polys[i][2]][0],dustParticles[polys[i][2]][1],dustParticles[polys[i][2]][2]);
				sparkParticles[i*3][4] = projected[0];
				sparkParticles[i*3][5] = projected[1];

				g.setColor((colors[i]+shade));

				g.fillTriangle(sparkParticles[i*3][0],sparkParticles[i*3][1],
							sparkParticles[i*3][2],sparkParticles[i*3][3],
							sparkParticles[i*3][4],sparkParticles[i*3][5]);
			}
		}
	}

	public static void buildTables()
	{
		rotAngle = 0;
		// Only 256 entries are computed; the mirrored writes below fill the other three quarters
		// of the 1024 entries.
		for (frameCount = 0; frameCount < 256; frameCount++)
		{
			sin_64x[frameCount] = (short) cosineSeries(rotAngle);
			cos_64x[frameCount] = (short) sineSeries(rotAngle);
			// from pi/2 to pi
			sin_64x[511 - frameCount] = (short) -sin_64x[frameCount];
			cos_64x[511 - frameCount] = cos_64x[frameCount];
			// from pi to 1.5pi
			sin_64x[512 + frameCount] = (short) -sin_64x[frameCount];
			cos_64x[512 + frameCount] = (short) -cos_64x[frameCount];
			// from 1.5pi to 2*pi
			sin_64x[1023 - frameCount] = sin_64x[frameCount];
			cos_64x[1023 - frameCount] = (short) -cos_64x[frameCount];

			rotAngle += VERTEX_COUNT;
		}
	}

	public static int sineSeries(long angle)
	{
		/*
		 * angle - angle^3/3! + angle^5/5! ... with 24 fractional bits
		 */
		logoEndTime = 3;
		logoStartTime = -1;
		logoFadeTime = angle;
		
		// rotSpeed sets how many terms follow the first, so with 5 the last term uses angle^11.
		// powFixed and factorial reuse static scratch fields, but the powFixed value is taken
		// first because Java evaluates operands left to right.
		for (logoFrame = 0; logoFrame < rotSpeed; logoFrame++)
		{
			logoFadeTime += logoStartTime* (powFixed(angle, logoEndTime) / factorial(logoEndTime));
			logoEndTime += 2;
			logoStartTime *= -1;
		}

		// The sum carries 24 fraction bits, and shifting by 9 leaves 15, the format the matrices
		// use.
		return (int) (logoFadeTime >> 9);
			
	}

	public static int cosineSeries(long angle)
	{
		/*
		 * 1 - angle^2/2! + angle^4/4! ... with 24 fractional bits
		 */
		logoEndTime = 2;
		logoStartTime = -1;
		logoFadeTime = 16777215L;
		for (logoFrame = 0; logoFrame < rotSpeed; logoFrame++)
		{
			// Exponents run 2, 4, 6, 8, 10 with alternating signs when rotSpeed is 5.
			logoFadeTime += logoStartTime* (powFixed(angle, logoEndTime) / factorial(logoEndTime));
			logoEndTime += 2;
			logoStartTime *= -1;
		}

		
		return (int) (logoFadeTime >> 9);
	}

	public static long factorial(long factor)
	{
		// factor 0 returns 1, and factor 5 gives 5*4*3*2*1 = 120; the loop state lives in static
		// fields shared with powFixed.
		rotTimer = factor;
		logoTimer = 1;
		for (logoStep = 0; logoStep < factor; logoStep++)
		{
			logoTimer *= rotTimer;
			rotTimer--;
		}
		return logoTimer;
	}

	public static long powFixed(long base, long exponent)
	{
		logoTimer = base;
		// An exponent of 0 or 1 returns base unchanged, and each further multiply is shifted by 24
		// to keep 24 fraction bits.
		if (exponent > 1)
			for (logoStep = 1; logoStep < exponent; logoStep++)
			{
				logoTimer = ((logoTimer*base)>>24);
			
			}
			

		return logoTimer;
	}
}
