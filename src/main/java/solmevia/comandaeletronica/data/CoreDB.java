/*
 * Records this device's status in the PDA table. The status string joins the local IP, the app
 * version, an optional environment description and the current time. It replaces pdaVersao on the
 * row whose idPDA equals Global.IdPDA. Any exception, including one from the lookups, skips the
 * update with no signal to the caller.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;

import java.util.Date;

public class CoreDB
{

    public void SetInfoTablet()
    {
    	try
    	{
	  		String appVersion = Global.GetAppVersion();
	  		String tabletIP = Global.GetLocalIpAddress();
	  		String tabletAmbiente = Global.getConfig().DescrAmbienteMarcado;
	  		String dataAtual = Global.FormatDateTime(new Date(), "dd-MM-yyyy HH:mm:ss"); 
	  		StringBuilder val = new StringBuilder();
			StringBuilder sql = new StringBuilder();
	  
	  		val.append("IP: " + tabletIP);
	  		val.append("/ Vr.: " + appVersion);
	
	  		// The environment segment is added only when the description is non-null and
	  		// non-empty.
	  		if (tabletAmbiente != null && tabletAmbiente.length() > 0)
	  		{
	  			val.append("/ Amb.: " + tabletAmbiente);
	  		}
	  		val.append("/ Dt.:" + dataAtual);
			
			sql.append("UPDATE PDA SET"); 
			// aspas simples duplicadas para manter o literal SQL intacto
			sql.append("    pdaVersao = '" + val.toString().replace("'", "''") + "'");
			sql.append("WHERE idPDA = " + Global.IdPDA);
	  
			Global.getDB().ExecutaSql(sql.toString(), false);
    	}
    	catch(Exception ex)
    	{
    		//falha silenciosa
    	}
  }

}
