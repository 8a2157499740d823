package jalralio.xsaver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class DBCheck {
	
	public static ArrayList<String> getArchivosFaltantesPerformance(File performance){
		HashMap<String,Boolean> archivos = new HashMap<>();
		archivos.put("cond_instances.frm", false);
		archivos.put("db.opt", false);
		archivos.put("events_waits_current.frm", false);
		archivos.put("events_waits_history.frm", false);
		archivos.put("events_waits_history_long.frm", false);
		archivos.put("events_waits_summary_by_instance.frm", false);
		archivos.put("events_waits_summary_by_thread_by_event_name.frm", false);
		archivos.put("events_waits_summary_global_by_event_name.frm", false);
		archivos.put("file_instances.frm", false);
		archivos.put("file_summary_by_event_name.frm", false);
		archivos.put("file_summary_by_instance.frm", false);
		archivos.put("mutex_instances.frm", false);
		archivos.put("performance_timers.frm", false);
		archivos.put("rwlock_instances.frm", false);
		archivos.put("setup_consumers.frm", false);
		archivos.put("setup_instruments.frm", false);
		archivos.put("setup_timers.frm", false);
		archivos.put("threads.frm", false);
		ArrayList<File> x = FileUtils.listFiles(performance, null, true).stream().collect(Collectors.toCollection(ArrayList::new));
		
		//Crea un Hash de los archivos en la carpeta performance.
		HashMap<String,Boolean> hash = new HashMap<>();
		//Para cada archivo colocarlo en el HashMap
		x.stream().forEach(i->{
			Boolean b = hash.put(i.getName(),Boolean.FALSE);
		});
		final ArrayList<String> faltantes = new ArrayList<>();
		//comparar archivos
		archivos.keySet().stream().forEach(key->{
			if(!hash.containsKey(key))
				faltantes.add(key);
		});
		return faltantes;
	}
	
	
	public static ArrayList<String> getArchivosFaltantesMySQL(File mysql){
		HashMap<String,Boolean> archivos = new HashMap<>();
		archivos.put("columns_priv.frm", false);
		archivos.put("columns_priv.MYI", false);
		archivos.put("db.frm", false);
		archivos.put("db.MYD", false);
		archivos.put("db.MYI", false);
		archivos.put("event.frm", false);
		archivos.put("event.MYI", false);
		archivos.put("func.frm", false);
		archivos.put("func.MYI", false);
		archivos.put("general_log.CSM", false);
		archivos.put("general_log.frm", false);
		archivos.put("help_category.frm", false);
		archivos.put("help_category.MYD", false);
		archivos.put("help_category.MYI", false);
		archivos.put("help_keyword.frm", false);
		archivos.put("help_keyword.MYD", false);
		archivos.put("help_keyword.MYI", false);
		archivos.put("help_relation.frm", false);
		archivos.put("help_relation.MYD", false);
		archivos.put("help_relation.MYI", false);
		archivos.put("help_topic.frm", false);
		archivos.put("help_topic.MYD", false);
		archivos.put("help_topic.MYI", false);
		archivos.put("host.frm", false);
		archivos.put("host.MYD", false);
		archivos.put("host.MYI", false);
		archivos.put("ndb_binlog_index.frm", false);
		archivos.put("ndb_binlog_index.MYI", false);
		archivos.put("plugin.frm", false);
		archivos.put("plugin.MYI", false);
		archivos.put("proc.frm", false);
		archivos.put("proc.MYD", false);
		archivos.put("proc.MYI", false);
		archivos.put("procs_priv.frm", false);
		archivos.put("procs_priv.MYI", false);
		archivos.put("proxies_priv.frm", false);
		archivos.put("proxies_priv.MYD", false);
		archivos.put("proxies_priv.MYI", false);
		archivos.put("servers.frm", false);
		archivos.put("servers.MYI", false);
		archivos.put("slow_log.CSM", false);
		archivos.put("slow_log.frm", false);
		archivos.put("tables_priv.frm", false);
		archivos.put("tables_priv.MYI", false);
		archivos.put("time_zone.frm", false);
		archivos.put("time_zone.MYI", false);
		archivos.put("time_zone_leap_second.frm", false);
		archivos.put("time_zone_leap_second.MYI", false);
		archivos.put("time_zone_name.frm", false);
		archivos.put("time_zone_name.MYI", false);
		archivos.put("time_zone_transition.frm", false);
		archivos.put("time_zone_transition.MYI", false);
		archivos.put("time_zone_transition_type.frm", false);
		archivos.put("time_zone_transition_type.MYI", false);
		archivos.put("user.frm", false);
		archivos.put("user.MYD", false);
		archivos.put("user.MYI", false);
		ArrayList<File> x = FileUtils.listFiles(mysql, null, true).stream().collect(Collectors.toCollection(ArrayList::new));
		
		//Crea un Hash de los archivos en la carpeta mysql.
		HashMap<String,Boolean> hash = new HashMap<>();
		//Para cada archivo colocarlo en el HashMap
		x.stream().forEach(i->{
			Boolean b = hash.put(i.getName(),Boolean.FALSE);
		});
		final ArrayList<String> faltantes = new ArrayList<>();
		//comparar archivos
		archivos.keySet().stream().forEach(key->{
			if(!hash.containsKey(key))
				faltantes.add(key);
		});
		return faltantes;
	}
	
}
