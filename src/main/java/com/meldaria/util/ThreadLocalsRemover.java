package com.meldaria.util;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Remove da thread atual os thread-locals cuja classe do ThreadLocal ou do valor pertence a um
 * dos pacotes informados. No Java 9 ou superior requer
 * --add-opens java.base/java.lang=ALL-UNNAMED.
 */
public class ThreadLocalsRemover {
	private List<String> packagePrefixes = new ArrayList<String>();

	/**
	 * Inclui um prefixo de pacote cujos thread-locals serão removidos.
	 *
	 * @param prefix
	 */
	public void addPackagePrefix(String prefix) {
		packagePrefixes.add(prefix);
	}

	/**
	 * Remove da thread atual os thread-locals dos pacotes configurados. Uma falha é apenas
	 * registrada no log, nunca propagada.
	 */
	public void removeThreadLocals() {
		try {
			List<ThreadLocal<?>> toRemove = new ArrayList<ThreadLocal<?>>();
			for (String mapName : new String[] {"threadLocals", "inheritableThreadLocals"}) {
				Object map = getFieldValue(Thread.class, mapName, Thread.currentThread());
				if (map == null) {
					continue;
				}
				for (Object entry : (Object[]) getFieldValue(map.getClass(), "table", map)) {
					if (entry == null) {
						continue;
					}
					ThreadLocal<?> threadLocal = (ThreadLocal<?>) ((Reference<?>) entry).get();
					Object value = getFieldValue(entry.getClass(), "value", entry);
					if (threadLocal != null && (isMatch(threadLocal) || isMatch(value))) {
						toRemove.add(threadLocal);
					}
				}
			}
			// Removidos somente após a leitura, pois remove() reorganiza a tabela.
			for (ThreadLocal<?> threadLocal : toRemove) {
				threadLocal.remove();
			}
		} catch (Exception e) {
			System.out.println("[ThreadLocalsRemover] Falha ao remover thread-locals: " + e);
		}
	}

	private boolean isMatch(Object o) {
		if (o != null) {
			for (String prefix : packagePrefixes) {
				if (o.getClass().getName().startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Object getFieldValue(Class<?> type, String name, Object target) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
