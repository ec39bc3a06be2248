/*
 * Holds the app's process-wide state as static fields and gathers shared helpers for parsing,
 * formatting, checksums, vibration and device identity. The Android contexts, the local
 * configuration file and the database connection are kept as lazily created singletons. Inicializa
 * reads this tablet's row, keyed by the configured IdPDA, and sets device, company and environment
 * flags; it may call ReloadAmbiente, then reads the Parametro and EmpresaProduto tables and loads
 * the data cache. AppContext must be set before any helper that uses system services, the cache
 * directory, the package manager or configuration error dialogs runs.
 */
package solmevia.comandaeletronica.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

import solmevia.comandaeletronica.data.Ambiente;
import solmevia.comandaeletronica.data.AmbienteDB;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.data.BalancaDB;
import solmevia.comandaeletronica.data.DBCon;
import solmevia.comandaeletronica.data.Mesa;
import solmevia.comandaeletronica.data.MesaDB;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.uibl.NotifyActions;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

public class Global {
	/**
	 * Used for system services, the package manager, the cache directory and config error
	 * messages; PrincipalContext is where ReloadAmbiente shows its error dialogs.
	 */
	public static Context AppContext;
	public static Context PrincipalContext;
	public static int OperadorAtual;
	public static int OperadorPrivilegio;
    public static int OperadorVendedor;
	public static Balanca Balanca;
	public static boolean PossuiLeitorCodBar, ComposicaoDefineQuantidade, PossuiLeitorMagnetico, ComandaValidaDV, PermiteMesmoNumeroComandaMesa;
	public static boolean VinculaCliente, GravarLog, StatusServidor;
	public static BluetoothManager BTManager = new BluetoothManager();
	public static int LayoutScreen = Configuration.SCREENLAYOUT_SIZE_NORMAL;
	public static TipoControleComanda TipoComanda = TipoControleComanda.ControleMesaNumeracaoManual;
	public static LoadedData DBLoadedData = new LoadedData();
	public static Mesa MesaAtual = new Mesa();
	/**
	 * Null means the next getConfig call reads the file again; ReloadConfig resets it to force
	 * that.
	 */
	private static ConfigData config = null;
	public static String ConfigurationFileName = "comanda_virtual_config.data";
	/**
	 * Ambiente holds the active environment id; where a type is expected, the same name resolves
	 * to the imported Ambiente class instead.
	 */
	public static int Ambiente = 0, MontagemFormaCalc, PDV = 0, PedirPessoas;
	public static double LimiteTempoAbrirComanda;
	public static int IdPDA = 0;
	public static boolean ExibePrecoProdutos = false, PedeMesa = false, AbreComanda = false, PedeNome = false, VinculaClienteNome = false;
	public static boolean AbreComandaNroMesa = false, ValidaLimiteCliente;
	public static NotifyActions NotificadorAcoes = new NotifyActions();
	public static int MesaPadrao = 0;
	public static int CriterioBuscaProduto = 0;
	public static boolean MultiEmpresa = false;
	public static int Empresa = 0;
	public static String CNPJ = "";
	public static int DefaultButtonTextColor = Color.BLACK;
	public static boolean PossuiPerfilConsumoTablet = false;
	public static boolean PermiteSelecionarAmbiente = false;
	public static boolean AgrupaPedidoMesa = false, UtilizaCredito;
	public static boolean ValidaLimiteCreditoComanda = false;
	public static double ValorTolerancia = 0;
	public static int ExibeObsAoVender = 0;
	public static int MinDigitosCartao = 0;
	/**
	 * These defaults match the fallbacks Inicializa uses when the card length columns cannot be
	 * read.
	 */
	public static int MaxDigitosCartao = 999999;
	public static License LicenseValidator = null;
	public static AndroidPerfil Perfil;
	public static PermiteServicoTipo PermiteServico;
	public enum PermiteServicoTipo{
		Nenhum,
		SimTodos,
		SimPercentual,
		SimValor
	}

    public enum AndroidPerfil {
        ComandaEletronica,
        Portaria,
        CheckIn
    }

	public static TipoDoCartao TipoCartao;
	public enum TipoDoCartao{
		PosPago,
		PrePago,
		PosPrePago
	}

