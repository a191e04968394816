package koc.common.asynctask;

/** 最早执行，UI线程 */
public interface CallEarliest<T> {
	void onCallEarliest() throws Exception;
}
