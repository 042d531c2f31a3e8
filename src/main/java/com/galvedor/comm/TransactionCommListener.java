package com.galvedor.comm;

import com.galvedor.ReadTransaction;

/**
 * Receives what happens on a TransactionComm, each call on the session's Worker.
 */
public interface TransactionCommListener {
	void onCommConnected(TransactionComm comm);
	
	/**
	 * @param compressedSize the size of the message as it came over the connection.
	 */
	void onCommData(TransactionComm comm, ReadTransaction trans, int compressedSize);
	
	void onCommHeartBeat(TransactionComm comm, long pingRespTimeNanos);
	
	void onCommTimeout(TransactionComm comm, boolean readTimeout);
	
	void onCommError(TransactionComm comm, Throwable cause);
	
	void onCommClosing(TransactionComm comm);
	
	void onCommClosed(TransactionComm comm, int code, String message);
}
