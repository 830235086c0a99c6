package kd.epm.eb.common.utils.base;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

/** 文件增强工具类 */
public class FilePlusUtils {
	
	/**
	 * 文件追加
	 * 每段内容后追加换行
	 */
	public static void append(String filePathString, String... contentStringArray) {
		// Any failure, including an I/O error, is rethrown wrapped in IllegalArgumentException.
		try {
			if (ArrayUtils.isEmpty(contentStringArray)) {
				return;
			}
			// The path is used as given, directory part included; a relative path is resolved
			// against the working directory.
			File file = new File(filePathString);
			if (file.getParentFile() != null) {
				FileUtils.forceMkdir(file.getParentFile());
			}
			if (!file.exists() && !file.createNewFile()) {
				throw new IllegalArgumentException("Fail to create file: " + filePathString);
			}
			for (String contentString : contentStringArray) {
				// Each piece is followed by its own newline; an empty or null array leaves the
				// file untouched.
				FileUtils.write(file, contentString, StandardCharsets.UTF_8, true);
				FileUtils.write(file, "\n", StandardCharsets.UTF_8, true);
			}
		} catch (Throwable throwable) {
			throw new IllegalArgumentException(throwable);
		}
	}
}
