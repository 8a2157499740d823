package jalralio.xsaver;

public class Enumerator {
	
	public static enum SistemaOperativo{
		WINDOWS,
		LINUX,
		MAC,
		UNKNOW
	}
	
	public static enum Result {
		NULL,
		INVALID_BACKUP,
		ERROR,
		DB_ERROR,
		DB404,
		INCOMPLETE,
		OK,
		FAIL,
		IOFAIL
	}
	
}
