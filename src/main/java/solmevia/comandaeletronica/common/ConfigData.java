/*
 * Serializable holder of app settings: SQL Server connection fields, the license server, the date
 * and time formats for writing to the database, device and PDA ids, the marked environment and the
 * last user. All fields are public and mutable, so callers read and write them directly.
 */
package solmevia.comandaeletronica.common;

import java.io.Serializable;

public class ConfigData implements Serializable {
	private static final boolean DEBUG = false;
	
	/**
	 * Kept fixed so that serialized instances still load after the class changes; changing it
	 * makes earlier serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = -501461054578217014L;
	
	public String StringConexaoSqlServerServer = "192.168.1.100";
	public String StringConexaoSqlServerUsername = "sa";
	public String StringConexaoSqlServerPassword = "YOUR_PASSWORD";
	public String StringConexaoSqlServerDatabase = "SolmeviaDB";
	public String InstanceName = "";
	public String PortNumber = "";
	public String ServidorLicencas = "192.168.1.100";
	public String FormatoGravarDataBancoDados = "dd/MM/yyyy";
	public String FormatoGravarHoraBancoDados = "HH:mm:ss";
	public String SerialDispositivo = null;
	public int IdPDA = 1;
	public int IdAmbienteMarcado = -1;
	public String DescrAmbienteMarcado = "";
	public String UltimoUsuario = null;
	
	/**
	 * Joins the date and time formats with a space; the defaults give "dd/MM/yyyy HH:mm:ss".
	 */
	public final String getFormatoGravarDataHoraBancoDados() { return FormatoGravarDataBancoDados + " " + FormatoGravarHoraBancoDados; }
	
	public String getStringConexaoSqlServerUrl()
	{
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("jdbc:jtds:sqlserver://");

		return stringBuilder.toString();
	}
}
