package com.galvedor.prop.ui;

import com.galvedor.prop.ClientProps;

/**
 * A context menu prop of the user interface.
 */
public class UIContextMenu extends ClientProps {
	public UIContextMenu(String name) {
		super(name);
	}
}
