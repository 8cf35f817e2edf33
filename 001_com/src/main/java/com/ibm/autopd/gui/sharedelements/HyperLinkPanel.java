/*
 * Lays out hyperlink text tokens in one row. The zero-gap leading FlowLayout keeps the pieces
 * flush, so plain labels and link labels read as a single line of text.
 */
package com.ibm.autopd.gui.sharedelements;

import com.ibm.autopd.utils.sharedelements.HyperLinkTextToken;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * One line of a label: plain text tokens as labels, hyperlink tokens as underlined labels that
 * open their link in the browser.
 */
public class HyperLinkPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public HyperLinkPanel(Vector tokens, final Component owner) {
		super(new FlowLayout(FlowLayout.LEADING, 0, 0));
		for (int i = 0; i < tokens.size(); i++) {
			// The token is final so the click listener can still use it after the constructor
			// returns.
			final HyperLinkTextToken token = (HyperLinkTextToken) tokens.elementAt(i);
			if (token.getType() == HyperLinkTextToken.HYPERLINK) {
				JLabel link = new JLabel("<html><u><font color=\"blue\">" + token.getText() + "</font></u></html>");
				link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				link.setToolTipText(token.getLink());
				link.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						// If the desktop browser cannot be used or the link is not a valid URI,
						// the link text is shown in a message dialog over the owner instead.
						try {
							Desktop.getDesktop().browse(new URI(token.getLink()));
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(owner, token.getLink());
						}
					}
				});
				add(link);
			} else {
				add(new JLabel(token.getText()));
			}
		}
	}
}
