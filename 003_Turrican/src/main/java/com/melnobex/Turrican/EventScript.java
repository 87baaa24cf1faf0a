/*
 * Fires an action once every stored condition holds. update() runs each frame, ANDs up to five
 * conditions on the player's area, flags and long values, and on success runs the stored action.
 * Conditions are added first, then one of the set*Action calls picks the action and packs its
 * values into data, which runAction reads back by type. Most actions set done, so later updates
 * return at once.
 */
package com.melnobex.Turrican;

public class EventScript {
   public final byte capacity = 5;
   public final byte limit = 5;
   /**
    * Number of conditions; each add call fills slot count of the parallel arrays and then
    * increments it.
    */
   private byte count = 0;
   private byte spare = 0;
   private boolean triggered = false;
   public boolean done = false;
   /**
    * Condition kind per slot: 0 area, 1 flag, 2 long value; only the array for that kind is filled
    * in that slot.
    */
   public byte[] types = new byte[5];
   private int[] minX = new int[5];
   private int[] minY = new int[5];
   private int[] maxX = new int[5];
   private int[] maxY = new int[5];
   private byte[] flagIds = new byte[5];
   private long[] longConditions = new long[5];
   /**
    * For spawn and tile actions, data[0] holds the row count n and column k starts at 1 + k * n.
    */
   private int[] data;
   private byte actionType = 0;
   private int playerX;
   private int playerY;

   /**
    * Calls past the fifth condition are dropped without any signal, as in the other add methods;
    * update() treats the bounds as inclusive.
    */
   public void addAreaCondition(int left, int top, int right, int bottom) {
      if(this.count == 5) {
         return;
      }

      this.types[this.count] = 0;
      this.minX[this.count] = left;
      this.minY[this.count] = top;
      this.maxX[this.count] = right;
      this.maxY[this.count] = bottom;
      ++this.count;
   }

   public void addFlagCondition(byte flag) {
      if(this.count == 5) {
         return;
      }

      this.types[this.count] = 1;
      this.flagIds[this.count] = flag;
      ++this.count;
   }

   public void addLongCondition(long value) {
      if(this.count == 5) {
         return;
      }

      this.types[this.count] = 2;
      this.longConditions[this.count] = value;
      ++this.count;
   }

   // columns are stored one after another behind the row count in data[0]
   public void setSpawnAction(int[] col0, int[] col1, int[] col2, int[] col3, int[] col4, int[] col5) {
      this.actionType = 0;
      // Example with two rows: data has 13 entries, with col0 at 1-2, col1 at 3-4 and col5 at
      // 11-12. Each column needs at least as many entries as col0, or the copy throws
      // ArrayIndexOutOfBoundsException.
      this.data = new int[col0.length * 6 + 1];
      this.data[0] = col0.length;
      System.arraycopy(col0, 0, this.data, 1, this.data[0]);
      System.arraycopy(col1, 0, this.data, 1 + this.data[0] * 1, this.data[0]);
      System.arraycopy(col2, 0, this.data, 1 + this.data[0] * 2, this.data[0]);
      System.arraycopy(col3, 0, this.data, 1 + this.data[0] * 3, this.data[0]);
      System.arraycopy(col4, 0, this.data, 1 + this.data[0] * 4, this.data[0]);
      System.arraycopy(col5, 0, this.data, 1 + this.data[0] * 5, this.data[0]);
   }

   /**
    * Rows, columns and tiles are packed at 1, 1 + n and 1 + 2n, and later read back as
    * map[row][col] = tile.
    */
   public void setTileAction(int[] rows, int[] cols, int[] tiles) {
      this.actionType = 1;
      this.data = new int[rows.length * 5 + 1];
      this.data[0] = rows.length;
      System.arraycopy(rows, 0, this.data, 1, this.data[0]);
      System.arraycopy(cols, 0, this.data, 1 + this.data[0] * 1, this.data[0]);
      System.arraycopy(tiles, 0, this.data, 1 + this.data[0] * 2, this.data[0]);
   }

