package com.galvedor.prop;

import com.galvedor.prop.ui.UIContextMenu;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes property managers and the maps of the prop classes they make.
 */
public class PropFactory {
	private final int programType;
	
	/**
	 * @param programType 0 client, 1 server, else editor or server with the editor's props.
	 */
	public PropFactory(int programType) {
		this.programType = programType;
	}
	
	public int getProgramType() {
		return programType;
	}
	
	/**
	 * @param classNameMap the prop class names by the class keys of the property data; null, or a key not in it,
	 *                     makes a ClientProps.
	 */
	public PropMgr createPropertyManager(int programType, Map<String, String> classNameMap) {
		return new PropMgr(classNameMap);
	}
	
	/**
	 * @param userInterface true to make the props of the user interface of their own classes.
	 */
	public Map<String, String> createClientClassNameMap(boolean userInterface) {
		Map<String, String> map = new HashMap<>();
		map.put("props", ClientProps.class.getName());
		if (userInterface) {
			map.put("contextMenu", UIContextMenu.class.getName());
		}
		return map;
	}
	
	public Map<String, String> createEditorServerClassNameMap() {
		return createClientClassNameMap(true);
	}
}
