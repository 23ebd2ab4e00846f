package com.zenvevia.zipsnap.ng.gui.util;

import java.awt.Dimension;

import javax.swing.JComboBox;

/*
 * Combo box of Strings for long paths in narrow boxes: the box keeps the bounds it is given,
 * while its drop-down list opens wide enough for the longest item.
 */
public class WideComboBox extends JComboBox<String> {

	private static final long serialVersionUID = -4196513592513843227L;
	private boolean layingOut = false;

	@Override
	public void doLayout() {
		layingOut = true;
		super.doLayout();
		layingOut = false;
	}

	/**
	 * The drop-down list takes its width from this size, so outside the layout the width is at
	 * least the one the longest item needs.
	 */
	@Override
	public Dimension getSize() {
		Dimension size = super.getSize();
		if (!layingOut) size.width = Math.max(size.width, getPreferredSize().width);
		return size;
	}
}
