/*
 * Holds the program's configuration as plain fields with defaults, each with a getter and a
 * setter. SettingsDencoder saves every declared field as an XML element named after the field and
 * restores it by calling the setter built from that name, so a field's name is its storage key and
 * each field needs a public setter taking exactly the field's type. Renaming a field orphans any
 * value already saved under the old name, and a field of a type other than String, int, long,
 * boolean, double or float makes loading print a notice and keep the default.
 */
package jalralio.xsaver;

public class Settings {
    
    /*
    *
    * Configuraciones de las conexiones de dropbox
    * 
    */    
    private String cloudFolder = "";
    private String server = "";    
    /**
     * Written to the settings file as plain element text, like every other field.
     */
    private String dbxAccessToken = "";
    private String accountImageUrl = "";    
    
    /**
     * These defaults are what open returns when the file is missing or unreadable, and what a
     * missing element leaves in place.
     */
    private String destino = ".";    
    private String lastFileUploadedId = "";
    private String rutaLastRespaldo = "";
    private String lastRespaldoMD5 = ""; 
    private String lastRespaldoSubidoMD5 = ""; 
    /**
     * Kept as text and read back as is; no format is checked here.
     */
    private String time = "15:00";  
    private String lastRespaldoTime = "Nunca";
    private String health = "EXCELENTE";
    private String logger = "";
    
    /**
     * Booleans are saved as "true" or "false" and loaded with Boolean.valueOf, so any text other
     * than a case-insensitive true loads as false.
     */
    private boolean dropBoxTokenUpgraded = false;
    private boolean compress = true;
    private boolean calendarizar = false;
    private boolean progress = true;
    /* Modo de respaldo */
    private int modo = 1; 
    private long freeSpace = 0;
    private long allocatedSpace = 0;    
    /**
     * Long fields load with Long.valueOf under the same rule, so -1 stays unless a saved number
     * replaces it.
     */
    private long maxUploadSize = -1;    

    public String getLogger() {
        return logger;
    }

    public void setLogger(String logger) {
        this.logger = logger;
    }

    public String getHealth() {
        return health;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    
    
    public boolean isProgress() {
        return progress;
    }
    
    public void setProgress(boolean progress) {
        this.progress = progress;
    }
     
    public void setAllocatedSpace(long allocatedSpace) {
        this.allocatedSpace = allocatedSpace;
    }
     
    public long getAllocatedSpace() {
        return allocatedSpace;
    }

    public void setMaxUploadSize(long maxUploadSize) {
        this.maxUploadSize = maxUploadSize;
    }

    public long getMaxUploadSize() {
        return maxUploadSize;
    }

    
    
    public void setLastRespaldoTime(String lastRespaldoTime) {
        this.lastRespaldoTime = lastRespaldoTime;
    }

    public String getLastRespaldoTime() {
        return lastRespaldoTime;
    }
                                                  
    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }
    
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
        
    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        this.modo = modo;
    }

    public String getCloudFolder() {
        return cloudFolder;
    }

    public void setCloudFolder(String cloudFolder) {
        this.cloudFolder = cloudFolder;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getDbxAccessToken() {
        return dbxAccessToken;
    }

    public void setDbxAccessToken(String dbxAccessToken) {
        this.dbxAccessToken = dbxAccessToken;
    }

    public String getAccountImageUrl() {
        return accountImageUrl;
    }

    public void setAccountImageUrl(String accountImageUrl) {
        this.accountImageUrl = accountImageUrl;
    }

    public String getDestino() {
        return destino;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public String getLastFileUploadedId() {
        return lastFileUploadedId;
    }

    public void setLastFileUploadedId(String lastFileUploadedId) {
        this.lastFileUploadedId = lastFileUploadedId;
    }

    public String getRutaLastRespaldo() {
        return rutaLastRespaldo;
    }

    public void setRutaLastRespaldo(String rutaLastRespaldo) {
        this.rutaLastRespaldo = rutaLastRespaldo;
    }

    public String getLastRespaldoMD5() {
        return lastRespaldoMD5;
    }

    public void setLastRespaldoMD5(String lastRespaldoMD5) {
        this.lastRespaldoMD5 = lastRespaldoMD5;
    }

    public String getLastRespaldoSubidoMD5() {
        return lastRespaldoSubidoMD5;
    }

    public void setLastRespaldoSubidoMD5(String lastRespaldoSubidoMD5) {
        this.lastRespaldoSubidoMD5 = lastRespaldoSubidoMD5;
    }

    public boolean isDropBoxTokenUpgraded() {
        return dropBoxTokenUpgraded;
    }

    public void setDropBoxTokenUpgraded(boolean dropBoxTokenUpgraded) {
        this.dropBoxTokenUpgraded = dropBoxTokenUpgraded;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public boolean isCalendarizar() {
        return calendarizar;
    }

    public void setCalendarizar(boolean calendarizar) {
        this.calendarizar = calendarizar;
    }
    
    
    
}
