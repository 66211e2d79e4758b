package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh request code on each call, so PendingIntents never replace each other. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
