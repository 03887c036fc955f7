package br.com.meldaria.mgeschedule;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ThreadLocalsRemover;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.EJBLocalObject;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Essa classe é um singleton atendendo de forma simultanea cada um
 * dos EJB schedules registrados para ser executado no servidor. Neste modelo
 * encapsulamos o isOnTime e o createJob, com isso podemos ainda individualizar
 * o schedule de cada job, classificando-os como schedule por tempo ou execução
 * por schedule do EJB.
 *
 */
public class MGESchedule {

	private HashSet allowedJobs; //SERVERHOSTSCHED      AUTO:EXEMPLO
	private String hostAllowed; //SERVERHOSTSCHED      AUTO:EXEMPLO
	private boolean paramLoaded;
	private Map<String, Collection<Thread>> threadsByEJB = new HashMap<String, Collection<Thread>>();
	private Runnable cleanUpTask;
	private JobListener jobListener;
	
	private static MGESchedule singleton;


	private MGESchedule() {}
	
	/**
	 * Created lazily on first call. stop() sets this back to null, so the next call builds a fresh
	 * instance and reloads the database parameter.
	 */
	public static MGESchedule getInstance(){
		if(singleton == null){
			singleton = new MGESchedule();
		}
		
		return singleton;
	}

	/**
	 * Verifica se o servidor é autorizado a rodar os jobs cadastrados no banco
	 *
	 * @param nameOrIP
	 * @return
	 * @throws Exception
	 */
	private boolean isAllowedServer(String nameOrIP) throws Exception {
		// Matches the configured value case-insensitively, first against the local host name and
		// then against the textual address of every local network interface.
		if (nameOrIP.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) {
			return true;
		}
		Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		while (e.hasMoreElements()) {
			NetworkInterface elem = e.nextElement();
			Enumeration<InetAddress> eIn = elem.getInetAddresses();
			while (eIn.hasMoreElements()) {
				InetAddress in = eIn.nextElement();
				if (nameOrIP.equalsIgnoreCase(in.getHostAddress())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Carrega os arquivos META-INF/mgeschedule-cfg.xml do classpath e, caso o
	 * servidor atual esteja autorizado, agenda os JOBs configurados.
	 *
	 * @throws Exception
	 */
	public void loadJobsByClassPath() throws Exception {
		// Every mgeschedule-cfg.xml visible on the classpath is processed. Each one is parsed and
		// scheduled independently.
		List<InputStream> resourceInputStream = ClasspathUtils.getResourceInputStream("META-INF/mgeschedule-cfg.xml");
		try {
			if (initPendingConfigs()) {
				for (InputStream in : resourceInputStream) {
					SAXBuilder saxBuilder = new SAXBuilder();
					Document scheduleCfg = saxBuilder.build(in);
					PendingConfig cfg = new PendingConfig(scheduleCfg);
					buildEJBJobs(cfg);
					in.close();
				}

			}
		} finally {
			for (InputStream in : resourceInputStream) {
				in.close();
			}
		}
	}

	/**
	 * Extrai os JOBs cadastrados para cada arquivo de configuração no classpath
	 *
	 * @param cfg
	 * @throws Exception
	 */
	private void buildEJBJobs(PendingConfig cfg) throws Exception {
		// An empty allowedJobs set means the parameter named no jobs, so every job in the file is
		// started.
		List ejbJobs = cfg.scheduleCfg.getRootElement().getChildren("ejb-job");
		for (Iterator ite = ejbJobs.iterator(); ite.hasNext(); ) {
			Element ejbJob = (Element) ite.next();
			String ejbName = ejbJob.getAttributeValue("name");

			if (!allowedJobs.isEmpty() && !allowedJobs.contains(ejbName)) {
				log("O Job '" + ejbName + "' não será inicializado pois o Banco de dados está configurado para ignora-lo...");
				continue;
			}

			String schedule = ejbJob.getAttributeValue("schedule");
			log("Configurando JOB para '" + ejbName + "'...");
			try {
				EJBJob job = new EJBJob(ejbName);
				if (job.initialize(schedule)) {
					// One thread per job, kept under the module name so that stop() can interrupt
					// it later.
					Thread t = new Thread(job, "MGESchedule.job:" + job.getId());
					Collection<Thread> byModule = threadsByEJB.get(cfg.moduleName);
					if (byModule == null) {
						byModule = new ArrayList<Thread>();
						threadsByEJB.put(cfg.moduleName, byModule);
					}
					byModule.add(t);
					t.start();
				} else {
					log("'" + ejbName + "' não será agendado.");
				}

			} catch (InvalidSchedule e) {
				log("'" + ejbName + "' com agendamento inválido: " + schedule);
			} catch (Exception e) {
				log("Erro ao inicializar o JOB '" + ejbName + "'.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Executa print no console
	 *
	 * @param s
	 */
	private void log(String s) {
		System.out.println("[MGESchedule] " + s);
	}

	/**
	 * Carrega o parâmetro SERVERHOSTSCHED do banco e verifica se o servidor atual
	 * está autorizado a executar os JOBs.
	 */
	private boolean initPendingConfigs() {
		try {
			setupCleanUp();
			// The parameter is read once per instance. Later classpath loads reuse the cached host
			// and job set.
			if (!paramLoaded) {
				InitialContext jndiCtx = new InitialContext();
				DataSource dataSource = (DataSource) jndiCtx.lookup("java:/MGEDS");
				allowedJobs = new HashSet();
				Connection conn = null;
				try {
					conn = dataSource.getConnection();

					// carrega as configuraçoes parametrizadas no banco referente a relação SERVERNAME:NAMEJOBS
					PreparedStatement stm = conn.prepareStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ?");
					stm.setString(1, "SERVERHOSTSCHED");
					ResultSet rs = stm.executeQuery();
					if (rs.next()) {
						hostAllowed = StringUtils.getEmptyAsNull(rs.getString(1));
						// Expected format is "host:job1,job2". For example, "srv01:JobA,JobB"
						// allows only JobA and JobB on srv01. Text without a colon is taken whole
						// as the host, with no job filter, as is "srv01:" with no jobs after the colon.
						if (hostAllowed != null && hostAllowed.indexOf(":") > -1) {
							String[] parts = hostAllowed.split(":", -1);
							String[] jobs = parts[1].split(",");
							for (String jobName : jobs) {
								jobName = StringUtils.getEmptyAsNull(jobName);
								if (jobName != null) {
									allowedJobs.add(jobName);
								}
							}
							// An empty host part leaves hostAllowed null, which lets any server
							// run the listed jobs.
							hostAllowed = StringUtils.getEmptyAsNull(parts[0]);
						}
					}
					stm.close();

				} finally {
					if (conn != null) {
						conn.close();
					}
				}
				paramLoaded = true;
			}

			// A null hostAllowed means no host restriction was configured.
			if ((hostAllowed == null || isAllowedServer(hostAllowed))) {
				return true;
			} else {
				log("O MGESchedule não será inicializado pois o Banco de dados está programado para atender somente a '" + hostAllowed + "'...");
				return false;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			IllegalStateException error = new IllegalStateException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Carrega a tarefa de CleanUp, caso exista no classpath
	 */
	private void setupCleanUp() {
		Class cleanUpTaskClass;
		try {
			// The cleanup class is optional. If loading or instantiating it fails, cleanUpTask is
			// left as it was.
			cleanUpTaskClass = ClasspathUtils.getClassFromContextClassLoader("br.com.meldaria.scheduler.CleanupTask");
			if (cleanUpTaskClass != null) {
				log("CleanUp class:" + cleanUpTaskClass.getCanonicalName());
				cleanUpTask = (Runnable) cleanUpTaskClass.newInstance();
			} else {
				log("Nenhuma CleanUp class encontrada");
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Erro ao processar Schedule de um JOB
	 */
	class InvalidSchedule extends IllegalArgumentException {
	}

	/**
	 * Representação de um schedule de um job
	 */
	class ScheduleConfig implements Serializable {
		private List fields;
		private long lastRun;
		private long timeElapse;
		private boolean fieldsIsEmpty = true;

		/**
		 * Processa a configuração de schedule informada.
		 * @param cfg
		 */
		ScheduleConfig(String cfg) {
			if (cfg == null) {
				cfg = "";
			}

			// A "&" prefix means a fixed interval in milliseconds. For example, "&60000" runs once
			// more than 60000 ms have passed since the last run. Zero is rejected.
			if (cfg.startsWith("&")) {
				//Conta o tempo passado desde a última execução (Em tempo único)
				timeElapse = Long.parseLong(cfg.substring(1));
				if (timeElapse == 0) {
					throw new InvalidSchedule();
				}
			} else {
				//Conta o tempo baseado nos campos m H d M D (Em tempo estratificado)
				StringTokenizer tok = new StringTokenizer(cfg, " ");
				int[] calendarFields = {Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.DAY_OF_WEEK};
				int i = 0;
				fields = new ArrayList();
				while (tok.hasMoreTokens() && i < calendarFields.length) {
					fields.add(new ScheduleField(tok.nextToken(), calendarFields[i++]));
				}
				// Exactly five fields are required.
				if (fields.size() != 5 || tok.hasMoreTokens()) {
					throw new InvalidSchedule();
				}

				//Verifica se todos os campos são curinga (-1), o que define o intervalo de espera do JOB.
				Iterator ite = fields.iterator();
				while(ite.hasNext()){
					ScheduleField field = (ScheduleField)ite.next();
					for(int x = 0; x < field.valuesList.length; x++){
						int value = field.valuesList[x];
						if(value != -1){
							fieldsIsEmpty = false;
							break;
						}
					}
				}
			}
		}

		/**
		 * Verifica se o horário atual bate com o cadastrado no schedule.
		 * @param c
		 * @return
		 */
		boolean isOnTime(Calendar c) {
			// lastRun starts at 0, so an interval job runs on its first check. It is stamped when
			// the check passes, not when the job ends.
			if (timeElapse > 0) {
				long now = System.currentTimeMillis();
				//Verifica se e o momento de rodar o JOB com base no tempo passado de sua última execução
				if (now - lastRun > timeElapse) {
					lastRun = now;
					return true;
				}
				return false;
			} else{
				//Verifica se e o momento de rodar o JOB com base no calendário registrado
				for (Iterator ite = fields.iterator(); ite.hasNext(); ) {
					ScheduleField field = (ScheduleField) ite.next();
					if (!field.isOnTime(c)) {
						return false;
					}
				}
				// A calendar job runs once per matching minute; lastRun keeps the start of that minute.
				long minute = c.getTimeInMillis() / 60000 * 60000;
				if (minute == lastRun) {
					return false;
				}
				lastRun = minute;
			}
			return true;
		}
	}

	private static final long MAX_TIME_TO_STOP_JOB = 60000;

	/**
	 * Representação de um JOB
	 */
	private abstract class ScheduledJob implements Runnable {
		String id;
		ScheduleConfig scheduleConfig;

		public ScheduledJob(String id) {
			this.id = id;
		}

		/**
		 * Ciclo de execução de um JOB
		 */
		public void run() {
			try {
				Calendar c = new GregorianCalendar();
				// Poll period: 100 ms for interval schedules, 60000 ms for all-wildcard calendars,
				// 10000 ms otherwise.
				long timeToSleep = scheduleConfig.timeElapse > 0? 100:
						scheduleConfig.fieldsIsEmpty? 60000:10000;
				// stop() interrupts this thread. An interrupted sleep throws, which is caught
				// below and ends the job.
				while (!Thread.currentThread().isInterrupted()) {
					c.setTimeInMillis(System.currentTimeMillis());
					if (isOnTime(c)) {
						try{
							// An exception escaping doJob still runs the cleanup, then ends this
							// job's thread through the outer catch.
							doJob();
						}finally {
							//Garantir a execução do cleanup.
							notifyCleanUp();
							ThreadLocalsRemover remover = new ThreadLocalsRemover();
							remover.addPackagePrefix("net.sf.jasperreports");
							remover.addPackagePrefix("com.meldaria");
							remover.addPackagePrefix("br.com.meldaria");
							remover.removeThreadLocals();
						}
					}
					Thread.sleep(timeToSleep);
				}
			} catch (Throwable e) {
				log(String.format("JOB \"%s\" finalizado. (%s)", id, e.getMessage()));
			}
		}

		abstract void doJob() throws Exception;

		String getId() {
			return id;
		}

		abstract boolean isOnTime(Calendar c) throws Exception;

		void setScheduleConfig(ScheduleConfig conf){
			scheduleConfig = conf;
		}
	}

	/**
	 * Classe para abstrair a execução de um JOB de EJB
	 */
	private class EJBJob extends ScheduledJob {
		private Object delegateInstance;
		private Object homeInterface;
		private Method createMethod;
		private Method getScheduleConfigMethod;
		private Method onScheduleMethod;
		private Method removeMethod;

		/**
		 * Instancia a referenciação de um EJB para o Schedule
		 */
		EJBJob(String ejbName) throws Exception {
			super(ejbName);
		}

		/**
		 * Instancia o EJB e invoca o método onSchedule por reflection,
		 * removendo a instância ao final.
		 *
		 * @throws Exception
		 */
		public void doJob() throws Exception {
			EJBLocalObject bean = null;
			try {
				if(jobListener != null){
					jobListener.beforeRun();
				}
				// A new bean is created for each run and removed in the finally block.
				bean = (EJBLocalObject) createMethod.invoke(homeInterface);
				onScheduleMethod.invoke(bean);
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace();
				if (e.getCause() instanceof RuntimeException) {
					throw e;
				}
			}finally {
				// afterRun is called only for listeners that also implement JobListenerAfter.
				if(jobListener instanceof JobListenerAfter && jobListener != null){
					((JobListenerAfter)jobListener).afterRun();
				}
				
				if (bean != null) {
					removeMethod.invoke(bean);
				}
			}
		}

		/**
		 * Verifica se o EJB possui configuração de schedule pré cadastrada.
		 *
		 * @param schedule
		 * @return
		 * @throws Exception
		 */
		boolean initialize(String schedule) throws Exception {
			InitialContext ctx = new InitialContext();
			// The JNDI name is the job name plus "Local". For example, job "Foo" is looked up as
			// "FooLocal".
			homeInterface = ctx.lookup(id + "Local");
			createMethod = homeInterface.getClass().getMethod("create");
			// A probe instance is created so the bean's methods can be resolved by reflection.
			delegateInstance = createMethod.invoke(homeInterface);
			onScheduleMethod = delegateInstance.getClass().getMethod("onSchedule");
			removeMethod = delegateInstance.getClass().getMethod("remove");

			//Caso seja null então verificamos no EJB se este possui um Schedule cadastrado.
			if (schedule == null) {
				getScheduleConfigMethod = delegateInstance.getClass().getMethod("getScheduleConfig");
				schedule = (String) getScheduleConfigMethod.invoke(delegateInstance);
			}
			removeMethod.invoke(delegateInstance);
			//Cria um config com o schedule encontrado.
			if (schedule != null) {
				scheduleConfig = new ScheduleConfig(schedule);
			} 
			
			// False when neither the XML nor the bean gives a schedule. The caller then skips the
			// job.
			return schedule != null;
		}

		boolean isOnTime(Calendar c) throws Exception {
			return scheduleConfig.isOnTime(c);
		}
	}

	private class PendingConfig implements Serializable {

		Document scheduleCfg;
		String moduleName;

		public PendingConfig(Document scheduleCfg) {
			this.scheduleCfg = scheduleCfg;
		}

		public Document getScheduleCfg() {
			return scheduleCfg;
		}
	}

	/**
	 * One field of a calendar schedule. A "*" anywhere in the list turns the field into a single
	 * wildcard (-1). For example, "5,*" becomes [-1].
	 */
	private class ScheduleField implements Serializable {
		int[] valuesList; /* Valores validos para o calendarField */
		int calendarField;

		ScheduleField(String values, int calendarField) {
			this.calendarField = calendarField;
			StringTokenizer tok = new StringTokenizer(values, ",");
			valuesList = new int[tok.countTokens()];
			for (int i = 0; tok.hasMoreTokens();) {
				String value = tok.nextToken().trim();
				if("*".equals(value)){
					if(valuesList.length > 1){
						valuesList = new int[1];
					}
					 valuesList[0] = -1;
					 break;
				}else{
					valuesList[i++] = Integer.parseInt(value);
				}
			}
		}

		boolean isOnTime(Calendar c) {
			int calendarValue = c.get(calendarField);
			for (int i = 0; i < valuesList.length; i++) {
				// -1 matches any value, so a literal "-1" in the configuration also acts as a
				// wildcard.
				if(valuesList[i] == -1 || valuesList[i] == calendarValue){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Executa a tarefa de CleanUp, caso configurada.
	 */
	public void notifyCleanUp() {
		if (cleanUpTask != null) {
			try {
				cleanUpTask.run();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Método para interromper os JOB que estão rodando no servidor.
	 *
	 */
	public static synchronized void stop(){
		if(singleton != null){
			System.out.println("[MGESchedule] Finalizando JOBs.");
			try{
				for (Iterator<Map.Entry<String, Collection<Thread>>> ite = singleton.threadsByEJB.entrySet().iterator(); ite.hasNext(); ) {
					Map.Entry<String, Collection<Thread>> threadsOfModule = ite.next();
					Collection<Thread> jobs = threadsOfModule.getValue();
					for (Thread job : jobs) {
						job.interrupt();
					}
				}

				long iniStopTime = System.currentTimeMillis();
				while (iniStopTime + MAX_TIME_TO_STOP_JOB > System.currentTimeMillis() && hasActiveJob()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}catch (Exception ignored) {}
			
			singleton = null;
		}
	}

	/**
	 * Método para verificar se tem um JOB ativo rodando.
	 *
	 * @return
	 */
	private static boolean hasActiveJob() {
		// Reads singleton directly, so it is only valid while singleton is set, as inside stop().
		for (Iterator<Map.Entry<String, Collection<Thread>>> ite = singleton.threadsByEJB.entrySet().iterator(); ite.hasNext(); ) {
			Map.Entry<String, Collection<Thread>> threadsOfModule = ite.next();
			Collection<Thread> jobs = threadsOfModule.getValue();
			for (Thread job : jobs) {
				if (job.isAlive()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public JobListener getJobListener() {
		return jobListener;
	}

	public void setJobListener(JobListener jobListener) {
		this.jobListener = jobListener;
	}
	
	public interface JobListenerAfter extends JobListener{
		void afterRun();
	}
	
	public interface JobListener{
		void beforeRun();
	}
}
