/*
 * Runs a command by id as a Runnable: run() asks canExecute, then calls execute and reports the
 * outcome through onFinished, or calls onSkipped when the check fails.
 */
package com.elnorel.android.commands;

/**
 * Command
 */
public abstract class Command implements Runnable {

    public final long commandId;

    /**
     * Default constructor
     */
    public Command(long commandId) {
        this.commandId = commandId;
    }

    @Override
    public final void run() {

        if (canExecute(commandId)) {

            long result;
            boolean successful;

            try {
                result = execute(commandId);
                // Any positive result counts as success, such as an uploaded id. Zero or less
                // counts as failure.
                successful = result > 0;
            } catch (Throwable t) {
                // Subclasses still get onFinished with -1 before the throwable is rethrown.
                onFinished(commandId, false, -1);
                throw t;
            }

            onFinished(commandId, successful, result);
        } else {
            onSkipped();
        }
    }

    public abstract long execute(long commandId);

    public abstract void onSkipped();

    public void onFailure(long commandId, int percent) {
    }

    public abstract void onFinished(long commandId, boolean successful, long results);

    public abstract boolean canExecute(long commandId);
}
