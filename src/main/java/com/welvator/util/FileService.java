/*
 * Resolves a named file inside a directory, creating the directory first when needed.
 */
package com.welvator.util;

import android.os.Environment;

import java.io.File;

public class FileService {
	public static final String PATH_PIC = Environment.getExternalStorageDirectory() + "/PowerGo/pic";

	/** 返回目录dir下名为name的文件，目录不存在时先建立 */
	public static File getFile(String dir, String name) {
		File folder = new File(dir);
		// Returns null when the directory cannot be created; the file itself is never created.
		if (!folder.exists() && !folder.mkdirs())
			return null;
		return new File(folder, name);
	}
}