	public static boolean UtilizaComposicaoComoObs = false;
	public static String HoraInicioDia = null;
	public static String HoraFimDia = null;
	/**
	 * Created on first getDB call and then shared by every query in this class.
	 */
	private static DBCon _db = null;
	private static WifiManager.WifiLock wifiLock = null;
	public int NroColunasProdutos = 2;
	public boolean AtivarThreadsMonitoramentoServidor = false;

	/**
	 * Uses the CNPJ value current at call time, which stays empty until Inicializa has read it
	 * from the database.
	 */
	public static void InitializeLicenseValidator(){
		LicenseValidator = new License(Global.getConfig().ServidorLicencas, 20333, CNPJ);
	}

	/**
	 * Discards the cached object so the following getConfig rereads the file, losing any in-memory
	 * change not yet written by ConfigSave.
	 */
	public static void ReloadConfig(){
		config = null;
		getConfig();
	}

	/**
	 * On the first call, or after ReloadConfig, reads the file through Serializer.Busca2; if that
	 * throws Excecao, a default ConfigData is created, cached and written back, and a failed write
	 * only shows a message.
	 */
	public static ConfigData getConfig(){
		if (config == null){
			Serializer s = new Serializer();
			try{
				config = s.Busca2();
			}
			catch(Excecao ex){
				config = new ConfigData();
                try {
					s.Grava2(config);
				} catch (Exception e) {
					Dialogs.MostraMensagem(AppContext, e.getMessage());
				}
			}
		}
		return config;
	}

    /**
     * Writes the current cached object; callers change fields on getConfig() first and then call
     * this to persist them.
     */
    public static void ConfigSave(){
        try {
            Serializer s = new Serializer();
            s.Grava2(config);
        } catch (Exception e) {
            Dialogs.MostraMensagem(AppContext, e.getMessage());
        }
    }

	/**
	 * Lazy singleton: the first call creates the connection object and later calls reuse it.
	 */
	public static DBCon getDB(){
		if (_db == null){
			_db = new DBCon();
		}
		return _db;
	}

	/**
	 * True for null and for any value whose string form is blank after trimming, such as "  ".
	 */
	public static  boolean isEmpty(Object o){
		return o != null ? String.valueOf(o).trim().equals("") : true;
	}
	/**
	 * Parses the value's toString; null or anything Integer.parseInt rejects gives 0, so "12.5"
	 * and " 7" both yield 0.
	 */
	public static int getInt(Object o){
		int i = 0;
    	if (o != null){
    		try{
    			i = Integer.parseInt(o.toString());
    		}
    		catch(RuntimeException ex){
    			
    		}
    	}
    	return i;
    }
    /**
     * Chosen at compile time for String arguments; it behaves like the Object overload.
     */
    public static int getInt(String o){
		int i = 0;
    	if (o != null){
    		try{
    			i = Integer.parseInt(o);
    		}
    		catch(RuntimeException ex){
    			
    		}
    	}
    	return i;
    }
	/**
	 * Double.parseDouble accepts surrounding spaces but not a comma decimal, so "1,5" yields 0.
	 */
	public static double getDouble(Object o){
		double i = 0;
    	if (o != null){
    		try{
    			i = Double.parseDouble(o.toString());
    		}
    		catch(RuntimeException ex){
    			
    		}
    	}
    	return i;
    }
	/**
	 * String.valueOf turns null into the text "null", unlike isEmpty, which treats null as empty.
	 */
	public static String getString(Object o){
		return String.valueOf(o);
    }
	
	/**
	 * Each call creates a new full-mode lock and replaces the stored reference before acquiring
	 * it; WifiUnLock releases only the lock stored last.
	 */
	public static void WifiLock(){
        WifiManager wm = (WifiManager)AppContext.getSystemService(Context.WIFI_SERVICE);
        //Keeps the Wi-Fi radio in full mode
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
        if (! wifiLock.isHeld() ) {
           wifiLock.acquire();
        }
	}
	
	/**
	 * Does nothing if WifiLock was never called or the lock is already released.
	 */
	public static void WifiUnLock(){
       if (wifiLock != null) 
          if (wifiLock.isHeld()) wifiLock.release(); 
	}
	
