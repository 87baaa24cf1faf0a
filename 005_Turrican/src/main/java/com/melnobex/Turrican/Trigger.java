package com.melnobex.Turrican;

/**
 * A one-shot trigger. All attached conditions must hold at the same time, and then the stored
 * action runs.
 */
public class Trigger {
	// Capacity constants
	public final byte conditionCapacity = 5;
	/**
	 * Up to 5 conditions can be attached. Any more are silently dropped by the add methods.
	 */
	public final byte actionCapacity = 5;

	// Internal control for counting attached conditions, action states
	private byte conditionCount = 0;
	private byte spare = 0;
	private boolean conditionsMet = false;
	public boolean fired = false;

	// Kind of each condition: 0 region, 1 flag, 2 value
	public byte[] conditionKinds;

	// coords if this condition has them
	private int[] minX;
	private int[] minY;
	private int[] maxX;
	private int[] maxY;

	// flag ids of flag conditions
	private byte[] flagValues;

	// values of value conditions
	private long[] longValues;

	// A type defining which method of data in actionData should be used
	private byte actionType;

	// Generic data used by the action
	private int[] actionData;

	// Player position used when checking region conditions
	private int tileX;
	private int tileY;

	// Constructor - Setup conditions, action tables
	public Trigger() {
		conditionKinds = new byte[conditionCapacity];

		minX = new int[conditionCapacity];
		minY = new int[conditionCapacity];
		maxX = new int[conditionCapacity];
		maxY = new int[conditionCapacity];

		flagValues = new byte[conditionCapacity];
		longValues = new long[conditionCapacity];

		actionType = 0;
	}

	// Add area bounds check condition
	public final void addRegion(int minX, int minY, int maxX, int maxY) {
		// When the table is full the call does nothing and no error is raised.
		if (conditionCount == conditionCapacity) {
			return;
		}

		conditionKinds[conditionCount] = 0;

		// Region bounds are inclusive and are compared against the player's getX()/getY().
		this.minX[conditionCount] = minX;
		this.minY[conditionCount] = minY;
		this.maxX[conditionCount] = maxX;
		this.maxY[conditionCount] = maxY;

		conditionCount++;
	}

	// Add a condition where flag = true
	public final void addFlag(byte flag) {
		if (conditionCount == conditionCapacity) {
			return;
		}

		conditionKinds[conditionCount] = 1;

		flagValues[conditionCount] = flag;
		conditionCount++;
	}

	// Add a condition checked against a packed flag value
	public final void addValue(long value) {
		if (conditionCount == conditionCapacity) {
			return;
		}

		conditionKinds[conditionCount] = 2;

		longValues[conditionCount] = value;
		conditionCount++;
	}

	// Entities to spawn when fired
	public final void setSpawns(int[] x, int[] y, int[] type, int[] action, int[] actionData, int[] retVal) {
		actionType = 0;
		// Layout: [n, x[0..n), y[0..n), type[0..n), action[0..n), data[0..n), retVal[0..n)]. For n
		// = 2 the array holds 13 ints, and the y values start at index 3. Every input array must
		// have at least x.length entries.
		this.actionData = new int[x.length * 6 + 1];

		this.actionData[0] = x.length;

		System.arraycopy(x, 0, this.actionData, 1, this.actionData[0]);
		System.arraycopy(y, 0, this.actionData, 1 + (this.actionData[0] * 1), this.actionData[0]);
		System.arraycopy(type, 0, this.actionData, 1 + (this.actionData[0] * 2), this.actionData[0]);
		System.arraycopy(action, 0, this.actionData, 1 + (this.actionData[0] * 3), this.actionData[0]);
		System.arraycopy(actionData, 0, this.actionData, 1 + (this.actionData[0] * 4), this.actionData[0]);
		System.arraycopy(retVal, 0, this.actionData, 1 + (this.actionData[0] * 5), this.actionData[0]);
	}

	// A group tile adjustment
	public final void setTileWrites(int[] x, int[] y, int[] newIndex) {
		actionType = 1;
		actionData = new int[x.length * 5 + 1];

		actionData[0] = x.length;

		// Columns start at offsets 1, 1 + n and 1 + 2n. apply() reads them at those same offsets.
		System.arraycopy(x, 0, actionData, 1, actionData[0]);
		System.arraycopy(y, 0, actionData, 1 + (actionData[0] * 1), actionData[0]);
		System.arraycopy(newIndex, 0, actionData, 1 + (actionData[0] * 2), actionData[0]);
	}