   /**
    * Keeps the caller's array itself, not a copy; data[0] and data[1] carry the values the chosen
    * type reads in runAction.
    */
   public void setAction(byte type, int[] values) {
      this.actionType = type;
      this.data = values;
   }

   public void update() {
      if(this.done) {
         return;
      }

      // Starts true and any failed condition clears it, so a script with no conditions fires on
      // its first update; every condition is checked even after one fails.
      this.triggered = true;

      for(byte i = 0; i < this.count; ++i) {
         if(this.types[i] == 1) {
            if(!GameState.checkByte(this.flagIds[i])) {
               this.triggered = false;
            }
         } else if(this.types[i] == 2) {
            if(!GameState.checkLong(this.longConditions[i])) {
               this.triggered = false;
            }
         } else if(this.types[i] == 0) {
            // The player's position comes from update() and clear(), which the entities here
            // return as x and y.
            this.playerX = GameState.player.update();
            this.playerY = GameState.player.clear();
            if(this.playerX < this.minX[i] || this.playerX > this.maxX[i] || this.playerY < this.minY[i] || this.playerY > this.maxY[i]) {
               this.triggered = false;
            }
         }
      }

      if(this.triggered) {
         this.runAction();
      }

   }

   /**
    * Unknown action types do nothing and leave done false, so the conditions are checked again
    * every frame.
    */
   private void runAction() {
      if(this.actionType == 1) {
         for(int i = 0; i < this.data[0]; ++i) {
            GameState.map[this.data[1 + i + 0 * this.data[0]]][this.data[1 + i + 1 * this.data[0]]] = (short)this.data[1 + i + 2 * this.data[0]];
         }

         this.done = true;
      } else if(this.actionType == 0) {
         for(int i = 0; i < this.data[0]; ++i) {
            // A positive sixth column selects the call that takes it; rows with zero or less use
            // the five-value call, and its failure is only logged.
            if(this.data[1 + i + 5 * this.data[0]] > 0) {
               GameState.entityManager.executeCommand(this.data[1 + i + 0 * this.data[0]], this.data[1 + i + 1 * this.data[0]], this.data[1 + i + 2 * this.data[0]], this.data[1 + i + 3 * this.data[0]], this.data[1 + i + 4 * this.data[0]], this.data[1 + i + 5 * this.data[0]]);
            } else if(!GameState.entityManager.executeCommandNoTime(this.data[1 + i + 0 * this.data[0]], this.data[1 + i + 1 * this.data[0]], this.data[1 + i + 2 * this.data[0]], this.data[1 + i + 3 * this.data[0]], this.data[1 + i + 4 * this.data[0]])) {
               System.out.println("ADD ENTITY FAILED!");
               System.out.println(this.data[1 + i + 0 * this.data[0]]);
               System.out.println(this.data[1 + i + 1 * this.data[0]]);
               System.out.println(this.data[1 + i + 2 * this.data[0]]);
               System.out.println(this.data[1 + i + 3 * this.data[0]]);
               System.out.println(this.data[1 + i + 4 * this.data[0]]);
            }
         }

         this.done = true;
      } else if(this.actionType == 2) {
         GameState.setLevelFlag((byte)this.data[0]);
         this.done = true;
      } else if(this.actionType == 10) {
         GameState.sceneChanged = true;
         if(!TurricanCanvas.hudHidden && !GameState.itemList.contains(this.data[0])) {
            GameState.itemList.add(GameState.itemTypes[this.data[0]], this.data[0]);
         }
      } else if(this.actionType == 12) {
         GameState.sceneRenderer.wrapMessage(GameState.messageTexts[this.data[0]]);
         this.done = true;
      } else if(this.actionType == 13) {
         GameState.pendingLevel = this.data[0];
         this.done = true;
      } else if(this.actionType == 11) {
         GameState.player.canHit(this.data[0], this.data[1]);
         this.done = true;
      } else if(this.actionType == 14) {
         GameState.cutScenePlayer.focusCamera(this.data[0], this.data[1]);
      }

   }
}
