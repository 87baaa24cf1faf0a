/*
 * Plays a scripted sequence stored as rows of ints: element 0 picks the action, element 1 is the
 * wait in milliseconds before the next row, and the rest are arguments. updateCutScene runs at
 * most one row per call once that wait has passed on System.currentTimeMillis, dispatching to
 * GameState.camera, entityManager, player, hud, spritePool and tileData. startCutScene loads a
 * sequence and clears complete, which becomes true again after the last row's wait or on
 * stopCutScene.
 */
package com.melnobex.Turrican;

/**
 * Cut scene sequencer. Runs a list of timed steps.
 */
public class CutScene {
    /**
     * Starts true so nothing runs before startCutScene; callers are expected to stop updating once
     * it is true again.
     */
    public boolean complete = true;

    int[][] sequence;
    int stepIndex = -1;

    long currentTime;
    long lastStepTime;
    /**
     * Starts at 0 with lastStepTime also 0, so the first row of the first scene runs on the first
     * update.
     */
    long stepDuration;

    boolean autoFocusActive = false;

    /**
     * Update the cut scene; runs the next step once the current step's duration has elapsed.
     */
    public void updateCutScene() {
        currentTime = System.currentTimeMillis();
        if ((currentTime - lastStepTime) >= stepDuration) {
            stepIndex++;

            // The last row's wait still applies: completion is only noticed on the update after it
            // elapses.
            if (stepIndex == sequence.length) {
                complete = true;
                System.out.println("cut scene SCENE COMPLETE");
                return;
            }
            // Rows need at least two elements; ops 0 and 10 read up to index 6, op 4 up to 5, ops
            // 1 and 11 up to 4, ops 2, 3 and 9 up to 3, and op 7 up to 2.
            stepDuration = sequence[stepIndex][1];

            // An unknown opcode does nothing, but its wait still runs.
            switch (sequence[stepIndex][0]) {
                case 0:
                    spawnEntity(sequence[stepIndex][2], sequence[stepIndex][3],
                            sequence[stepIndex][4], sequence[stepIndex][5], sequence[stepIndex][6]);
                    break;
                case 1:
                    moveEntity(sequence[stepIndex][2], sequence[stepIndex][3], sequence[stepIndex][4]);
                    break;
                case 2:
                    actionEntity(sequence[stepIndex][2], sequence[stepIndex][3]);
                    break;
                case 3:
                    focusCamera(sequence[stepIndex][2], sequence[stepIndex][3]);
                    break;
                case 4:
                    panCamera(sequence[stepIndex][2], sequence[stepIndex][3],
                            sequence[stepIndex][4], sequence[stepIndex][5]);
                    break;
                case 5:
                    GameState.player.startAction();
                    break;
                case 6:
                    GameState.player.stopAction();
                    GameState.player.doAction(0);
                    break;
                case 7:
                    // Element 2 serves as both the textListE index and the id passed to
                    // activateSprite.
                    GameState.hud.activateSprite(GameState.textListE[sequence[stepIndex][2]], sequence[stepIndex][2]);
                    // While set, every update forces hud.showBossBar on; op 8 only stops the
                    // forcing and does not hide the bar.
                    autoFocusActive = true;
                    break;
                case 8:
                    autoFocusActive = false;
                    break;
                case 9:
                    GameState.camera.startShake(sequence[stepIndex][2], sequence[stepIndex][3]);
                    break;
                case 10:
                    GameState.spritePool.setupSpriteEntry(sequence[stepIndex][2], sequence[stepIndex][3], sequence[stepIndex][4], sequence[stepIndex][5], sequence[stepIndex][6]);
                    break;
                case 11:
                    // Writes element 4, narrowed to short, into tileData[element 2][element 3].
                    GameState.tileData[sequence[stepIndex][2]][sequence[stepIndex][3]] = (short) sequence[stepIndex][4];
                    break;
            }

            // Timing counts from when the row ran, not from when it was due, so a late update
            // pushes every later row back.
            lastStepTime = currentTime;
        }
        if (autoFocusActive) {
            GameState.hud.showBossBar = true;
        }
    }

    /**
     * Starts a cut scene with the given steps.
     */
    public void startCutScene(int[][] steps) {
        complete = false;
        // Starting at -1 makes the first advance run row 0; the timing fields are kept, so row 0
        // waits until the previous scene's last wait has passed.
        stepIndex = -1;
        sequence = steps;
        System.out.println("cut scene INIT");
    }

    public void stopCutScene() {
        // Only marks the scene complete; a pan or shake already started keeps running.
        complete = true;
    }

    /**
     * Focuses the camera on a point, or on an entity when x is -1.
     */
    private void focusCamera(int x, int y) {
        // An x of -1 means y is an entity id, which focusOnEntity makes the followed player.
        if (x == -1) {
            GameState.camera.focusOnEntity(y);
        } else {
            GameState.camera.focusOn(x, y);
        }
        System.out.println("cut scene FOCUS CAMERA");
    }

    private void panCamera(int x, int y, int dx, int dy) {
        // Starts a pan toward x, y moving dx and dy per frame.
        GameState.camera.checkTriggers(x, y, dx, dy);
        System.out.println("cut scene PAN CAMERA");
    }

    public void spawnEntity(int id, int x, int y, int type, int param) {
        GameState.entityManager.spawnEntity(id, x, y, type, param);
        System.out.println("cut scene SPAWN ENTITY " + type + " at " + x + "," + y);
    }

    private void moveEntity(int id, int x, int y) {
        GameState.entityManager.getEntityById(id).moveTo(x, y);
        System.out.println("cut scene MOVE ENTITY " + id + " to " + x + "," + y);
    }

    private void actionEntity(int id, int action) {
        GameState.entityManager.getEntityById(id).doAction(action);
        System.out.println("cut scene ACTION ENTITY " + id + " do " + action);
    }

}
