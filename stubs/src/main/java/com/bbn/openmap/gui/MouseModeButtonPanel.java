/*
 * Stand-in for the OpenMap class com.bbn.openmap.gui.MouseModeButtonPanel, written for this
 * project from its callers' needs. An empty panel.
 */
package com.bbn.openmap.gui;

import javax.swing.JPanel;

public class MouseModeButtonPanel extends JPanel {
}
