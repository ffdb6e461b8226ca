/*
 * Each encryptFile or decryptFile call reports onStart on the caller's thread, works on a new
 * thread, then posts onCompleted or onError to the main thread. Both directions use one key, read
 * or first created under a static lock, and a per-file cipher built with the stored IV. Encryption
 * deletes the plain file only after it succeeds. Either direction deletes its partial output on
 * failure.
 */
package ralrano.core.conceal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @description: 文件的本地加密存储。加密文件为同目录下的"encrypt-文件名"，明文删除；解密到应用私有缓存目录。
 * 格式：1字节版本号、12字节IV、AES-256/GCM密文。密钥首次使用时随机生成，保存在应用私有的偏好设置中。
 */
public class ConcealUtil {

	public static final String ENCRYPT_PREFIX = "encrypt-";
	private static final int VERSION = 1;
	private static final int IV_LENGTH = 12;

	private final Context mContext;
	private final ConcealListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ConcealUtil(Context context, ConcealListener listener) {
		mContext = context.getApplicationContext();
		mListener = listener;
	}

	/** 加密文件，完成后回调加密后的文件 */
	public void encryptFile(final File file) {
		run(file, true);
	}

	/** 解密文件，完成后回调解密后的文件 */
	public void decryptFile(final File file) {
		run(file, false);
	}

	private void run(final File file, final boolean encrypt) {
		// Runs on the caller's thread, before the worker starts.
		mListener.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File out = null;
				try {
					// Any exception leaves the result null, which is reported as onError.
					out = encrypt ? encrypt(file) : decrypt(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final File result = out;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							mListener.onCompleted(result);
						} else {
							mListener.onError();
						}
					}
				});
			}
		}).start();
	}

	private File encrypt(File plain) throws Exception {
		File target = new File(plain.getParentFile(), ENCRYPT_PREFIX + plain.getName());
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		OutputStream out = new FileOutputStream(target);
		try {
			// write(int) keeps only the low byte, so the header is a single byte.
			out.write(VERSION);
			out.write(iv);
			// copy closes both streams; closing the CipherOutputStream finishes the cipher and
			// writes the GCM tag.
			copy(new FileInputStream(plain), new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv)));
		} catch (Exception e) {
			out.close();
			target.delete();
			throw e;
		}
		plain.delete();
		return target;
	}

	private File decrypt(File encrypted) throws Exception {
		String name = encrypted.getName();
		File dir = new File(mContext.getCacheDir(), "conceal");
		dir.mkdirs();
		// Strips the prefix to restore the name: encrypt-a.pdf becomes conceal/a.pdf in the cache
		// directory, replacing any earlier copy.
		File target = new File(dir, name.startsWith(ENCRYPT_PREFIX) ? name.substring(ENCRYPT_PREFIX.length()) : name);
		DataInputStream in = new DataInputStream(new FileInputStream(encrypted));
		try {
			// read returns -1 on an empty file, which also fails this check.
			if (in.read() != VERSION) {
				throw new IOException("unknown format: " + encrypted);
			}
			byte[] iv = new byte[IV_LENGTH];
			in.readFully(iv);
			copy(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv)), new FileOutputStream(target));
		} catch (Exception e) {
			in.close();
			target.delete();
			throw e;
		}
		return target;
	}

	private Cipher cipher(int mode, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key(mContext), "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	/**
	 * Synchronized so two first uses cannot each generate and store a different key.
	 */
	private static synchronized byte[] key(Context context) {
		SharedPreferences pref = context.getSharedPreferences("conceal.pref", Context.MODE_PRIVATE);
		String saved = pref.getString("key", null);
		if (saved != null) {
			return Base64.decode(saved, Base64.NO_WRAP);
		}
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		// commit writes synchronously, so the key is saved before any file is encrypted with it.
		pref.edit().putString("key", Base64.encodeToString(key, Base64.NO_WRAP)).commit();
		return key;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
