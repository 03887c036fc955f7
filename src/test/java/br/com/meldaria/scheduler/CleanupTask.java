package br.com.meldaria.scheduler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tarefa de CleanUp da aplicação que implanta os JOBs (aqui, somente a dos testes): conta as
 * execuções.
 */
public class CleanupTask implements Runnable {

	public static final AtomicInteger RUNS = new AtomicInteger();

	public void run() {
		RUNS.incrementAndGet();
	}
}
