/*
 * Checks a data directory against a fixed list of expected file names and returns the names it
 * cannot find. Each method puts its expected names in a map, walks the whole folder tree with
 * Files.find to collect every regular file, records their bare names in a second map, then keeps
 * each expected name that map lacks. The two methods share no state and differ only in their name
 * lists, so a change to the matching logic must be made in both.
 */
package jalralio.xsaver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;

/**
 * Lists which expected table files are absent from a data directory.
 */
public class DBCheck {

    /**
     * Returns the names from the fixed list that appear nowhere under the folder, as a recursive
     * search at any depth. An empty result means every name was found.
     */
    public static ArrayList<String> getArchivosFaltantesPerformance(File performance) throws IOException {
        // Only the keys matter; they act as a set of the 18 expected names, so a repeated put
        // would still count once.
        HashMap<String, Boolean> archivos = new HashMap<>();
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
        // For example, a folder holding every listed file except threads.frm yields a result of
        // exactly [threads.frm].
        archivos.put("threads.frm", false);
        // Matching is by bare file name, so a file with the right name in any subfolder counts as
        // present. An unreadable folder throws IOException.
        ArrayList<File> encontrados = Files.find(Paths.get(performance.getAbsolutePath()),
                Integer.MAX_VALUE,
                (filePath, fileAttr) -> fileAttr.isRegularFile()).map(i -> i.toFile())
                .collect(Collectors.toCollection(ArrayList::new));
        // Holds each bare name found, so a name that appears in several subfolders is stored once
        // and still counts as present.
        HashMap<String, Boolean> hash = new HashMap<>();
        // Only the keys of this map are used; the Boolean values are never read.
        encontrados.stream().forEach(i -> {
            hash.put(i.getName(), false);
        });
        ArrayList<String> faltantes = new ArrayList<>();
        // HashMap key order is unspecified, so the order of the missing names is not stable.
        archivos.keySet().stream().forEach(key -> {
            // Because the walk keeps only regular files, a directory that happens to carry an
            // expected name does not count as present.
            if (!hash.containsKey(key)) {
                faltantes.add(key);
            }
        });
        // A new list is built on each call; it is empty when the folder holds every name and holds
        // every expected name when nothing matches.
        return faltantes;
    }

    /**
     * Same check against the expected files of the mysql system schema; names are compared
     * case-sensitively, so db.myd does not match db.MYD.
     */
    public static ArrayList<String> getArchivosFaltantesMySQL(File mysql) throws IOException {
        // This list mixes .frm, .MYD, .MYI and .CSM names, and some tables appear without a .MYD
        // entry, so for those only the listed extensions are checked.
        HashMap<String, Boolean> archivos = new HashMap<>();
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
        // No FileVisitOption is passed, so the walk does not follow symbolic links into linked
        // folders; a path that does not exist makes Files.find throw.
        ArrayList<File> encontrados = Files.find(Paths.get(mysql.getAbsolutePath()),
                Integer.MAX_VALUE,
                (filePath, fileAttr) -> fileAttr.isRegularFile()).map(i -> i.toFile())
                .collect(Collectors.toCollection(ArrayList::new));
        // Filled exactly as in the performance check, keyed by bare file name.
        HashMap<String, Boolean> hash = new HashMap<>();
        encontrados.stream().forEach(i -> {
            hash.put(i.getName(), false);
        });
        ArrayList<String> faltantes = new ArrayList<>();
        // For example, a folder holding only user.frm and user.MYD yields the other 55 expected
        // names, user.MYI among them.
        archivos.keySet().stream().forEach(key -> {
            if (!hash.containsKey(key)) {
                faltantes.add(key);
            }
        });
        // An empty list means every listed file exists somewhere under the folder, not that the
        // files are readable or valid.
        return faltantes;
    }
}
