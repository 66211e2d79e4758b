package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/**
 * What the screens hold of a bound AudioCacheService. It lists no methods: the screens call the
 * service itself and keep this only to know whether the cache connection is still up.
 */
public interface AudioCacheApi {
}
