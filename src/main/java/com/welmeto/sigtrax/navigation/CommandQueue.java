/*
 * Runs commands one at a time: enqueue starts a command at once only when none is busy, and
 * complete() frees the queue and starts the next one. All methods share one reentrant lock, so a
 * complete() called inside run() starts the next command nested within that call.
 */
package com.welmeto.sigtrax.navigation;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs GATT commands one at a time. A command starts its request; the callback that ends the
 * request calls complete(), which starts the next command. A command may also call complete()
 * from inside its own run().
 */
public class CommandQueue {
    private final Queue<Runnable> commands = new LinkedList<Runnable>();
    private boolean busy = false;

    public synchronized void enqueue(Runnable command) {
        commands.offer(command);
        if (!busy)
            runNext();
    }

    public synchronized void complete() {
        busy = false;
        runNext();
    }

    public synchronized void clear() {
        commands.clear();
        // Resetting busy lets the next enqueue start its command at once.
        busy = false;
    }

    private void runNext() {
        Runnable command = commands.poll();
        if (command == null)
            return;
        busy = true;
        command.run();
    }
}
