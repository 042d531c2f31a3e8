package com.galvedor;

/**
 * The platform's common constants, implemented by its session classes.
 */
public interface GConstants {
}
