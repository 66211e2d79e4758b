package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.os.AsyncTask;

/**
 * The type the screens hold their running track info lookup by; they only cancel it, with
 * interruption, when the progress dialog is cancelled or the screen is destroyed.
 */
public abstract class AsyncWorker<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