	// Take an action type and an int array as specific to that action
	public final void setActionData(byte type, int[] actionData) {
		this.actionType = type;
		// The array is kept by reference, and apply() expects its layout to suit the chosen type.
		this.actionData = actionData;
	}

	public final void check() {
		// Once fired, the trigger never runs again.
		if (fired == true) {
			return;
		}

		conditionsMet = true;

		// Conditions are ANDed. With no conditions attached, the trigger applies on the first
		// check().
		for (byte i = 0; i < conditionCount; i++) {
			// Flag check
			if (conditionKinds[i] == 1) {
				if (!GameState.isFlagSet(((byte) flagValues[i]))) {
					conditionsMet = false;
				}

			// Bulk flag (value) check
			} else if (conditionKinds[i] == 2) {
				if (!GameState.flagsWithin(longValues[i])) {
					conditionsMet = false;
				}

			// Bounds check
			} else if (conditionKinds[i] == 0) {
				tileX = GameState.player.getX();
				tileY = GameState.player.getY();

				if (tileX < minX[i] || tileX > maxX[i] || tileY < minY[i] || tileY > maxY[i]) {
					conditionsMet = false;
				}
			}
		}

		// Done. If all met, apply actionData
		if (conditionsMet == true) {
			apply();
		}
	}

	/**
	 * Types 10 and 14 do not set fired, so they run again on every check() while the conditions
	 * hold. Type 10 avoids showing the same dialog twice through isShown().
	 */
	private void apply() {
		// Set a list of tiles to change
		if (actionType == 1) {
			for (int i = 0; i < actionData[0]; i++) {
				// Each write sets tileGrid[x][y] to the new index, narrowed to short.
				GameState.tileGrid[(actionData[1 + i + (0 * actionData[0])])][(actionData[1 + i + (1 * actionData[0])])] = ((short) actionData[1 + i + (2 * actionData[0])]);
			}

			fired = true;
		} else
		// Add spawn(s)
		if (actionType == 0) {
			for (int i = 0; i < actionData[0]; i++) {
				// A positive retVal selects the six-argument addEntity. Otherwise the
				// five-argument form is used, and a false result is logged.
				if (actionData[1 + i + (5 * actionData[0])] > 0) {
					GameState.input.addEntity(actionData[1 + i + (0 * actionData[0])], actionData[1 + i + (1 * actionData[0])], actionData[1 + i + (2 * actionData[0])], actionData[1 + i + (3 * actionData[0])], actionData[1 + i + (4 * actionData[0])], actionData[1 + i + (5 * actionData[0])]);
				} else if (GameState.input.addEntity(actionData[1 + i + (0 * actionData[0])], actionData[1 + i + (1 * actionData[0])], actionData[1 + i + (2 * actionData[0])], actionData[1 + i + (3 * actionData[0])], actionData[1 + i + (4 * actionData[0])]) == false) {
					System.out.println("ADD ENTITY FAILED!");

					System.out.println((actionData[1 + i + (0 * actionData[0])]));
					System.out.println((actionData[1 + i + (1 * actionData[0])]));
					System.out.println((actionData[1 + i + (2 * actionData[0])]));
					System.out.println((actionData[1 + i + (3 * actionData[0])]));
					System.out.println((actionData[1 + i + (4 * actionData[0])]));
				}
			}

			fired = true;
		} else
		// Set flag(s)
		if (actionType == 2) {
			GameState.setFlag(((byte) actionData[0]));
			fired = true;
		} else
		// Show a dialog
		if (actionType == 10) {
			GameState.redrawNeeded = true;

			if (GameCanvas.dialogsDisabled == false) {
				if (!GameState.weapons.isShown(actionData[0])) {
					GameState.weapons.show(GameState.dialogs[(actionData[0])], actionData[0]);
				}
			}
		} else
		if (actionType == 12) {
			GameState.scoreBoard.display(GameState.animTable[(actionData[0])]);
			fired = true;
		} else
		if (actionType == 13) {
			GameState.pendingKey = actionData[0];

			fired = true;
		} else
		if (actionType == 11) {
			GameState.player.checkCollision(actionData[0], actionData[1]);
			fired = true;
		} else
		if (actionType == 14) {
			GameState.hud.setValues(actionData[0], actionData[0]);
		}
	}
}