	/**
	 * Depends only on the device's current date: the digits of ddMMyy read as one integer, plus 37
	 * times the day minus 2, plus 11 times the month, plus 13 times the four-digit year. Every
	 * device with the same date therefore gets the same value.
	 */
	public static Integer GetSenhaDiaria(){
        Integer lngCalc = 0;

		Date dt = Now();
		Integer d = getInt(Global.FormatDateTime(dt, "dd"));
		Integer m = getInt(Global.FormatDateTime(dt, "MM"));
		Integer y = getInt(Global.FormatDateTime(dt, "yyyy"));
		
        lngCalc += getInt(Global.FormatDateTime(dt, "ddMMyy"));
        lngCalc += (d * 37) - 2;
        lngCalc += m * 11;
        lngCalc += y * 13;

        return lngCalc;
	}
	
	/**
	 * Runs every step in order and stops at the first failure: device row, default table check,
	 * profile, environment reload, flags, scale, global parameters, multi-company check, then the
	 * cache load. Failures come out as Excecao.
	 */
	public static void Inicializa(Handler hStatus){
		ResultSet dr = null;
		try{
			// Progress text goes to the caller's Handler as message code 2, so the UI can show it
			// while this runs.
			hStatus.sendMessage(hStatus.obtainMessage(2, "Carregando configurações..."));

			// Filters the pda table to this device's id from the local config; in the query, pda
			// columns win over the linked pdv through ISNULL/COALESCE.
			String s = "  where idPDA = " + "'" + getConfig().IdPDA + "' \n";		
	        dr = Global.getDB().ExecutaQuery("  select \n" + 
				" isnull(dbo.fn_GetParam(43,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as PermiteMesmoNumeroComandaMesa \n" + 
				", isnull(dbo.fn_GetParam(74,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as AbreComandaNroMesa \n" + 
				", isnull(dbo.fn_GetParam(82,  ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as VinculaCliente \n" + 
				", isnull(dbo.fn_GetParam(109, ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as PermiteServico \n" +
                ", isnull(dbo.fn_GetParam(194, ISNULL(pdaEmpresa, pdvEmpresa)) ,0) as CriterioPesquisaProduto \n" +
                ", isnull(cast( replace(dbo.fn_getparam(2, ISNULL(pdaEmpresa, pdvEmpresa)),',','.' ) as numeric(9,4)),0) as LimiteTempoAbrirComanda \n" +
				", idPDA \n" + 
				", pdaPDV \n" + 
				", pdaPerfil \n" + 
				", isnull(pdaLeitorCodBar, 0) as pdaLeitorCodBar \n" + 
				", isnull(pdaLeitorMag, 0) as pdaLeitorMag \n" + 
				", ISNULL(pdaAmbiente, pdvAmbiente) as pdvAmbiente \n" +
				", ISNULL(pdaEmpresa, pdvEmpresa) as pdvEmpresa \n" +
				", ISNULL(pdaPedeMesa, pdvPedeMesa) as pdvPedeMesa \n" +
				", ISNULL(pdaMostraPreco, pdvMostraPreco) as pdvMostraPreco \n" +
				", ISNULL(pdaTipoComanda, pdvTipoComanda) as pdvTipoComanda \n" +
				", ISNULL(pdaComandaVincCliente, pdvComandaVincCliente) as pdvComandaVincCliente \n" +
				", ISNULL((SELECT TOP 1 1 FROM PerfilConsumoTablet WHERE tapTablet = idPda), 0) as PossuiPerfilConsumoTablet \n" +
				", isnull( dbo.fn_getparam(153, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as PermiteSelecionarAmbiente \n" +
				", (select dbo.fn_getOnlyInt(empCNPJ) from empresa where idEmpresa  = ISNULL(pdaEmpresa, pdvEmpresa)) as CNPJ \n" +
				", isnull( dbo.fn_getparam(163, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as AgrupaPedidoMesa \n" +
				", isnull( dbo.fn_getparam(31, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as ValidaLimiteCreditoComanda \n" +
				", isnull(cast( replace(dbo.fn_getparam(114, ISNULL(pdaEmpresa, pdvEmpresa)),',','.' ) as numeric(9,4)),0) as ValorTolerancia \n" +
				", isnull( dbo.fn_getparam(17, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as par17 \n" +
				", isnull( dbo.fn_getparam(159, ISNULL(pdaEmpresa, pdvEmpresa) ) , 0 ) as UtilizaComposicaoComoObs \n" +
				", empHoraInicioDia HoraInicioDia " +
                "     , empHoraFimDia HoraFimDia " +
                "     , COALESCE(pdaTipoObs, pdvTipoObs, 0) TipoObs " +
                "     , COALESCE(pdaLog, pdvLog, 0) GravarLog " +
				"     , COALESCE(pdaBalanca, 0) Balanca " +
                " from pda \n " +
				" LEFT join pdv on pda.pdaPDV = pdv.idPDV \n "+
				" LEFT join empresa on idEmpresa = pdvEmpresa \n "+
				"" + s);
            // Only the first matching row is used; when none matches, the else branch rejects the
            // device as unregistered.
            if  (dr.next()){
            	IdPDA = dr.getInt("idPDA");
            	PDV = dr.getInt("pdaPDV");
            	
            	// An environment saved by ReloadAmbiente (IdAmbienteMarcado above -1) overrides
            	// the one stored on the server.
            	if (getConfig().IdAmbienteMarcado > -1){
            		Ambiente = getConfig().IdAmbienteMarcado;
            	}
            	else{
            		Ambiente = dr.getInt("pdvAmbiente");
            	}
            	
            	Empresa = dr.getInt("pdvEmpresa");
				CNPJ = dr.getString("CNPJ");
				CriterioBuscaProduto = dr.getInt("CriterioPesquisaProduto");
            	PedeMesa = dr.getInt("pdvPedeMesa") == 1;

            	AgrupaPedidoMesa = dr.getInt("AgrupaPedidoMesa") == 1;
            	//Tipo de exibição de Obs.
            	ExibeObsAoVender = dr.getInt("TipoObs");

            	GravarLog = dr.getInt("GravarLog") == 1;

            	// Codes 0 to 3 map to the four control types; any other code falls back to the
            	// same type as 0.
            	switch (dr.getInt("pdvTipoComanda")){
                    case 0: TipoComanda = TipoControleComanda.ControleMesaNumeracaoManual; break;
                    case 1: TipoComanda = TipoControleComanda.ControleMesaSemComanda; break;

                    case 2: TipoComanda = TipoControleComanda.SomenteControleComanda; break;
                    case 3: TipoComanda = TipoControleComanda.SomenteControleComandaNumeroControle; break;

					default: TipoComanda = TipoControleComanda.ControleMesaNumeracaoManual;
            	}
            	PermiteMesmoNumeroComandaMesa = dr.getInt("PermiteMesmoNumeroComandaMesa") == 1;

            	MesaDB mdb = new MesaDB();
            	MesaPadrao =  mdb.getMesaPadrao();
				
            	// A zero default table is fatal only for the comanda-only types; the mesa-based
            	// types go on without it.
            	if (MesaPadrao == 0){
            		if ((TipoComanda == TipoControleComanda.SomenteControleComanda) || (TipoComanda == TipoControleComanda.SomenteControleComandaNumeroControle)){
            			if (Ambiente > 0){
            				throw new Excecao("Não encontrada a mesa padrão. Possivelmente a mesa não está vinculada a um ambiente.");
            			}
            			else{
                			throw new Excecao("Não encontrada a mesa padrão.");
            			}
            		}
            	}
            	
            	// Perfil is set before ReloadAmbiente, whose cache reload reads it.
             	try{
                 	// The stored value is used as an enum ordinal; an out-of-range value throws
                 	// inside the try and falls back to ComandaEletronica.
                 	Perfil = AndroidPerfil.values()[dr.getInt("pdaPerfil")];
                }
                catch(Exception e){
                 	Perfil = AndroidPerfil.ComandaEletronica;
                }
             	
            	// Reloads only if the id is found among the loaded environments; an unknown id
            	// keeps the value set above without a reload.
            	if (Ambiente > 0){
                	AmbienteDB ambienteDB = new AmbienteDB();
					ArrayList<Ambiente> lstAmbientes =ambienteDB.LoadAll();
					Ambiente ambiente = null;
					for (Ambiente amb : lstAmbientes){
						if (amb.IdAmbiente == Ambiente){
							ambiente = amb;
							break;
						}
					}
                 	if (ambiente != null){
                 			Global.ReloadAmbiente(null, ambiente.IdAmbiente, ambiente.Descricao);
                 	}
                 }
            	
            	ExibePrecoProdutos = dr.getInt("pdvMostraPreco") == 1;
				AbreComandaNroMesa = dr.getInt("AbreComandaNroMesa") == 1;
            	PedeNome = dr.getInt("pdvComandaVincCliente") == 1;
            	// Code 1 in pdvComandaVincCliente asks for a name, and links it only when the
            	// VinculaCliente parameter is also 1; code 2 with that parameter sets
            	// VinculaCliente below.
            	VinculaClienteNome = dr.getInt("pdvComandaVincCliente") == 1 && dr.getInt("VinculaCliente") == 1;
            	VinculaCliente = dr.getInt("pdvComandaVincCliente") == 2 && dr.getInt("VinculaCliente") == 1;
            	ValidaLimiteCreditoComanda = dr.getInt("ValidaLimiteCreditoComanda") == 1;
                PossuiLeitorCodBar = dr.getInt("pdaLeitorCodBar") == 1;
            	PossuiLeitorMagnetico = dr.getInt("pdaLeitorMag") == 1;
            	PermiteSelecionarAmbiente = dr.getInt("PermiteSelecionarAmbiente") == 1;
            	
            	try{
            		// Same ordinal pattern: 0 to 3 select Nenhum to SimValor, and anything else
            		// becomes Nenhum.
            		PermiteServico = PermiteServicoTipo.values()[dr.getInt("PermiteServico")];
                }
                catch(Exception e){
                	PermiteServico = PermiteServicoTipo.Nenhum;
                }

                try{
                    // 0, 1 and 2 select PosPago, PrePago and PosPrePago; any other value defaults
                    // to PosPago.
                    TipoCartao = TipoDoCartao.values()[dr.getInt("par17")];
                }catch(Exception e){
                    TipoCartao = TipoDoCartao.PosPago;
                }

                LimiteTempoAbrirComanda = dr.getDouble("LimiteTempoAbrirComanda");
            	PossuiPerfilConsumoTablet = dr.getInt("PossuiPerfilConsumoTablet") == 1;
            	ValorTolerancia = dr.getDouble("ValorTolerancia");
            	UtilizaComposicaoComoObs = dr.getInt("UtilizaComposicaoComoObs") == 1;
            	HoraInicioDia = dr.getString("HoraInicioDia");
            	HoraFimDia = dr.getString("HoraFimDia");
            	
            	
            	if (dr.getInt("Balanca") > 0){
        			BalancaDB bDB = new BalancaDB();
        			if (Balanca != null) Balanca.Libera(); // the scale it replaces stops taking the broadcasts
        			Balanca = bDB.Load(dr.getInt("Balanca"));
        		}
            	
            }
            else{
              	throw new Excecao("Este dispositivo não está cadastrado! Verifique cadastro de Tablet.");
            }

			// The reader is closed before the variable is reused, so the catch blocks below only
			// close the one currently open.
			DBCon.CloseDataReaderWithoutErrors(dr);

            StringBuilder sql = new StringBuilder();
            sql.append("  select * from  Parametro \n"); 

            dr = Global.getDB().ExecutaQuery(sql.toString());
            // Only the first Parametro row is read; if the table is empty, these flags keep their
            // earlier values.
            if  (dr.next()){
				ComposicaoDefineQuantidade =  dr.getInt("parMontagemDefQtde") == 1;
				MontagemFormaCalc = dr.getInt("parMontagemFormaCalc");

            	AbreComanda = dr.getInt("parMTAbreComanda") == 1;
                PedirPessoas = dr.getInt("parPedirPessoas");
                ComandaValidaDV = dr.getInt("parComandaValidaDV") == 1;

                ValidaLimiteCliente = dr.getInt("parValidaLimiteCliente") == 1;
                UtilizaCredito = dr.getInt("parUtilizaCredito") == 1;

            	// A read failure here, such as a missing column, keeps the limit at its default
            	// instead of aborting the startup.
            	try{
            		MinDigitosCartao = dr.getInt("parMinCartao");
            	}catch(Exception ex){
            		MinDigitosCartao = 0;
            	}
            	try{
            		MaxDigitosCartao = dr.getInt("parMaxCartao");
            	}catch(Exception ex){
            		MaxDigitosCartao = 999999;
            	}
            }
            DBCon.CloseDataReaderWithoutErrors(dr);

            StringBuilder sql2 = new StringBuilder();
            sql2.append("  select top 1 isnull(idEmpresaProduto,0) as MultiEmpresa from  EmpresaProduto \n");

            dr = Global.getDB().ExecutaQuery(sql2.toString());
            // Any row in EmpresaProduto marks the install as multi-company; nothing here resets
            // the flag to false on a later call.
            if  (dr.next()){
            	MultiEmpresa = true;
            }
            DBCon.CloseDataReaderWithoutErrors(dr);
            
            // A multi-company install needs a company from pda or pdv, otherwise startup stops
            // here.
            if (MultiEmpresa && (Empresa == 0)){
            	throw new Excecao("A empresa deve ser vinculada a este dispositivo. Verifique cadastro de Tablet ou de PDV.");
            }
            
            // The Portaria profile skips the full data cache.
            if (Perfil != AndroidPerfil.Portaria){
            	DBLoadedData.FullCacheLoad(hStatus);
            }
		}
        catch(Excecao ex){
        	DBCon.CloseDataReaderWithoutErrors(dr);
        	throw ex;
        }
        catch(SQLException sqle){
        	DBCon.CloseDataReaderWithoutErrors(dr);
        	throw new Excecao(sqle);
        }
	}
	
