package com.galvedor.server;

import com.galvedor.barcode.BarcodeURN;
import com.galvedor.urn.URNFactory;

/**
 * The server's start-up and shut-down of its shared services.
 */
public class ServerShell {
	
	private ServerShell() {
	}
	
	/**
	 * Registers the kinds of URN that the server makes.
	 */
	public static void initializeURNFactory() {
		URNFactory.register(BarcodeURN.NAMESPACE, BarcodeURN::new);
	}
}
