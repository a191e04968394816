package koc.common.asynctask;

/** 后台线程 */
public interface Callable<T> {
	T call() throws Exception;
}
