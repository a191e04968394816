package koc.common.asynctask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * onCallEarliest on the caller's (UI) thread, call() on a background thread, then onCallback
 * on the main thread. An exception is logged: if call() throws, the callback is skipped.
 */
public class AsyncTaskUtils {
	private static final String TAG = "AsyncTaskUtils";
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public static <T> void doAsync(final CallEarliest<T> pCallEarliest, final Callable<T> pCallable,
			final Callback<T> pCallback) {
		try {
			if (pCallEarliest != null) pCallEarliest.onCallEarliest();
		} catch (Exception e) {
			Log.e(TAG, "onCallEarliest", e);
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final T value;
				try {
					value = pCallable.call();
				} catch (Throwable e) {
					Log.e(TAG, "call", e);
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							if (pCallback != null) pCallback.onCallback(value);
						} catch (Exception e) {
							Log.e(TAG, "onCallback", e);
						}
					}
				});
			}
		});
	}
}
