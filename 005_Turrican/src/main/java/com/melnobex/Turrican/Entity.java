/*
 * Base type for game objects whose methods all have do-nothing defaults: getters return -1,
 * getAttribute 0, getSprite null, isVisible true, and the tests false. Camera and Trigger call
 * these through GameState.player, so an object that does not override getSize reports -1 and the
 * camera uses getState instead.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public abstract class Entity {
	public void update() {
	}

	public void interact(AnimatedSprite[] mimps, int mi, int spriteIndex, int param, int x, int y, int extra) {
	}

	public void reset() {
	}

	/**
	 * Final, so no subclass can change it; it reports false for every point.
	 */
	public final boolean hitTest(int x, int y) {
		return false;
	}

	public void paint(Graphics g, int x, int y) {
	}

	public boolean isDead() {
		return false;
	}

	public int getX() {
		return -1;
	}

	public int getY() {
		return -1;
	}

	public int getParam(int i) {
		return -1;
	}

	public int getType() {
		return -1;
	}

	public int getState() {
		return -1;
	}

	public void onHit() {
	}

	public void onLand() {
	}

	public boolean overlaps(int x, int y) {
		return false;
	}

	public boolean isActive(int i) {
		return false;
	}

	public int getSize() {
		return -1;
	}

	public boolean isVisible() {
		return true;
	}

	public boolean checkCollision(int newState, int hitPoints) {
		return false;
	}

	public boolean isOnScreen(int o) {
		return false;
	}

	public AnimatedSprite getSprite() {
		return null;
	}

	public int getAttribute(int a) {
		return 0;
	}

	public void onSpawn() {
	}

	public void setPosition(int mi, int x, int y) {

	}
}
