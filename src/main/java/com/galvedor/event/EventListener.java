package com.galvedor.event;

/**
 * Receives the events of props.
 */
public interface EventListener {
	void onEvent(GEvent event);
}
