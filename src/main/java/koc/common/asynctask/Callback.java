package koc.common.asynctask;

/** 回调，UI线程 */
public interface Callback<T> {
	void onCallback(T pCallbackValue) throws Exception;
}
