/*
 * Defines the base type for the objects EntityManager keeps in its pools and active list, with
 * every method a do-nothing default that subclasses override as needed. Unoverridden queries
 * answer -1, false, 0 or null, except isAlive, which answers true. The manager calls execute,
 * tick, render, isActive, getId, reset and setPosition.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public abstract class Entity
{
	public void execute (Resource [] resources, int x, int y, int commandNameHash, int data1, int data2, int data3) {}
	public void tick () {}
	public boolean overlaps (int x, int y) {return (false);}
	public void render (Graphics g, int x, int y) {}
	public boolean isActive () {return (false);}
	public int update () {return (-1);}
	public void pause () {}
	public int clear () {return (-1);}
	public int getProperty (int key) {return (-1);}
	public int getId () {return (-1);}
	public int getType () {return (-1);}
	public void onHit () {}
	public void onDestroy () {}
	public boolean isInside (int x, int y) {return (false);}
	public boolean hasFlag (int flag) {return (false);}
	public int getState () {return (-1);}
	public boolean isAlive () {return (true);}
	public boolean canHit (int x, int y) {return (false);}
	public boolean matches (int id) {return (false);}
	public Resource getSprite () {return (null);}
	public int getValue (int key) {return (0);}
	public void reset () {}

	public void setPosition (int type, int slot, int value) {}
}
