/*
 * Keeps up to 32 EventScript objects in a fixed array, appended in order. Each updateAll call
 * evaluates every stored script whose done flag is false, and clear empties the list by swapping
 * in a new array.
 */
package com.melnobex.Turrican;

public class ActorList
{
  int count;
  EventScript items[];
  int index;

  public boolean add(EventScript a)
  {
    try
    {
      // When 32 scripts are already stored, the new one is rejected and false is returned.
      if (count >= 32)
      {
        return false;
      }
      items[count] = null;
      items[count] = a;
      count++;

      return true;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return false;
  }

  public void updateAll()
  {

    index = 0;
    try
    {
      for (index = 0; index < count; index++)
      {
        if (! (items[index].done))
        {
          items[index].evaluate();
        }
      }
    }
    catch (Exception ex)
    {}

  }

  public ActorList()
  {
    count = 0;
    items = new EventScript[32];
    index = 0;
  }

  public void clear()
  {
    items = new EventScript[32];
    count = 0;
  }

}
