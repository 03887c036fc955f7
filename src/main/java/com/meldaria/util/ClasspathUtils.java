package com.meldaria.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Utilitários para acesso a classes e recursos pelo class loader de contexto da thread.
 */
public class ClasspathUtils {

	/**
	 * Abre um stream para cada recurso com o nome informado visível no classpath (todos os jars e
	 * pastas, não somente o primeiro).
	 *
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public static List<InputStream> getResourceInputStream(String name) throws IOException {
		List<InputStream> streams = new ArrayList<InputStream>();
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(name);
		while (urls.hasMoreElements()) {
			streams.add(urls.nextElement().openStream());
		}
		return streams;
	}

	/**
	 * Carrega a classe pelo class loader de contexto da thread.
	 *
	 * @param className
	 * @return a classe, ou null quando ela não existe no classpath
	 */
	public static Class<?> getClassFromContextClassLoader(String className) {
		try {
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
