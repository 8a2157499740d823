/*
 * Serializable snapshot of a database report: a map from table name to size built from Tabla
 * items, a separate map of size strings set from outside, descriptive strings, a function count
 * and three flags for where the report came from. The full constructor fills most fields and
 * stamps the current time. The no-argument constructor leaves all fields at their defaults for
 * setters to fill. Getters return the live maps, so changes made through them alter the report.
 */
package jalralio.xsaver;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * No serialVersionUID is declared, so changing the fields changes the default one, and reports
 * serialized before the change will not deserialize after it.
 */
public class DBReporte implements Serializable {

    private HashMap<String, Integer> map = new HashMap<>();
    /**
     * Starts empty; only setSize fills it, since neither constructor touches it.
     */
    private HashMap<String, String> size = new HashMap<>();
    private LocalDate date;
    private LocalTime time;
    /**
     * Text fields start as "NA"; the full constructor overwrites all of them except host with
     * whatever is passed, including null.
     */
    private String DB = "NA";
    private String version = "NA";
    private String soporte = "NA";
    private String reporte = "NA";
    private String empresa = "NA";
    private String subversion = "NA";
    private String lastFecha = "NA";
    private String host = "NA";
    private int funciones = 0;
    private boolean fromExtraction = false;
    /**
     * fromJALRALIO and fromInstaller change only through their setters; the full constructor sets
     * only fromExtraction.
     */
    private boolean fromJALRALIO = false;
    private boolean fromInstaller = false;

    public DBReporte(ArrayList<Tabla> lista, String DB, LocalDate date, String version, String soporte, String reporte, String empresa, String subversion, int funciones, String lastFecha, boolean fromExtraction) {
        // When two items share a table name, the later size replaces the earlier one; an empty
        // list leaves the map empty.
        lista.forEach(item -> {
            map.put(item.getTabla(), item.getSize());
        });
        this.DB = DB;
        this.date = date;
        this.version = version;
        this.soporte = soporte;
        this.reporte = reporte;
        this.empresa = empresa;
        this.subversion = subversion;
        this.funciones = funciones;
        this.lastFecha = lastFecha;
        this.fromExtraction = fromExtraction;
        // time is the moment of construction and is not passed in, while date is whatever the
        // caller gives.
        time = LocalTime.now();
    }

    /**
     * Leaves date and time null, every text field "NA", funciones 0 and all flags false.
     */
    public DBReporte() {
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public HashMap<String, String> getSize() {
        return size;
    }

    public void setSize(HashMap<String, String> size) {
        this.size = size;
    }

    public String getDB() {
        return DB;
    }

    public void setDB(String DB) {
        this.DB = DB;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSoporte() {
        return soporte;
    }

    public void setSoporte(String soporte) {
        this.soporte = soporte;
    }

    public HashMap<String, Integer> getMap() {
        return map;
    }

    public void setMap(HashMap<String, Integer> map) {
        this.map = map;
    }

    public String getReporte() {
        return reporte;
    }

    public void setReporte(String reporte) {
        this.reporte = reporte;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getSubversion() {
        return subversion;
    }

    public void setSubversion(String subversion) {
        this.subversion = subversion;
    }

    public int getFunciones() {
        return funciones;
    }

    public void setFunciones(int funciones) {
        this.funciones = funciones;
    }

    public String getLastFecha() {
        return lastFecha;
    }

    public void setLastFecha(String lastFecha) {
        this.lastFecha = lastFecha;
    }

    public boolean isFromExtraction() {
        return fromExtraction;
    }

    public void setFromExtraction(boolean fromExtraction) {
        this.fromExtraction = fromExtraction;
    }

    public boolean isFromJALRALIO() {
        return fromJALRALIO;
    }

    public void setFromJALRALIO(boolean fromJALRALIO) {
        this.fromJALRALIO = fromJALRALIO;
    }

    public boolean isFromInstaller() {
        return fromInstaller;
    }

    public void setFromInstaller(boolean fromInstaller) {
        this.fromInstaller = fromInstaller;
    }

    public LocalTime getTime() {
        return time;
    }

    public void setTime(LocalTime time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Labelled "Wrapper", it prints only some fields; size, time, host, subversion, lastFecha
        // and the flags are left out.
        return "Wrapper{" + "DB=" + DB + ", date=" + date + ", version=" + version + ", soporte=" + soporte + ", map=" + map + ", reporte=" + reporte + ", empresa=" + empresa + ", funciones=" + funciones + '}';
    }

}
