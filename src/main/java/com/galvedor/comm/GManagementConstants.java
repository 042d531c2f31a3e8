package com.galvedor.comm;

/**
 * Management transactions: serial 0, byte 127, the sub-code and its arguments. Implemented by the session
 * classes that handle them.
 */
public interface GManagementConstants {
}
