package com.meldaria.util;

/**
 * Utilitários para tratamento de textos.
 */
public class StringUtils {

	/**
	 * Retorna o texto sem espaços nas pontas, ou null quando ele é nulo ou vazio.
	 *
	 * @param s
	 * @return
	 */
	public static String getEmptyAsNull(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		return s.trim();
	}
}
