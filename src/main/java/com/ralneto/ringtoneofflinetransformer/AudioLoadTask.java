package com.ralneto.ringtoneofflinetransformer;

import android.os.AsyncTask;

/**
 * A track info load behind the progress dialog; the screens keep the running one to cancel it.
 */
abstract class AudioLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