	/**
	 * Makes idAmbiente active and reloads the cache for it, persisting the choice only when a
	 * default table exists. Returns true only when the reload and the save both succeed; a null
	 * context suppresses the error dialogs but not the failure.
	 */
	public static boolean ReloadAmbiente(Context context, int idAmbiente, String DescrAmbiente){
		boolean sucesso = false;
		Ambiente = idAmbiente;
    	MesaDB mdb = new MesaDB();
    	MesaPadrao =  mdb.getMesaPadrao();
		
    	// With no default table nothing is reloaded or saved, and the method returns false; note
    	// that Ambiente has already been changed.
    	if (MesaPadrao == 0){
    		if ((TipoComanda == TipoControleComanda.SomenteControleComanda) || (TipoComanda == TipoControleComanda.SomenteControleComandaNumeroControle)){
        		if (context != null){
        			if (Ambiente > 0){
            			Dialogs.MostraMensagemErro(PrincipalContext, new Excecao("Não encontrada a mesa padrão. Possivelmente a mesa não está vinculada a um ambiente."));
            		}
            		else{
            			Dialogs.MostraMensagemErro(PrincipalContext, new Excecao("Não encontrada a mesa padrão."));
            		}
        		}
    		}
    	}
    	else{
    		try{
    			// The cache is cleared before it is filled again so that nothing from the previous
    			// environment remains.
    			DBLoadedData.ClearLoaded();
    			DBLoadedData.FullCacheLoad(null);
    			// Reloading from the file before setting the two fields means only the file's
    			// contents plus the new environment are saved.
    			Global.ReloadConfig();
    			Global.getConfig().IdAmbienteMarcado = idAmbiente;
    			Global.getConfig().DescrAmbienteMarcado = DescrAmbiente;
    			Global.ConfigSave();
    			sucesso = true;
    		}
    		catch(Exception ex){
    			if (context != null){
    				Dialogs.MostraMensagemErro(PrincipalContext, new Excecao("Erro carregando cache: " + ex.getMessage()));
    			}
    		}
    	}
	    return sucesso;
	}
	
