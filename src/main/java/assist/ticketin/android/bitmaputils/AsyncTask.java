package assist.ticketin.android.bitmaputils;

/**
 * The background task base that VPosWebView extends; it behaves exactly like the platform's.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
