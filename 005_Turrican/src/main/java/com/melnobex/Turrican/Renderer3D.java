/*
 * Renders a mesh of flat-shaded triangles using integer fixed-point math, where 32768 stands for
 * 1.0 in both the matrices and the trig tables. Callers reset the current matrix with loadIdentity
 * and queue angles with rotateX, rotateY and rotateZ. They fold those angles in with
 * applyRotation, or with translate, which applies them first. drawFaces then transforms every
 * vertex by that matrix into projectedPoints, skips triangles by their winding, and scales the
 * rest onto the screen around centerX, centerY. Each triangle is filled with its colour plus a
 * grey tone taken from its area. The constructor rebuilds the static sine and cosine tables that
 * applyRotation reads.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public class Renderer3D
{
	// Fixed-point cosine and sine tables, 1024 steps per full turn
	static short[] cosTable = new short[1024];
	static short[] sinTable = new short[1024];
	/**
	 * Transformed x, y and z for each vertex index, filled by transformPoints and read by
	 * drawFaces through the face indices.
	 */
	short[][] projectedPoints = new short[100][3];
	short pixelShift = 8;
	/**
	 * Scale used by projectPoint, divided by 2^18: at 750, a coordinate of 10000 moves about 28
	 * pixels.
	 */
	short focalLength = 750;
	short zBias = 0;
	/**
	 * Screen point that transformed coordinate (0, 0) maps to.
	 */
	int centerX = 80;
	int centerY = 80;
	short[][] screenTriangles = new short[500][6];
	short colorBase = 0;
	short colorOffset = 0;
	short rotationSeed = 0;
	/**
	 * Every matrix method reads and writes only matrixStack[matrixIndex].
	 */
	int[][][] matrixStack = new int[20][4][4];
	/**
	 * Scratch factor for applyRotation and translate, overwritten on every call.
	 */
	int[][] tempMatrix = new int[4][4];
	short matrixIndex = 0;
	/**
	 * Pending angles in table steps (0..1023), consumed and zeroed by applyRotation.
	 */
	int angleX = 0;
	int angleY = 0;
	int angleZ = 0;
	static short[][] scratchMatrix = new short[4][4];
	int shiftBits;
	static boolean initialized = false;
	short[] tmpPoint = new short[2];
	int projX;
	int projY;
	int sinE;
	int cosE;
	int sinG;
	int cosG;
	int sinA;
	int cosA;
	int shade = 0;
	short[] tmpPoint2 = new short[2];

	public Renderer3D() {
		Renderer3D.buildTables();
	}

	/**
	 * x and y are only scaled by focalLength / 2^18 and shifted to the centre; e.g. x = 10000
	 * gives 7,500,000 >> 18 = 28, plus 80 = 108. The same tmpPoint array is returned on every
	 * call, so a caller must copy both values out before projecting the next point, as drawFaces
	 * does.
	 */
	private final short[] projectPoint(short x, short y, short z) {
		this.projX = (x * this.focalLength >> 18);
		this.projY = (y * this.focalLength >> 18);
		this.tmpPoint[0] = ((short) (this.projX + this.centerX));
		this.tmpPoint[1] = ((short) (this.projY + this.centerY));
		return this.tmpPoint;
	}

	/**
	 * Reads vertices until one whose x is 32767, which ends the list, and writes each result to
	 * the same row index. In row-vector form, output j = x·m[0][j] + y·m[1][j] + z·m[2][j] +
	 * m[3][j]·32768, all >> 15, so row 3 holds a translation in vertex units. For example, the
	 * identity maps (100, 0, 0) to 100·32768 >> 15 = 100. Any exception stops the pass, prints the
	 * loop counters and leaves later rows as they were.
	 */
	private final void transformPoints(int[][] matrix, short[][] vertices, short[][] result) {
		int j = 0;
		int k = 0;
		int m = 0;
		try {
			while (vertices[m][0] != 32767) {
				for (j = 0; j < 3; j += 1) {
					int value = matrix[0][j] * vertices[m][0] + matrix[1][j] * vertices[m][1] + matrix[2][j] * vertices[m][2] + (matrix[3][j] << 15);

					result[m][j] = ((short) (value >> 15));
				}
				m += 1;
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error at: ").append(j).append(",").append(k).append(",").append(m).toString());
		}
	}

	/**
	 * Each sum is shifted right 15 to stay in the 1.15 scale. The product is built in a local
	 * array and copied out last because callers pass the same matrix as left and result; writing
	 * in place would feed changed entries into later sums.
	 */
	private final void multiplyMatrix(int[][] left, int[][] right, int[][] result) {
		int[][] product = new int[4][4];
		for (int i = 0; i < 4; i += 1) {
			for (int j = 0; j < 4; j += 1) {
				int k = 0;
				for (int m = 0; m < 4; m++) {
					k += left[i][m] * right[m][j];
				}
				product[i][j] = (k >> 15);
			}
		}
		for (int i = 0; i < 4; i += 1) {
			for (int j = 0; j < 4; j += 1) {
				result[i][j] = product[i][j];
			}
		}
	}

	/**
	 * Pending rotation is folded in first, so a vertex goes through the existing matrix, then the
	 * rotation, and is then moved by (x, y, z) in vertex units.
	 */
	final void translate(int x, int y, int z) {
		applyRotation();
		this.tempMatrix[0][0] = 32768;
		this.tempMatrix[0][1] = 0;
		this.tempMatrix[0][2] = 0;
		this.tempMatrix[0][3] = 0;
		this.tempMatrix[1][0] = 0;
		this.tempMatrix[1][1] = 32768;
		this.tempMatrix[1][2] = 0;
		this.tempMatrix[1][3] = 0;
		this.tempMatrix[2][0] = 0;
		this.tempMatrix[2][1] = 0;
		this.tempMatrix[2][2] = 32768;
		this.tempMatrix[2][3] = 0;
		this.tempMatrix[3][0] = x;
		this.tempMatrix[3][1] = y;
		this.tempMatrix[3][2] = z;
		this.tempMatrix[3][3] = 32768;
		multiplyMatrix(this.matrixStack[this.matrixIndex], this.tempMatrix, this.matrixStack[this.matrixIndex]);
	}

	/**
	 * Resets only the current slot, and leaves any queued angles pending.
	 */
	final void loadIdentity() {
		this.matrixStack[this.matrixIndex][0][0] = 32768;
		this.matrixStack[this.matrixIndex][0][1] = 0;
		this.matrixStack[this.matrixIndex][0][2] = 0;
		this.matrixStack[this.matrixIndex][0][3] = 0;
		this.matrixStack[this.matrixIndex][1][0] = 0;
		this.matrixStack[this.matrixIndex][1][1] = 32768;
		this.matrixStack[this.matrixIndex][1][2] = 0;
		this.matrixStack[this.matrixIndex][1][3] = 0;
		this.matrixStack[this.matrixIndex][2][0] = 0;
		this.matrixStack[this.matrixIndex][2][1] = 0;
		this.matrixStack[this.matrixIndex][2][2] = 32768;
		this.matrixStack[this.matrixIndex][2][3] = 0;
		this.matrixStack[this.matrixIndex][3][0] = 0;
		this.matrixStack[this.matrixIndex][3][1] = 0;
		this.matrixStack[this.matrixIndex][3][2] = 0;
		this.matrixStack[this.matrixIndex][3][3] = 32768;
	}

	/**
	 * One wrap step of 1023 keeps angleX a valid table index for any delta within ±1023; e.g. 1000
	 * + 30 = 1030 becomes 7.
	 */
	final void rotateX(short delta) {
		this.angleX += delta;
		if (this.angleX > 1023) {
			this.angleX -= 1023;
		}
		if (this.angleX < 0) {
			this.angleX += 1023;
		}
	}

	final void rotateY(short delta) {
		this.angleY += delta;
		if (this.angleY > 1023) {
			this.angleY -= 1023;
		}
		if (this.angleY < 0) {
			this.angleY += 1023;
		}
	}

	final void rotateZ(short delta) {
		this.angleZ += delta;
		if (this.angleZ > 1023) {
			this.angleZ -= 1023;
		}
		if (this.angleZ < 0) {
			this.angleZ += 1023;
		}
	}

	/**
	 * Looks up both tables at each pending angle and combines the three axes into one rotation
	 * factor. Each product of two 1.15 values is shifted right 15 before the next multiply, since
	 * a third factor on an unshifted product would overflow an int.
	 */
	final void applyRotation() {
		this.sinA = cosTable[this.angleX];
		this.sinG = cosTable[this.angleZ];
		this.sinE = cosTable[this.angleY];

		this.cosA = sinTable[this.angleX];
		this.cosG = sinTable[this.angleZ];
		this.cosE = sinTable[this.angleY];

		this.tempMatrix[0][0] = (this.sinE * this.sinG >> 15);
		this.tempMatrix[0][1] = (this.sinE * this.cosG >> 15);
		this.tempMatrix[0][2] = (-this.cosE);
		this.tempMatrix[0][3] = 0;

		this.tempMatrix[1][0] = (-(this.sinA * this.cosG) >> 15) + ((this.cosA * this.cosE >> 15) * this.sinG >> 15);

		this.tempMatrix[1][1] = (this.sinA * this.sinG >> 15) + ((this.cosA * this.cosE >> 15) * this.cosG >> 15);

		this.tempMatrix[1][2] = (this.cosA * this.sinE >> 15);
		this.tempMatrix[1][3] = 0;

		this.tempMatrix[2][0] = (this.cosA * this.cosG >> 15) + ((this.sinA * this.cosE >> 15) * this.sinG >> 15);

		this.tempMatrix[2][1] = (-(this.cosA * this.sinG >> 15) + ((this.sinA * this.cosE >> 15) * this.cosG >> 15));

		this.tempMatrix[2][2] = (this.sinA * this.sinE >> 15);
		this.tempMatrix[2][3] = 0;

		this.tempMatrix[3][0] = 0;
		this.tempMatrix[3][1] = 0;
		this.tempMatrix[3][2] = 0;
		this.tempMatrix[3][3] = 32768;

		multiplyMatrix(this.matrixStack[this.matrixIndex], this.tempMatrix, this.matrixStack[this.matrixIndex]);

		// Zeroing the angles keeps later calls from adding the same turn again.
		this.angleX = 0;
		this.angleZ = 0;
		this.angleY = 0;
	}

	public final void render(short[][] vertices, short[][] faces, int[] colors, Graphics g) {
		drawFaces(vertices, faces, colors, g);
	}

	public final void drawFaces(short[][] vertices, short[][] faces, int[] colors, Graphics g) {
		int i = 0;
		transformPoints(this.matrixStack[this.matrixIndex], vertices, this.projectedPoints);
		// Faces end at a row whose first index is 32767; indices 0..2 pick vertices from
		// projectedPoints, and colors[i] belongs to face i.
		for (i = 0; faces[i][0] != 32767; i += 1) {
			short x1 = this.projectedPoints[faces[i][0]][0];
			short x2 = this.projectedPoints[faces[i][1]][0];
			short x3 = this.projectedPoints[faces[i][2]][0];
			short y1 = this.projectedPoints[faces[i][0]][1];
			short y2 = this.projectedPoints[faces[i][1]][1];
			short y3 = this.projectedPoints[faces[i][2]][1];
			// Twice the signed triangle area in transformed x and y. Since projectPoint scales
			// both axes alike and adds an offset, its sign matches the on-screen winding, apart
			// from rounding.
			this.shade = ((x3 - x1) * (y3 - y2) - (x3 - x2) * (y3 - y1));
			// Only faces turned towards the viewer are drawn, brightened by their projected area
			if (this.shade <= 0) {
				this.shade = (-this.shade);
				// Shifted by shiftBits and capped at 104, so the grey added is at most 0x68 per
				// channel.
				this.shade >>= this.shiftBits;
				if (this.shade > 104) {
					this.shade = 104;
				}
				// Copies the value into all three RGB bytes; e.g. 104 gives 0x686868, which is
				// added to the face colour.
				this.shade = (this.shade + (this.shade << 8) + (this.shade << 16));

				this.tmpPoint2 = projectPoint(this.projectedPoints[faces[i][0]][0], this.projectedPoints[faces[i][0]][1], this.projectedPoints[faces[i][0]][2]);
				// Each face's screen corners go into row i*3, copied out of the shared tmpPoint
				// before the next projection.
				this.screenTriangles[(i * 3)][0] = this.tmpPoint2[0];
				this.screenTriangles[(i * 3)][1] = this.tmpPoint2[1];

				this.tmpPoint2 = projectPoint(this.projectedPoints[faces[i][1]][0], this.projectedPoints[faces[i][1]][1], this.projectedPoints[faces[i][1]][2]);
				this.screenTriangles[(i * 3)][2] = this.tmpPoint2[0];
				this.screenTriangles[(i * 3)][3] = this.tmpPoint2[1];

				this.tmpPoint2 = projectPoint(this.projectedPoints[faces[i][2]][0], this.projectedPoints[faces[i][2]][1], this.projectedPoints[faces[i][2]][2]);
				this.screenTriangles[(i * 3)][4] = this.tmpPoint2[0];
				this.screenTriangles[(i * 3)][5] = this.tmpPoint2[1];

				g.setColor(colors[i] + this.shade);
				g.fillTriangle(this.screenTriangles[(i * 3)][0], this.screenTriangles[(i * 3)][1], this.screenTriangles[(i * 3)][2], this.screenTriangles[(i * 3)][3], this.screenTriangles[(i * 3)][4], this.screenTriangles[(i * 3)][5]);
			}
		}
	}

	static int i = 0;
	// A quarter turn divided by 256, in 8.24 fixed point
	static int angleStep = 102943;
	static int angle = 0;
	static int seriesTerms = 5;
	static int termIndex = 0;
	static long exponent = 0L;
	static long factor = 0L;
	static long sum = 0L;
	static int powIndex = 0;
	static long sign = 0L;
	static long product = 0L;

	/**
	 * Fills entries 0..255 from the series at angles i·angleStep and mirrors each into the other
	 * quarters. Entry 511−i takes −cos and the same sin, 512+i takes −cos and −sin, and 1023−i
	 * takes cos and −sin.
	 */
	public static final void buildTables() {
		i = 0;
		angle = 0;
		while (i < 256) {
			cosTable[i] = ((short) cosSeries(angle));
			sinTable[i] = ((short) sineSeries(angle));
			cosTable[(511 - i)] = ((short) -cosTable[i]);
			sinTable[(511 - i)] = sinTable[i];
			cosTable[(512 + i)] = ((short) -cosTable[i]);
			sinTable[(512 + i)] = ((short) -sinTable[i]);
			cosTable[(1023 - i)] = cosTable[i];
			sinTable[(1023 - i)] = ((short) -sinTable[i]);
			angle += angleStep;
			i += 1;
		}
	}

	/**
	 * Taylor series x − x³/3! + x⁵/5! … in 8.24 fixed point, with five terms after x, up to x¹¹;
	 * shifting the sum right 9 turns the 24-bit fraction into 15 bits. The loop runs on termIndex,
	 * sum and sign, which fixedPow and factorial leave alone, while those two reset product and
	 * powIndex on entry.
	 */
	public static final int sineSeries(long x) {
		exponent = 3L;
		sign = -1L;
		sum = x;
		termIndex = 0;
		while (termIndex < seriesTerms) {
			sum += sign * (fixedPow(x, exponent) / factorial(exponent));
			exponent += 2L;
			sign *= -1L;
			termIndex += 1;
		}
		return (int) (sum >> 9);
	}

	/**
	 * Same scheme, starting from 1 − x²/2!. The start value 16777215 is one below 1.0 in 8.24, so
	 * at x = 0 the result is 32767, which fits a short where 32768 would not.
	 */
	public static final int cosSeries(long x) {
		exponent = 2L;
		sign = -1L;
		sum = 16777215L;
		termIndex = 0;
		while (termIndex < seriesTerms) {
			sum += sign * (fixedPow(x, exponent) / factorial(exponent));
			exponent += 2L;
			sign *= -1L;
			termIndex += 1;
		}
		return (int) (sum >> 9);
	}

	/**
	 * Multiplies value, value−1 and so on down to 1; a value of 0 or less returns 1. The largest
	 * used, 11!, is 39916800, well within a long.
	 */
	public static final long factorial(long value) {
		factor = value;
		product = 1L;
		powIndex = 0;
		while (powIndex < value) {
			product *= factor;
			factor -= 1L;
			powIndex += 1;
		}
		return product;
	}

	/**
	 * Raises an 8.24 value to an integer power, shifting each product right 24 to keep the scale;
	 * a power of 1 or less returns base unchanged.
	 */
	public static final long fixedPow(long base, long power) {
		product = base;
		if (power > 1L) {
			powIndex = 1;
			while (powIndex < power) {
				product = (product * base >> 24);
				powIndex += 1;
			}
		}
		return product;
	}
}
