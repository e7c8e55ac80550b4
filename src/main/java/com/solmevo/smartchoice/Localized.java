/*
 * Declares one method returning an object's message text for display.
 */
package com.solmevo.smartchoice;

public interface Localized
{
    
    public String getLocalizedMessage();
    
}
