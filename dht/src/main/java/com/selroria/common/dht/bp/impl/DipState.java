/*
 * Holds a DipTask's result (raw matches, converted listings or an interruption) plus a volatile
 * finished flag for readers on other threads.
 */
package com.selroria.common.dht.bp.impl;

import java.util.List;
import java.util.Set;

/**
 * Result holder filled in by a DipTask.
 *
 */
class DipState
{
    private volatile boolean finished;
    Set matches;
    List listings;
    InterruptedException interruption;
    final boolean isDone()
    {
        return finished;
    }
    final void done()
    {
        finished = true;
    }
}
