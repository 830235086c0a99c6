/*
 * Lists the fully qualified names of top-level classes in a package by asking the class loader for
 * every resource root of that package path. Directory roots are walked through collectFromDir and
 * jar roots through collectFromJar. Both append into one shared list, which is returned even when
 * an IOException stops the scan partway.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 类扫描工具
 */
public class ClassUtil {

    private static final Log log = LogFactory.getLog(ClassUtil.class);

    private static final String CLASS_SUFFIX = ".class";

    /**
     * 获取包下所有类的全名（含从目录与 jar 中找到的类，不含内部类）
     *
     * @param packageName  包名
     * @param childPackage 是否包含子包
     * @return 类全名列表，可修改
     */
    public static List<String> getClazzName(String packageName, boolean childPackage) {
        List<String> names = new ArrayList<>(16);
        String packagePath = packageName.replace('.', '/');
        // Prefers the thread's context class loader and falls back to this class's own loader when
        // none is set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassUtil.class.getClassLoader();
        }
        try {
            // getResources can return several roots for one package; names found in each are all
            // appended, with no removal of duplicates.
            Enumeration<URL> urls = loader.getResources(packagePath);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // Decodes URL escapes such as %20, so paths with spaces map to a real
                    // directory; roots with other protocols are skipped.
                    String path = URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8.name());
                    collectFromDir(new File(path), packageName, childPackage, names);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile();
                    collectFromJar(jarFile, packagePath, childPackage, names);
                }
            }
        } catch (IOException e) {
            log.error(e);
        }
        return names;
    }

    private static void collectFromDir(File dir, String packageName, boolean childPackage, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            if (file.isDirectory()) {
                if (childPackage) {
                    // The sub-package name is built by appending the directory name; the recursion
                    // passes true because subdirectories are entered only when childPackage is
                    // true.
                    collectFromDir(file, packageName + "." + fileName, true, names);
                }
            } else if (fileName.endsWith(CLASS_SUFFIX) && fileName.indexOf('$') < 0) {
                names.add(packageName + "." + fileName.substring(0, fileName.length() - CLASS_SUFFIX.length()));
            }
        }
    }

    private static void collectFromJar(JarFile jarFile, String packagePath, boolean childPackage, List<String> names) {
        String prefix = packagePath + "/";
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            String entryName = entries.nextElement().getName();
            if (!entryName.startsWith(prefix) || !entryName.endsWith(CLASS_SUFFIX) || entryName.indexOf('$') >= 0) {
                continue;
            }
            String rest = entryName.substring(prefix.length());
            // Without child packages, any '/' after the prefix marks a sub-package: with prefix
            // kd/epm/, kd/epm/Foo.class gives kd.epm.Foo while kd/epm/sub/Bar.class is skipped.
            if (!childPackage && rest.indexOf('/') >= 0) {
                continue;
            }
            names.add(entryName.substring(0, entryName.length() - CLASS_SUFFIX.length()).replace('/', '.'));
        }
    }
}
