/*
 * Base type for every object the entity manager lists: each method has an empty or fixed default,
 * and subclasses override only what they use. Defaults are false from isActive and the boolean
 * actions, -1 from the position, size, type and getValue queries, 0 from getParam, null from
 * getSprite and true from isVisible.
 */
package com.melnobex.Turrican;

import javax.microedition.lcdui.Graphics;

public abstract class GameEntity {

    public void update()
    {
    }

    public void init(AnimatedSprite[] aas, int posx, int posy, int type, int spriteIndex, int mx, int my)
    {
    }

    public void reset()
    {
    }

    public boolean handleInput(int keyCode, int index)
    {
        return false;
    }

	public void draw(Graphics g,int i, int j)
    {
    }

    /**
     * With this default an entity is skipped by updateAll and drawAll in EntityManager, so a
     * subclass must override it to be updated or drawn.
     */
    public boolean isActive()
    {
        return false;
    }

    public int getX()
    {
        return -1;
    }

    public int getY()
    {
        return -1;
    }

    public int getValue(int id)
    {
        return -1;
    }

    public int getWidth()
    {
        return -1;
    }

    public int getHeight()
    {
        return -1;
    }

    public void startAction()
    {
    }

    public void stopAction()
    {
    }

    public boolean moveTo(int x, int y)
    {
        return false;
    }

    public boolean doAction(int type)
    {
        return false;
    }

    public int getType()
    {
        return -1;
    }

    public boolean isVisible()
    {
        return true;
    }

    public boolean setWeapon(int i, int l)
    {
        return false;
    }

    public boolean setAction(int i)
    {
        return false;
    }

    public AnimatedSprite getSprite()
    {
        return null;
    }

    public int getParam(int id)
    {
        return 0;
    }

    public void destroy()
    {
    }

    public void onHit(int index, int mx, int my)
    {
    }
}
