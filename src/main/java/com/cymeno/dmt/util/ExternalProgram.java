package com.cymeno.dmt.util;

import com.cymeno.dmt.ui.listeners.ProgramCloseHandler;

/**
 * Runs an external command in its own thread and tells the handler when it ends.
 */
public class ExternalProgram extends Thread {
	private final String command;
	private final ProgramCloseHandler handler;

	public ExternalProgram(String command, ProgramCloseHandler handler) {
		this.command = command;
		this.handler = handler;
	}

	@Override
	public void run() {
		DmtUtils.executeCommand(command);
		// Runs on this worker thread once executeCommand returns, whatever it returned, not on the
		// Swing thread.
		handler.programStopped(command);
	}
}
