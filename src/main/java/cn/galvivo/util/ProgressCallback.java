/*
 * Callback contract for start, progress and finish events. ProgressCallbackAdapter stubs start and
 * finish, so a subclass only has to implement onProgress.
 */
package cn.galvivo.util;

/**
 * 进度回调
 * 
 * 
 */
public interface ProgressCallback {
		public interface ProgressListener extends ProgressCallback{

		}
	public void onProgress(float progress);
	public void onStart(Object result);
	 abstract class ProgressCallbackAdapter implements ProgressListener {
		@Override
		public void onStart(Object result){
		};
		@Override
		public void onFinish(Object result){
		};
	}
	public void onFinish(Object result);
}
