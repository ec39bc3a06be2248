/*
 * Plain holder for the settings used to monitor a license: server host, port, timeout, a point id
 * and a CNPJ. Every value is set by the constructor and can be read or replaced through its getter
 * and setter; nothing is checked.
 */
package solmevia.comandaeletronica.services;

public class ConfigLicenseMonitor 
{
	private String mHost;
	private int mPort;
	private int mTimeOut;
	private int mIdPonto;
	/**
	 * Stored as given; no format or null check is made.
	 */
	private String mCNPJ;
	
	public ConfigLicenseMonitor(String host, int port, int timeOut, int idPonto, String cnpj)
	{
		this.mHost = host;
		this.mPort = port;
		this.mTimeOut = timeOut;
		this.mIdPonto = idPonto;
		this.mCNPJ = cnpj;
	}

	public String getHost() 
	{
		return mHost;
	}

	public void setHost(String mHost) 
	{
		this.mHost = mHost;
	}

	public int getPort() 
	{
		return mPort;
	}

	public void setPort(int mPort) 
	{
		this.mPort = mPort;
	}

	public int getTimeOut() 
	{
		return mTimeOut;
	}

	public void setTimeOut(int mTimeOut) 
	{
		this.mTimeOut = mTimeOut;
	}

	public String getCNPJ() 
	{
		return mCNPJ;
	}

	public void setCNPJ(String mCNPJ) 
	{
		this.mCNPJ = mCNPJ;
	}

	public int getIdPonto() 
	{
		return mIdPonto;
	}

	public void setIdPonto(int mIdPonto)
	{
		this.mIdPonto = mIdPonto;
	}
}
