/*
 * Holds six strings, a dump value and a mysql value for each of Mac, Windows and Linux, set
 * together by the constructor and read or replaced one at a time through getters and setters;
 * being Serializable, an instance can be written and read back with Java object serialization.
 */
package jalralio.xsaver;

import java.io.Serializable;

public class Descarga implements Serializable{
	
	String dumpMac;
	String dumpWindows;
	String dumpLinux;
	String mysqlMac;
	String mysqlWindows;
	String mysqlLinux;

	/**
	 * Arguments are stored as given, in the same Mac, Windows, Linux order for both groups, so
	 * swapping two arguments silently swaps platforms.
	 */
	public Descarga(String dumpMac, String dumpWindows, String dumpLinux, String mysqlMac, String mysqlWindows, String mysqlLinux) {
		this.dumpMac = dumpMac;
		this.dumpWindows = dumpWindows;
		this.dumpLinux = dumpLinux;
		this.mysqlMac = mysqlMac;
		this.mysqlWindows = mysqlWindows;
		this.mysqlLinux = mysqlLinux;
	}

	public String getDumpMac() {
		return dumpMac;
	}

	public void setDumpMac(String dumpMac) {
		this.dumpMac = dumpMac;
	}

	public String getDumpWindows() {
		return dumpWindows;
	}

	public void setDumpWindows(String dumpWindows) {
		this.dumpWindows = dumpWindows;
	}

	public String getDumpLinux() {
		return dumpLinux;
	}

	public void setDumpLinux(String dumpLinux) {
		this.dumpLinux = dumpLinux;
	}

	public String getMysqlMac() {
		return mysqlMac;
	}

	public void setMysqlMac(String mysqlMac) {
		this.mysqlMac = mysqlMac;
	}

	public String getMysqlWindows() {
		return mysqlWindows;
	}

	public void setMysqlWindows(String mysqlWindows) {
		this.mysqlWindows = mysqlWindows;
	}

	public String getMysqlLinux() {
		return mysqlLinux;
	}

	public void setMysqlLinux(String mysqlLinux) {
		this.mysqlLinux = mysqlLinux;
	}

	@Override
	public String toString() {
		// Prints all six fields in declaration order; a null field appears as the text null.
		return "Descarga{" + "dumpMac=" + dumpMac + ", dumpWindows=" + dumpWindows + ", dumpLinux=" + dumpLinux + ", mysqlMac=" + mysqlMac + ", mysqlWindows=" + mysqlWindows + ", mysqlLinux=" + mysqlLinux + '}';
	}
	
	
	
	
	
}
