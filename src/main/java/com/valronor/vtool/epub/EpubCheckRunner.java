package com.valronor.vtool.epub;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.valronor.vtool.resources.ResourceLocator;

/**
 * Runs epubcheck's command line in process. epubcheck needs a newer Saxon than the tool's own, so
 * it is loaded child-first from the jars in the resource folder's "epubcheck" folder; anything
 * else comes from the tool's class path. The EPUB's own findings go to the log file named in the
 * arguments; a failure of the checker itself is kept in errorMessage.
 */
public class EpubCheckRunner {

	private static final String CHECKER = "com.adobe.epubcheck.tool.EpubChecker";

	public String errorMessage;

	public int run(String[] args) {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		try (URLClassLoader loader = new ChildFirstLoader(jars(), EpubCheckRunner.class.getClassLoader())) {
			thread.setContextClassLoader(loader);
			Object checker = loader.loadClass(CHECKER).getConstructor().newInstance();
			return (Integer) checker.getClass().getMethod("run", String[].class).invoke(checker, (Object) args);
		} catch (Exception | LinkageError e) {
			errorMessage = "EPUB check failed: " + (e.getCause() != null ? e.getCause() : e);
			return 1;
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	private static URL[] jars() throws MalformedURLException {
		File[] files = new File(ResourceLocator.getResourcePath("epubcheck")).listFiles((dir, name) -> name.endsWith(".jar"));
		List<URL> urls = new ArrayList<>();
		for (File file : files == null ? new File[0] : files) {
			urls.add(file.toURI().toURL());
		}
		return urls.toArray(new URL[0]);
	}

	/** Takes a class or resource from its own jars first, and only then from its parent. */
	private static class ChildFirstLoader extends URLClassLoader {

		ChildFirstLoader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> found = findLoadedClass(name);
				if (found == null) {
					try {
						found = findClass(name);
					} catch (ClassNotFoundException e) {
						found = super.loadClass(name, false);
					}
				}
				if (resolve) {
					resolveClass(found);
				}
				return found;
			}
		}

		@Override
		public URL getResource(String name) {
			URL url = findResource(name);
			return url != null ? url : super.getResource(name);
		}

		@Override
		public Enumeration<URL> getResources(String name) throws IOException {
			List<URL> urls = Collections.list(findResources(name));
			urls.addAll(Collections.list(getParent().getResources(name)));
			return Collections.enumeration(urls);
		}
	}
}