	/**
	 * Returns 32 lowercase hex characters, two per digest byte; bytes under 16 get a leading zero,
	 * so 0x0A becomes "0a". Returns an empty string if MD5 is unavailable.
	 */
	public static String md5(final String s) {

	    try{
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	    }
	    catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Any '.' in the locale's formatted output becomes ','; for example 3.5 with "0.00" gives
	 * "3,50" when the locale uses a dot.
	 */
	public static String FormatNumber(float value, String format){
		DecimalFormat df = new DecimalFormat(format);
		return df.format(value).replace(".", ",");
	}
	
	public static String FormatNumber(double value, String format){
		DecimalFormat df = new DecimalFormat(format);
		return df.format(value).replace(".", ",");
	}
	
	/**
	 * A new SimpleDateFormat is built on every call, so concurrent callers share no formatter.
	 */
	public static String FormatDateTime(Date value, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(value);
	}
	
	/**
	 * Unpacks a colour stored with red in the lowest byte, then green, then blue; for example
	 * 65280 gives red 0, green 255, blue 0.
	 */
	public static int ConvertoLongColorToIntColor(long cor){
        int  Blue;
        int Green;
        int Red;
        Red =  (int) (cor % 256);
        Green = (int) ((cor / 256) % 256);
        Blue =   (int) (((cor / 256) / 256) % 256);
        return Color.rgb(Red, Green, Blue);
	}

	/**
	 * Rounds to the nearest pixel: 10 dip at density 1.5 gives 15 + 0.5 = 15.5, which truncates to
	 * 15.
	 */
	public static int DipToPixel(Context context, int dip){
		float scale = context.getResources().getDisplayMetrics().density;
		int pixels = (int) ((dip * scale) + 0.5f);
		return pixels;
	}
	
	public static Date Now(){
		Calendar cal = Calendar.getInstance();
		return cal.getTime();
	}
	
	/**
	 * Once an open cash session is found, its id stays cached for the rest of the process.
	 */
	private static int IdCaixaOperador = -1;
	public static int getIdCaixaOperador(){
		// Queries only while nothing is cached and a PDV is known; with no open shift it returns
		// -1 and tries again on the next call.
		if ((IdCaixaOperador < 0) && (Global.PDV > 0)){
			ResultSet dr = null;
			try{
				String s = "  select idCaixaOperador from CaixaOperador where caxPdv = " + Global.PDV + " and caxFimTurno is Null \n";
				dr = Global.getDB().ExecutaQuery("  \n" + s);
			    if  (dr.next()){
			    	IdCaixaOperador = dr.getInt("idCaixaOperador");
			    }
			    DBCon.CloseDataReaderWithoutErrors(dr);
			}
			catch(SQLException e){
				DBCon.CloseDataReaderWithoutErrors(dr);
				throw new Excecao(e);
			}
		}
		return IdCaixaOperador;
	}
	
	/**
	 * Scales, rounds half up and scales back: Round(1.2345, 2) gives Math.round(123.45) = 123,
	 * then 1.23.
	 */
	public static double Round(double vl, int casas){
		return Math.round(vl * Math.pow(10, casas)) / Math.pow(10, casas);
	}
	
	public static String _TempPath = null;
	/**
	 * Computed once and cached; falls back to the app's cache directory when the file check under
	 * java.io.tmpdir reports it cannot write.
	 */
	public static String getTempPath(){
		if (_TempPath == null){
			String _path = System.getProperty("java.io.tmpdir");
		    File f = new File(_path + "\\teste.txt");
		   
			if (!f.canWrite()){
				_path = AppContext.getCacheDir().getAbsolutePath();
		    }
			_TempPath = _path;
		}
		return _TempPath;
		
	}
	
	/**
	 * Left-pads the number with zeros to 13 digits, computes the check digit of the first 12 and
	 * compares it with the last. For example, 12345670 becomes 0000012345670; the weighted sum is
	 * 60, the check digit is 0, so the result is true.
	 */
	public static boolean ValidaChecksum(int codigo) throws Exception {
        boolean resultado = false;
	
        int nroZeros = 13 - String.valueOf(codigo).length();

        StringBuilder zeros = new StringBuilder();
        for(int i = 0; i < nroZeros; i++){
        	zeros.append("0");
        }

        String newCode = zeros.toString() + String.valueOf(codigo);

        int cs = CalculateChecksum(newCode.substring(0, newCode.length() -1));
		
        resultado = (cs == Integer.parseInt(newCode.substring(newCode.length() - 1, newCode.length())));

		return resultado;		
	}
	
	/**
	 * Accepts only 7 or 12 characters; any other length throws before any sum is made.
	 */
	public static int CalculateChecksum(String code) throws Exception{
		if ((code.length() != 7) && (code == null || code.length() != 12)) {
		    throw new Exception("Code length should be 12, " + "i.e. excluding the checksum digit");
		}
		int i = 0;
        if (code.length() == 7){
        	int sum1, sum2, checksum_value;

        	// In the 7-character branch, the char values at 1, 3 and 5 are added to three times
        	// those at 0, 2, 4 and 6; a result of 10 becomes 0.
        	sum1 = code.charAt(1)+code.charAt(3)+code.charAt(5);
        	sum2 = (code.charAt(0)+code.charAt(2)+code.charAt(4)+code.charAt(6))*3;
        	checksum_value= sum1+sum2;
        	i = 10 - (checksum_value % 10);
        	if (i == 10) return 0;
        	return i;			
        }
        else{
			int sum = 0;
			// Each of the 12 characters must be a digit, otherwise the method throws; digits at
			// odd indexes count three times.
			for ( int idx = 0; idx < 12; ++idx) {
			    if (!Character.isDigit(code.charAt(idx))) {
			        throw new Exception("Número inválido");
			    }
			
			    int v = Integer.parseInt(code.substring(idx,idx+1));
			    if ( idx % 2 != 0) {
			        v *= 3;
			    }
			    sum += v;
			}
			
			// The final % 10 maps a sum already divisible by 10 to check digit 0 rather than 10.
			int check = 10 - (sum % 10);
			i = check % 10;

            return i;
        }
	}
	
	/**
	 * Android reads the pattern as alternating wait and vibrate durations starting with a wait, so
	 * the dash values at even positions are pauses; the whole pattern runs for 210 ms.
	 */
	public static void VibraOK(){
		int dot = 20;      // Length of a Morse Code "dot" in milliseconds
		int dash = 40;     // Length of a Morse Code "dash" in milliseconds
		int medium_gap = 30;   // Length of Gap Between Letters
		long[] pattern = {
		    0,  // Start immediately
		    dot, dash, dot,dash,dot,
		    medium_gap, dash
		};
		
		// Only perform this pattern one time (-1 means "do not repeat")
		((Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);		
	}

	/**
	 * The same shape as VibraOK with every duration doubled, 420 ms in total, so an error feels
	 * longer.
	 */
	public static void VibraError(){
		int dot = 40;      // Length of a Morse Code "dot" in milliseconds
		int dash = 80;     // Length of a Morse Code "dash" in milliseconds
		int medium_gap = 60;   // Length of Gap Between Letters
		long[] pattern = {
		    0,  // Start immediately
		    dot, dash, dot,dash,dot,
		    medium_gap, dash
		};
		
		// Only perform this pattern one time (-1 means "do not repeat")
		((Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);		
	}

	/**
	 * A single 40 ms pulse for key feedback.
	 */
	public static void VibraTecla(){
		((Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);		
	}
	
	/**
	 * Returns the trimmed version name of this package, or an empty string if the package lookup
	 * fails.
	 */
	public static String GetAppVersion(){
		String versionName = "";
		PackageManager manager = AppContext.getPackageManager();
		try {
			final PackageInfo info = manager.getPackageInfo(AppContext.getPackageName(), 0);
			versionName = info.versionName.trim();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address in the order the interfaces are enumerated, or
	 * null when there is none or enumeration fails.
	 */
	public static String GetLocalIpAddress() {
		try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        Inet4Address addr = (Inet4Address) inetAddress;
                        return addr.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
	}

	public static double Abs(double a){
		return (a > 0) ? a : (0 - a);
	}

	private static String mSerialDispositivo = null;
	/**
	 * Reads the identifier from the config; it stays null until InicializaSerialDispositivo has
	 * stored one.
	 */
	public static String SerialDispositivo(){
        return getConfig().SerialDispositivo;
	}

    /**
     * Generated only once: the MD5 of board, fingerprint, build id and the current time. Because
     * it includes the time, it stays stable only because it is saved to the config file.
     */
    public static void InicializaSerialDispositivo(){
        if (getConfig().SerialDispositivo == null){
            String tmp = String.format("%s%s%s%s", Build.BOARD, Build.FINGERPRINT, Build.ID, new Date());
            getConfig().SerialDispositivo = Global.md5(tmp);
            ConfigSave();
        }
    }

    /**
     * XORs each character with the matching key character, so applying it again with the same key
     * restores the text. A key shorter than the text is repeated, and a longer key is used only up
     * to the text's length.
     */
    public static String CriptografiaXor(String texto, String chave)
    {
        String textoNovo = "";
        int valorChar = 0;

        // The key is repeated to the text's length: a 7-character text with key "abc" gives diff
        // 4, cont 1, rest 1, so the key becomes "abcabca"; an empty key with a non-empty text
        // divides by zero.
        int diff = texto.length() - chave.length();
        if (diff > 0){
            int cont = diff / chave.length();
            int rest = diff % chave.length();

            String chaveAux = chave;
            int i = 0;
            for(; i < cont; i++){
                chaveAux += chave;
            }

            for(i = 0; i < rest; i++ ){
                chaveAux += chave.charAt(i);
            }
            chave = chaveAux;
        }

        for( int i = 0; i < texto.length(); i++)
        {
            char t = (char) (texto.charAt(i));
            char c = (char) (chave.charAt(i));
            valorChar = t;
            int charKey = c;
            valorChar = valorChar ^ charKey;
            // Character.toChars turns each XOR result back into text, one code point per input
            // character.
            textoNovo = textoNovo + String.valueOf(Character.toChars(valorChar));
        }

        return textoNovo;
    }
}
