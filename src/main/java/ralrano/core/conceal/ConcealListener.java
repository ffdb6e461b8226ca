/*
 * Callbacks for one encrypt or decrypt job: its start, the resulting file, or a failure.
 */
package ralrano.core.conceal;

import java.io.File;

/**
 * @description: 文件加密、解密的回调，在主线程调用
 */
public interface ConcealListener {

	void onStart();

	void onCompleted(File file);

	void onError();
}
