package br.com.meldaria.mgeschedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Exemplo que faz o papel do servidor de aplicação, e nada além disso: JNDI (simple-jndi), o
 * DataSource java:/MGEDS (H2 em memória, com a tabela TSIPAR) e os EJBs dos JOBs. Não é um
 * servidor de aplicação.
 *
 * Uso: ExampleServer segundos SERVERHOSTSCHED|- Job[=schedule]...
 */
public class ExampleServer {

	/** Quantidade de execuções de cada JOB, por nome. */
	public static final Map<String, Integer> RUNS = new ConcurrentHashMap<String, Integer>();

	public static void main(String[] args) throws Exception {
		bind(args[1], Arrays.copyOfRange(args, 2, args.length));
		MGEScheduleService service = new MGEScheduleService();
		service.start();
		Thread.sleep(Long.parseLong(args[0]) * 1000);
		service.stop();
	}

	/**
	 * Registra no JNDI o DataSource com o SERVERHOSTSCHED informado ("-" para nenhuma linha) e um
	 * home para cada JOB, dado como "Nome" ou "Nome=schedule".
	 */
	public static void bind(String serverHostSched, String... jobs) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:mgeds;DB_CLOSE_DELAY=-1");
		Connection conn = dataSource.getConnection();
		try {
			conn.createStatement().execute("CREATE TABLE IF NOT EXISTS TSIPAR (CHAVE VARCHAR(100) PRIMARY KEY, TEXTO VARCHAR(4000))");
			conn.createStatement().execute("DELETE FROM TSIPAR");
			if (!"-".equals(serverHostSched)) {
				PreparedStatement stm = conn.prepareStatement("INSERT INTO TSIPAR (CHAVE, TEXTO) VALUES (?, ?)");
				stm.setString(1, "SERVERHOSTSCHED");
				stm.setString(2, serverHostSched);
				stm.executeUpdate();
			}
		} finally {
			conn.close();
		}
		InitialContext ctx = new InitialContext();
		ctx.rebind("java:/MGEDS", dataSource);
		for (String job : jobs) {
			String[] parts = job.split("=", 2);
			ctx.rebind(parts[0] + "Local", new JobHome(parts[0], parts.length > 1 ? parts[1] : null));
		}
	}

	/**
	 * Home local de um JOB.
	 */
	public static class JobHome {
		private final String name;
		private final String schedule;

		JobHome(String name, String schedule) {
			this.name = name;
			this.schedule = schedule;
		}

		public JobBean create() {
			return new JobBean(this);
		}
	}

	/**
	 * EJB de um JOB: registra cada execução em RUNS.
	 */
	public static class JobBean implements EJBLocalObject {
		private final JobHome home;

		JobBean(JobHome home) {
			this.home = home;
		}

		public void onSchedule() {
			System.out.println("[ExampleServer] " + home.name + " executado às " + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
			RUNS.merge(home.name, 1, Integer::sum);
		}

		public String getScheduleConfig() {
			return home.schedule;
		}

		public void remove() {
		}

		public EJBLocalHome getEJBLocalHome() {
			return null;
		}

		public Object getPrimaryKey() {
			return null;
		}

		public boolean isIdentical(EJBLocalObject obj) {
			return obj == this;
		}
	}
}
