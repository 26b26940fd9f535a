package org.jalvirix.swing.action;

import javax.swing.AbstractAction;

/**
 * Base of the project's Swing actions.
 */
public abstract class BasicAction extends AbstractAction {
}
