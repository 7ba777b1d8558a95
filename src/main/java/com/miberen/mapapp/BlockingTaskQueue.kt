package com.miberen.mapapp

import java.util.concurrent.LinkedBlockingQueue

/**
 * Work queue of a thread pool that holds at most [capacity] tasks: handing in a task while the
 * queue is full waits for room, so the producer is slowed down instead of tasks being rejected.
 */
class BlockingTaskQueue<E : Any>(capacity: Int) : LinkedBlockingQueue<E>(capacity) {

    override fun offer(e: E): Boolean {
        put(e)
        return true
    }
}
