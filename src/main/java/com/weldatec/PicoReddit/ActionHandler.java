package com.weldatec.PicoReddit;

/**
 * Receives the answer of a finished FetchThread (or of a replayed saved page): the action code
 * tells which request it answers.
 */
public interface ActionHandler
{
	void handleAction(byte action);

	/**
	 * The request was stopped before its answer came.
	 */
	void requestStopped();
}
