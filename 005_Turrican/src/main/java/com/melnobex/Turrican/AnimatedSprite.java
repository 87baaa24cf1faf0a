/*
 * Wraps one MIDP Sprite per loaded sheet image, picks the visible sheet and cell from a single
 * frame index, and steps that index on a timer while painting. Multi-sheet sprites number cells
 * across sheets, so index / columns picks the sheet and index % columns the cell, and the newly
 * shown sheet takes over the position and transform. One instance can also serve several objects:
 * initHistory allocates per-slot rows, acquireState hands out a slot, restoreState swaps the live
 * state into and out of those rows, and paint2 keeps each slot's animation clock in its own row.
 * Collision helpers test the hit box at the current sheet's position.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite {
	/**
	 * Right and bottom drawing limits used by paint2; limitY leaves room for the status bar height
	 * read from GameState.
	 */
	public int clipRight = 132;
	public int limitY = 176 - GameState.statusBarHeight;
	public boolean multiImage;
	public int frameCount;
	public int columns;
	public int frameIndex;
	private String sourceName;
	/**
	 * Scale used by setRotationFrame2, set to 182 * cellCount once the cells are counted.
	 */
	int rotationScale;
	/**
	 * When true, advance stops stepping frames and setState forces no transform.
	 */
	boolean rotationLocked = false;

	/**
	 * One Sprite per sheet image; only frames[currentSheet] is drawn, moved and tested.
	 */
	public Sprite[] frames;
	public int currentSheet;
	int currentColumn;
	public int offsetX;
	public int offsetY;
	public int hitWidth;
	public int hitHeight;

	// States selecting the sprite transform in setState
	public static byte MODE_NONE = 0;
	public static byte MODE_FORWARD = 1;
	public static byte MODE_BACKWARD = 2;
	public static byte MODE_PINGPONG = 3;
	private int state = AnimatedSprite.MODE_NONE;

	private int frameDelay; // Time between frame transitions
	private long lastFrameTime; // Last frame change in ms

	public static byte DIRECTION_FORWARD = 2; // Step frames forward
	public static byte DIRECTION_BACKWARD = 3; // Step frames backward

	private int direction = AnimatedSprite.DIRECTION_FORWARD; // Default playback direction

	// Loop modes
	public static byte LOOP_REPEAT = 4; // Loop indefinately
	public static byte LOOP_PINGPONG = 5;
	public static byte LOOP_ONCE = 6;
	public static byte LOOP_OFF = 7;

	public boolean finished = false;

	private int loopMode = AnimatedSprite.LOOP_REPEAT;
	public int frameWidth;
	public int frameHeight;

	public int halfWidth;
	public int halfHeight;

	/**
	 * Total cells across all sheets; multi-sheet playback wraps at this count.
	 */
	public int cellCount;

	public Image image;
	private boolean reserved1 = false;
	private boolean reserved2 = false;

	// 0: X
	// 1: Y
	// 2: State
	// 3: RotationLocked
	// 4: FrameIndex
	// 5: lastFrameTime
	// 6 : finished
	// 7 : loopmode
	// 8 :currentSheet (image) - mimp
	// 9 : frameIndex - mimp

	private long[][] history;
	/**
	 * Row of history that belongs to the slot currently in focus; restoreState writes the live
	 * state back here before switching.
	 */
	private int historyIndex;

	/**
	 * Which history rows are handed out; acquireState claims them and releaseState frees them.
	 */
	private boolean[] slotUsed;

	// Constructors
	public AnimatedSprite(String[] frameImages, int columns) {
		// Each sheet is cut into 'columns' equal cells of that sheet's own width. A sheet that
		// fails to load is reported, and its entry in frames stays null.
		sourceName = frameImages[0];
		multiImage = true;
		frameCount = frameImages.length;
		this.columns = columns;

		frameIndex = 0;

		cellCount = 0;

		frames = new Sprite[frameImages.length];

		for (byte i = 0; i < frameImages.length; i++) {
			try {
				// cellCount grows before the image is loaded, so a sheet that fails still counts
				// its columns.
				cellCount = cellCount + columns;

				image = Image.createImage(frameImages[i]);

				frameWidth = image.getWidth() / columns;
				halfWidth = frameWidth >> 1;

				frameHeight = image.getHeight();
				halfHeight = frameHeight >> 1;

				currentSheet = i;
				frames[currentSheet] = new Sprite(image, frameWidth, frameHeight);
				frames[currentSheet].defineReferencePixel(halfWidth, halfHeight);

				// The sequence is as long as the cells counted so far, but only the first
				// 'columns' entries are set and the rest stay 0: for sheet 1 of two 4-column
				// sheets it is 0,1,2,3,0,0,0,0.
				int[] rotationSeq = new int[(cellCount)];
				for (int x = 0; x < columns; x++) {
					rotationSeq[x] = x;
				}

				applySequence(rotationSeq);
				setBounds(0, 0, frameWidth, frameHeight);
			} catch (Exception e) {
				System.out.println("Failed to load " + frameImages[i]);
				e.printStackTrace();
			}
		}

		// Runs after the loop, so currentSheet is still the last sheet loaded and its reference
		// position is copied onto sheet 0.
		setFrameIndex(0);

		rotationScale = 182 * cellCount;
	}

	// Create an animated sprite - singleMIMP (Simple, standard Animated Sprite)
	public AnimatedSprite(String frameImage, int columns) {
		sourceName = frameImage;
		multiImage = false;

		try {
			cellCount = columns;

			// Try to load the image, catching any failure
			image = Image.createImage(frameImage);

			frameWidth = image.getWidth() / cellCount; // Frames are laid out in 'columns' equal cells
			halfWidth = frameWidth >> 1;

			frameHeight = image.getHeight();
			halfHeight = frameHeight >> 1;

			rotationScale = 182 * cellCount;

			currentSheet = 0;
			frames = new Sprite[1];
			frames[currentSheet] = new Sprite(image, frameWidth, frameHeight);
			frames[currentSheet].defineReferencePixel(halfWidth, halfHeight);

			setFrameIndex(0);

			// Plays every cell of the single sheet in order, 0 to cellCount - 1.
			int[] rotationSeq = new int[(cellCount)];
			for (int x = 0; x < cellCount; x++) {
				rotationSeq[x] = x;
			}

			applySequence(rotationSeq);

			// Default boundaries to the frame W/H
			setBounds(0, 0, frameWidth, frameHeight);
		} catch (Exception e) {
			System.out.println("Failed to load " + frameImage);
			e.printStackTrace();
		}
	}

	/**
	 * Maps index to a frame as (index * rotationScale) >> 16 and pins it there: with cellCount 8
	 * the scale is 1456, so index 90 gives 131040 >> 16 = 1 and index 180 gives 262080 >> 16 = 3.
	 * setState(MODE_NONE) clears the transform and the lock stops advance from leaving that frame.
	 * If the frame is out of range, the exception is caught and frame 0 is shown.
	 */
	public final void setRotationFrame2(int index) {
		try {
			int frameNum = (index * (rotationScale)) >> 16;

			setFrameIndex(frameNum);
			setState(AnimatedSprite.MODE_NONE);

			rotationLocked = true;
		} catch (Exception e) {
			System.out.println("setRotationFrame(" + index + ") failed: divided by " + rotationScale);
			setFrameIndex(0);
		}
	}

	// SubImage System.
	public final void setFrameIndex(int index) {
		// Work out to which 'part' of this sprite we're now setting
		if (multiImage) {
			// Example with 4 columns: index 6 selects sheet 1, cell 2.
			currentColumn = index % columns;
			// The sheet shown next takes the place and transform of the one shown before.
			frames[(int) index / columns].setRefPixelPosition(frames[currentSheet].getRefPixelX(), frames[currentSheet].getRefPixelY());
			currentSheet = (int) index / columns;
			// Reapplies the current mode's transform to the sheet that has just become current.
			setState(state);

			frames[currentSheet].setFrame((int) currentColumn);

			frameIndex = index;
		} else {
			// For a single sheet the index is a position in the frame sequence, and frameIndex is
			// left unchanged.
			frames[currentSheet].setFrame((int) index);
		}
	}

	/**
	 * Only the current sheet receives the sequence.
	 */
	public final void applySequence(int[] sequence) {
		frames[currentSheet].setFrameSequence(sequence);
	}

	/**
	 * Returns to the first cell and clears finished, so a LOOP_ONCE run can play again.
	 */
	public final void reset() {
		setFrameIndex(0);

		finished = false;
	}

	private void advance() {
		if (rotationLocked) {
			return;
		}

		if (multiImage) {
			frameIndex++;

			// Multi-image playback wraps after its last cell, cellCount - 1. LOOP_ONCE instead
			// stops there with finished set.
			if (frameIndex >= cellCount) {
				frameIndex = 0;

				if (loopMode == AnimatedSprite.LOOP_ONCE) {
					finished = true;

					frameIndex = (cellCount - 1);
				}
			}

			setFrameIndex(frameIndex);
		} else {
			// A single-sheet LOOP_ONCE stops on the last sequence position and sets finished;
			// other modes use Sprite.nextFrame, which wraps to the first position.
			if (loopMode == AnimatedSprite.LOOP_ONCE) {
				if (frames[currentSheet].getFrame() >= frames[currentSheet].getFrameSequenceLength() - 1) {
					finished = true;
				} else {
					frames[currentSheet].nextFrame();
				}
			} else {
				frames[currentSheet].nextFrame();
			}
		}
	}

	/**
	 * Steps only the current sheet's sequence backward; in multi-sheet mode the sheet and
	 * frameIndex stay as they are.
	 */
	private void retreat() {
		frames[currentSheet].prevFrame();
	}

	/**
	 * Hit box relative to the sprite's top-left corner; the constructors default it to the whole
	 * frame.
	 */
	public final void setBounds(int offsetX, int offsetY, int hitWidth, int hitHeight) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.hitWidth = hitWidth;
		this.hitHeight = hitHeight;
	}

	/**
	 * Turns a size into far edges, so a 10x10 box at (5,5) reaches intersects as (5, 5, 15, 15).
	 */
	public final boolean overlapsRect(int x, int y, int w, int h) {
		return intersects(x, y, x + w, y + h);
	}

	// Bounds check    Col check
	public final boolean intersects(int x, int y, int w, int h) {
		boolean xHit = true;
		boolean yHit = true;

		if (((Layer) frames[(int) currentSheet]).getX() + offsetX + hitWidth > x) {
			xHit = (xHit == false);
		}

		if (((Layer) frames[(int) currentSheet]).getX() + offsetX < w) {
			xHit = (xHit == false);
		}
		if (((Layer) frames[(int) currentSheet]).getY() + offsetY + hitHeight > y) {
			yHit = (yHit == false);
		}

		if (((Layer) frames[(int) currentSheet]).getY() + offsetY < h) {
			yHit = (yHit == false);
		}

		if (xHit == true && yHit == true) {
			return true;
		}

		return false;

	}

	/**
	 * Uses the full frame size, not the hit box, and counts points on the edge as inside: a 16x16
	 * frame at (0,0) contains (16,16).
	 */
	public final boolean containsPoint(int x, int y, boolean round) {
		if (x >= ((Layer) frames[(int) currentSheet]).getX() && x <= ((Layer) frames[(int) currentSheet]).getX() + frameWidth && y >= ((Layer) frames[(int) currentSheet]).getY()
			&& y <= ((Layer) frames[(int) currentSheet]).getY() + frameHeight) {
			return true;
		}

		return false;
	}

	/**
	 * Places the other sprite's hit box at its sheet position plus its offset, then tests that box
	 * with overlapsRect.
	 */
	public final boolean overlapsSprite(AnimatedSprite animatedSprite) {
		return (overlapsRect(animatedSprite.offsetX + ((Layer) animatedSprite.frames[animatedSprite.currentSheet]).getX(), animatedSprite.offsetY
			+ ((Layer) animatedSprite.frames[animatedSprite.currentSheet]).getY(), animatedSprite.hitWidth, animatedSprite.hitHeight));
	}

	// Animation
	public final void setState(int state) {
		this.state = state;

		if (this.state != AnimatedSprite.MODE_NONE && !rotationLocked) {
			if (this.state == AnimatedSprite.MODE_FORWARD) {
				frames[(int) currentSheet].setTransform(Sprite.TRANS_MIRROR);
			} else if (this.state == AnimatedSprite.MODE_BACKWARD) {
				frames[(int) currentSheet].setTransform(Sprite.TRANS_ROT180);
			} else if (this.state == AnimatedSprite.MODE_PINGPONG) {
				frames[(int) currentSheet].setTransform(Sprite.TRANS_MIRROR_ROT180);
			}
		} else {
			frames[(int) currentSheet].setTransform(Sprite.TRANS_NONE);
		}

	}

	/**
	 * paint2 steps only after more than delayMs has passed since the last step.
	 */
	public final void setFrameDelay(int delayMs) {
		this.frameDelay = delayMs;
	}

	public final void setLoopMode(byte loopMode) {
		this.loopMode = loopMode;
	}

	/**
	 * Positions by the reference pixel, which the constructors place at the frame centre.
	 */
	public final void setRefPixelPosition2(int layerX, int layerY) {
		frames[(int) currentSheet].setRefPixelPosition(layerX, layerY);
	}

	/**
	 * Allocates objCount rows of ten saved values, all zero, plus a slot table with every slot
	 * free. A fresh slot therefore restores position (0,0), MODE_NONE, unlocked, sheet 0.
	 */
	public final void initHistory(int objCount) {
		history = new long[objCount][10];
		historyIndex = 0;

		for (int i = 0; i < objCount; i++) {
			for (int j = 0; j < 10; j++) {
				history[i][j] = 0;
			}
		}

		slotUsed = new boolean[objCount];
	}

	/**
	 * Saves the live state into the focused row, then loads row index and makes it the focus if
	 * index is in range; an index past the end only saves. Column 5 is left to paint2. Without
	 * initHistory, the null history throws and the exception is caught with a message.
	 */
	public final void restoreState(int index) {
		try {
			// Write our details for mimp restore later
			history[historyIndex][0] = ((Layer) frames[(int) currentSheet]).getX();
			history[historyIndex][1] = ((Layer) frames[(int) currentSheet]).getY();
			history[historyIndex][2] = (int) state;

			if (rotationLocked) {
				history[historyIndex][3] = 1;
			} else {
				history[historyIndex][3] = 0;
			}

			history[historyIndex][4] = frames[(int) currentSheet].getFrame();

			if (finished) {
				history[historyIndex][6] = 1;
			} else {
				history[historyIndex][6] = 0;
			}

			history[historyIndex][7] = (int) loopMode;
			history[historyIndex][8] = (int) currentSheet;
			history[historyIndex][9] = (int) frameIndex;

			// History written

			if (index < history.length) {
				((Layer) frames[(int) currentSheet]).setPosition((int) history[index][0], (int) history[index][1]);
				state = (int) history[index][2];

				// A locked row clears the transform before the frame is restored.
				if ((int) history[index][3] == 1) {
					rotationLocked = true;
					setState(AnimatedSprite.MODE_NONE);
				} else {
					rotationLocked = false;
				}

				if ((int) history[index][6] == 1) {
					finished = true;
				} else {
					finished = false;
				}

				loopMode = (int) history[index][7];

				currentSheet = (int) history[index][8];
				frameIndex = (int) history[index][9];

				// Multi-sheet sprites restore through the global frame index, single ones through
				// the saved sequence position.
				if (multiImage) {
					setFrameIndex(frameIndex);
				} else {
					setFrameIndex((int) history[index][4]);
				}
				if (!rotationLocked) {
					setState(state);
				}

				historyIndex = index;
			}
		} catch (Exception e) {
			System.out.println("setMIMPFocus() failure! > " + sourceName);
		}
	}

	/**
	 * Loads the slot, rewinds it to frame 0 with finished cleared unless its rotation is locked,
	 * then frees it. The slot stays in focus, so the next restoreState saves this rewound state
	 * into it.
	 */
	public final void releaseState(int index) {
		try {
			restoreState(index);

			if (!rotationLocked) {
				setFrameIndex(0);
				finished = false;
			}

			slotUsed[index] = false;
		} catch (Exception e) {
			System.out.println("releaseMIMP() failure!");
		}
	}

	/**
	 * Claims the lowest free slot; returns -1 when every slot is taken or initHistory was never
	 * called.
	 */
	public final int acquireState() {
		if (slotUsed != null) {
			for (int i = 0; i < slotUsed.length; i++) {
				if (slotUsed[i] == false) {
					slotUsed[i] = true;

					return i;
				}
			}

			return -1;
		}

		return -1;
	}

	/**
	 * The caller's clip, saved before drawing and restored afterwards.
	 */
	int savedClipX;
	int savedClipY;
	int savedClipWidth;
	int savedClipHeight;

	/**
	 * Visible width after trimming at clipRight.
	 */
	int drawWidth;

	/**
	 * Draws the current sheet clipped to clipRight and limitY, then runs the animation step. A
	 * sprite whose x is past clipRight or whose y is past limitY returns before both the drawing
	 * and the step, so it does not animate there.
	 */
	public final void paint2(Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();

		if (((Layer) frames[(int) currentSheet]).getX() > clipRight) {
			return;
		}

		if (((Layer) frames[(int) currentSheet]).getY() > limitY) {
			return;
		}

		// Example: x 120 with a 24-wide frame and clipRight 132 gives drawWidth 12.
		if (((Layer) frames[(int) currentSheet]).getX() + frameWidth > clipRight) {
			drawWidth = clipRight - ((Layer) frames[(int) currentSheet]).getX();
		} else {
			drawWidth = frameWidth;
		}

		if (((Layer) frames[(int) currentSheet]).getY() + frameHeight > limitY) {
			g.setClip(((Layer) frames[(int) currentSheet]).getX(), ((Layer) frames[(int) currentSheet]).getY(), drawWidth, limitY - ((Layer) frames[(int) currentSheet]).getY());
		} else {
			g.setClip(((Layer) frames[(int) currentSheet]).getX(), ((Layer) frames[(int) currentSheet]).getY(), drawWidth, frameHeight);
		}

		frames[(int) currentSheet].paint(g);

		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

		// The calling layer 'Focuses' this MIMPs instance (and loads its history) then paints
		if (history != null) {
			// Each slot keeps its own last-step time in column 5, so slots that share this sprite
			// animate independently.
			lastFrameTime = history[historyIndex][5];
		}

		// manage animation
		if (loopMode != AnimatedSprite.LOOP_OFF && System.currentTimeMillis() - lastFrameTime > frameDelay && finished == false) {
			if (direction == AnimatedSprite.DIRECTION_FORWARD) {
				advance();
			} else {
				retreat();
			}

			lastFrameTime = System.currentTimeMillis();

			// Move the time into context
			if (history != null) {
				history[historyIndex][5] = lastFrameTime;
			}
		}

	}

}
