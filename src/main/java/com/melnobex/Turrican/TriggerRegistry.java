/*
 * Keeps up to 32 triggers in the order they were added. Each checkTriggers call runs checkTrigger
 * on those whose triggered flag is still false, and resetTriggers drops them all.
 */
package com.melnobex.Turrican;

public class TriggerRegistry
{
	int triggerCount;
	GameTrigger[] triggers;
	int triggerIndex;
	
	public TriggerRegistry() {
        this.triggerCount = 0;
        this.triggers = new GameTrigger[32];
        this.triggerIndex = 0;
    }
	
    
    public boolean addTrigger(final GameTrigger gameTrigger) {
    	
    	try {
	        if (this.triggerCount >= 32) {
	            return false;
	        }
	        this.triggers[this.triggerCount] = null;
	        this.triggers[this.triggerCount] = gameTrigger;
	        ++this.triggerCount;
	        return true;
    	}catch(final Exception ex) {
    		ex.printStackTrace();
    	}
    	
		return false;
    }
	
    public void checkTriggers() {
        this.triggerIndex = 0;
        try {
            for (this.triggerIndex = 0; this.triggerIndex < this.triggerCount; ++this.triggerIndex) {
                // An exception from any trigger ends this pass, so the later triggers wait for the
                // next call.
                if (!this.triggers[this.triggerIndex].triggered) {
                    this.triggers[this.triggerIndex].checkTrigger();
                }
            }
        }
        catch (final Exception ex) {}
    }
	
    public void resetTriggers() {
        this.triggers = new GameTrigger[32];
        this.triggerCount = 0;
    }
}
