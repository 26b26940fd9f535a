/*
 * Callback that receives a message as an array of strings.
 */
package org.jalvirix.utils.singleapp;

public interface InstanceMessageListener {
    public void parseMessage(String[] message);
}
