package br.com.meldaria.mgeschedule;

/**
 * Serviço chamado pelo servidor de aplicação para iniciar e interromper o MGESchedule.
 */
public class MGEScheduleService implements MGEScheduleMBean {

	/**
	 * Carrega os JOBs configurados no classpath e inicia o agendamento.
	 */
	public void start() {
		try {
			MGESchedule.getInstance().loadJobsByClassPath();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Interrompe todos os JOBs em execução.
	 */
	public void stop() {
		MGESchedule.stop();
	}
}
